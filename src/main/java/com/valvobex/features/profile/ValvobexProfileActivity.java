/*
 * Shows a user's profile, or my own when the user extra is absent or is me, through a
 * ValvobexProfileAdapter. For my own profile with a linked network, my user data is fetched again
 * and stored in preferences before the list redraws. The settings button sets loginNewUser from a
 * dialog, a Twitter request result clears it, and the adapter is redrawn after each change.
 */
package com.valvobex.features.profile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;

import java.util.Date;

public class ValvobexProfileActivity extends ValvobexFeatureActivity {

	private ValvobexProfileAdapter adapter;
	private ValvobexUser user;
	protected boolean loginNewUser;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		// May be null when the extra is absent; it is handed to the adapter as is.
		user = (ValvobexUser)getIntent().getSerializableExtra("user");
		
		inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_feature_list"), mainLayout);
		
		ListView list = (ListView)mainLayout.findViewById(ValvobexResources.getResourceId("id/valvobexFeatureList"));
		
		adapter = new ValvobexProfileAdapter(this);
		adapter.setUser(user);
		list.setAdapter(adapter);
		
		// My own profile with a network linked shows the counts, so my user is read from the
		// server again and the list redrawn when it arrives.
		if ((user == null || user.isMe()) && (ValvobexPreferences.instance.userInfo.facebookId != 0 || ValvobexPreferences.instance.userInfo.twitterId != 0)) {
			// The fetched user goes into preferences, not into the user field. runOnUiThread moves
			// the redraw onto the UI thread whichever thread delivers gotUser.
			new ValvobexProtocolWrapper(new ValvobexEventListener() {
				public void gotUser(ValvobexUser me, Date serverTime) {
					ValvobexPreferences.instance.user = me;
					runOnUiThread(new Runnable() {
						public void run() {
							adapter.notifyDataSetChanged();
						}
					});
				}
			}).getUserData();
		}
		
		inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_profile_title"), titleLayout);
		titleLayout.findViewById(ValvobexResources.getResourceId("id/valvobexProfileSettings")).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only index 0 acts; choosing Cancel at index 1 just lets the dialog close.
				String[] items = {"Login as a different user","Cancel"};

				AlertDialog.Builder builder = new AlertDialog.Builder(ValvobexProfileActivity.this);
				builder.setTitle("Profile Settings");
				builder.setItems(items, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) {
				    	if (item == 0) {
				    		loginNewUser = true;
				    		adapter.notifyDataSetChanged();
				    	}
				    }
				});
				AlertDialog alert = builder.create();
				alert.show();				
								
			}
		});
		
		setProgressBar(false);
		setFeatureTitle("Profile");
		setCloseButton();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The Twitter request ends the login flow whatever the resultCode: progress off, flag cleared,
		// list redrawn. Every other request goes to the base class.
		if (requestCode == VALVOBEX_TWITTER_REQUEST_CODE) {
			setProgressBar(false);
			setLoginNewUser(false);
			adapter.notifyDataSetChanged();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Public accessors for the flag that the settings dialog sets and the Twitter result clears.
	 */
	public boolean isLoginNewUser() {
		return loginNewUser;
	}
	
	public void setLoginNewUser(boolean value) {
		loginNewUser = value;
	}
}
