/*
 * Holds the map markers for one user and opens that user's profile when a marker is tapped. The
 * radar activity creates one overlay per user and adds a single item to it. Each add or clear
 * calls populate, so the base class re-reads size and createItem. Taps on anonymous users other
 * than the current user are ignored; any other tap starts the profile screen for a result that the
 * radar activity handles.
 */
package com.valvobex.features.radar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.valvobex.api.ValvobexUser;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.profile.ValvobexProfileActivity;

import java.util.ArrayList;
import java.util.List;

public class ValvobexItemizedOverlay extends ItemizedOverlay<ValvobexUserOverlayItem> {

    private List<ValvobexUserOverlayItem> overlays = new ArrayList<ValvobexUserOverlayItem>();
    private Activity activity;

    public ValvobexItemizedOverlay(Drawable defaultMarker, Activity activity) {
        // boundCenterBottom sets the default marker's bounds so that its bottom centre sits on the
        // item's point.
        super(boundCenterBottom(defaultMarker));
        this.activity = activity;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView,
            boolean shadow) {
        // The shadow argument is ignored and false is always passed, so the marker is never drawn
        // as a shadow.
        super.draw(canvas, mapView, false);
    }

    @Override
    protected ValvobexUserOverlayItem createItem(int i) {
        return overlays.get(i);
    }

    public void addOverlay(ValvobexUserOverlayItem overlay) {
        overlays.add(overlay);

        // populate must follow every change to the list so that the base class re-reads size and
        // createItem; without it, drawing and taps would use the old item set.
        populate();
    }

    /**
     * Removes all user overlay items.
     */
    public void clear() {
        overlays.clear();
        populate();
    }

    @Override
    protected boolean onTap(final int index) {
        // The index comes from the base class and matches the list position, because createItem
        // returns overlays.get(i).
        ValvobexUserOverlayItem item = overlays.get(index);
        ValvobexUser user = item.getUser();
        if (user.isAnonymous() && !user.isMe()) {
            // Returning false leaves the tap unhandled, so other overlays may still receive it.
            return false;
        } else {
        	Intent intent = new Intent(activity,
                    ValvobexProfileActivity.class);
            intent.putExtra("user", user);
            // The general code is the one onActivityResult in the radar activity checks.
            activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
        }
        return true;
    }

    @Override
    public int size() {
        return overlays.size();
    }

}
