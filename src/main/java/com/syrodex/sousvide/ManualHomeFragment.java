/*
 * Lets the user pick a cooking temperature and time with a rotary knob overlay, then starts or
 * stops a cook on either a Wi-Fi (HOME) or a Bluetooth LE (PRO) cooker. Tapping a set button opens
 * the overlay, and rotation events move a pending knob value. Confirm copies that value into the
 * committed temperature or mins, which the labels show and start uses. Start sends the committed
 * values to the cooker for the current device type and, for a logged-in user, posts a history
 * record in the background. Two broadcast receivers, registered in onResume and released in
 * onPause, feed cooker state back through setCooking, which keeps the start button text and
 * isCooking in step.
 */
package com.syrodex.sousvide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syrodex.sousvide.account.AccountManager;
import com.syrodex.sousvide.api.ApiCallFinishedListener;
import com.syrodex.sousvide.api.ApiResponse;
import com.syrodex.sousvide.cooker.CookerConnectionState;
import com.syrodex.sousvide.cooker.CookerDevice;
import com.syrodex.sousvide.cooker.CookerState;
import com.syrodex.sousvide.cooker.ICookerManager;
import com.syrodex.sousvide.cooking.CircularSelectorView;
import com.syrodex.sousvide.cooking.history.CookingHistoryItem;
import com.syrodex.sousvide.models.RecipeItem;

import java.math.BigDecimal;

/**
 * Fragment which let user to choose cooking temperature and time
 */
public class ManualHomeFragment extends FragmentExt3 implements View.OnClickListener {

    /**
     * Argument and saved-state keys; the temperature value holds tenths of a degree Celsius and
     * the time value holds whole minutes.
     */
    public static final String BUNDLE_TEMPERATURE = "temperature";
    public static final String BUNDLE_TIME = "time";
    public static final String ARG_RECIPE = "recipe";

    /**
     * Knob limits: temperatures are in tenths of a degree, so 100..1000 reads as 10.0..100.0 °C in
     * getTempString, and times are whole minutes.
     */
    private static final int TEMP_MIN = 100; // 10 degrees in celsius
    private static final int TEMP_MAX = 1000; // 100 degrees in celsius
    private static final int TIME_MIN = 0; // 0 min
    private static final int TIME_MAX = 1440; // 1440 minutes = 24 hours


    private static final String TAG = ManualHomeFragment.class.getSimpleName();

    private TextView timeLabel;
    private TextView tempLabel;
    private ViewGroup tempTimeDialogLayout;
    private TextView timeTempSelectionTextView;
    private CircularSelectorView timeTempControl;
    private TextView dialogValue;

    private enum DialogType {
        TEMP, TIME
    }

    /**
     * Selects which value the knob edits and which one confirm commits; it is null until a set
     * button is first tapped, and while null, confirm changes neither value.
     */
    private DialogType dialogType;

    private ViewGroup mRootView;
    private Handler mHandler;
    /**
     * Mirrors whether a cook is running; change it only through setCooking so the start button
     * text stays in step.
     */
    private boolean isCooking = false;

    /**
     * Committed temperature in tenths of a degree Celsius; this is what the label shows, what is
     * saved on recreation and what start sends.
     */
    private float temperature = 100;
    /**
     * Pending knob value; it reaches temperature only when the overlay is confirmed.
     */
    private float knobTemperature = 100;
    /**
     * Committed cook time in whole minutes, with knobMins as its pending counterpart.
     */
    private float mins = 0;
    private float knobMins = 0;
    private RecipeItem mRecipe; // Set when the arguments carry a recipe

    private BluetoothLeService mService; // for Professional

    /**
     * Read from preferences in onCreate; decides whether a HOME cooker is sent a Fahrenheit value
     * or the raw tenths value.
     */
    private ICookerManager.TemperatureUnit tempUnit = ICookerManager.TemperatureUnit.CELSIUS;


