// Stand-in for Google Play services' maps API (com.google.android.gms.maps.model.BitmapDescriptorFactory),
// which cannot run here: makes marker icons for the stand-in renderer.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
	private BitmapDescriptorFactory() {
	}

	/** Copies the bitmap, as callers recycle theirs right after. */
	public static BitmapDescriptor fromBitmap(Bitmap image) {
		return new BitmapDescriptor(image.copy(Bitmap.Config.ARGB_8888, false), 0);
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(null, resourceId);
	}
}
