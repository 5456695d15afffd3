/*
 * Lists the cooker devices returned by the app's API and routes the user either to cooking or to
 * the calculator. onCreateView builds the list and adapter once. onResume fetches devices while
 * the adapter is empty and otherwise only refreshes connection flags. loadDevices fills the
 * adapter off the UI thread, then marks HOME rows from the inherited wifiCookerManager and PRO
 * rows from a Bluetooth LE query. Tapping a row stores the chosen device type and opens the WiFi
 * or Bluetooth LE flow, each of which first drops the other transport, while the row button opens
 * the shop or disconnects; the broadcast receiver, MainActivity's state listener and the
 * service-bound hook all end in updateWifiCookersConnectionStatus.
 */
package com.syrodex.sousvide;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.syrodex.sousvide.api.ApiCallFinishedListener;
import com.syrodex.sousvide.api.ApiResponse;
import com.syrodex.sousvide.cooker.CookerConnectionState;
import com.syrodex.sousvide.cooker.CookerDevice;
import com.syrodex.sousvide.cooker.connection.DeviceConnectionType;
import com.syrodex.sousvide.db.DaoWpsCalculatorCategoryValueItem;
import com.syrodex.sousvide.models.RecipeItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives clicks on the calculator tile through onClick, and cooker connection state changes from
 * MainActivity while attached.
 */
