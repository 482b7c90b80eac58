// Stand-in for Google Play services' maps API (com.google.android.gms.maps.GoogleMap), which cannot run here:
// a plain renderer with a camera and markers (no map tiles; a grid of meridians and parallels instead). The
// projection is computed from the camera; drags pan, pinches and double taps zoom, taps reach markers.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnCameraMoveStartedListener {
		int REASON_GESTURE = 1;
		int REASON_DEVELOPER_ANIMATION = 3;

		void onCameraMoveStarted(int reason);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	final View view;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Marker> markers = new ArrayList<Marker>();
	private LatLng target = new LatLng(0, 0);
	private float zoom = 2;
	private Marker infoWindowMarker;
	private OnCameraChangeListener cameraChangeListener;
	private OnCameraMoveStartedListener cameraMoveStartedListener;
	private OnMarkerClickListener markerClickListener;
	private OnInfoWindowClickListener infoWindowClickListener;

	GoogleMap(Context context) {
		view = new Surface(context);
	}

	/**
	 * This stub ignores the type, and the two setters below ignore their flags. The library
	 * switches tiles and draws the location and traffic layers, and setMyLocationEnabled(true)
	 * throws SecurityException there without location permission.
	 */
	public void setMapType(int type) {
	}

	public void setMyLocationEnabled(boolean enabled) {
	}

	public void setTrafficEnabled(boolean enabled) {
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
		cameraMoveStartedListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void moveCamera(CameraUpdate update) {
		float density = view.getResources().getDisplayMetrics().density;
		if (update.bounds != null) {
			// Before layout this stub falls back to the display's width and height. The library
			// throws IllegalStateException for a bounds update with no size until the map has been
			// laid out.
			int width = (update.width > 0) ? update.width : viewWidth();
			int height = (update.height > 0) ? update.height : viewHeight();
			double world = Projection.worldSize(0, density);
			double x1 = Projection.x(update.bounds.southwest.longitude, world), x2 = Projection.x(update.bounds.northeast.longitude, world);
			double y1 = Projection.y(update.bounds.southwest.latitude, world), y2 = Projection.y(update.bounds.northeast.latitude, world);
			double scale = Math.min((width - 2 * update.padding) / Math.max(Math.abs(x2 - x1), 1e-9),
					(height - 2 * update.padding) / Math.max(Math.abs(y2 - y1), 1e-9));
			zoom = (float) Math.max(0, Math.min(21, Math.log(scale) / Math.log(2)));
			target = new LatLng(Projection.latitude((y1 + y2) / 2, world), Projection.longitude((x1 + x2) / 2, world));
		} else {
			target = update.target;
			zoom = Math.max(0, Math.min(21, update.zoom));
		}
		view.postInvalidate();
		cameraMoved(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
	}

	/** The stand-in does not animate: the camera jumps, and the listeners hear of it as for a move. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public Projection getProjection() {
		return new Projection(target, zoom, view.getResources().getDisplayMetrics().density, viewWidth(), viewHeight());
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markers, view);
		synchronized (markers) {
			markers.add(marker);
		}
		view.postInvalidate();
		return marker;
	}

	public void clear() {
		synchronized (markers) {
			markers.clear();
		}
		infoWindowMarker = null;
		view.postInvalidate();
	}

	private int viewWidth() {
		DisplayMetrics metrics = view.getResources().getDisplayMetrics();
		return (view.getWidth() > 0) ? view.getWidth() : metrics.widthPixels;
	}

	private int viewHeight() {
		DisplayMetrics metrics = view.getResources().getDisplayMetrics();
		return (view.getHeight() > 0) ? view.getHeight() : metrics.heightPixels;
	}

	/** Tells the listeners, on the main thread and after the caller's code, that the camera moved. */
	private void cameraMoved(final int reason) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (cameraMoveStartedListener != null)
					cameraMoveStartedListener.onCameraMoveStarted(reason);
				// The camera-change listener gets a CameraPosition built with no arguments. The
				// library passes the camera's current target and zoom instead.
				if (cameraChangeListener != null)
					cameraChangeListener.onCameraChange(new CameraPosition());
			}
		});
	}

	private List<Marker> markersCopy() {
		synchronized (markers) {
			return new ArrayList<Marker>(markers);
		}
	}

	private class Surface extends View {
		private final Paint gridPaint = new Paint();
		private final GestureDetector gestures;
		private final ScaleGestureDetector scaling;
		private boolean moved;

		Surface(Context context) {
			super(context);
			gridPaint.setColor(Color.rgb(200, 196, 184));
			gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDown(MotionEvent e) {
					return true;
				}

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
					Projection projection = getProjection();
					Point center = projection.toScreenLocation(target);
					target = projection.fromScreenLocation(new Point(center.x + (int) distanceX, center.y + (int) distanceY));
					moved = true;
					invalidate();
					return true;
				}

				@Override
				public boolean onDoubleTap(MotionEvent e) {
					zoom = Math.min(21, zoom + 1);
					moved = true;
					invalidate();
					return true;
				}

				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) {
					tapped(e.getX(), e.getY());
					return true;
				}
			});
			scaling = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				@Override
				public boolean onScale(ScaleGestureDetector detector) {
					zoom = (float) Math.max(0, Math.min(21, zoom + Math.log(detector.getScaleFactor()) / Math.log(2)));
					moved = true;
					invalidate();
					return true;
				}
			});
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			scaling.onTouchEvent(event);
			gestures.onTouchEvent(event);
			if (event.getActionMasked() == MotionEvent.ACTION_UP && moved) {
				moved = false;
				cameraMoved(OnCameraMoveStartedListener.REASON_GESTURE);
			}
			return true;
		}

		private void tapped(float x, float y) {
			List<Marker> all = markersCopy();
			if (infoWindowMarker != null && infoWindowMarker.infoWindowContains(x, y)) {
				if (infoWindowClickListener != null)
					infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
				return;
			}
			for (int i = all.size() - 1; i >= 0; i--) {
				Marker marker = all.get(i);
				if (marker.iconContains(x, y)) {
					if (markerClickListener != null && markerClickListener.onMarkerClick(marker))
						return;
					// The default: show the marker's info window and centre the camera on it.
					infoWindowMarker = marker;
					target = marker.getPosition();
					invalidate();
					cameraMoved(OnCameraMoveStartedListener.REASON_GESTURE);
					return;
				}
			}
			infoWindowMarker = null;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(Color.rgb(232, 228, 216));
			Projection projection = getProjection();
			LatLng sw = projection.getVisibleRegion().latLngBounds.southwest;
			LatLng ne = projection.getVisibleRegion().latLngBounds.northeast;
			// Grid lines about 128 dp apart, so that moves of the camera show.
			double step = 180.0 / Math.pow(2, Math.floor(zoom));
			for (double lon = Math.floor(sw.longitude / step) * step; lon <= ne.longitude; lon += step) {
				float x = projection.toScreenLocation(new LatLng(0, lon)).x;
				canvas.drawLine(x, 0, x, getHeight(), gridPaint);
			}
			for (double lat = Math.floor(sw.latitude / step) * step; lat <= ne.latitude; lat += step) {
				float y = projection.toScreenLocation(new LatLng(lat, 0)).y;
				canvas.drawLine(0, y, getWidth(), y, gridPaint);
			}
			for (Marker marker : markersCopy()) {
				Point point = projection.toScreenLocation(marker.getPosition());
				marker.draw(canvas, point.x, point.y, getResources(), marker == infoWindowMarker);
			}
		}
	}
}
