// Stand-in for CameraView 2.x (com.otaliastudios.cameraview.CameraListener), which cannot run here.
package com.otaliastudios.cameraview;

public abstract class CameraListener {
	public void onPictureTaken(PictureResult result) {
	}
}
