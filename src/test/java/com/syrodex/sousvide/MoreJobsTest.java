/*
 * Exercises the More tab of MainActivity under Robolectric without the AppTestBase fixture. setUp
 * starts the launcher LoginActivity, keeps its default SharedPreferences and skips to the main
 * screen. One test checks that a picked temperature unit is written to temperature_units and that
 * the check mark follows it after More is opened again. The other test taps each support row and
 * checks the browser, web page or e-mail intent that it starts. The helpers reopen More before
 * each row tap, so every step reads a freshly shown More fragment.
 */
package com.syrodex.sousvide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.syrodex.sousvide.more.RouterHelpFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The More tab: temperature units, router help, the web pages and support. */
@RunWith(RobolectricTestRunner.class)
public class MoreJobsTest {

    private MainActivity main;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestSupport.startStandIns();
        LoginActivity login = TestSupport.startLauncher().get();
        // The default preferences are shared by the whole app, so reading them through the login
        // context sees what the More screen writes.
        prefs = PreferenceManager.getDefaultSharedPreferences(login);
        main = TestSupport.skip(login).get();
    }

    @Test
    public void temperatureUnitIsStoredAndMarkedWhenMoreOpensAgain() {
        ListView units = openMore().findViewById(R.id.moreTempListView);
        // checkMark reads child views, which exist only once the list has laid out both rows.
        TestSupport.waitFor("unit rows", () -> units.getChildCount() == 2);
        // Row 0 is marked at first, and row 0 later stores CELSIUS.
        assertNotNull(checkMark(units, 0));
        units.performItemClick(units.getChildAt(1), 1, 1);
        assertEquals("FAHRENHEIT", prefs.getString("temperature_units", null));
        assertNull(checkMark(units, 0));
        assertNotNull(checkMark(units, 1));

        // Leaving for Recipes and opening More again checks the mark on a new list, not on the one
        // that was tapped.
        main.findViewById(R.id.recipesBarButton).performClick();
        ListView again = openMore().findViewById(R.id.moreTempListView);
        TestSupport.waitFor("Fahrenheit marked", () -> again.getChildCount() == 2 && checkMark(again, 1) != null);
        assertNull(checkMark(again, 0));
        again.performItemClick(again.getChildAt(0), 0, 0);
        assertEquals("CELSIUS", prefs.getString("temperature_units", null));
    }

    @Test
    public void helpRowsOpenRouterHelpTheWebPagesAndSupport() {
        row("Router help");
        View routerHelp = shown().getView();
        assertEquals(RouterHelpFragment.class, shown().getClass());
        routerHelp.findViewById(R.id.more_router_bt).performClick();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("bt.custhelp.com", browser.getData().getHost());

        String[][] pages = {{"About sous vide", "https://www.shop.example/about-us"},
                {"Privacy policy", "http://support.product.example/privacy-policy"},
                {"Terms & conditions", "http://support.product.example/terms-and-conditions"},
                {"Support", "http://127.0.0.1:18080/pages/support"}};
        for (String[] page : pages) {
            row(page[0]);
            Intent intent = shadowOf(main).getNextStartedActivity();
            WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
            // Each row's intent is fed to a WebViewActivity built here, and its WebView must have
            // loaded the expected URL. page[0] labels a failing assertion.
            assertEquals(page[0], page[1], shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
        }

        // With no stored support URL, the Support row starts an e-mail chooser instead of the web
        // page.
        prefs.edit().remove(LoginActivity.SP_GENERAL_SETTINGS_SUPPORT_URL).apply();
        row("Support");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", mail.getDataString());
        assertEquals("appsupport@shop.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    private View openMore() {
        main.findViewById(R.id.moreBarButton).performClick();
        return shown().getView();
    }

    private void row(String label) {
        TestSupport.click(openMore().findViewById(R.id.moreSupportListView), label);
    }

    private Fragment shown() {
        return TestSupport.shown(main);
    }

    /**
     * Index 2 of getCompoundDrawables is the right-hand drawable, and null there means the row is
     * not marked.
     */
    private static Object checkMark(ListView units, int row) {
        return ((TextView) units.getChildAt(row)).getCompoundDrawables()[2];
    }
}
