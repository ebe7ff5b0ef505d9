/*
 * Builds the map marker for one user by filling in the shared radar item layout and drawing it
 * into a bitmap. The constructor renders the marker at once. getMarker renders it again on each
 * call until the user's photo has been found in the image repository, so a photo that loads later
 * shows up on a following draw. Known users and an anonymous current user are anchored at the
 * bottom centre of the marker, and other anonymous users at a point one third from its left edge.
 */
package com.valvobex.features.radar;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.valvobex.api.ValvobexUser;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepository;
import com.valvobex.utils.ValvobexLogger;

/**
 * An OverlayItem for the user's map item. It is constructed as follows:
 * Known user - name and picture
 * Anonymous user - anonymous marker
 */
public class ValvobexUserOverlayItem extends OverlayItem {

    /**
     * A state list holding the rendered bitmap for every state; set by the constructor.
     */
    private StateListDrawable marker = null;
    private ValvobexUser user;
    private ViewGroup markerLayout;
    private ValvobexImageRepository imageRepository;
    /**
     * Set once the photo is found, which stops getMarker from rendering again.
     */
    private boolean hasImage = false;
    /**
     * Chooses the anchor used in getMarker: true for known users and an anonymous current user.
     */
    private boolean isKnown;

    /**
     * Constructor
     * @param point - GeoPoint that represents the location in the map
     * @param imageRepository - ValvobexImageRepository where map user images are stored
     * @param user - ValvobexUser user 
     * @param layout - user's default profile layout
     */
    public ValvobexUserOverlayItem(GeoPoint point, ValvobexImageRepository imageRepository, ValvobexUser user, ViewGroup layout) {
        // The title and snippet are empty; the marker bitmap carries the name.
        super(point, "", "");
        markerLayout = layout;
        this.user = user;
        this.imageRepository = imageRepository;
        // Rendering happens here, so the shared layout is filled and captured before the next item
        // uses it.
        marker = generateStateListDrawable();
    }

