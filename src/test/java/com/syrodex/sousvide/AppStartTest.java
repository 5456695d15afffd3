package com.syrodex.sousvide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher loads the server's data on the first start; Skip opens the calculator page. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstStartLoadsDataThenSkipShowsCalculatorPage() {
        TestSupport.startStandIns();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The load runs in the background, and the preference turns true only when it has
        // completed.
        TestSupport.waitFor("first-run data", () -> PreferenceManager
                .getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("__initial_data_loaded", false));

        login.findViewById(R.id.skip).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());

        // The main screen is built from the intent that Skip started, and its first fragment
        // arrives asynchronously.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TestSupport.waitFor("calculator page", () ->
                main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ProductCalculateFragment);
        assertEquals("Calculator", ((TextView) main.findViewById(R.id.btn1_text)).getText().toString());
        assertEquals("Recipes", ((TextView) main.findViewById(R.id.btn2_text)).getText().toString());
    }
}
