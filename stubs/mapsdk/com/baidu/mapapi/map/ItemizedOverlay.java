/*
 * Stand-in for the map SDK's ItemizedOverlay (stubs/): items drawn with their markers centred on
 * their points; a tap on a marker calls onTap(index).
 */
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class ItemizedOverlay<T extends OverlayItem> {
	/** The size of a marker that has no size of its own, in pixels. */
	private static final int MARKER_SIZE = 32;

	private final Drawable defaultMarker;
	private final List<T> items = new ArrayList<T>();

	public ItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		this.defaultMarker = defaultMarker;
	}

	public void addItem(T item) {
		items.add(item);
	}

	public void removeAll() {
		items.clear();
	}

	public T getItem(int index) {
		return items.get(index);
	}

	public int size() {
		return items.size();
	}

	protected boolean onTap(int index) {
		return false;
	}

	/** Finds the topmost item whose marker covers the point and calls onTap(index). */
	public boolean onTap(GeoPoint point, MapView mapView) {
		Point tapped = mapView.getProjection().toPixels(point, null);
		for (int i = items.size() - 1; i >= 0; i--)
			if (markerBounds(items.get(i), mapView).contains(tapped.x, tapped.y))
				return onTap(i);
		return false;
	}

	void draw(Canvas canvas, MapView mapView) {
		for (T item : items) {
			Drawable marker = markerOf(item);
			marker.setBounds(markerBounds(item, mapView));
			marker.draw(canvas);
		}
	}

	private Drawable markerOf(T item) {
		return item.marker != null ? item.marker : defaultMarker;
	}

	private Rect markerBounds(T item, MapView mapView) {
		Drawable marker = markerOf(item);
		int width = marker.getIntrinsicWidth() > 0 ? marker.getIntrinsicWidth() : MARKER_SIZE;
		int height = marker.getIntrinsicHeight() > 0 ? marker.getIntrinsicHeight() : MARKER_SIZE;
		Point p = mapView.getProjection().toPixels(item.getPoint(), null);
		return new Rect(p.x - width / 2, p.y - height / 2, p.x - width / 2 + width, p.y - height / 2 + height);
	}
}
