/*
 * Builds GET request URLs for a remote JSON API, starts a ValvobexJsonFetcher for each one, and
 * turns the JSON reply into model objects that it hands to a ValvobexEventListener. Every request
 * method first checks the stored appId and, except for createUser and getApplicationData, the
 * stored userId. If either is missing it logs and returns. Otherwise it records in type which
 * parsing branch the reply needs, builds url, and starts a new fetcher with this object as its
 * handler. The fetcher calls back into handleResponse, handleNetworkWarning or handleError, and
 * handleResponse parses according to whatever type the most recent request method set. Because
 * type, url and jsonFetcher are single instance fields, a reply that arrives after a newer request
 * has started on the same instance is parsed as that newer kind.
 */
package com.valvobex.api;

import com.valvobex.controller.ValvobexController;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexProperties;
import com.valvobex.utils.ValvobexJsonFetcher;
import com.valvobex.utils.ValvobexJsonResponseHandler;
import com.valvobex.utils.ValvobexLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Valvobex protocol wrapper
 */
public class ValvobexProtocolWrapper implements ValvobexJsonResponseHandler {
	/**
	 * Fallback base address used when the valvobex.server property is absent. Each command string
	 * starting with "api?" is appended straight after it, so any configured value has to end with
	 * a slash just as this one does.
	 */
	private static final String VALVOBEX_DEFAULT_SERVER = "https://srv1.backend.example/ApiServer2/";
	/**
	 * Read from the shared properties when each wrapper is constructed, because the field is a
	 * non-static instance field. A property changed afterwards does not affect wrappers that
	 * already exist.
	 */
	private final String VALVOBEX_SERVER = ValvobexProperties.instance.properties.getProperty("valvobex.server", VALVOBEX_DEFAULT_SERVER);

	/**
	 * Parses every timestamp the server sends, in feeds, messages and serverTime, using a
	 * year-month-day hour:minute:second pattern in the JVM's default time zone. One static
	 * instance is shared by all wrappers.
	 */
	private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Replaced by every request method, so it always refers to the fetcher of the latest request
	 * started on this instance.
	 */
	private ValvobexJsonFetcher jsonFetcher;
	/**
	 * Set by each request method before its fetcher starts, and read by handleResponse to decide
	 * how to parse the reply.
	 */
	private ResponseType type;
	public Object userData;
	/**
	 * Full request address of the latest call. setUserData and update build it in several steps
	 * before the fetcher is created.
	 */
	private String url;
	/**
	 * Receives each parsed result and each failure. It is only assigned in the constructor.
	 */
	private ValvobexEventListener listener = null;

	/**
	 * Several commands share one value because their replies have the same shape. GET_FEED serves
	 * own, other and popular feeds; GET_USERS serves nearby users, resenders, social friends,
	 * followers and followings. NONE marks write commands whose reply only triggers onDone.
	 */
	private enum ResponseType {
		GET_FEED, CREATE_USER, GET_APPLICATION_DATA, NONE, GET_ONE_FEED, GET_USERS, GET_CHATS, GET_CHAT, UPDATE, GET_USER
	};

	/**
	 * The listener given here receives all callbacks for every request made through this instance.
	 */
	public ValvobexProtocolWrapper(ValvobexEventListener listener) {
		this.listener = listener;
	}

