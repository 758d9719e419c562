/*
 * Stand-in for the map SDK's DistanceUtil (stubs/): the great-circle distance.
 */
package com.baidu.mapapi.utils;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class DistanceUtil {
	private static final double EARTH_RADIUS_METRES = 6371000;

	/** The great-circle (haversine) distance between two points, in metres. */
	public static double getDistance(GeoPoint from, GeoPoint to) {
		double lat1 = Math.toRadians(from.getLatitudeE6() / 1e6);
		double lat2 = Math.toRadians(to.getLatitudeE6() / 1e6);
		double dLng = Math.toRadians((to.getLongitudeE6() - from.getLongitudeE6()) / 1e6);
		double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * EARTH_RADIUS_METRES * Math.asin(Math.sqrt(h));
	}
}
