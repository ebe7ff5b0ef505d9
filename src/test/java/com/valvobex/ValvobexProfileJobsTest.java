/*
 * Checks the profile screens against the server that the tests share: one's own profile, another
 * user's profile, and the followers and following lists opened from profile rows. A profile with
 * no linked network shows a single login row. Once a network id is stored and the server holds the
 * user, it shows a header row, three count rows and a find-friends row. Each test sets the host
 * field before the helpers, which read it, are called.
 */
package com.valvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valvobex.example.ValvobexExampleActivity;
import com.valvobex.features.inbox.ValvobexChatActivity;
import com.valvobex.features.profile.ValvobexFindFriendsActivity;
import com.valvobex.features.profile.ValvobexFollowersActivity;
import com.valvobex.features.profile.ValvobexProfileActivity;
import com.valvobex.general.ValvobexPreferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 12 to 14: my profile, another user's profile, followers and following. */
public class ValvobexProfileJobsTest extends ValvobexHostCase {
	private ValvobexExampleActivity host;

	private ValvobexProfileActivity openMyProfile() throws Exception {
		return openEntry(host, "Profile", ValvobexProfileActivity.class);
	}

	/** What a sign-in leaves behind: a network id stored and the user's details on the server. */
	private void signedIn() throws Exception {
		// Gender code F must show as Female, and city and country are joined into the location
		// line, as the first test checks.
		call("command=setUserData&appId=example-app&userId=" + me() + "&firstName=Marta&lastName=Soler&gender=F&city=Girona&country=Spain&twitterId=42");
		ValvobexPreferences.instance.userInfo.twitterId = 42;
	}

	/**
	 * Rows 1 and 2 exist only in the five-row layout, so the helper waits for it before tapping.
	 * Row 1 opens the followers list and row 2 the following list, both in the same activity
	 * class.
	 */
	private ValvobexFollowersActivity openRow(ValvobexProfileActivity profile, int row) throws Exception {
		ListView rows = list(profile);
		waitFor(() -> rows.getChildCount() == 5);
		rows.getChildAt(row).findViewById(id("id/valvobexListItemContent")).performClick();
		return open(profile, ValvobexFollowersActivity.class);
	}

