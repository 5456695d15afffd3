/*
 * A screen that connects to a cooker and then moves on to a follow-up fragment. In onCreate, the
 * arguments choose the connection type, the next fragment and its data, and a simplified or full
 * layout; onCreateView builds that layout and wires its buttons. Pressing connect, or service
 * binding in simplified mode, starts the icon animation and asks wifiCookerManager to connect on a
 * background thread. The result comes back as a local broadcast to wifiCookerReceiver, which is
 * registered only between onResume and onPause. The receiver stops the animation and then either
 * opens the next fragment or shows an error dialog.
 */
package com.syrodex.sousvide.cooker.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrodex.sousvide.FragmentContainerActivity;
import com.syrodex.sousvide.FragmentExt3;
import com.syrodex.sousvide.MainActivity;
import com.syrodex.sousvide.OnQueryResult;
import com.syrodex.sousvide.R;
import com.syrodex.sousvide.Utils;
import com.syrodex.sousvide.cooker.ICookerManager;

public class WifiConnectionFragment extends FragmentExt3 {

    private static final String TAG = WifiConnectionFragment.class.getSimpleName();

    /**
     * Argument keys read in onCreate. BUNDLE_FOLLOWING_FRAGMENT and its data name the screen to
     * open after a successful connection.
     */
    public static final String BUNDLE_CONNECTION_TYPE = "bundle_connection_type";
    public static final String BUNDLE_FOLLOWING_FRAGMENT = "bundle_following_fragment";
    public static final String BUNDLE_FOLLOWING_FRAGMENT_DATA = "bundle_following_fragment_data";
    public static final String BUNDLE_SIMPLIFIED_DISPLAY = "bundle_simplified_display";
    public static final String BUNDLE_IS_STEP_2 = "bundle_is_step_2";

    private View mRootView;

    private DeviceConnectionType deviceConnectionType;
    /**
     * -1 means there is no follow-up screen, so a successful connection only stops the animation.
     */
    private int followingFragmentId = -1;
    private Bundle followingFragmentData = null;
    private boolean simplifiedDisplay = false;
    private boolean isStep2 = false;
    private ImageView connectionIconView;

