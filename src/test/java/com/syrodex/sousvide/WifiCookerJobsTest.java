/*
 * Runs MainActivity under Robolectric through the Wi-Fi (HOME) cooker's flows: provisioning a new
 * cooker, connecting and reconnecting a stored one, cooking by hand or from a recipe, and
 * disconnecting. The MAC stored under "wifi_cooker_mac" in the default shared preferences decides
 * the path. With no MAC, choosing the cooker opens the configuration screen; with one, it goes to
 * the connection screen. Cooker and server work run off the main thread, so each check is a
 * TestSupport.waitFor on a condition, and timed UI work is driven by advancing the main looper's
 * clock. cooking and cookAndStop read the cooker's reported state and serve the manual and recipe
 * tests.
 */
package com.syrodex.sousvide;

import static com.syrodex.sousvide.TestSupport.dialogMessage;
import static com.syrodex.sousvide.TestSupport.shown;
import static com.syrodex.sousvide.TestSupport.text;
import static com.syrodex.sousvide.TestSupport.translation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.syrodex.sousvide.cooker.CookerConnectionState;
import com.syrodex.sousvide.cooker.CookerDevice;
import com.syrodex.sousvide.cooker.CookerState;
import com.syrodex.sousvide.cooker.ICookerManager;
import com.syrodex.sousvide.cooker.connection.WifiConnectionFragment;
import com.syrodex.sousvide.cooker.home.WifiCookerConfigurationFragment;
import com.syrodex.sousvide.cooking.history.CookingHistoryItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.math.BigDecimal;
import java.net.DatagramSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** The Wi-Fi cooker's jobs: choose, configure, connect and reconnect, cook by hand or from a recipe, disconnect. */
@RunWith(RobolectricTestRunner.class)
public class WifiCookerJobsTest extends WifiCookerTestBase {

