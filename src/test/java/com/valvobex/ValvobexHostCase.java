package com.valvobex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvobex.controller.ValvobexController;
import com.valvobex.example.ValvobexExampleActivity;
import com.valvobex.facebook.ValvobexFacebookAgent;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.service.ValvobexService;
import com.valvobex.standin.ValvobexStandInServer;
import com.valvobex.twitter.ValvobexTwitterAgent;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URL;
import java.time.Duration;
import java.util.Properties;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * What the host and the user do in the job tests: the stand-in server on the address in the
 * example's valvobex.properties, the service handed to bindService, the example activity started.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ValvobexHostCase {
	protected ValvobexStandInServer server;
	protected Application app;
	private ServiceController<ValvobexService> service;

	@Before
	public void startServer() throws Exception {
		Properties properties = new Properties();
		properties.load(new FileInputStream("src/main/assets/valvobex.properties"));
		int port = URI.create(properties.getProperty("valvobex.server")).getPort();
		server = new ValvobexStandInServer(port, "stubs/valvobex-server-data.json");
		server.start();
		ValvobexController.instance = new ValvobexController();
		ValvobexPreferences.instance.user = null;
		app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(ValvobexService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ValvobexService.class), service.get().onBind(null));
	}

	@After
	public void stopServer() {
		server.stop();
		// A poll answered after the test must not start the next one.
		service.destroy();
	}

	/** The body of a GET. */
	protected static String fetch(String url) throws Exception {
		InputStream is = new URL(url).openStream();
		String body = new Scanner(is, "UTF-8").useDelimiter("\\A").next();
		is.close();
		return body;
	}

	/** A request to the stand-in server, as another client would send it. */
	public static JSONObject call(String server, String query) throws Exception {
		return new JSONObject(fetch(server + "api?" + query.replace(" ", "+")));
	}

	protected JSONObject call(String query) throws Exception {
		return call("http://127.0.0.1:" + server.getPort() + "/ApiServer2/", query);
	}

	/** A second user of the example app, with a name. */
	protected String createUser(String firstName, String lastName) throws Exception {
		String userId = call("command=createUser&appId=example-app").getString("userId");
		call("command=setUserData&appId=example-app&userId=" + userId + "&firstName=" + firstName + "&lastName=" + lastName);
		return userId;
	}

	protected static String me() {
		return ValvobexPreferences.instance.userInfo.userId;
	}

	/** My user as the server holds it. */
	protected JSONObject serverUser() throws Exception {
		return call("command=getUserData&appId=example-app&userId=" + me()).getJSONObject("user");
	}

	/** A condition that may ask the server; a failed request counts as not yet. */
	protected interface Condition {
		boolean holds() throws Exception;
	}

	private static boolean holds(Condition condition) {
		try {
			return condition.holds();
		} catch (Exception e) {
			return false;
		}
	}

	/** Runs the main looper and waits, up to ten seconds, for the background requests. */
	protected void waitFor(Condition condition) throws InterruptedException {
		for (int i = 0; i < 500 && !holds(condition); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", holds(condition));
	}

	/**
	 * As waitFor, with the clock running on a second at a time: a poll already on its way may come
	 * back without what the test just sent, and the service's next poll then brings it.
	 */
	protected void waitForPoll(Condition condition) throws InterruptedException {
		waitFor(() -> {
			idleFor(1);
			return condition.holds();
		});
	}

	protected void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** The example host, started, with its user created and fetched. */
	protected ValvobexExampleActivity startHost() throws Exception {
		ValvobexExampleActivity host = Robolectric.buildActivity(ValvobexExampleActivity.class).setup().get();
		waitFor(() -> ValvobexPreferences.instance.user != null);
		// The sign-in agents live as long as the process; each test starts with fresh ones.
		Constructor<ValvobexFacebookAgent> facebook = ValvobexFacebookAgent.class.getDeclaredConstructor();
		facebook.setAccessible(true);
		ValvobexFacebookAgent.instance = facebook.newInstance();
		ValvobexTwitterAgent.instance = new ValvobexTwitterAgent();
		return host;
	}

	protected static int id(String name) {
		return ValvobexResources.getResourceId(name);
	}

	protected static View content(Activity activity) {
		return (FrameLayout) activity.findViewById(android.R.id.content);
	}

	protected static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	protected static ListView list(Activity screen) {
		return (ListView) screen.findViewById(id("id/valvobexFeatureList"));
	}

	protected static String text(View view, String name) {
		return ((TextView) view.findViewById(id(name))).getText().toString();
	}

	/** Taps the panel's entry and returns the screen it opens. */
	protected <T extends Activity> T openEntry(Activity host, String entry, Class<T> type) {
		content(host).findViewById(101010101).findViewById(id("id/valvobexPanel" + entry + "Button")).performClick();
		return open(host, type);
	}

	protected void follow(String userId, String otherUserId) throws Exception {
		call("command=favoriteAdd&appId=example-app&userId=" + userId + "&otherAppId=example-app&otherUserId=" + otherUserId);
	}

	/** The activity that the screen just started, built from its intent and resumed. */
	protected <T extends Activity> T open(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("started " + intent, intent != null && type.getName().equals(intent.getComponent().getClassName()));
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
