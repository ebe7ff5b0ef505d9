/*
 * Holds server-supplied application settings as public fields, plus a set of enabled feature names
 * that can be filled from one comma-separated string.
 */
package com.valvobex.api;

import java.util.HashSet;
import java.util.Set;

/**
 * Application settings from the server; the controller stores them in ValvobexPreferences and
 * writes them out when they arrive.
 */
public class ValvobexApplicationData {
	public Set<String> enabledFeatures = new HashSet<String>();
	public String appName;
	public int changeNumber;
	public boolean disableValvobex;
	public boolean displayTestUsers;
	public int welcomePopupMode;
	public String theme;
	public String rateUrl;
	public String facebookAppId;
	public String twitterAppAccount;
	public int actionOnIncomingMessage;
	public String facebookInviteTitle;
	public String facebookInviteTitleLink;
	public String facebookInviteDescription;
	public String facebookInviteCaption;
	public String facebookInvitePicture;
	public String twitterInviteDescription;
	public String twitterInviteLink;
	public String mailInviteSubject;
	public String mailInviteText;
	public String smsText;
	public boolean displayAge;
	
	/**
	 * Splits on commas with no trimming and adds each piece to the set, so "chat, feed,chat"
	 * yields "chat", " feed" and nothing duplicated. Null leaves the set as it is, and earlier
	 * entries are never removed, so repeated calls accumulate features.
	 */
	public void setEnabledFeaturesFromString(String str) {
		if (str != null) {
			String[] features = str.split(",");
			for (String feature : features) {
				enabledFeatures.add(feature);
			}
		}
	}
}
