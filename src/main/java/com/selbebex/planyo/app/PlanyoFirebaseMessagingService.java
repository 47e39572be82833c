/*
 * Receives push messages and token refreshes for the app. A new token is stored under
 * MainActivity.PROPERTY_REG_ID and sent to the back end. A data message with a positive
 * reservation_id stores that id in PlanyoUtils and posts a notification whose tap starts
 * MainActivity, where onSectionAttached can read the id and open that reservation.
 */
package com.selbebex.planyo.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class PlanyoFirebaseMessagingService extends FirebaseMessagingService {
    public static final int NOTIFICATION_ID = 1;

    public PlanyoFirebaseMessagingService() {
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        final Context context = getApplicationContext();
        PlanyoUtils.saveKey(MainActivity.PROPERTY_REG_ID, token, context);
        // Firebase calls onNewToken off the main thread, so the blocking HTTP request in
        // sendRegistrationIdToBackend can run here directly.
        PlanyoUtils.sendRegistrationIdToBackend(context);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Only data payloads are handled. A missing reservation_id and the string "null" both
        // leave id at 0 and show nothing; a non-numeric id makes parseInt throw
        // NumberFormatException.
        if (remoteMessage.getData().size() > 0) {
            if (remoteMessage.getData() != null) {
                String msg_txt = remoteMessage.getData().get("message");
                String str_id = remoteMessage.getData().get("reservation_id");
                int id = 0;
                if (str_id != null && !str_id.equals("null")) {
                    id = Integer.parseInt(str_id);
                }
                if (id > 0) {
                    // The id is stored before notifying, so it is ready when MainActivity opens; a
                    // later message replaces an earlier id.
                    PlanyoUtils.registerPushNotification(id);
                    sendNotification(msg_txt);
                }
            }
        }
    }

    /**
     * Posts the message as expandable big text with the default notification sound. The fixed
     * NOTIFICATION_ID makes each new notification replace the previous one, and the tap intent
     * starts MainActivity with no extras.
     */
    private void sendNotification(String msg) {
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle("Bookwise Notification")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg)
                        .setSound(alarmSound);


        mBuilder.setContentIntent(contentIntent);
        mNotifyMgr.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
