// Stand-in for Google Play services' maps API (com.google.android.gms.maps.model.MarkerOptions), which cannot
// run here: what a marker of the stand-in renderer is made from.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	LatLng position;
	BitmapDescriptor icon;
	String title;
	String snippet;
	float anchorU = 0.5f;
	float anchorV = 1.0f;

	public MarkerOptions() {
	}

	public MarkerOptions position(LatLng latlng) {
		position = latlng;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor iconDescriptor) {
		icon = iconDescriptor;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		anchorU = u;
		anchorV = v;
		return this;
	}
}
