/*
 * Drives the app's screens and its API object while a local HTTP proxy sits between them and the
 * server, returning a chosen status and body for named API methods. Each test puts entries in
 * faults, triggers a screen or a call, and then waits on the main looper for the dialog, list or
 * flag that follows. setUp runs TestSupport.startStandIns before it installs the proxy selector.
 * tearDown restores the JVM's selector and empties faults, so a fault lasts only for the test that
 * set it.
 */
package com.syrodex.sousvide;

import static com.syrodex.sousvide.TestSupport.click;
import static com.syrodex.sousvide.TestSupport.shown;
import static com.syrodex.sousvide.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.syrodex.sousvide.account.User;
import com.syrodex.sousvide.api.SousVideApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server's failures as the user meets them. The app's API calls (R.string.api_url is fixed) reach the server
 * stand-in through a small HTTP proxy, set as the JVM's ProxySelector, which answers the methods named in
 * {@link #faults} itself and passes every other call on.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerAnswersTest {

    /**
     * Keyed by the last segment of the request path; the value holds the status code as text, then
     * the body. It is concurrent because the proxy's handler thread reads it while the test thread
     * writes it.
     */
    private static final Map<String, String[]> faults = new ConcurrentHashMap<>();
    /**
     * Static and built once, so one proxy serves every test in the JVM; port 0 lets the system
     * pick a free port.
     */
    private static HttpServer proxy;
    private ProxySelector systemSelector;

    @Before
    public void setUp() throws IOException {
        TestSupport.startStandIns();
        if (proxy == null) {
            proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            proxy.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                byte[] request = exchange.getRequestBody().readAllBytes();
                // A path ending in /forum_posts gives the key forum_posts; a path with no slash
                // gives lastIndexOf -1, so the whole path is the key.
                String[] fault = faults.get(path.substring(path.lastIndexOf('/') + 1));
                int code;
                byte[] body;
                if (fault != null) {
                    code = Integer.parseInt(fault[0]);
                    body = fault[1].getBytes(StandardCharsets.UTF_8);
                } else {
                    // Proxy.NO_PROXY keeps the forwarded call from going back through the selector
                    // below and into this proxy again.
                    HttpURLConnection server = (HttpURLConnection) new URL("http://127.0.0.1:" + standin.ServerStandIn.PORT + path)
                            .openConnection(Proxy.NO_PROXY);
                    // The request method isn't copied: setDoOutput turns HttpURLConnection's GET
                    // into POST, so a call with a body goes out as POST and one without goes out
                    // as GET.
                    if (request.length > 0) {
                        server.setDoOutput(true);
                        server.getOutputStream().write(request);
                    }
                    code = server.getResponseCode();
                    // getInputStream throws for codes of 400 and up, so those bodies are read from
                    // the error stream and the server's own failures pass through unchanged.
                    body = (code < 400 ? server.getInputStream() : server.getErrorStream()).readAllBytes();
                }
                exchange.sendResponseHeaders(code, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            proxy.start();
        }
        systemSelector = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only plain http calls to ServerStandIn.PORT go through the proxy; an https URI
                // or any other port gets NO_PROXY and connects directly.
                return List.of("http".equals(uri.getScheme()) && uri.getPort() == standin.ServerStandIn.PORT ? new Proxy(Proxy.Type.HTTP, proxy.getAddress()) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @After
    public void tearDown() {
        ProxySelector.setDefault(systemSelector);
        // Cleared here so that a fault never reaches the next test; the proxy itself stays
        // running.
        faults.clear();
    }

    @Test
    public void failedFirstStartOffersRetryWhichLoadsTheServersLanguage() {
        // The first start's translation fetch gets an HTML 500 page, which must end in the error
        // dialog rather than being taken as data.
        faults.put("get_translations", new String[]{"500", "<html><body>Internal Server Error</body></html>"});
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestSupport.waitFor("error dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Button retry = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals("Retry", retry.getText().toString());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(login).getBoolean("__initial_data_loaded", false));

        // With the fault removed, the retried call reaches the server.
        faults.clear();
        retry.performClick();
        // Both the flag and the label text are checked, so the retry must also have put the loaded
        // texts on the screen.
        TestSupport.waitFor("data loaded and labels shown", () -> PreferenceManager.getDefaultSharedPreferences(login)
                .getBoolean("__initial_data_loaded", false) && "Skip".equals(text(login.findViewById(android.R.id.content), R.id.skip)));
        assertEquals("Register now", text(login.findViewById(android.R.id.content), R.id.registerNowLabel));
    }

    @Test
    public void refusalsAndBrokenAnswersReachTheUserAsMessages() {
        MainActivity main = TestSupport.skip(TestSupport.startLauncher().get()).get();
        // A 200 answer with status 0 is a refusal, and its error_message is what the dialog shows;
        // under a 503 below, the same shape still yields the server's text.
        faults.put("forum_posts", new String[]{"200", "{\"status\":0,\"error_message\":\"The forum is closed today.\"}"});
        assertEquals("The forum is closed today.", forumLoadMessage(main));
        faults.put("forum_posts", new String[]{"503", "{\"status\":0,\"error_message\":\"Back in five minutes.\"}"});
        assertEquals("Back in five minutes.", forumLoadMessage(main));
        // A 200 answer that isn't JSON falls back to the app's own load-error message.
        faults.put("forum_posts", new String[]{"200", "<html><body>Welcome to the hotel Wi-Fi</body></html>"});
        assertEquals(main.getString(R.string.forum_load_data_error_dialog_message), forumLoadMessage(main));
    }

    @Test
    public void failedRefreshKeepsTheStoredCalculator() {
        LoginActivity login = TestSupport.startLauncher().get();
        // Only the structure call fails, so the refresh started by the language change ends in the
        // error dialog, while the calculator data from the first start stays stored.
        faults.put("structure", new String[]{"500", "Internal Server Error"});
        login.findViewById(R.id.changeLanguageLabel).performClick();
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), "English");
        TestSupport.waitFor("error dialog", () -> "Something went wrong. Please try again.".equals(message(ShadowDialog.getLatestDialog())));

        MainActivity main = TestSupport.skip(login).get();
        main.findViewById(R.id.calculatorLayout).performClick();
        ListView roots = shown(main).getView().findViewById(R.id.calculatorListView);
        // The list still shows the 6 rows stored at the first start.
        assertEquals(6, roots.getCount());
    }

    @Test
    public void brokenAnswersToSavedRecipesDevicesAndSettingsAreFailures() {
        SousVideApi api = SousVideApplication.getInstance().getApi();
        // All three methods answer 502 with HTML; each call must return a result whose isSuccess
        // is false rather than throw.
        for (String method : new String[]{"saved_recipes", "available_devices", "general_settings"}) {
            faults.put(method, new String[]{"502", "<html><body>Bad Gateway</body></html>"});
        }
        assertFalse(api.getSavedRecipes(1).isSuccess());
        assertFalse(api.getAvailableCookerDevices().isSuccess());
        assertFalse(api.getGeneralSettings().isSuccess());
    }

    @Test
    public void userTimesInTheNoonHourAreReadAsNoon() {
        // last_login 12:30 must come out as minute 750, not 30, which reading hour 12 as 0 would
        // give; created_at 00:15 must come out as minute 15.
        faults.put("user_details", new String[]{"200", "{\"status\":1,\"data\":{\"id\":\"7\",\"name\":\"Ann Cook\","
                + "\"email\":\"ann@example.com\",\"is_activated\":true,\"has_confirmed_terms\":1,\"activated_at\":\"null\","
                + "\"last_login\":\"2024-05-06 12:30:00\",\"created_at\":\"2024-05-06 00:15:00\",\"updated_at\":\"null\","
                + "\"last_seen\":\"null\",\"is_guest\":0,\"is_superuser\":0,\"api_key\":\"k\",\"facebook_id\":null,"
                + "\"twitter_id\":null,\"user_image\":\"\"}}"});
        User user = SousVideApplication.getInstance().getApi().getUserDetails(7).getResponse();
        assertEquals(12 * 60 + 30, minuteOfDay(user.getLastLoginTime()));
        assertEquals(15, minuteOfDay(user.getCreationTime()));
    }

    /**
     * Reads the hour and minute in the JVM's default time zone, the zone the assertions expect the
     * parsed times to be in.
     */
    private static int minuteOfDay(Date time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(time);
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }

    @Test
    public void cookerOfATypeTheAppDoesNotKnowIsListedAndATapOnItLeadsNowhere() {
        // The one device has type max; the test expects it to be listed all the same.
        faults.put("available_devices", new String[]{"200",
                "{\"status\":1,\"data\":[{\"type\":\"max\",\"name\":\"Max\",\"image\":\"\",\"shop_link\":\"\"}]}"});
        MainActivity main = TestSupport.skip(TestSupport.startLauncher().get()).get();
        ListView start = main.findViewById(R.id.list);
        TestSupport.waitFor("the cooker", () -> start.getCount() == 1);
        // The tap passes a null view. shown(main, type) casts the current fragment and throws if
        // the tap moved to another screen, so these calls are the assertions.
        start.performItemClick(null, 0, 0);
        shown(main, ProductCalculateFragment.class);

        main.findViewById(R.id.manualBarButton).performClick();
        ListView devices = shown(main, SelectProductFragment.class).getView().findViewById(R.id.list);
        TestSupport.waitFor("the cooker", () -> devices.getCount() == 1);
        devices.performItemClick(null, 0, 0);
        shown(main, SelectProductFragment.class);
    }

    @Test
    public void failedReloadAfterTheScreenIsRecreatedLeavesTheRecipesShown() {
        ActivityController<MainActivity> screen = TestSupport.skip(TestSupport.startLauncher().get());
        screen.get().findViewById(R.id.recipesBarButton).performClick();
        AdapterView<?> categories = shown(screen.get()).getView().findViewById(R.id.recipesGridView);
        TestSupport.waitFor("categories", () -> categories.getCount() > 0);
        categories.performItemClick(categories.getAdapter().getView(0, null, categories), 0, 0);
        ListView recipes = shown(screen.get()).getView().findViewById(R.id.recipesListView);
        TestSupport.waitFor("recipes", () -> recipes.getCount() > 0);
        int count = recipes.getCount();
        // The fault goes in after the first load, so only the reload after recreation fails.
        faults.put("recipes", new String[]{"500", "Internal Server Error"});
        ListView restored = shown(screen.recreate().get()).getView().findViewById(R.id.recipesListView);
        // Waits for the reload's background call, then idles the main looper so its failure is
        // handled before the count is compared.
        TestSupport.waitForBackgroundWork("a reload");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, restored.getCount());
    }

    /** More > Forum; returns the message of the dialog the failed load shows, and closes it. */
    private static String forumLoadMessage(MainActivity main) {
        // Kept so that the wait below notices a new dialog even when an earlier one is still the
        // latest.
        Dialog before = ShadowDialog.getLatestDialog();
        main.findViewById(R.id.moreBarButton).performClick();
        click(shown(main).getView().findViewById(R.id.moreSupportListView), "Forum");
        TestSupport.waitFor("load error", () -> ShadowDialog.getLatestDialog() != before);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Dismissed so that the next call starts with no dialog open.
        dialog.dismiss();
        return message(dialog);
    }

    private static String message(Dialog dialog) {
        // A null dialog, or one without the android.R.id.message view, yields null.
        TextView message = dialog == null ? null : dialog.getWindow().getDecorView().findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

}
