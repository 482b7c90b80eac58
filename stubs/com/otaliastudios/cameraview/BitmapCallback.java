// Stand-in for CameraView 2.x (com.otaliastudios.cameraview.BitmapCallback), which cannot run here.
package com.otaliastudios.cameraview;

import android.graphics.Bitmap;

public interface BitmapCallback {
	void onBitmapReady(Bitmap bitmap);
}
