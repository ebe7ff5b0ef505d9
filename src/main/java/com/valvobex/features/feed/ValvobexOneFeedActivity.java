/*
 * Shows one feed message as a short list built by ValvobexOneFeedAdapter. The message is taken
 * from the "message" extra or, when that is absent, fetched by the "feedId" extra. A reply
 * composed from the message row comes back to onComposeResult, which posts it with this message's
 * originalId and finishes the screen once the send is done.
 */
package com.valvobex.features.feed;

import android.os.Bundle;
import android.widget.ListView;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexFeedMessage;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.general.ValvobexResources;

public class ValvobexOneFeedActivity extends ValvobexFeatureActivity
{	
	private ValvobexOneFeedAdapter adapter;
	/**
	 * Null until the message is known; set from the extra or from the fetch result, and read by
	 * onComposeResult.
	 */
	private ValvobexFeedMessage feedMessage;
	/**
	 * 0 when the extra is absent; used only when no message was passed in.
	 */
	private int feedId;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// Either the message itself or only its id is passed in
		feedMessage = (ValvobexFeedMessage)getIntent().getSerializableExtra("message");
		feedId = getIntent().getIntExtra("feedId", 0);

		inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_feature_list"), mainLayout);
		ListView listView = (ListView)mainLayout.findViewById(ValvobexResources.getResourceId("id/valvobexFeatureList"));
		adapter = new ValvobexOneFeedAdapter(this);
		// May be null here, which gives the adapter a count of 0 until the fetch fills it in.
		adapter.setMessage(feedMessage);
		listView.setAdapter(adapter);

		inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_default_title"), titleLayout);

		// A passed message needs no fetch, so the progress bar is hidden at once; in the other
		// branch updateList hides it when the fetched message arrives.
		if (feedMessage != null)
			setProgressBar(false);
		else
		{
			ValvobexProtocolWrapper wrapper = new ValvobexProtocolWrapper(new ValvobexEventListener()
			{
				// Comes on the request's thread; the row is set on the UI thread, together with the
				// refresh, so a layout never sees a count the list was not told of.
				@Override
				public void gotOneFeed(final ValvobexFeedMessage message)
				{
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							feedMessage = message;
							adapter.setMessage(feedMessage);
							updateList();
						}
					});
				}
			});

			wrapper.getOneFeed(feedId);		
		}

		setFeatureTitle("Feed");
		setCloseButton();
	}

	@Override
	protected void onComposeResult(String message)
	{
		if (message == null || message.equals(""))
			return;

		ValvobexProtocolWrapper wrapper = new ValvobexProtocolWrapper(new ValvobexEventListener()
		{
			@Override
			public void onDone()
			{
				finish();
			}
		});

		
		// The message's originalId marks the new text as a reply to it.
		wrapper.sendFeed(message, null, feedMessage.originalId, null);
		setProgressBar(true);
	}

	/**
	 * Posts to the UI thread so it can be called from any thread; it hides the progress bar and
	 * redraws the rows from the adapter's current message.
	 */
	protected void updateList()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				setProgressBar(false);
				adapter.notifyDataSetChanged();
			}

		});
	}
}
