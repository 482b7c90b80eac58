// Stand-in for Google Play services' maps API (com.google.android.gms.maps.MapsInitializer), which cannot run
// here: the stand-in renderer needs no set-up.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
	private MapsInitializer() {
	}

	public static void initialize(Context context) {
	}
}
