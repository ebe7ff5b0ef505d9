/*
 * Text-entry screen shown inside the shared feature frame. It inflates the compose body and title
 * bar into the layouts the base class prepared, and keeps the soft keyboard open.
 */
package com.valvobex.features;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.valvobex.general.ValvobexResources;

/**
 * Returns the typed text as the "message" extra with RESULT_OK, or RESULT_CANCELED on close. The
 * caller reads the extra when its request code is VALVOBEX_COMPOSE_REQUEST_CODE.
 */
public class ValvobexComposeActivity extends ValvobexFeatureActivity
{


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// super.onCreate must run first, because it sets inflater, mainLayout and titleLayout,
		// which are used below.
		super.onCreate(savedInstanceState);
		inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_compose"), mainLayout);
		inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_compose_title"), titleLayout);
		// Shows the keyboard as soon as the window gets input focus, so the user can type without
		// tapping the field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
		titleLayout.findViewById(ValvobexResources.getResourceId("id/valvobexComposeSend")).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent= new Intent();
				// The text is read at tap time. An empty field still returns RESULT_OK with an
				// empty message.
				String message= ((EditText)mainLayout.findViewById(ValvobexResources.getResourceId("id/valvobexComposeEdit"))).getText().toString();
				intent.putExtra("message", message);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		
		titleLayout.findViewById(ValvobexResources.getResourceId("id/valvobexClose")).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// No intent is set, so the caller receives null data; ValvobexFeatureActivity
				// reads extras only on RESULT_OK.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
	}

}
