/*
 * Wraps the one ValvobexFacebook session used by the app. connect loads a stored token and expiry
 * into the session, or runs the login flow and stores the new ones. getDetails and getFriends each
 * send a Graph request through a new ValvobexAsyncFacebookRunner and pass the parsed results to a
 * ValvobexFacebookListener. connectAndSaveDetails chains connect, getDetails and a profile upload.
 * Every callback goes to one listener subclass that overrides only the methods it needs, and
 * authorizeCallback relays activity results back into the session.
 */
package com.valvobex.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexProperties;
import com.valvobex.utils.ValvobexLogger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the single ValvobexFacebook session. Its token and expiry are kept in
 * ValvobexPreferences.instance.userInfo, so later connect or authenticate calls can reuse them
 * without a new login.
 */
public class ValvobexFacebookAgent
{
	/**
	 * Package-visible session object; connect and authenticate load the stored token and expiry
	 * into it before they check it.
	 */
	ValvobexFacebook facebook;
	/**
	 * Replaced by a new runner on each getDetails or getFriends call, so it only refers to the
	 * runner of the latest request.
	 */
	private ValvobexAsyncFacebookRunner asyncRunner;
	/**
	 * Created when the class loads, so ValvobexProperties must already hold "facebook.app.id"
	 * before this class is first used.
	 */
	public static ValvobexFacebookAgent instance= new ValvobexFacebookAgent();
   	
	private ValvobexFacebookAgent()
	{
		// The value stored under the key is cast to String and used as the app id.
		facebook= new ValvobexFacebook((String) (ValvobexProperties.instance.properties.get("facebook.app.id")));
	}
	
	
	/**
	 * Runs connect, then getDetails, then stores the Facebook id and uploads a ValvobexUser built
	 * from the profile. Only after that is listener.onConnected called. If login is cancelled or
	 * the profile request fails, the listener gets no call at all.
	 */
	public void connectAndSaveDetails(Activity activity, final ValvobexFacebookListener listener)
	{
		// These calls go through instance rather than this. The constructor is private and
		// instance is the only object this class creates, so both name the same agent.
		instance.connect(activity, new ValvobexFacebookListener()
		{
			public void onConnected()
			{
				// getDetails runs only after the session is valid, whether from a stored token or
				// a new login.
				instance.getDetails( new ValvobexFacebookListener()
				{
					public void onDetails(long id, String firstName, String lastName, String gender, String hometown, String photoUrl)
					{
						// The id is written to preferences before the ValvobexUser is built and
						// uploaded.
						ValvobexPreferences.instance.userInfo.facebookId=id;
						ValvobexPreferences.instance.write();
						ValvobexUser user=new ValvobexUser();
						// appId comes from a static field, while userId comes from the stored
						// userInfo.
						user.appId= ValvobexPreferences.appId;
						user.userId= ValvobexPreferences.instance.userInfo.userId;
						user.firstName=firstName;
						user.lastName=lastName;
						user.gender=gender;
						user.city=hometown;
						user.photoUrl=photoUrl;
						user.facebookId=id;
						// Keeps the profile in memory as the current user.
						// ValvobexListActivity.updateSignInVisibility reads this field to choose
						// between the sign-in area and the compose button.
						ValvobexPreferences.instance.user=user;
						// The wrapper gets a null event listener, so setUserData reports nothing
						// back here, and onConnected is called as soon as setUserData returns.
						ValvobexProtocolWrapper protocol = new ValvobexProtocolWrapper(null);
						protocol.setUserData(user);
						listener.onConnected();
					}
				});
			}
		});
	}
	
	public void getDetails(final ValvobexFacebookListener listener)
	{
		
		asyncRunner = new ValvobexAsyncFacebookRunner(facebook);
		Bundle params = new Bundle();
	    // Asks for only these fields. hometown comes back as an object with a name, and picture is
	    // read as a string.
	    params.putString("fields", "id,first_name,last_name,gender,hometown,picture");
	    // The "me" path targets the account that owns the session's token.
	    asyncRunner.request("me", params, new ValvobexAsyncFacebookRunner.RequestListener()
		{
			// All four error callbacks are empty, so a getDetails caller waiting for onDetails is
			// never told that the request failed.
			@Override
			public void onIOException(IOException e, Object state) {}
			
			@Override
			public void onFileNotFoundException(FileNotFoundException e, Object state) {}
			
			@Override
			public void onMalformedURLException(MalformedURLException e, Object state) {}
			
			@Override
			public void onFacebookError(ValvobexFacebookError e, Object state) {}
			
			@Override
			public void onComplete(String response, Object state)
			{
				try
				{
					// parseJson can throw ValvobexFacebookError, which is caught below, so an
					// error body never reaches onDetails.
					JSONObject json = ValvobexUtil.parseJson(response);
					// id is required and getLong throws JSONException if it is missing. The names
					// and gender use optString, which falls back to an empty string.
					long id= json.getLong("id");
					String firstName= json.optString("first_name");
					String lastName= json.optString("last_name");
					String gender = json.optString("gender");
					JSONObject hometown= json.optJSONObject("hometown");
					String hometownName=null;
					// hometown is optional. Without it, onDetails gets null for the city, not an
					// empty string.
					if (hometown!=null)
					{
						hometownName = hometown.getString("name");
					}
					// picture is required: if getString throws, the whole response is dropped and
					// only a warning is logged.
					String profilePictureUrl= json.getString("picture");
			        listener.onDetails(id, firstName, lastName, gender, hometownName, profilePictureUrl);
				}
				catch (JSONException e)
				{
					Log.w("Facebook-Example", "JSON Error in response");
				}
				catch (ValvobexFacebookError e)
				{
					Log.w("Facebook-Example", "Facebook Error: " + e.getMessage());
				}
			}
		});
	}
	
	
	/**
	 * Loads the stored token and expiry into the session and reports whether the session is valid.
	 * It never opens a login dialog.
	 */
	public boolean authenticate()
	{
		String access_token = ValvobexPreferences.instance.userInfo.facebookAuthToken;
        long expires = ValvobexPreferences.instance.userInfo.facebookAuthExpires;
        // A null token or a zero expiry counts as not stored, so values already set in the session
        // by an earlier login in this process stay in place.
        if(access_token != null)
        {
            facebook.setAccessToken(access_token);
        }
        if(expires != 0) 
        {
            facebook.setAccessExpires(expires);
        }

        if( !facebook.isSessionValid() )
        {
            ValvobexLogger.d("Facebook user not authenticated");
            return false;
        }
           
        return true;
       
	}
	
