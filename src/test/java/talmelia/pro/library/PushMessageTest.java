/*
 * Sends a hand-built messaging-event intent straight to FcmListenerService under Robolectric,
 * waits for the service to stop itself, then reads the posted notification back from the shadow
 * NotificationManager to check its title, text and the screen it opens.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * A push message: the push service hands it to FcmListenerService, which shows it as a
 * notification that opens the cPro main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest
{
	@Test
	public void pushMessageIsShownAsANotification() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// The title and body extras are the exact strings the assertions below expect on the
		// notification.
		Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").setClass(app, FcmListenerService.class)
			.putExtra("from", "1234567890").putExtra("title", "Offer accepted").putExtra("body", "Bob accepted your offer of $200.");
		// create() then startCommand(0, 1) runs onCreate and onStartCommand with flags 0 and start
		// id 1.
		ServiceController<FcmListenerService> service = Robolectric.buildService(FcmListenerService.class, push).create().startCommand(0, 1);
		// The service may finish its work off the main thread, so polling up to 100 times at 20 ms
		// gives it about two seconds; the last assertion catches a service that never stopped.
		for (int i = 0; i < 100 && !shadowOf(service.get()).isStoppedBySelf(); i++)
			Thread.sleep(20);

		List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// Exactly one is required, so a duplicate post also fails.
		assertEquals(1, shown.size());
		assertEquals("Offer accepted", shadowOf(shown.get(0)).getContentTitle().toString());
		assertEquals("Bob accepted your offer of $200.", shadowOf(shown.get(0)).getContentText().toString());
		// getSavedIntent returns the intent inside the notification's PendingIntent, so the target
		// screen is checked without firing it.
		Intent opens = shadowOf(shown.get(0).contentIntent).getSavedIntent();
		assertEquals(MainScreen_cPro.class.getName(), opens.getComponent().getClassName());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}
}