public class ProductCalculateFragment extends FragmentExt3  implements View.OnClickListener,
        CookerConnectionStateListener {

    private static final String TAG = "ProductCalculateFragment";

    // the fragment initialization parameters
    public static final String ARG_COOKING_INSTRUCTION = "cook_instruction";
    /**
     * Optional RecipeItem argument; it is forwarded unchanged as "recipe_itm" when a row is tapped
     * in cooking-instruction mode.
     */
    public static final String ARG_RECIPE = "recipe";

    /**
     * Cached root view: onCreateView inflates and wires the list only while this is null, so the
     * same views, adapter and listeners are reused whenever the view is requested again.
     */
    private View mRootView;

    // the fragment initialization parameters
    private String mParam1;
    private String mParam2;
    /**
     * When true, tapping any row opens the cooking-instruction screen for mRecipe instead of
     * selecting that row's device.
     */
    private boolean mCookingInstruction;
    private RecipeItem mRecipe;

    /**
     * Backing list handed to the adapter; ArrayAdapter keeps this list, so the adapter's clear and
     * addAll change it in place.
     */
    private List<CookerDevice> mData;

    private ListView mList;
    private MyAdapter mAdapter;

    /**
     * Holds the result of the most recent Bluetooth LE query made in loadDevices.
     */
    private boolean mBtConnected;

    /**
     * Registered only when the selected device type is HOME; any action other than connected or
     * disconnected is logged and otherwise ignored.
     */
    private final BroadcastReceiver wifiCookerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;

            final String action = intent.getAction();
            // The cooker-state extra is read only for this log line.
            Log.d(TAG, "Received data from WiFi cooker [action=" + action + "], " +
                    "[data=" + intent.getParcelableExtra("bc_data_cooker_state") + "]");

            if ("bc_action_device_disconnected".equals(action)
                    || "bc_action_device_connected".equals(action)) {

                // Connection to a WiFi cooker has been established/disconnected, toggle the 'status' icon
                // accordingly
                updateWifiCookersConnectionStatus();
            }
        }
    };

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ProductCalculateFragment.
     */
    public static ProductCalculateFragment newInstance(Bundle bundle) {
        // The bundle becomes the arguments that onCreate reads for ARG_COOKING_INSTRUCTION and
        // ARG_RECIPE; either key may be absent.
        ProductCalculateFragment fragment = new ProductCalculateFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public ProductCalculateFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults are set before the arguments are read, so a null bundle or missing keys give
        // false and null.
        mCookingInstruction = false;
        mRecipe = null;
        mBtConnected = false;

        if (getArguments() != null) {
            mCookingInstruction = getArguments().getBoolean(ARG_COOKING_INSTRUCTION, false);

            if (getArguments().containsKey(ARG_RECIPE))
                mRecipe = getArguments().getParcelable(ARG_RECIPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_product_calculate, container, false);
            setContent(mRootView);
            // applyTranslation looks its labels up inside mRootView, so it must run after
            // inflation.
            applyTranslation();

            mData = new ArrayList<CookerDevice>();

            mList = (ListView) mRootView.findViewById(R.id.list);

            // Rows are rendered by MyAdapter.getView, which inflates R.layout.row_product itself
            // and replaces ArrayAdapter's default use of the text view ID passed here.
            mAdapter = new MyAdapter(getActivity(), inflater, R.layout.row_product, R.id.text, mData);
            mList.setAdapter(mAdapter);

            mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // In cooking-instruction mode the tapped position is not used; only the recipe
                    // from the arguments goes on to the next screen.
                    if (mCookingInstruction) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("recipe_itm", mRecipe);
                        showFragment(FragmentContainerActivity.FRAGMENT_COOKING_INSTRUCTION, true, bundle, false);
                    } else {
                        // Retrieve the row clicked
                        final CookerDevice selectedDevice = mAdapter.getItem(position);
                        // Rows without a device type are ignored, leaving the current selection
                        // unchanged.
                        if (selectedDevice != null && selectedDevice.getDeviceType() != null) {

                            // Update currently selected device type
                            currentDeviceType = selectedDevice.getDeviceType();
                            // The choice is stored on the application instance as well as in the
                            // inherited currentDeviceType field set just above; onResume and
                            // loadDevices read that field to decide which connection status to
                            // refresh.
                            SousVideApplication.getInstance().setCurrentCookerDevice(currentDeviceType);

                            switch (selectedDevice.getDeviceType()) {
                                case HOME:
                                    // handle WiFi device selected
                                    handleWiFiDeviceSelected();
                                    break;
                                case PRO:
                                    // handle Bluetooth LE device selected
                                    handleBluetoothLEDeviceSelected();
                                    break;
                                default:
                                    // Device types other than HOME and PRO are only logged,
                                    // although the type has already been stored above.
                                    Log.w(TAG, "Unknown device type, ignoring... [deviceType="
                                            + selectedDevice.getDeviceType().name() + "]");
                            }
                        }
                    }
                }
            });
        }

        // Set listeners for click events
        setOnClick(R.id.calculatorLayout, this);
        return mRootView;
    }

    @Override
    public void onResume() {
        // An empty adapter means no devices are loaded yet (first visit, an empty result or a
        // failed request), so devices are fetched; otherwise only the receiver registration and
        // the connection flags are refreshed.
        super.onResume();

        //Stop auto connect timer
        onRestoreFragment(FragmentContainerActivity.FRAGMENT_SELECT_PRODUCTS);

        // Refresh UI
        if (mAdapter.getCount() == 0)
            loadDevices();
        else {
            // The WiFi receiver is registered only when HOME is the selected type.
            if (currentDeviceType == CookerDevice.DeviceType.HOME) {
                // register BroadcastReceiver for listening to WiFi cooker activity
                registerWiFiCookerReceiver(wifiCookerReceiver);
            }

            // Poll WiFi cookers status
            if (wifiCookerManager != null) {
                updateWifiCookersConnectionStatus();

                if (wifiCookerManager.getCurrentCookerState() != null) {
                    // setStatus gets 1 while the WiFi cooker reports cooking and 0 otherwise; the
                    // call is skipped when no cooker state is known yet.
                    setStatus(wifiCookerManager.getCurrentCookerState().isCooking() ? 1 : 0);
                }
            }
        }
    }

    /**
     * Fetches devices through getAvailableDevices; the callback runs on the UI thread and returns
     * early once the fragment has no activity, so results that arrive after detaching are dropped.
     */
    private void loadDevices() {
        getAvailableDevices(new ApiCallFinishedListener<List<CookerDevice>>() {
            @Override
            public void onCallFinished(ApiResponse<List<CookerDevice>> response) {
                if (getActivity() == null)
                    return;

                // On success the list is replaced wholesale; on failure a warning dialog appears
                // and the adapter keeps its old rows, so an adapter that is still empty makes the
                // next onResume try again.
                if (response.isSuccess()) {
                    final List<CookerDevice> devices = response.getResponse();

                    // Update device list
                    mAdapter.clear();
                    mAdapter.addAll(devices);
                    mAdapter.notifyDataSetChanged();

                    // Both conditions are needed because updateWifiCookersConnectionStatus
                    // dereferences wifiCookerManager for each HOME row.
                    if (currentDeviceType == CookerDevice.DeviceType.HOME && wifiCookerManager != null) {
                        // register BroadcastReceiver for listening to WiFi cooker activity
                        registerWiFiCookerReceiver(wifiCookerReceiver);
                        updateWifiCookersConnectionStatus();
                    }

                    // Update BT connection status
                    if (currentDeviceType == CookerDevice.DeviceType.PRO) {
                        // For PRO, the Bluetooth LE query result is copied onto every PRO row's
                        // connected flag (two PRO rows both become connected when it reports
                        // true), and the progress indicator is hidden.
                        isBtLEConnected(new OnQueryResult() {
                            @Override
                            public boolean onQueryResult(boolean isBtLEConnected) {
                                // hide BT load progress
                                setVisibility(R.id.progress, false);

                                mBtConnected = isBtLEConnected;

                                final int noOfDevices = mAdapter.getCount();
                                if (mAdapter != null && noOfDevices > 0) {
                                    // Check for connected Bluetooth LE devices ...
                                    for (int i = 0; i < noOfDevices; i++) {

                                        final CookerDevice item = mAdapter.getItem(i);
                                        if (item != null && item.getDeviceType() == CookerDevice.DeviceType.PRO) {
                                            item.setConnected(isBtLEConnected);
                                        }
                                    }

                                    mAdapter.notifyDataSetChanged();
                                }
                                return false;
                            }
                        });
                    }
                } else {
                    // Show error message
                    Utils.showMessageDialog(getActivity(), R.string.calculator_get_devices_error, R.string.warning, null);
                }
            }
        });
    }

    /**
     * Fills five labels from the inherited translation object; the layout must contain all five
     * IDs, since each lookup result is used without a null check.
     */
    private void applyTranslation() {
        TextView textView = (TextView) mRootView.findViewById(R.id.textView4);
        textView.setText(translation.getLetsGetCooking());

        TextView gotADevice = (TextView) mRootView.findViewById(R.id.gotADeviceView);
        gotADevice.setText(translation.getGotADevice());

        textView = (TextView) mRootView.findViewById(R.id.textView5);
        textView.setText(translation.getNotGotADevice());

        textView = (TextView) mRootView.findViewById(R.id.deviceGoView);
        textView.setText(translation.getGo());

        textView = (TextView) mRootView.findViewById(R.id.calculatorLabel);
        textView.setText(translation.getCalculator());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Registration happens only for a MainActivity host and is undone in onDetach, so state
        // callbacks stop once the fragment leaves.
        if (getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).addCookerConnectionStateListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).removeCookerConnectionStateListener(this);

    }

    @Override
    public void onConnectionStateChanged(CookerConnectionState state) {
        Log.d(TAG, "onConnectionStateChanged [" + state.name() + "]");

        // Only CONNECTED and DISCONNECTED refresh the list; every other state is logged and
        // ignored.
        switch (state) {
            case CONNECTED:
            case DISCONNECTED:
                if (wifiCookerManager != null) {
                    updateWifiCookersConnectionStatus();
                }
                break;
            default:
                break;
        }
    }

    /**
     * This method updates the connection status of all WiFi cookers to reflect
     * the actual WiFi cooker's current state.
     */
    private void updateWifiCookersConnectionStatus() {
        // Sets each HOME row's connected flag from the WiFi manager and leaves other rows alone,
        // so wifiCookerManager must be non-null whenever a HOME row exists; with no rows the
        // method only notifies the adapter.
        final int noOfCookers = mAdapter.getCount();
        for (int i = 0; i < noOfCookers; i++) {
            final CookerDevice item = mAdapter.getItem(i);

            if (item != null && item.getDeviceType() == CookerDevice.DeviceType.HOME) {
                item.setConnected(wifiCookerManager.isConnected());
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Only the calculator tile is handled: it opens the calculator page at the root category
        // with icons enabled.
        switch (v.getId()) {
            case R.id.calculatorLayout:
                Bundle bundle = new Bundle();
                bundle.putBoolean("use_icons", true);
                bundle.putString("parent_id", DaoWpsCalculatorCategoryValueItem.ROOT_CATEGORY);
                showFragment(FragmentContainerActivity.FRAGMENT_PAGE_CALCULATOR, true, bundle, false);
                break;

            default:
                break;
        }
    }

    /**
     * Base-class hook that refreshes HOME rows, then the cooking status when the manager reports a
     * state, mirroring the refresh in onResume.
     */
    @Override
    protected void onWifiCookerServiceBound() {
        // Query current state of the WiFi cooker service
        updateWifiCookersConnectionStatus();

        if (wifiCookerManager.getCurrentCookerState() != null) {
            setStatus(wifiCookerManager.getCurrentCookerState().isCooking() ? 1 : 0);
        }
    }

    @Override
    protected boolean isWifiCookerServiceAware() {
        return true;
    }

    /**
     * Runs the API request in doInBackground on the shared thread pool and hands the response to
     * the listener in onPostExecute on the UI thread; the listener must not be null.
     */
    private void getAvailableDevices(@NonNull final ApiCallFinishedListener<List<CookerDevice>> listener) {
        new AsyncTask<Void, Void, ApiResponse<List<CookerDevice>>>() {
            @Override
            protected ApiResponse<List<CookerDevice>> doInBackground(Void... params) {
                return SousVideApplication.getInstance().getApi().getAvailableCookerDevices();
            }

            @Override
            protected void onPostExecute(ApiResponse<List<CookerDevice>> response) {
                listener.onCallFinished(response);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Drops any WiFi connection without naming a device, which skips the reconnect settings and
     * row reset and only refreshes the list. It then asks for the Bluetooth LE state: if not
     * connected it opens the Bluetooth screen with cooking style as the follow-up, and if
     * connected it opens cooking style directly.
     */
    private void handleBluetoothLEDeviceSelected() {

        // Disconnect from WiFi cooker
        disconnectWifiCooker(/* device = */null);

        // When a Bluetooth LE (PRO type) has been selected, we first need to
        // make sure no other connection exists.
        isBtLEConnected(new OnQueryResult() {
            @Override
            public boolean onQueryResult(boolean isBtLEConnected) {
                if (!isBtLEConnected) {
                    // Connect to sous vide cooker: bluetooth
                    Bundle bundle = new Bundle();
                    bundle.putInt("bundle_following_fragment", FragmentContainerActivity.FRAGMENT_SELECT_COOKING_STYLE);
                    showFragment(FragmentContainerActivity.FRAGMENT_BT, true, bundle, false);
                } else {
                    // Bluetooth LE has already been connected, simply open the cooker screen
                    Bundle bundle = new Bundle();
                    showFragment(FragmentContainerActivity.FRAGMENT_SELECT_COOKING_STYLE, true, bundle, false);
                }

                return false;
            }
        });
    }

    /**
     * A connected Bluetooth LE cooker is disconnected inside the query callback; the WiFi decision
     * below does not read that result. An active WiFi connection goes straight to cooking style.
     * Otherwise a stored "wifi_cooker_mac" preference leads to the connection screen, and its
     * absence leads to WiFi configuration.
     */
    private void handleWiFiDeviceSelected() {

        // Disconnect from BT cooker, if necessary
        isBtLEConnected(new OnQueryResult() {
            @Override
            public boolean onQueryResult(boolean isBtLEConnected) {
                if (isBtLEConnected) {
                    disconnectBTCooker(null);
                }

                return false;
            }
        });

        // A null wifiCookerManager counts as not connected here.
        if ((wifiCookerManager != null) && wifiCookerManager.isConnected()) {
            // WiFi connection is currently active, open the cooker screen
            showFragment(FragmentContainerActivity.FRAGMENT_SELECT_COOKING_STYLE, true, new Bundle(), false);
        } else {

            // WiFi connection is not yet established.
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

            // If a WiFi cooker has been stored in the app's preferences, connect
            // to it, otherwise display the list of available devices to connect to.
            if (!prefs.contains("wifi_cooker_mac")) {

                // No WiFi has been remembered, choose one
                Bundle bundle = new Bundle();
                bundle.putInt("bundle_following_fragment", FragmentContainerActivity.FRAGMENT_SELECT_COOKING_STYLE);
                showFragment(FragmentContainerActivity.FRAGMENT_WIFI_CONFIGURATION_FRAGMENT, true, bundle, false);

            } else {
                // A WiFi has been remembered, connect to it
                ((MainActivity) getActivity()).setReconnectingDeviceType(null);

                // The connection screen gets the WIFI transport, the cooking-style follow-up and
                // the simplified display flag; clearing the reconnecting type just above requires
                // a MainActivity host.
                Bundle bundle = new Bundle();
                bundle.putSerializable("bundle_connection_type", DeviceConnectionType.WIFI);
                bundle.putInt("bundle_following_fragment", FragmentContainerActivity.FRAGMENT_SELECT_COOKING_STYLE);
                bundle.putBoolean("bundle_simplified_display", true);
                showFragment(FragmentContainerActivity.FRAGMENT_DEVICE_CONNECTION_FRAGMENT, true, bundle, false);
            }
        }
    }

    /**
     * Without a Bluetooth service nothing happens, not even an adapter refresh. Otherwise close
     * runs before disconnect, and only a non-null item has its status and connected flags cleared.
     */
    private void disconnectBTCooker(CookerDevice item) {
        BluetoothLeService bluetooth = getService();
        if (bluetooth != null) {
            bluetooth.close();
            bluetooth.disconnect();

            if (item != null) {
                item.setStatus(false);
                item.setConnected(false);
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * With a device, automatic reconnecting is turned off on MainActivity and the row is reset.
     * The adapter is refreshed either way, and the manager disconnects only if it is currently
     * connected; a null manager makes the whole call a no-op.
     */
    private void disconnectWifiCooker(CookerDevice item) {
        if (wifiCookerManager != null) {
            if (item != null) {
                // Forbid further automatic reconnecting attempts
                ((MainActivity) getActivity()).setDoReconnectIfDisconnected(false);
                ((MainActivity) getActivity()).setReconnectingDeviceType(null);

                item.setStatus(false);
                item.setConnected(false);
            }
            mAdapter.notifyDataSetChanged();

            // Disconnect from current WiFi cooker, if connected
            if (wifiCookerManager.isConnected())
                wifiCookerManager.disconnect();
        }
    }

    @Override
    public int getBackgroundDrawable() {
        return R.drawable.bg_image_5;
    }

    /**
     * Binds each CookerDevice into a row with its name, image and connection status, plus a button
     * whose action depends on the row's connected flag.
     */
    public class MyAdapter extends ArrayAdapter<CookerDevice> {
        public LayoutInflater mInflater;

        public MyAdapter(Context context, LayoutInflater inflater, int layoutResource, int viewResId, CookerDevice[] objects) {
            super(context, layoutResource, viewResId, objects);

            this.mInflater = inflater;
        }

        public MyAdapter(Context context, LayoutInflater inflater, int layoutResource, int viewResId, List<CookerDevice> objects) {
            super(context, layoutResource, viewResId, objects);

            this.mInflater = inflater;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Recycled rows skip inflation, so every property below is set on each bind, in
                // both the connected and the disconnected branch.
                convertView = mInflater.inflate(R.layout.row_product, null);
            }

            final CookerDevice device = getItem(position);

            TextView txt = (TextView) convertView.findViewById(R.id.text);
            if (txt != null) {
                txt.setText(device.getName());
            }

            ImageView img = (ImageView) convertView.findViewById(R.id.img);
            // The device image is loaded through Glide, bound to the hosting activity.
            Glide.with(getActivity()).load(device.getImageUrl()).into(img);

            // The status label shows the translated connected text or the connect prompt.
            if (device.isConnected()) {
                txt = (TextView) convertView.findViewById(R.id.status);
                if (txt != null) {
                    txt.setText(translation.getConnected());
                }
            } else {
                txt = (TextView) convertView.findViewById(R.id.status);
                if (txt != null) {
                    txt.setText(translation.getConnect());
                }
            }

            // Status image
            img = (ImageView) convertView.findViewById(R.id.img_status);
            // status_1 marks a connected device, status_0 a disconnected one.
            if (img != null) {
                if (device.isConnected()) {
                    img.setImageResource(R.drawable.status_1);
                } else {
                    img.setImageResource(R.drawable.status_0);
                }
            }

            // Buy button text
            TextView bt_text = (TextView) convertView.findViewById(R.id.text1);
            if (bt_text != null) {
                if(!device.isStatus()) {
                    bt_text.setText("Buy");
                } else {
                    bt_text.setText("Buy");
                }
            }

            // Change buy icon based on connection status
            img = (ImageView) convertView.findViewById(R.id.buyDisconnectImageView);
            if(img != null) {
                // Connected rows show the disconnect icon, others the buy icon.
                if(device.isConnected()) {
                    img.setImageResource(R.drawable.disconnect_icon);
                } else {
                    img.setImageResource(R.drawable.buy_icon);
                }

            }
            // btn_buy listener
            View btn = convertView.findViewById(R.id.buy);
            // A new listener is attached on every bind, replacing the one from the row's previous
            // device; it captures the device at this position.
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Open the shop when not connected, otherwise disconnect
                    if (!device.isConnected()) {
                        // Not connected: the device's shop link opens in the web screen.
                        final Bundle bundle = new Bundle();
                        bundle.putString("url", device.getShopLink());
                        showFragment(FragmentContainerActivity.FRAGMENT_WEB, true, bundle, false);
                    } else {
                        // Consider no device is selected
                        currentDeviceType = null;
                        // Connected: the selection is cleared on the application and in the field
                        // before disconnecting by transport, so later refreshes treat no device
                        // type as selected.
                        SousVideApplication.getInstance().setCurrentCookerDevice(currentDeviceType);

                        // Determine full logout (already connected) based on the device type
                        switch (device.getDeviceType()) {
                            case HOME:
                                disconnectWifiCooker(device);
                                break;
                            case PRO:
                                // disconnect from BT
                                disconnectBTCooker(device);
                                break;

                            default:
                                // Other device types are logged and stay connected.
                                Log.w(TAG, "Unsupported device type [" + device.getDeviceType().name() + "]");
                        }
                    }
                }
            });

            return convertView;
        }
    }
}
