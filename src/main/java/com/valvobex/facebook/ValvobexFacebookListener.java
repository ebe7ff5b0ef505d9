/*
 * Callback base for ValvobexFacebookAgent; every method is a no-op, so subclasses override only
 * the events they need.
 */
package com.valvobex.facebook;

import java.util.List;

public abstract class ValvobexFacebookListener
{


	public void onConnected()
	{
		
	}
	
	public void onDetails(long id, String firstName, String lastName, String gender, String hometown, String photoUrl)
	{
		
	}


	public void gotFriends(List<Long> friends)
	{
		
	}
}
