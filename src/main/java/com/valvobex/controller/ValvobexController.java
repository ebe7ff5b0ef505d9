/*
 * Singleton that starts the library for an activity, restores saved state and keeps fetching app
 * and user data from the server. init stores the app id and map key, reads preferences, then
 * requests application data and creates or loads the user; each request retries every 3 seconds
 * after an error with no limit. initPanel attaches the side panel to the activity content, and the
 * welcome popup waits on the gotApplicationData flag before it can appear. Retries and delayed
 * popup steps all run through one shared Handler.
 */
package com.valvobex.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.valvobex.api.ValvobexApplicationData;
import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.panel.ValvobexPanel;
import com.valvobex.panel.ValvobexWelcomePopup;
import com.valvobex.utils.ValvobexLocationUtils;
import com.valvobex.utils.ValvobexUtils;

import java.util.Date;

public class ValvobexController {
	public Activity activity;
	/**
	 * Built when the singleton is created, so it posts to the looper of the thread that first
	 * loads this class; every retry and timed popup step goes through it.
	 */
	private Handler handler = new Handler();
	/**
	 * Set on the first application-data callback even when the data is null, so the welcome popup
	 * never waits forever on a successful but empty reply.
	 */
	protected boolean gotApplicationData = false;
	public boolean initialized = false;
	public boolean debugMode;
	public String googleMapsApiKey;
	public static ValvobexController instance = new ValvobexController();
	
	/**
	 * Fixed view ids that let remove and displayNewMessageNotificationIfNecessary find the panel
	 * again inside the content frame.
	 */
	private static final int VALVOBEX_PANEL_ID = 101010101;
	private static final int VALVOBEX_WELCOME_POPUP_ID = 101010102;

	/**
	 * The app id and map key are stored before initData, because initData immediately issues the
	 * first server requests.
	 */
	public static void init(Activity activity, String appId, String googleMapsApiKey) {
		instance.activity = activity;
		ValvobexResources.instance.initResourceIds(activity);
		ValvobexPreferences.appId = appId;
		instance.googleMapsApiKey = googleMapsApiKey;
		ValvobexPreferences.instance.hasLocationPermissions = ValvobexLocationUtils.hasLocationPermissions(activity);
		instance.initData(activity);
	}
	
	public static void initPanel(Activity activity) {
		FrameLayout view = (FrameLayout)activity.findViewById(android.R.id.content);
		
		ValvobexPanel panel = new ValvobexPanel(activity);
		panel.setId(VALVOBEX_PANEL_ID);
		
		float density = activity.getResources().getDisplayMetrics().density;
		// Width is 195 density-independent pixels converted to pixels, e.g. 390 px at density 2.0;
		// the height fills the content frame.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int)(195 * density), FrameLayout.LayoutParams.FILL_PARENT);
		layoutParams.gravity = Gravity.RIGHT;
		
		view.addView(panel, layoutParams);
		
		panel.displayNewMessageNotificationIfNecessary();
	}
	
	public static void remove(Activity activity) {
		FrameLayout view = (FrameLayout)activity.findViewById(android.R.id.content);
		view.removeView(view.findViewById(VALVOBEX_PANEL_ID));
	}

