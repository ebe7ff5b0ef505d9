/*
 * Formats how long ago a server timestamp was as short text such as 5m ago.
 */
package com.valvobex.utils;

import com.valvobex.general.ValvobexPreferences;

import java.util.Date;

public class ValvobexTimeUtils {
	public static String getServerTimeIntervalString(Date d) {
		// Zero means no offset is known and gives empty text; otherwise the millisecond offset is
		// removed and seconds truncated.
		if (ValvobexPreferences.instance.timeDiff == 0) {
			return "";
		}
		long t = System.currentTimeMillis();
		long diff = (long)((t - d.getTime() - ValvobexPreferences.instance.timeDiff)/1000.0);
		int totalseconds = (int)diff;
		return getTimeIntervalString(totalseconds);
	}

	public static String getTimeIntervalString(int totalseconds) {
		String ret;
		// Integer division floors each unit: 3599 gives 59m ago, 90000 gives 1d ago, negatives
		// stay in seconds.
		if (totalseconds < 60) {
			ret = String.format("%ds ago", totalseconds);
		} else if (totalseconds < 3600) {
			int minutes = totalseconds/60;
			ret = String.format("%dm ago", minutes);
		} else if (totalseconds < 86400) {
			int hours = totalseconds/3600;
			ret = String.format("%dh ago", hours);
		} else {
			int days = totalseconds/86400;
			ret = String.format("%dd ago", days);
		}
		return ret;
	}
}
