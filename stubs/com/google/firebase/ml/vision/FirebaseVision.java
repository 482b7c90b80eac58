// Stand-in for Firebase ML Kit (com.google.firebase.ml.vision.FirebaseVision), whose on-device face detection
// is not served here.
package com.google.firebase.ml.vision;

import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetector;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetectorOptions;

public class FirebaseVision {
	private static final FirebaseVision instance = new FirebaseVision();

	public static FirebaseVision getInstance() {
		return instance;
	}

	public FirebaseVisionFaceDetector getVisionFaceDetector(FirebaseVisionFaceDetectorOptions options) {
		return new FirebaseVisionFaceDetector();
	}
}
