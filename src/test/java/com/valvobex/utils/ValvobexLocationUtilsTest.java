/*
 * Checks ValvobexLocationUtils: calculateDistance between GeoPoints in kilometres, which gives 0
 * for a null or identical point, and getDistanceString turning metres into miles from 1600 metres
 * on.
 */
package com.valvobex.utils;

import static org.junit.Assert.assertEquals;

import com.google.android.maps.GeoPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValvobexLocationUtilsTest {
	@Test
	public void distanceIsInKilometresAndZeroWithoutAPoint() {
		// GeoPoint takes microdegrees, so this point is at 41°N, 2°E.
		GeoPoint here = new GeoPoint(41000000, 2000000);
		assertEquals(0, ValvobexLocationUtils.calculateDistance(null, here), 0);
		assertEquals(0, ValvobexLocationUtils.calculateDistance(here, here), 0);
		// One degree of latitude on a 6371 km sphere.
		assertEquals(111.195, ValvobexLocationUtils.calculateDistance(here, new GeoPoint(42000000, 2000000)), 0.001);
	}

	@Test
	public void distanceStringsTurnMetresIntoMilesFromOneMileOn() {
		assertEquals("Less than a mile away", ValvobexLocationUtils.getDistanceString(1599));
		assertEquals("1mi. away", ValvobexLocationUtils.getDistanceString(1600));
		// 4000 / 1600 = 2.5, so a mile counts as 1600 metres here.
		assertEquals("2.5mi. away", ValvobexLocationUtils.getDistanceString(4000));
		assertEquals("10mi. away", ValvobexLocationUtils.getDistanceString(16000));
	}
}
