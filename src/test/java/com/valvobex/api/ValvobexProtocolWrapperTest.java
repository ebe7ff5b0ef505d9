/*
 * Runs ValvobexProtocolWrapper requests against a ValvobexStandInServer built fresh for each test
 * from the JSON seed file. setUp points the valvobex.server property at that server, loads
 * preferences and creates a new user through a raw API call; that user's id is stored in the
 * shared preferences for the wrapper's requests. Each request gets its own Recorder, and the test
 * blocks on await before asserting. Raw calls through ValvobexHostCase.call put data on the server
 * that the wrapper then reads back.
 */
package com.valvobex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valvobex.ValvobexHostCase;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexProperties;
import com.valvobex.standin.ValvobexStandInServer;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * ValvobexProtocolWrapper against the in-process stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ValvobexProtocolWrapperTest {
	private ValvobexStandInServer server;
	private String base;

	/** What one request delivered, and a latch that opens on its first callback. */
	private static class Recorder extends ValvobexEventListener {
		final CountDownLatch done = new CountDownLatch(1);
		Object result;
		/**
		 * These are set only by gotUpdate. They are assigned before got counts down, so the
		 * awaiting thread sees them.
		 */
		int messageChangeNumber, feedChangeNumber;
		Date serverTime;

		/**
		 * The latch opens on the first call only, but a later callback would still overwrite
		 * result.
		 */
		void got(Object o) {
			result = o;
			done.countDown();
		}

		Object await() throws InterruptedException {
			// The test fails after ten seconds without a callback instead of hanging.
			assertTrue("no callback", done.await(10, TimeUnit.SECONDS));
			return result;
		}

		public void onError(Exception e) { got(e); }
		public void onDone() { got("done"); }
		public void gotApplicationData(ValvobexApplicationData d) { got(d); }
		public void gotFeedMessages(List<ValvobexFeedMessage> feeds) { got(feeds); }
		public void gotOneFeed(ValvobexFeedMessage feed) { got(feed); }
		/**
		 * serverTime is stored before the countdown, so the latch's happens-before ordering makes
		 * it visible to the awaiting thread.
		 */
		public void gotUser(ValvobexUser user, Date time) { serverTime = time; got(user); }
		/**
		 * Only the feed list becomes the result; the message list is ignored.
		 */
		public void gotUpdate(List<ValvobexMessage> messages, int m, List<ValvobexFeedMessage> feeds, int f) {
			messageChangeNumber = m;
			feedChangeNumber = f;
			got(feeds);
		}
	}

	@Before
	public void setUp() throws Exception {
		// base below takes its port from getPort, so the 0 passed here is never used in a URL.
		server = new ValvobexStandInServer(0, "stubs/valvobex-server-data.json");
		server.start();
		base = "http://127.0.0.1:" + server.getPort() + "/ApiServer2/";
		ValvobexProperties.instance.properties.setProperty("valvobex.server", base);
		ValvobexPreferences.appId = "app";
		ValvobexPreferences.instance.read(RuntimeEnvironment.getApplication().getSharedPreferences("test", Context.MODE_PRIVATE));
		// Each test acts as a newly created user, made by a raw call before any wrapper request.
		ValvobexPreferences.instance.userInfo.userId = createUser();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private JSONObject get(String query) throws Exception {
		return ValvobexHostCase.call(base, query);
	}

	private String createUser() throws Exception {
		return get("command=createUser&appId=app").getString("userId");
	}

	@Test
	public void serverErrorReplyReachesOnError() throws Exception {
		Recorder r = new Recorder();
		// Asking for feed 999 must make the server's error reply arrive at onError as an
		// Exception.
		new ValvobexProtocolWrapper(r).getOneFeed(999);
		assertTrue(r.await() instanceof Exception);
	}

	@Test
	public void currentAppDataComesBackNull() throws Exception {
		Recorder first = new Recorder();
		new ValvobexProtocolWrapper(first).getApplicationData();
		ValvobexApplicationData data = (ValvobexApplicationData) first.await();
		assertEquals("Valvobex Example", data.appName);
		assertTrue(data.enabledFeatures.contains("radar"));

		// Once the preferences hold the current app data, the second fetch is expected to yield
		// null rather than the same data again.
		ValvobexPreferences.instance.applicationData = data;
		Recorder second = new Recorder();
		new ValvobexProtocolWrapper(second).getApplicationData();
		assertNull(second.await());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void feedEntryOfAnotherContentTypeIsDropped() throws Exception {
		Recorder sent = new Recorder();
		// Of the two feeds sent, getPopularFeed must return only the one with no content type,
		// typed text/plain; the video/mp4 entry is dropped.
		new ValvobexProtocolWrapper(sent).sendFeed("a clip", "http://127.0.0.1/clip", 0, "video/mp4");
		sent.await();
		Recorder text = new Recorder();
		new ValvobexProtocolWrapper(text).sendFeed("plain words", null, 0, null);
		text.await();

		Recorder feed = new Recorder();
		new ValvobexProtocolWrapper(feed).getPopularFeed();
		List<ValvobexFeedMessage> messages = (List<ValvobexFeedMessage>) feed.await();
		assertEquals(1, messages.size());
		assertEquals("plain words", messages.get(0).message);
		assertEquals("text/plain", messages.get(0).contentType);
	}

	@Test
	public void updateReportsTheHighestChangeNumbers() throws Exception {
		String me = ValvobexPreferences.instance.userInfo.userId;
		String other = createUser();
		get("command=favoriteAdd&appId=app&userId=" + me + "&otherAppId=app&otherUserId=" + other);
		for (int i = 0; i < 3; i++)
			get("command=sendMessage&senderAppId=app&senderUserId=" + other + "&appId=app&userId=" + me + "&message=hi" + i);
		get("command=sendFeed2&appId=app&userId=" + other + "&message=one");
		get("command=sendFeed2&appId=app&userId=" + other + "&message=two");

		Recorder all = new Recorder();
		new ValvobexProtocolWrapper(all).update(1, true, 1, 2.17, 41.38);
		List<?> feeds = (List<?>) all.await();
		assertEquals(3, all.messageChangeNumber);
		assertEquals(2, all.feedChangeNumber);
		assertEquals(1, feeds.size());

		Recorder none = new Recorder();
		// Asking from 3 and 2, with nothing newer on the server, gives a null list and -1 for both
		// numbers.
		new ValvobexProtocolWrapper(none).update(3, false, 2, null, null);
		assertNull(none.await());
		assertEquals(-1, none.messageChangeNumber);
		assertEquals(-1, none.feedChangeNumber);
	}

	@Test
	public void setUserDataRoundTripsThroughGetUserData() throws Exception {
		ValvobexUser user = new ValvobexUser();
		user.firstName = "Joan";
		user.gender = "M";
		Recorder set = new Recorder();
		new ValvobexProtocolWrapper(set).setUserData(user);
		set.await();
		get("command=setUserData&appId=app&userId=" + ValvobexPreferences.instance.userInfo.userId
				+ "&data=extra&customFloat1=1.5&customFloat2=2.5&customFloat3=3.5");

		// firstName and gender went through the wrapper, while data and the three custom floats
		// came from a raw call. getUserData must return fields written both ways.
		Recorder got = new Recorder();
		new ValvobexProtocolWrapper(got).getUserData();
		ValvobexUser back = (ValvobexUser) got.await();
		// The server's time arrives as gotUser's second argument.
		assertNotNull(got.serverTime);
		assertEquals("Joan", back.firstName);
		assertEquals("M", back.gender);
		assertEquals("extra", back.data);
		assertEquals(1.5, back.customFloat1, 0);
		assertEquals(2.5, back.customFloat2, 0);
		assertEquals(3.5, back.customFloat3, 0);
	}
}
