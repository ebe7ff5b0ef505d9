/*
 * Exercises the side panel attached to the host's content. The left margin of its body shows how
 * far the panel is open, and it equals the panel width when the panel is hidden. The test taps and
 * drags the tab, opens each entry's screen from its button, shows the new-message badge through
 * the controller, and finally removes the panel from the host.
 */
package com.valvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.valvobex.controller.ValvobexController;
import com.valvobex.example.ValvobexExampleActivity;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.feed.ValvobexFeedActivity;
import com.valvobex.features.inbox.ValvobexInboxActivity;
import com.valvobex.features.invite.ValvobexInviteActivity;
import com.valvobex.features.profile.ValvobexProfileActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.panel.ValvobexPanel;

import org.junit.Test;

/** Job 3: the side panel. */
public class ValvobexPanelTest extends ValvobexHostCase {
	/**
	 * Reads the body's left margin from its RelativeLayout params. The assertions compare it with
	 * the panel width, or with dp sizes scaled by the display density.
	 */
	private static int bodyMargin(ValvobexPanel panel) {
		return ((RelativeLayout.LayoutParams) panel.findViewById(id("id/valvobexPanelBody")).getLayoutParams()).leftMargin;
	}

	@Test
	public void tabPeeksDragOpensAndClosesEntriesOpenScreens() throws Exception {
		ValvobexExampleActivity host = startHost();
		// Finds the panel by the fixed view id that the start test also checks.
		ValvobexPanel panel = (ValvobexPanel) content(host).findViewById(101010101);
		int width = panel.getWidth(), height = panel.getHeight();
		float density = host.getResources().getDisplayMetrics().density;
		assertEquals(width, bodyMargin(panel));

		// A tap on the tab peeks the panel and hides it again.
		touch(panel, MotionEvent.ACTION_DOWN, width - 5, height / 2);
		touch(panel, MotionEvent.ACTION_UP, width - 5, height / 2);
		// The idle time lets the peek close again before the margin is read.
		idleFor(3);
		assertEquals(width, bodyMargin(panel));

		touch(panel, MotionEvent.ACTION_DOWN, width - 5, height / 2);
		// A press on the tab alone pulls the body in by 15 dp. For example, at density 1.5 and
		// width 480 the margin becomes 480 - 22 = 458.
		assertEquals(width - (int) (15 * density), bodyMargin(panel));
		touch(panel, MotionEvent.ACTION_MOVE, width / 3, height / 2);
		touch(panel, MotionEvent.ACTION_UP, width / 3, height / 2);
		idleFor(3);
		// Released a third of the way across, the panel settles fully open with a margin of 80 dp,
		// not where the finger stopped.
		assertEquals((int) (80 * density), bodyMargin(panel));

		// A drag from near the left edge back to the tab closes the panel again.
		touch(panel, MotionEvent.ACTION_DOWN, 5, height / 2);
		touch(panel, MotionEvent.ACTION_MOVE, width - 5, height / 2);
		touch(panel, MotionEvent.ACTION_UP, width - 5, height / 2);
		idleFor(3);
		assertEquals(width, bodyMargin(panel));

		// No location permission here: no Radar entry.
		assertEquals(View.GONE, panel.findViewById(id("id/valvobexPanelRadar")).getVisibility());
		String[] entries = {"Inbox", "Feed", "Profile", "Invite"};
		Class<?>[] screens = {ValvobexInboxActivity.class, ValvobexFeedActivity.class, ValvobexProfileActivity.class, ValvobexInviteActivity.class};
		// Each entry's button must open its screen, and that screen must still be running.
		for (int i = 0; i < entries.length; i++) {
			panel.findViewById(id("id/valvobexPanel" + entries[i] + "Button")).performClick();
			ValvobexFeatureActivity screen = open(host, screens[i].asSubclass(ValvobexFeatureActivity.class));
			assertEquals(false, screen.isFinishing());
		}

		View badge = panel.findViewById(id("id/valvobexPanelNewMessageNotification"));
		assertEquals(View.GONE, badge.getVisibility());
		// The stored flag is set first and the controller is then asked to act on it. The badge
		// shows only after the looper has run.
		ValvobexPreferences.instance.userInfo.displayNewMessage = true;
		ValvobexController.instance.displayNewMessageNotificationIfNecessary();
		idleFor(1);
		assertEquals(View.VISIBLE, badge.getVisibility());

		// Removing the controller from the host must take the panel view out of the content.
		ValvobexController.remove(host);
		assertNull(content(host).findViewById(101010101));
	}
}
