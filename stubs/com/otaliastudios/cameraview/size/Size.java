// Stand-in for CameraView 2.x (com.otaliastudios.cameraview.size.Size), which cannot run here: a frame size.
package com.otaliastudios.cameraview.size;

public class Size {
	private final int width;
	private final int height;

	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
