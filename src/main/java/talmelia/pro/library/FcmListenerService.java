/*
 * Turns incoming Firebase Cloud Messaging data payloads into system notifications. A notification
 * is posted only when the payload has a "title" key; its text comes from the "title" and "body"
 * entries. Tapping it opens the app's main screen activity, reusing an instance already on top of
 * the stack rather than stacking another.
 */
package talmelia.pro.library;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FcmListenerService extends FirebaseMessagingService {
    
    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        
        message.getFrom();
        Map data = message.getData();
        
        if (data.containsKey("title")) {
            // The outer check already requires "title", so the default title text is never chosen;
            // only the body falls back to a default.
            String titleStr = (data.containsKey("title")) ? data.get("title").toString() : "New cPro Message";
            String bodyStr = (data.containsKey("body")) ? data.get("body").toString() : "Please check your email for details.";
            
            Intent notificationIntent = new Intent(this, MainScreen_cPro.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                                                                    PendingIntent.FLAG_UPDATE_CURRENT);
            
            Notification notification = new NotificationCompat.Builder(this)
                    .setContentTitle(titleStr)
                    .setContentText(bodyStr)
                    .setSmallIcon(R.drawable.push_icon)
                    .setContentIntent(contentIntent)
                    .build();

            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getApplicationContext());
            // Math.random() lies in [0, 1), so the id falls between 0 and 1000000; each post gets
            // its own id, so notifications stack instead of replacing one another.
            int rand_id = (int)Math.ceil(Math.random() * 1000000);
            notificationManagerCompat.notify(rand_id, notification);
        }
    }
    
}