    /**
     * Converts the default user profile layout to a standard overlay display item.
     * The information displayed depends on the following factors:
     * In case of known user, the name and picture will be displayed.
     * In case of anonymous user, the marker will display the radar layout.
     */
    public Drawable generateMarker() {
    	if (markerLayout != null) {
    		// Three cases: a non-anonymous user gets name and photo, an anonymous current user
    		// gets the self-anonymous view, and any other anonymous user gets only the anonymous
    		// view with the background hidden.
    		if (!user.isAnonymous()) { 
        		markerLayout.findViewById(ValvobexResources.getResourceId("id/valvobexRadarItemBg")).setVisibility(View.VISIBLE);
    			markerLayout.findViewById(ValvobexResources.getResourceId("id/valvobexRadarItemKnownUser")).setVisibility(View.VISIBLE);
    			markerLayout.findViewById(ValvobexResources.getResourceId("id/valvobexRadarItemSelfAnonymous")).setVisibility(View.GONE);
    			markerLayout.findViewById(ValvobexResources.getResourceId("id/valvobexRadarItemAnonymous")).setVisibility(View.GONE);
    			
    			TextView textView = (TextView) markerLayout.findViewById(ValvobexResources.getResourceId("id/valvobexRadarItemUserName"));
        		textView.setText(ValvobexDisplayUtils.getDisplayName(user));
        		ImageView imageView = (ImageView) markerLayout.findViewById(ValvobexResources.getResourceId("id/valvobexRadarItemUserImage"));
        		// When the photo is not loaded yet, a placeholder is shown and hasImage stays
        		// false, so getMarker renders again later.
        		Bitmap bitmap = imageRepository.getImage(user.photoUrl);
        		if (bitmap != null) {
        			imageView.setImageBitmap(bitmap);
        			hasImage = true;
        		}
        		else {
        			imageView.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_user_empty"));
        		}
        		isKnown = true;
        	}
    		else if (user.isMe()) {
        		markerLayout.findViewById(ValvobexResources.getResourceId("id/valvobexRadarItemBg")).setVisibility(View.VISIBLE);
    			markerLayout.findViewById(ValvobexResources.getResourceId("id/valvobexRadarItemKnownUser")).setVisibility(View.GONE);
    			markerLayout.findViewById(ValvobexResources.getResourceId("id/valvobexRadarItemSelfAnonymous")).setVisibility(View.VISIBLE);
    			markerLayout.findViewById(ValvobexResources.getResourceId("id/valvobexRadarItemAnonymous")).setVisibility(View.GONE);
    			isKnown = true;
    		}
    		else {
        		markerLayout.findViewById(ValvobexResources.getResourceId("id/valvobexRadarItemBg")).setVisibility(View.GONE);
    			markerLayout.findViewById(ValvobexResources.getResourceId("id/valvobexRadarItemKnownUser")).setVisibility(View.GONE);
    			markerLayout.findViewById(ValvobexResources.getResourceId("id/valvobexRadarItemSelfAnonymous")).setVisibility(View.GONE);
    			markerLayout.findViewById(ValvobexResources.getResourceId("id/valvobexRadarItemAnonymous")).setVisibility(View.VISIBLE);
    			isKnown = false;
    		}

    		markerLayout.setDrawingCacheEnabled(true);

    		markerLayout.setLayoutParams(new ViewGroup.LayoutParams(
    				ViewGroup.LayoutParams.WRAP_CONTENT,
    				ViewGroup.LayoutParams.WRAP_CONTENT));

    		// Unspecified measure specs let the layout take its natural size, and layout then
    		// fixes it at that size before the cache is built.
    		markerLayout.measure(
    				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
    				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

    		markerLayout.layout(0, 0, 
    				markerLayout.getMeasuredWidth(),
    				markerLayout.getMeasuredHeight());

    		markerLayout.buildDrawingCache(true);

    		if (markerLayout.getDrawingCache() != null) {
    			// The cache is copied into its own bitmap before caching is turned off, which
    			// releases the cache for the next item.
    			Bitmap bitmap = Bitmap.createBitmap(markerLayout.getDrawingCache());
    			if (bitmap != null) {
    				markerLayout.setDrawingCacheEnabled(false);
    				Drawable drawable = new BitmapDrawable(bitmap);
    				return drawable;
    			}
    		}
    		else {
    			ValvobexLogger.d("UserOverlayItem getDrawingCache is null");
    		}
    	}
        // null is returned when no layout was given or the drawing cache could not be built.
        ValvobexLogger.d("UserOverlayItem returning null");
        return null;
    }

    @Override
    public StateListDrawable getMarker(int stateBitset) {
    	StateListDrawable drawable = null;
        if (marker != null) {
            // Until the photo is found, each call renders a new marker, so a freshly fetched image
            // appears on the next draw.
            if (!hasImage) {
                marker = generateStateListDrawable();
            }
            if (isKnown) {
            	// Example: a width of 80 and a height of 100 give bounds of (-40, -100, 40, 0),
            	// which puts the point at the bottom centre.
            	marker.setBounds(-marker.getIntrinsicWidth()/2, -marker.getIntrinsicHeight(), marker.getIntrinsicWidth()/2, 0);  
            }
            else {
                // Example: a width of 90 and a height of 100 give bounds of (-30, -100, 60, 0),
                // which puts the point one third from the left edge; integer division rounds down.
                marker.setBounds(-(marker.getIntrinsicWidth()/3), -marker.getIntrinsicHeight(), marker.getIntrinsicWidth()*2/3, 0);
            }
            drawable = marker;
        }
        return drawable;
    }

    private StateListDrawable generateStateListDrawable() {
        StateListDrawable stateListDrawable = new StateListDrawable();
        // An empty state set matches every state, so pressed and focused markers look the same.
        stateListDrawable.addState(new int[]{}, generateMarker());
        return stateListDrawable;
    }

    /**
     * The radar activity uses this as the overlay's default marker; it is the same state list the
     * item draws.
     */
    public Drawable getDefaultMarker() {
        if(marker == null) {
            marker = generateStateListDrawable();
        }
        return marker;
    }

    /**
     * Gets the user matching the marker on the map.
     * @return the user
     */
    public ValvobexUser getUser() {
        return user;
    }
}
