/*
 * Checks how SousVideFirebaseMessagingService presents a push message. deliver starts the service
 * with a MESSAGING_EVENT intent carrying title, body and cooker extras. The test then changes the
 * process list of the shadow ActivityManager between deliveries. While the app counts as
 * foreground, the body appears as a toast. Once this app's own process is cached, the body is
 * posted as a notification instead.
 */
package com.syrodex.sousvide.fcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.syrodex.sousvide.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SousVideFirebaseMessagingServiceTest {

    /**
     * Builds, creates and starts the service with a MESSAGING_EVENT intent; the body extra is the
     * text expected in the toast or the notification.
     */
    private static void deliver(String body) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("title", "Sous vide").putExtra("body", body).putExtra("cooker", "done");
        Robolectric.buildService(SousVideFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void pushMessageBecomesToastInForegroundAndNotificationInBackground() {
        Application app = RuntimeEnvironment.getApplication();
        // No process list has been set yet, and this first message is expected as a toast.
        deliver("Your steak is ready");
        TestSupport.waitFor("toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Your steak is ready", ShadowToast.getTextOfLatestToast());

        // A process entry for this package with IMPORTANCE_CACHED replaces the process list, so
        // the app now counts as being in the background.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), 1, null);
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(background));
        deliver("Cooking finished");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification must exist after the background delivery.
        TestSupport.waitFor("notification", () -> shadowOf(notifications).size() == 1);
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("Cooking finished", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // another app in the foreground: this app, in the background, still only notifies
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo("com.example.other", 2, null);
        other.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        // The list now holds another package in the foreground and this package still cached, so
        // the app's own entry decides the outcome.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(java.util.List.of(other, background));
        deliver("Water is hot");
        TestSupport.waitFor("notification", () -> "Water is hot".equals(shadowOf(notifications).getNotification(0)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
        // The latest toast is still the first message, so the later background deliveries showed
        // no toast.
        assertEquals("Your steak is ready", ShadowToast.getTextOfLatestToast());
    }
}
