// Stand-in for Google Play services' maps API (com.google.android.gms.maps.MapFragment), which cannot run
// here: a framework Fragment whose view is the stand-in renderer of GoogleMap.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
	private final MapOfFragment map = new MapOfFragment();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return map.createView(getActivity());
	}

	/** The callback runs on the main thread once the map's view exists. */
	public void getMapAsync(OnMapReadyCallback callback) {
		map.getMapAsync(callback);
	}
}
