/*
 * Finds the cooker by scanning for devices that advertise its service, connects to the first one
 * seen and waits for service discovery, all under a 10 s timeout. onResume registers the GATT
 * receiver and starts once the service answers. onPause stops the scan, timeout and animation and
 * unregisters the receiver. mConnecting gates the receiver, so broadcasts outside an attempt are
 * ignored. On success it turns on the cooker's replies and opens the fragment named in the
 * arguments; on a disconnection, timeout or setup failure it shows a dialog.
 */
package com.syrodex.sousvide;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrodex.sousvide.cooker.connection.WifiConnectionFragment;

import java.util.UUID;

/**
 * Connection screen for the PRO cooker: scans for it over Bluetooth LE, connects through
 * BluetoothLeService and, once the cooker's services are found, moves to the following fragment.
 */
public class BtConnectFragment extends FragmentExt3 {

    private static final String TAG = BtConnectFragment.class.getSimpleName();

    /**
     * Scanning and connecting give up after 10 s.
     */
    private static final long CONNECT_TIMEOUT = 10 * 1000;

    private ImageView connectionIconView;
    /**
     * -1 means no following screen, so after connecting the fragment stays where it is.
     */
    private int followingFragmentId = -1;
    private Bundle followingFragmentData = null;

    private BluetoothLeService mBluetoothLeService;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * True from the start of an attempt until success, failure or pause.
     */
    private boolean mConnecting = false;
    /**
     * True only while a scan is running; it makes repeated stops and late scan results be ignored.
     */
    private boolean mScanning = false;
    private final Handler mHandler = new Handler();

    public static BtConnectFragment newInstance(Bundle args) {
        BtConnectFragment fragment = new BtConnectFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            followingFragmentId = args.getInt(WifiConnectionFragment.BUNDLE_FOLLOWING_FRAGMENT, -1);
            followingFragmentData = args.getBundle(WifiConnectionFragment.BUNDLE_FOLLOWING_FRAGMENT_DATA);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_connect_device_simplified, container, false);
        ((TextView) rootView.findViewById(R.id.connection_wifi_title)).setText(translation.getConnectingToDevice());
        connectionIconView = rootView.findViewById(R.id.connection_icon);
        // anim_1 must be an AnimationDrawable, because the start and stop code casts the drawable
        // to one.
        connectionIconView.setImageResource(R.drawable.anim_1);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        onRestoreFragment(FragmentContainerActivity.FRAGMENT_BT);
        // Registered in onResume and removed in onPause, so broadcasts reach it only while the
        // fragment is resumed.
        registerBt(mGattUpdateReceiver);
        // Answers once the Bluetooth LE service is bound.
        isBtLEConnected(new OnQueryResult() {
            @Override
            public boolean onQueryResult(boolean connected) {
                // The connected answer is not used; a new scan starts on each resume.
                startConnecting();
                return true;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        stopConnecting();
        unregisterBt(mGattUpdateReceiver);
    }

    private void startConnecting() {
        mBluetoothLeService = getService();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Any missing piece fails at once with the dialog, before the scan or timeout starts.
        if (mBluetoothLeService == null || !mBluetoothLeService.initialize() || mBluetoothAdapter == null) {
            connectionFailed();
            return;
        }
        mConnecting = true;
        ((AnimationDrawable) connectionIconView.getDrawable()).start();
        // The timeout is posted before scanning, so it also covers the scan; connectionFailed
        // removes it if the scan cannot start.
        mHandler.postDelayed(mTimeoutRunnable, CONNECT_TIMEOUT);
        // Filtering by service UUID reports only devices that advertise the cooker service.
        mScanning = mBluetoothAdapter.startLeScan(new UUID[]{BluetoothLeService.UUID_COOKER_SERVICE}, mLeScanCallback);
        if (!mScanning) {
            connectionFailed();
        }
    }

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Scan results arrive on a Bluetooth thread, once per advertisement.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Several results can be queued before the scan stops; only the first one,
                    // seen while mScanning is still true, starts a connection.
                    if (mScanning) {
                        mScanning = false;
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        Log.d(TAG, "PRO cooker found [" + device.getAddress() + "], connecting...");
                        mBluetoothLeService.connect(device.getAddress());
                    }
                }
            });
        }
    };

    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // The dialog is shown first, then the pending connection is dropped so the service
            // holds no client.
            connectionFailed();
            mBluetoothLeService.disconnect();
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Also drops a disconnection that follows a success, since mConnecting is already
            // false by then.
            if (!mConnecting) {
                return;
            }
            if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(intent.getAction())) {
                // Stops the timeout before anything else, so it cannot fire after success.
                stopConnecting();
                mBluetoothLeService.setDeviceConnected(true);
                // As the manual screen does: ask for the state and turn the cooker's replies on.
                if (mBluetoothLeService.cookerRequestState()) {
                    // Notifications are only turned on when the status request was written.
                    mBluetoothLeService.notifyCookerData(true);
                }
                if (followingFragmentId >= 0) {
                    showFragment(followingFragmentId, true, followingFragmentData, false, false);
                }
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(intent.getAction())) {
                connectionFailed();
            }
        }
    };

    private void stopConnecting() {
        // Can run more than once, e.g. from connectionFailed and then onPause; the flags make the
        // scan stop only once.
        mConnecting = false;
        mHandler.removeCallbacks(mTimeoutRunnable);
        if (mScanning) {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        ((AnimationDrawable) connectionIconView.getDrawable()).stop();
        ((AnimationDrawable) connectionIconView.getDrawable()).selectDrawable(0); // reset to the first frame
    }

    private void connectionFailed() {
        stopConnecting();
        Utils.showMessageDialog(getActivity(), R.string.bt_connection_failed, R.string.warning, null);
    }

    @Override
    public int getBackgroundDrawable() {
        return R.drawable.bg_image_5;
    }
}
