// Stand-in for Google Play services' maps API (com.google.android.gms.maps.CameraUpdateFactory), which cannot
// run here: camera moves for the stand-in renderer.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
	private CameraUpdateFactory() {
	}

	/** Fits the bounds into the map view, less the padding on each side. */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		return new CameraUpdate(bounds, 0, 0, padding, null, 0);
	}

	/** Fits the bounds into a view of the given size, for a map that may not be laid out yet. */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
		return new CameraUpdate(bounds, width, height, padding, null, 0);
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(null, 0, 0, 0, latLng, zoom);
	}
}
