package com.valvobex.twitter;

import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexProperties;

import java.util.ArrayList;
import java.util.List;

import twitter4j.IDs;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * An agent for the Twitter service.
 */
public class ValvobexTwitterAgent
{
	/** Single instance. */
	public static ValvobexTwitterAgent instance = new ValvobexTwitterAgent();
	/** The request token obtained during authentication. */
	public RequestToken requestToken = null;
	/** The actual interface to the Twitter service. */
	public Twitter twitter;

	/** Creates a new ValvobexTwitterAgent and initializes it. */
	public ValvobexTwitterAgent()
	{
		TwitterFactory twitterFactory = new TwitterFactory();
		twitter = twitterFactory.getInstance();
		twitter.setOAuthConsumer((String) ValvobexProperties.instance.properties.get("twitter.app.token"), (String) ValvobexProperties.instance.properties.get("twitter.app.secret"));
	}


	/**
	 * Authenticates the Twitter user with the stored credentials.
	 * 
	 * @return true if stored credentials were found and applied
	 */
	public boolean authenticate()
	{
		boolean authenticated = false;
		// An empty string counts as no credentials, matching what cancelAuth writes.
		if (ValvobexPreferences.instance.userInfo.twitterAuthToken != null && !ValvobexPreferences.instance.userInfo.twitterAuthToken.equals(""))
		{
			AccessToken accessToken = new AccessToken(ValvobexPreferences.instance.userInfo.twitterAuthToken, ValvobexPreferences.instance.userInfo.twitterAuthSecret);
			twitter.setOAuthAccessToken(accessToken);
			authenticated = true;
		}
		return authenticated;
	}



	/**
	 * Returns the OAuth request token, obtaining it once for the given callback URL.
	 * 
	 * @param cbUrl
	 *            - callback URL
	 */
	public RequestToken getRequestToken(String cbUrl) throws TwitterException
	{

		// Cached until an access token exchange uses it up: until then later calls return the same
		// token whatever cbUrl they pass.
		if (requestToken == null)
		{
			requestToken = twitter.getOAuthRequestToken(cbUrl);

		}
		return requestToken;

	}

	public void saveUserDetails(String oAuthverifier, RequestToken reqToken) throws TwitterException
	{
		// Exchanges the request token and callback verifier for an access token; a
		// TwitterException here leaves nothing stored. The request token is used up either way, so
		// the next login asks for a new one.
		requestToken = null;
		AccessToken accessToken = instance.twitter.getOAuthAccessToken(reqToken, oAuthverifier);
		twitter.setOAuthAccessToken(accessToken);
		ValvobexPreferences.instance.userInfo.twitterAuthToken = accessToken.getToken();
		ValvobexPreferences.instance.userInfo.twitterAuthSecret = accessToken.getTokenSecret();
		ValvobexPreferences.instance.userInfo.twitterId = accessToken.getUserId();
		// Credentials are persisted before showUser, so they are kept even if that lookup throws.
		ValvobexPreferences.instance.write();
		User twitterUser = twitter.showUser(accessToken.getScreenName());
		// swap:
		ValvobexUser valvobexUser = new ValvobexUser();
		valvobexUser.appId = ValvobexPreferences.appId;
		valvobexUser.userId = ValvobexPreferences.instance.userInfo.userId;
		valvobexUser.firstName = twitterUser.getName();
		// Twitter gives a single name, stored whole as firstName.
		valvobexUser.lastName = "";
		valvobexUser.city = twitterUser.getLocation();
		valvobexUser.photoUrl = twitterUser.getProfileImageURL().toString();
		valvobexUser.twitterId = twitterUser.getId();
		ValvobexPreferences.instance.user = valvobexUser;
		// Null listener: the response to setUserData is not handled here.
		ValvobexProtocolWrapper protocol = new ValvobexProtocolWrapper(null);
		protocol.setUserData(valvobexUser);
	}

	/**
	 * Cancels the current authentication session; twitter drops its access token too, so a new
	 * request token can be asked for.
	 */
	public void cancelAuth()
	{
		twitter.setOAuthAccessToken(null);
		ValvobexPreferences.instance.userInfo.twitterAuthToken = "";
		ValvobexPreferences.instance.userInfo.twitterAuthSecret = "";
		ValvobexPreferences.instance.write();
	}
	public void getFriends(final long offset, final ValvobexTwitterListener listener){
		// Runs on a new thread, so the listener is called off the UI thread; on TwitterException
		// it gets an empty last page.
		new Thread(new Runnable(){

			@Override
			public void run()
			{
				try
				{
					List<Long> tempFriends = new ArrayList<Long>();
					// Twitter cursor paging starts at -1, so offset 0 maps to it; the returned
					// next cursor is handed to the listener for the following page.
					IDs friendIds = twitter.getFriendsIDs(offset==0?-1:offset);
					for (long i : friendIds.getIDs())
					{
						tempFriends.add(Long.valueOf(i));
					}
					listener.gotFriends(friendIds.getNextCursor(), tempFriends);
				}
				catch (TwitterException e)
				{
					e.printStackTrace();
					listener.gotFriends(0, new ArrayList<Long>());
				}
				
			}}).start();
		
	}

}
