// Stand-in for Firebase ML Kit (com.google.firebase.ml.vision.face.FirebaseVisionFaceDetector), whose
// on-device face detection model is not served here: every detection fails, as ML Kit's does while its model
// is unavailable.
package com.google.firebase.ml.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.io.Closeable;
import java.util.List;

public class FirebaseVisionFaceDetector implements Closeable {
	public Task<List<FirebaseVisionFace>> detectInImage(FirebaseVisionImage image) {
		return Tasks.forException(new Exception("The face detection model is not available."));
	}

	public void close() {
	}
}
