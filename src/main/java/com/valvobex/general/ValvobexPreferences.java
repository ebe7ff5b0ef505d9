/*
 * Keeps one shared in-memory copy of the user's session data and the server-supplied app settings,
 * and mirrors it to Android SharedPreferences. read() must run first: it stores the
 * SharedPreferences handle and builds fresh ValvobexUserInfo and ValvobexApplicationData objects
 * from the saved keys. Callers change the public fields directly, and write() later pushes those
 * same fields back through the stored handle. The enabled-features collection is saved as one
 * comma-joined string and handed back to ValvobexApplicationData on read.
 */
package com.valvobex.general;

import android.content.SharedPreferences;

import com.valvobex.api.ValvobexApplicationData;
import com.valvobex.api.ValvobexUser;

public class ValvobexPreferences {
	/**
	 * The single shared copy; the private constructor leaves this field as the only way to get
	 * one.
	 */
	public static ValvobexPreferences instance = new ValvobexPreferences();
	private ValvobexPreferences() {	}
	
	/**
	 * Static, unlike the other fields, and neither read() nor write() touches it, so it is not
	 * persisted here.
	 */
	public static String appId = null;
	public ValvobexUser user;
	public ValvobexUserInfo userInfo;
	public ValvobexApplicationData applicationData;
	/**
	 * Neither persisted nor changed in this class; it starts at zero each time the process starts.
	 */
	public long timeDiff = 0;
	public boolean hasLocationPermissions = false;
	public boolean welcomeDisplayed;
	
	/**
	 * Set by read(). write() dereferences it, so calling write() before read() throws
	 * NullPointerException.
	 */
	public SharedPreferences sharedPreferences;
	
	/**
	 * Each getter's default covers a key that was never saved (false, null, 0, or -1 for the two
	 * mode ints), so a fresh install yields nulls and zeros rather than failures.
	 */
	public void read(SharedPreferences sharedPreferences) {
		this.sharedPreferences = sharedPreferences;
		welcomeDisplayed = sharedPreferences.getBoolean("welcomeDisplayed", false);

		
		// Replaces any existing object, so references held to the old userInfo stop seeing
		// updates. wantFeed, feedChangeNumber and the viewed-change map keep their defaults here;
		// the map is loaded separately by readChangeNumberMap.
		userInfo = new ValvobexUserInfo();
		userInfo.userId = sharedPreferences.getString("userId", null);
		userInfo.messagesChangeNumber = sharedPreferences.getInt("messagesChangeNumber", 0);
		userInfo.facebookId = sharedPreferences.getLong("facebookId", 0);
		userInfo.twitterId = sharedPreferences.getLong("twitterId", 0);
		userInfo.facebookAuthToken = sharedPreferences.getString("facebookAuthToken", null);
		userInfo.facebookAuthExpires = sharedPreferences.getLong("facebookAuthExpires", 0);
		userInfo.twitterAuthToken = sharedPreferences.getString("twitterAuthToken", null);
		userInfo.twitterAuthSecret = sharedPreferences.getString("twitterAuthSecret", null);
		userInfo.displayNewMessage = sharedPreferences.getBoolean("displayNewMessage", false);
		
		applicationData = new ValvobexApplicationData();
		applicationData.facebookInviteCaption = sharedPreferences.getString("facebookInviteCaption", null);
		applicationData.theme = sharedPreferences.getString("theme", null);
		applicationData.twitterInviteDescription = sharedPreferences.getString("twitterInviteDescription", null);
		applicationData.facebookInviteDescription = sharedPreferences.getString("facebookInviteDescription", null);
		applicationData.mailInviteSubject = sharedPreferences.getString("mailInviteSubject", null);
		applicationData.mailInviteText = sharedPreferences.getString("mailInviteText", null);
		applicationData.facebookInviteTitleLink = sharedPreferences.getString("facebookInviteTitleLink", null);
		applicationData.facebookInviteTitle = sharedPreferences.getString("facebookInviteTitle", null);
		applicationData.facebookAppId = sharedPreferences.getString("facebookAppId", null);
		applicationData.appName = sharedPreferences.getString("appName", null);
		applicationData.facebookInvitePicture = sharedPreferences.getString("facebookInvitePicture", null);
		applicationData.twitterInviteLink = sharedPreferences.getString("twitterInviteLink", null);
		applicationData.smsText = sharedPreferences.getString("smsText", null);
		applicationData.rateUrl = sharedPreferences.getString("rateUrl", null);
		applicationData.twitterAppAccount = sharedPreferences.getString("twitterAppAccount", null);
		// These two fields hold -1 until their keys have been written once.
		applicationData.actionOnIncomingMessage = sharedPreferences.getInt("actionOnIncomingMessage", -1);
		applicationData.welcomePopupMode = sharedPreferences.getInt("welcomePopupMode", -1);
		applicationData.changeNumber = sharedPreferences.getInt("changeNumber", 0);
		applicationData.displayTestUsers = sharedPreferences.getBoolean("displayTestUsers", false);
		applicationData.displayAge = sharedPreferences.getBoolean("displayAge", false);
		applicationData.disableValvobex = sharedPreferences.getBoolean("disableValvobex", false);
		
		// Null on a fresh install; turning the string back into the feature collection is left to
		// ValvobexApplicationData.
		String enabledFeaturesStr = sharedPreferences.getString("enabledFeatures", null);
		applicationData.setEnabledFeaturesFromString(enabledFeaturesStr);
	}
	
