package com.syrodex.sousvide;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.syrodex.sousvide.cooker.CookerDevice;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;

/** Shared by the Wi-Fi cooker tests: the launcher after the first-run load, a fast cooker, and a cooker met at start. */
public abstract class WifiCookerTestBase {

    protected ActivityController<LoginActivity> launcher;
    protected ActivityController<MainActivity> mainScreen;
    protected LoginActivity login;

    @Before
    public void setUp() {
        System.setProperty("standin.cooker.stepMillis", "300");
        TestSupport.startStandIns();
        launcher = TestSupport.startLauncher();
        login = launcher.get();
    }

    @After
    public void tearDown() {
        if (mainScreen != null) {
            TestSupport.close(mainScreen);
        }
        launcher.pause().stop().destroy();
        System.clearProperty("standin.cooker.stepMillis");
    }

    /** The stored cooker and the cooker in use at the last start: MainActivity reconnects at once. */
    protected MainActivity connectedAtStart() {
        prefs().edit().putString("wifi_cooker_mac", standin.CookerStandIn.MAC).apply();
        CookerUtils.persistCookingDevice(login, CookerDevice.DeviceType.HOME);
        MainActivity main = skipToMain();
        TestSupport.waitFor("reconnect", () -> main.getWifiCookerManager() != null && main.getWifiCookerManager().isConnected()
                && main.getWifiCookerManager().getCurrentCookerState() != null);
        return main;
    }

    protected MainActivity skipToMain() {
        mainScreen = TestSupport.skip(login);
        MainActivity main = mainScreen.get();
        TestSupport.waitFor("device list", () -> ((ListView) main.findViewById(R.id.list)).getCount() > 1);
        return main;
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(login);
    }
}
