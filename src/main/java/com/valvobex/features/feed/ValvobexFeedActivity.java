/*
 * Shows a list of feed messages in one of three modes: a given user's feed when a "user" extra is
 * passed in, otherwise the popular feed, or the followed feed once the title toggle is pressed.
 * Each fetch builds a new ValvobexProtocolWrapper whose eventListener replaces all of the
 * adapter's objects. Messages pushed by the agent through onNewFeedMessages are instead merged
 * into the current list by originalId. onResume and onPause set and clear the shared wantFeed
 * preference flag, and onResume also refetches. Tapping a row opens the single-message screen,
 * compose posts a new message, and the sign-in button opens the profile screen, whose result
 * refreshes the sign-in view.
 */
package com.valvobex.features.feed;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexFeedMessage;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.features.ValvobexComposeActivity;
import com.valvobex.features.ValvobexListActivity;
import com.valvobex.features.profile.ValvobexProfileActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.service.ValvobexFeedMessagesObserver;

import java.util.ArrayList;
import java.util.List;

public class ValvobexFeedActivity extends ValvobexListActivity<ValvobexFeedMessage> implements ValvobexFeedMessagesObserver {

	/**
	 * Set only from the "user" intent extra; when non-null the screen shows that user's feed, the
	 * toggle and compose controls are hidden, and pushed messages are not merged.
	 */
	private ValvobexUser user;
	/**
	 * False selects the popular feed and true the followed feed; flipped by the title button and
	 * read by handleFeed and initPopularButton, and ignored while user is set.
	 */
	private boolean following = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// Check if we came to here for specific user
		user = (ValvobexUser)getIntent().getSerializableExtra("user");

		adapter = new ValvobexFeedAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = new Intent(ValvobexFeedActivity.this, ValvobexOneFeedActivity.class);
				// The click position indexes the adapter's current list directly, so the message
				// passed on is the one drawn at that row.
				intent.putExtra("message", adapter.getObjects().get(position));
				// Of the request codes, this class handles only the profile code itself.
				startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);
			}
		});

		inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_feed_title"), titleLayout);

		Button button = (Button)titleLayout.findViewById(ValvobexResources.getResourceId("id/valvobexFeedPopular"));
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Flip the mode, redraw the toggle, then force a refetch that first clears the
				// rows so entries from the old mode are not shown while the new feed loads.
				following = !following;
				initPopularButton();
				updateFeed(true);
			}
		});

		View compose = titleLayout.findViewById(ValvobexResources.getResourceId("id/valvobexCompose"));
		compose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(ValvobexFeedActivity.this, ValvobexComposeActivity.class);
				startActivityForResult(intent, VALVOBEX_COMPOSE_REQUEST_CODE);
			}			
		});

		Button signInButton = (Button)mainLayout.findViewById(ValvobexResources.getResourceId("id/valvobexSignInButton"));
		signInButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(ValvobexFeedActivity.this, ValvobexProfileActivity.class);
				startActivityForResult(intent, VALVOBEX_PROFILE_REQUEST_CODE);
			}
		});

		signInButton.setText("Sign in to post");
		updateSignInVisibility();
		
		// Other user feed - no need for 'popular' or 'compose' button
		if (user != null)
		{
			titleLayout.findViewById(ValvobexResources.getResourceId("id/valvobexFeedPopular")).setVisibility(View.GONE);
			titleLayout.findViewById(ValvobexResources.getResourceId("id/valvobexCompose")).setVisibility(View.GONE);
			mainLayout.findViewById(ValvobexResources.getResourceId("id/valvobexSignInLayout")).setVisibility(View.GONE);
		}

		// Runs after the listeners are set so the toggle's background matches the starting popular
		// mode, since following starts false.
		initPopularButton();

		setCloseButton();
	}

	private void initPopularButton()
	{
		Button button = (Button)titleLayout.findViewById(ValvobexResources.getResourceId("id/valvobexFeedPopular"));
		// A pressed-looking background marks the followed mode; padding is reset afterwards
		// because setting a background drawable can replace the view's padding with the drawable's
		// own.
		if (following)
			button.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_title_button_down"));
		else
			button.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_title_button"));
		button.setPadding(0, 0, 0, 0);
	}

	/**
	 * Fetch results replace the whole list, unlike onNewFeedMessages, which merges into it.
	 */
	private ValvobexEventListener eventListener = new ValvobexEventListener()
	{
		@Override
		public void gotFeedMessages(List<ValvobexFeedMessage> messages)
		{
			adapter.setObjects(messages);
			updateList();
		}
	};

	private void handleFeed()
	{
		ValvobexProtocolWrapper wrapper = new ValvobexProtocolWrapper(eventListener);

		// A specific user's feed takes precedence over the following toggle.
		if (user != null)
			wrapper.getOtherFeed(user.appId, user.userId);
		else
		{
			if (following)
				wrapper.getFeed();
			else
				wrapper.getPopularFeed();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The flag is true only while this screen is in the foreground; onPause clears it again.
		ValvobexPreferences.instance.userInfo.wantFeed = true;
		// Passing false keeps the current rows on screen during the refetch unless the list is
		// empty.
		updateFeed(false);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		ValvobexPreferences.instance.userInfo.wantFeed = false;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Registers this activity so pushed messages arrive at onNewFeedMessages.
		valvobexAgent.registerFeedMessageObserver(this);		
	}

	@Override
	public void onNewFeedMessages(List<ValvobexFeedMessage> messages)
	{
		if (user != null)
			return;

		List<ValvobexFeedMessage> curMessages = adapter.getObjects();
		if (curMessages == null)
			curMessages = new ArrayList<ValvobexFeedMessage>();

		// Merge by originalId: a new message whose id is already listed replaces that entry in
		// place, otherwise it is appended; e.g. current ids 5 and 7 with new ids 7 and 9 give 5,
		// the new 7, then 9. Each new message scans the list linearly.
		for (ValvobexFeedMessage newMessage : messages)
		{
			boolean found = false;
			for (int i = 0; i < curMessages.size(); i++)
			{
				ValvobexFeedMessage curMessage = curMessages.get(i);
				if (curMessage.originalId == newMessage.originalId)
				{
					curMessages.set(i, newMessage);
					found = true;
					break;
				}
			}

			if (!found)
				curMessages.add(newMessage);
		}

		updateList();
	}

	private void updateFeed(boolean forceDisplay)
	{
		// forceDisplay, a null list or an empty list clears the rows and shows the progress bar
		// first; otherwise the old rows stay until the result replaces them. The fetch runs in
		// every case.
		if (forceDisplay || adapter.getObjects() == null || adapter.getObjects().size() == 0)
		{
			setProgressBar(true);
			adapter.setObjects(null);
			adapter.notifyDataSetChanged();
		}

		handleFeed();
	}

	@Override
	protected void onComposeResult(String message)
	{
		// A null or empty composed text posts nothing.
		if (message == null || message.equals(""))
			return;

		ValvobexProtocolWrapper wrapper = new ValvobexProtocolWrapper(new ValvobexEventListener()
		{
			@Override
			public void onDone()
			{
				// onDone comes on the fetcher's thread, and updateFeed touches the views.
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						updateFeed(false);
					}
				});
			}
		});

		
		// The third argument is 0 here, whereas ValvobexOneFeedActivity passes the message's
		// originalId there when replying.
		wrapper.sendFeed(message, null, 0, null);
		setProgressBar(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the profile screen may change sign-in state, so only the sign-in view is
		// refreshed; every other request code goes to the base class.
		if (requestCode == VALVOBEX_PROFILE_REQUEST_CODE)
		{
			updateSignInVisibility();
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}


}
