/*
 * Checks location permissions, reads the device's last known position, measures great-circle
 * distance between two map points and labels a distance in miles.
 */
package com.valvobex.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.maps.GeoPoint;
import com.valvobex.api.ValvobexLocation;
import com.valvobex.general.ValvobexPreferences;

public class ValvobexLocationUtils {
	private static final double EARTH_RADIUS = 6371; // km
	
	public static boolean hasLocationPermissions(Context context) {
	    // Either fine or coarse permission alone is enough for true.
	    int res = context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);
	    boolean hasFineLocationPermission = (res == PackageManager.PERMISSION_GRANTED);
	    res = context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION);
	    boolean hasCoarseLocationPermission = (res == PackageManager.PERMISSION_GRANTED);
	    return (hasFineLocationPermission || hasCoarseLocationPermission);
	}

	public static ValvobexLocation getCurrentLocation(Context context) {
		ValvobexLocation ret = null;
		// Gated by the stored preference flag, not a live permission check; the GPS fix is
		// preferred with network as fallback, and null results when the flag is off, no manager
		// exists or no fix exists.
		if (ValvobexPreferences.instance.hasLocationPermissions) {
			LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			if (locationManager != null) {
				Location lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (lastLocation == null) {
					lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
				if (lastLocation != null) {
					ret = new ValvobexLocation();
					ret.latitude = lastLocation.getLatitude();
					ret.longitude = lastLocation.getLongitude();
				}
			}
		}
		return ret; 
	}

	public static double calculateDistance(GeoPoint startP, GeoPoint endP) {
		if (startP == null || endP == null) return 0;
 
		// GeoPoint holds microdegrees, so dividing by 1E6 gives degrees for the haversine formula;
		// a null point gives 0.
		double lat1 = startP.getLatitudeE6() / 1E6;
		double lat2 = endP.getLatitudeE6() / 1E6;
		double lon1 = startP.getLongitudeE6() / 1E6;
		double lon2 = endP.getLongitudeE6() / 1E6;

		double dLat = Math.toRadians(lat2-lat1);
		double dLon = Math.toRadians(lon2-lon1);

		double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
				Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
				Math.sin(dLon/2) * Math.sin(dLon/2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
		// With the 6371 km radius, points one degree of latitude apart on a meridian come out
		// about 111.2 km.
		double d = EARTH_RADIUS * c;
		return d; // en km
}
	
	public static String getDistanceString(double distance) {
		// passem a milles
		distance = distance/1.6;
		double miles;
		String mileLabel;
		
		if (distance < 1000) {
			mileLabel = String.format("Less than a mile away");
		} else {
			miles = distance / 1000;
			mileLabel = String.format("%.1f", miles);
			if (mileLabel.endsWith(".0")) {
				mileLabel = String.format("%d", (int)miles);
			}
			mileLabel += "mi. away";
		}
		return mileLabel;
	}
}
