// Stand-in for Google Play services' maps API (com.google.android.gms.maps.OnMapReadyCallback), which cannot
// run here: told when the map fragment's stand-in renderer (camera and markers, no map tiles) exists.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
