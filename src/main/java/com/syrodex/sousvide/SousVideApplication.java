package com.syrodex.sousvide;

import android.app.Application;
import android.content.Context;

import com.syrodex.sousvide.account.AccountManager;
import com.syrodex.sousvide.api.SousVideApi;
import com.syrodex.sousvide.cooker.CookerDevice;
import com.syrodex.sousvide.db.DatabaseHelper;
import com.syrodex.sousvide.translation.TranslationManager;

import uk.co.syravex.uitoolkit.db.DatabaseManager;

/**
 * Process singleton: holds the API client and the cooker device chosen last (null until one is).
 */
public class SousVideApplication extends Application {

    private static SousVideApplication instance;

    private SousVideApi api;
    private CookerDevice.DeviceType currentCookerDevice;

    public static SousVideApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The API comes first: TranslationManager reads stored languages through its Gson. All of
        // this must be ready before the first activity reads the translation or the user.
        api = new SousVideApi();
        DatabaseManager.initializeInstance(new DatabaseHelper(this));
        TranslationManager.INSTANCE.init();
        AccountManager.INSTANCE.init();
    }

    public SousVideApi getApi() {
        return api;
    }

    public CookerDevice.DeviceType getCurrentCookerDevice() {
        return currentCookerDevice;
    }

    public void setCurrentCookerDevice(CookerDevice.DeviceType currentCookerDevice) {
        this.currentCookerDevice = currentCookerDevice;
    }
}