	/**
	 * The work is posted to the UI thread because this can be called off it; nothing happens when
	 * the content frame or the panel is not found.
	 */
	public void displayNewMessageNotificationIfNecessary() {
		FrameLayout view = (FrameLayout)activity.findViewById(android.R.id.content);
		if (view != null) {
			final ValvobexPanel panel = (ValvobexPanel)view.findViewById(VALVOBEX_PANEL_ID);
			if (panel != null) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						panel.displayNewMessageNotificationIfNecessary();
					}});
			}
		}
	}

	/**
	 * Preferences must be loaded before the requests start, since initUserData decides from the
	 * saved userId whether to create a new user.
	 */
	public void initData(Activity activity) {
		// read state of last execution from preferences (change numbers, user info)
    	ValvobexPreferences.instance.read(activity.getSharedPreferences("PrefFile",Context.MODE_PRIVATE));
    	ValvobexPreferences.instance.userInfo.readChangeNumberMap(activity);

    	// init Valvobex data
    	initAppData();
    	initUserData();
	}

	/**
	 * Retries with no limit, 3 seconds after each error, until the server answers.
	 */
	private void initAppData() {
		new ValvobexProtocolWrapper(new ValvobexEventListener() {
			public void onError(Exception e) {
				handler.postDelayed(new Runnable() {
					public void run() {
						initAppData();
					}
				}, 3000);
			}

			public void gotApplicationData(ValvobexApplicationData applicationData) {
				gotApplicationData = true;
		    	if (applicationData != null) {
		    		ValvobexPreferences.instance.applicationData = applicationData;
		    		ValvobexPreferences.instance.write();
		    	}
			}
		}).getApplicationData();
	}
	
	/**
	 * Any mode other than 1 or 2 shows nothing. The duration is read in seconds and cast to
	 * milliseconds, so 1.5 becomes 1500 ms, and the popup is removed when that time ends.
	 */
	protected void displayWelcomePopup() {
		// mode 2 always shows the popup, mode 1 only while it has not been displayed yet
		int welcomePopupMode = ValvobexUtils.readPropertyInt("valvobex.welcomePopupMode", 2);
		if (welcomePopupMode == 2 || 
				(welcomePopupMode == 1 && !ValvobexPreferences.instance.welcomeDisplayed)) {

			double welcomePopupDuration = ValvobexUtils.readPropertyDouble("valvobex.welcomePopupDuration", 3d);
			
			final FrameLayout view = (FrameLayout)activity.findViewById(android.R.id.content);
			
			final ValvobexWelcomePopup welcomePopup = new ValvobexWelcomePopup(activity);
			welcomePopup.setId(VALVOBEX_WELCOME_POPUP_ID);
			view.addView(welcomePopup);
			
			handler.postDelayed(new Runnable() {
				public void run() {
					view.removeView(welcomePopup);
				}}, (int)(welcomePopupDuration * 1000));
		}
	}

	/**
	 * A null or empty saved id means no user exists yet, so one is created before its data is
	 * fetched.
	 */
	private void initUserData() {
		if (ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
			// create user first if its not yet saved
			new ValvobexProtocolWrapper(new ValvobexEventListener() {
				public void onError(Exception e) {
					handler.postDelayed(new Runnable() {
						public void run() {
							initUserData();
						}
					}, 3000);
				}

				// The new id is written to preferences before the fetch, so a restart reuses it
				// instead of creating another user.
				public void onUserCreated(String userId) {
					ValvobexPreferences.instance.userInfo.userId = userId;
					ValvobexPreferences.instance.write();
					
					getUserData();
				}
			}).createUser();
		} else {
			getUserData();
		}
	}
	
	public void getUserData() {
		// read user info from server
		new ValvobexProtocolWrapper(new ValvobexEventListener() {
			public void onError(Exception e) {
				handler.postDelayed(new Runnable() {
					public void run() {
						getUserData();
					}
				}, 3000);
			}

			// timeDiff is local time minus server time; a device at 10000 ms and a server at 9000
			// ms gives 1000, meaning the device clock is ahead. It is left unchanged when no
			// server time arrives.
			public void gotUser(ValvobexUser user, Date serverTime) {
				ValvobexPreferences.instance.user = user;
				
				if (serverTime != null) {
					long serverTimeMillis = serverTime.getTime();
					long currentTimeMillis = System.currentTimeMillis();
					ValvobexPreferences.instance.timeDiff = currentTimeMillis - serverTimeMillis;
				}
			}
		}).getUserData();
	}

	public static void setDebugMode(boolean value) {
		instance.debugMode = value;
	}

	/**
	 * Polls every 2 seconds until application data has arrived, then waits
	 * valvobex.welcomePopupDelay seconds (default 3) before showing the popup.
	 */
	public void initWelcomePopup() {
		// Once data has arrived, the delay is cast to milliseconds, so 0.5 seconds becomes 500 ms
		// and fractions of a millisecond are dropped.
		if (gotApplicationData) {
			double welcomePopupDelay = ValvobexUtils.readPropertyDouble("valvobex.welcomePopupDelay", 3.0);
			
			handler.postDelayed(new Runnable() {
				public void run() {
					displayWelcomePopup();
				}}, (int)(welcomePopupDelay * 1000));
		} else {
			handler.postDelayed(new Runnable() {
				public void run() {
					initWelcomePopup(); 
				}}, 2000);
		}
	}

}
