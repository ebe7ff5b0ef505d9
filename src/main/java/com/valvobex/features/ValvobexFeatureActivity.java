/*
 * Base for the feature screens. onCreate builds a shared frame with a background chosen by
 * orientation, plus the app name and icon, and exposes mainLayout and titleLayout for subclasses
 * to inflate their content into. The ValvobexAgent is started in onStart and stopped in onStop.
 * onActivityResult turns a compose result into an onComposeResult call and closes the screen on an
 * OK general result.
 */
package com.valvobex.features;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvobex.facebook.ValvobexFacebookAgent;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.service.ValvobexAgent;
import com.valvobex.utils.ValvobexImageUtils;

/*
 * 
 * All features activity derive from this class. It takes care of common things like
 * top bar, loading image, etc...
 * 
 */

public abstract class ValvobexFeatureActivity extends Activity
{
	
	/**
	 * onActivityResult handles the compose and general codes itself. Every result, whatever its code, is also
	 * passed to the Facebook agent.
	 */
	public static final int VALVOBEX_COMPOSE_REQUEST_CODE=100;
	/**
	 * ValvobexUserAdapter uses this code to open a profile. An OK result under it makes the
	 * receiving screen also finish with RESULT_OK, which in turn closes that screen's parent if
	 * the parent started it with this code.
	 */
	public static final int VALVOBEX_GENERAL_REQUEST_CODE=101;
	public static final int VALVOBEX_PROFILE_REQUEST_CODE=102;
	public static final int VALVOBEX_TWITTER_REQUEST_CODE=103;
	//Valvobex Agent
	protected ValvobexAgent valvobexAgent= new ValvobexAgent();
	/**
	 * These three fields are set in onCreate, so subclasses must call super.onCreate before they
	 * use them.
	 */
	protected LayoutInflater inflater;
	protected RelativeLayout mainLayout;
	protected RelativeLayout titleLayout;

	protected void onCreate(Bundle savedInstanceState)
	{
		
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects a window feature request made
		// after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_feature"));
        inflater = LayoutInflater.from(this);
		mainLayout= (RelativeLayout) findViewById(ValvobexResources.getResourceId("id/valvobexFeatureMain"));
        titleLayout= (RelativeLayout) findViewById(ValvobexResources.getResourceId("id/valvobexFeatureSecond"));
        TextView appName= (TextView) findViewById(ValvobexResources.getResourceId("id/valvobexFeatureAppName"));
        ImageView mainBgImage= (ImageView) findViewById(ValvobexResources.getResourceId("id/valvobexFeatureBg"));

        // Only landscape and portrait are handled; any other value keeps whatever image the layout
        // provides.
        int orientation= getResources().getConfiguration().orientation;
        if (orientation==Configuration.ORIENTATION_LANDSCAPE)
        {
        	mainBgImage.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_feature_bg_land"));
        }
        else if (orientation==Configuration.ORIENTATION_PORTRAIT)
        {
        	mainBgImage.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_feature_bg"));
        }
        // ValvobexPreferences.instance.applicationData must be loaded before any feature screen is
        // created.
        appName.setText(ValvobexPreferences.instance.applicationData.appName);

        Drawable icon= ValvobexImageUtils.getAppIcon(this);
        ImageView iconView= (ImageView) findViewById (ValvobexResources.getResourceId("id/valvobexFeatureAppIcon"));
        iconView.setImageDrawable(icon);
	}
	
	/**
	 * Sets the title feature
	 * 
	 * @param title
	 */
	protected void setFeatureTitle(String title)
	{
		((TextView) titleLayout.findViewById(ValvobexResources.getResourceId("id/valvobexDefaultTitleName"))).setText(title);
	}
	
	/**
	 * Displays and hides the progress bar
	 * 
	 * @param visible
	 */
	
	public void setProgressBar(boolean visible)
	{
		
		// The bar is looked up inside mainLayout, so it must come from the frame or from a layout
		// inflated into mainLayout.
		if(visible)
		{
			mainLayout.findViewById(ValvobexResources.getResourceId("id/valvobexFeatureProgressBar")).setVisibility(View.VISIBLE);// set visible					
			
		}
		else
		{
			mainLayout.findViewById(ValvobexResources.getResourceId("id/valvobexFeatureProgressBar")).setVisibility(View.GONE);// hide					

		}
	}
	
	/**
	 * Makes the close button finish the activity with RESULT_OK
	 */
	protected void setCloseButton()
	{
		titleLayout.findViewById(ValvobexResources.getResourceId("id/valvobexClose")).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	/**
	 * Implement default behavior when returned from second activity
	 */
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		// On RESULT_OK, ValvobexComposeActivity always attaches the "message" extra, so data and
		// its extras are present here.
		if (requestCode== VALVOBEX_COMPOSE_REQUEST_CODE && resultCode==RESULT_OK)
		{
			Bundle params= data.getExtras();
			String message= params.getString("message");
			onComposeResult(message);
		}
		else if (requestCode== VALVOBEX_GENERAL_REQUEST_CODE && resultCode==RESULT_OK)
		{
			// Finishing with OK passes an OK result on to this screen's own caller.
			setResult(RESULT_OK);
			finish();
		}
		ValvobexFacebookAgent.instance.authorizeCallback(requestCode, resultCode, data);
	}
	
	/**
	 * Hook for subclasses; the default ignores the message.
	 */
	protected void onComposeResult(String message)
	{
		
	}
	
	protected void onStart()
	{
		super.onStart();
		// The agent is started on every onStart and stopped on every onStop, so its work follows
		// whether the screen is visible.
		valvobexAgent.start(this);
	}
	
	protected void onStop()
	{
		super.onStop();
		valvobexAgent.stop();
	}
	
	/**
	 * Lets subclasses ask the agent started in onStart for an immediate update.
	 */
	protected void updateNow()
	{
		valvobexAgent.updateNow();
	}
	
}
