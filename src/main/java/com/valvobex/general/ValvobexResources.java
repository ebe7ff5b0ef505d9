/*
 * Resolves resource names of the form "type/name" to integer IDs at runtime through
 * Resources.getIdentifier, looking them up in the package of the Context it is given.
 * initResourceIds() must be called once with a Context before any lookup. It stores that context
 * and fills a name-to-ID map from a fixed list. getResourceId() then reads only that map, while
 * initResourceId() queries the system on every call.
 */
package com.valvobex.general;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ValvobexResources 
{
	/**
	 * The shared instance that the static getResourceId() reads; its map is filled only by calling
	 * initResourceIds() on it.
	 */
	public static ValvobexResources instance = new ValvobexResources();
	
	/**
	 * Kept after initialization because initResourceId() uses it on every call; while it is null,
	 * that method throws NullPointerException.
	 */
	private Context context;
	/**
	 * Keys are the exact "type/name" strings passed in; values are 0 for names the package does
	 * not define.
	 */
	private Map<String, Integer> resourceIds = new HashMap<String, Integer>();
	
	/**
	 * Not guarded against repeat calls: calling it again with another Context re-resolves every
	 * name and overwrites the stored values.
	 */
	public void initResourceIds(Context context)
	{
		this.context = context;

		// The panel layout and its tab views. Each name must carry its resource type prefix, or
		// the lookup yields 0.
		initOneId("layout/valvobex_panel");
		initOneId("id/valvobexPanelBody");
		initOneId("id/valvobexTefes");
		initOneId("id/valvobexPanelInvite");
		initOneId("id/valvobexPanelInviteButton");
		initOneId("id/valvobexPanelRadar");
		initOneId("id/valvobexPanelRadarButton");
		initOneId("id/valvobexPanelInbox");
		initOneId("id/valvobexPanelInboxButton");
		initOneId("id/valvobexPanelFeed");
		initOneId("id/valvobexPanelFeedButton");
		initOneId("id/valvobexPanelProfile");
		initOneId("id/valvobexPanelProfileButton");
		// Chat item views. The scringo-prefixed names are looked up exactly as written, so the
		// package must define IDs with those names.
		initOneId("id/valvobexChatItemLeftLayout");
		initOneId("id/scringoChatItemMessage1");
		initOneId("id/scringoChatItemMessage2");
		initOneId("id/valvobexChatItemRightLayout");
		initOneId("id/scringoChatItemTime1");
		initOneId("id/scringoChatItemTime2");
		// Several names in this list appear more than once. Each repeat puts the same key again
		// with the same ID, so the map holds one entry per distinct name.
		initOneId("layout/valvobex_chat_item");
		initOneId("drawable/valvobex_user_empty");
		initOneId("id/valvobexFeedItemMessage");
		initOneId("id/valvobexFeedItemTime");
		initOneId("id/valvobexFeedItemUserImage");
		initOneId("id/valvobexFeedItemUserName");
		initOneId("layout/valvobex_feed_item");
		initOneId("layout/valvobex_default_title");
		initOneId("id/valvobexCompose");
		initOneId("id/valvobexSignInButton");
		initOneId("layout/valvobex_chat_title");
		initOneId("id/valvobexCompose");
		initOneId("id/valvobexFeatureList");
		initOneId("id/valvobexSignInLayout");
		initOneId("layout/valvobex_feature_list");
		initOneId("drawable/valvobex_user_empty");
		// Radar screen views, plus its list and map drawables.
		initOneId("id/valvobexRadarItemAnonymous");
		initOneId("id/valvobexRadarItemBg");
		initOneId("id/valvobexRadarItemKnownUser");
		initOneId("id/valvobexRadarItemSelfAnonymous");
		initOneId("id/valvobexRadarItemUserImage");
		initOneId("id/valvobexRadarItemUserName");
		initOneId("drawable/valvobex_radar_list");
		initOneId("drawable/valvobex_radar_map");
		initOneId("id/valvobexClose");
		initOneId("id/valvobexFeatureAppIcon");
		initOneId("id/valvobexFeatureAppName");
		initOneId("id/valvobexRadarAll");
		initOneId("id/valvobexRadarFollowing");
		initOneId("id/valvobexRadarList");
		initOneId("id/valvobexRadarListButton");
		initOneId("id/valvobexRadarListLayout");
		initOneId("id/valvobexRadarMapLayout");
		initOneId("id/valvobexRadarTarget");
		initOneId("layout/valvobex_radar");
		initOneId("layout/valvobex_radar_item");
		initOneId("layout/valvobex_default_title");
		// Feature screen background drawables, including a landscape variant, and the feature
		// screen views.
		initOneId("drawable/valvobex_feature_bg");
		initOneId("drawable/valvobex_feature_bg_land");
		initOneId("id/valvobexClose");
		initOneId("id/valvobexDefaultTitleName");
		initOneId("id/valvobexFeatureAppIcon");
		initOneId("id/valvobexFeatureAppName");
		initOneId("id/valvobexFeatureBg");
		initOneId("id/valvobexFeatureMain");
		initOneId("id/valvobexFeatureProgressBar");
		initOneId("id/valvobexFeatureSecond");
		initOneId("layout/valvobex_feature");
		// Row background drawables for the top, middle, bottom and single positions in a list.
		initOneId("drawable/valvobex_item_bottom");
		initOneId("drawable/valvobex_item_middle");
		initOneId("drawable/valvobex_item_single");
		initOneId("drawable/valvobex_item_top");
		initOneId("id/valvobexListItemBottomPlaceholder");
		initOneId("id/valvobexListItemContent");
		initOneId("id/valvobexListItemTopPlaceholder");
		initOneId("layout/valvobex_list_item");
		initOneId("drawable/valvobex_title_button");
		initOneId("drawable/valvobex_title_button_down");
		initOneId("id/valvobexCompose");
		initOneId("id/valvobexFeedPopular");
		initOneId("id/valvobexSignInButton");
		initOneId("layout/valvobex_feed_title");
		initOneId("id/valvobexFeatureList");
		initOneId("layout/valvobex_default_title");
		initOneId("layout/valvobex_feature_list");
		initOneId("drawable/valvobex_item_single");
		initOneId("drawable/valvobex_user_empty");
		initOneId("id/valvobexItemNumber");
		initOneId("id/valvobexItemWord");
		initOneId("id/valvobexListItemBottomPlaceholder");
		initOneId("id/valvobexListItemContent");
		initOneId("id/valvobexListItemTopPlaceholder");
		// Single feed item views: the image with its progress indicator, the reply target, and the
		// action buttons.
		initOneId("id/valvobexOneFeedImage");
		initOneId("id/valvobexOneFeedImageLayout");
		initOneId("id/valvobexOneFeedImageProgress");
		initOneId("id/valvobexOneFeedInReplyToLayout");
		initOneId("id/valvobexOneFeedInReplyToUser");
		initOneId("id/valvobexOneFeedItemMessage");
		initOneId("id/valvobexOneFeedItemUrl");
		initOneId("id/valvobexOneFeedReply");
		initOneId("id/valvobexOneFeedResend");
		initOneId("id/valvobexOneFeedShare");
		initOneId("id/valvobexOneFeedTime");
		initOneId("id/valvobexOneFeedTrash");
		initOneId("id/valvobexOneFeedUserImage");
		initOneId("id/valvobexOneFeedUserName");
		initOneId("layout/valvobex_list_item");
		initOneId("layout/valvobex_one_feed_item");
		initOneId("layout/valvobex_word_number_item");
		initOneId("drawable/valvobex_user_empty");
		initOneId("id/valvobexFeedItemMessage");
		initOneId("id/valvobexFeedItemTime");
		initOneId("id/valvobexFeedItemUserImage");
		initOneId("id/valvobexFeedItemUserName");
		initOneId("layout/valvobex_feed_item");
		// Compose screen views and layouts.
		initOneId("id/valvobexComposeEdit");
		initOneId("id/valvobexComposeSend");
		initOneId("layout/valvobex_compose");
		initOneId("layout/valvobex_compose_title");
		// A color resource; getIdentifier resolves colors the same way as the other types.
		initOneId("color/myBlue");
		initOneId("drawable/valvobex_follow_button");
		initOneId("drawable/valvobex_following_button");
		initOneId("drawable/valvobex_user_empty");
		initOneId("id/valvobexUserFollow");
		initOneId("id/valvobexUserItemDistance");
		initOneId("id/valvobexUserItemUserImage");
		initOneId("id/valvobexUserItemUserName");
		initOneId("layout/valvobex_user_item");
		initOneId("color/myBlue");
		initOneId("drawable/valvobex_follow_button");
		initOneId("drawable/valvobex_following_button");
		initOneId("drawable/valvobex_item_bottom");
		initOneId("drawable/valvobex_item_middle");
		initOneId("drawable/valvobex_item_single");
		initOneId("drawable/valvobex_item_top");
		initOneId("drawable/valvobex_user_empty");
		initOneId("id/valvobexItemNumber");
		initOneId("id/valvobexItemWord");
		initOneId("id/valvobexListItemBottomPlaceholder");
		initOneId("id/valvobexListItemContent");
		initOneId("id/valvobexListItemTopPlaceholder");
		// Profile screen views and their layouts.
		initOneId("id/valvobexProfileButtons");
		initOneId("id/valvobexProfileChat");
		initOneId("id/valvobexProfileFacebook");
		initOneId("id/valvobexProfileFollow");
		initOneId("id/valvobexProfileUserGender");
		initOneId("id/valvobexProfileUserImage");
		initOneId("id/valvobexProfileUserLocation");
		initOneId("id/valvobexProfileUserName");
		initOneId("layout/valvobex_list_item");
		initOneId("layout/valvobex_profile_1");
		initOneId("layout/valvobex_profile_login");
		initOneId("layout/valvobex_word_number_item");
		initOneId("id/valvobexFeatureList");
		initOneId("layout/valvobex_default_title");
		initOneId("layout/valvobex_feature_list");
		initOneId("layout/valvobex_twitter");
		initOneId("layout/valvobex_profile_title");
		// Welcome popup, Twitter web view, profile settings and new-message notification views.
		initOneId("drawable/valvobex_facebook_close");
		initOneId("layout/valvobex_welcome_popup");
		initOneId("id/valvobexWelcomePopupLayout");
		initOneId("id/valvobexWelcomePopupName");
		initOneId("id/valvobexWelcomePopupIcon");
		initOneId("id/valvobexProfileTwitter");
		initOneId("id/valvobexTwitterWebView");
		initOneId("id/valvobexProfileSettings");
		initOneId("id/valvobexNewMessageNotification");
		initOneId("id/valvobexPanelNewMessageNotification");

	}
	
	/**
	 * Stores the resolved ID, boxed as an Integer, under the exact name passed in.
	 */
	private void initOneId(String resourceName) {
		resourceIds.put(resourceName, initResourceId(resourceName));
	}
	
	/**
	 * Not cached, so it looks the name up on every call. With a null type argument, getIdentifier
	 * expects the type inside the name, as in "id/valvobexClose". It returns 0 when nothing
	 * matches.
	 */
	public int initResourceId(String resourceFullName) 
	{
		return context.getResources().getIdentifier(resourceFullName, null, context.getPackageName());
	}

	/**
	 * Reads only the map and never queries the system. For a name not registered in
	 * initResourceIds(), or for any call before it runs, get() returns null and unboxing it to int
	 * throws NullPointerException. A name that is registered but undefined returns 0.
	 */
	public static int getResourceId(String resourceFullName) 
	{
		return instance.resourceIds.get(resourceFullName);
	}
}