    /**
     * The args may hold BUNDLE_TEMPERATURE, BUNDLE_TIME and ARG_RECIPE; float keys that are
     * missing read as 0 in onCreate.
     */
    public static ManualHomeFragment newInstance(Bundle args) {
        ManualHomeFragment fragment = new ManualHomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the committed values survive recreation; an open overlay and its knob value are
        // lost.
        outState.putFloat(BUNDLE_TEMPERATURE, temperature);
        outState.putFloat(BUNDLE_TIME, mins);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null && args.containsKey(ARG_RECIPE)) {
            mRecipe = args.getParcelable(ARG_RECIPE);
        }

        // Saved state takes precedence over arguments. An absent key yields 0f, which start later
        // rejects with the enter-temperature-and-time dialog.
        if (savedInstanceState != null) {
            temperature = savedInstanceState.getFloat(BUNDLE_TEMPERATURE);
            mins = savedInstanceState.getFloat(BUNDLE_TIME);
        } else if (args != null) {
            temperature = args.getFloat(BUNDLE_TEMPERATURE);
            mins = args.getFloat(BUNDLE_TIME);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SousVideApplication.getAppContext());
        // valueOf throws IllegalArgumentException if the stored string is not a TemperatureUnit
        // constant name.
        tempUnit = ICookerManager.TemperatureUnit.valueOf(prefs.getString("temperature_units", ICookerManager.TemperatureUnit.CELSIUS.name()));
    }

    /**
     * Handles HOME cooker broadcasts. Every intent first re-reads the manager's connection state,
     * and only the data-received action updates the cooking flag from the attached CookerState.
     */
    private final BroadcastReceiver wifiCookerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent == null) return;
            final String action = intent.getAction();
            CookerState data = intent.getParcelableExtra("bc_data_cooker_state");
            Log.d(TAG, "Received data from WiFi cooker [action=" + action + "], [data=" + data + "]");

            synchronized (this) {
                // CONNECTED hides any connecting progress; DISCONNECTED shows it and asks the
                // activity to reconnect; other states leave the UI as it is.
                switch (wifiCookerManager.getConnectionState()) {
                    case CONNECTED:
                        if (isProgressActive()) {
                            ManualHomeFragment.this.showProgress(false);
                        }
                        updateUIForCookerConnectionState(CookerConnectionState.CONNECTED);
                        break;
                    case DISCONNECTED:
                        requestReconnect();
                        break;
                }
            }

            // The state extra is read again here; a null extra leaves isCooking unchanged.
            if ("bc_action_device_data_received".equals(action)) {
                final CookerState cookerState = intent.getParcelableExtra("bc_data_cooker_state");
                if (cookerState != null) {
                    setCooking(cookerState.isCooking());
                }
            }
        }
    };

    // BT LE broadcast
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Dispatches on the action. Disconnect clears cooking. Service discovery requests the
            // cooker state and enables notifications only if that request was written. Any
            // non-empty data packet marks cooking as running without parsing it.
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                Logger.logInfo("Cooker connected");
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                Logger.logInfo("Cooker disconnected");
                // mService may be null when getService returned none, so each branch checks it
                // before use.
                if (mService != null) {
                    mService.setDeviceConnected(false);
                }
                setCooking(false);
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                Logger.logInfo("Cooker discovered");
                if (mService != null) {
                    // write to cooker
                    if (mService.cookerRequestState()) {
                        Logger.logInfo("Wait for response...");
                        mService.notifyCookerData(true);
                    }
                }
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                Logger.logInfo("Data available");
                Bundle bd = intent.getExtras();
                if (bd != null && bd.containsKey("com.example.bluetooth.le.EXTRA_DATA")) {
                    byte[] message = bd.getByteArray("com.example.bluetooth.le.EXTRA_DATA");
                    if (message != null && message.length > 0) {
                        Logger.logInfo("Cooker: response " + message.length);
                        // Logs each byte as two upper-case hex digits plus a space, e.g. {0x0A,
                        // 0xFF} becomes "0A FF ".
                        StringBuilder hex = new StringBuilder(message.length);
                        for (byte b : message) {
                            hex.append(String.format("%02X ", b));
                        }
                        Logger.logInfo("Cooker: response " + hex.toString());
                        setCooking(true);
                    }
                }
            }
        }

    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_manual_home, container, false);
        setContent(mRootView);
        // Handler bound to the main thread, used to delay the PRO start and stop commands by 300
        // ms.
        mHandler = new Handler();

        tempTimeDialogLayout = mRootView.findViewById(R.id.manual_temp_time_dialog);
        TextView manualSettingsTitle = mRootView.findViewById(R.id.manual_cooking_title);
        manualSettingsTitle.setText(translation.getSettings());

        TextView manualSetTime = mRootView.findViewById(R.id.manual_set_time);
        manualSetTime.setText(translation.getSetTime());

        TextView manualSetTemp = mRootView.findViewById(R.id.manual_set_temp);
        manualSetTemp.setText(translation.getSetTemp());

        setTextView(R.id.timeTempSelectionTitle, translation.getSetTemp());

        timeLabel = mRootView.findViewById(R.id.timeLabel);
        tempLabel = mRootView.findViewById(R.id.tempLabel);

        timeTempControl = mRootView.findViewById(R.id.timeTempControl);
        // Each rotation adds delta straight to the active knob value, clamped to its range, so one
        // unit is 0.1 degree or one minute. The ratio maps the range onto 0..1, e.g.
        // knobTemperature 550 gives (550-100)/900 = 0.5.
        timeTempControl.setOnRotationListener((angle, delta, timeMillis) -> {
            Log.i(TAG, String.format("ROTATION: %.2f, %.2f, %d", angle, delta, timeMillis));
            if (dialogType == DialogType.TEMP) {
                knobTemperature += delta;
                if (knobTemperature > TEMP_MAX) {
                    knobTemperature = TEMP_MAX;
                } else if (knobTemperature < TEMP_MIN) {
                    knobTemperature = TEMP_MIN;
                }
                timeTempSelectionTextView.setText(getTempString(true));
                float ratio = (knobTemperature - TEMP_MIN) / (float) (TEMP_MAX - TEMP_MIN);
                setTimeTempDialogBackground(ratio);
            } else {
                knobMins += delta;
                if (knobMins > TIME_MAX) {
                    knobMins = TIME_MAX;
                } else if (knobMins < TIME_MIN) {
                    knobMins = TIME_MIN;
                }
                timeTempSelectionTextView.setText(getTimeString(true));
                float ratio = (knobMins - TIME_MIN) / (float) (TIME_MAX - TIME_MIN);
                setTimeTempDialogBackground(ratio);
            }
        });

        // This is looked up after the listener is set, but the listener reads it only when a
        // rotation arrives.
        timeTempSelectionTextView = mRootView.findViewById(R.id.timeTempSelectionTextView);

        Button manualDialogConfirm = mRootView.findViewById(R.id.manual_temp_time_dialog_confirm);
        manualDialogConfirm.setText(translation.getDone());

        Button startCooking = mRootView.findViewById(R.id.start_cooking);
        // A view made again (Back from the status screen) shows the cook that isCooking still holds.
        startCooking.setText(isCooking ? translation.getStopCooking() : translation.getStartCooking());

        tempLabel.setText(getTempString(false));
        timeLabel.setText(getTimeString(false));


        setOnClick(R.id.sel_temp, this);
        setOnClick(R.id.sel_time, this);
        setOnClick(R.id.start_cooking, this);
        setOnClick(R.id.manual_set_temp, this);
        setOnClick(R.id.manual_set_time, this);
        setOnClick(R.id.manual_temp_time_dialog_confirm, this);
        setOnClick(R.id.manual_temp_time_dialog_cancel, this);

        // onResume fetches the service again once the PRO link reports connected.
        mService = getService();
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        onRestoreFragment(FragmentContainerActivity.FRAGMENT_PAGE_MANUAL);

        // PRO listens for GATT broadcasts and, if the link is already up, requests state and
        // infers cooking from a positive preset temperature. HOME listens for Wi-Fi cooker
        // broadcasts. Any other device type registers nothing.
        if (currentDeviceType == CookerDevice.DeviceType.PRO) {
            registerBt(mGattUpdateReceiver);
            isBtLEConnected(new OnQueryResult() {
                @Override
                public boolean onQueryResult(boolean connected) {
                    if (connected) {
                        mService = getService();
                        if (mService != null) {
                            mService.cookerRequestState();
                            // The replies are not read: a preset is kept until the cook is stopped.
                            setCooking(mService.getPresetTemp() > 0);
                        }
                    }
                    return false;
                }
            });
        } else if (currentDeviceType == CookerDevice.DeviceType.HOME) {
            registerWiFiCookerReceiver(wifiCookerReceiver);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters exactly what onResume registered for the same device type.
        if (currentDeviceType == CookerDevice.DeviceType.PRO) {
            unregisterBt(mGattUpdateReceiver);
        } else if (currentDeviceType == CookerDevice.DeviceType.HOME) {
            unregisterWifiCookerReceiver(wifiCookerReceiver);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.manual_set_temp:
                // Opening the overlay starts the knob at its minimum, not at the committed value,
                // with a blue background (ratio 0) and the control reset.
                dialogType = DialogType.TEMP;
                knobTemperature = TEMP_MIN;
                setTimeTempDialogBackground(0);
                timeTempControl.reset();
                timeTempSelectionTextView.setText(getTempString(true));
                tempTimeDialogLayout.setVisibility(View.VISIBLE);
                setTextView(R.id.timeTempSelectionTitle, translation.getSetTemp());
                break;

            case R.id.manual_set_time:
                dialogType = DialogType.TIME;
                knobMins = TIME_MIN;
                setTimeTempDialogBackground(0);
                timeTempControl.reset();
                timeTempSelectionTextView.setText(getTimeString(true));
                tempTimeDialogLayout.setVisibility(View.VISIBLE);
                setTextView(R.id.timeTempSelectionTitle, translation.getSetTime());
                break;

            case R.id.manual_temp_time_dialog_cancel:
                // Cancel hides the overlay and discards the knob value; the committed values and
                // labels stay as they were.
                tempTimeDialogLayout.setVisibility(View.INVISIBLE);
                break;

            case R.id.manual_temp_time_dialog_confirm:
                // Confirm commits only the value of the dialog type that was opened.
                if (dialogType == DialogType.TEMP) {
                    temperature = knobTemperature;
                    tempLabel.setText(getTempString(false));
                } else if (dialogType == DialogType.TIME) {
                    mins = knobMins;
                    timeLabel.setText(getTimeString(false));
                }
                tempTimeDialogLayout.setVisibility(View.INVISIBLE);
                break;

            case R.id.start_cooking:
                // The same button toggles: while cooking it stops the cook, otherwise it validates
                // the values and starts one.
                if (isCooking) {
                    // The flag and button change at once, before the cooker reports anything.
                    setCooking(false);
                    // stop cooking on cooker
                    if (currentDeviceType == CookerDevice.DeviceType.HOME) {
                        Log.d(TAG, "Stop Wifi cooking");
                        wifiCookerManager.stopCooking();
                        // Passes null to persistCookingDevice, the counterpart of storing
                        // currentDeviceType when a HOME cook starts.
                        CookerUtils.persistCookingDevice(getContext(), null);
                    } else if (currentDeviceType == CookerDevice.DeviceType.PRO) {
                        // The stop command is sent 300 ms later on the main thread.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mService.cookerStop();
                                Log.d(TAG, "Stop BT cooking");
                            }
                        }, 300);
                    }
                } else {
                    // Both values must be positive; a zero time or temperature shows an error and
                    // nothing is sent.
                    if (temperature <= 0f || mins <= 0f) {
                        new AlertDialog.Builder(getContext())
                                .setTitle(translation.getError())
                                .setMessage(translation.getPleaseEnterTempTime())
                                .setPositiveButton(translation.getOk(), null)
                                .create()
                                .show();

                    } else {
                        setCooking(true);
                        // send command to cooker
                        if (AccountManager.INSTANCE.isUserLoggedIn()) {
                            // The history save runs on a background thread and does not hold up
                            // the cooker command.
                            saveCookingHistory();
                        }

                        if (currentDeviceType == CookerDevice.DeviceType.HOME) {
                            int cookerTemperature;
                            // For Fahrenheit, the tenths value is first scaled to degrees Celsius
                            // (650 becomes 65.0), then converted and truncated by intValue. For
                            // Celsius, the tenths value 650 is sent as it is.
                            if (tempUnit == ICookerManager.TemperatureUnit.FAHRENHEIT) {
                                BigDecimal temperatureC = BigDecimal.valueOf(temperature / 10.0);
                                cookerTemperature = TemperatureUtils.celsiusToFahrenheit(temperatureC).intValue();
                            } else {
                                cookerTemperature = (int) temperature;
                            }
                            // Minutes are truncated to int before sending.
                            wifiCookerManager.startCooking(1, cookerTemperature, tempUnit, (int) mins);
                            CookerUtils.persistCookingDevice(getContext(), currentDeviceType);
                            new AlertDialog.Builder(getContext())
                                    .setTitle(translation.getAlert())
                                    .setMessage(translation.getWaterPreheating())
                                    .setPositiveButton(translation.getOk(), null)
                                    .create()
                                    .show();
                        } else if (currentDeviceType == CookerDevice.DeviceType.PRO) {
                            // The preset goes out first, with temperature in tenths and whole
                            // minutes. The start command is posted 300 ms later, so it follows the
                            // preset.
                            mService.cookerSetPreset((int) temperature, (int) mins);
                            Logger.logInfo("send preset command.");
                            // send start command
                            mHandler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    mService.cookerStart();
                                    Logger.logInfo("send start command.");
                                }
                            }, 300);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public int getBackgroundDrawable() {
        return R.drawable.bg_image_8;
    }

    /**
     * Shows progress and posts the committed values as a MANUAL history item on the thread-pool
     * executor. It then hides progress and calls back only if the fragment is still visible, so a
     * result that arrives after the user has left is dropped.
     */
    private void saveCooking(final ApiCallFinishedListener<Void> callback) {
        showProgress(true);
        new AsyncTask<Void, Void, ApiResponse<Void>>() {

            @Override
            protected ApiResponse<Void> doInBackground(Void... params) {
                // The fields are read on the worker thread when the task runs, and temperature and
                // mins are truncated to int.
                return SousVideApplication.getInstance().getApi().saveCookingHistoryItem(
                        (int) temperature,
                        (int) mins,
                        null,
                        CookingHistoryItem.Type.MANUAL,
                        getContext().getString(R.string.manual_history_item_name),
                        AccountManager.INSTANCE.getLoggedUser().getUserId(), null
                );
            }

            @Override
            protected void onPostExecute(ApiResponse<Void> response) {
                showProgress(false);
                if (isVisible()) {
                    callback.onCallFinished(response);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Truncates to int and scales by one decimal place, e.g. 655.7 becomes 655 and then "65.5" °C,
     * followed by its Fahrenheit form.
     */
    private String getTempString(boolean isKnob) {
        BigDecimal bdTempC = BigDecimal.valueOf((int) (isKnob ? knobTemperature : temperature), 1);
        BigDecimal bdTempF = TemperatureUtils.celsiusToFahrenheit(bdTempC);
        return bdTempC.toPlainString() + "\u00BA" + "C " + bdTempF.toPlainString() + "\u00BA" + "F";
    }

    /**
     * Splits whole minutes into hours and a remainder, e.g. 135 gives "2 hr 15 min"; fractions of
     * a minute are dropped.
     */
    private String getTimeString(boolean isKnob) {
        int hr_mins = (int) (isKnob ? knobMins : mins);
        int hr = hr_mins / 60;
        int min = hr_mins % 60;
        return String.format("%d hr %d min", hr, min);
    }

    /**
     * Blends from blue at ratio 0 to red at ratio 1, e.g. 0.5 gives rgb(127, 0, 127).
     */
    private void setTimeTempDialogBackground(float ratio) {
        Log.i(TAG, "RATIO: " + ratio);
        tempTimeDialogLayout.setBackgroundColor(Color.rgb((int) (ratio * 255), 0, (int) ((1 - ratio) * 255)));
    }


    @Override
    protected boolean isWifiCookerServiceAware() {
        return true;
    }

    /**
     * Returns early when the flag already matches, so repeated broadcasts do not repeat the button
     * or status updates. setStatus receives 1 for cooking and 0 otherwise. The button is looked up
     * in mRootView, so the view must already have been created.
     */
    private void setCooking(boolean cooking) {
        if (isCooking == cooking) {
            return;
        }

        if (cooking) {
            Button toggle = mRootView.findViewById(R.id.start_cooking);
            toggle.setText(translation.getStopCooking());

            setStatus(1);
        } else {
            Button toggle = mRootView.findViewById(R.id.start_cooking);
            toggle.setText(translation.getStartCooking());

            setStatus(0);
        }

        isCooking = cooking;
    }

    /**
     * On failure, shows the server message in a warning dialog, or a generic unknown-error text
     * when the message is null; success shows nothing.
     */
    private void saveCookingHistory() {
        saveCooking(
                new ApiCallFinishedListener<Void>() {
                    @Override
                    public void onCallFinished(ApiResponse<Void> response) {
                        if (!response.isSuccess()) {
                            Utils.showMessageDialog(
                                    ManualHomeFragment.this.getContext(),
                                    response.getErrorMessage() != null ? response.getErrorMessage() : translation.getUnknownError(),
                                    translation.getWarning(),
                                    null
                            );
                        }
                    }
                }
        );
    }

    @Override
    protected void onWifiCookerServiceBound() {
        if (currentDeviceType == CookerDevice.DeviceType.HOME) {
            synchronized (this) {
                updateUIForCookerConnectionState(wifiCookerManager.getConnectionState());
                if (wifiCookerManager.getConnectionState() == CookerConnectionState.CONNECTED) {
                    if (wifiCookerManager.getCurrentCookerState() != null) {
                        setCooking(wifiCookerManager.getCurrentCookerState().isCooking());
                    }
                } else {
                    requestReconnect();
                }
            }
        }
    }

    /**
     * Acts only on DISCONNECTED, which clears the cooking flag; other states leave the UI
     * unchanged.
     */
    private void updateUIForCookerConnectionState(CookerConnectionState state) {
        switch (state) {
            case DISCONNECTED:
                setCooking(false);
                break;
        }
    }

    /**
     * Shows the connecting progress unless one is already up, so repeated disconnects do not stack
     * it. It then clears cooking and hands the reconnect to the host activity, which must be a
     * MainActivity or the cast throws ClassCastException.
     */
    private void requestReconnect() {
        if (!isProgressActive()) {
            showProgress(translation.getConnectingToDevice());
        }
        updateUIForCookerConnectionState(CookerConnectionState.DISCONNECTED);
        ((MainActivity) getActivity()).requestReconnect();
    }

}
