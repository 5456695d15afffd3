package com.syrodex.sousvide;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.syrodex.sousvide.cooker.home.WifiCookerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Shared by the tests: the stand-ins on this machine, and waiting for work that ends on the main looper. */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Starts the server and the Wi-Fi cooker stand-ins (stubs/standin) in this JVM, once, and lets this test's
     * application bind the app's services, as the system would (Robolectric binds none by itself).
     */
    public static void startStandIns() {
        standin.StandIns.startAll();
        bindable(WifiCookerService.class);
        bindable(BluetoothLeService.class);
    }

    private static void bindable(Class<? extends Service> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, type);
        Service service = Robolectric.setupService(type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service.onBind(intent));
    }

    /** Runs the main looper's due tasks until the condition holds; fails after 20 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
