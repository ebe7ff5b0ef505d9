package com.valvobex.panel;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexProperties;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexImageUtils;
import com.valvobex.utils.ValvobexUtils;

/**
 * Overlay that fades in the app name and icon, then fades them out after a configurable delay.
 */
public class ValvobexWelcomePopup extends RelativeLayout {
	private static final long APPEARANCE_ANIMATION_DURATION = 500;

	private RelativeLayout popupBody;
	
	private Activity activity;
	
	public ValvobexWelcomePopup(Activity activity) {
		super(activity);
		
		this.activity = activity;
		
		init();
	}

	
	private void init() {
		LayoutInflater inflater = LayoutInflater.from(getContext());

	    inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_welcome_popup"), this);
		
	    popupBody = (RelativeLayout)findViewById(ValvobexResources.getResourceId("id/valvobexWelcomePopupLayout"));
		
	    /* We get the app name from the app configuration from the platform or the valvobex.properties file */
	    String appName = null;
	    // The name comes from platform data, then the valvobex.app.name property, then a fixed
	    // fallback. Empty strings count as missing at each step.
	    if (ValvobexPreferences.instance.applicationData != null && 
	    		ValvobexPreferences.instance.applicationData.appName != null && 
	    		!ValvobexPreferences.instance.applicationData.appName.equals("")) {
	    	appName = ValvobexPreferences.instance.applicationData.appName;
	    } else {
	    	appName = (String) ValvobexProperties.instance.properties.get("valvobex.app.name");
	    }
	    if (appName == null || appName.equals("")) appName = "Your app name";
	    
	    ((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexWelcomePopupName"))).setText(appName);
	    
	    /* We get the app icon */
	    Drawable icon = ValvobexImageUtils.getAppIcon(activity);
	    ((ImageView)findViewById(ValvobexResources.getResourceId("id/valvobexWelcomePopupIcon"))).setImageDrawable(icon);
	    
	    /* We display the popup */
	    displayPopup();
	}
	
	private void displayPopup() {
		// Value in seconds, default 3. Fractions are allowed, so 1.5 waits 1500 ms.
		final double welcomePopupDuration = ValvobexUtils.readPropertyDouble("valvobex.welcomePopupDuration", 3);
		
		/* We display the popup */
		popupBody.setVisibility(View.VISIBLE);
		
		/* We add a nice animation */
		Animation animation = new AlphaAnimation(0, 1);
		animation.setDuration(APPEARANCE_ANIMATION_DURATION);
		animation.setAnimationListener(new Animation.AnimationListener() {			
			@Override
			public void onAnimationStart(Animation animation) {
				//Nothing
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				//Nothing					
			}
			
			// The hide timer starts only after the 500 ms fade-in, so the popup is fully shown for
			// the configured time.
			@Override
			public void onAnimationEnd(Animation animation) {
				/* We hide the popup after a delay */
				handler.postDelayed(new Runnable() {					
					@Override
					public void run() {
						hidePopup();
					}
				}, (int)(welcomePopupDuration * 1000));
				
				/* We remember that the popup has been displayed */
				ValvobexPreferences.instance.welcomeDisplayed = true;
				ValvobexPreferences.instance.write();
			}
		});
		animation.setFillAfter(true);
		popupBody.setAnimation(animation);
	}
	
	private Handler handler = new Handler();
	
	/**
	 * Fades to alpha 0 and, through fill-after, stays invisible. The view keeps VISIBLE and stays
	 * in the hierarchy.
	 */
	public void hidePopup() {
		Animation animation = new AlphaAnimation(1, 0);
		animation.setDuration(APPEARANCE_ANIMATION_DURATION);
		animation.setFillAfter(true);
		popupBody.setAnimation(animation);
	}
}
