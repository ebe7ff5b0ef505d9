/*
 * Shows users near the device either on a map or in a list, and fetches them again when the map is
 * panned far enough. onCreate centers the map on the last known GPS or network location, asks the
 * server for nearby users and adds the current user. Each server result passes through
 * addUserByFilter into allUsers and, through addUser, into one overlay per user kept in
 * displayedUsers. The list button switches between the map and the list, and the following and all
 * buttons set filterFollowing and call updateData, which rebuilds either the list or the map from
 * allUsers. Server callbacks and image loads post their view changes with runOnUiThread.
 */
package com.valvobex.features.radar;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexLocation;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexController;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexUserAdapter;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.service.ValvobexAgent;
import com.valvobex.utils.ValvobexImageRepository;
import com.valvobex.utils.ValvobexImageRepositoryListener;
import com.valvobex.utils.ValvobexImageUtils;
import com.valvobex.utils.ValvobexLocationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map that shows nearby users according to GPS coordinates.
 */
public class ValvobexRadarActivity extends MapActivity implements ValvobexImageRepositoryListener {

    /**
     * The MapView's own overlay list: adding an overlay here puts it on the map, and clearItems
     * empties overlays but leaves them in this list.
     */
    private List<Overlay> mapOverlays;
    private MapView mapView;
    /**
     * A single inflated layout shared by every marker item; each item fills it in and snapshots it
     * into its own bitmap before the next item reuses it.
     */
    private ViewGroup markerLayout;
    private ValvobexImageRepository imageRepository;
   
    /**
     * Location found by centerMap in onCreate, or null when none was known; onResume reuses it to
     * place the current user.
     */
    private ValvobexLocation valvobexLocation;
    
    protected ValvobexAgent valvobexAgent = new ValvobexAgent();
    /**
     * Compared with the result of ValvobexLocationUtils.calculateDistance, in whatever unit that
     * method returns.
     */
    private final Double DISTANCE_CHANGE = 0.01;
    private MapController mapController;
    
    /**
     * One overlay per user, keyed by user, so user equality decides whether addUser creates a new
     * marker or replaces the existing one.
     */
    private Map<ValvobexUser,ValvobexItemizedOverlay> displayedUsers = new HashMap<ValvobexUser,ValvobexItemizedOverlay>();
    
    protected ListView listView;
    protected ValvobexUserAdapter adapter;
    
    protected boolean isList = false;
    /**
     * When true, only favorite users are shown, plus the current user on the map.
     */
    protected boolean filterFollowing;
    	
