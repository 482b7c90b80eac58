// Stand-in for Google Play services' maps API (com.google.android.gms.maps.model.Marker), which cannot run
// here: a marker of the stand-in renderer (GoogleMap draws it where its projection puts the position).
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import java.util.List;

public final class Marker {
	private final List<Marker> markers;
	private final View mapView;
	private LatLng position;
	private BitmapDescriptor icon;
	private final String title;
	private final String snippet;
	private final float anchorU;
	private final float anchorV;
	private Object tag;
	private final RectF iconRect = new RectF();
	private final RectF infoRect = new RectF();

	/** Made by GoogleMap.addMarker, which passes its marker list and the view that draws them. */
	public Marker(MarkerOptions options, List<Marker> markers, View mapView) {
		this.markers = markers;
		this.mapView = mapView;
		position = options.position;
		icon = options.icon;
		title = options.title;
		snippet = options.snippet;
		anchorU = options.anchorU;
		anchorV = options.anchorV;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng latlng) {
		position = latlng;
		mapView.postInvalidate();
	}

	public void setIcon(BitmapDescriptor iconDescriptor) {
		icon = iconDescriptor;
		mapView.postInvalidate();
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public void remove() {
		synchronized (markers) {
			markers.remove(this);
		}
		mapView.postInvalidate();
	}

	/** Renderer only: draws the icon (a plain pin without one) anchored at (x, y), and the info window if shown. */
	public void draw(Canvas canvas, float x, float y, Resources resources, boolean infoWindowShown) {
		Bitmap bitmap = (icon != null) ? icon.getBitmap(resources) : null;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (bitmap != null) {
			iconRect.set(x - anchorU * bitmap.getWidth(), y - anchorV * bitmap.getHeight(), 0, 0);
			iconRect.right = iconRect.left + bitmap.getWidth();
			iconRect.bottom = iconRect.top + bitmap.getHeight();
			canvas.drawBitmap(bitmap, iconRect.left, iconRect.top, paint);
		} else {
			float r = 10 * resources.getDisplayMetrics().density;
			iconRect.set(x - anchorU * 2 * r, y - anchorV * 3 * r, 0, 0);
			iconRect.right = iconRect.left + 2 * r;
			iconRect.bottom = iconRect.top + 3 * r;
			Path pin = new Path();
			pin.moveTo(iconRect.centerX(), iconRect.bottom);
			pin.lineTo(iconRect.left + 0.2f * r, iconRect.top + 1.4f * r);
			pin.lineTo(iconRect.right - 0.2f * r, iconRect.top + 1.4f * r);
			pin.close();
			paint.setColor(Color.rgb(219, 68, 55));
			canvas.drawPath(pin, paint);
			canvas.drawCircle(iconRect.centerX(), iconRect.top + r, r, paint);
		}
		infoRect.setEmpty();
		if (infoWindowShown && title != null) {
			float d = resources.getDisplayMetrics().density;
			paint.setTextSize(14 * d);
			float w = paint.measureText(title);
			if (snippet != null)
				w = Math.max(w, paint.measureText(snippet));
			float lines = (snippet != null) ? 2 : 1;
			infoRect.set(iconRect.centerX() - w / 2 - 8 * d, iconRect.top - 8 * d - lines * 18 * d - 8 * d,
					iconRect.centerX() + w / 2 + 8 * d, iconRect.top - 4 * d);
			paint.setColor(Color.WHITE);
			canvas.drawRoundRect(infoRect, 4 * d, 4 * d, paint);
			paint.setColor(Color.BLACK);
			canvas.drawText(title, infoRect.left + 8 * d, infoRect.top + 8 * d + 14 * d, paint);
			if (snippet != null) {
				paint.setColor(Color.DKGRAY);
				canvas.drawText(snippet, infoRect.left + 8 * d, infoRect.top + 8 * d + 32 * d, paint);
			}
		}
	}

	/** Renderer only: whether a tap at (x, y) hits the icon as last drawn. */
	public boolean iconContains(float x, float y) {
		return iconRect.contains(x, y);
	}

	/** Renderer only: whether a tap at (x, y) hits the info window as last drawn. */
	public boolean infoWindowContains(float x, float y) {
		return infoRect.contains(x, y);
	}
}
