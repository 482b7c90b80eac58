// Stand-in for Firebase ML Kit (com.google.firebase.ml.vision.common.FirebaseVisionImage), which is not served
// here: an image for the detector, from a bitmap or from an NV21 camera frame (turned upright; in grey from
// its brightness plane where the frame's JPEG does not decode).
package com.google.firebase.ml.vision.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class FirebaseVisionImage {
	private final Bitmap bitmap;

	private FirebaseVisionImage(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public static FirebaseVisionImage fromBitmap(Bitmap bitmap) {
		return new FirebaseVisionImage(bitmap);
	}

	public static FirebaseVisionImage fromByteBuffer(ByteBuffer byteBuffer, FirebaseVisionImageMetadata metadata) {
		byte[] data = new byte[byteBuffer.remaining()];
		byteBuffer.get(data);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		new YuvImage(data, metadata.format, metadata.width, metadata.height, null)
				.compressToJpeg(new Rect(0, 0, metadata.width, metadata.height), 90, jpeg);
		Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
		if (bitmap == null) { // not decoded (as under native graphics): the frame's brightness (Y) plane, in grey
			int[] grey = new int[metadata.width * metadata.height];
			for (int i = 0; i < grey.length && i < data.length; i++)
				grey[i] = 0xff000000 | (data[i] & 0xff) * 0x010101;
			bitmap = Bitmap.createBitmap(grey, metadata.width, metadata.height, Bitmap.Config.ARGB_8888);
		}
		if (bitmap != null && metadata.rotation != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(90 * metadata.rotation);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		return new FirebaseVisionImage(bitmap);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
