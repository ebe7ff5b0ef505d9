/*
 * Checks the welcome popup that Valvobex adds to the host activity's content view once app data
 * has arrived. After idleFor(2) it must still be absent. After a further idleFor(3) it must be
 * present and show the app name. After another idleFor(3) it must be gone again. An init whose
 * second argument is false must add no popup over ten idleFor(1) steps.
 */
package com.valvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.TextView;

import com.valvobex.example.ValvobexExampleActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.panel.ValvobexWelcomePopup;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 2: the welcome popup after app data arrives, for its delay and duration. */
public class ValvobexWelcomePopupTest extends ValvobexHostCase {
	@Test
	public void popupShowsTheAppNameAfterTheDelayForTheDuration() throws Exception {
		ValvobexExampleActivity host = startHost();
		waitFor(() -> ValvobexPreferences.instance.applicationData.appName != null);
		idleFor(2);
		assertNull(content(host).findViewById(101010102));
		idleFor(3);
		ValvobexWelcomePopup popup = (ValvobexWelcomePopup) content(host).findViewById(101010102);
		assertNotNull(popup);
		assertEquals("Valvobex Example", ((TextView) popup.findViewById(id("id/valvobexWelcomePopupName"))).getText().toString());
		idleFor(3);
		assertNull(content(host).findViewById(101010102));
	}

	@Test
	public void initWithoutThePopupShowsNone() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// A plain Activity is used here rather than the example host, so any popup could only come
		// from init itself.
		Valvobex.init(host, false);
		waitFor(() -> ValvobexPreferences.instance.applicationData.appName != null);
		for (int second = 0; second < 10; second++) {
			idleFor(1);
			assertNull(content(host).findViewById(101010102));
		}
		assertNull(content(host).findViewById(101010102));
	}
}
