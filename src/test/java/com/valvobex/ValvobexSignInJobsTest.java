/*
 * Runs the social sign-ins against the test server. The Facebook login uploads the user and reuses
 * its stored token on the next login. The Twitter web login is driven by reading the redirect from
 * its authentication page. The file also covers friend lists per network, a Graph error reply that
 * must reach no listener, and sharing a post to the Facebook feed. openProfile sets host and
 * profile, which the other helpers read, so each test except the Graph error test calls it first.
 */
package com.valvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.valvobex.example.ValvobexExampleActivity;
import com.valvobex.facebook.ValvobexFacebookAgent;
import com.valvobex.facebook.ValvobexFacebookListener;
import com.valvobex.features.feed.ValvobexFeedActivity;
import com.valvobex.features.feed.ValvobexOneFeedActivity;
import com.valvobex.features.profile.ValvobexFindFriendsActivity;
import com.valvobex.features.profile.ValvobexProfileActivity;
import com.valvobex.features.profile.ValvobexSocialNetworkFriendsActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.twitter.ValvobexTwitterActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 15 to 17, and job 7's share: Facebook and Twitter against their stand-ins. */
public class ValvobexSignInJobsTest extends ValvobexHostCase {
	private ValvobexExampleActivity host;
	private ValvobexProfileActivity profile;

	private ListView openProfile() throws Exception {
		host = startHost();
		profile = openEntry(host, "Profile", ValvobexProfileActivity.class);
		return list(profile);
	}

	/**
	 * Waits for the single login row of an unlinked profile, then taps the named network's button.
	 * The network string is spliced into the view id name, so it must match the layout's spelling.
	 */
	private void tapLogin(String network) throws Exception {
		ListView rows = list(profile);
		waitFor(() -> rows.getChildCount() == 1);
		rows.getChildAt(0).findViewById(id("id/valvobexProfile" + network)).performClick();
	}

	/**
	 * The settings dialog's first item signs the user out, leaving the profile with its login row
	 * again, which tapLogin then waits for.
	 */
	private void loginAsADifferentUser() {
		profile.findViewById(id("id/valvobexProfileSettings")).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
	}

	private void facebookSignIn() throws Exception {
		tapLogin("Facebook");
		// Five rows show that the linked profile has loaded, and the server check makes sure the
		// Facebook id was uploaded and not only shown.
		waitFor(() -> list(profile).getChildCount() == 5 && serverUser().optLong("facebookId") == 100004271853101L);
	}

	/** The web page's callback, as the stand-in's authentication page redirects to it. */
	private ValvobexTwitterActivity twitterWebFlow(boolean expectRelogin) throws Exception {
		// The profile has just started the Twitter screen. A relogin extra of true makes that
		// screen run the web flow even when credentials are stored, as in the second login below.
		Intent intent = shadowOf(profile).getNextStartedActivity();
		assertEquals(expectRelogin, intent.getBooleanExtra("relogin", false));
		ValvobexTwitterActivity twitter = Robolectric.buildActivity(ValvobexTwitterActivity.class, intent).setup().get();
		WebView web = (WebView) twitter.findViewById(id("id/valvobexTwitterWebView"));
		// Fetches the loaded page without following redirects, so the Location header holds the
		// callback URL the page redirects to.
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		String callback = page.getHeaderField("Location");
		// The web view's client must claim the callback and end the screen. Robolectric does not
		// pass the finished screen's result back, so receiveResult delivers RESULT_OK to the
		// profile.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback));
		assertTrue(twitter.isFinishing());
		shadowOf(profile).receiveResult(intent, Activity.RESULT_OK, null);
		return twitter;
	}

	@Test
	public void facebookSignInUploadsTheUserAndAStoredSessionSkipsTheLogin() throws Exception {
		ListView rows = openProfile();
		facebookSignIn();
		assertEquals("Marta Soler", text(rows.getChildAt(0), "id/valvobexProfileUserName"));
		assertEquals("Female", text(rows.getChildAt(0), "id/valvobexProfileUserGender"));
		assertEquals(100004271853101L, ValvobexPreferences.instance.userInfo.facebookId);
		assertEquals("Girona", serverUser().getString("city"));

		// The token from the first login is kept, and signing in again after logging out must
		// leave it unchanged.
		String token = ValvobexPreferences.instance.userInfo.facebookAuthToken;
		loginAsADifferentUser();
		facebookSignIn();
		assertEquals(token, ValvobexPreferences.instance.userInfo.facebookAuthToken);
	}

