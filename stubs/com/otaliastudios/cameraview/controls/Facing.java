// Stand-in for CameraView 2.x (com.otaliastudios.cameraview.controls.Facing); the stand-in camera shows the
// same placeholder image whichever way it faces.
package com.otaliastudios.cameraview.controls;

public enum Facing {
	FRONT
}
