// Stand-in for Firebase ML Kit (com.google.firebase.ml.vision.face.FirebaseVisionFace), whose face detection
// is not served here: the stand-in detector finds no face, so none is ever made.
package com.google.firebase.ml.vision.face;

import android.graphics.Rect;

public class FirebaseVisionFace {
	private final Rect boundingBox = new Rect();

	public Rect getBoundingBox() {
		return boundingBox;
	}

	public float getHeadEulerAngleY() {
		return 0f;
	}

	public float getHeadEulerAngleZ() {
		return 0f;
	}
}
