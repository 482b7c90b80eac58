// Stand-in for Firebase ML Kit (com.google.firebase.ml.vision.face.FirebaseVisionFaceDetectorOptions), whose
// face detection is not served here; the stand-in detector takes the options and ignores them.
package com.google.firebase.ml.vision.face;

public class FirebaseVisionFaceDetectorOptions {
	private FirebaseVisionFaceDetectorOptions() {
	}

	public static class Builder {
		public Builder setPerformanceMode(int performanceMode) {
			return this;
		}

		public Builder setLandmarkMode(int landmarkMode) {
			return this;
		}

		public FirebaseVisionFaceDetectorOptions build() {
			return new FirebaseVisionFaceDetectorOptions();
		}
	}
}
