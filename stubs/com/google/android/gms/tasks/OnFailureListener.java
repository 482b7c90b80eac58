// Stand-in for Google Play services' Tasks API (com.google.android.gms.tasks.OnFailureListener), which cannot
// run here.
package com.google.android.gms.tasks;

public interface OnFailureListener {
	void onFailure(Exception e);
}
