/*
 * Stand-in for the map SDK's PopupOverlay (stubs/): one bitmap shown above a point of the map; a
 * tap on it calls the listener.
 */
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class PopupOverlay {
	private final MapView mapView;
	private final PopupClickListener listener;
	private Bitmap bitmap;
	private GeoPoint point;
	private int yOffset;

	public PopupOverlay(MapView mapView, PopupClickListener listener) {
		this.mapView = mapView;
		this.listener = listener;
	}

	/** Shows the bitmap with its bottom centre yOffset pixels above the point. */
	public void showPopup(Bitmap bitmap, GeoPoint point, int yOffset) {
		this.bitmap = bitmap;
		this.point = point;
		this.yOffset = yOffset;
		mapView.popup = this;
		mapView.invalidate();
	}

	public void hidePop() {
		if (mapView.popup == this)
			mapView.popup = null;
		mapView.invalidate();
	}

	Rect bounds() {
		Point p = mapView.getProjection().toPixels(point, null);
		int left = p.x - bitmap.getWidth() / 2;
		int bottom = p.y - yOffset;
		return new Rect(left, bottom - bitmap.getHeight(), left + bitmap.getWidth(), bottom);
	}

	boolean onTap(int x, int y) {
		if (!bounds().contains(x, y))
			return false;
		listener.onClickedPopup(0);
		return true;
	}

	void draw(Canvas canvas) {
		canvas.drawBitmap(bitmap, null, bounds(), null);
	}
}
