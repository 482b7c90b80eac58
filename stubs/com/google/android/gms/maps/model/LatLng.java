// Stand-in for Google Play services' maps API (com.google.android.gms.maps.model.LatLng), which cannot run
// here: a point of the stand-in renderer's map; the latitude is clamped to [-90, 90], the longitude wrapped
// into [-180, 180).
package com.google.android.gms.maps.model;

public final class LatLng {
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
		this.longitude = (longitude >= -180.0 && longitude < 180.0) ? longitude : ((((longitude - 180.0) % 360.0) + 360.0) % 360.0) - 180.0;
	}
}
