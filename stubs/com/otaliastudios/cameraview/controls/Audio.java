// Stand-in for CameraView 2.x (com.otaliastudios.cameraview.controls.Audio); the stand-in camera records no
// sound either way.
package com.otaliastudios.cameraview.controls;

public enum Audio {
	OFF
}