	@Test
	public void twitterSignInRunsTheWebFlowUnlessCredentialsAreStored() throws Exception {
		ListView rows = openProfile();
		tapLogin("Twitter");
		twitterWebFlow(false);
		// Twitter id 2001 must reach both the server and the stored preferences.
		waitFor(() -> rows.getChildCount() == 5 && serverUser().optLong("twitterId") == 2001);
		assertEquals("Marta Soler", text(rows.getChildAt(0), "id/valvobexProfileUserName").trim());
		assertEquals(2001, ValvobexPreferences.instance.userInfo.twitterId);

		// Built without a relogin extra while credentials are stored, the screen finishes at once
		// and loads no page.
		ValvobexTwitterActivity stored = Robolectric.buildActivity(ValvobexTwitterActivity.class).setup().get();
		assertTrue(stored.isFinishing());
		assertNull(shadowOf((WebView) stored.findViewById(id("id/valvobexTwitterWebView"))).getLastLoadedUrl());

		loginAsADifferentUser();
		tapLogin("Twitter");
		twitterWebFlow(true);
		waitFor(() -> rows.getChildCount() == 5);

		// Cancelled on Twitter's page: the exchange fails and so does the login.
		ValvobexTwitterActivity cancelled = Robolectric.buildActivity(ValvobexTwitterActivity.class, new Intent().putExtra("relogin", true)).setup().get();
		WebView web = (WebView) cancelled.findViewById(id("id/valvobexTwitterWebView"));
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "valvobex:///?denied=request"));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
	}

	/**
	 * Opens the friends screen for a find-friends row (0 is Facebook, 1 is Twitter) and waits for
	 * its two rows. The names are returned sorted, so the comparison does not depend on row order.
	 */
	private List<String> friendNames(ValvobexFindFriendsActivity find, int row) throws Exception {
		ListView rows = list(find);
		waitFor(() -> rows.getChildCount() == 2);
		rows.getChildAt(row).findViewById(id("id/valvobexListItemContent")).performClick();
		ValvobexSocialNetworkFriendsActivity friends = open(find, ValvobexSocialNetworkFriendsActivity.class);
		List<String> names = new ArrayList<String>();
		ListView list = list(friends);
		idleFor(1);
		waitFor(() -> list.getChildCount() == 2);
		for (int i = 0; i < list.getChildCount(); i++)
			names.add(text(list.getChildAt(i), "id/valvobexUserItemUserName"));
		names.sort(null);
		return names;
	}

	@Test
	public void findFriendsListsEachNetworksFriendsOnValvobex() throws Exception {
		ListView rows = openProfile();
		facebookSignIn();
		// Row 4 of the linked profile is the find-friends row.
		rows.getChildAt(4).findViewById(id("id/valvobexListItemContent")).performClick();
		ValvobexFindFriendsActivity find = open(profile, ValvobexFindFriendsActivity.class);
		assertEquals(List.of("Laia Font", "Pau Roca"), friendNames(find, 0));

		// Not signed in to Twitter yet: the relogin dialog.
		list(find).getChildAt(1).findViewById(id("id/valvobexListItemContent")).performClick();
		open(find, ValvobexSocialNetworkFriendsActivity.class);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("logged out of Twitter"));

		// Relinking Twitter goes through the web flow with relogin set.
		loginAsADifferentUser();
		tapLogin("Twitter");
		twitterWebFlow(true);
		waitFor(() -> rows.getChildCount() == 5);
		rows.getChildAt(4).findViewById(id("id/valvobexListItemContent")).performClick();
		find = open(profile, ValvobexFindFriendsActivity.class);
		assertEquals(List.of("Nil Serra", "Pau Roca"), friendNames(find, 1));

		// Revoked tokens: each network's error ends the wait with no rows.
		ValvobexPreferences.instance.userInfo.facebookAuthToken = "revoked";
		ValvobexPreferences.instance.userInfo.twitterAuthToken = "revoked";
		for (int row = 0; row < 2; row++) {
			list(find).getChildAt(row).findViewById(id("id/valvobexListItemContent")).performClick();
			ValvobexSocialNetworkFriendsActivity failed = open(find, ValvobexSocialNetworkFriendsActivity.class);
			waitFor(() -> failed.findViewById(id("id/valvobexFeatureProgressBar")).getVisibility() == View.GONE);
			assertEquals(0, list(failed).getChildCount());
		}
	}

	@Test
	public void graphErrorReplyReachesNoListener() throws Exception {
		startHost();
		// authenticate returns true with this token in place, yet the error reply to the details
		// request must never call onDetails.
		ValvobexPreferences.instance.userInfo.facebookAuthToken = "not-a-token";
		assertTrue(ValvobexFacebookAgent.instance.authenticate());
		List<Long> details = new ArrayList<Long>();
		ValvobexFacebookAgent.instance.getDetails(new ValvobexFacebookListener() {
			public void onDetails(long id, String firstName, String lastName, String gender, String hometown, String photoUrl) {
				details.add(id);
			}
		});
		// A fixed wait is used instead of a condition, because the test checks that nothing
		// happens.
		Thread.sleep(1500);
		assertTrue(details.isEmpty());
	}

	@Test
	public void sharingAPostOpensTheFacebookFeedDialog() throws Exception {
		openProfile();
		facebookSignIn();
		// The post is sent straight to the server, so the feed holds exactly one entry.
		call("command=sendFeed2&appId=example-app&userId=" + me() + "&message=Worth sharing");
		ValvobexFeedActivity feed = openEntry(host, "Feed", ValvobexFeedActivity.class);
		ListView posts = list(feed);
		waitFor(() -> posts.getChildCount() == 1);
		posts.performItemClick(posts.getChildAt(0), 0, 0);
		ValvobexOneFeedActivity post = open(feed, ValvobexOneFeedActivity.class);
		list(post).getChildAt(0).findViewById(id("id/valvobexOneFeedShare")).performClick();
		// The share dialog's first item posts to Facebook. The test then reads the Graph feed from
		// the local server until the message appears, and the post screen must stay open.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		String graph = "http://127.0.0.1:" + server.getPort() + "/graph/me/feed?access_token=" + ValvobexPreferences.instance.userInfo.facebookAuthToken;
		waitFor(() -> fetch(graph).contains("Worth sharing"));
		assertFalse(post.isFinishing());
	}
}
