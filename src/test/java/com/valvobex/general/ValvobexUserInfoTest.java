package com.valvobex.general;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ValvobexUserInfoTest {
	private static ValvobexUserIdentifier key(String appId, String userId) {
		ValvobexUserIdentifier id = new ValvobexUserIdentifier();
		id.appId = appId;
		id.userId = userId;
		return id;
	}

	@Test
	public void lastViewedMapSurvivesTheFileWithFreshKeys() {
		Context context = RuntimeEnvironment.getApplication();
		ValvobexUserInfo written = new ValvobexUserInfo();
		written.lastViewedChangeNumberMap.put(key("app", "u1"), 7);
		written.lastViewedChangeNumberMap.put(key("app", "u2"), 9);
		written.writeChangeNumberMap(context);

		ValvobexUserInfo read = new ValvobexUserInfo();
		read.readChangeNumberMap(context);
		assertEquals(Integer.valueOf(7), read.lastViewedChangeNumberMap.get(key("app", "u1")));
		assertEquals(Integer.valueOf(9), read.lastViewedChangeNumberMap.get(key("app", "u2")));
		assertEquals(null, read.lastViewedChangeNumberMap.get(key("other", "u1")));
	}
}
