/*
 * Drives the example host against the local server to check what arrives in the background. A
 * message sent by another user sets the new-message flag and shows the panel badge. A followed
 * user's post appears in the open following feed, and screen broadcasts unbind and rebind the
 * service. A user photo served over a local HTTP server is downloaded, written to the app's files
 * directory and shown in the feed row.
 */
package com.valvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.valvobex.example.ValvobexExampleActivity;
import com.valvobex.features.ValvobexItemAdapter;
import com.valvobex.features.feed.ValvobexFeedActivity;
import com.valvobex.general.ValvobexPreferences;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import org.junit.Test;

/** Jobs 20 and 21: the service's updates, and images over HTTP. */
public class ValvobexBackgroundJobsTest extends ValvobexHostCase {
	private ValvobexFeedActivity openFeed(ValvobexExampleActivity host) {
		return openEntry(host, "Feed", ValvobexFeedActivity.class);
	}

	@Test
	public void unobservedMessageSetsTheFlagAndThePanelBadge() throws Exception {
		ValvobexExampleActivity host = startHost();
		String ana = createUser("Ana", "Puig");
		call("command=sendMessage&senderAppId=example-app&senderUserId=" + ana + "&appId=example-app&userId=" + me() + "&message=Hi");
		// The badge sits inside the panel that the host's embed call adds to its content view.
		// waitForPoll moves the clock on, so the service's next poll can bring the message.
		View badge = content(host).findViewById(101010101).findViewById(id("id/valvobexPanelNewMessageNotification"));
		waitForPoll(() -> badge.getVisibility() == View.VISIBLE);
		assertTrue(ValvobexPreferences.instance.userInfo.displayNewMessage);
	}

	@Test
	public void followedUsersNewPostReachesTheOpenFollowingFeed() throws Exception {
		ValvobexExampleActivity host = startHost();
		String ana = createUser("Ana", "Puig");
		follow(me(), ana);
		ValvobexFeedActivity feed = openFeed(host);
		// This toggle switches the open feed to the following feed. The wait below holds until
		// wantFeed is set and the adapter holds a list.
		feed.findViewById(id("id/valvobexFeedPopular")).performClick();
		ListView list = (ListView) feed.findViewById(id("id/valvobexFeatureList"));
		// The following feed has loaded, so a pushed post has a list to merge into.
		waitForPoll(() -> ValvobexPreferences.instance.userInfo.wantFeed && ((ValvobexItemAdapter<?>) list.getAdapter()).getObjects() != null);

		call("command=sendFeed2&appId=example-app&userId=" + ana + "&message=Fresh");
		waitForPoll(() -> list.getChildCount() == 1);
		assertEquals("Fresh", ((TextView) list.getChildAt(0).findViewById(id("id/valvobexFeedItemMessage"))).getText().toString());

		// Screen off unbinds the service, screen on binds it again.
		int bound = shadowOf(app).getBoundServiceConnections().size();
		// bound is the connection count before the broadcasts. Screen off must drop exactly one
		// connection, and screen on must bring the count back.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idleFor(1);
		assertEquals(bound - 1, shadowOf(app).getBoundServiceConnections().size());
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idleFor(1);
		assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
	}

	@Test
	public void photoIsFetchedCachedAndShownInItsRow() throws Exception {
		// A 24 by 12 PNG. The width of 24 checked below shows that the row's bitmap came from this
		// server.
		BufferedImage image = new BufferedImage(24, 12, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		// Port 0 lets the system choose a free port, which is read back through getAddress to
		// build photoUrl.
		HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		images.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, png.size());
			OutputStream os = exchange.getResponseBody();
			os.write(png.toByteArray());
			os.close();
		});
		images.start();
		try {
			String photoUrl = "http://127.0.0.1:" + images.getAddress().getPort() + "/ana.png";
			ValvobexExampleActivity host = startHost();
			String ana = createUser("Ana", "Puig");
			call("command=setUserData&appId=example-app&userId=" + ana + "&photoUrl=" + photoUrl);
			call("command=sendFeed2&appId=example-app&userId=" + ana + "&message=Look");
			ListView list = (ListView) openFeed(host).findViewById(id("id/valvobexFeatureList"));
			waitFor(() -> list.getChildCount() == 1 && ((BitmapDrawable) ((ImageView) list.getChildAt(0)
					.findViewById(id("id/valvobexFeedItemUserImage"))).getDrawable()).getBitmap().getWidth() == 24);
			assertTrue(new File(app.getFilesDir(), photoUrl.replaceAll("[^A-Za-z0-9.]", "")).length() > 0);
		} finally {
			// Stopping in finally frees the port even when the wait above times out.
			images.stop(0);
		}
	}
}
