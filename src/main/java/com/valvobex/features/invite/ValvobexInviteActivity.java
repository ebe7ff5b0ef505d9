/*
 * Shows the invite menu: it inflates the shared feature list layout into mainLayout, binds a
 * ValvobexInviteAdapter to its list, then inflates the default title before setting the title text
 * and close button, with the progress bar turned off.
 */
package com.valvobex.features.invite;

import android.os.Bundle;
import android.widget.ListView;

import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.general.ValvobexResources;

public class ValvobexInviteActivity extends ValvobexFeatureActivity {

	private ValvobexInviteAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_feature_list"), mainLayout);
		
		ListView list = (ListView)mainLayout.findViewById(ValvobexResources.getResourceId("id/valvobexFeatureList"));

		adapter = new ValvobexInviteAdapter(this);
		list.setAdapter(adapter);
		
		inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_default_title"), titleLayout);
		
		setProgressBar(false);
		setFeatureTitle("Invite friends");
		setCloseButton();
		
	}

}
