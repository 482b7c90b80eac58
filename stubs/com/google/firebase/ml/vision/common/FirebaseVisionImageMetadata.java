// Stand-in for Firebase ML Kit (com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata), which is
// not served here: the size, format and rotation (0-3, quarter turns) of a camera frame.
package com.google.firebase.ml.vision.common;

public class FirebaseVisionImageMetadata {
	final int width;
	final int height;
	final int format;
	final int rotation;

	private FirebaseVisionImageMetadata(int width, int height, int format, int rotation) {
		this.width = width;
		this.height = height;
		this.format = format;
		this.rotation = rotation;
	}

	public static class Builder {
		private int width;
		private int height;
		private int format;
		private int rotation;

		public Builder setWidth(int width) {
			this.width = width;
			return this;
		}

		public Builder setHeight(int height) {
			this.height = height;
			return this;
		}

		public Builder setFormat(int format) {
			this.format = format;
			return this;
		}

		public Builder setRotation(int rotation) {
			this.rotation = rotation;
			return this;
		}

		public FirebaseVisionImageMetadata build() {
			return new FirebaseVisionImageMetadata(width, height, format, rotation);
		}
	}
}
