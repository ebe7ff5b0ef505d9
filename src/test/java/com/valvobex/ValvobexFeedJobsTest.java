/*
 * Checks posting and reading the feed through the example host's screens against the local server.
 * Other users and their posts are made with direct server calls, and results are read back from
 * the screens' lists or from the server's popular feed. Child screens are opened by taking the
 * intent that a click started and building that activity, and compose results are handed back to
 * the caller with receiveResult. The tests cover the popular and following lists, the sign-in
 * prompt, one post with reply, resend and delete, a post's resenders, and the posts of one
 * profile.
 */
package com.valvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valvobex.example.ValvobexExampleActivity;
import com.valvobex.features.ValvobexComposeActivity;
import com.valvobex.features.feed.ValvobexFeedActivity;
import com.valvobex.features.feed.ValvobexOneFeedActivity;
import com.valvobex.features.feed.ValvobexResendersActivity;
import com.valvobex.features.profile.ValvobexProfileActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 4 to 9: posting, the feed, one post, resenders and a user's posts. */
public class ValvobexFeedJobsTest extends ValvobexHostCase {
	/**
	 * Shared by the helpers, so openFeed starts the host only once per test. A test that must
	 * start it earlier assigns it here first.
	 */
	private ValvobexExampleActivity host;

	private ValvobexFeedActivity openFeed() throws Exception {
		if (host == null)
			host = startHost();
		return openEntry(host, "Feed", ValvobexFeedActivity.class);
	}

	private JSONArray popular() throws Exception {
		// My popular feed as the server returns it, so a test can check what was posted without
		// going through the screens.
		return call("command=getPopularFeeds2&appId=example-app&userId=" + me()).getJSONArray("messages");
	}

	@Test
	public void hostCodePostsToTheFeed() throws Exception {
		startHost();
		Valvobex.sendFeed("From the host", null);
		// The post is sent in the background, so the server is asked again until the text appears.
		waitFor(() -> popular().toString().contains("From the host"));
		assertEquals("From the host", popular().getJSONObject(0).getString("message"));
	}

	@Test
	public void feedShowsPopularThenFollowingAndAsksAnonymousToSignIn() throws Exception {
		String ana = createUser("Ana", "Puig");
		String joan = createUser("Joan", "Vila");
		call("command=sendFeed2&appId=example-app&userId=" + ana + "&message=Hola");
		call("command=sendFeed2&appId=example-app&userId=" + joan + "&message=Bon dia");
		ValvobexFeedActivity feed = openFeed();
		ListView list = list(feed);
		waitFor(() -> list.getChildCount() == 2);
		// Joan posted last; the test expects Ana's earlier post in the second row.
		View row = list.getChildAt(1);
		assertEquals("Ana Puig", text(row, "id/valvobexFeedItemUserName"));
		assertEquals("Hola", text(row, "id/valvobexFeedItemMessage"));
		// The post is only seconds old, so its time label ends in "s ago".
		assertTrue(text(row, "id/valvobexFeedItemTime").endsWith("s ago"));

		follow(me(), ana);
		// After Ana is followed, the toggle shows the following feed, which holds only her post.
		feed.findViewById(id("id/valvobexFeedPopular")).performClick();
		waitFor(() -> list.getChildCount() == 1);
		assertEquals("Hola", text(list.getChildAt(0), "id/valvobexFeedItemMessage"));

		// No user is signed in, so the sign-in bar is shown and its button opens the profile
		// screen.
		View signIn = feed.findViewById(id("id/valvobexSignInButton"));
		assertEquals(View.VISIBLE, feed.findViewById(id("id/valvobexSignInLayout")).getVisibility());
		assertEquals("Sign in to post", ((TextView) signIn).getText().toString());
		signIn.performClick();
		open(feed, ValvobexProfileActivity.class);
	}

