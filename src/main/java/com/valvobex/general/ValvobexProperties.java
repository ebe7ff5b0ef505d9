package com.valvobex.general;

import android.content.Context;

import com.valvobex.utils.ValvobexLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The host's settings from assets/valvobex.properties. properties is never null: before read, or
 * when the file is missing, it is simply empty.
 */
public class ValvobexProperties {
	private static final String PROPERTIES_FILE_NAME = "valvobex.properties";

	public static ValvobexProperties instance = new ValvobexProperties();

	public Properties properties = new Properties();

	/**
	 * Replaces the current properties with the file's, so a key removed from the file is gone
	 * after the next read.
	 */
	public void read(Context context) {
		Properties newProperties = new Properties();
		try {
			InputStream is = context.getAssets().open(PROPERTIES_FILE_NAME);
			newProperties.load(is);
			is.close();
		} catch (IOException e) {
			ValvobexLogger.e("Cannot read assets/" + PROPERTIES_FILE_NAME, e);
		}
		properties = newProperties;
	}
}
