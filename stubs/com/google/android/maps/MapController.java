/*
 * Stand-in for Google Maps v1 (served nowhere): moves and zooms its MapView.
 */
package com.google.android.maps;

public class MapController
{
	private final MapView mapView;

	MapController(MapView mapView)
	{
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point)
	{
		mapView.setCenter(point);
	}

	public int setZoom(int zoomLevel)
	{
		return mapView.setZoom(zoomLevel);
	}
}
