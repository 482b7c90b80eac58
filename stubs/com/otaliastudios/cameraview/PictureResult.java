// Stand-in for CameraView 2.x (com.otaliastudios.cameraview.PictureResult), which cannot run here: a picture
// of the stand-in camera (its placeholder image).
package com.otaliastudios.cameraview;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

public class PictureResult {
	private final Bitmap picture;

	PictureResult(Bitmap picture) {
		this.picture = picture;
	}

	/** Hands a copy of the picture to the callback on the main thread. */
	public void toBitmap(final BitmapCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onBitmapReady(picture.copy(Bitmap.Config.ARGB_8888, true));
			}
		});
	}
}
