/*
 * Grants location permission and sets the last known GPS location before the host starts, so the
 * radar centres on that point and asks the server for users near it. The test counts markers
 * across every overlay, taps one to open a profile, and checks the list view. It then switches
 * between the All and Following filters, pans far away to trigger a new query, and recentres the
 * map.
 */
package com.valvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.valvobex.api.ValvobexUser;
import com.valvobex.example.ValvobexExampleActivity;
import com.valvobex.features.profile.ValvobexProfileActivity;
import com.valvobex.features.radar.ValvobexRadarActivity;

import android.content.Intent;

import org.junit.Test;

/** Job 18: nearby users on the map stand-in. */
public class ValvobexRadarJobTest extends ValvobexHostCase {
	/**
	 * Coordinates in millionths of a degree, as GeoPoint takes them. The test divides them by 1E6
	 * for the location service and expects the map centre to equal this point exactly.
	 */
	private static final GeoPoint HERE = new GeoPoint(41385100, 2173400);

	/**
	 * Sums the items of every overlay, each cast to ItemizedOverlay, to get the number of markers
	 * wherever they are held.
	 */
	private static int markers(MapView map) {
		int count = 0;
		for (Overlay overlay : map.getOverlays())
			count += ((ItemizedOverlay<?>) overlay).size();
		return count;
	}

	@Test
	public void nearbyUsersOnTheMapTapListFilterPanAndRecentre() throws Exception {
		// The permission has to be granted before the host starts; without it the panel shows no
		// Radar entry, as the panel test checks.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(HERE.getLatitudeE6() / 1E6);
		location.setLongitude(HERE.getLongitudeE6() / 1E6);
		shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		ValvobexExampleActivity host = startHost();
		String far = createUser("Jordi", "Lluny");
		// This user is placed well away from the fixed location, outside the first query's range.
		call("command=update&appId=example-app&userId=" + far + "&changeNumber=0&longitude=2.107&latitude=41.6");
		// Following this neighbour is what keeps its marker under the Following filter later.
		follow(me(), "neighbour1");

		ValvobexRadarActivity radar = openEntry(host, "Radar", ValvobexRadarActivity.class);
		MapView map = (MapView) ((ViewGroup) radar.findViewById(id("id/valvobexRadarMapLayout"))).getChildAt(0);
		// Oneself, Ana (known) and an anonymous neighbour; the far user is out of range.
		waitFor(() -> markers(map) == 3);
		assertEquals(HERE, map.getMapCenter());

		// A tap on Ana's marker opens her profile.
		android.graphics.Point ana = map.toPixels(new GeoPoint(41386100, 2174400));
		touch(map, MotionEvent.ACTION_DOWN, ana.x, ana.y - 5);
		touch(map, MotionEvent.ACTION_UP, ana.x, ana.y - 5);
		Intent profile = shadowOf(radar).getNextStartedActivity();
		assertEquals(ValvobexProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("neighbour1", ((ValvobexUser) profile.getSerializableExtra("user")).userId);

		// The list shows the known users other than oneself, with their distance.
		radar.findViewById(id("id/valvobexRadarListButton")).performClick();
		ListView list = (ListView) radar.findViewById(id("id/valvobexRadarList"));
		// Of the three markers, oneself and the anonymous neighbour are left out of the list,
		// leaving one row.
		waitFor(() -> list.getChildCount() == 1);
		assertEquals("Ana Puig", text(list.getChildAt(0), "id/valvobexUserItemUserName"));
		assertEquals("Less than a mile away", text(list.getChildAt(0), "id/valvobexUserItemDistance"));
		// Tapping the list button again returns to the map for the taps below.
		radar.findViewById(id("id/valvobexRadarListButton")).performClick();

		// Following: the followed users and oneself.
		radar.findViewById(id("id/valvobexRadarFollowing")).performClick();
		// Dropping the anonymous neighbour leaves 2 of the 3 markers, and All brings back the full
		// 3.
		assertEquals(2, markers(map));
		radar.findViewById(id("id/valvobexRadarAll")).performClick();
		assertEquals(3, markers(map));

		// A pan to the far user's area asks the server again; Ana has moved there too, and a
		// filter change keeps her new place.
		call("command=update&appId=example-app&userId=neighbour1&changeNumber=0&longitude=2.11&latitude=41.602");
		touch(map, MotionEvent.ACTION_DOWN, 100, 100);
		// After this drag four markers are expected. The drag must not be taken as a marker tap,
		// so no activity may have been started.
		touch(map, MotionEvent.ACTION_MOVE, 100 + 774, 100 + 2504);
		touch(map, MotionEvent.ACTION_UP, 100 + 774, 100 + 2504);
		waitFor(() -> markers(map) == 4);
		assertNull(shadowOf(radar).getNextStartedActivity());
		// Switching filters away and back rebuilds the markers. The tap at the new point checks
		// that the followed user keeps the position from the latest query.
		radar.findViewById(id("id/valvobexRadarFollowing")).performClick();
		radar.findViewById(id("id/valvobexRadarAll")).performClick();
		ana = map.toPixels(new GeoPoint(41602000, 2110000));
		touch(map, MotionEvent.ACTION_DOWN, ana.x, ana.y - 5);
		touch(map, MotionEvent.ACTION_UP, ana.x, ana.y - 5);
		assertEquals("neighbour1", ((ValvobexUser) shadowOf(radar).getNextStartedActivity().getSerializableExtra("user")).userId);

		// The target button recentres the map on the fixed location.
		radar.findViewById(id("id/valvobexRadarTarget")).performClick();
		assertEquals(HERE, map.getMapCenter());
	}
}
