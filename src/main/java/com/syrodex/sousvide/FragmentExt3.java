package com.syrodex.sousvide;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.DrawableRes;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.syrodex.sousvide.cooker.CookerDevice;
import com.syrodex.sousvide.cooker.ICookerManager;
import com.syrodex.sousvide.cooker.home.WifiCookerService;
import com.syrodex.sousvide.cooker.home.WifiCookerServiceAware;
import com.syrodex.sousvide.translation.Translation;
import com.syrodex.sousvide.translation.TranslationManager;

import java.util.ArrayList;
import java.util.List;

import uk.co.syravex.uitoolkit.FragmentExt;
import uk.co.syravex.uitoolkit.db.DatabaseManager;

/**
 * Base of every screen. The host activity must implement OnShowFragment: navigation, progress and
 * status requests are passed on to it.
 */
public class FragmentExt3 extends FragmentExt {

    protected Translation translation;
    protected ICookerManager wifiCookerManager;
    protected CookerDevice.DeviceType currentDeviceType;

    private View mContent;
    private boolean mWifiServiceBound;

    /**
     * The Bluetooth LE service is bound once per application and kept, so its connection to the
     * cooker outlives the screens that use it.
     */
    private static Context sBtContext;
    private static BluetoothLeService sBtService;
    private static final List<OnQueryResult> sBtQueries = new ArrayList<>();

