// Stand-in for Google Play services' maps API (com.google.android.gms.maps.model.VisibleRegion), which cannot
// run here: the region the stand-in camera shows, computed from the camera.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}
}
