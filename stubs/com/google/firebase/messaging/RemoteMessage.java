// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging.RemoteMessage), which cannot run here:
// a push message, read from the extras of the intent that delivers it (see FirebaseMessagingService).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
	private final Bundle bundle;

	public RemoteMessage(Bundle bundle) {
		this.bundle = bundle;
	}

	/** The sender: the extra "from". */
	public String getFrom() {
		return bundle.getString("from");
	}

	/** The data payload: every other string extra. */
	public Map<String, String> getData() {
		Map<String, String> data = new HashMap<String, String>();
		for (String key : bundle.keySet()) {
			if (!key.equals("from") && bundle.get(key) instanceof String)
				data.put(key, bundle.getString(key));
		}
		return data;
	}
}
