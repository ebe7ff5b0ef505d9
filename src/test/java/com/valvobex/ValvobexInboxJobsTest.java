/*
 * Checks the inbox and a chat through the example host's screens, with messages sent by other
 * users as direct server calls. The service's polls bring those messages in, and the tests wait on
 * the change number or on the list for them. The inbox shows one row per other user, newest first,
 * marks unread chats and merges a pushed message. Pausing the inbox clears the panel badge. A chat
 * records what was viewed, sends through compose and shows a reply that arrives later.
 */
package com.valvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valvobex.controller.ValvobexController;
import com.valvobex.example.ValvobexExampleActivity;
import com.valvobex.features.ValvobexComposeActivity;
import com.valvobex.features.inbox.ValvobexChatActivity;
import com.valvobex.features.inbox.ValvobexInboxActivity;
import com.valvobex.features.profile.ValvobexProfileActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexUserIdentifier;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** Jobs 10 and 11: the inbox and a chat. */
public class ValvobexInboxJobsTest extends ValvobexHostCase {
	private void message(String from, String to, String text) throws Exception {
		// Sent straight to the server, as the sender's own client would send it.
		call("command=sendMessage&senderAppId=example-app&senderUserId=" + from + "&appId=example-app&userId=" + to + "&message=" + text);
	}

	/** Lets the service's first poll take the messages so far. */
	private void settle(int changeNumber) throws InterruptedException {
		// The caller passes the change number expected once the messages so far have been polled.
		waitForPoll(() -> ValvobexPreferences.instance.userInfo.messagesChangeNumber == changeNumber);
	}

	@Test
	public void inboxListsOneChatPerUserNewestFirstAndMergesPushedMessages() throws Exception {
		ValvobexExampleActivity host = startHost();
		String ana = createUser("Ana", "Puig");
		String joan = createUser("Joan", "Vila");
		message(ana, me(), "Hi from Ana");
		message(joan, me(), "Hi from Joan");
		message(me(), joan, "Hi Joan");
		settle(2);
		View panel = content(host).findViewById(101010101);
		panel.findViewById(id("id/valvobexPanelInboxButton")).performClick();
		Intent intent = shadowOf(host).getNextStartedActivity();
		// The controller is kept, so the test can pause the inbox later.
		ActivityController<ValvobexInboxActivity> controller = Robolectric.buildActivity(ValvobexInboxActivity.class, intent).setup();
		ValvobexInboxActivity inbox = controller.get();
		ListView list = list(inbox);
		waitFor(() -> list.getChildCount() == 2);
		// Three messages give two rows, one per other user. Joan's row is on top because my "Hi
		// Joan" was sent last.
		assertEquals("Joan Vila", text(list.getChildAt(0), "id/valvobexFeedItemUserName"));
		assertEquals("Hi Joan", text(list.getChildAt(0), "id/valvobexFeedItemMessage"));
		assertEquals("Hi from Ana", text(list.getChildAt(1), "id/valvobexFeedItemMessage"));
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(id("id/valvobexNewMessageNotification")).getVisibility());

		// A pushed message from Ana moves her chat to the top.
		Thread.sleep(1000);
		// The test expects this message, sent after the pause, to reach the open inbox with a
		// later poll and move Ana's row to the top.
		message(ana, me(), "Again");
		waitForPoll(() -> "Again".equals(text(list.getChildAt(0), "id/valvobexFeedItemMessage")));
		assertEquals("Ana Puig", text(list.getChildAt(0), "id/valvobexFeedItemUserName"));

		// The user image opens a profile, while tapping the row itself opens the chat.
		list.getChildAt(0).findViewById(id("id/valvobexFeedItemUserImage")).performClick();
		open(inbox, ValvobexProfileActivity.class);
		list.performItemClick(list.getChildAt(0), 0, 0);
		open(inbox, ValvobexChatActivity.class);

		// Leaving the inbox clears the panel's badge.
		ValvobexPreferences.instance.userInfo.displayNewMessage = true;
		// The flag is set by hand and the badge shown, so the pause below must clear both.
		ValvobexController.instance.displayNewMessageNotificationIfNecessary();
		idleFor(1);
		assertEquals(View.VISIBLE, panel.findViewById(id("id/valvobexPanelNewMessageNotification")).getVisibility());
		// Pausing the inbox clears the flag. The badge hides after the main looper runs.
		controller.pause();
		idleFor(1);
		assertFalse(ValvobexPreferences.instance.userInfo.displayNewMessage);
		assertEquals(View.GONE, panel.findViewById(id("id/valvobexPanelNewMessageNotification")).getVisibility());
	}

	@Test
	public void chatLoadsMarksViewedSendsAndReceives() throws Exception {
		ValvobexExampleActivity host = startHost();
		String ana = createUser("Ana", "Puig");
		message(ana, me(), "Hi from Ana");
		settle(1);
		ValvobexInboxActivity inbox = openEntry(host, "Inbox", ValvobexInboxActivity.class);
		ListView chats = list(inbox);
		waitFor(() -> chats.getChildCount() == 1);
		chats.performItemClick(chats.getChildAt(0), 0, 0);
		ValvobexChatActivity chat = open(inbox, ValvobexChatActivity.class);
		ListView list = list(chat);
		waitFor(() -> list.getChildCount() == 1);
		assertEquals("Hi from Ana", text(list.getChildAt(0), "id/scringoChatItemMessage1"));
		// Opening the chat stored the last-viewed change number under Ana's key. This freshly
		// built key finds it because equality is by value.
		ValvobexUserIdentifier viewed = new ValvobexUserIdentifier();
		viewed.appId = "example-app";
		viewed.userId = ana;
		assertEquals(Integer.valueOf(1), ValvobexPreferences.instance.userInfo.lastViewedChangeNumberMap.get(viewed));
		// No user is signed in, so the chat shows its own sign-in prompt.
		assertEquals(View.VISIBLE, chat.findViewById(id("id/valvobexSignInLayout")).getVisibility());
		assertEquals("Sign in to chat", text(chat.findViewById(id("id/valvobexSignInLayout")), "id/valvobexSignInButton"));

		chat.findViewById(id("id/valvobexCompose")).performClick();
		open(chat, ValvobexComposeActivity.class);
		// The compose result is handed back to the chat, which sends it and shows my message on
		// top in the right-hand layout.
		shadowOf(chat).receiveResult(new Intent(chat, ValvobexComposeActivity.class), Activity.RESULT_OK, new Intent().putExtra("message", "Hi Ana"));
		waitFor(() -> list.getChildCount() == 2);
		assertEquals("Hi Ana", text(list.getChildAt(0), "id/scringoChatItemMessage2"));
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(id("id/valvobexChatItemRightLayout")).getVisibility());

		message(ana, me(), "How are you?");
		// Ana's answer arrives with a later poll and becomes the third row, placed at the top.
		waitForPoll(() -> list.getChildCount() == 3);
		assertEquals("How are you?", text(list.getChildAt(0), "id/scringoChatItemMessage1"));
	}
}
