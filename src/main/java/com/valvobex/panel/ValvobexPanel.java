/*
 * A side panel that slides over an activity, with feature buttons that each open a screen. It
 * inflates its layout, measures itself after the first layout pass and parks the body against its
 * right edge. A touch on the tab area shows a narrow strip of the body, dragging moves the body's
 * left margin, and releasing slides it fully open or closed, judged by how far it moved. Each
 * slide is a Handler task that steps the margin 10 pixels at a time, steered by the shared flags
 * isAnimationClosing, isPanelOpen and isPanelDisplayed.
 */
package com.valvobex.panel;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.valvobex.controller.ValvobexController;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.feed.ValvobexFeedActivity;
import com.valvobex.features.inbox.ValvobexInboxActivity;
import com.valvobex.features.invite.ValvobexInviteActivity;
import com.valvobex.features.profile.ValvobexProfileActivity;
import com.valvobex.features.radar.ValvobexRadarActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexLogger;

public class ValvobexPanel extends RelativeLayout {
	
	/**
	 * Milliseconds between slide steps. Each step moves 10 pixels, so sliding 400 pixels takes 40
	 * steps, about 0.8 seconds.
	 */
	protected static final long ANIMATION_DELAY = 20;	
	private static final long APPEARANCE_ANIMATION_DURATION = 300;
	/**
	 * Width in dp of the strip left visible by displayPanel. With density 2 and width 720, the
	 * margin becomes 690 and 30 pixels show.
	 */
	private static final int TAB_WIDTH = 15;

	
	/**
	 * These sizes are in dp and are multiplied by density before being compared with pixel
	 * coordinates.
	 */
	protected static final float TAB_HIT_HEIGHT = 100;
	protected static final float TAB_HIT_WIDTH = 30;
	/**
	 * Closed panel: a drag released more than this many dp from the right edge opens it.
	 */
	protected static final float MINIMUM_OPEN = 50;
	/**
	 * Smallest left margin the body may take, in dp. Both setPanelPosition and the opening slide
	 * clamp to it.
	 */
	protected static final float TAB_HIT_WIDTH_TO_CLOSE = 80;
	/**
	 * Open panel: a release left of this many dp keeps it open.
	 */
	protected static final float MINIMUM_CLOSE = 100;	
		
	/**
	 * Tells the slide task which way to move. openPanel and closePanel set it before posting the
	 * task.
	 */
	protected boolean isAnimationClosing = false;
	/**
	 * Set by any move while the panel is displayed. On release it chooses the open-or-close
	 * decision over tap handling.
	 */
	protected boolean isDragging = false;

	/**
	 * isPanelOpen is true only after openPanel. isPanelDisplayed is also true while just the strip
	 * shows.
	 */
	protected boolean isPanelOpen = false;
	protected boolean isPanelDisplayed = false;
	
	/**
	 * Pixel size taken in the layout listener. It stays zero until the first layout pass, so hit
	 * tests before then compare against zero.
	 */
	protected int width;
	protected int height;
    private float density; 
	
	private RelativeLayout panelBody;
	
	private Activity activity;
	
	/**
	 * Controls Panel Buttons OnClickListener
	 */
	private OnClickListener onClickListener = null;
	
