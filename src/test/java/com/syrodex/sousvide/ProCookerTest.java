/*
 * Runs the PRO cooker through the manual and status screens under Robolectric, while
 * ShadowBluetoothGatt records each write the app makes. After connectProCooker, each step taps the
 * UI and compares the latest written bytes with a CookerCmd frame. The frames checked are the
 * notification enable, the status request, the preset, the start and the stop. The main looper is
 * idled 300 ms after each start tap, because the start frame follows the preset only after that
 * delay.
 */
package com.syrodex.sousvide;

import static com.syrodex.sousvide.TestSupport.shown;
import static com.syrodex.sousvide.TestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;

/** The PRO job: the Bluetooth shadows stand in for the adapter and the cooker, whose GATT client sees CookerCmd's frames. */
@RunWith(RobolectricTestRunner.class)
public class ProCookerTest extends AppTestBase {

    @Test
    public void proCookerIsFoundConnectedThenCooksAndStopsFromTheManualAndTheStatusScreens() {
        MainActivity main = skipToMain();
        BluetoothGatt link = connectProCooker(main);
        ShadowBluetoothGatt gatt = shadowOf(link);
        // the cooker's replies are switched on
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, gatt.getLatestWrittenBytes());
        shown(main).getView().findViewById(R.id.manual).performClick();
        TestSupport.waitFor("manual screen", () -> shown(main) instanceof ManualHomeFragment);
        // Opening the manual screen writes a GetStatus request to the cooker.
        assertArrayEquals(CookerCmd.GetStatus(null), gatt.getLatestWrittenBytes());

        View manual = shown(main).getView();
        TestSupport.turnKnobQuarter(manual, R.id.manual_set_temp);   // 10.0 °C + 90 tenths
        TestSupport.turnKnobQuarter(manual, R.id.manual_set_time);   // 0 min + 90
        manual.findViewById(R.id.start_cooking).performClick();
        // SettingPreset(1, 190, 90, null) carries the knobs' 190 tenths, that is 19.0 °C, and 90
        // minutes. Start has not been written yet at this point.
        assertArrayEquals(CookerCmd.SettingPreset(1, 190, 90, null), gatt.getLatestWrittenBytes());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertArrayEquals(CookerCmd.Start(1), gatt.getLatestWrittenBytes());

        // A second tap on the same button while cooking writes Stop once the looper has idled.
        manual.findViewById(R.id.start_cooking).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertArrayEquals(CookerCmd.Stop(), gatt.getLatestWrittenBytes());

        // started again, the status screen shows what was sent and stops the cook
        manual.findViewById(R.id.start_cooking).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        TestSupport.openStatus(main);
        View status = shown(main, CurrentStatusFragment.class).getView();
        // The 190 tenths show as 19.0, and the 90 minutes show as 1 hr 30 min.
        assertEquals("19.0" + main.getString(R.string.celsius), text(status, R.id.targetTemp));
        assertEquals("1 hr 30 min", text(status, R.id.targetTime));
        assertEquals(View.VISIBLE, status.findViewById(R.id.status_stop).getVisibility());
        status.findViewById(R.id.status_stop).performClick();
        assertArrayEquals(CookerCmd.Stop(), gatt.getLatestWrittenBytes());
        assertEquals(View.GONE, status.findViewById(R.id.status_stop).getVisibility());
        // The flicker view's tag drops to 0 as soon as the stop is sent.
        assertEquals(0, main.findViewById(R.id.flicker).getTag());

        // Back on the manual screen, one tap starts again
        main.onBackPressed();
        View back = shown(main, ManualHomeFragment.class).getView();
        assertEquals(TestSupport.translation().getStartCooking(), text(back, R.id.start_cooking));
        back.findViewById(R.id.start_cooking).performClick();
        // The knob values survive the return to the manual screen, so the first tap sends the same
        // preset again.
        assertArrayEquals(CookerCmd.SettingPreset(1, 190, 90, null), gatt.getLatestWrittenBytes());
    }

}
