/*
 * Drives the inbox, chat and feed screens through their push callbacks and reads the adapter lists
 * to fix how pushed items merge. The inbox keeps one chat per sender and orders chats newest
 * first. A chat screen keeps only its own user's messages. The feed replaces a post whose
 * originalId it already holds and appends posts with new ids.
 */
package com.valvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.widget.ListView;

import com.valvobex.api.ValvobexChat;
import com.valvobex.api.ValvobexFeedMessage;
import com.valvobex.api.ValvobexMessage;
import com.valvobex.api.ValvobexUser;
import com.valvobex.example.ValvobexExampleActivity;
import com.valvobex.features.ValvobexItemAdapter;
import com.valvobex.features.feed.ValvobexFeedActivity;
import com.valvobex.features.inbox.ValvobexChatActivity;
import com.valvobex.features.inbox.ValvobexInboxActivity;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** How pushed messages merge into the open inbox and feed. */
public class ValvobexMergeRulesTest extends ValvobexHostCase {
	/**
	 * Builds a user under the same appId the start test expects the host's user to have.
	 */
	private static ValvobexUser user(String userId) {
		ValvobexUser user = new ValvobexUser();
		user.appId = "example-app";
		user.userId = userId;
		return user;
	}

	private static ValvobexMessage message(String from, String text, long time) {
		ValvobexMessage message = new ValvobexMessage();
		message.sender = user(from);
		message.message = text;
		message.time = new Date(time);
		return message;
	}

	/**
	 * Every post gets the same sender and the current time, so the feed test tells posts apart by
	 * originalId alone.
	 */
	private static ValvobexFeedMessage post(int originalId, String text) {
		ValvobexFeedMessage post = new ValvobexFeedMessage();
		post.originalId = originalId;
		post.message = text;
		post.sender = user("someone");
		post.time = new Date();
		return post;
	}

	/**
	 * The cast is unchecked because the adapter's element type is erased. Each caller picks T to
	 * match the screen: chats for the inbox, messages for a chat and posts for the feed.
	 */
	@SuppressWarnings("unchecked")
	private static <T> List<T> objects(android.app.Activity screen) {
		return ((ValvobexItemAdapter<T>) list(screen).getAdapter()).getObjects();
	}

	@Test
	public void inboxTakesEachSendersFirstMessageAndSortsNewestFirst() throws Exception {
		ValvobexExampleActivity host = startHost();
		ValvobexInboxActivity inbox = openEntry(host, "Inbox", ValvobexInboxActivity.class);
		// Pushes are made only after the screen's first load has given the adapter a list.
		waitFor(() -> objects(inbox) != null);

		// After both batches, ana's chat holds the single message "ana newest" (3000), not "ana
		// old" or "ana older". Joan keeps "joan" (2000), listed before "joan earlier". Sorted by
		// time this gives ana 3000, joan 2000, pere 1500.
		inbox.onNewMessages(Arrays.asList(message("ana", "ana old", 1000), message("joan", "joan", 2000), message("joan", "joan earlier", 1200)));
		inbox.onNewMessages(Arrays.asList(message("ana", "ana newest", 3000), message("ana", "ana older", 500), message("pere", "pere", 1500)));

		List<ValvobexChat> chats = objects(inbox);
		assertEquals(3, chats.size());
		assertEquals("ana newest", chats.get(0).messages.get(0).message);
		assertEquals(1, chats.get(0).messages.size());
		assertEquals("joan", chats.get(1).messages.get(0).message);
		assertEquals("pere", chats.get(2).messages.get(0).message);
	}

	@Test
	public void chatTakesItsUsersMessagePushedWhileItLoads() throws Exception {
		startHost();
		// Holding the server's lock keeps the chat's own load waiting, so the push lands while the
		// screen still loads. The message from the other sender must be dropped, leaving one.
		synchronized (server) {
			ValvobexChatActivity chat = Robolectric.buildActivity(ValvobexChatActivity.class, new Intent().putExtra("user", user("ana"))).setup().get();
			chat.onNewMessages(Arrays.asList(message("ana", "hi", 1000), message("joan", "other", 900)));
			List<ValvobexMessage> messages = objects(chat);
			assertEquals(1, messages.size());
			assertEquals("hi", messages.get(0).message);
		}
	}

	@Test
	public void feedReplacesByOriginalIdAndAppendsTheRest() throws Exception {
		ValvobexExampleActivity host = startHost();
		ValvobexFeedActivity feed = openEntry(host, "Feed", ValvobexFeedActivity.class);
		waitFor(() -> objects(feed) != null);

		// Post 7 arrives again with new text. It must take post 7's place at index 1 as the very
		// same object, while post 9 goes to the end, giving 5, 7, 9.
		feed.onNewFeedMessages(Arrays.asList(post(5, "five"), post(7, "seven")));
		ValvobexFeedMessage resent = post(7, "seven resent");
		feed.onNewFeedMessages(Arrays.asList(resent, post(9, "nine")));

		List<ValvobexFeedMessage> posts = objects(feed);
		assertEquals(3, posts.size());
		assertEquals(5, posts.get(0).originalId);
		assertSame(resent, posts.get(1));
		assertEquals(9, posts.get(2).originalId);
	}
}
