/*
 * Lists the users who resent one feed message, identified by the "feedId" extra, reusing the
 * ValvobexUsersActivity list and its eventListener for the result.
 */
package com.valvobex.features.feed;

import android.os.Bundle;

import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.features.ValvobexUsersActivity;

public class ValvobexResendersActivity extends ValvobexUsersActivity
{
	private int feedId;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// The feed message whose resenders are listed
		feedId = getIntent().getIntExtra("feedId", 0);
		
		// getUsers sends feedId, so the extra must be read before this call.
		getUsers();
		
		setFeatureTitle("Resenders");
	}

	@Override
	protected void getUsers()
	{
		ValvobexProtocolWrapper wrapper = new ValvobexProtocolWrapper(eventListener);
		wrapper.getResenders(feedId);
		setProgressBar(true);
	}

}
