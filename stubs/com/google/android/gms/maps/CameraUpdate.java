// Stand-in for Google Play services' maps API (com.google.android.gms.maps.CameraUpdate), which cannot run
// here: a camera move for the stand-in renderer (GoogleMap applies it).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
	final LatLngBounds bounds;
	final int width;
	final int height;
	final int padding;
	final LatLng target;
	final float zoom;

	CameraUpdate(LatLngBounds bounds, int width, int height, int padding, LatLng target, float zoom) {
		this.bounds = bounds;
		this.width = width;
		this.height = height;
		this.padding = padding;
		this.target = target;
		this.zoom = zoom;
	}
}