    /**
     * Local broadcasts are delivered on the main thread, and this receiver touches views, so it is
     * registered only while the fragment is resumed.
     */
    private BroadcastReceiver wifiCookerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            switch (intent.getAction()) {
                case ICookerManager.BC_ACTION_DEVICE_CONNECTED:
                    ((AnimationDrawable) connectionIconView.getDrawable()).stop();
                    ((AnimationDrawable) connectionIconView.getDrawable()).selectDrawable(0); // reset to the first frame
                    // The animation is stopped and reset to its first frame before deciding
                    // whether to move on. With followingFragmentId at -1 the user stays on this
                    // screen.
                    if (followingFragmentId >= 0) {
                        showFragment(followingFragmentId, true, followingFragmentData, false, false);
                    }
                    break;
                case ICookerManager.BC_ACTION_DEVICE_CONNECTION_FAILED:
                    ((AnimationDrawable) connectionIconView.getDrawable()).stop();
                    ((AnimationDrawable) connectionIconView.getDrawable()).selectDrawable(0); // reset to the first frame
                    // The host must be MainActivity for this cast. The error dialog appears only
                    // when the host reports no device type being reconnected, so failures during a
                    // reconnect show nothing here.
                    if (((MainActivity)getActivity()).getReconnectingDeviceType() == null) {
                        Utils.showMessageDialog(getContext(), translation.getWifiConnectionUnsuccessfulHints(), translation.getError(), false, new OnQueryResult() {
                            @Override
                            public boolean onQueryResult(boolean result) {
                                // Dismissing the dialog from the simplified layout swaps in the
                                // full connection screen; from the full layout the user just
                                // stays.
                                if (simplifiedDisplay) {
                                    Bundle args = getArguments();
                                    // onCreate reads this flag with a default of false, so
                                    // removing it makes the new screen use the full layout.
                                    args.remove(BUNDLE_SIMPLIFIED_DISPLAY); // show the full connection screen instead
                                    showFragment(FragmentContainerActivity.FRAGMENT_DEVICE_CONNECTION_FRAGMENT, true, args, false, false);
                                }
                                return true;
                            }
                        });
                    }
                    break;
            }
        }
    };

    public static WifiConnectionFragment newInstance(Bundle args) {
        WifiConnectionFragment fragment = new WifiConnectionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each value is optional, and a missing key leaves the field default; for example,
        // followingFragmentId stays -1.
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(BUNDLE_CONNECTION_TYPE)) {
                this.deviceConnectionType = (DeviceConnectionType) args.getSerializable(BUNDLE_CONNECTION_TYPE);
            }
            if (args.containsKey(BUNDLE_FOLLOWING_FRAGMENT)) {
                this.followingFragmentId = args.getInt(BUNDLE_FOLLOWING_FRAGMENT);
            }
            if (args.containsKey(BUNDLE_FOLLOWING_FRAGMENT_DATA)) {
                this.followingFragmentData = args.getBundle(BUNDLE_FOLLOWING_FRAGMENT_DATA);
            }
            // getBoolean returns false when the key is absent, so the full layout and the
            // non-step-2 title are the defaults.
            this.simplifiedDisplay = args.getBoolean(BUNDLE_SIMPLIFIED_DISPLAY);
            this.isStep2 = args.getBoolean(BUNDLE_IS_STEP_2, false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The simplified layout gets only its title text here; the hint, problem, configure and
        // connect texts belong to the full layout.
        if (simplifiedDisplay) {
            mRootView = inflater.inflate(R.layout.fragment_connect_device_simplified, container, false);  // root layout
            ((TextView) mRootView.findViewById(R.id.connection_wifi_title)).setText(translation.getConnectingToDevice());
        } else {
            mRootView = inflater.inflate(R.layout.fragment_connect_device, container, false);  // root layout
            ((TextView) mRootView.findViewById(R.id.connection_wifi_hint_title)).setText(translation.getWifiLightOff());
            ((TextView) mRootView.findViewById(R.id.connection_wifi_problem_connecting)).setText(translation.getProblemConnecting());
            ((TextView) mRootView.findViewById(R.id.connection_wifi_hints)).setText(translation.getHintsTips());
            ((TextView) mRootView.findViewById(R.id.connection_wifi_button_configure)).setText(translation.getMyWifiChanged());
            ((TextView) mRootView.findViewById(R.id.connection_wifi_button_connect)).setText(translation.getConnect());
            // The title depends on whether this screen is shown as the second step of a setup
            // flow.
            if (isStep2) {
                ((TextView) mRootView.findViewById(R.id.connection_wifi_title)).setText(translation.getStep2ConnectDevice());
            } else {
                ((TextView) mRootView.findViewById(R.id.connection_wifi_title)).setText(translation.getConnectYourDevice());
            }
            mRootView.findViewById(R.id.connection_wifi_hints).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFragment(FragmentContainerActivity.FRAGMENT_WIFI_HINTS_FRAGMENT, false, null, false);
                }
            });
        }
        // Both layouts need a connection_icon view whose drawable is an AnimationDrawable, because
        // the receiver and the connect code cast it.
        connectionIconView = mRootView.findViewById(R.id.connection_icon);
        // Requires deviceConnectionType to be set from the arguments, since switching on null
        // throws. WIFI keeps the layout's own icon drawable, while BLUETOOTH_LE replaces it with
        // anim_1.
        switch (deviceConnectionType) {
            case BLUETOOTH_LE:
                connectionIconView.setImageResource(R.drawable.anim_1);
                break;
            case WIFI:
                break;
            default:
                Log.w(TAG, "Unsupported device type [" + deviceConnectionType.name() + "]");
        }
        // Buttons are wired only for the full layout; the simplified one starts connecting from
        // onWifiCookerServiceBound instead.
        if (!simplifiedDisplay) {
            mRootView.findViewById(R.id.connection_wifi_button_connect).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    connectionButtonClicked();
                }
            });
            mRootView.findViewById(R.id.connection_wifi_button_configure).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    configureButtonClicked();
                }
            });
        }
        return mRootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with registration in onResume, so no broadcast reaches the receiver while the
        // fragment is paused. A connection result that arrives while paused is never seen.
        unregisterWifiCookerReceiver(wifiCookerReceiver);
        Log.d(TAG, "WiFi cooker broadcast receiver unregistered");
    }

    @Override
    public void onResume() {
        super.onResume();
        registerWiFiCookerReceiver(wifiCookerReceiver);
        Log.d(TAG, "WiFi cooker broadcast receiver registered");
    }

    private void connectionButtonClicked() {
        // Only WIFI starts a connection; BLUETOOTH_LE only logs.
        switch (deviceConnectionType) {
            case BLUETOOTH_LE:
                Log.d(TAG, "Connecting to BT LE cooker...");
                break;
            case WIFI:
                Log.d(TAG, "Connecting to WiFi cooker...");
                ((AnimationDrawable) connectionIconView.getDrawable()).start();
                // The connect call runs on the shared thread pool so it does not block the main
                // thread. The animation stops only when the receiver gets a connected or failed
                // broadcast.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                        ((AnimationDrawable) connectionIconView.getDrawable()).start();
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        // The address is read from the default shared preferences. If it is
                        // missing or empty, no connect is attempted and no broadcast follows, so
                        // the animation keeps running.
                        String connectionData = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("wifi_cooker_mac", null);
                        if (!TextUtils.isEmpty(connectionData)) {
                            wifiCookerManager.connect(connectionData);
                        }
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            default:
                Log.d(TAG, "Unknown WiFi cooker type [" + deviceConnectionType.name() + "], ignoring");
        }
    }

    private void configureButtonClicked() {
        // A fresh bundle carries only the follow-up screen and its data, so the configuration
        // screen can continue to the same target; the connection type and display flags are not
        // passed on.
        Bundle args = new Bundle();
        args.putInt(BUNDLE_FOLLOWING_FRAGMENT, this.followingFragmentId);
        args.putBundle(BUNDLE_FOLLOWING_FRAGMENT_DATA, this.followingFragmentData);
        showFragment(FragmentContainerActivity.FRAGMENT_WIFI_CONFIGURATION_FRAGMENT, true, args, false, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the connection type in the saved state under the same key that the arguments use.
        outState.putSerializable(BUNDLE_CONNECTION_TYPE, this.deviceConnectionType);
    }

    @Override
    protected boolean isWifiCookerServiceAware() {
        return true;
    }

    @Override
    protected void onWifiCookerServiceBound() {
        // In simplified mode, connecting starts as soon as this hook runs, because that layout has
        // no wired connect button.
        if (this.simplifiedDisplay) {
            connectionButtonClicked();
        }
    }

    @Override
    public int getBackgroundDrawable() {
        return R.drawable.bg_image_5;
    }

}
