package com.syrodex.sousvide;

import static com.syrodex.sousvide.TestSupport.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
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
    public void proCookerIsFoundConnectedThenCooksAndStopsFromTheManualScreen() {
        MainActivity main = skipToMain();
        BluetoothGatt link = connectProCooker(main);
        shown(main).getView().findViewById(R.id.manual).performClick();
        TestSupport.waitFor("manual screen", () -> shown(main) instanceof ManualHomeFragment);
        ShadowBluetoothGatt gatt = shadowOf(link);
        assertArrayEquals(CookerCmd.GetSTatus(null), gatt.getLatestWrittenBytes());

        View manual = shown(main).getView();
        TestSupport.turnKnobQuarter(manual, R.id.manual_set_temp);   // 10.0 °C + 90 tenths
        TestSupport.turnKnobQuarter(manual, R.id.manual_set_time);   // 0 min + 90
        manual.findViewById(R.id.start_cooking).performClick();
        assertArrayEquals(CookerCmd.SettingPreset(1, 190, 90, null), gatt.getLatestWrittenBytes());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertArrayEquals(CookerCmd.Start(1), gatt.getLatestWrittenBytes());

        manual.findViewById(R.id.start_cooking).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertArrayEquals(CookerCmd.Stop(), gatt.getLatestWrittenBytes());
    }

}