    @Test
    public void newHomeCookerIsProvisionedAfterAFailedTryThenConnectsAndOffersTheCookingStyles() throws Exception {
        // A WifiInfo with SSID, BSSID and network id is set as the WifiManager's connection info
        // before MainActivity starts, so the configuration screen can fill in the SSID checked
        // below.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("HomeNet");
        shadowOf(wifi).setBSSID("0a:1b:2c:3d:4e:5f");
        shadowOf(wifi).setNetworkId(3);
        shadowOf((WifiManager) login.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        MainActivity main = skipToMain();
        ListView devices = main.findViewById(R.id.list);
        assertEquals("Home Wi-Fi cooker", ((CookerDevice) devices.getItemAtPosition(0)).getName());
        assertEquals("Pro Bluetooth cooker", ((CookerDevice) devices.getItemAtPosition(1)).getName());
        choose(devices, CookerDevice.DeviceType.HOME);

        View config = shown(main, WifiCookerConfigurationFragment.class).getView();
        assertEquals("HomeNet", text(config, R.id.configurationWifiSSID));
        ((EditText) config.findViewById(R.id.configurationWifiPassword)).setText("pa55word");
        // The earlier value of standin.esptouch.port is kept so the finally block can put it back
        // for the tests that follow.
        String port = System.getProperty("standin.esptouch.port");
        // The property is pointed at a local UDP port whose socket closes at the end of this
        // block. The first provisioning try therefore gets no reply and ends in the 5 GHz failure
        // dialog waited for below.
        try (DatagramSocket nobody = new DatagramSocket()) {
            System.setProperty("standin.esptouch.port", String.valueOf(nobody.getLocalPort()));
        }
        try {
            config.findViewById(R.id.configuration_wifi_confirm).performClick();
            TestSupport.waitFor("failure", () -> translation().getWifiConnectionUnsuccessful5g().equals(dialogMessage()));
        } finally {
            // The property is restored whether the wait passes or throws. An unset property is
            // cleared rather than set, since System.setProperty rejects a null value with a
            // NullPointerException.
            if (port == null) {
                System.clearProperty("standin.esptouch.port");
            } else {
                System.setProperty("standin.esptouch.port", port);
            }
        }
        // After OK the configuration screen is back with the typed password kept, so the second
        // try needs no new input.
        TestSupport.pressOk();
        config = shown(main, WifiCookerConfigurationFragment.class).getView();
        assertEquals("pa55word", text(config, R.id.configurationWifiPassword));

        // Counting dialogs before the second try lets the check below prove that exactly one more
        // dialog, the success one, appears despite the pause and resume in between.
        int dialogs = ShadowDialog.getShownDialogs().size();
        config.findViewById(R.id.configuration_wifi_confirm).performClick();
        mainScreen.pause().resume();   // a look at another app while the cooker is provisioned
        TestSupport.waitFor("provisioned", () -> translation().getWifiConnectionSuccess().equals(dialogMessage()));
        // Background work is awaited and the main looper drained first, so any late dialog would
        // already be counted.
        TestSupport.waitForBackgroundWork("provisioning");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        TestSupport.pressOk();
        // A successful provisioning stores the cooker's MAC under this key; the other tests
        // preload the same key to skip provisioning.
        assertEquals(standin.CookerStandIn.MAC, prefs().getString("wifi_cooker_mac", null));
        View connect = shown(main, WifiConnectionFragment.class).getView();
        assertEquals(translation().getStep2ConnectDevice(), text(connect, R.id.connection_wifi_title));
        // Here connecting needs this click; with a MAC stored in advance, the next test reaches
        // the cooking styles with no click on the connection screen.
        connect.findViewById(R.id.connection_wifi_button_connect).performClick();

        TestSupport.waitFor("cooking styles", () -> shown(main) instanceof SelectCookingStyleFragment);
        assertTrue(main.getWifiCookerManager().isConnected());
        shown(main).getView().findViewById(R.id.calculator).performClick();
        shown(main, CalculatorMainFragment.class);
    }

    @Test
    public void storedHomeCookerConnectsThenReconnectsAfterADroppedLinkAndAtTheNextStart() throws Exception {
        // With a MAC already stored, choosing the HOME cooker goes straight to the connection
        // screen, and the cooking styles follow without any click.
        prefs().edit().putString("wifi_cooker_mac", standin.CookerStandIn.MAC).apply();
        MainActivity main = skipToMain();
        choose(main.findViewById(R.id.list), CookerDevice.DeviceType.HOME);
        shown(main, WifiConnectionFragment.class);
        TestSupport.waitFor("cooking styles", () -> shown(main) instanceof SelectCookingStyleFragment);
        shown(main).getView().findViewById(R.id.manual).performClick();
        shown(main, ManualHomeFragment.class);

        // The manager and the progress overlay are taken once because the same objects are checked
        // across the drop and the reconnect.
        ICookerManager cooker = main.getWifiCookerManager();
        View progress = main.findViewById(R.id.progress);
        // After relay(null), the test waits until the manager reports the link gone and the
        // progress overlay shows the connecting text.
        TestSupport.relay(null);
        TestSupport.waitFor("link dropped", () -> !cooker.isConnected() && progress.getVisibility() == View.VISIBLE);
        assertEquals(translation().getConnectingToDevice(), text(progress, R.id.progress_text));
        // Advancing the main looper's clock by 10 seconds runs the timed work posted there. The
        // reconnect must then finish with the overlay hidden again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        TestSupport.waitFor("reconnected", () -> cooker.isConnected() && progress.getVisibility() == View.GONE);

        // the app's process ends (its link with it), and the next start binds a new service
        mainScreen.pause().stop().destroy();
        TestSupport.startStandIns();
        assertFalse(cooker.isConnected());
        // The new activity is kept in mainScreen so that tearDown in WifiCookerTestBase closes it.
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity next = mainScreen.get();
        ListView devices = next.findViewById(R.id.list);
        // The manager can be null until the new activity has it, hence the null check. The first
        // device row must also show the connected status text.
        TestSupport.waitFor("reconnected at start", () -> next.getWifiCookerManager() != null
                && next.getWifiCookerManager().isConnected() && devices.getCount() > 0
                && translation().getConnected().equals(text(devices.getAdapter().getView(0, null, devices), R.id.status)));
        // Unlike the reconnect after a dropped link, this start-up reconnect leaves the progress
        // overlay hidden.
        assertEquals(View.GONE, next.findViewById(R.id.progress).getVisibility());
        // Since the cooker is already connected, choosing the HOME cooker skips the connection
        // screen.
        choose(devices, CookerDevice.DeviceType.HOME);
        shown(next, SelectCookingStyleFragment.class);
    }

    @Test
    public void manualCookingStartsWithHistoryAndIndicatorThenStops() {
        // logIn returns the user id whose cooking history is read below.
        int user = logIn();
        prefs().edit().putString("wifi_cooker_mac", standin.CookerStandIn.MAC).apply();
        MainActivity main = skipToMain();
        main.findViewById(R.id.manualBarButton).performClick();
        ListView devices = shown(main, SelectProductFragment.class).getView().findViewById(R.id.list);
        // The device list fills in after the screen shows, so the test waits for more than one row
        // before choosing.
        TestSupport.waitFor("devices", () -> devices.getCount() > 1);
        choose(devices, CookerDevice.DeviceType.HOME);
        TestSupport.waitFor("manual screen", () -> shown(main) instanceof ManualHomeFragment);

        View manual = shown(main).getView();
        TestSupport.turnKnobQuarter(manual, R.id.manual_set_temp);   // 10.0 °C + 90 tenths
        TestSupport.turnKnobQuarter(manual, R.id.manual_set_time);   // 0 min + 90
        // 19.0 °C shows as 66.2 °F (19.0 × 9/5 + 32 = 66.2), and 90 minutes show as 1 hr 30 min.
        assertEquals("19.0ºC 66.2ºF", text(manual, R.id.tempLabel));
        assertEquals("1 hr 30 min", text(manual, R.id.timeLabel));
        manual.findViewById(R.id.start_cooking).performClick();
        // Right after the click, the preheating dialog is up and the button already reads Stop,
        // before the cooker has confirmed anything.
        assertEquals(translation().getWaterPreheating(), dialogMessage());
        assertEquals(translation().getStopCooking(), text(manual, R.id.start_cooking));
        ICookerManager cooker = main.getWifiCookerManager();
        TestSupport.waitFor("cooking at 19.0 °C for 90 min, shown so", () -> cooking(cooker, new BigDecimal("19.0"), 90)
                && translation().getStopCooking().equals(text(manual, R.id.start_cooking)));
        assertEquals(ICookerManager.TemperatureUnit.CELSIUS, cooker.getCurrentCookerState().getTemperatureUnit());
        // The flicker view's tag holds the cooking indicator's frame, 1 or 2. After 300 ms of
        // main-looper time it holds the other one, so the two readings sum to 3 (1 + 2).
        View flicker = main.findViewById(R.id.flicker);
        Object frame = flicker.getTag();
        assertTrue(frame.equals(1) || frame.equals(2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(3, (int) frame + (int) flicker.getTag());
        mainScreen.pause();   // no frames while paused; they go on after resume
        frame = flicker.getTag();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(frame, flicker.getTag());
        mainScreen.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(3, (int) frame + (int) flicker.getTag());
        // History is read from the server for this user. The item at index 0 must be the manual
        // cook at 19.0 °C for 90 minutes.
        TestSupport.waitFor("history item", () -> {
            List<CookingHistoryItem> history = api.getCookingHistory(user).getResponse();
            return history != null && !history.isEmpty() && history.get(0).getType() == CookingHistoryItem.Type.MANUAL
                    && history.get(0).getCookingTemp() == 19.0f && history.get(0).getCookingTime() == 90;
        });

        // Back from the status screen, the manual screen's new view still offers Stop, also once states arrive
        TestSupport.openStatus(main);
        shown(main, CurrentStatusFragment.class);
        // The state object is kept so the wait below can tell, by reference, that a new state
        // arrived after Back. The label is checked only after that, so a later state could not
        // have changed it.
        CookerState before = cooker.getCurrentCookerState();
        main.onBackPressed();
        View back = shown(main, ManualHomeFragment.class).getView();
        TestSupport.waitFor("a state after Back", () -> cooker.getCurrentCookerState() != before);
        assertEquals(translation().getStopCooking(), text(back, R.id.start_cooking));
        back.findViewById(R.id.start_cooking).performClick();
        // Stopping sets the indicator's tag to 0 at once, before the cooker confirms the stop.
        assertEquals(0, flicker.getTag());
        TestSupport.waitFor("stopped, shown so", () -> cooker.getCurrentCookerState() != null && !cooker.getCurrentCookerState().isCooking()
                && Integer.valueOf(0).equals(flicker.getTag()) && translation().getStartCooking().equals(text(back, R.id.start_cooking)));
    }

    @Test
    public void instructionsOfARecipeAndOfASavedRecipeStartTheCooker() {
        // The id from logIn is used to read the cooking history after the first recipe cook.
        int user = logIn();
        MainActivity main = connectedAtStart();
        openSteak(main);
        // Tapping the empty heart saves the recipe, so it is listed later in SavedRecipesFragment.
        main.findViewById(R.id.like_off).performClick();
        TestSupport.waitFor("saved", () -> main.findViewById(R.id.like_on).getVisibility() == View.VISIBLE);

        shown(main, RecipeDetailFragment.class).getView().findViewById(R.id.recipeDetailViewInstructionsButton).performClick();
        cookAndStop(main);   // the seed's sirloin steak: 56.0 °C for 1 hr 30 min
        List<CookingHistoryItem> history = api.getCookingHistory(user).getResponse();
        assertEquals(CookingHistoryItem.Type.RECIPE, history.get(0).getType());
        assertEquals("101", history.get(0).getRecipe().id);

        main.findViewById(R.id.savedRecipesBarButton).performClick();
        ListView saved = shown(main, SavedRecipesFragment.class).getView().findViewById(R.id.savedRecipesListView);
        TestSupport.waitFor("saved recipes", () -> saved.getCount() > 0);
        // Tapping the first saved recipe opens its instructions, and the same 56.0 °C, 90-minute
        // cook must start and stop again.
        saved.performItemClick(null, 0, 0);
        cookAndStop(main);
    }

    @Test
    public void cookerChoiceAndMoreDisconnectTheConnectedCookerForGood() {
        MainActivity main = connectedAtStart();
        ICookerManager cooker = main.getWifiCookerManager();
        // a recipe's start button opens the cooker choice, where the connected row's button disconnects
        openSteak(main);
        shown(main).getView().findViewById(R.id.recipeDetailStartCookingButton).performClick();
        ListView devices = shown(main, SelectProductFragment.class).getView().findViewById(R.id.list);
        // The list loads after the screen shows. The wait also needs row 0 to report the connected
        // cooker before its button is used.
        TestSupport.waitFor("connected row", () -> devices.getCount() > 1 && ((CookerDevice) devices.getItemAtPosition(0)).isConnected());
        // The row's view is built straight from the adapter, and its button is clicked; the
        // manager is disconnected right after the click.
        devices.getAdapter().getView(0, null, devices).findViewById(R.id.buy).performClick();
        assertFalse(cooker.isConnected());
        // Eleven seconds is more than the 10 seconds that were enough for the reconnect after a
        // dropped link.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));   // no automatic reconnect
        assertEquals(CookerConnectionState.DISCONNECTED, cooker.getConnectionState());

        // Connecting again by hand must also bring back the activity's reconnect flag, so the More
        // screen starts from the same state that connectedAtStart waits for.
        cooker.connect(standin.CookerStandIn.MAC);
        TestSupport.waitFor("connected again", () -> cooker.isConnected() && main.isDoReconnectIfDisconnected());
        main.findViewById(R.id.moreBarButton).performClick();
        ListView rows = shown(main, MoreHomeFragment.class).getView().findViewById(R.id.moreSupportListView);
        // While the cooker is connected, the first More row is the disconnect entry.
        assertEquals(translation().getDisconnectIvide(), rows.getItemAtPosition(0));

        rows.performItemClick(null, 0, 0);
        assertFalse(main.getWifiCookerManager().isConnected());
        // After the disconnect, the list is rebuilt without that entry and starts with the forum.
        assertEquals(translation().getForum(), rows.getItemAtPosition(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));   // no automatic reconnect
        assertEquals(CookerConnectionState.DISCONNECTED, main.getWifiCookerManager().getConnectionState());
    }

    @Test
    public void cookerDisconnectedAndAtOnceConnectedAgainStaysConnected() {
        ICookerManager cooker = connectedAtStart().getWifiCookerManager();
        // The connect follows the disconnect at once, with no wait or looper step between them.
        cooker.disconnect();
        cooker.connect(standin.CookerStandIn.MAC);
        TestSupport.waitFor("connected again", cooker::isConnected);
        AtomicBoolean answered = new AtomicBoolean();
        // The ping's answer lets a full round trip with the cooker pass; the link must still be up
        // afterwards.
        cooker.pingCooker(answered::set);
        TestSupport.waitFor("ping answer", answered::get);
        assertTrue(cooker.isConnected());
    }

    /** Starts the cook shown on the instructions screen, checks the cooker got it, and stops it. */
    private static void cookAndStop(MainActivity main) {
        // The same btn_start button starts the cook and, once its label reads Stop, stops it.
        View instructions = shown(main, CookingInstructionsFragment.class).getView();
        ICookerManager cooker = main.getWifiCookerManager();
        instructions.findViewById(R.id.btn_start).performClick();
        // The wait needs both the cooker's reported state and the button label before the second
        // click.
        TestSupport.waitFor("cooking at 56.0 °C for 90 min, shown so", () -> cooking(cooker, new BigDecimal("56.0"), 90)
                && translation().getStopCooking().equals(text(instructions, R.id.btn_start)));
        instructions.findViewById(R.id.btn_start).performClick();
        TestSupport.waitFor("stopped", () -> cooker.getCurrentCookerState() != null && !cooker.getCurrentCookerState().isCooking());
    }

    /**
     * Returns true only for a non-null state that is cooking at exactly this temperature and time.
     * BigDecimal.equals also compares scale, so "56.0" matches a desired temperature of 56.0 but
     * not 56.00 or 56.
     */
    private static boolean cooking(ICookerManager cooker, BigDecimal temp, int mins) {
        CookerState state = cooker.getCurrentCookerState();
        return state != null && state.isCooking() && temp.equals(state.getDesiredTemp()) && state.getDesiredTimeMins() == mins;
    }
}
