/*
 * Reschedules the search-agent alarm whenever a broadcast arrives: it fires
 * SearchAgentsAlarmReceiver about 15 minutes from now, then roughly every six hours.
 */
package talmelia.pro.library.search.agents;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class ActivateSearchAgentsAlarmManager extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {

		Intent runSearchAgents_intent = new Intent(context, SearchAgentsAlarmReceiver.class);
		// The fixed request code and FLAG_UPDATE_CURRENT yield the same PendingIntent on every
		// call, so each new schedule replaces the earlier alarm.
		PendingIntent sender = PendingIntent.getBroadcast(context, 192837, runSearchAgents_intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Set the alarm here.
		Calendar startTime = Calendar.getInstance();
		int INITIAL_DELAY_MIN = 15;
		startTime.add(Calendar.MINUTE,INITIAL_DELAY_MIN);
		long REPEAT_INTERVAL_MS = 6 * AlarmManager.INTERVAL_HOUR;

		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// RTC does not wake the device; a sleeping device gets the alarm on its next wake.
		am.setInexactRepeating(AlarmManager.RTC, startTime.getTimeInMillis(), REPEAT_INTERVAL_MS, sender);
	}
}
