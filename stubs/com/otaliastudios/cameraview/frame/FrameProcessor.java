// Stand-in for CameraView 2.x (com.otaliastudios.cameraview.frame.FrameProcessor), which cannot run here:
// called on a worker thread with each preview frame of the stand-in camera.
package com.otaliastudios.cameraview.frame;

public interface FrameProcessor {
	void process(Frame frame);
}
