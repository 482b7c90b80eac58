// Stand-in for Google Play services' maps API (com.google.android.gms.maps.SupportMapFragment), which cannot
// run here: an androidx Fragment whose view is the stand-in renderer of GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
	private GoogleMap map;
	private final List<OnMapReadyCallback> callbacks = new ArrayList<OnMapReadyCallback>();

	public static SupportMapFragment newInstance() {
		return new SupportMapFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		map = new GoogleMap(getActivity());
		deliver();
		return map.view;
	}

	/** The callback runs on the main thread once the map's view exists. */
	public void getMapAsync(OnMapReadyCallback callback) {
		callbacks.add(callback);
		if (map != null)
			deliver();
	}

	private void deliver() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				while (!callbacks.isEmpty())
					callbacks.remove(0).onMapReady(map);
			}
		});
	}
}
