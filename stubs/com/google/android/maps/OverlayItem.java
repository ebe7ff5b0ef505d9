/*
 * Stand-in for Google Maps v1 (served nowhere): one marker at a point.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem
{
	protected final GeoPoint mPoint;

	public OverlayItem(GeoPoint point, String title, String snippet)
	{
		mPoint = point;
	}

	public GeoPoint getPoint()
	{
		return mPoint;
	}

	/**
	 * Null means the overlay's default marker.
	 */
	public Drawable getMarker(int stateBitset)
	{
		return null;
	}
}
