package com.syrodex.sousvide;

import static com.syrodex.sousvide.TestSupport.shown;
import static com.syrodex.sousvide.TestSupport.text;
import static com.syrodex.sousvide.TestSupport.translation;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;

import com.syrodex.sousvide.cooker.CookerConnectionState;
import com.syrodex.sousvide.cooker.CookerDevice;
import com.syrodex.sousvide.cooker.CookerState;
import com.syrodex.sousvide.cooker.ICookerManager;
import com.syrodex.sousvide.cooker.connection.WifiConnectionFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/** Rules the cooker jobs rest on: the Wi-Fi protocol, temperature units, the calculator's selection stack. */
@RunWith(RobolectricTestRunner.class)
public class CookerRulesTest extends WifiCookerTestBase {

    private static final String MAC = standin.CookerStandIn.MAC;

    @Test
    public void relayedStateLinesBecomeTheCookerStateAndMalformedOnesAreIgnored() throws Exception {
        ICookerManager cooker = connectedAtStart().getWifiCookerManager();

        // text before RMFC_ is dropped; Fahrenheit values are whole degrees
        TestSupport.relay("xx RMFC_" + MAC + "_{A2#1#1#145#0130#140#1#0012}");
        // Waiting on the current time field tells this line's state apart from any earlier state.
        TestSupport.waitFor("Fahrenheit state", () -> cooker.getCurrentCookerState() != null
                && cooker.getCurrentCookerState().getCurrentTimeMins() == 12);
        CookerState state = cooker.getCurrentCookerState();
        assertTrue(state.isCooking());
        assertEquals(new BigDecimal("145"), state.getDesiredTemp());
        // The time field 0130 is read as hours and minutes, giving 90.
        assertEquals(90, state.getDesiredTimeMins());
        assertEquals(new BigDecimal("140"), state.getCurrentTemp());
        // The field after the current temperature, set to 1 here, gives low water.
        assertTrue(state.isLowWater());
        assertEquals(12, state.getCurrentTimeMins());

        // Celsius values are tenths of a degree
        TestSupport.relay("RMFC_" + MAC + "_{A2#0#0#625#0045#601#0#0003}");
        TestSupport.waitFor("Celsius state", () -> cooker.getCurrentCookerState() != null
                && cooker.getCurrentCookerState().getCurrentTimeMins() == 3);
        state = cooker.getCurrentCookerState();
        assertFalse(state.isCooking());
        // 625 tenths give 62.5, and 601 gives 60.1.
        assertEquals(new BigDecimal("62.5"), state.getDesiredTemp());
        assertEquals(45, state.getDesiredTimeMins());
        assertEquals(new BigDecimal("60.1"), state.getCurrentTemp());
        assertFalse(state.isLowWater());
        assertEquals(3, state.getCurrentTimeMins());

        // nine fields, another reply than A2, or fewer than 26 characters after the brace:
        // ignored; the ping's answer comes after them
        TestSupport.relay("RMFC_" + MAC + "_{A2#1#0#625#01#30#584#0#001}");
        TestSupport.relay("RMFC_" + MAC + "_{A2#1#0#625}");
        TestSupport.relay("RMFC_" + MAC + "_{A3#1#0#625#0130#584#0#0012}");
        AtomicBoolean answered = new AtomicBoolean();
        cooker.pingCooker(answered::set);
        TestSupport.waitFor("ping answer", answered::get);
        // Still the same object, so none of the three bad lines replaced the state, and none of
        // them dropped the connection.
        assertSame(state, cooker.getCurrentCookerState());
        assertEquals(CookerConnectionState.CONNECTED, cooker.getConnectionState());
    }

    @Test
    public void cookerThatNeverAnswersFailsAfterEightSecondsWithTheHints() {
        // Saving an unknown address as the chosen cooker makes the HOME choice try a cooker that
        // never answers.
        prefs().edit().putString("wifi_cooker_mac", "02C00C5E1DFF").apply();   // a cooker the relay does not know
        MainActivity main = skipToMain();
        long tapped = SystemClock.uptimeMillis();
        choose(main.findViewById(R.id.list), CookerDevice.DeviceType.HOME);
        shown(main, WifiConnectionFragment.class);
        // The wait ends once some task is due more than 5 s ahead, which timer() then reads as the
        // handshake timer.
        TestSupport.waitFor("handshake timer", () -> timer() > SystemClock.uptimeMillis() + 5000);
        long due = timer();
        // The timer must be due 8000 to 8499 ms after the tap; the slack covers clock time that
        // passes before it is posted.
        assertTrue((due - tapped) + " ms", due - tapped >= 8000 && due - tapped < 8500);

        // each frame the screen asks for moves Robolectric's clock on by 15 ms, so the check before the timer stops
        // 100 ms short of it
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        // Runs the looper up to 100 ms before the timer: the state is still CONNECTING and no new
        // dialog has opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(due - 100 - SystemClock.uptimeMillis()));
        assertEquals(CookerConnectionState.CONNECTING, main.getWifiCookerManager().getConnectionState());
        assertSame(before, ShadowDialog.getLatestDialog());
        // Running on to the due time fires the timer, which drops the connection to DISCONNECTED
        // and opens the hints dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(due - SystemClock.uptimeMillis()));
        assertEquals(CookerConnectionState.DISCONNECTED, main.getWifiCookerManager().getConnectionState());
        assertEquals(translation().getWifiConnectionUnsuccessfulHints(), TestSupport.dialogMessage());

        // After OK, the connection screen shows its full form again with the connect button
        // visible.
        TestSupport.pressOk();
        View full = shown(main, WifiConnectionFragment.class).getView();
        assertEquals(View.VISIBLE, full.findViewById(R.id.connection_wifi_button_connect).getVisibility());
    }

