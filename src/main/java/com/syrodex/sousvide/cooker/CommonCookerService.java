/*
 * A base Android service that turns cooker state updates and connection events into app-local
 * broadcasts and user alerts. Subclasses pass parsed states into processCookerStateData. That
 * method keeps the latest state in currentCookerState, stops the service when cooking ends, and
 * rebroadcasts the state as a parcelable extra. The notify methods send one broadcast per
 * connection event, using action names from ICookerManager. showNotification raises a notification
 * that opens the status screen, and wakeupScreen starts a screen-waking activity. handler is
 * created in onCreate, so it exists only after the service has been created.
 */
package com.syrodex.sousvide.cooker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.syrodex.sousvide.AwakeScreenActivity;
import com.syrodex.sousvide.CurrentStatusActivity;
import com.syrodex.sousvide.MainActivity;
import com.syrodex.sousvide.R;

public abstract class CommonCookerService extends Service implements ICookerManager {

    private static final String TAG = CommonCookerService.class.getSimpleName();

    protected Handler handler;
    /**
     * Last state seen. It stays null until the first non-null state arrives, and each new state is
     * compared against it to detect the end of cooking.
     */
    protected CookerState currentCookerState = null;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
    }

    protected void processCookerStateData(@Nullable CookerState cookerState) {
        if (cookerState != null) {
            // The first state is stored before the comparison, so it is compared with itself and
            // can never trigger a stop.
            if (currentCookerState == null) {
                currentCookerState = cookerState;
            }
            // Stops only when cooking changes from true to false. A state with cooking=true
            // followed by one with cooking=false calls stopSelf, while false followed by false
            // does not. The new state is still stored and broadcast afterwards.
            if (currentCookerState.isCooking() && !cookerState.isCooking()) {
                stopSelf(); // we no longer need to run
            }
            currentCookerState = cookerState;
            notifyDataReceived(currentCookerState);
        } else {
            // A null state changes nothing and broadcasts nothing.
            Log.w(TAG, "Could not parse cooker data");
        }
    }

    protected void notifyConnecting() {
        notifyConnectionState(BC_ACTION_DEVICE_CONNECTING);
    }

    protected void notifyConnected() {
        notifyConnectionState(BC_ACTION_DEVICE_CONNECTED);
    }

    protected void notifyConnectionFailed() {
        notifyConnectionState(BC_ACTION_DEVICE_CONNECTION_FAILED);
    }

    protected void notifyDisconnecting() {
        notifyConnectionState(BC_ACTION_DEVICE_DISCONNECTING);
    }

    protected void notifyDisconnected() {
        notifyConnectionState(BC_ACTION_DEVICE_DISCONNECTED);
    }

    private void notifyConnectionState(String action) {
        Log.i(TAG, "Notifying connection state listeners [" + action + "]");
        // Only receivers registered with LocalBroadcastManager in this process get these
        // broadcasts, and the intent carries no extras.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    protected void notifyDataReceived(CookerState cookerState) {
        final Intent intent = new Intent(BC_ACTION_DEVICE_DATA_RECEIVED);
        // CookerState is Parcelable, so receivers read it back with the same BC_DATA_COOKER_STATE
        // key.
        intent.putExtra(BC_DATA_COOKER_STATE, cookerState); // put data in the intent
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Posting again with the same notificationId replaces the earlier notification with that id
     * instead of adding another.
     */
    protected void showNotification(int notificationId, int messageHintId) {
        final NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification notification = createNotification(messageHintId);
        mNotificationManager.notify(notificationId, notification);
    }

    protected Notification createNotification(int hint) {
        final Intent resultIntent = new Intent(getBaseContext(), CurrentStatusActivity.class);
        // The back stack is the manifest parent chain of MainActivity followed by
        // CurrentStatusActivity, which is the screen the notification opens.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getBaseContext());
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification reuse one PendingIntent
        // and refresh its contents.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        // Tapping removes the notification because of auto-cancel. The light blinks red 500 ms on
        // and 500 ms off. The vibration waits 700 ms, vibrates 700 ms, pauses 700 ms and vibrates
        // 700 ms.
        final NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getBaseContext())
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(getString(R.string.fcm_title))
                        .setContentText(getString(hint))
                        .setAutoCancel(true)
                        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                        .setLights(Color.RED, 500, 500)
                        .setVibrate(new long[]{700, 700, 700, 700})
                        .setContentIntent(resultPendingIntent);
        return mBuilder.build();
    }

    protected void wakeupScreen() {
        final Intent alarmIntent = new Intent(getBaseContext(), AwakeScreenActivity.class);
        // A service has no activity task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getBaseContext().startActivity(alarmIntent);
    }

    @Override
    public boolean startCooking(int cookerId, int desiredTemp, TemperatureUnit temperatureUnit, int desiredTimeMins) {
        return true;
    }
}
