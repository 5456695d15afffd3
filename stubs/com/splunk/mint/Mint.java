// Stand-in for Splunk MINT crash reporting (not served here): no reporting service can be reached, so a session
// start is only written to the log with the extra data it would carry.
package com.splunk.mint;

import android.app.Application;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class Mint {
    private static final Map<String, String> extraData = new HashMap<>();
    private static boolean networkMonitoring = true;

    private Mint() {
    }

    public static void disableNetworkMonitoring() {
        networkMonitoring = false;
    }

    public static void addExtraData(String key, String value) {
        extraData.put(key, value);
    }

    public static void initAndStartSession(Application application, String apiKey) {
        Log.i("Mint", "session started for " + application.getPackageName() + ", extra data " + extraData
                + ", network monitoring " + networkMonitoring);
    }
}