    private static final ServiceConnection sBtConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            sBtService = ((BluetoothLeService.LocalBinder) service).getService();
            List<OnQueryResult> queries = new ArrayList<>(sBtQueries);
            sBtQueries.clear();
            for (OnQueryResult query : queries) {
                query.onQueryResult(sBtService.isDeviceConnected());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            sBtService = null;
        }
    };

    private final ServiceConnection mWifiServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            wifiCookerManager = ((WifiCookerService.WifiCookerServiceBinder) service).getService();
            onWifiCookerServiceBound();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            wifiCookerManager = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        translation = TranslationManager.INSTANCE.getTranslation();
        readCurrentState();
    }

    @Override
    public void onResume() {
        super.onResume();
        readCurrentState();
        if (isWifiCookerServiceAware()) {
            mWifiServiceBound = getActivity().bindService(new Intent(getActivity(), WifiCookerService.class),
                    mWifiServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mWifiServiceBound) {
            getActivity().unbindService(mWifiServiceConnection);
            mWifiServiceBound = false;
        }
    }

    /**
     * The device chosen last and, until this screen binds the service itself, the host's Wi-Fi
     * cooker manager.
     */
    private void readCurrentState() {
        currentDeviceType = SousVideApplication.getInstance().getCurrentCookerDevice();
        if (getActivity() instanceof WifiCookerServiceAware) {
            ICookerManager manager = ((WifiCookerServiceAware) getActivity()).getWifiCookerManager();
            if (manager != null) {
                wifiCookerManager = manager;
            }
        }
    }

    //region Page settings read by the host

    @DrawableRes
    public int getBackgroundDrawable() {
        return 0;
    }

    /**
     * A screen with the translucent white layer shows the page background faded.
     */
    public float getBackgroundAlpha() {
        return showTranslucentWhiteLayer() ? 0.5f : 1f;
    }

    public boolean showTranslucentWhiteLayer() {
        return false;
    }

    public boolean isAppBarVisible() {
        return true;
    }

    public boolean isStatusBarVisible() {
        return true;
    }

    public boolean showIconBar() {
        return true;
    }

    /**
     * Screens that return true get the Wi-Fi cooker service bound while resumed, and
     * onWifiCookerServiceBound once wifiCookerManager is set.
     */
    protected boolean isWifiCookerServiceAware() {
        return false;
    }

    protected void onWifiCookerServiceBound() {
    }

    //endregion

    //region Host; the progress, status and restore helpers do nothing once the screen has left its host

    private OnShowFragment host() {
        return (OnShowFragment) getActivity();
    }

    public void showFragment(int id) {
        showFragment(id, null);
    }

    public void showFragment(int id, Bundle args) {
        host().onShowFragment(id, true, args, false);
    }

    public void showFragment(int id, boolean showAnim, Bundle args, boolean setRoot) {
        host().onShowFragment(id, showAnim, args, setRoot);
    }

    /**
     * withBackStack true pushes the screen onto the back stack, false replaces the current one.
     */
    public void showFragment(int id, boolean showAnim, Bundle args, boolean setRoot, boolean withBackStack) {
        host().onShowFragment(id, showAnim, args, setRoot, withBackStack);
    }

    public void showProgress(boolean show) {
        if (getActivity() != null) {
            host().onShowProgress(show);
        }
    }

    public void showProgress(String text) {
        if (getActivity() != null) {
            host().onShowProgress(text);
        }
    }

    /**
     * Whether the host's progress overlay is showing.
     */
    public boolean isProgressActive() {
        View progress = getActivity() != null ? getActivity().findViewById(R.id.progress) : null;
        return progress != null && progress.getVisibility() == View.VISIBLE;
    }

    /**
     * 1 = cooking, 0 = stopped.
     */
    public void setStatus(int status) {
        if (getActivity() != null) {
            host().onShowStatus(status);
        }
    }

    public void onRestoreFragment(int id) {
        onRestoreFragment(id, null);
    }

    public void onRestoreFragment(int id, Bundle params) {
        if (getActivity() != null) {
            host().onRestoreFragment(id, params);
        }
    }

    public void onPauseFragment(int id) {
        host().onPauseFragment(id);
    }

    public void setFragmentEventListener(OnFragmentEvent listener) {
        host().setFragmentEventListener(listener);
    }

    //endregion

    //region Views of the root given to setContent; ids not found there are ignored

    public void setContent(View content) {
        mContent = content;
    }

    private <V extends View> V find(int id) {
        return mContent != null ? mContent.<V>findViewById(id) : null;
    }

    public void setOnClick(int id, View.OnClickListener listener) {
        View view = find(id);
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    public void setVisibility(int id, boolean visible) {
        View view = find(id);
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setTextView(int id, String text) {
        TextView view = find(id);
        if (view != null) {
            view.setText(text);
        }
    }

    public void setEditText(int id, String text) {
        setTextView(id, text);
    }

    /**
     * Never null: a missing field reads as "".
     */
    public String getEditString(int id) {
        EditText view = find(id);
        return view != null ? view.getText().toString() : "";
    }

    /**
     * Applies the Typeface style (Typeface.NORMAL, BOLD, ...) to every text under root.
     */
    public void changeFont(ViewGroup root, int style) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                changeFont((ViewGroup) child, style);
            } else if (child instanceof TextView) {
                ((TextView) child).setTypeface(Typeface.create(((TextView) child).getTypeface(), style));
            }
        }
    }

    //endregion

    /**
     * The process-wide connection, the same for every caller and thread.
     */
    public SQLiteDatabase getDb() {
        return DatabaseManager.getInstance().openDatabase(getClass().getSimpleName());
    }

    //region Cookers

    /**
     * Cooker broadcasts are local (LocalBroadcastManager), as CommonCookerService sends them.
     */
    public void registerWiFiCookerReceiver(BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ICookerManager.BC_ACTION_DEVICE_CONNECTING);
        filter.addAction(ICookerManager.BC_ACTION_DEVICE_CONNECTED);
        filter.addAction(ICookerManager.BC_ACTION_DEVICE_CONNECTION_FAILED);
        filter.addAction(ICookerManager.BC_ACTION_DEVICE_DISCONNECTING);
        filter.addAction(ICookerManager.BC_ACTION_DEVICE_DISCONNECTED);
        filter.addAction(ICookerManager.BC_ACTION_DEVICE_DATA_RECEIVED);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filter);
    }

    public void unregisterWifiCookerReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
    }

    /**
     * The GATT broadcasts of BluetoothLeService, also local.
     */
    public void registerBt(BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filter);
    }

    public void unregisterBt(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
    }

    /**
     * The Bluetooth LE service, or null until its binding (started here or by isBtLEConnected)
     * has completed.
     */
    public BluetoothLeService getService() {
        bindBt();
        return sBtService;
    }

    /**
     * Answers on the main thread whether the Bluetooth LE cooker is connected: at once when the
     * service is bound, otherwise once it is.
     */
    public void isBtLEConnected(OnQueryResult result) {
        bindBt();
        if (sBtService != null) {
            result.onQueryResult(sBtService.isDeviceConnected());
        } else if (sBtContext != null) {
            sBtQueries.add(result);
        } else {
            result.onQueryResult(false);
        }
    }

    private void bindBt() {
        Context app = getContext().getApplicationContext();
        if (sBtContext != app) {
            sBtService = null;
            sBtQueries.clear();
            sBtContext = app.bindService(new Intent(app, BluetoothLeService.class), sBtConnection,
                    Context.BIND_AUTO_CREATE) ? app : null;
        }
    }

    //endregion
}
