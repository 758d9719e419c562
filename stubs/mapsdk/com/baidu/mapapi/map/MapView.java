/*
 * Stand-in for the map SDK's MapView (stubs/). It draws no map tiles: a plain View with a centre
 * point, a linear projection around it, its overlays' markers and the popup. A tap goes to the
 * popup first, then to the overlays.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	/** Millionths of a degree per pixel. */
	private static final int E6_PER_PIXEL = 10;

	private GeoPoint center = new GeoPoint(0, 0);
	private final List<ItemizedOverlay<?>> overlays = new ArrayList<ItemizedOverlay<?>>();
	PopupOverlay popup;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public List<ItemizedOverlay<?>> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return new Projection();
	}

	public MapController getController() {
		return new MapController();
	}

	/** Maps points to pixels around the centre of the view, and back. */
	public class Projection {
		public Point toPixels(GeoPoint point, Point out) {
			if (out == null)
				out = new Point();
			// The scale is fixed and linear in both axes, unlike the map SDK's MapView, whose
			// projection follows its zoom level.
			out.x = getWidth() / 2 + (point.getLongitudeE6() - center.getLongitudeE6()) / E6_PER_PIXEL;
			out.y = getHeight() / 2 - (point.getLatitudeE6() - center.getLatitudeE6()) / E6_PER_PIXEL;
			return out;
		}

		public GeoPoint fromPixels(int x, int y) {
			return new GeoPoint(center.getLatitudeE6() - (y - getHeight() / 2) * E6_PER_PIXEL,
					center.getLongitudeE6() + (x - getWidth() / 2) * E6_PER_PIXEL);
		}
	}

	public class MapController {
		/** Moves the centre of the map to the point. */
		public void animateTo(GeoPoint point) {
			// The centre jumps to the point at once, with no animation, unlike the map SDK's
			// animateTo.
			center = point;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (ItemizedOverlay<?> overlay : overlays)
			overlay.draw(canvas, this);
		if (popup != null)
			popup.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP
				&& event.getEventTime() - event.getDownTime() < ViewConfiguration.getLongPressTimeout()) {
			int x = (int) event.getX();
			int y = (int) event.getY();
			if (popup != null && popup.onTap(x, y))
				return true;
			GeoPoint point = getProjection().fromPixels(x, y);
			for (ItemizedOverlay<?> overlay : new ArrayList<ItemizedOverlay<?>>(overlays))
				overlay.onTap(point, this);
		}
		return true;
	}
}
