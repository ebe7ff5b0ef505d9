/*
 * Lists the app users who are the current user's friends on Facebook or Twitter, as chosen by the
 * "network" extra. Friend ids are paged from that network's agent, joined into comma lists and
 * sent to the server, and the matching users are added to the inherited adapter on the UI thread.
 * Paging goes on through recursive calls until a page comes back empty or, on Twitter, the next
 * cursor is 0.
 */
package com.valvobex.features.profile;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.facebook.ValvobexFacebookAgent;
import com.valvobex.facebook.ValvobexFacebookListener;
import com.valvobex.features.ValvobexUsersActivity;
import com.valvobex.twitter.ValvobexTwitterAgent;
import com.valvobex.twitter.ValvobexTwitterListener;

import java.util.ArrayList;
import java.util.List;

public class ValvobexSocialNetworkFriendsActivity extends ValvobexUsersActivity
{

	private String network;
	Handler handler = new Handler();
	List<Long> friends = new ArrayList<Long>();
	/**
	 * For Facebook this is the page size; for Twitter it is the most ids sent in one server
	 * request.
	 */
	private int limit = 200;
	/**
	 * A running count of ids received for Facebook, and the paging cursor for Twitter.
	 */
	private long offset = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		network = getIntent().getStringExtra("network");
		getUsers();
		if (network.equals("facebook"))
			setFeatureTitle("Facebook friends");
		else if (network.equals("twitter"))
			setFeatureTitle("Twitter friends");
	}

	protected void getUsers()
	{
		if (network.equals("facebook"))
		{
			if (!ValvobexFacebookAgent.instance.authenticate())
			{
				new AlertDialog.Builder(this).setMessage("You seem to have been logged out of Facebook, please relogin").setPositiveButton("OK", null).show();
				return;
			}
			getMoreFacebookUsers();
		}
		else if (network.equals("twitter"))
		{
			if (!ValvobexTwitterAgent.instance.authenticate())
			{
				new AlertDialog.Builder(this).setMessage("You seem to have been logged out of Twitter, please relogin").setPositiveButton("OK", null).show();
				return;
			}
			getMoreTwitterUsers();
		}
		// Reached only when paging has started; a failed authentication returns earlier, so the
		// progress bar stays off.
		setProgressBar(true);
	}

	private void getMoreTwitterUsers()
	{
		ValvobexTwitterAgent.instance.getFriends(offset, new ValvobexTwitterListener()
		{
			
			public void gotFriends(long nextCursor, List<Long> ids)
			{
				// An empty page, also what a Twitter error gives, ends the paging without sending a
				// server request, and the list stops waiting.
				if (ids.size() == 0)
				{
					updateList();
					return;
				}
				
				// Query the server in chunks of at most "limit" ids
				for (int i = 0 ; i < ids.size() ; i += Math.min(limit, ids.size() - i))
				{
					int chunkSize = Math.min(limit, ids.size() - i);
					List<Long> chunk = ids.subList(i, i + chunkSize);
					String joinedIds = joinFriends(chunk);
					ValvobexEventListener eventListener = new ValvobexEventListener()
					{
						public void gotUsers(List<ValvobexUser> objects)
						{
							addUsers(objects);
						}
					};
					ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(eventListener);
					protocolWrapper.getSocialNetworkFriends(network, joinedIds);
				}
				// Paging goes on only while a next cursor exists; with 0 no further page is asked
				// for.
				offset = nextCursor;
				if (nextCursor != 0)
				getMoreTwitterUsers();
			}
		});
	}

	private void getMoreFacebookUsers()
	{
		ValvobexFacebookAgent.instance.getFriends(offset, limit, new ValvobexFacebookListener()
		{
			public void gotFriends(List<Long> ids)
			{
				// The last page, or an error, comes empty; the list stops waiting.
				if (ids.size() == 0)
				{
					updateList();
					return;
				}
				String joinedIds = joinFriends(ids);
				ValvobexEventListener eventListener = new ValvobexEventListener()
				{
					public void gotUsers(List<ValvobexUser> objects)
					{
						addUsers(objects);
					}
				};
				ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(eventListener);
				protocolWrapper.getSocialNetworkFriends(network, joinedIds);
				// For example, a first page of 200 ids moves the offset to 200 for the next
				// request.
				offset += ids.size();
				getMoreFacebookUsers();
			}
		});
	}
	
	/**
	 * gotUsers comes on the request's thread; the rows are added on the UI thread, together with
	 * the refresh, so a layout never sees a count the list was not told of.
	 */
	private void addUsers(final List<ValvobexUser> users)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				adapter.addObjects(users);
				updateList();
			}
		});
	}
	
	/**
	 * For example, ids 5, 7 and 9 give "5,7,9"; the trailing comma is cut, and an empty list gives
	 * "".
	 */
	private String joinFriends(List<Long> friendIds)
	{
		String joined="";
		for (Long friendId : friendIds)
			joined+=friendId+",";
		if (joined.length() > 0)
			joined = joined.substring(0, joined.length()-1);
		return joined;
	}

}
