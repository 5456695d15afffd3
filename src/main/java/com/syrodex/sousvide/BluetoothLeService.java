/*
 * Holds a single GATT connection to the cooker for screens bound in the same process through
 * LocalBinder. connect() starts the link, and the callback then broadcasts ACTION_GATT_CONNECTED,
 * starts service discovery and broadcasts ACTION_GATT_SERVICES_DISCOVERED. After that the screens
 * mark the device connected, enable notifications and send commands through writeCooker. Each
 * command looks up the data characteristic afresh and returns false while there is no GATT client
 * or cooker service. Replies are forwarded raw as ACTION_DATA_AVAILABLE with the bytes in
 * EXTRA_DATA, and the last preset sent is kept for the screens to read back.
 */
package com.syrodex.sousvide;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.UUID;

/**
 * GATT client for the PRO cooker. CookerCmd's 20-byte frames are written to the cooker's data
 * characteristic, and its replies come back as notifications on the same characteristic.
 * Connection changes and replies are broadcast with the actions below.
 */
public class BluetoothLeService extends Service {

    private static final String TAG = BluetoothLeService.class.getSimpleName();

    /**
     * Sent through LocalBroadcastManager, so only receivers registered within this app get them.
     */
    public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

    /**
     * 16-bit short UUIDs written out in full with the Bluetooth base UUID; the connection screen
     * filters its scan on the service one.
     */
    public static final UUID UUID_COOKER_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_COOKER_DATA = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * Client Characteristic Configuration descriptor, written to make the cooker send
     * notifications.
     */
    private static final UUID UUID_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Lets a bound component in the same process call the service directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Address of the last connect(), kept after disconnection; the status and preset frames
     * include it.
     */
    private String mBluetoothDeviceAddress;
    /**
     * Set by the screens once the cooker's services are discovered, cleared on disconnection.
     */
    private boolean mDeviceConnected = false;
    /**
     * The last preset sent, in tenths of °C and minutes, until the cooker is stopped; 0 when none.
     */
    private int mPresetTemp;
    private int mPresetMinutes;

    /**
     * Callbacks arrive on a Bluetooth binder thread, not the main thread; they only log and
     * broadcast.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected to GATT server, discovering services");
                broadcastUpdate(ACTION_GATT_CONNECTED);
                // Discovery must finish before getService can find the cooker service, so commands
                // fail until ACTION_GATT_SERVICES_DISCOVERED.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "Disconnected from GATT server");
                // Cleared here so the screens see the drop even if they never called disconnect().
                mDeviceConnected = false;
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
            // The bytes are put unparsed; receivers decode the reply.
            intent.putExtra(EXTRA_DATA, characteristic.getValue());
            LocalBroadcastManager.getInstance(BluetoothLeService.this).sendBroadcast(intent);
        }
    };

    private void broadcastUpdate(final String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the GATT client when the service is destroyed.
        disconnect();
    }

    /**
     * Returns false when the device has no Bluetooth.
     */
    public boolean initialize() {
        // The adapter is looked up once and reused on later calls.
        if (mBluetoothAdapter == null) {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null) {
                mBluetoothAdapter = bluetoothManager.getAdapter();
            }
        }
        return mBluetoothAdapter != null;
    }

    /**
     * Connects to the cooker with this address. The result comes later as ACTION_GATT_CONNECTED,
     * then ACTION_GATT_SERVICES_DISCOVERED.
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // Any earlier client is closed first, so at most one connection is held.
        disconnect();
        // autoConnect false asks for a direct connection now instead of waiting for the device to
        // appear; a true return means only that the attempt started.
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        mBluetoothDeviceAddress = address;
        return mBluetoothGatt != null;
    }

    /**
     * Drops the link to the cooker and releases the GATT client.
     */
    public void disconnect() {
        mDeviceConnected = false;
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.disconnect();
        // close() releases the client, and nulling the field makes every command return false
        // until connect() runs again.
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    /**
     * Tells the cooker that the phone leaves (DS); disconnect() then drops the link.
     */
    public boolean close() {
        // Only writes the frame; the link stays up until disconnect() is called.
        return writeCooker(CookerCmd.Disconnect());
    }

    public boolean isDeviceConnected() {
        return mDeviceConnected;
    }

    public void setDeviceConnected(boolean connected) {
        mDeviceConnected = connected;
    }

    /**
     * Asks the cooker for its status (GS); returns whether the request was written.
     */
    public boolean cookerRequestState() {
        return writeCooker(CookerCmd.GetStatus(mBluetoothDeviceAddress));
    }

    /**
     * Sets the cooker's preset: temperature in tenths of °C (625 = 62.5 °C) and whole minutes.
     */
    public boolean cookerSetPreset(int temp, int minutes) {
        // Stored before the write, so the values stay even when the frame could not be sent.
        mPresetTemp = temp;
        mPresetMinutes = minutes;
        // E.g. cookerSetPreset(625, 90) asks for 62.5 °C for 90 minutes.
        return writeCooker(CookerCmd.SettingPreset(1, temp, minutes, mBluetoothDeviceAddress));
    }

    public boolean cookerStart() {
        return writeCooker(CookerCmd.Start(1));
    }

    public boolean cookerStop() {
        // Reset to 0 before the write, whether or not the stop frame is sent.
        mPresetTemp = 0;
        mPresetMinutes = 0;
        return writeCooker(CookerCmd.Stop());
    }

    public int getPresetTemp() {
        return mPresetTemp;
    }

    public int getPresetMinutes() {
        return mPresetMinutes;
    }

    /**
     * Turns the cooker's replies (notifications on the data characteristic) on or off.
     */
    public boolean notifyCookerData(boolean enable) {
        BluetoothGattCharacteristic characteristic = getCookerCharacteristic();
        // Enabling it locally only lets Android deliver notifications; the descriptor write below
        // asks the cooker to send them.
        if (characteristic == null || !mBluetoothGatt.setCharacteristicNotification(characteristic, enable)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CLIENT_CONFIG);
        if (descriptor == null) {
            // Without the descriptor only the local setting changes, and this is still reported as
            // success.
            return true;
        }
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        // True means the descriptor write was queued, not that the cooker confirmed it.
        return mBluetoothGatt.writeDescriptor(descriptor);
    }

    private BluetoothGattCharacteristic getCookerCharacteristic() {
        if (mBluetoothGatt == null) {
            return null;
        }
        BluetoothGattService service = mBluetoothGatt.getService(UUID_COOKER_SERVICE);
        // Null before discovery has completed or when the device lacks the service.
        return service == null ? null : service.getCharacteristic(UUID_COOKER_DATA);
    }

    private boolean writeCooker(byte[] frame) {
        BluetoothGattCharacteristic characteristic = getCookerCharacteristic();
        if (characteristic == null) {
            Log.w(TAG, "Cooker not connected, frame not sent");
            return false;
        }
        characteristic.setValue(frame);
        // Returns whether Android accepted the write request; delivery to the cooker is not
        // confirmed here.
        return mBluetoothGatt.writeCharacteristic(characteristic);
    }
}
