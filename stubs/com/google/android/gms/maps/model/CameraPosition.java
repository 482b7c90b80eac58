// Stand-in for Google Play services' maps API (com.google.android.gms.maps.model.CameraPosition), which cannot
// run here. It is only handed to camera-change listeners, which read nothing from it.
package com.google.android.gms.maps.model;

public final class CameraPosition {
}
