// Stand-in for Firebase Instance ID (com.google.firebase.iid.FirebaseInstanceId), a push service that cannot
// run here: the device's push token is made once on the device (random) and kept in its own preferences. It
// needs the application context, which the stand-in FirebaseInitProvider (declared in the manifest, as the
// real library's is) hands over at start-up.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class FirebaseInstanceId {
	private static final FirebaseInstanceId instance = new FirebaseInstanceId();
	private static Context appContext;

	public static void init(Context context) {
		appContext = context.getApplicationContext();
	}

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	/** The token, or null before the application context is known. */
	public synchronized String getToken() {
		if (appContext == null)
			return null;
		SharedPreferences prefs = appContext.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
		String token = prefs.getString("token", null);
		if (token == null) {
			byte[] bytes = new byte[24];
			new SecureRandom().nextBytes(bytes);
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes)
				sb.append(String.format("%02x", b));
			token = sb.toString();
			prefs.edit().putString("token", token).apply();
		}
		return token;
	}
}
