package com.valvobex.api;

import java.util.Date;
import java.util.List;

/**
 * Every callback is a no-op, so a subclass overrides only the ones it needs. ValvobexController
 * retries its requests from onError.
 */
public abstract class ValvobexEventListener {
	public void onError(Exception e) {
	}
	
	public void onUserCreated(String userId) {
	}
	
	public void gotFeedMessages(List<ValvobexFeedMessage> feeds) {
	}
	
	public void gotChat(ValvobexChat chat) {
	}
	
	public void gotApplicationData(ValvobexApplicationData applicationData) {
	}
	
	public void gotOneFeed(ValvobexFeedMessage feed) {
	}
	
	public void gotUsers(List<ValvobexUser> users) {
	}
	
	public void onDone() {
	}
	
	public void gotChats(List<ValvobexChat> chats) {
	}
	
	public void gotUpdate(List<ValvobexMessage> messages, int messageChangeNumber, List<ValvobexFeedMessage> feeds, int feedChangeNumber) {
	}
	
	public void gotUser(ValvobexUser user) {
	}

	/**
	 * The controller listens on this overload, which also carries the server time.
	 */
	public void gotUser(ValvobexUser user, Date serverTime) {
	}

	public void onNetworkWarning() {
	}
}
