/*
 * Stand-in for Google Maps v1 (served nowhere): a plain renderer with no map tiles. It keeps a
 * centre and zoom, draws its overlays at projected points, pans on a drag and hands a tap to the
 * overlays. The scale is the tiled map's at the equator: 256 pixels for 360 degrees at zoom 0.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View
{
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = 1;
	private float lastX, lastY, downX, downY;
	private boolean dragged;

	public MapView(Context context, String apiKey)
	{
		super(context);
		setBackgroundColor(Color.rgb(170, 211, 223));
	}

	public List<Overlay> getOverlays()
	{
		return overlays;
	}

	public MapController getController()
	{
		return controller;
	}

	public GeoPoint getMapCenter()
	{
		return center;
	}

	void setCenter(GeoPoint point)
	{
		center = point;
		invalidate();
	}

	int setZoom(int zoomLevel)
	{
		zoom = Math.max(1, Math.min(21, zoomLevel));
		invalidate();
		return zoom;
	}

	/** Microdegrees per pixel. */
	private double scale()
	{
		return 360e6 / (256 * Math.pow(2, zoom));
	}

	public int getLongitudeSpan()
	{
		return (int) (getWidth() * scale());
	}

	public int getLatitudeSpan()
	{
		return (int) (getHeight() * scale());
	}

	/**
	 * Maps v1's MapView has no toPixels of its own: it converts through getProjection() and its
	 * Projection. This class converts by itself, and latitude scales linearly instead of by the
	 * real map's Mercator projection, so points far from the equator are placed differently.
	 */
	public Point toPixels(GeoPoint point)
	{
		return new Point((int) Math.round(getWidth() / 2.0 + (point.getLongitudeE6() - center.getLongitudeE6()) / scale()),
				(int) Math.round(getHeight() / 2.0 - (point.getLatitudeE6() - center.getLatitudeE6()) / scale()));
	}

	public GeoPoint fromPixels(int x, int y)
	{
		return new GeoPoint((int) (center.getLatitudeE6() - (y - getHeight() / 2.0) * scale()),
				(int) (center.getLongitudeE6() + (x - getWidth() / 2.0) * scale()));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		for (Overlay overlay : new ArrayList<Overlay>(overlays))
		{
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			downX = lastX = event.getX();
			downY = lastY = event.getY();
			dragged = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			GeoPoint moved = fromPixels((int) (getWidth() / 2.0 - (event.getX() - lastX)), (int) (getHeight() / 2.0 - (event.getY() - lastY)));
			setCenter(moved);
			lastX = event.getX();
			lastY = event.getY();
			if (Math.abs(lastX - downX) > 10 || Math.abs(lastY - downY) > 10)
				dragged = true;
			return true;
		case MotionEvent.ACTION_UP:
			if (!dragged)
			{
				GeoPoint tapped = fromPixels((int) event.getX(), (int) event.getY());
				for (int i = overlays.size() - 1; i >= 0; i--)
				{
					if (overlays.get(i).onTap(tapped, this))
						break;
				}
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
