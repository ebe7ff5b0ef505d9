/*
 * Reads typed values from the shared application properties, falling back to a caller's default.
 */
package com.valvobex.utils;

import com.valvobex.general.ValvobexProperties;

public class ValvobexUtils {
	/**
	 * A missing, empty or unparsable property returns def.
	 */
	public static double readPropertyDouble(String propertyName, double def) {
		String prop = ValvobexProperties.instance.properties.getProperty(propertyName);
		if ((prop == null) || (prop.equals(""))) {
			return def;
		} else {
			double ret = def;
			try {
				// Any exception keeps def; Double.parseDouble also accepts surrounding whitespace
				// and forms like 1e3.
				ret = Double.parseDouble(prop);
			} catch (Exception e) {				
			}
			return ret;
		}
		
	}
	
	/**
	 * A missing, empty or unparsable property returns def.
	 */
	public static int readPropertyInt(String propertyName, int def) {
		String prop = ValvobexProperties.instance.properties.getProperty(propertyName);
		if ((prop == null) || (prop.equals(""))) {
			return def;
		} else {
			int ret = def;
			try {
				// Integer.parseInt rejects 3.5 and surrounding spaces such as " 5", both leaving
				// def.
				ret = Integer.parseInt(prop);
			} catch (Exception e) {				
			}
			return ret;
		}
		
	}
}
