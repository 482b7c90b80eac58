// Part of the stand-in for Google Play services' maps API: what MapFragment and SupportMapFragment share, the
// stand-in renderer of GoogleMap they show and the OnMapReadyCallbacks waiting for it.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

final class MapOfFragment {
	private GoogleMap map;
	private final List<OnMapReadyCallback> callbacks = new ArrayList<OnMapReadyCallback>();

	View createView(Context context) {
		map = new GoogleMap(context);
		deliver();
		return map.view;
	}

	void getMapAsync(OnMapReadyCallback callback) {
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
