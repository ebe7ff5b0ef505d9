/*
 * List screen base. It inflates a list layout into the feature frame and offers helpers to redraw
 * the adapter from any thread and to show either the sign-in area or the compose button, depending
 * on the stored user.
 */
package com.valvobex.features;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;

public abstract class ValvobexListActivity<T> extends ValvobexFeatureActivity
{
	/**
	 * Not set here; a subclass must assign it before updateList runs.
	 */
	protected ValvobexItemAdapter<T> adapter;
	protected ListView listView;
	

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_feature_list"), mainLayout);
		
		listView= (ListView) mainLayout.findViewById(ValvobexResources.getResourceId("id/valvobexFeatureList"));
		
	}
	
	protected void updateList()
	{
		// runOnUiThread lets data callbacks on other threads call this method, and the progress
		// bar is hidden in the same step.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				setProgressBar(false);
				adapter.notifyDataSetChanged();
			}
		});	
	}
	
	protected void updateSignInVisibility()
	{
		// With no user or an anonymous one, the sign-in layout is shown and compose is hidden with
		// INVISIBLE, so it keeps its space in the title bar. A signed-in user gets the reverse,
		// and the sign-in layout is hidden with GONE.
		if (ValvobexPreferences.instance.user==null || ValvobexPreferences.instance.user.isAnonymous())
		{
			mainLayout.findViewById(ValvobexResources.getResourceId("id/valvobexSignInLayout")).setVisibility(View.VISIBLE);
			titleLayout.findViewById(ValvobexResources.getResourceId("id/valvobexCompose")).setVisibility(View.INVISIBLE);
		}
		else
		{
			mainLayout.findViewById(ValvobexResources.getResourceId("id/valvobexSignInLayout")).setVisibility(View.GONE);
			titleLayout.findViewById(ValvobexResources.getResourceId("id/valvobexCompose")).setVisibility(View.VISIBLE);
		}
	}

}
