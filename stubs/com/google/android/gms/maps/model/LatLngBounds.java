// Stand-in for Google Play services' maps API (com.google.android.gms.maps.model.LatLngBounds), which cannot
// run here: the south-west and north-east corners of a region of the stand-in renderer's map.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}
}
