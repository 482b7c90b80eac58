package talmelia.pro.library.commons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import talmelia.pro.library.account.cProHttp;

import java.util.HashMap;

/**
 * Records the signed-in user's actions on the stats server. Each "recordEvent" broadcast carries
 * an eventType, one of the action codes that Penguin_Stats describes; the counts come back
 * through /s/xr.x. Nothing is broadcast in return.
 */
public class StatsCollector
{
    public void registerReceiver(Context context)
    {
        LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver, new IntentFilter("recordEvent"));
    }

    public void deregisterReceiver(Context context)
    {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageReceiver);
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String eventType = intent.getStringExtra("eventType");
            // Counts are kept per account, so an event without a signed-in user is not recorded.
            if (eventType == null || Globals.cProAccount.user_id.length() == 0)
                return;
            final HashMap<String, String> postDataParams = new HashMap<String, String>();
            postDataParams.put("u", Globals.cProAccount.user_id);
            postDataParams.put("k", Globals.cProAccount.key);
            postDataParams.put("e", eventType);
            new Thread(new Runnable() {
                public void run() {
                    cProHttp.makeRequest("POST", "https://" + Globals.STA_HTTP + "/s/e.x", postDataParams, false);
                }
            }).start();
        }
    };
}
