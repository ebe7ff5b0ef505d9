package com.valvobex.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ValvobexImageUtils {
	/**
	 * The host app's icon, or the system default icon when it has none.
	 */
	public static Drawable getAppIcon(Context context) {
		return context.getApplicationInfo().loadIcon(context.getPackageManager());
	}
}
