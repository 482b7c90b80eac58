// Stand-in for Google Play services' Tasks API (com.google.android.gms.tasks.Tasks), which cannot run here:
// makes the finished tasks that the other stand-ins hand back.
package com.google.android.gms.tasks;

public final class Tasks {
	private Tasks() {
	}

	public static <TResult> Task<TResult> forException(Exception e) {
		return new Task<TResult>(null, e);
	}
}
