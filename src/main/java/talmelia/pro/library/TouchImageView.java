/*
 * Pinch-zoom and one-finger panning for an image, done by editing its own Matrix and setting it as
 * the image matrix. fitImage resets the picture to zoom 1 whenever the bitmap or the view size
 * changes. The scale listener and the drag in onTouchEvent both change the matrix and then call
 * keepInView, which shifts it back so no gap shows. zoom holds the scale relative to the fitted
 * size, clamped between 1 and maxZoom.
 */
package talmelia.pro.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose picture is pinched to zoom, from the whole picture fitted in the view (zoom
 * 1) up to setMaxZoom, and dragged with one finger while it is larger than the view.
 */
public class TouchImageView extends ImageView {

	/**
	 * The one matrix shared by fitImage, the pinch listener and the drag, so each gesture builds
	 * on the last.
	 */
	private Matrix matrix = new Matrix();
	/**
	 * zoom is relative to the fitted picture, so 1 means the whole picture is in view.
	 */
	private float zoom = 1f, maxZoom = 3f;
	private PointF last = new PointF();
	private ScaleGestureDetector scaleDetector;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// The MATRIX scale type is needed for setImageMatrix to position the picture at all.
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The product is clamped between 1 and maxZoom, and only the clamped change is
				// applied. For example, zoom 2.5 with a scale factor of 1.5 gives 3.75, which is
				// clamped to 3, so the applied factor is 3 / 2.5 = 1.2.
				float newZoom = Math.max(1f, Math.min(maxZoom, zoom * detector.getScaleFactor()));
				float factor = newZoom / zoom;
				zoom = newZoom;
				// Scaling about the focus point keeps the spot between the fingers still.
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				keepInView();
				return true;
			}
		});
	}

	public void setMaxZoom(float maxZoom) {
		// Applies from the next pinch, whose clamp pulls any larger current zoom down to the new
		// limit.
		this.maxZoom = maxZoom;
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	// Zoom 1: the whole picture, centred.
	private void fitImage() {
		Drawable d = getDrawable();
		// zoom is reset even when the picture cannot be fitted yet. onSizeChanged calls this again
		// once the view has a size.
		zoom = 1f;
		if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
			return;
		float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
		// For example, an 800x600 picture in a 400x400 view scales by min(0.5, 0.667) = 0.5 to
		// 400x300, then moves down by (400 - 300) / 2 = 50.
		float scale = Math.min(getWidth() / dw, getHeight() / dh);
		matrix.setScale(scale, scale);
		matrix.postTranslate((getWidth() - dw * scale) / 2, (getHeight() - dh * scale) / 2);
		setImageMatrix(matrix);
	}

	// A side shorter than the view stays centred; a longer one leaves no gap at its edges.
	private void keepInView() {
		Drawable d = getDrawable();
		if (d == null)
			return;
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(r);
		float dx = 0, dy = 0;
		// For example, in a 400-wide view a 300-wide picture at left 10 moves by 50 - 10 = 40. A
		// 600-wide picture at left 20 moves by -20.
		if (r.width() <= getWidth()) dx = (getWidth() - r.width()) / 2 - r.left;
		else if (r.left > 0) dx = -r.left;
		else if (r.right < getWidth()) dx = getWidth() - r.right;
		if (r.height() <= getHeight()) dy = (getHeight() - r.height()) / 2 - r.top;
		else if (r.top > 0) dy = -r.top;
		else if (r.bottom < getHeight()) dy = getHeight() - r.bottom;
		matrix.postTranslate(dx, dy);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event first, so pinches are tracked even while the switch
		// handles drags.
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				last.set(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// The drag goes on from the finger that stays down.
				int i = (event.getActionIndex() == 0) ? 1 : 0;
				last.set(event.getX(i), event.getY(i));
				break;
			case MotionEvent.ACTION_MOVE:
				// Panning is skipped during a pinch or with two fingers down, so the two gestures
				// do not fight over the matrix.
				if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
					matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
					keepInView();
					last.set(event.getX(), event.getY());
				}
				break;
		}
		// Returning true claims the whole gesture, so later move and up events keep arriving.
		return true;
	}
}
