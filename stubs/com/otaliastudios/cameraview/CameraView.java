// Stand-in for CameraView 2.x (com.otaliastudios.cameraview.CameraView), a camera device that cannot run here:
// it shows a placeholder image, feeds it as NV21 preview frames to the frame processors (on a worker thread,
// while its lifecycle owner is resumed) and hands it as the picture to the camera listeners.
package com.otaliastudios.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.otaliastudios.cameraview.controls.Audio;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;
import com.otaliastudios.cameraview.size.Size;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Where the library opens a real camera, this stub only ever shows one fixed grey placeholder.
 * Both picture calls post that placeholder to every listener. A worker thread re-sends a fresh
 * copy of its NV21 bytes every 200 ms, so frames and pictures never change.
 */
public class CameraView extends FrameLayout {
	private static final int WIDTH = 480;
	private static final int HEIGHT = 640;
	private static final long FRAME_INTERVAL_MS = 200;

	private final Bitmap placeholder;
	private final byte[] nv21;
	private final List<CameraListener> cameraListeners = new CopyOnWriteArrayList<CameraListener>();
	private final List<FrameProcessor> frameProcessors = new CopyOnWriteArrayList<FrameProcessor>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private HandlerThread frameThread;

	public CameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
		placeholder = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(placeholder);
		canvas.drawColor(Color.rgb(96, 96, 96));
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.rgb(160, 160, 160));
		canvas.drawOval(WIDTH * 0.25f, HEIGHT * 0.2f, WIDTH * 0.75f, HEIGHT * 0.65f, paint);
		nv21 = toNv21(placeholder);
		ImageView preview = new ImageView(context);
		preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
		preview.setImageBitmap(placeholder);
		addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * This stub ignores audio, mode and facing, which the library applies to the camera.
	 */
	public void setAudio(Audio audio) {
	}

	public void setMode(Mode mode) {
	}

	public void setFacing(Facing facing) {
	}

	/** The preview runs while the owner is resumed, and stops for good when it is destroyed. */
	public void setLifecycleOwner(LifecycleOwner owner) {
		owner.getLifecycle().addObserver(new LifecycleObserver() {
			@OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
			void onResume() {
				startFrames();
			}

			@OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
			void onPause() {
				stopFrames();
			}
		});
	}

	public void addCameraListener(CameraListener cameraListener) {
		cameraListeners.add(cameraListener);
	}

	public void addFrameProcessor(FrameProcessor processor) {
		frameProcessors.add(processor);
	}

	/**
	 * Here a full picture and a snapshot give the same image; in the library the snapshot comes
	 * from the preview.
	 */
	public void takePicture() {
		deliverPicture();
	}

	public void takePictureSnapshot() {
		deliverPicture();
	}

	private void deliverPicture() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (CameraListener listener : cameraListeners)
					listener.onPictureTaken(new PictureResult(placeholder));
			}
		});
	}

	private synchronized void startFrames() {
		if (frameThread != null)
			return;
		frameThread = new HandlerThread("CameraViewFrames");
		frameThread.start();
		final Handler frameHandler = new Handler(frameThread.getLooper());
		frameHandler.post(new Runnable() {
			@Override
			public void run() {
				// Rotation is always 0 and the size is fixed here, where the library's frames
				// report the camera's own size and rotation.
				Frame frame = new Frame(nv21.clone(), SystemClock.elapsedRealtime(), 0, new Size(WIDTH, HEIGHT), ImageFormat.NV21);
				for (FrameProcessor processor : frameProcessors)
					processor.process(frame);
				frameHandler.postDelayed(this, FRAME_INTERVAL_MS);
			}
		});
	}

	private synchronized void stopFrames() {
		if (frameThread != null) {
			frameThread.quit();
			frameThread = null;
		}
	}

	/** NV21: the full-size Y plane, then interleaved V and U samples for each 2x2 block. */
	private static byte[] toNv21(Bitmap bitmap) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] argb = new int[w * h];
		bitmap.getPixels(argb, 0, w, 0, 0, w, h);
		byte[] out = new byte[w * h * 3 / 2];
		int uv = w * h;
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				int c = argb[j * w + i];
				int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
				out[j * w + i] = (byte) Math.max(0, Math.min(255, (int) (0.299 * r + 0.587 * g + 0.114 * b)));
				if (j % 2 == 0 && i % 2 == 0) {
					out[uv++] = (byte) Math.max(0, Math.min(255, (int) (0.5 * r - 0.4187 * g - 0.0813 * b + 128)));
					out[uv++] = (byte) Math.max(0, Math.min(255, (int) (-0.1687 * r - 0.3313 * g + 0.5 * b + 128)));
				}
			}
		}
		return out;
	}
}