	@Test
	public void myProfileShowsTheLoginRowUntilANetworkIsLinked() throws Exception {
		host = startHost();
		ListView rows = list(openMyProfile());
		// With nothing linked, the one row is the login row holding the network buttons.
		waitFor(() -> rows.getChildCount() == 1);
		assertTrue(rows.getChildAt(0).findViewById(id("id/valvobexProfileTwitter")) != null);

		// The new user follows me, so my followers list has one entry.
		follow(createUser("Ana", "Puig"), me());
		signedIn();
		// Linked, while my user is not fetched yet (the server is busy): the login row alone.
		ValvobexPreferences.instance.user = null;
		synchronized (server) {
			assertEquals(1, list(openMyProfile()).getChildCount());
		}
		// I follow Ana back from my Followers list and post from the host: the counts change on
		// the server only.
		ListView followers = list(openRow(openMyProfile(), 1));
		waitFor(() -> followers.getChildCount() == 1);
		followers.getChildAt(0).findViewById(id("id/valvobexUserFollow")).performClick();
		Valvobex.sendFeed("Hello", null);
		// The counts are taken from the server, so the row checks below hold whatever the exact
		// numbers turn out to be.
		waitFor(() -> serverUser().getInt("following") == 1 && serverUser().getInt("feeds") == 1);

		ValvobexProfileActivity profile = openMyProfile();
		ListView linked = list(profile);
		// Waits on the header's name as well as the row count, so the header is read only after
		// the fetched user is shown.
		waitFor(() -> linked.getChildCount() == 5 && "Marta Soler".equals(text(linked.getChildAt(0), "id/valvobexProfileUserName")));
		View header = linked.getChildAt(0);
		assertEquals("Female", text(header, "id/valvobexProfileUserGender"));
		assertEquals("Girona, Spain", text(header, "id/valvobexProfileUserLocation"));
		// On one's own profile the buttons block is gone. Another user's profile has its chat and
		// follow buttons.
		assertEquals(View.GONE, header.findViewById(id("id/valvobexProfileButtons")).getVisibility());
		String[] counts = {"followers", "following", "feeds"};
		// Rows 1 to 3 map to the server's followers, following and feeds counts in that order. For
		// example, row 2 must read 1 after the follow-back above.
		for (int row = 1; row <= 3; row++)
			assertEquals(serverUser().getInt(counts[row - 1]) + "", text(linked.getChildAt(row), "id/valvobexItemNumber"));
		assertEquals("Find friends", text(linked.getChildAt(4), "id/valvobexItemWord"));
		linked.getChildAt(4).findViewById(id("id/valvobexListItemContent")).performClick();
		open(profile, ValvobexFindFriendsActivity.class);

		// The settings dialog's first item is the same one the sign-in tests use to log in as a
		// different user. It brings back the single login row.
		profile.findViewById(id("id/valvobexProfileSettings")).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> linked.getChildCount() == 1);
		assertTrue(linked.getChildAt(0).findViewById(id("id/valvobexProfileFacebook")) != null);
	}

	@Test
	public void anotherUsersProfileOpensTheChatAndTogglesFollow() throws Exception {
		host = startHost();
		String ana = createUser("Ana", "Puig");
		follow(ana, me());
		signedIn();
		// My followers list holds only the new user, and tapping that row opens their profile.
		ValvobexFollowersActivity followers = openRow(openMyProfile(), 1);
		ListView users = list(followers);
		waitFor(() -> users.getChildCount() == 1);
		users.getChildAt(0).findViewById(id("id/valvobexListItemContent")).performClick();
		ValvobexProfileActivity profile = open(followers, ValvobexProfileActivity.class);
		ListView rows = list(profile);
		waitFor(() -> rows.getChildCount() == 5);
		assertEquals("Ana Puig", text(rows.getChildAt(0), "id/valvobexProfileUserName"));

		rows.getChildAt(0).findViewById(id("id/valvobexProfileChat")).performClick();
		open(profile, ValvobexChatActivity.class);

		assertEquals("Follow", text(rows.getChildAt(0), "id/valvobexProfileFollow"));
		rows.getChildAt(0).findViewById(id("id/valvobexProfileFollow")).performClick();
		waitFor(() -> "Following".equals(text(rows.getChildAt(0), "id/valvobexProfileFollow")));
		assertEquals(1, call("command=getOtherFavorites&appId=example-app&userId=" + me() + "&otherAppId=example-app&otherUserId=" + me() + "&direction=1").getJSONArray("users").length());
		rows.getChildAt(0).findViewById(id("id/valvobexProfileFollow")).performClick();
		waitFor(() -> "Follow".equals(text(rows.getChildAt(0), "id/valvobexProfileFollow")));
		assertEquals(0, call("command=getOtherFavorites&appId=example-app&userId=" + me() + "&otherAppId=example-app&otherUserId=" + me() + "&direction=1").getJSONArray("users").length());
	}

	@Test
	public void followersAndFollowingListsToggleAndShowTheTestUser() throws Exception {
		host = startHost();
		String ana = createUser("Ana", "Puig");
		follow(ana, me());
		follow(me(), "testuser1");
		signedIn();
		ValvobexProfileActivity profile = openMyProfile();

		ListView users = list(openRow(profile, 1));
		waitFor(() -> users.getChildCount() == 1);
		View follow = users.getChildAt(0).findViewById(id("id/valvobexUserFollow"));
		assertEquals("Follow", ((TextView) follow).getText().toString());
		follow.performClick();
		waitFor(() -> "Following".equals(text(users.getChildAt(0), "id/valvobexUserFollow")));

		ValvobexFollowersActivity following = openRow(profile, 2);
		ListView followed = list(following);
		waitFor(() -> followed.getChildCount() == 2);
		// The order of the two rows is not fixed, so the test user's row is found by its displayed
		// name.
		int tess = "Tess Tester".equals(text(followed.getChildAt(0), "id/valvobexUserItemUserName")) ? 0 : 1;
		followed.getChildAt(tess).findViewById(id("id/valvobexUserFollow")).performClick();
		// Tapping follow on the test user brings up a dialog whose message carries the test user's
		// self-description.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("I am Tess and I am a test user"));
	}
}
