package com.syrodex.sousvide;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Shared by the tests: the stand-ins on this machine, and waiting for work that ends on the main looper. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Starts the server and the Wi-Fi cooker stand-ins (stubs/standin) in this JVM, once. */
    public static void startStandIns() {
        standin.StandIns.startAll();
    }

    /** Runs the main looper (and its due delayed tasks) until the condition holds; fails after 20 s. */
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
