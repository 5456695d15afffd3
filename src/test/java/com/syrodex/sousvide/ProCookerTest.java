package com.syrodex.sousvide;

import static com.syrodex.sousvide.TestSupport.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.syrodex.sousvide.cooker.CookerDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;

/** The PRO job: the Bluetooth shadows stand in for the adapter and the cooker, whose GATT client sees CookerCmd's frames. */
@RunWith(RobolectricTestRunner.class)
public class ProCookerTest {

    @Test
    public void proCookerIsFoundConnectedThenCooksAndStopsFromTheManualScreen() {
        TestSupport.startStandIns();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice cooker = adapter.getRemoteDevice("00:11:22:33:44:55");
        BluetoothGattService service = new BluetoothGattService(BluetoothLeService.UUID_COOKER_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BluetoothLeService.UUID_COOKER_DATA,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGatt[] link = new BluetoothGatt[1];
        shadowOf(cooker).setGattConnectionInterceptor(gatt -> {
            link[0] = gatt;
            shadowOf(gatt).addDiscoverableService(service);
        });

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestSupport.waitFor("first-run data", () -> PreferenceManager.getDefaultSharedPreferences(login)
                .getBoolean("__initial_data_loaded", false));
        login.findViewById(R.id.skip).performClick();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity())
                .setup().get();

        TestSupport.waitFor("device list", () -> shown(main) instanceof ProductCalculateFragment
                && ((ListView) shown(main).getView().findViewById(R.id.list)).getCount() > 1);
        ListView devices = shown(main).getView().findViewById(R.id.list);
        for (int i = 0; i < devices.getCount(); i++) {
            if (((CookerDevice) devices.getItemAtPosition(i)).getDeviceType() == CookerDevice.DeviceType.PRO) {
                devices.performItemClick(null, i, i);
            }
        }
        TestSupport.waitFor("scan", () -> shown(main) instanceof BtConnectFragment
                && !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(cooker, -60, new byte[0]);
        TestSupport.waitFor("GATT connection", () -> link[0] != null);
        shadowOf(link[0]).notifyConnection(cooker.getAddress());

        TestSupport.waitFor("cooking style", () -> shown(main) instanceof SelectCookingStyleFragment);
        shown(main).getView().findViewById(R.id.manual).performClick();
        TestSupport.waitFor("manual screen", () -> shown(main) instanceof ManualHomeFragment);
        ShadowBluetoothGatt gatt = shadowOf(link[0]);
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
