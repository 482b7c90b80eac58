// Stand-in for CameraView 2.x (com.otaliastudios.cameraview.controls.Mode); the stand-in camera takes pictures.
package com.otaliastudios.cameraview.controls;

public enum Mode {
	PICTURE
}
