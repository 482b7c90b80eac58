// Stand-in for CameraView 2.x (com.otaliastudios.cameraview.frame.Frame), which cannot run here: a preview
// frame of the stand-in camera (NV21 data of its placeholder image).
package com.otaliastudios.cameraview.frame;

import com.otaliastudios.cameraview.size.Size;

public class Frame {
	private final byte[] data;
	private final long time;
	private final int rotation;
	private final Size size;
	private final int format;

	public Frame(byte[] data, long time, int rotation, Size size, int format) {
		this.data = data;
		this.time = time;
		this.rotation = rotation;
		this.size = size;
		this.format = format;
	}

	public byte[] getData() {
		return data;
	}

	public long getTime() {
		return time;
	}

	public int getRotation() {
		return rotation;
	}

	public Size getSize() {
		return size;
	}

	public int getFormat() {
		return format;
	}
}