	/**
	 * Requires only appId, because this call is what yields a userId. The server's "userId" field
	 * is passed to onUserCreated, and a reply lacking that field goes to onError instead.
	 */
	public void createUser() {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("")) {
			ValvobexLogger.e("createUser: appId not set");
			return;
		}
		type = ResponseType.CREATE_USER;
		// The test flag is 1 while the controller is in debug mode and 0 otherwise. The same
		// pattern is used by getFeed, getNearbyUsers and getPopularFeed.
		url = VALVOBEX_SERVER + "api?command=createUser&appId=" + ValvobexPreferences.appId + "&clientType=2"
				+ "&test=" + (ValvobexController.instance.debugMode ? "1" : "0");
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		// createUser, getApplicationData and getUserData switch the fetcher to the ERROR retry
		// type. The other read requests keep the fetcher's default.
		jsonFetcher.retryType = ValvobexJsonFetcher.ValvobexRetryType.VALVOBEX_RETRY_TYPE_ERROR;
		jsonFetcher.start();
	}

	/**
	 * Requests the current user's feed. Each entry is parsed by parseOneFeed, entries with
	 * unsupported content types are dropped, and the list goes to gotFeedMessages.
	 */
	public void getFeed() {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("")
				|| ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("getFeed: appId or userId not set");
			return;
		}

		type = ResponseType.GET_FEED;
		url = VALVOBEX_SERVER + "api?command=getFeed2&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&test=" + (ValvobexController.instance.debugMode ? "1" : "0");

		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * The two parameters identify the other user whose feed is wanted, while the stored ids
	 * identify the caller. Both are appended without URL encoding, so they must already be
	 * URL-safe. No test flag is sent.
	 */
	public void getOtherFeed(String appId, String userId) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("")
				|| ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("getOtherFeed: appId or userId not set");
			return;
		}
		type = ResponseType.GET_FEED;
		url = VALVOBEX_SERVER + "api?command=getOtherFeed2&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&otherAppId=" + appId + "&otherUserId=" + userId;

		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * The reply's "feed" object is parsed alone and passed to gotOneFeed. This can be null when
	 * its content type is neither text/plain nor text/image.
	 */
	public void getOneFeed(int feedId) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("")
				|| ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("getOneFeed: appId or userId not set");
			return;
		}
		type = ResponseType.GET_ONE_FEED;
		url = VALVOBEX_SERVER + "api?command=getOneFeed2&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&feedId=" + feedId;

		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * The doubles are appended with Java's default formatting. For example, longitude 2.35,
	 * latitude 48.85 and meters 500 give "&longitude=2.35&latitude=48.85&meters=500". Very small
	 * magnitudes would appear in exponent form such as 1.0E-4.
	 */
	public void getNearbyUsers(double longitude, double latitude, long meters) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("")
				|| ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("getNearbyUsers: appId or userId not set");
			return;
		}
		type = ResponseType.GET_USERS;
		url = VALVOBEX_SERVER + "api?command=getNearbyUsers&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&longitude=" + longitude + "&latitude=" + latitude + "&meters=" + meters
				+ "&test=" + (ValvobexController.instance.debugMode ? "1" : "0");

		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * Same reply handling as getFeed. Only the command differs.
	 */
	public void getPopularFeed() {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("")
				|| ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("getPopularFeed: appId or userId not set");
			return;
		}
		type = ResponseType.GET_FEED;
		url = VALVOBEX_SERVER + "api?command=getPopularFeeds2&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&test=" + (ValvobexController.instance.debugMode ? "1" : "0");

		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * Lists the users who resent the given feed entry, with the reply parsed through the shared
	 * GET_USERS branch into gotUsers.
	 */
	public void getResenders(int feedId) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("")
				|| ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("getResenders: appId or userId not set");
			return;
		}
		type = ResponseType.GET_USERS;
		url = VALVOBEX_SERVER + "api?command=getResenders2&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&feedId=" + feedId;

		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * message must be non-null, because URLEncoder.encode rejects null. A null userUrl is sent as
	 * an empty url parameter, and a null contentType is sent as text/plain. The content type is
	 * appended unencoded, so its slash goes out literally.
	 */
	public void sendFeed(String message, String userUrl, int replyTo, String contentType) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("")
				|| ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("sendFeed: appId or userId not set");
			return;
		}
		type = ResponseType.NONE;

		String encodedurl = "";
		String encodedMessage = "";
		String sentContentType = "";

		// Java platforms are required to support UTF-8, so the catch exists only to satisfy the
		// checked exception.
		try {
			if (userUrl != null)
				encodedurl = URLEncoder.encode(userUrl, "UTF-8");

			encodedMessage = URLEncoder.encode(message, "UTF-8");

			sentContentType = contentType == null ? "text/plain" : contentType;
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("sendFeed: cannot encode message or url");
			return;
		}

		// URLEncoder turns spaces into plus signs and escapes reserved characters. For example,
		// the message "hi & bye" is sent as "hi+%26+bye", so the ampersand cannot split the query.
		url = VALVOBEX_SERVER + "api?command=sendFeed2&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&message=" + encodedMessage + "&url=" + encodedurl + "&replyTo="
				+ replyTo + "&contentType=" + sentContentType;

		jsonFetcher = new ValvobexJsonFetcher(url, this);
		// The three commands that post content (sendFeed, resendFeed and sendMessage) use the
		// RETRY_AND_WARN retry type.
		jsonFetcher.retryType = ValvobexJsonFetcher.ValvobexRetryType.VALVOBEX_RETRY_TYPE_RETRY_AND_WARN;
		jsonFetcher.start();
	}

	/**
	 * Sends the change number held in the stored application data along with appId. A reply whose
	 * appData is absent or JSON null reaches gotApplicationData as null.
	 */
	public void getApplicationData() {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("")) {
			ValvobexLogger.e("getApplicationData: appId not set");
			return;
		}
		type = ResponseType.GET_APPLICATION_DATA;
		url = VALVOBEX_SERVER + "api?command=getAppData&appId=" + ValvobexPreferences.appId + "&changeNumber="
				+ ValvobexPreferences.instance.applicationData.changeNumber;

		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.retryType = ValvobexJsonFetcher.ValvobexRetryType.VALVOBEX_RETRY_TYPE_ERROR;
		jsonFetcher.start();
	}

	/**
	 * A write command: a reply without an "error" field only triggers onDone.
	 */
	public void resendFeed(int feedId) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("")
				|| ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("resendFeed: appId or userId not set");
			return;
		}
		type = ResponseType.NONE;

		url = VALVOBEX_SERVER + "api?command=resendFeed2&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&feedId=" + feedId;

		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.retryType = ValvobexJsonFetcher.ValvobexRetryType.VALVOBEX_RETRY_TYPE_RETRY_AND_WARN;
		jsonFetcher.start();
	}

	/**
	 * Like resendFeed this only triggers onDone, but it keeps the fetcher's default retry type.
	 */
	public void deleteFeed(int feedId) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("")
				|| ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("deleteFeed: appId or userId not set");
			return;
		}
		type = ResponseType.NONE;

		url = VALVOBEX_SERVER + "api?command=deleteFeed2&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&feedId=" + feedId;

		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * Same shape as deleteFeed, using the deleteResend command.
	 */
	public void deleteResend(int feedId) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("")
				|| ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("deleteResend: appId or userId not set");
			return;
		}
		type = ResponseType.NONE;

		url = VALVOBEX_SERVER + "api?command=deleteResend&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&feedId=" + feedId;

		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * network and friendIds are appended without encoding. Callers must therefore pass them
	 * already in URL-safe form, for example a comma-free or pre-encoded id list.
	 */
	public void getSocialNetworkFriends(String network, String friendIds) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("")
				|| ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("getSocialNetworkFriends: appId or userId not set");
			return;
		}
		type = ResponseType.GET_USERS;

		url = VALVOBEX_SERVER + "api?command=getSocialNetworkFriends&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&network=" + network + "&friendIds=" + friendIds;

		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * The reply's "user" object goes to gotUser. When the reply also carries a non-empty
	 * serverTime, the two-argument overload is used instead.
	 */
	public void getUserData() {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("")
				|| ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("getUserData: appId or userId not set");
			return;
		}
		type = ResponseType.GET_USER;

		url = VALVOBEX_SERVER + "api?command=getUserData&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId;

		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.retryType = ValvobexJsonFetcher.ValvobexRetryType.VALVOBEX_RETRY_TYPE_ERROR;
		jsonFetcher.start();
	}

	/**
	 * user must be non-null. Only non-null fields become parameters, so a field left null is
	 * simply not sent. The reply only triggers onDone.
	 */
	public void setUserData(ValvobexUser user) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("")
				|| ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("setUserData: appId or userId not set");
			return;
		}

		type = ResponseType.NONE;
		url = VALVOBEX_SERVER + "api?command=setUserData&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId;
		try {
			if (user.firstName != null)
				url += "&firstName=" + URLEncoder.encode(user.firstName, "UTF-8");
			if (user.lastName != null)
				url += "&lastName=" + URLEncoder.encode(user.lastName, "UTF-8");
			if (user.gender != null)
				url += "&gender=" + user.gender;
			if (user.city != null)
				url += "&city=" + URLEncoder.encode(user.city, "UTF-8");
			if (user.state != null)
				url += "&state=" + URLEncoder.encode(user.state, "UTF-8");
			if (user.country != null)
				url += "&country=" + URLEncoder.encode(user.country, "UTF-8");
			if (user.photoUrl != null)
				url += "&photoUrl=" + URLEncoder.encode(user.photoUrl, "UTF-8");

			// Zero counts as "no id", matching parseUser, which stores 0 when the server omits the
			// id. A parsed user sent back unchanged therefore carries no facebookId or twitterId.
			if (user.facebookId != null && user.facebookId != 0)
				url += "&facebookId=" + user.facebookId;

			if (user.twitterId != null && user.twitterId != 0)
				url += "&twitterId=" + user.twitterId;
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("setUserData: cannot encode data" + e);
			return;
		}
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * Adds the given user to the caller's favorites. The user's appId and userId go into
	 * otherAppId and otherUserId unencoded.
	 */
	public void addFollowing(ValvobexUser user) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("")
				|| ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("addFollowing: appId or userId not set");
			return;
		}

		type = ResponseType.NONE;
		url = VALVOBEX_SERVER + "api?command=favoriteAdd&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&otherAppId=" + user.appId + "&otherUserId=" + user.userId;

		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * Mirrors addFollowing with the favoriteRemove command.
	 */
	public void removeFollowing(ValvobexUser user) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("")
				|| ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("removeFollowing: appId or userId not set");
			return;
		}

		type = ResponseType.NONE;
		url = VALVOBEX_SERVER + "api?command=favoriteRemove&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&otherAppId=" + user.appId + "&otherUserId=" + user.userId;

		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * Uses direction=0 for followers; getOtherFollowings sends the same command with direction=1.
	 * Both replies go through the GET_USERS branch.
	 */
	public void getOtherFollowers(ValvobexUser user) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("")
				|| ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("getOtherFollowers: appId or userId not set");
			return;
		}

		type = ResponseType.GET_USERS;
		url = VALVOBEX_SERVER + "api?command=getOtherFavorites&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&otherAppId=" + user.appId + "&otherUserId=" + user.userId
				+ "&direction=0";

		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	public void getOtherFollowings(ValvobexUser user) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("")
				|| ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("getOtherFollowings: appId or userId not set");
			return;
		}

		type = ResponseType.GET_USERS;
		url = VALVOBEX_SERVER + "api?command=getOtherFavorites&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&otherAppId=" + user.appId + "&otherUserId=" + user.userId
				+ "&direction=1";

		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * Each entry of the reply's "chats" array becomes a ValvobexChat through parseOneChat, and the
	 * list goes to gotChats.
	 */
	public void getInbox() {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("")
				|| ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("getInbox: appId or userId not set");
			return;
		}
		type = ResponseType.GET_CHATS;
		url = VALVOBEX_SERVER + "api?command=getChats&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId;

		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * Fetches the single conversation with the given user. The reply's "chat" object is parsed by
	 * parseOneChat.
	 */
	public void getChat(ValvobexUser user) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("")
				|| ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("getChat: appId or userId not set");
			return;
		}
		type = ResponseType.GET_CHAT;
		url = VALVOBEX_SERVER + "api?command=getChat&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&otherAppId=" + user.appId + "&otherUserId=" + user.userId;

		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * Here the parameter names are swapped relative to other commands. senderAppId and
	 * senderUserId carry the stored ids, while appId and userId name the recipient. The content
	 * type is fixed to text/plain, and message must be non-null.
	 */
	public void sendMessage(ValvobexUser user, String message) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("")
				|| ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("sendMessage: appId or userId not set");
			return;
		}
		type = ResponseType.NONE;

		String encodedMessage = "";
		try {
			encodedMessage = URLEncoder.encode(message, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("sendMessage: cannot encode message");
			return;
		}
		url = VALVOBEX_SERVER + "api?command=sendMessage&senderAppId=" + ValvobexPreferences.appId + "&senderUserId="
				+ ValvobexPreferences.instance.userInfo.userId + "&appId=" + user.appId + "&userId=" + user.userId
				+ "&contentType=text/plain&message=" + encodedMessage;

		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.retryType = ValvobexJsonFetcher.ValvobexRetryType.VALVOBEX_RETRY_TYPE_RETRY_AND_WARN;
		jsonFetcher.start();
	}

	/**
	 * wantMessages is always 1, and wantFeed becomes 1 or 0. For example, changeNumber 40,
	 * wantFeed true and feedChangeNumber 7 give "&changeNumber=40&wantFeed2=1&feedChangeNumber=7".
	 */
	public void update(int changeNumber, boolean wantFeed, int feedChangeNumber, Double longitude, Double latitude) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("")
				|| ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("update: appId or userId not set");
			return;
		}
		type = ResponseType.UPDATE;

		url = VALVOBEX_SERVER + "api?command=update&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&wantMessages=1&changeNumber=" + changeNumber + "&wantFeed2="
				+ (wantFeed ? 1 : 0) + "&feedChangeNumber=" + feedChangeNumber;

		// The location is sent only when longitude is non-null, and latitude is appended alongside
		// it as given.
		if (longitude != null) {
			url += "&longitude=" + longitude + "&latitude=" + latitude;
		}

		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * A null json produces no listener callback at all. Any other reply is checked for a server
	 * error first, then parsed by the branch matching type.
	 */
	public void handleResponse(ValvobexJsonFetcher jsonFetcher, JSONObject json) {
		if (json != null) {
			// optString yields an empty string when the key is missing, so only a non-empty
			// "error" value counts as a failure.
			String error = json.optString("error");
			// A server-side error is logged and reaches the listener's onError, as a failed fetch
			// does.
			if (error != null && error.length() > 0) {
				ValvobexLogger.e("Got error from server: " + error);
				handleError(jsonFetcher, new Exception(error));
				return;
			}

			try {
				// Each branch reads required keys with get* calls. A missing or mistyped key
				// throws JSONException, which is turned into onError below, so the listener gets
				// either a full result or an error, never partial data.
				if (type == ResponseType.GET_FEED) {
					JSONArray messagesArr = json.getJSONArray("messages");
					List<ValvobexFeedMessage> messages = new ArrayList<ValvobexFeedMessage>();
					for (int i = 0; i < messagesArr.length(); ++i) {
						JSONObject messageObj = (JSONObject) messagesArr.get(i);
						ValvobexFeedMessage message = parseOneFeed(messageObj);
						// parseOneFeed returns null for unsupported content types, so such entries
						// are skipped rather than passed on.
						if (message != null)
							messages.add(message);
					}
					listener.gotFeedMessages(messages);
				} else if (type == ResponseType.CREATE_USER) {
					String userId = json.getString("userId");
					listener.onUserCreated(userId);
				} else if (type == ResponseType.GET_APPLICATION_DATA) {
					if (json.isNull("appData")) {
						listener.gotApplicationData(null);
					} else {
						JSONObject appDataObj = json.getJSONObject("appData");
						ValvobexApplicationData applicationData = new ValvobexApplicationData();
						// All of these keys are required. One missing key aborts the whole appData
						// parse, and nothing reaches gotApplicationData.
						applicationData.facebookInviteCaption = appDataObj.getString("facebookInviteCaption");
						applicationData.theme = appDataObj.getString("theme");
						applicationData.twitterInviteDescription = appDataObj.getString("twitterInviteDescription");
						applicationData.facebookInviteDescription = appDataObj.getString("facebookInviteDescription");
						applicationData.mailInviteSubject = appDataObj.getString("mailInviteSubject");
						applicationData.mailInviteText = appDataObj.getString("mailInviteText");
						applicationData.facebookInviteTitleLink = appDataObj.getString("facebookInviteTitleLink");
						applicationData.facebookInviteTitle = appDataObj.getString("facebookInviteTitle");
						applicationData.facebookAppId = appDataObj.getString("facebookAppId");
						applicationData.twitterInviteLink = appDataObj.getString("twitterInviteLink");
						applicationData.appName = appDataObj.getString("appName");
						applicationData.smsText = appDataObj.getString("smsText");
						applicationData.rateUrl = appDataObj.getString("rateUrl");
						applicationData.twitterAppAccount = appDataObj.getString("twitterAppAccount");
						applicationData.actionOnIncomingMessage = appDataObj.getInt("actionOnIncomingMessage");
						applicationData.welcomePopupMode = appDataObj.getInt("welcomePopupMode");
						applicationData.changeNumber = appDataObj.getInt("changeNumber");
						applicationData.displayTestUsers = appDataObj.getBoolean("displayTestUsers");
						applicationData.displayAge = appDataObj.getBoolean("displayAge");
						applicationData.disableValvobex = appDataObj.getBoolean("disableValvobex");
						String enabledFeaturesStr = appDataObj.getString("enabledFeatures");
						// The features arrive as a single string and are decoded by the
						// application data object itself.
						applicationData.setEnabledFeaturesFromString(enabledFeaturesStr);
						
						listener.gotApplicationData(applicationData);
					}
				} else if (type == ResponseType.GET_ONE_FEED) {
					JSONObject messageObj = json.getJSONObject("feed");
					ValvobexFeedMessage message = parseOneFeed(messageObj);
					listener.gotOneFeed(message);
				} else if (type == ResponseType.GET_USERS) {
					JSONArray usersArr = json.getJSONArray("users");
					List<ValvobexUser> users = new ArrayList<ValvobexUser>();
					for (int i = 0; i < usersArr.length(); ++i) {
						JSONObject userObj = (JSONObject) usersArr.get(i);
						ValvobexUser user = parseUser(userObj);
						if (user != null)
							users.add(user);
					}
					listener.gotUsers(users);
				} else if (type == ResponseType.GET_USER) {
					// serverTime is optional. An empty or missing value keeps serverTime null and
					// selects the one-argument gotUser.
					String serverTimeStr = json.optString("serverTime");
					Date serverTime = null;
					if (serverTimeStr != null && !serverTimeStr.equals("")) {
						// A timestamp that does not match the formatter's pattern throws
						// ParseException, which is reported through handleError.
						serverTime = simpleDateFormat.parse(serverTimeStr);
					}

					JSONObject userObj = json.getJSONObject("user");
					ValvobexUser user = parseUser(userObj);
					if (serverTime == null) {
						listener.gotUser(user);
					} else {
						listener.gotUser(user, serverTime);
					}
				} else if (type == ResponseType.NONE) {
					if (listener != null)
						listener.onDone();
				} else if (type == ResponseType.GET_CHATS) {
					JSONArray chatsArr = json.getJSONArray("chats");
					List<ValvobexChat> chats = new ArrayList<ValvobexChat>();
					for (int i = 0; i < chatsArr.length(); ++i) {
						JSONObject chatObj = (JSONObject) chatsArr.get(i);
						ValvobexChat chat = parseOneChat(chatObj);
						if (chat != null)
							chats.add(chat);
					}
					listener.gotChats(chats);
				} else if (type == ResponseType.GET_CHAT) {
					JSONObject chatObj = json.getJSONObject("chat");
					ValvobexChat chat = parseOneChat(chatObj);
					listener.gotChat(chat);
				} else if (type == ResponseType.UPDATE) {
					// In an update both arrays are optional. optJSONArray returns null for a
					// missing key, and the listener then receives a null list rather than an empty
					// one.
					JSONArray messagesArr = json.optJSONArray("messages");
					List<ValvobexMessage> messages = null;
					// Stays -1 when no message is parsed. Otherwise it tracks the largest
					// messageId: ids 12, 7 and 15 give 15.
					int maxMessagesChangeNumber = -1;
					if (messagesArr != null) {
						messages = new ArrayList<ValvobexMessage>();
						for (int i = 0; i < messagesArr.length(); ++i) {
							JSONObject messageObj = (JSONObject) messagesArr.get(i);
							ValvobexMessage message = parseOneMessage(messageObj);
							if (message != null) {
								// messageId is filled from the message's "changeNumber" field in
								// parseOneMessage, so this maximum is the highest change number
								// among kept messages.
								if (maxMessagesChangeNumber < message.messageId)
									maxMessagesChangeNumber = message.messageId;
								messages.add(message);
							}
						}
					}

					JSONArray feedArr = json.optJSONArray("feed2");
					List<ValvobexFeedMessage> feedMessages = null;
					// Same scheme as above, but over resendId, which parseOneFeed reads from each
					// entry's "id" field. It is -1 when feed2 is absent or every entry is dropped.
					int maxFeedChangeNumber = -1;
					if (feedArr != null) {
						feedMessages = new ArrayList<ValvobexFeedMessage>();
						for (int i = 0; i < feedArr.length(); ++i) {
							JSONObject messageObj = (JSONObject) feedArr.get(i);
							ValvobexFeedMessage message = parseOneFeed(messageObj);
							if (message != null) {
								if (maxFeedChangeNumber < message.resendId)
									maxFeedChangeNumber = message.resendId;
								feedMessages.add(message);
							}
						}
					}
					listener.gotUpdate(messages, maxMessagesChangeNumber, feedMessages, maxFeedChangeNumber);
				}

			} catch (JSONException e) {
				// Both parse failures are logged and forwarded to onError through handleError, the
				// same path a server error takes.
				ValvobexLogger.e("Cannot parse response");
				handleError(jsonFetcher, e);
			} catch (ParseException e) {
				ValvobexLogger.e("Cannot parse response (time)");
				handleError(jsonFetcher, e);
			}
		}
	}

	/**
	 * The sender object is required, while resenders and replyToUser are optional. The result is
	 * null unless the content type is text/plain or text/image. An absent contentType gives the
	 * empty string from optString, which matches neither type, so such an entry is dropped.
	 */
	private ValvobexFeedMessage parseOneFeed(JSONObject messageObj) throws ParseException, JSONException {
		JSONObject senderObj = messageObj.getJSONObject("sender");
		ValvobexFeedMessage message = new ValvobexFeedMessage();
		message.sender = parseUser(senderObj);

		JSONArray resendersArr = messageObj.optJSONArray("resenders");
		if (resendersArr != null) {
			// The list is only created when there is at least one resender. An empty array leaves
			// the resenders field as ValvobexFeedMessage sets it.
			if (resendersArr.length() > 0)
				message.resenders = new ArrayList<ValvobexUser>();
			for (int j = 0; j < resendersArr.length(); ++j) {
				JSONObject resenderObj = (JSONObject) resendersArr.get(j);
				ValvobexUser resender = parseUser(resenderObj);
				message.resenders.add(resender);
			}
		}

		JSONObject replyToUserObj = messageObj.optJSONObject("replyToUser");
		if (replyToUserObj != null)
			message.replyToUser = parseUser(replyToUserObj);

		// optString gives an empty string when "url" is missing, so externalLink is never null
		// from this method.
		message.externalLink = messageObj.optString("url");
		message.message = messageObj.getString("message");
		message.contentType = messageObj.optString("contentType");
		if (message.contentType == null || message.contentType.equals("null")) {
			message.contentType = "text/plain";
		}
		if (message.contentType.equals("text/plain") || message.contentType.equals("text/image")) {
			// These numeric fields use optInt, so a missing key yields 0 rather than failing.
			message.replyTo = messageObj.optInt("replyTo");
			message.resendId = messageObj.optInt("id");
			message.resends = messageObj.optInt("resends");
			message.originalId = messageObj.optInt("originalId");
			String time = messageObj.optString("time");
			// Both timestamps are optional. When missing they stay unset, and when malformed they
			// throw ParseException to the caller.
			if (time != null && !time.equals("")) {
				message.time = simpleDateFormat.parse(time);
			}

			String resendTime = messageObj.optString("resendTime");
			if (resendTime != null && !resendTime.equals("")) {
				message.resendTime = simpleDateFormat.parse(resendTime);
			}
		} else
			message = null;
		return message;
	}

	/**
	 * Both "user" and "messages" are required. Messages with unsupported content types are left
	 * out, so the chat can end up with fewer messages than the reply listed.
	 */
	private ValvobexChat parseOneChat(JSONObject chatObj) throws ParseException, JSONException {
		JSONObject userObj = chatObj.getJSONObject("user");
		ValvobexChat chat = new ValvobexChat();
		chat.user = parseUser(userObj);

		JSONArray messagesArr = chatObj.getJSONArray("messages");
		for (int i = 0; i < messagesArr.length(); ++i) {
			JSONObject messageObj = (JSONObject) messagesArr.get(i);
			ValvobexMessage message = parseOneMessage(messageObj);
			if (message != null)
				chat.messages.add(message);
		}
		return chat;
	}

	/**
	 * Shares parseOneFeed's content-type rule: a null result means the message is skipped by every
	 * caller. messageId takes the server's "changeNumber", which the update branch relies on to
	 * compute its maximum.
	 */
	private ValvobexMessage parseOneMessage(JSONObject messageObj) throws JSONException, ParseException {
		ValvobexMessage message = new ValvobexMessage();
		message.sender = parseUser(messageObj.getJSONObject("sender"));
		message.message = messageObj.getString("message");
		message.contentType = messageObj.optString("contentType");
		if (message.contentType == null || message.contentType.equals("null")) {
			message.contentType = "text/plain";
		}
		if (message.contentType.equals("text/plain") || message.contentType.equals("text/image")) {
			message.messageId = messageObj.optInt("changeNumber");
			String time = messageObj.optString("time");
			if (time != null && !time.equals("")) {
				message.time = simpleDateFormat.parse(time);
			}
		} else
			message = null;
		return message;
	}

	/**
	 * Only "userId" and "appId" are required. Absent optional fields become empty strings, 0,
	 * false, or NaN for the custom floats and the distance.
	 */
	private ValvobexUser parseUser(JSONObject userObj) throws JSONException {
		String userId = userObj.getString("userId");
		if (userId == null) {
			ValvobexLogger.e("Valvobex - parse user failed. userId is null");
			return null;
		}
		ValvobexUser user = new ValvobexUser();
		user.appId = userObj.getString("appId");
		user.userId = userId;
		user.firstName = userObj.optString("firstName");
		user.lastName = userObj.optString("lastName");
		user.photoUrl = userObj.optString("photoUrl");
		user.email = userObj.optString("email");
		user.city = userObj.optString("city");
		user.state = userObj.optString("state");
		user.country = userObj.optString("country");
		user.zipcode = userObj.optString("zipcode");
		user.numFollowers = userObj.optInt("followers");
		user.numFollowing = userObj.optInt("following");
		user.numFeeds = userObj.optInt("feeds");
		user.customString1 = userObj.optString("customString1");
		user.customString2 = userObj.optString("customString2");
		user.customString3 = userObj.optString("customString3");
		// optLong gives 0 when the id is missing, the value setUserData treats as "no id".
		user.facebookId = userObj.optLong("facebookId");
		user.twitterId = userObj.optLong("twitterId");
		user.customFloat1 = userObj.optDouble("customFloat1");
		user.customFloat2 = userObj.optDouble("customFloat2");
		user.customFloat3 = userObj.optDouble("customFloat3");
		user.age = userObj.optInt("age");
		user.gender = userObj.optString("gender");
		user.data = userObj.optString("data");

		// When a location object is present, its longitude and latitude are required and distance
		// is optional.
		JSONObject locationObj = userObj.optJSONObject("location");
		if (locationObj != null) {
			user.location = new ValvobexLocation();
			user.location.longitude = locationObj.getDouble("longitude");
			user.location.latitude = locationObj.getDouble("latitude");
			user.location.distance = locationObj.optDouble("distance");
		}

		// These two flags are never read from the reply, so every parsed user starts as neither
		// reported nor blocked.
		user.isReported = false;
		user.isBlocked = false;
		user.isFavorite = userObj.optBoolean("isFavorite");
		return user;
	}

	/**
	 * Forwarded unchanged, with no logging. Only the listener decides what a warning means.
	 */
	public void handleNetworkWarning(ValvobexJsonFetcher jFetcher) {
		if (listener != null)
			listener.onNetworkWarning();
	}

	/**
	 * Used by the fetcher for transport failures and by handleResponse for server errors and parse
	 * failures.
	 */
	public void handleError(ValvobexJsonFetcher jFetcher, Exception e) {
		// Logging happens before the listener check, so every failure is recorded even when no
		// listener is set.
		ValvobexLogger.e("Error fetching", e);
		if (listener != null)
			listener.onError(e);
	}
}
