/*
 * Checks ValvobexUserInfo's last-viewed change numbers, kept per sender. The map must survive
 * writeChangeNumberMap and readChangeNumberMap. hasNewMessages, isNewMessage and setChatViewed
 * must compare message ids with the number stored for each message's sender.
 */
package com.valvobex.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valvobex.api.ValvobexChat;
import com.valvobex.api.ValvobexMessage;
import com.valvobex.api.ValvobexUser;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ValvobexUserInfoTest {
	/**
	 * Every call builds a new key, so the lookups pass only if keys compare by their app and user
	 * ids rather than by identity.
	 */
	private static ValvobexUserIdentifier key(String appId, String userId) {
		ValvobexUserIdentifier id = new ValvobexUserIdentifier();
		id.appId = appId;
		id.userId = userId;
		return id;
	}

	@Test
	public void lastViewedMapSurvivesTheFileWithFreshKeys() {
		Context context = RuntimeEnvironment.getApplication();
		ValvobexUserInfo written = new ValvobexUserInfo();
		written.lastViewedChangeNumberMap.put(key("app", "u1"), 7);
		written.lastViewedChangeNumberMap.put(key("app", "u2"), 9);
		written.writeChangeNumberMap(context);

		ValvobexUserInfo read = new ValvobexUserInfo();
		read.readChangeNumberMap(context);
		assertEquals(Integer.valueOf(7), read.lastViewedChangeNumberMap.get(key("app", "u1")));
		assertEquals(Integer.valueOf(9), read.lastViewedChangeNumberMap.get(key("app", "u2")));
		// The same user id under another app must not match.
		assertEquals(null, read.lastViewedChangeNumberMap.get(key("other", "u1")));
	}

	private static ValvobexMessage message(String from, int changeNumber) {
		ValvobexMessage message = new ValvobexMessage();
		message.sender = new ValvobexUser();
		message.sender.appId = "app";
		message.sender.userId = from;
		// messageId is the change number that is compared with the stored last-viewed value.
		message.messageId = changeNumber;
		return message;
	}

	@Test
	public void newMessagesAreThoseAboveTheLastViewedNumber() {
		Context context = RuntimeEnvironment.getApplication();
		ValvobexUserInfo info = new ValvobexUserInfo();
		ValvobexChat chat = new ValvobexChat();
		chat.user = message("ana", 0).sender;
		// With nothing stored for ana, her messages 7 and 4 count as new.
		chat.messages.add(message("me", 9));
		chat.messages.add(message("ana", 7));
		chat.messages.add(message("ana", 4));
		assertTrue(info.hasNewMessages(chat));
		assertTrue(info.isNewMessage(Arrays.asList(message("ana", 7))));

		// Viewing the chat stores the newest of ana's own messages, not mine.
		info.setChatViewed(context, chat);
		assertEquals(Integer.valueOf(7), info.lastViewedChangeNumberMap.get(key("app", "ana")));
		assertFalse(info.hasNewMessages(chat));
		assertFalse(info.isNewMessage(Arrays.asList(message("ana", 7))));
		// A list counts as new if any message is above ana's stored 7 (here 8). joan has nothing
		// stored, so her 1 is new.
		assertTrue(info.isNewMessage(Arrays.asList(message("ana", 6), message("ana", 8))));
		assertTrue(info.isNewMessage(Arrays.asList(message("joan", 1))));

		ValvobexChat onlyMine = new ValvobexChat();
		onlyMine.user = message("pere", 0).sender;
		onlyMine.messages.add(message("me", 12));
		// A chat whose only message comes from someone other than its user has nothing new, even
		// with an id of 12.
		assertFalse(info.hasNewMessages(onlyMine));
	}
}
