// Stand-in for Google Play services' maps API (com.google.android.gms.maps.OnMapReadyCallback), which cannot
// run here: a plain renderer of the camera and markers, with no map tiles.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
