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
	private int limit = 200;
	private long offset = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		network = getIntent().getStringExtra("network");
		getUsers();
		// A missing "network" extra throws at equals, and any value other than "facebook" or
		// "twitter" leaves the title unset.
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
		// The progress bar is turned on only when a fetch was started; the logged-out paths return
		// before this point.
		setProgressBar(true);
	}

	private void getMoreTwitterUsers()
	{
		ValvobexTwitterAgent.instance.getFriends(offset, new ValvobexTwitterListener()
		{
			
			public void gotFriends(long _offset, List<Long> _friends)
			{
				// An empty page, also what a Twitter error gives, ends the paging without sending a
				// server request, and the list stops waiting.
				if (_friends.size() == 0)
				{
					updateList();
					return;
				}
				
				// Query the server in chunks of at most "limit" ids
				for (int i = 0 ; i < _friends.size() ; i += Math.min(limit, _friends.size() - i))
				{
					int _limit = Math.min(limit, _friends.size() - i);
					List<Long> _fbfriends = _friends.subList(i, i + _limit);
					String users_uids = joinFriends(_fbfriends);
					ValvobexEventListener eventListener = new ValvobexEventListener()
					{
						public void gotUsers(List<ValvobexUser> objects)
						{
							addUsers(objects);
						}
					};
					ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(eventListener);
					protocolWrapper.getSocialNetworkFriends(network, users_uids);
				}
				// A nonzero offset from Twitter means another page follows, so the next page is
				// fetched; zero ends the recursion.
				offset = _offset;
				if (_offset != 0)
				getMoreTwitterUsers();
			}
		});
	}

	private void getMoreFacebookUsers()
	{
		ValvobexFacebookAgent.instance.getFriends(offset, limit, new ValvobexFacebookListener()
		{
			public void gotFriends(List<Long> _fbfriends)
			{
				// The last page, or an error, comes empty; the list stops waiting.
				if (_fbfriends.size() == 0)
				{
					updateList();
					return;
				}
				String users_uids = joinFriends(_fbfriends);
				ValvobexEventListener eventListener = new ValvobexEventListener()
				{
					public void gotUsers(List<ValvobexUser> objects)
					{
						addUsers(objects);
					}
				};
				ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(eventListener);
				protocolWrapper.getSocialNetworkFriends(network, users_uids);
				// The offset advances by the number of ids received, and paging continues until
				// Facebook returns an empty page.
				offset += _fbfriends.size();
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
	 * Joins ids with commas and no trailing comma; [12, 34] gives "12,34", and an empty list gives
	 * "".
	 */
	private String joinFriends(List<Long> friendIds)
	{
		String uuids="";
		for (Long uuid : friendIds)
			uuids+=uuid+",";
		if (uuids.length() > 0)
			uuids = uuids.substring(0, uuids.length()-1);
		return uuids;
	}

}
