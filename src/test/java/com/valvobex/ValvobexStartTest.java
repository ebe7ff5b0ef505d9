/*
 * Checks how the host starts Valvobex. With an app id in the properties, it stores a user id and a
 * change number, fetches the application data, and attaches the panel under a fixed view id.
 * Without the app id, nothing is attached and the controller stays uninitialised.
 */
package com.valvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valvobex.controller.ValvobexController;
import com.valvobex.example.ValvobexExampleActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexProperties;
import com.valvobex.panel.ValvobexPanel;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 1: the host starts Valvobex. */
public class ValvobexStartTest extends ValvobexHostCase {
	@Test
	public void initCreatesTheUserFetchesDataAndAttachesThePanel() throws Exception {
		ValvobexExampleActivity host = startHost();
		// The app name comes from the server, so the test waits for it before reading the stored
		// values.
		waitFor(() -> "Valvobex Example".equals(ValvobexPreferences.instance.applicationData.appName));

		String userId = app.getSharedPreferences("PrefFile", Context.MODE_PRIVATE).getString("userId", null);
		assertNotNull(userId);
		assertEquals(userId, ValvobexPreferences.instance.user.userId);
		assertEquals("example-app", ValvobexPreferences.instance.user.appId);
		// The change number stored after start-up is 1. The 0 passed to getInt is only the default
		// for a key that was never written.
		assertEquals(1, app.getSharedPreferences("PrefFile", Context.MODE_PRIVATE).getInt("changeNumber", 0));
		assertTrue(content(host).findViewById(101010101) instanceof ValvobexPanel);
		assertTrue(ValvobexController.instance.initialized);
	}

	@Test
	public void withoutAnAppIdNothingIsAttached() throws Exception {
		// Replaces the shared properties so that each read drops the app id after the normal read.
		// The finally block puts back a new instance so later tests see the full properties.
		ValvobexProperties.instance = new ValvobexProperties() {
			public void read(Context context) {
				super.read(context);
				properties.remove("valvobex.app.id");
			}
		};
		try {
			ValvobexExampleActivity host = Robolectric.buildActivity(ValvobexExampleActivity.class).setup().get();
			idleFor(5);
			assertNull(content(host).findViewById(101010101));
			assertTrue(!ValvobexController.instance.initialized);
		} finally {
			ValvobexProperties.instance = new ValvobexProperties();
		}
	}
}
