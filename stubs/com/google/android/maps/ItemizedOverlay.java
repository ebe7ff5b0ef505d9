/*
 * Stand-in for Google Maps v1 (served nowhere): a list of markers that draws them at their
 * projected points and turns a tap on one into onTap(index).
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay
{
	private final Drawable defaultMarker;
	private List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker)
	{
		this.defaultMarker = defaultMarker;
	}

	/**
	 * Bounds the drawable so that its bottom centre sits on the point.
	 */
	protected static Drawable boundCenterBottom(Drawable marker)
	{
		int width = marker.getIntrinsicWidth();
		int height = marker.getIntrinsicHeight();
		marker.setBounds(-width / 2, -height, width - width / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * Reads the items again through createItem and size.
	 */
	protected final void populate()
	{
		List<Item> newItems = new ArrayList<Item>();
		for (int i = 0; i < size(); i++)
		{
			newItems.add(createItem(i));
		}
		items = newItems;
	}

	protected boolean onTap(int index)
	{
		return false;
	}

	private Drawable markerOf(Item item)
	{
		Drawable marker = item.getMarker(0);
		return marker != null ? marker : defaultMarker;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
		for (Item item : items)
		{
			Drawable marker = markerOf(item);
			if (marker == null)
				continue;
			Point p = mapView.toPixels(item.getPoint());
			canvas.save();
			canvas.translate(p.x, p.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}

	/**
	 * The last drawn item whose marker covers the point gets the tap.
	 */
	@Override
	public boolean onTap(GeoPoint point, MapView mapView)
	{
		Point tap = mapView.toPixels(point);
		for (int i = items.size() - 1; i >= 0; i--)
		{
			Drawable marker = markerOf(items.get(i));
			if (marker == null)
				continue;
			Point p = mapView.toPixels(items.get(i).getPoint());
			Rect bounds = new Rect(marker.getBounds());
			bounds.offset(p.x, p.y);
			if (bounds.contains(tap.x, tap.y))
				return onTap(i);
		}
		return false;
	}
}