	/**
	 * Set on any move event, then read and reset when the finger is lifted.
	 */
	protected boolean userIsPanning;
	/**
	 * Center used for the last pan-triggered request; it stays null until the first pan.
	 */
	protected GeoPoint mapCenter;
   	/**
   	 * Every user received so far, whatever the filter; updateData rebuilds either view from this
   	 * set.
   	 */
   	private Set<ValvobexUser> allUsers = new HashSet<ValvobexUser>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ValvobexResources
                .getResourceId("layout/valvobex_radar"));

        // Inflated with no parent and never attached; the items only measure it and draw it into
        // bitmaps.
        markerLayout = (ViewGroup) getLayoutInflater().inflate(
                ValvobexResources.getResourceId("layout/valvobex_radar_item"),
                null);
        
        adapter = new ValvobexUserAdapter(this);
        adapter.displayDistance(true);
        
        listView = (ListView)findViewById(ValvobexResources.getResourceId("id/valvobexRadarList"));
        listView.setAdapter(adapter);
        
        // The activity is the repository's listener, so onImageFetched runs when an image arrives.
        imageRepository = new ValvobexImageRepository(this, this);

        TextView appName = (TextView) findViewById(ValvobexResources
                .getResourceId("id/valvobexFeatureAppName"));
        appName.setText(ValvobexPreferences.instance.applicationData.appName);
        Drawable icon = ValvobexImageUtils.getAppIcon(this);
        ImageView appIcon = (ImageView) findViewById(ValvobexResources
                .getResourceId("id/valvobexFeatureAppIcon"));
        appIcon.setImageDrawable(icon);
        setCloseButton();

        // The MapView is built in code with the controller's API key and then added to the layout.
        mapView = new MapView(this, ValvobexController.instance.googleMapsApiKey);
        mapView
                .setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT));
        RelativeLayout mapViewLayout = (RelativeLayout) findViewById(ValvobexResources
                .getResourceId("id/valvobexRadarMapLayout"));
        mapViewLayout.addView(mapView);
        // A map that is not clickable ignores touches, so panning and marker taps need this.
        mapView.setClickable(true);

        mapOverlays = mapView.getOverlays();

        mapController = mapView.getController();
        
        mapView.setOnTouchListener(new View.OnTouchListener() {

        	// get the new center of the map when the user finishes to move the screen (or to zoom in or out) 

			public boolean onTouch(View v, MotionEvent event) {
				int actionId = event.getAction();
				switch(actionId) {
				case MotionEvent.ACTION_UP:
					if (userIsPanning) {
						userIsPanning = false;
	        			// call the nearby users services only if the user panned to another area
						if (mapCenter == null || ValvobexLocationUtils.calculateDistance(mapCenter, mapView.getMapCenter()) > DISTANCE_CHANGE) {
							mapCenter = mapView.getMapCenter();
							// GeoPoint stores microdegrees, so dividing by 1E6 gives degrees
							// (51500000 becomes 51.5); longitude comes first, matching
							// getNearbyUsers.
							getNearbyUsers(mapCenter.getLongitudeE6()/1E6,mapCenter.getLatitudeE6()/1E6);  
						}
					}
					break;
				case MotionEvent.ACTION_MOVE:
					userIsPanning = true;
					break;
				}
				// Returning false lets the MapView still handle the event, so dragging and zooming
				// keep working.
				return false;
			}
        	
        });
        
        
        // Center the map on the last known location and load the users around it.
        valvobexLocation = centerMap();
        // With no last known location, no first request is made and the current user is not placed
        // until a pan.
        if (valvobexLocation != null) {
                getNearbyUsers(valvobexLocation);
            	displaySelf(valvobexLocation);
        }
        
        findViewById(ValvobexResources.getResourceId("id/valvobexRadarTarget")).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Only moves the map: the returned location is discarded and no users are fetched
				// here.
				centerMap();
				
			}
		});
        

        findViewById(ValvobexResources.getResourceId("id/valvobexRadarListButton")).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				isList = !isList;
				if (isList) {
	        		findViewById(ValvobexResources.getResourceId("id/valvobexRadarMapLayout")).setVisibility(View.GONE);
	        		findViewById(ValvobexResources.getResourceId("id/valvobexRadarListLayout")).setVisibility(View.VISIBLE);
	        		// INVISIBLE hides the target button but keeps its space in the layout.
	        		findViewById(ValvobexResources.getResourceId("id/valvobexRadarTarget")).setVisibility(View.INVISIBLE);
	        		setListUsers();
					((Button) findViewById(ValvobexResources.getResourceId("id/valvobexRadarListButton"))).setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_radar_map"));
	        	}
	         	else {
	        		findViewById(ValvobexResources.getResourceId("id/valvobexRadarMapLayout")).setVisibility(View.VISIBLE);
	        		findViewById(ValvobexResources.getResourceId("id/valvobexRadarListLayout")).setVisibility(View.GONE);
	        		findViewById(ValvobexResources.getResourceId("id/valvobexRadarTarget")).setVisibility(View.VISIBLE);
	        		// Empties the list, then updateData rebuilds the map overlays from allUsers
	        		// because isList is now false.
	        		adapter.setObjects(null);
					((Button) findViewById(ValvobexResources.getResourceId("id/valvobexRadarListButton"))).setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_radar_list"));
	        		updateData();
	        	}
			}
		});
        
        
        findViewById(ValvobexResources.getResourceId("id/valvobexRadarFollowing")).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Applies the filter to whichever view is showing, map or list.
				filterFollowing = true;
				updateData();
			}
		});
        
        findViewById(ValvobexResources.getResourceId("id/valvobexRadarAll")).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				filterFollowing = false;
				updateData();
			}
		});


    }

    /**
     * Empties every user's overlay and forgets the mapping, so the next addUser for any user
     * creates a fresh overlay.
     */
    protected void clearItems() {
    	
    	// remove all existing map items
        Set<ValvobexUser> users = displayedUsers.keySet();
        for (ValvobexUser user:users) {
        	ValvobexItemizedOverlay itemizedOverlay = displayedUsers.get(user);
        	if (itemizedOverlay != null) {
        		itemizedOverlay.clear();
        		mapView.invalidate();
        	}
        }
        displayedUsers.clear();
    }
    
     /**
	 * add the current user to the map at the given location,
	 * rather than at a location from the server. 
	 * 
	 */
	private void displaySelf(ValvobexLocation valvobexLocation) {
		if (ValvobexPreferences.instance.user != null) {
			// Overwrites the stored user's location, so the marker uses the device position rather
			// than a server one.
			ValvobexPreferences.instance.user.location = valvobexLocation;
			addUser(ValvobexPreferences.instance.user);
		}
	}
	
	/**
	 * call the server to get nearby users 
	 * @param longitude - longitude of the user's current location
	 * @param latitude - latitude of the user's current location
	 */
	protected void getNearbyUsers(double longitude,double latitude) {
    	ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(new ValvobexEventListener() {

			// Builds a new listener and wrapper on each call; the loop runs through runOnUiThread
			// because it changes map overlays.
			public void gotUsers(List<ValvobexUser> users) {
				runOnUiThread(new Runnable() {
					public void run() {
						for (ValvobexUser user:users) {
							// The fresh result replaces the one recorded before, with its new
							// location and favorite flag.
							allUsers.remove(user);
							// HashSet.add keeps an element that is already present, so without the
							// remove above the old object with stale fields would stay.
							addUserByFilter(user);
						}
						mapView.invalidate();
					}
				});


			}
    	});
    	// The third argument is derived from the visible map span by getMapApproxSize.
    	protocolWrapper.getNearbyUsers(longitude, latitude,getMapApproxSize());      

	}


	/**
	 * call the server to get nearby users of the given location 
	 * @param valvobexLocation - the user's current location
	 */
	private void getNearbyUsers(ValvobexLocation valvobexLocation) {
		getNearbyUsers(valvobexLocation.longitude, valvobexLocation.latitude);
	}
	
	/**
	 * Takes the smaller span in microdegrees and divides it by 10; example: spans of 40000 and
	 * 30000 give 3000. A zero span falls back to 20000.
	 */
	private long getMapApproxSize() {
		long longitudeSpan = mapView.getLongitudeSpan();
		long latitudeSpan = mapView.getLatitudeSpan();
		long size = Math.min(longitudeSpan, latitudeSpan);
		if (size == 0) {
			size = 20000;
		}
		else {
			size = size / 10;
		}
		return size;
	}

	/**
     * Center the map on the last known GPS or network location
     */
    private ValvobexLocation centerMap() {
    	// Tries the GPS fix first, then the network fix; returns null when neither exists or no
    	// LocationManager is available.
    	ValvobexLocation valvobexLocation = null;

    	LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

    	if (locationManager != null) {
    		Location  loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    		if (loc == null) {
    			loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    		}
    		if (loc != null) {
    			// Degrees are converted to microdegrees for GeoPoint (51.5 becomes 51500000), and
    			// the cast drops any fraction.
    			int latitude = (int) (loc.getLatitude() * 1E6);
    			int longitude = (int) (loc.getLongitude() * 1E6); 
    			GeoPoint p = new GeoPoint(latitude, longitude);
    			mapController.animateTo(p);
    			mapController.setZoom(14);
    			valvobexLocation = new ValvobexLocation();
    			// The returned location keeps full-precision degrees rather than the truncated
    			// microdegrees.
    			valvobexLocation.latitude = loc.getLatitude();
    			valvobexLocation.longitude = loc.getLongitude();
    		}

    	}
		return valvobexLocation;

    }

    private void setCloseButton() {
        findViewById(ValvobexResources.getResourceId("id/valvobexClose"))
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        setResult(RESULT_OK);
                        finish();
                    }
                });
    }

    /**
     * Required by MapActivity; false because this map shows no route.
     */
    protected boolean isRouteDisplayed() {
        return false;
    }
    
    /**
     * Adds the user to the map by creating an overlay
     * @param user - the new nearby user
     */
    private void addUser(ValvobexUser user) {
        // Recorded in allUsers before the map check, so the list view sees the user even when a
        // marker already exists.
        allUsers.add(user);
    	if (!displayedUsers.containsKey(user)) {
            // user.location is dereferenced here, so a new user must arrive with a location.
            GeoPoint point = new GeoPoint(
                    (int) (user.location.latitude * 1E6),
                    (int) (user.location.longitude * 1E6));

            ValvobexUserOverlayItem overlayItem = new ValvobexUserOverlayItem(point, imageRepository, user, markerLayout);

            // The item's own state list drawable becomes the overlay's default marker.
            ValvobexItemizedOverlay itemizedOverlay = new ValvobexItemizedOverlay(overlayItem.getDefaultMarker(), this);
            itemizedOverlay.addOverlay(overlayItem);

            mapOverlays.add(itemizedOverlay);

            displayedUsers.put(user, itemizedOverlay);
        }
        else if (!user.userId.startsWith("test") && user.location != null){
        	ValvobexItemizedOverlay itemizedOverlay = displayedUsers.get(user);
        	itemizedOverlay.clear();
     		GeoPoint point = new GeoPoint(
                    (int) (user.location.latitude * 1E6),
                    (int) (user.location.longitude * 1E6));
     		ValvobexUserOverlayItem overlayItem = new ValvobexUserOverlayItem(point, imageRepository, user, markerLayout);
     		itemizedOverlay.addOverlay(overlayItem);
        }
    }

    /**
     * Updates the map, and allows users to be displayed when the images have loaded.
     */
    public void onImageFetched() {
        // The image may arrive off the UI thread; the redraw lets items still without a photo
        // render their marker again in getMarker.
        runOnUiThread(new Runnable() {
            public void run() {
                mapView.invalidate();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The general code is used when a marker tap opens a profile; an OK result from it closes
        // the radar as well.
        if (requestCode == ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Started in onStart and stopped in onStop, so the agent runs only while the activity is
        // visible.
        valvobexAgent.start(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        valvobexAgent.stop();
    }
    
    /**
     * Following mode keeps favorites only, so the current user appears only when marked favorite.
     * Otherwise anonymous users and the current user are left out; for example, a favorite
     * anonymous user is listed in following mode but not in all mode.
     */
    private void setListUsers() {
    	List<ValvobexUser> users = new ArrayList<ValvobexUser>();
    	for (ValvobexUser user:allUsers) {
    		if (filterFollowing) {
    			if (user.isFavorite) {
    				users.add(user);
    			}
    		}
    		else if (!user.isAnonymous() && !user.isMe()) {
    			users.add(user);
    		}
    	}

		adapter.setObjects(users);
		// notifyDataSetChanged makes the ListView redraw its rows from the newly set objects.
		adapter.notifyDataSetChanged();
    }
    
    private void updateData() {
    	if (isList) {
    		setListUsers();
    	}
    	else {
    		// The map is rebuilt from scratch so that users excluded by the new filter lose their
    		// markers.
    		clearItems();
    		for (ValvobexUser user:allUsers) {
     			addUserByFilter(user);
     		}		
    	}
    	mapView.invalidate();

    }
    
    private void addUserByFilter(ValvobexUser user) {
		if (filterFollowing) {
			// On the map the current user stays visible even under the following filter.
			if (user.isFavorite || user.isMe()) {
				addUser(user);
			}
		}
		else {
			addUser(user);
		}
    }
    
    // re-add the current user at the last known location when not anonymous
    protected void onResume() {
    	super.onResume();
        // Unlike displaySelf, an anonymous current user is not re-added here; after onCreate has
        // added the user, addUser takes its replace branch.
        if (ValvobexPreferences.instance.user != null && !ValvobexPreferences.instance.user.isAnonymous() && valvobexLocation != null) {
        	ValvobexPreferences.instance.user.location = valvobexLocation;
        	addUser(ValvobexPreferences.instance.user);

        }

    }
}
