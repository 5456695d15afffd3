/*
 * Handles incoming Firebase Cloud Messaging messages. Each data key/value pair is logged at debug
 * level. When a notification payload is present, its body is logged and then shown in one of two
 * ways: as a long toast on the main thread if this app's own process is currently
 * foreground-important, or otherwise as a system notification built by sendNotification. The
 * foreground check scans the running app processes once per message. Every posted notification
 * uses the same id.
 */
package com.syrodex.sousvide.fcm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.syrodex.sousvide.R;

/**
 * Simple listener to received remote messages
 */
public class SousVideFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = SousVideFirebaseMessagingService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        //Handling a data message here...
        if (remoteMessage.getData().size() > 0) {
            // Each key is looked up again in the data map, so every pair gets its own log line; an
            // empty map skips the loop entirely.
            for (String key : remoteMessage.getData().keySet()) {
                String value = remoteMessage.getData().get(key);
                Log.d(TAG, "Key:Val = " + key + ", " + value);
            }
        }

        //Checking a notification payload - simply show text
        if (remoteMessage.getNotification() != null) {
            String notificationBody = remoteMessage.getNotification().getBody();
            Log.d(TAG, "Notification body: " + notificationBody);

            //Determine if application is currently running
            ActivityManager manager = (ActivityManager) getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);
            // Only this app's own process counts; the foreground or background branch runs once.
            boolean inForeground = false;
            // A process matches only when its name equals this package name and its importance is
            // exactly IMPORTANCE_FOREGROUND.
            for(ActivityManager.RunningAppProcessInfo app : manager.getRunningAppProcesses())
                if(getPackageName().equals(app.processName) && app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                    inForeground = true;
            if(inForeground) {
                Log.i(TAG, "App in foreground: "+ getPackageName());
                // onMessageReceived runs off the main thread, and a Toast needs a Looper, so the
                // toast is posted to the main looper; the lambda reads the body from the captured
                // message again.
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(getBaseContext(), remoteMessage.getNotification().getBody(), Toast.LENGTH_LONG).show());
            } else {
                Log.i(TAG, "App in background: "+ getPackageName());
                // Used when the app is not in the foreground, where a toast would not be
                // seen.
                sendNotification(remoteMessage.getNotification().getBody());
            }

        }
    }

    private void sendNotification(String messageBody) {
        // Tapping auto-cancels the notification. The light blinks red 500 ms on and 500 ms off.
        // The vibration pattern waits 700 ms, vibrates 700 ms, waits 700 ms, then vibrates 700 ms.
        Notification notification= new NotificationCompat.Builder(getBaseContext())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.fcm_title))
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setLights(Color.RED, 500, 500)
                .setVibrate(new long[]{700, 700, 700, 700})
                .build();
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // With the fixed id 0, a new message replaces any notification from this method that is
        // still showing, rather than stacking.
        notificationManager.notify(0 , notification);
    }
}