	/**
	 * Calls onConnected at once when the session is already valid. Otherwise it starts the login
	 * flow and calls onConnected only after a login succeeds.
	 */
	public void connect(Activity activity, final ValvobexFacebookListener listener)
	{
		String access_token = ValvobexPreferences.instance.userInfo.facebookAuthToken;
        long expires = ValvobexPreferences.instance.userInfo.facebookAuthExpires;
        if(access_token != null)
        {
            facebook.setAccessToken(access_token);
        }
        if(expires != 0) 
        {
            facebook.setAccessExpires(expires);
        }

        if( !facebook.isSessionValid() )
        {
        	// ValvobexFeatureActivity passes every activity result to authorizeCallback.
        	facebook.authorize(activity, new String[]{}, new ValvobexFacebook.DialogListener()
            {
                public void onComplete(Bundle values)
                {
                    // The token and expiry are saved before the listener is notified, so code in
                    // onConnected, such as getDetails, already finds them in preferences.
                    ValvobexPreferences.instance.userInfo.facebookAuthToken = facebook.getAccessToken();
                    ValvobexPreferences.instance.userInfo.facebookAuthExpires = facebook.getAccessExpires();
                    ValvobexPreferences.instance.write();
                    listener.onConnected();
                }
               
                // Login errors and cancels are only logged; onConnected is not called for them.
                public void onFacebookError(ValvobexFacebookError error) { ValvobexLogger.d("onFacebookError " + error); }
               
                public void onError(com.valvobex.facebook.ValvobexDialogError e) { ValvobexLogger.d("onError " + e); }
               
               
                public void onCancel()
                {
                	ValvobexLogger.d("onCancel");
                }
               
            });
        }
        else
        {
            listener.onConnected();
        }
       
	}

	/**
	 * Relays the activity result unchanged to the session object.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data)
	{
		facebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	
	/**
	 * Pages the friend list with limit and offset. For example, position 50 with maxResults 25
	 * asks for friends 51 to 75. Ids come back as strings and are parsed to long. On any error
	 * gotFriends gets an empty last page.
	 */
	public void getFriends(long position, int maxResults,final ValvobexFacebookListener listener)
	{
		asyncRunner = new ValvobexAsyncFacebookRunner(facebook);
		Bundle params = new Bundle();
	    // limit and offset are sent as decimal strings built by string concatenation.
	    params.putString("limit", maxResults+"");
	    params.putString("offset", position+"");
	    asyncRunner.request("me/friends", params, new ValvobexAsyncFacebookRunner.RequestListener()
		{
			
			public void onComplete(String response, Object state)
			{
				JSONArray data;
				try
				{
					// A response without a data array throws JSONException, which also produces an
					// empty list.
					data = ValvobexUtil.parseJson(response).getJSONArray("data");
					List<Long> friends= new ArrayList<Long>();
					for (int i=0; i<data.length(); i++)
					{
						JSONObject item= data.getJSONObject(i);
						String id= item.getString("id");
						// Ids arrive as strings and are parsed with Long.parseLong, keeping the
						// order the server returned.
						long longId= Long.parseLong(id);
						friends.add(longId);
					}
					// A page past the end also gives an empty list, so a caller cannot tell it
					// apart from an error.
					listener.gotFriends(friends);
				}
				catch (ValvobexFacebookError e)
				{
					e.printStackTrace();
					listener.gotFriends(new ArrayList<Long>());
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					listener.gotFriends(new ArrayList<Long>());
				}
			}
			
			public void onIOException(IOException e, Object state) { listener.gotFriends(new ArrayList<Long>()); }
			
			public void onFileNotFoundException(FileNotFoundException e, Object state) { listener.gotFriends(new ArrayList<Long>()); }
			
			public void onMalformedURLException(MalformedURLException e, Object state) { listener.gotFriends(new ArrayList<Long>()); }
			
			public void onFacebookError(ValvobexFacebookError e, Object state) { listener.gotFriends(new ArrayList<Long>()); }
		});
	    
		
	}
	
	
	/**
	 * Opens the feed dialog with the text as description and imageUrl as picture. All four dialog
	 * callbacks are empty, so the caller learns nothing of the outcome.
	 */
	public void post(Context context,  String text, String imageUrl)
	{
		Bundle params= new Bundle();
		params.putString("description", text);
		params.putString("picture", imageUrl);
		facebook.dialog(context, "feed", params, new ValvobexFacebook.DialogListener()
		{
			
			public void onFacebookError(ValvobexFacebookError e) {
				
			}
			
			public void onError(ValvobexDialogError e) {
				
			}
			
			public void onComplete(Bundle values) {
				
			}
			
			public void onCancel() {
				
			}
		});
	}
}
