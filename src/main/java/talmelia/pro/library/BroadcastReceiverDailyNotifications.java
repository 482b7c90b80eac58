/*
 * Shows a notification that opens MainScreen, then schedules the next run by setting a one-shot
 * alarm that rebroadcasts the received intent about seven days later, shifted out of late-evening
 * and early-morning hours. Each delivery therefore schedules the one after it.
 */
package talmelia.pro.library;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class BroadcastReceiverDailyNotifications extends BroadcastReceiver 
{
	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		NotificationManager NM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
        String title = "New Craigslist Listings";
        String text = "Many new deals have been posted today!";
        Intent notificationIntent = new Intent(context, MainScreen.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 9921, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Notification n = new Notification.Builder(context)
	        .setContentTitle(title)
	        .setContentText(text)
	        .setSmallIcon(R.drawable.icon)
	        .setContentIntent(contentIntent)
	        .setAutoCancel(true)
	        .setWhen(System.currentTimeMillis()).build();
        
        // Assigning rather than OR-ing replaces any flags the builder set; FLAG_INSISTENT repeats
        // the alert sound until the notification is cancelled or the shade is opened.
        n.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;
        // The fixed id 1 makes a new notification replace the previous one if it is still shown.
        NM.notify(1, n);
        

        // 7 × 24 × 3600 × 1000 ms, which still fits in an int.
        int Every7Days = 604800000;
		AlarmManager AM = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Reusing the received intent makes the alarm deliver to this receiver again, which keeps
		// the weekly chain going.
		PendingIntent PI = PendingIntent.getBroadcast(context, 9921, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    	
		long TriggerTime = System.currentTimeMillis() + Every7Days;
		Calendar CAL = Calendar.getInstance();
		CAL.setTimeInMillis(TriggerTime);
		
		// Move the alarm out of late-evening and early-morning hours
		int Hour = CAL.get(Calendar.HOUR_OF_DAY);
		// Adding 13 hours moves 21:00 to 10:00 the next day; adding 10 hours moves 00:00 to 10:00
		// and 09:00 to 19:00.
		if (Hour >= 21)
			TriggerTime += 46800 * 1000L;
		else if (Hour < 10)
			TriggerTime += 36000 * 1000L;
		
		AM.set(AlarmManager.RTC_WAKEUP, TriggerTime, PI);
	}
}
