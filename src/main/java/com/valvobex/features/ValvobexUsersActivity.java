/*
 * Base for screens that list users. It attaches a ValvobexUserAdapter, a default title bar with a
 * close button, and an event listener that replaces the adapter's list and redraws when gotUsers
 * fires. Subclasses implement getUsers to start the fetch that feeds eventListener.
 */
package com.valvobex.features;

import android.os.Bundle;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexUser;
import com.valvobex.general.ValvobexResources;

import java.util.List;

public abstract class ValvobexUsersActivity extends ValvobexListActivity<ValvobexUser>
{
	
	

	protected ValvobexEventListener eventListener= new ValvobexEventListener()
	{
		public void gotUsers(List<ValvobexUser> users)
		{
			// The new list replaces the old one instead of being appended, and updateList also
			// hides the progress bar.
			adapter.setObjects(users);
			updateList();
		}
	};
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		adapter= new ValvobexUserAdapter(this);
		listView.setAdapter(adapter);
		inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_default_title"), titleLayout);
		setCloseButton();
	}
	
	protected abstract void getUsers();

}
