/*
 * Checks that each of the invite screen's three rows starts a chooser whose wrapped intent carries
 * texts read from the host's properties: the first row carries a text, the second a subject and a
 * text, and the third has sms: data with an sms_body extra.
 */
package com.valvobex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.valvobex.example.ValvobexExampleActivity;
import com.valvobex.features.invite.ValvobexInviteActivity;
import com.valvobex.general.ValvobexProperties;

import org.junit.Test;

/** Job 19: the invite rows open share choosers with the host's texts. */
public class ValvobexInviteTest extends ValvobexHostCase {
	/**
	 * Taps the content view of the given row and asserts that the next started activity is a
	 * chooser. It returns the intent the chooser wraps in EXTRA_INTENT, so the test can check what
	 * the chosen app would receive.
	 */
	private Intent tapRow(ValvobexInviteActivity invite, int row) {
		ListView list = (ListView) invite.findViewById(id("id/valvobexFeatureList"));
		list.getChildAt(row).findViewById(id("id/valvobexListItemContent")).performClick();
		Intent chooser = shadowOf(invite).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void rowsShareTheTextsFromTheProperties() throws Exception {
		ValvobexExampleActivity host = startHost();
		ValvobexInviteActivity invite = openEntry(host, "Invite", ValvobexInviteActivity.class);
		java.util.Properties p = ValvobexProperties.instance.properties;

		assertEquals(p.getProperty("valvobex.invite.facebookText"), tapRow(invite, 0).getStringExtra(Intent.EXTRA_TEXT));
		Intent email = tapRow(invite, 1);
		assertEquals(p.getProperty("valvobex.invite.emailSubject"), email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(p.getProperty("valvobex.invite.emailText"), email.getStringExtra(Intent.EXTRA_TEXT));
		Intent sms = tapRow(invite, 2);
		assertEquals("sms:", sms.getDataString());
		assertEquals(p.getProperty("valvobex.invite.smsBody"), sms.getStringExtra("sms_body"));
	}
}