    @Test
    public void unitChosenInMoreSetsWhatTheCookerIsSentAndWhatTheStatusShows() {
        MainActivity main = connectedAtStart();
        // Fahrenheit is picked before any cook, so the cooker is sent Fahrenheit values.
        chooseUnit(main, translation().getFarenheit());

        main.findViewById(R.id.manualBarButton).performClick();
        View manual = shown(main, ManualHomeFragment.class).getView();
        TestSupport.turnKnobQuarter(manual, R.id.manual_set_temp);   // 19.0 °C = 66.2 °F
        TestSupport.turnKnobQuarter(manual, R.id.manual_set_time);
        manual.findViewById(R.id.start_cooking).performClick();
        ICookerManager cooker = main.getWifiCookerManager();
        // The cooker holds whole Fahrenheit degrees, so 66.2 arrives as 66; the wait also needs
        // the flicker view's tag to be something other than 0.
        TestSupport.waitFor("cooking at 66 °F", () -> cooker.getCurrentCookerState() != null
                && cooker.getCurrentCookerState().isCooking()
                && cooker.getCurrentCookerState().getTemperatureUnit() == ICookerManager.TemperatureUnit.FAHRENHEIT
                && new BigDecimal("66").equals(cooker.getCurrentCookerState().getDesiredTemp())
                && !Integer.valueOf(0).equals(main.findViewById(R.id.flicker).getTag()));
        TestSupport.openStatus(main);
        View status = shown(main, CurrentStatusFragment.class).getView();
        // The status target shows the cooker's 66 with the Fahrenheit sign.
        TestSupport.waitFor("target in °F", () -> ("66" + main.getString(R.string.fahrenheit)).equals(text(status, R.id.targetTemp)));

        chooseUnit(main, translation().getCelcius());
        TestSupport.openStatus(main);
        View again = shown(main, CurrentStatusFragment.class).getView();
        // Back in Celsius, the same 66 °F is converted for display: (66 − 32) × 5 / 9 = 18.89,
        // shown as 18.9.
        TestSupport.waitFor("target in °C", () -> ("18.9" + main.getString(R.string.celsius)).equals(text(again, R.id.targetTemp)));
    }

    @Test
    public void proFramesCarryTheChosenPresetAndTheFwAndGhRepliesDecode() {
        // preset 2, 60.0 °C, 90 min
        assertArrayEquals(new byte[]{'S', 'P', 2, 1, (byte) 0xe2, 0x40, 0x25, (byte) 0x80, 0x5a},
                Arrays.copyOf(CookerCmd.SettingPreset(2, 600, 90, null), 9));
        // Byte 4 of the start frame is the preset number, 3 here.
        assertEquals(3, CookerCmd.Start(3)[4]);
        byte[] reply = {'F', 'W', 0, 1, 0, 2, 0x11, 0x11};
        // Each decoder keeps the two command letters as cmd; the same buffer serves both once its
        // first two bytes are changed.
        assertEquals("FW", new CookerCmd().decodeResponseFW(reply).cmd);
        reply[0] = 'G';
        reply[1] = 'H';
        assertEquals("GH", new CookerCmd().decodeResponseGH(reply).cmd);
    }

    @Test
    public void backOnACalculatorLevelPopsItsChoiceAndTheCalculatorTabClearsThem() {
        MainActivity main = skipToMain();
        main.findViewById(R.id.calculatorLayout).performClick();
        // Taps the first row on each of two levels, and each tap pushes a choice;
        // onInterfaceUpdate returns that stack, so its size counts the choices.
        for (int level = 0; level < 2; level++) {
            ListView list = shown(main, CalculatorMainFragment.class).getView().findViewById(R.id.calculatorListView);
            list.performItemClick(null, 0, 0);
        }
        assertEquals(2, main.onInterfaceUpdate().size());

        // Back pops one choice and stays on the calculator list.
        main.onBackPressed();
        shown(main, CalculatorMainFragment.class);
        assertEquals(1, main.onInterfaceUpdate().size());

        // The calculator tab returns to the product page and empties the stack.
        main.findViewById(R.id.calcBarButton).performClick();
        shown(main, ProductCalculateFragment.class);
        assertTrue(main.onInterfaceUpdate().isEmpty());
    }

    /** When the last task posted to the main looper is due: the handshake timer, 8 s on. */
    private static long timer() {
        // Robolectric's main looper reports when its last scheduled task is due, read here in
        // uptime milliseconds.
        return shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis();
    }

    /** More > the unit's row. */
    private static void chooseUnit(MainActivity main, String row) {
        main.findViewById(R.id.moreBarButton).performClick();
        ListView units = shown(main, MoreHomeFragment.class).getView().findViewById(R.id.moreTempListView);
        // laidOut creates the row views so that getChildAt(i) matches position i.
        TestSupport.laidOut(units);
        for (int i = 0; i < units.getCount(); i++) {
            // Every row whose text equals row is clicked; the loop does not stop at the first
            // match.
            if (row.equals(units.getItemAtPosition(i))) {
                units.performItemClick(units.getChildAt(i), i, i);
            }
        }
    }
}
