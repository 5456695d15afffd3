package com.syrodex.sousvide;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.syrodex.sousvide.cooker.CookerDevice;

import org.junit.After;
import org.junit.Before;

/** Shared by the Wi-Fi cooker tests: a fast cooker, and a cooker met at start. */
public abstract class WifiCookerTestBase extends AppTestBase {

    @Before
    @Override
    public void setUp() {
        System.setProperty("standin.cooker.stepMillis", "300");
        super.setUp();
    }

    @After
    public void tearDown() {
        if (mainScreen != null) {
            TestSupport.close(mainScreen);
        }
        launcher.pause().stop().destroy();
        System.clearProperty("standin.cooker.stepMillis");
    }

    /** The stored cooker and the cooker in use at the last start: MainActivity reconnects at once and handles it. */
    protected MainActivity connectedAtStart() {
        prefs().edit().putString("wifi_cooker_mac", standin.CookerStandIn.MAC).apply();
        CookerUtils.persistCookingDevice(login, CookerDevice.DeviceType.HOME);
        MainActivity main = skipToMain();
        TestSupport.waitFor("reconnect", () -> main.getWifiCookerManager() != null && main.getWifiCookerManager().isConnected()
                && main.getWifiCookerManager().getCurrentCookerState() != null && main.isDoReconnectIfDisconnected());
        return main;
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(login);
    }
}
