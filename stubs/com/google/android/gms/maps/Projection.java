// Stand-in for Google Play services' maps API (com.google.android.gms.maps.Projection), which cannot run here:
// screen points of the stand-in renderer, computed from its camera (Web Mercator, 256 dp tiles at zoom 0).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
	private final double centerX;
	private final double centerY;
	private final double worldSize;
	private final int width;
	private final int height;

	/**
	 * Screen points depend only on the target, zoom, density and view size, so a camera bearing or
	 * tilt plays no part here, unlike the Google Maps projection, which follows a rotated or
	 * tilted camera.
	 */
	Projection(LatLng target, float zoom, float density, int width, int height) {
		worldSize = worldSize(zoom, density);
		centerX = x(target.longitude, worldSize);
		centerY = y(target.latitude, worldSize);
		this.width = width;
		this.height = height;
	}

	static double worldSize(float zoom, float density) {
		return 256.0 * density * Math.pow(2.0, zoom);
	}

	static double x(double longitude, double worldSize) {
		return (longitude + 180.0) / 360.0 * worldSize;
	}

	static double y(double latitude, double worldSize) {
		double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
	}

	static double longitude(double x, double worldSize) {
		return x / worldSize * 360.0 - 180.0;
	}

	static double latitude(double y, double worldSize) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize))));
	}

	public Point toScreenLocation(LatLng location) {
		return new Point((int) Math.round(x(location.longitude, worldSize) - centerX + width / 2.0),
				(int) Math.round(y(location.latitude, worldSize) - centerY + height / 2.0));
	}

	public LatLng fromScreenLocation(Point point) {
		return new LatLng(latitude(point.y - height / 2.0 + centerY, worldSize),
				longitude(point.x - width / 2.0 + centerX, worldSize));
	}

	public VisibleRegion getVisibleRegion() {
		return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)), fromScreenLocation(new Point(width, 0))));
	}
}