	public ValvobexPanel(Activity activity) {		
		super(activity);
		
		
		
		// All buttons share this listener. Each feature has two ids, an area and a button, that
		// open the same activity. Any other id leaves the intent null, and nothing starts.
		onClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = null;
				
				/* Open radar */
				if (v.getId() == ValvobexResources.getResourceId("id/valvobexPanelRadar") ||
					v.getId() == ValvobexResources.getResourceId("id/valvobexPanelRadarButton")) {
					i = new Intent(ValvobexPanel.this.activity, ValvobexRadarActivity.class);
				}	
				
				/* Open inbox */
				if (v.getId() == ValvobexResources.getResourceId("id/valvobexPanelInbox") ||
					v.getId() == ValvobexResources.getResourceId("id/valvobexPanelInboxButton")) {
					i = new Intent(ValvobexPanel.this.activity, ValvobexInboxActivity.class);
				}
				
				/* Open feed */
				if (v.getId() == ValvobexResources.getResourceId("id/valvobexPanelFeed") ||
					v.getId() == ValvobexResources.getResourceId("id/valvobexPanelFeedButton")) {
					i = new Intent(ValvobexPanel.this.activity, ValvobexFeedActivity.class);
				}
							
				/* Open profile */
				if (v.getId() == ValvobexResources.getResourceId("id/valvobexPanelProfile") ||
					v.getId() == ValvobexResources.getResourceId("id/valvobexPanelProfileButton")) {
					i = new Intent(ValvobexPanel.this.activity, ValvobexProfileActivity.class);
				}	
				
				/* Open invite */
				if (v.getId() == ValvobexResources.getResourceId("id/valvobexPanelInvite") ||
					v.getId() == ValvobexResources.getResourceId("id/valvobexPanelInviteButton")) {
					i = new Intent(ValvobexPanel.this.activity, ValvobexInviteActivity.class);
				}				
				
				if (i != null) ValvobexPanel.this.activity.startActivityForResult(i, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
			}
		};
		
		
		// The listener reads this field only when clicked, so assigning it after creating the
		// listener still works.
		this.activity = activity;
		init();
	}
	
	private void init() {
        DisplayMetrics d = this.getContext().getResources().getDisplayMetrics();
        density = d.density;  
           
	    LayoutInflater inflater = LayoutInflater.from(getContext());

	    inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_panel"), this);
		
	    panelBody = (RelativeLayout)findViewById(ValvobexResources.getResourceId("id/valvobexPanelBody"));
	    

		/* Will get the panel dimensions */
		ViewTreeObserver vto = getViewTreeObserver();
		// The size is only known after layout. The listener moves the body to a margin equal to
		// the width, out of view, then removes itself so later layouts don't reset the position.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				ValvobexPanel.this.width = ValvobexPanel.this.getWidth();
				ValvobexPanel.this.height = ValvobexPanel.this.getHeight();
				
				setPanelPosition(width);
				
				ViewTreeObserver obs = getViewTreeObserver();
				obs.removeGlobalOnLayoutListener(this);
			}
		});
		
		findViewById(ValvobexResources.getResourceId("id/valvobexTefes")).setOnTouchListener(new OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Raw screen x minus the panel's left gives a panel-relative x. The view's own
				// getX would shift as the body slides under the finger.
				float x = event.getRawX() - getLeft();	
				
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					/* No needed */				
					break;
				case MotionEvent.ACTION_MOVE:
					if (isPanelDisplayed) {
						isDragging = true;
						setPanelPosition((int)x);	
					} else {
						// Returning false leaves the move to other handlers while the body is
						// hidden.
						return false;
					}
							
					break;
				case MotionEvent.ACTION_UP:
					if (isDragging) {
						// Example with density 2 and width 720: an open panel released at x=150
						// stays open, since 150 < 200. A closed one released at x=600 opens, since
						// 720-600=120 > 100.
						if ((isPanelOpen && x < MINIMUM_CLOSE * density) || (!isPanelOpen && width - x > MINIMUM_OPEN * density)) {
							openPanel();
						} else {
							closePanel();
						}					
					}
					
					isDragging = false;
					
					break;
				}
				return true;
			}
		});
		
		// On a down inside the tab area, a closed panel shows its strip. Elsewhere the panel
		// consumes touches only while displayed, so it doesn't block the activity when hidden.
		this.setOnTouchListener(new OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = true;
	
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (tabAreaHit(event)) {
						if (!isPanelOpen) {
							displayPanel();	
						}
					} else {
						ret = isPanelDisplayed;
					}					
					break;
				case MotionEvent.ACTION_MOVE:
					if (isPanelDisplayed) {
						isDragging = true;
						// The panel is the touched view here, so getX is already panel-relative.
						setPanelPosition((int)event.getX());	
					} else {
						ret = false;
					}
							
					break;
				case MotionEvent.ACTION_UP:
					if (isDragging) {
						if ((isPanelOpen && event.getX() < MINIMUM_CLOSE * density) || (!isPanelOpen && width - event.getX() > MINIMUM_OPEN * density)) {
							openPanel();
						} else {
							closePanel();
						}					
					} else if (isPanelDisplayed && !isPanelOpen) {
						// A tap with no drag hides the peeked panel again.
						closePanel();
					}
					
					isDragging = false;
					
					break;
				}
				
				return ret;
			}
		});
		
		
		// Radar is hidden when the maps key is null or empty or location permission is missing.
		// Its two click listeners are then never set.
		if (ValvobexController.instance.googleMapsApiKey == null || 
			ValvobexController.instance.googleMapsApiKey.equals("") ||
			!ValvobexPreferences.instance.hasLocationPermissions) {
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelRadar")).setVisibility(View.GONE);
			ValvobexLogger.d("valvobex.googleMapsApiKey property isn't set");
		} else {
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelRadar")).setOnClickListener(onClickListener);
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelRadarButton")).setOnClickListener(onClickListener);
		}
		
		findViewById(ValvobexResources.getResourceId("id/valvobexPanelInbox")).setOnClickListener(onClickListener);
		findViewById(ValvobexResources.getResourceId("id/valvobexPanelInboxButton")).setOnClickListener(onClickListener);
		
		findViewById(ValvobexResources.getResourceId("id/valvobexPanelFeed")).setOnClickListener(onClickListener);
		findViewById(ValvobexResources.getResourceId("id/valvobexPanelFeedButton")).setOnClickListener(onClickListener);
		
		findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfile")).setOnClickListener(onClickListener);
		findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileButton")).setOnClickListener(onClickListener);
		
		findViewById(ValvobexResources.getResourceId("id/valvobexPanelInvite")).setOnClickListener(onClickListener);
		findViewById(ValvobexResources.getResourceId("id/valvobexPanelInviteButton")).setOnClickListener(onClickListener);
	}
	
	/**
	 * Shows or hides the new-message badge from stored user info. It changes only when called.
	 */
	public void displayNewMessageNotificationIfNecessary() {
		if (ValvobexPreferences.instance.userInfo.displayNewMessage) {
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelNewMessageNotification")).setVisibility(View.VISIBLE);
		} else {
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelNewMessageNotification")).setVisibility(View.GONE);
		}
	}
	
	protected void displayPanel() {
		isPanelDisplayed = true;
		panelBody.setVisibility(View.VISIBLE);
		
		// setPanelPosition still clamps this to the minimum margin on very narrow panels.
		setPanelPosition((int)(width - TAB_WIDTH * density));
		
		
		Animation animation = new AlphaAnimation(0, 1);
		animation.setDuration(APPEARANCE_ANIMATION_DURATION);
		panelBody.setAnimation(animation);
		
	}
	
	/**
	 * When open, the tab is the leftmost TAB_HIT_WIDTH dp. When closed, it is the rightmost.
	 * Vertically it is a centered band: height 1000 and density 2 give y between 400 and 600,
	 * exclusive.
	 */
	protected boolean tabAreaHit(MotionEvent event) {
		if (isPanelOpen) {
			return event.getX() < density * TAB_HIT_WIDTH && event.getY() > (height/2)-(TAB_HIT_HEIGHT*density)/2 && event.getY() < (height/2)+(TAB_HIT_HEIGHT*density)/2;
		} else {
			return event.getX() > width - density * TAB_HIT_WIDTH && event.getY() > (height/2)-(TAB_HIT_HEIGHT*density)/2 && event.getY() < (height/2)+(TAB_HIT_HEIGHT*density)/2;
		}		
	}	
	
	protected void closePanel() {
		isAnimationClosing = true;
		// Flags clear before the slide starts, so touch handlers treat the panel as hidden at
		// once.
		isPanelDisplayed = false;
		isPanelOpen = false;

		// A slide still running is replaced, not run alongside.
		animationHandler.removeCallbacks(animationHandlerTask);
		// Any slide still pending is removed first, so only one slide runs at a time.
		animationHandler.postDelayed(animationHandlerTask, 0);
	}
	
	protected void openPanel() {
		// Made visible first so a body hidden by the layout can be seen sliding in.
		panelBody.setVisibility(View.VISIBLE);
		isAnimationClosing = false;
		isPanelDisplayed = true;
		isPanelOpen = true;
		
		animationHandler.removeCallbacks(animationHandlerTask);
		animationHandler.postDelayed(animationHandlerTask, 0);
	}
	
	private Handler animationHandler = new Handler();
	/**
	 * Each run moves the margin 10 pixels and reposts itself until it passes the target, then
	 * clamps to it. Opening from 690 with a 160 minimum takes 54 runs: the 54th reaches 150 and
	 * clamps to 160. Closing stops once the margin exceeds width, then sets it to width.
	 */
	private Runnable animationHandlerTask = new Runnable()  {
		
		public void run() {		
			boolean done = false;
			
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) panelBody.getLayoutParams();
			if (isAnimationClosing) {
				layoutParams.leftMargin += 10;
				
				if (layoutParams.leftMargin > width) {
					layoutParams.leftMargin = width;	
					
					done = true;
				}
			} else {
				layoutParams.leftMargin -= 10;
				if (layoutParams.leftMargin < TAB_HIT_WIDTH_TO_CLOSE * density) {
					layoutParams.leftMargin = (int)(TAB_HIT_WIDTH_TO_CLOSE * density);	
					
					done = true;
				}
			}
	
			ValvobexPanel.this.panelBody.setLayoutParams(layoutParams);
			
			if (!done) ValvobexPanel.this.animationHandler.postDelayed(animationHandlerTask, ANIMATION_DELAY);
		}
	};
	
	/**
	 * Clamps only the low side. A large x pushes the body past the right edge unchanged.
	 */
	private void setPanelPosition(int x) {
		if (x < TAB_HIT_WIDTH_TO_CLOSE * density) {
			x = (int)(TAB_HIT_WIDTH_TO_CLOSE * density);
		}
		
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) panelBody.getLayoutParams();
		layoutParams.leftMargin = x;
		panelBody.setLayoutParams(layoutParams);
	}
}