	/**
	 * Key names and types must match read() exactly. A key written with putInt but read with
	 * getLong throws ClassCastException. One call runs at a time, so two request threads saving at
	 * once don't commit each other's stale fields.
	 */
	public synchronized void write() {
		SharedPreferences.Editor prefEditor = sharedPreferences.edit();
		prefEditor.putBoolean("welcomeDisplayed", welcomeDisplayed);

		// wantFeed, feedChangeNumber and lastViewedChangeNumberMap are not saved here. The map
		// goes to its own file through ValvobexUserInfo.
		prefEditor.putString("userId", userInfo.userId);
		prefEditor.putInt("messagesChangeNumber", userInfo.messagesChangeNumber);
		prefEditor.putLong("facebookId", userInfo.facebookId);
		prefEditor.putLong("twitterId", userInfo.twitterId);
		prefEditor.putString("facebookAuthToken", userInfo.facebookAuthToken);
		prefEditor.putLong("facebookAuthExpires", userInfo.facebookAuthExpires);
		prefEditor.putString("twitterAuthToken", userInfo.twitterAuthToken);
		prefEditor.putString("twitterAuthSecret", userInfo.twitterAuthSecret);
		prefEditor.putBoolean("displayNewMessage", userInfo.displayNewMessage);
		
		prefEditor.putString("facebookInviteCaption", applicationData.facebookInviteCaption);
		prefEditor.putString("theme", applicationData.theme);
		prefEditor.putString("twitterInviteDescription", applicationData.twitterInviteDescription);
		prefEditor.putString("facebookInviteDescription", applicationData.facebookInviteDescription);
		prefEditor.putString("mailInviteSubject", applicationData.mailInviteSubject);
		prefEditor.putString("mailInviteText", applicationData.mailInviteText);
		prefEditor.putString("facebookInviteTitleLink", applicationData.facebookInviteTitleLink);
		prefEditor.putString("facebookInviteTitle", applicationData.facebookInviteTitle);
		prefEditor.putString("facebookAppId", applicationData.facebookAppId);
		prefEditor.putString("appName", applicationData.appName);
		prefEditor.putString("facebookInvitePicture", applicationData.facebookInvitePicture);
		prefEditor.putString("twitterInviteLink", applicationData.twitterInviteLink);
		prefEditor.putString("smsText", applicationData.smsText);
		prefEditor.putString("rateUrl", applicationData.rateUrl);
		prefEditor.putString("twitterAppAccount", applicationData.twitterAppAccount);
		prefEditor.putInt("actionOnIncomingMessage", applicationData.actionOnIncomingMessage);
		prefEditor.putInt("welcomePopupMode", applicationData.welcomePopupMode);
		prefEditor.putInt("changeNumber", applicationData.changeNumber);
		prefEditor.putBoolean("displayTestUsers", applicationData.displayTestUsers);
		prefEditor.putBoolean("displayAge", applicationData.displayAge);
		prefEditor.putBoolean("disableValvobex", applicationData.disableValvobex);
		
		// Joins the features with commas and then drops the trailing one. For example, [radar,
		// inbox] builds "radar,inbox," and is trimmed to "radar,inbox"; an empty collection stores
		// the empty string. enabledFeatures must be non-null or the loop throws.
		String enabledFeaturesStr = "";
		for (String feature : applicationData.enabledFeatures) {
			enabledFeaturesStr += feature + ",";
		}
		if (enabledFeaturesStr.length() > 0) {
			enabledFeaturesStr = enabledFeaturesStr.substring(0, enabledFeaturesStr.length() - 1);
		}
		prefEditor.putString("enabledFeatures", enabledFeaturesStr);
		
		// commit() writes synchronously on the calling thread, so all the fields above are stored
		// together as one edit.
		prefEditor.commit();
	}
}
