/*
 * Starts SearchAgentsService for each alarm broadcast, so the search work runs in the service, not
 * the receiver.
 */
package talmelia.pro.library.search.agents;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SearchAgentsAlarmReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, SearchAgentsService.class);
        context.startService(service);

    }
}
