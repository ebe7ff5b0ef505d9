/*
 * Lists a user's followers or followings. onCreate reads the user and followers extras before
 * calling getUsers, which branches on both; a missing flag means Following. The request reports to
 * the inherited eventListener, and the progress bar is turned on when it starts.
 */
package com.valvobex.features.profile;

import android.os.Bundle;

import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.features.ValvobexUsersActivity;

public class ValvobexFollowersActivity extends ValvobexUsersActivity {

	private ValvobexUser user;
	private boolean followers;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		user = (ValvobexUser)getIntent().getSerializableExtra("user");
		followers = getIntent().getBooleanExtra("followers", false);
		
		getUsers();
		
		if (followers) setFeatureTitle("Followers");
		else setFeatureTitle("Following");
	}
	
	@Override
	protected void getUsers() {
		ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(eventListener);
		if (followers) protocolWrapper.getOtherFollowers(user);
		else protocolWrapper.getOtherFollowings(user);
		setProgressBar(true);
	}
}
