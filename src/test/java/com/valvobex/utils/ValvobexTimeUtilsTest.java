/*
 * Checks ValvobexTimeUtils' relative-time strings. The unit steps up at 60, 3600 and 86400
 * seconds, and time within a unit is cut down to whole units. Server times are shifted by
 * ValvobexPreferences.timeDiff first. resetTimeDiff puts the shared timeDiff back to 0 after each
 * test.
 */
package com.valvobex.utils;

import static org.junit.Assert.assertEquals;

import com.valvobex.general.ValvobexPreferences;

import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValvobexTimeUtilsTest {
	@After
	public void resetTimeDiff() {
		ValvobexPreferences.instance.timeDiff = 0;
	}

	@Test
	public void intervalsChangeUnitAtEachBoundary() {
		assertEquals("59s ago", ValvobexTimeUtils.getTimeIntervalString(59));
		assertEquals("1m ago", ValvobexTimeUtils.getTimeIntervalString(60));
		// 3599 seconds is 59.98 minutes, which gives 59m.
		assertEquals("59m ago", ValvobexTimeUtils.getTimeIntervalString(3599));
		assertEquals("1h ago", ValvobexTimeUtils.getTimeIntervalString(3600));
		assertEquals("23h ago", ValvobexTimeUtils.getTimeIntervalString(86399));
		assertEquals("1d ago", ValvobexTimeUtils.getTimeIntervalString(86400));
	}

	@Test
	public void serverTimesAreShiftedByTheClockDifference() {
		ValvobexPreferences.instance.timeDiff = 0;
		assertEquals("", ValvobexTimeUtils.getServerTimeIntervalString(new Date()));
		// The local clock runs an hour ahead of the server's.
		ValvobexPreferences.instance.timeDiff = 3600 * 1000;
		// Local now minus timeDiff is the server's now, which shows as 0s ago.
		Date serverNow = new Date(System.currentTimeMillis() - 3600 * 1000);
		assertEquals("0s ago", ValvobexTimeUtils.getServerTimeIntervalString(serverNow));
		// 150 seconds is 2.5 minutes, shown as 2m.
		assertEquals("2m ago", ValvobexTimeUtils.getServerTimeIntervalString(new Date(serverNow.getTime() - 150 * 1000)));
	}
}
