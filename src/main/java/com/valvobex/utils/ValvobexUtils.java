package com.valvobex.utils;

import com.valvobex.general.ValvobexProperties;

public class ValvobexUtils {
	/**
	 * A missing or empty property returns def.
	 */
	public static double readPropertyDouble(String propertyName, double def) {
		String prop = ValvobexProperties.instance.properties.getProperty(propertyName);
		if ((prop == null) || (prop.equals(""))) {
			return def;
		} else {
			double ret = 1;
			try {
				ret = Double.parseDouble(prop);
			} catch (Exception e) {				
			}
			return ret;
		}
		
	}
	
	/**
	 * A missing or empty property returns def.
	 */
	public static int readPropertyInt(String propertyName, int def) {
		String prop = ValvobexProperties.instance.properties.getProperty(propertyName);
		if ((prop == null) || (prop.equals(""))) {
			return def;
		} else {
			int ret = 1;
			try {
				ret = Integer.parseInt(prop);
			} catch (Exception e) {				
			}
			return ret;
		}
		
	}
}
