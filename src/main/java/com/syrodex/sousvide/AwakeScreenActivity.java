package com.syrodex.sousvide;

import android.os.Bundle;
import android.view.WindowManager;

/**
 * Started by the cooker service to alert the user: turns the screen on, shows over the lock
 * screen and keeps it on while the cooking status is shown.
 */
public class AwakeScreenActivity extends CurrentStatusActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
    }
}