	@Test
	public void composedTextIsPostedAndTheFeedReloads() throws Exception {
		ValvobexFeedActivity feed = openFeed();
		ListView list = list(feed);
		feed.findViewById(id("id/valvobexCompose")).performClick();
		ValvobexComposeActivity compose = open(feed, ValvobexComposeActivity.class);
		((TextView) compose.findViewById(id("id/valvobexComposeEdit"))).setText("My first post");
		compose.findViewById(id("id/valvobexComposeSend")).performClick();
		// Send finishes the compose screen and puts the text in the result's "message" extra. The
		// test hands that result back to the feed, as the system would after the compose screen
		// closes.
		assertTrue(compose.isFinishing());
		Intent result = shadowOf(compose).getResultIntent();
		assertEquals("My first post", result.getStringExtra("message"));
		shadowOf(feed).receiveResult(new Intent(feed, ValvobexComposeActivity.class), Activity.RESULT_OK, result);
		waitFor(() -> list.getChildCount() == 1);
		assertEquals("My first post", text(list.getChildAt(0), "id/valvobexFeedItemMessage"));

		// Empty text is not sent; close cancels.
		shadowOf(feed).receiveResult(new Intent(feed, ValvobexComposeActivity.class), Activity.RESULT_OK, new Intent().putExtra("message", ""));
		// Built on its own with no caller. Close must still set RESULT_CANCELED.
		ValvobexComposeActivity closed = Robolectric.buildActivity(ValvobexComposeActivity.class).setup().get();
		closed.findViewById(id("id/valvobexClose")).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(closed).getResultCode());
		// The condition already holds, so this only runs the main looper once more. The count
		// below then shows that the empty text was never posted.
		waitFor(() -> true);
		assertEquals(1, popular().length());
	}

	/**
	 * Waits until the row at position exists, clicks it, and returns the screen that the click
	 * started.
	 */
	private <T extends Activity> T tapRow(Activity screen, int position, Class<T> type) throws Exception {
		ListView list = list(screen);
		waitFor(() -> list.getChildCount() > position);
		list.performItemClick(list.getChildAt(position), position, 0);
		return open(screen, type);
	}

	private static void confirm() {
		// Presses the positive button of the newest alert dialog, accepting the confirmation.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private int postAs(String userId, String message, String more) throws Exception {
		call("command=sendFeed2&appId=example-app&userId=" + userId + "&message=" + message + more);
		// Takes the first entry of that user's popular feed as the new post, and returns its
		// originalId.
		return call("command=getPopularFeeds2&appId=example-app&userId=" + userId).getJSONArray("messages").getJSONObject(0).getInt("originalId");
	}

	@Test
	public void onePostShowsItsReplyAndCanBeRepliedResentAndDeleted() throws Exception {
		String ana = createUser("Ana", "Puig");
		int original = postAs(ana, "Original", "");
		// Ana posts before the host starts. The host is started here, so me() is set for the
		// reply, and openFeed reuses this host.
		host = startHost();
		// The reply carries replyTo and a url, which the row shows as the in-reply-to user and the
		// link.
		postAs(me(), "Reply", "&replyTo=" + original + "&url=http://127.0.0.1:1/link");
		ValvobexFeedActivity feed = openFeed();
		ValvobexOneFeedActivity mine = tapRow(feed, 0, ValvobexOneFeedActivity.class);
		View row = list(mine).getChildAt(0);
		assertEquals("Reply", text(row, "id/valvobexOneFeedItemMessage"));
		assertEquals("http://127.0.0.1:1/link", text(row, "id/valvobexOneFeedItemUrl"));
		assertEquals("Ana Puig", text(row, "id/valvobexOneFeedInReplyToUser"));
		assertTrue(text(row, "id/valvobexOneFeedTime").endsWith("s ago"));

		// The in-reply-to area opens Ana's original. Its trash button is hidden because the post
		// is not mine.
		row.findViewById(id("id/valvobexOneFeedInReplyToLayout")).performClick();
		ValvobexOneFeedActivity theirs = open(mine, ValvobexOneFeedActivity.class);
		ListView theirList = list(theirs);
		waitFor(() -> theirList.getChildCount() == 1);
		View theirRow = theirList.getChildAt(0);
		assertEquals("Original", text(theirRow, "id/valvobexOneFeedItemMessage"));
		assertEquals(View.GONE, theirRow.findViewById(id("id/valvobexOneFeedTrash")).getVisibility());

		// Replying goes through compose. The reply screen finishes, and the newest popular post
		// must point at the original through replyTo.
		theirRow.findViewById(id("id/valvobexOneFeedReply")).performClick();
		open(theirs, ValvobexComposeActivity.class);
		shadowOf(theirs).receiveResult(new Intent(theirs, ValvobexComposeActivity.class), Activity.RESULT_OK, new Intent().putExtra("message", "Answer"));
		waitFor(theirs::isFinishing);
		assertEquals(original, popular().getJSONObject(0).getInt("replyTo"));

		// Resending after the confirmation finishes the screen, and the server's copy of the
		// original then counts one resend.
		theirRow.findViewById(id("id/valvobexOneFeedResend")).performClick();
		confirm();
		waitFor(() -> theirs.isFinishing() && call("command=getOneFeed2&appId=example-app&userId=" + me() + "&feedId=" + original).toString().contains("\"resends\":1"));

		View trash = row.findViewById(id("id/valvobexOneFeedTrash"));
		assertEquals(View.VISIBLE, trash.getVisibility());
		trash.performClick();
		confirm();
		// Deleting my reply finishes its screen. Splitting on the quoted "Reply" gives one piece
		// only once that text is gone from the feed.
		waitFor(() -> mine.isFinishing() && popular().toString().split("\"Reply\"").length == 1);
	}

	@Test
	public void systemUsersPostsCannotBeResentOrRepliedTo() throws Exception {
		// The test expects both buttons disabled on a post by the user id welcomebot.
		postAs("welcomebot", "Welcome!", "");
		ValvobexOneFeedActivity post = tapRow(openFeed(), 0, ValvobexOneFeedActivity.class);
		View row = list(post).getChildAt(0);
		assertFalse(row.findViewById(id("id/valvobexOneFeedResend")).isEnabled());
		assertFalse(row.findViewById(id("id/valvobexOneFeedReply")).isEnabled());
	}

	@Test
	public void resendersOfAPostAreListed() throws Exception {
		String ana = createUser("Ana", "Puig");
		String joan = createUser("Joan", "Vila");
		int original = postAs(ana, "Original", "");
		// Joan resends Ana's post, so the second row of the post's screen counts one resender.
		call("command=resendFeed2&appId=example-app&userId=" + joan + "&feedId=" + original);
		ValvobexOneFeedActivity post = tapRow(openFeed(), 0, ValvobexOneFeedActivity.class);
		View counter = list(post).getChildAt(1);
		assertEquals("1", text(counter, "id/valvobexItemNumber"));
		counter.findViewById(id("id/valvobexListItemContent")).performClick();
		ValvobexResendersActivity resenders = open(post, ValvobexResendersActivity.class);
		ListView list = list(resenders);
		waitFor(() -> list.getChildCount() == 1);
		assertEquals("Joan Vila", text(list.getChildAt(0), "id/valvobexUserItemUserName"));
	}

	@Test
	public void postsRowOfAProfileListsThatUsersPosts() throws Exception {
		String ana = createUser("Ana", "Puig");
		postAs(ana, "First", "");
		postAs(createUser("Joan", "Vila"), "Other", "");
		postAs(ana, "Second", "");
		ValvobexOneFeedActivity post = tapRow(openFeed(), 0, ValvobexOneFeedActivity.class);
		// The author's image opens her profile. The test expects five rows, with the fourth
		// counting her two posts and not Joan's.
		list(post).getChildAt(0).findViewById(id("id/valvobexOneFeedUserImage")).performClick();
		ValvobexProfileActivity profile = open(post, ValvobexProfileActivity.class);
		ListView rows = list(profile);
		waitFor(() -> rows.getChildCount() == 5);
		assertEquals("2", text(rows.getChildAt(3), "id/valvobexItemNumber"));
		rows.getChildAt(3).findViewById(id("id/valvobexListItemContent")).performClick();
		ValvobexFeedActivity posts = open(profile, ValvobexFeedActivity.class);
		ListView list = list(posts);
		waitFor(() -> list.getChildCount() == 2);
		// Her newest post comes first.
		assertEquals("Second", text(list.getChildAt(0), "id/valvobexFeedItemMessage"));
		assertEquals("First", text(list.getChildAt(1), "id/valvobexFeedItemMessage"));
	}
}
