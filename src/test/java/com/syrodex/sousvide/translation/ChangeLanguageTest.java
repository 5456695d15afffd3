/*
 * Checks switching the app's language and falling back to English. The first test starts the
 * server, waits for the login labels in English, skips login and opens More. It picks Deutsch from
 * the language dialog, after which MainActivity finishes and starts a new instance, whose More
 * label is then German. The second test writes a truncated German language file and checks that
 * TranslationManager.init falls back to "en".
 */
package com.syrodex.sousvide.translation;

import static com.syrodex.sousvide.TestSupport.click;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.syrodex.sousvide.LoginActivity;
import com.syrodex.sousvide.MainActivity;
import com.syrodex.sousvide.R;
import com.syrodex.sousvide.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/** The languages come from the server on the first start; More switches the whole app to another one. */
@RunWith(RobolectricTestRunner.class)
public class ChangeLanguageTest {

    @Test
    public void moreScreenSwitchesTheAppToTheChosenLanguage() {
        TestSupport.startStandIns();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView skip = login.findViewById(R.id.skip);
        TestSupport.waitFor("login labels in English", () -> "Skip".equals(skip.getText().toString()));
        skip.performClick();
        // MainActivity is built from the intent the login screen started, so it opens as it would
        // after Skip.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity())
                .setup().get();

        main.findViewById(R.id.moreBarButton).performClick();
        click(main.findViewById(R.id.moreSupportListView), "Change language");
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), "Deutsch");
        // Choosing a language finishes MainActivity. The intent it starts next is used below to
        // build the restarted activity.
        TestSupport.waitFor("restart", main::isFinishing);

        Intent restart = shadowOf(main).getNextStartedActivity();
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        // The restarted activity's More label reads "Mehr", which shows the German values were
        // loaded.
        assertEquals("Mehr", ((TextView) restarted.findViewById(R.id.btn5_text)).getText().toString());
    }

    @Test
    public void cutOffLanguageFileFallsBackToEnglish() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes the preference synchronously, so it is stored before init reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("__current_language_code", "de").commit();
        // The app's private "_lang_de.json" file gets JSON cut off in the middle of a value, so it
        // cannot be parsed as a whole.
        try (FileOutputStream file = app.openFileOutput("_lang_de.json", Context.MODE_PRIVATE)) {
            file.write("{\"code\":\"de\",\"name\":\"Deutsch\",\"language_values\":{\"more\":\"Me".getBytes(StandardCharsets.UTF_8));
        }
        // init finds German as the current language but cannot use its file, and the current
        // language code becomes "en".
        TranslationManager.INSTANCE.init();
        assertEquals("en", TranslationManager.INSTANCE.getCurrentLanguageCode());
    }

}
