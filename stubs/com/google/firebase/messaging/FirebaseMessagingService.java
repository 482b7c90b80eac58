// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging.FirebaseMessagingService), a push
// service that cannot run here. Whoever plays the push server hands a message to the app by starting the
// service (declared in the manifest with the action com.google.firebase.MESSAGING_EVENT) with an intent whose
// string extras are the message: "from" and the data keys. Each one reaches onMessageReceived on a worker thread.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

	public void onMessageReceived(RemoteMessage message) {
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bundle extras = (intent != null) ? intent.getExtras() : null;
				if (extras != null)
					onMessageReceived(new RemoteMessage(extras));
				stopSelf(startId);
			}
		}).start();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
