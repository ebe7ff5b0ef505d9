package com.valvobex;

import android.app.Activity;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.controller.ValvobexController;
import com.valvobex.general.ValvobexProperties;
import com.valvobex.utils.ValvobexLogger;

public class Valvobex {
	
	/**
	 * Runs the regular init, then, when displayWelcomePopup is set, schedules the welcome popup,
	 * which first waits for application data to arrive.
	 */
	public static void init(Activity activity, boolean displayWelcomePopup) {
		init(activity);
		
		if (displayWelcomePopup)
			ValvobexController.instance.initWelcomePopup();
	}
	
	public static void init(Activity activity) {
		ValvobexController.instance.activity = activity;
		
		// Global setup runs once per process; later calls only replace the activity and add a
		// panel to it.
		if (!ValvobexController.instance.initialized) {
	        // read properties from valvobex.properties and init ValvobexProperties
	    	ValvobexProperties.instance.read(activity);
	    	
	    	// get application id from the properties and make sure application id is set
	    	String appId = (String)(ValvobexProperties.instance.properties.get("valvobex.app.id"));
	    	// Without an app id, init stops here, leaves initialized false and adds no panel, so a
	    	// later call tries again.
	    	if (appId == null) {
	    		ValvobexLogger.e("valvobex.app.id not set in assets/valvobex.properties file");
	    		return;
	    	}
	    	
	    	String googleMapsApiKey = (String)(ValvobexProperties.instance.properties.get("valvobex.googleMapsApiKey"));
	    	
			ValvobexController.init(activity, appId, googleMapsApiKey);
			
			ValvobexController.instance.initialized = true;
		}
		
		ValvobexController.initPanel(activity);
	}
	
	public static void sendFeed(String message, String photoFilePath) {
		// The empty listener ignores every callback. A null photo path sends a null content type.
		new ValvobexProtocolWrapper(new ValvobexEventListener() {}).sendFeed(message, photoFilePath, 0, photoFilePath == null ? null : "text/image");
    }
	
	public static void setDebugMode(boolean value) {
		ValvobexController.setDebugMode(value);
    }
}
