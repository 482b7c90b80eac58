// Stand-in for Google Play services' maps API (com.google.android.gms.maps.model.BitmapDescriptor), which
// cannot run here: a marker icon, as a bitmap or a drawable resource id.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptor {
	private Bitmap bitmap;
	private final int resourceId;

	BitmapDescriptor(Bitmap bitmap, int resourceId) {
		this.bitmap = bitmap;
		this.resourceId = resourceId;
	}

	/** The icon's bitmap; a resource icon is decoded on first use. Used by the renderer. */
	public Bitmap getBitmap(Resources resources) {
		if (bitmap == null && resourceId != 0)
			bitmap = BitmapFactory.decodeResource(resources, resourceId);
		return bitmap;
	}
}
