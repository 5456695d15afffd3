/*
 * Runs the app's main screen: a five-button bottom bar that swaps root fragments, an app bar with
 * account, add, home and like controls, and a status icon that animates while the Wi-Fi cooker
 * reports cooking. While resumed, it binds to WifiCookerService and listens for local broadcasts.
 * Connect, disconnect and data events drive the status icon, notify registered connection-state
 * listeners and steer reconnection through two fields: reconnectingDeviceType for a reconnect
 * after restart, and doReconnectIfDisconnected for retries after a drop. The showFragment
 * overloads sync the icon bar and background with each shown fragment. It also keeps a stack of
 * calculator selections that fragments push, pop and read through the OnInterfaceUpdate methods.
 */
package com.syrodex.sousvide;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.splunk.mint.Mint;
import com.syrodex.sousvide.account.AccountManager;
import com.syrodex.sousvide.cooker.CookerConnectionState;
import com.syrodex.sousvide.cooker.CookerDevice;
import com.syrodex.sousvide.cooker.CookerState;
import com.syrodex.sousvide.cooker.ICookerManager;
import com.syrodex.sousvide.cooker.home.WifiCookerService;
import com.syrodex.sousvide.cooker.home.WifiCookerServiceAware;
import com.syrodex.sousvide.models.ShareElements;
import com.syrodex.sousvide.models.WpsCalculatorCategoryValueItem;
import com.syrodex.sousvide.translation.TranslationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Hosts the fragment stack and receives fragment callbacks through OnShowFragment and
 * OnInterfaceUpdate. Fragments reach the Wi-Fi cooker manager through WifiCookerServiceAware.
 */
public class MainActivity extends FragmentContainerActivity implements OnShowFragment, OnInterfaceUpdate,
        WifiCookerServiceAware {

    private static final String TAG = MainActivity.class.getSimpleName();

    public static final String LIKE_STATUS = "like_status";

    /**
     * Bundle key for doReconnectIfDisconnected, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String BUNDLE_DISCONNECT_REQUESTED = "disconnect_requested";

    /**
     * Bundle key for reconnectingDeviceType, saved as a Serializable enum value.
     */
    private static final String BUNDLE_RECONNECTING_DEVICE_TYPE = "reconnecting_device_type";

    /**
     * Set true by each connected broadcast. While it stays true and no startup reconnect is
     * pending, a disconnected broadcast schedules requestReconnect. It is cleared when a startup
     * reconnect fails.
     */
    private boolean doReconnectIfDisconnected = false;

    /**
     * Overlay shown by the onShowProgress overloads. It is hidden again when a startup reconnect
     * succeeds or fails.
     */
    private View progressLayout;

    private TextView progressText;

    /**
     * Non-null while the app is restoring the connection to the device used last session. On a
     * fresh start it is read from CookerUtils.getCookingDevice. setReconnectingDeviceType(null)
     * clears it, and also clears the stored value, when the attempt ends.
     */
    private CookerDevice.DeviceType reconnectingDeviceType;

    /**
     * A concurrent queue lets fireCookerConnectionStateChange iterate while a listener adds or
     * removes itself. Its iterators are weakly consistent and never throw
     * ConcurrentModificationException.
     */
    private ConcurrentLinkedQueue<CookerConnectionStateListener> connectionStateListeners = new ConcurrentLinkedQueue<>();

    /**
     * Fragments set both the image and the alpha of this view through applyBackgroundDrawable and
     * updateTranslucentWhiteLayerVisibility.
     */
    private ImageView pageBackgroundImageView;

    /**
     * Bottom bar page index: 0 calculator, 1 recipes, 2 manual or forum, 3 saved recipes, 4 more.
     */
    private int mCurrentPage;

    /**
     * Assigned in onServiceConnected, so it is null until the first binding completes and again
     * after onServiceDisconnected. Every use checks for null.
     */
    private ICookerManager wifiCookerManager;


    /**
     * Retries the connection 10 seconds later on the main-thread handler. The null check runs at
     * fire time because the service can disconnect during the delay.
     */
    public void requestReconnect() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (wifiCookerManager != null) {
                    wifiCookerManager.connect(null);
                }
            }
        }, 10000);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The superclass call comes first so fragment and view state are saved. After it, the two
        // reconnection fields are added for onCreate to restore.
        super.onSaveInstanceState(outState);
        outState.putBoolean(BUNDLE_DISCONNECT_REQUESTED, doReconnectIfDisconnected);
        outState.putSerializable(BUNDLE_RECONNECTING_DEVICE_TYPE, reconnectingDeviceType);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Crash reporting is configured, with the app version as extra data, before any other
        // setup runs.
        Mint.disableNetworkMonitoring();
        Mint.addExtraData("ver", Utils.getVersion(this));
        Mint.initAndStartSession(getApplication(), "YOUR_MINT_API_KEY");

        // super.onCreate must run before setContentView and the fragment container setup.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Passes the fragment manager, the container id and the saved state to the base class,
        // which manages the fragment stack used by goTo and goOneBack.
        initFragmentContainer(getSupportFragmentManager(), R.id.container, savedInstanceState);

        this.mCurrentPage = 0;
        // This is created on the main thread, so mHandler runs requestReconnect, mAnimBtn and the
        // ping dialog there.
        mHandler = new Handler();

        progressLayout = findViewById(R.id.progress);
        progressText = (TextView) progressLayout.findViewById(R.id.progress_text);

        pageBackgroundImageView = (ImageView) findViewById(R.id.pageBackgroundImageView);

        // Sets the bottom bar labels before the first fragment is shown.
        applyTranslation();

        // On a fresh start, it loads the device from last session so onServiceConnected can
        // reconnect to it, and it makes the calculator the root page. After recreation it restores
        // the saved reconnection fields instead.
        if (savedInstanceState == null) {
            reconnectingDeviceType = CookerUtils.getCookingDevice(this);

            mCurrentPage = 0;

            //Set first top button active (Calculator).
            setTextViewColor(texts[0], Color.WHITE);
            ImageView btn = (ImageView) findViewById(btns[0]);
            if (btn != null) {
                btn.setColorFilter(Color.WHITE);
            }

            showFragment(FRAGMENT_PAGE_CALCULATOR_PRODUCT, false, null, true);
        } else {
            doReconnectIfDisconnected = savedInstanceState.getBoolean(BUNDLE_DISCONNECT_REQUESTED);
            reconnectingDeviceType = (CookerDevice.DeviceType) savedInstanceState
                    .getSerializable(BUNDLE_RECONNECTING_DEVICE_TYPE);
        }

        // The account icon's drawable is mutated before tinting, so other views that share the
        // same drawable resource keep their colour. Pre-Lollipop versions use a colour filter
        // instead of DrawableCompat tinting.
        final int tintColor = getResources().getColor(android.R.color.black);

        ImageView account = (ImageView) findViewById(R.id.navi_myaccount);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            DrawableCompat.setTint(account.getDrawable().mutate(), tintColor);
        } else {
            account.getDrawable().mutate().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // All listed views route their clicks to onClick below.
        setOnClick(R.id.calcBarButton, this);
        setOnClick(R.id.recipesBarButton, this);
        setOnClick(R.id.manualBarButton, this);
        setOnClick(R.id.savedRecipesBarButton, this);
        setOnClick(R.id.moreBarButton, this);
        setOnClick(R.id.navi_myaccount, this);
        setOnClick(R.id.add, this);

        setOnClick(R.id.home, this);

        setOnClick(R.id.flicker, this);
        setOnClick(R.id.like_on, this);
        setOnClick(R.id.like_off, this);

        // The add, home and like controls start hidden. onRestoreFragment shows them per fragment.
        setVisibility(R.id.add, false);
        setVisibility(R.id.home, false);
        setVisibility(R.id.like_container, false);
        // Puts the status icon in its off frame with tag 0 before onResume reads the tag.
        onShowStatus(0);
    }

    /**
     * Sets the five bottom bar labels from the current translation, in the same order as the texts
     * array.
     */
    private void applyTranslation() {
        ((TextView) findViewById(R.id.btn1_text)).setText(translation.getCalculator());
        ((TextView) findViewById(R.id.btn2_text)).setText(translation.getRecipes());
        ((TextView) findViewById(R.id.btn3_text)).setText(translation.getManual());
        ((TextView) findViewById(R.id.btn4_text)).setText(translation.getSavedRecipes());
        ((TextView) findViewById(R.id.btn5_text)).setText(translation.getMore());
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so that views inflated by this activity get Calligraphy's custom
        // fonts.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Receives the cooker service's local broadcasts. It is registered only between onResume and
     * onPause, so events that arrive while the activity is paused are missed.
     */
    private BroadcastReceiver wifiCookerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "bc_action_device_data_received": {
                        // A cooking state starts the status animation, and any other state stops
                        // it. It then stores HOME as the device to reconnect to on the next
                        // launch.
                        CookerState state = intent.getParcelableExtra("bc_data_cooker_state");
                        onShowStatus(state.isCooking() ? 1 : 0);
                        CookerUtils.persistCookingDevice(MainActivity.this, CookerDevice.DeviceType.HOME);
                        break;
                    }
                    case "bc_action_device_disconnected": {
                        // If a startup reconnect was pending, this disconnect means it failed. The
                        // code then stops retries, clears the stored device and shows an error. If
                        // not, a connection was made earlier in the session:
                        // doReconnectIfDisconnected is still true, so a retry is scheduled. If
                        // that retry ends in another disconnected broadcast, the flag is unchanged
                        // and a new retry is scheduled 10 seconds later.
                        onShowStatus(0);
                        Log.d(TAG, "Wifi cooker disconnected, firing connection state changed event");
                        fireCookerConnectionStateChange(CookerConnectionState.DISCONNECTED);
                        if (reconnectingDeviceType != null) {
                            Log.d(TAG, "Wifi cooker reconnection failed");
                            progressLayout.setVisibility(View.GONE);
                            // Passing null also clears the persisted device, so the next launch
                            // does not try to reconnect again.
                            setReconnectingDeviceType(null);
                            doReconnectIfDisconnected = false;
                            Utils.showMessageDialog(MainActivity.this,
                                    getString(R.string.main_wifi_cooker_reconnect_failed),
                                    translation.getError(),
                                    true, translation.getOk(), null);
                        } else if (doReconnectIfDisconnected) {
                            requestReconnect();
                        }
                        break;
                    }
                    case "bc_action_device_connected": {
                        Log.d(TAG, "Wifi cooker connected, firing connection state changed event");
                        // Records HOME app-wide. onResume's ping check and the manual button read
                        // this value. The connection also arms automatic retries. When it finishes
                        // a startup reconnect, the persisted device is cleared. The next data
                        // broadcast then stores HOME again.
                        SousVideApplication.getInstance().setCurrentCookerDevice(CookerDevice.DeviceType.HOME);
                        fireCookerConnectionStateChange(CookerConnectionState.CONNECTED);
                        doReconnectIfDisconnected = true;
                        if (reconnectingDeviceType != null) {
                            Log.d(TAG, "Wifi cooker reconnected");
                            progressLayout.setVisibility(View.GONE);
                            setReconnectingDeviceType(null);
                        }
                        break;
                    }
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume called");

        // The actions match the three cases handled in wifiCookerReceiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("bc_action_device_connected");
        intentFilter.addAction("bc_action_device_disconnected");
        intentFilter.addAction("bc_action_device_data_received");
        LocalBroadcastManager.getInstance(this).registerReceiver(wifiCookerReceiver, intentFilter);
        // onPause stopped the flicker animation; it goes on from the frame its tag holds (set
        // since onCreate).
        if ((Integer) findViewById(R.id.flicker).getTag() != 0) {
            mHandler.postDelayed(mAnimBtn, 300);
        }

        // On the first resume, wifiCookerManager is still null because binding below completes
        // asynchronously. Later resumes use the reference kept from the earlier binding, because
        // unbindService does not call onServiceDisconnected.
        if (SousVideApplication.getInstance().getCurrentCookerDevice() == CookerDevice.DeviceType.HOME) {
            if (wifiCookerManager != null && wifiCookerManager.getConnectionState() != null
                    && wifiCookerManager.getConnectionState() == CookerConnectionState.CONNECTED) {
                wifiCookerManager.pingCooker(new ICookerManager.HeartbeatCallback() {
                    @Override
                    public void onResponse(final boolean available) {
                        if (!available) {
                            // Posting to mHandler builds the dialog on the main thread, whichever
                            // thread delivers the heartbeat callback.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Utils.showMessageDialog(MainActivity.this,
                                            translation.getIvideNotResponding(),
                                            translation.getWarning(), false,
                                            translation.getOk(), null);
                                }
                            });
                        }
                    }
                });
            }
        }

        Log.d(TAG, "Binding Wifi cooker service");
        // Bound on every resume and unbound in onPause. BIND_AUTO_CREATE starts the service if it
        // is not already running.
        bindService(new Intent(this, WifiCookerService.class),
                wifiServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause called");
        // Stopping mAnimBtn leaves the flicker tag unchanged, so onResume can restart the
        // animation from the same frame.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(wifiCookerReceiver);
        mHandler.removeCallbacks(mAnimBtn);
        unbindService(wifiServiceConnection);
    }

    private ServiceConnection wifiServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "Home (Wifi) cooker service connected");
            // The cast requires the service to run in this process and return its
            // WifiCookerServiceBinder.
            wifiCookerManager = ((WifiCookerService.WifiCookerServiceBinder) service).getService();

            // Reconnects only when the last session's device was the Wi-Fi cooker and the service
            // is not already connected. connect runs on the thread-pool executor so the main
            // thread is not held during the attempt. The result comes back as a connected or
            // disconnected broadcast, which ends the pending reconnect in wifiCookerReceiver.
            if (reconnectingDeviceType != null
                    && reconnectingDeviceType == CookerDevice.DeviceType.HOME
                    && wifiCookerManager.getConnectionState() != CookerConnectionState.CONNECTED) {
                Log.d(TAG, "Home (Wifi) cooker connected when app closed last time, will reconnect...");
                onShowProgress(translation.getConnectingToDevice());
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        Log.d(TAG, "Reconnecting to a Wifi cooker");
                        // The stored address is passed to connect unchanged, including null when
                        // no address was ever saved.
                        String wifiCookerMac = PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
                                .getString("wifi_cooker_mac", null);
                        wifiCookerManager.connect(wifiCookerMac);
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "Home (Wifi) cooker service disconnected");
            // Android calls this only when the service's process dies unexpectedly, not on
            // unbindService.
            wifiCookerManager = null;
        }
    };

    /**
     * May return null before the service is bound or after it dies, so callers must check.
     */
    @Override
    public ICookerManager getWifiCookerManager() {
        return wifiCookerManager;
    }

    private Handler mHandler;

    public boolean isDoReconnectIfDisconnected() {
        return doReconnectIfDisconnected;
    }

    public void setDoReconnectIfDisconnected(boolean doReconnectIfDisconnected) {
        this.doReconnectIfDisconnected = doReconnectIfDisconnected;
    }

    public CookerDevice.DeviceType getReconnectingDeviceType() {
        return reconnectingDeviceType;
    }

    /**
     * The value is persisted as well as set, so null also erases the stored device.
     */
    public void setReconnectingDeviceType(CookerDevice.DeviceType reconnectingDeviceType) {
        this.reconnectingDeviceType = reconnectingDeviceType;
        CookerUtils.persistCookingDevice(this, reconnectingDeviceType);
    }

    // Alternates the flicker icon while cooking; tag 0 stops the animation.
    Runnable mAnimBtn = new Runnable() {

        @Override
        public void run() {
            ImageView iv = (ImageView) findViewById(R.id.flicker);
            // Tags 1 and 2 swap the two flicker images every 300 ms and repost the runnable. For
            // example, tag 1 shows flicker2 and sets tag 2, and the next run shows flicker1 and
            // sets tag 1. Tag 0 shows the off image and does not repost, which ends the loop.
            switch ((Integer) iv.getTag()) {
                case 0:
                    iv.setImageResource(R.drawable.flicker_off);
                    iv.setTag(0);
                    break;
                case 1:
                    iv.setImageResource(R.drawable.flicker2);
                    iv.setTag(2);
                    mHandler.postDelayed(this, 300);
                    break;
                case 2:
                    iv.setImageResource(R.drawable.flicker1);
                    iv.setTag(1);
                    mHandler.postDelayed(this, 300);
                    break;
            }
        }
    };

    /**
     * btns and texts are parallel arrays indexed by bottom bar position 0 to 4.
     * changeColorsBottomBar and onCreate use the same indexes.
     */
    public int[] btns = {
            R.id.btn1,
            R.id.btn2,
            R.id.btn3,
            R.id.btn4,
            R.id.btn5
    };

    public int[] texts = {
            R.id.btn1_text,
            R.id.btn2_text,
            R.id.btn3_text,
            R.id.btn4_text,
            R.id.btn5_text
    };

    /**
     * Receives the like_on and like_off clicks. It is set through setFragmentEventListener.
     */
    private OnFragmentEvent mLikeListener;

    /**
     * Receives event code 100 when the add button is clicked.
     */
    private OnFragmentEvent mFragmentEvent;

    public void setOnFragmentEvent(OnFragmentEvent ev) {
        this.mFragmentEvent = ev;
    }

    /**
     * Pushes with animation and shared elements, or makes the fragment the root. This overload
     * leaves the app bar and bottom bar visibility as they were.
     */
    public void showFragment(int id, boolean showAnim, Bundle bundle, boolean setRootFragment, ShareElements shareElements) {
        FragmentExt3 fragment = getFragmentInstance(id, bundle);
        this.mCurrentFragment = id;
        if (setRootFragment) {
            setRootFragment(fragment);
        } else {
            goTo(fragment, showAnim, shareElements);
        }
        updateIconBarVisibility(fragment);
        updateTranslucentWhiteLayerVisibility(fragment);
        applyBackgroundDrawable(fragment);
    }

    /**
     * Delegates with withBackStack true, so non-root fragments are pushed with goTo.
     */
    public void showFragment(int id, boolean showAnim, Bundle bundle, boolean setRootFragment) {
        showFragment(id, showAnim, bundle, setRootFragment, true);
    }

    /**
     * Bar visibility is set from the new fragment before the transaction. The icon bar and
     * background are set after it.
     */
    public void showFragment(int id, boolean showAnim, Bundle bundle, boolean setRootFragment, boolean withBackStack) {
        FragmentExt3 fragment = getFragmentInstance(id, bundle);
        updateAppBarVisibility(fragment);
        updateStatusBarVisibility(fragment);
        this.mCurrentFragment = id;
        if (setRootFragment) {
            setRootFragment(fragment);
        } else {
            // When withBackStack is true the fragment is pushed with goTo; false uses
            // goToNoBackStack.
            if (withBackStack) {
                goTo(fragment);
            } else {
                goToNoBackStack(fragment);
            }
        }
        updateIconBarVisibility(fragment);
        updateTranslucentWhiteLayerVisibility(fragment);
        applyBackgroundDrawable(fragment);
    }

    private void updateAppBarVisibility(FragmentExt3 fragment) {
        findViewById(R.id.appBar).setVisibility(fragment.isAppBarVisible() ? View.VISIBLE : View.GONE);
    }

    private void updateStatusBarVisibility(FragmentExt3 fragment) {
        findViewById(R.id.bottomBar).setVisibility(fragment.isStatusBarVisible() ? View.VISIBLE : View.GONE);
    }

    /**
     * INVISIBLE keeps the icon bar's layout space when it is hidden. The app bar and bottom bar
     * use GONE instead.
     */
    private void updateIconBarVisibility(FragmentExt3 fragment) {
        findViewById(R.id.icon_container).setVisibility(fragment.showIconBar() ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.navi_myaccount).setVisibility(fragment.showIconBar() ? View.VISIBLE : View.INVISIBLE);
    }

    private void updateTranslucentWhiteLayerVisibility(FragmentExt3 fragment) {
        pageBackgroundImageView.setAlpha(fragment.getBackgroundAlpha());
    }

    private void applyBackgroundDrawable(final FragmentExt3 fragment) {
        pageBackgroundImageView.setImageResource(fragment.getBackgroundDrawable());
    }

    @Override
    public void onShowFragment(int id, boolean showAnim, Bundle bundle, boolean setRootFragment) {
        onShowFragment(id, showAnim, bundle, setRootFragment, true);
    }

    @Override
    public void onShowFragment(int id, boolean showAnim, Bundle bundle, boolean setRootFragment, boolean withBackStack) {

        // Map the fragment id to its bottom bar page.
        switch (id) {
            case FRAGMENT_PAGE_RECIPES:
                mCurrentPage = 1;
                break;
            case FRAGMENT_PAGE_CALCULATOR_PRODUCT:
                mCurrentPage = 0;
                break;
            case FRAGMENT_FORUM:
                mCurrentPage = 2;
                break;
            case FRAGMENT_SAVED_RECIPES:
                mCurrentPage = 3;
                break;
            case FRAGMENT_PAGE_MORE:
                mCurrentPage = 4;
                break;
            default:
                break;
        }
        showFragment(id, showAnim, bundle, setRootFragment, withBackStack);
    }

    /**
     * Sets the page from tab and shows the fragment with a back stack. Only tab 1 recolours the
     * bottom bar, selecting recipes. Other tabs leave the colours unchanged.
     */
    public void showFragmentTab(int id, boolean showAnim, Bundle bundle, boolean setRootFragment, Integer tab) {
        getFragmentInstance(id, bundle);
        this.mCurrentFragment = id;
        mCurrentPage = tab;
        showFragment(id, showAnim, bundle, setRootFragment);
        if (tab == 1) {
            changeColorsBottomBar(R.id.recipesBarButton);
        }

    }

    @Override
    public void onShowFragment(int id, boolean showAnim, Bundle bundle, boolean setRootFragment, ShareElements shareElements) {

        // Map the fragment id to its bottom bar page.
        switch (id) {
            case FRAGMENT_PAGE_RECIPES:
                mCurrentPage = 1;
                break;
            case FRAGMENT_PAGE_CALCULATOR_PRODUCT:
                mCurrentPage = 0;
                break;
            case FRAGMENT_FORUM:
                mCurrentPage = 2;
                break;
            case FRAGMENT_SAVED_RECIPES:
                mCurrentPage = 3;
                break;
            case FRAGMENT_PAGE_MORE:
                mCurrentPage = 4;
            default:
                break;
        }
        // Shared-element transitions need Lollipop. Older versions fall back to the overload
        // without shared elements.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            showFragment(id, showAnim, bundle, setRootFragment, shareElements);
        } else {
            showFragment(id, showAnim, bundle, setRootFragment);
        }
    }


    @Override
    public void onGoBack() {
        // Pops only when the stack is not empty. Unlike onBackPressed, it does not refresh the
        // bars for the fragment it reveals.
        if (getSize() > 0) {
            goOneBack();
        }
    }

    @Override
    public void onShowProgress(boolean show) {
        // The boolean overload always resets the text to the translated loading label before
        // showing or hiding the overlay.
        progressText.setText(TranslationManager.INSTANCE.getTranslation().getLoading());
        progressLayout.setVisibility(show ? View.VISIBLE : View.GONE);

    }

    @Override
    public void onShowProgress(int resourceId) {
        progressText.setText(resourceId);
        progressLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onShowProgress(String text) {
        progressText.setText(text);
        progressLayout.setVisibility(View.VISIBLE);
    }


    @Override
    public void onRestoreFragment(int id, Bundle bundle) {
        // Three independent switches each set one control: the add button for the forum and
        // recipes list, the home button for the calculator and manual, and the like container for
        // a recipe detail.
        switch (id) {
            case FRAGMENT_FORUM:
                setVisibility(R.id.add, true);
                break;

            case FRAGMENT_PAGE_RECIPES_LIST:
                setVisibility(R.id.add, true);
                break;

            default:
                setVisibility(R.id.add, false);
                break;
        }
        switch (id) {
            case FRAGMENT_PAGE_CALCULATOR:
                setVisibility(R.id.home, true);
                break;

            case FRAGMENT_PAGE_MANUAL:
                setVisibility(R.id.home, true);
                break;

            default:
                setVisibility(R.id.home, false);
                break;
        }

        switch (id) {
            case FRAGMENT_DETAIL_RECIPE:
                // For example, a bundle with logged true and isOn false shows the container with
                // only like_off visible. A null bundle shows the container without changing which
                // like icon is visible.
                if (bundle != null) {
                    if (bundle.getBoolean("logged")) {
                        setVisibility(R.id.like_container, true);
                        if (bundle.getBoolean("isOn")) {
                            setVisibility(R.id.like_on, true);
                            setVisibility(R.id.like_off, false);
                        } else {
                            setVisibility(R.id.like_on, false);
                            setVisibility(R.id.like_off, true);
                        }
                    } else {
                        setVisibility(R.id.like_container, false);
                    }
                } else {
                    setVisibility(R.id.like_container, true);
                }
                break;

            default:
                setVisibility(R.id.like_container, false);
                break;
        }

    }

    @Override
    public void onShowStatus(int status) {
        ImageView iv = (ImageView) findViewById(R.id.flicker);
        // A missing tag counts as 0, the stopped state.
        int curState = (iv.getTag() != null ? (Integer) iv.getTag() : 0);
        if (status == 1) {
            // Starts the animation only from tag 0, so repeated cooking broadcasts do not post
            // extra animation runnables.
            if (curState == 0) {
                iv.setImageResource(R.drawable.flicker1);
                iv.setTag(1);
                mHandler.postDelayed(mAnimBtn, 300);
            }
        } else {
            // Any status other than 1 stops the animation. A pending mAnimBtn run then sees tag 0,
            // sets the off image and does not repost.
            iv.setImageResource(R.drawable.flicker_off);
            iv.setTag(0);
        }
    }

    @Override
    public void onPauseFragment(int id) {

    }

    @Override
    public void setFragmentEventListener(OnFragmentEvent listener) {
        this.mLikeListener = listener;
    }


    @Override
    public void onBackPressed() {
        if (getSize() > 0 ) {
            // When the screen being left is a calculator step, its selection is popped so the
            // selection stack matches the fragment stack.
            if(getActiveFragment() instanceof CalculatorMainFragment ){
                removeLastItem();
            }
            if(getActiveFragment() instanceof CookingInstructionsFragment){
                removeLastItem();
            }

            if(getActiveFragment() instanceof BtConnectFragment){
                removeLastItem();
            }
            ViewGroup parent = (ViewGroup) findViewById(mDefaultContainer);
            parent.removeAllViews();
            goOneBack();

            // After goOneBack, this reads the fragment now in the container so that all bars and
            // the background follow it.
            FragmentExt3 fragment = (FragmentExt3) mFragmentManager.findFragmentById(R.id.container);
            updateAppBarVisibility(fragment);
            updateStatusBarVisibility(fragment);
            updateIconBarVisibility(fragment);
            updateTranslucentWhiteLayerVisibility(fragment);
            applyBackgroundDrawable(fragment);
        } else {
            super.onBackPressed();
        }

    }


    public void addCookerConnectionStateListener(@NonNull CookerConnectionStateListener listener) {
        // Duplicates, judged by equals, are ignored, so each listener is notified once per change.
        if (!connectionStateListeners.contains(listener)) {
            connectionStateListeners.add(listener);
        }
    }

    public void removeCookerConnectionStateListener(@NonNull CookerConnectionStateListener listener) {
        // Does nothing if the listener was never added.
        connectionStateListeners.remove(listener);
    }

    /**
     * Called from wifiCookerReceiver on the main thread. It notifies listeners in the order they
     * were added.
     */
    private void fireCookerConnectionStateChange(CookerConnectionState state) {
        for (CookerConnectionStateListener listener : connectionStateListeners) {
            listener.onConnectionStateChanged(state);
        }
    }

    public void changeColorsBottomBar(int btnId) {

        // Resets all five labels and icons to grey, then turns the matching one white. An unknown
        // id leaves all five grey. Button ids map to indexes in this order: calculator 0, recipes
        // 1, manual 2, saved recipes 3, more 4.
        for (int i = 0; i < btns.length; i++) {
            setTextViewColor(texts[i], Color.parseColor("#bbbbbb"));
            ImageView btn = (ImageView) findViewById(btns[i]);
            if (btn != null) {
                btn.setColorFilter(Color.parseColor("#bbbbbb"));
            }
        }

        switch (btnId) {


            case R.id.calcBarButton:
                //Set first top button active (Calculator).
                setTextViewColor(texts[0], Color.WHITE);
                ImageView calcButton = (ImageView) findViewById(btns[0]);

                if (calcButton != null) {
                    calcButton.setColorFilter(Color.WHITE);
                }
                break;

            case R.id.savedRecipesBarButton:
                setTextViewColor(texts[3], Color.WHITE);
                ImageView savedRecipesButton = (ImageView) findViewById(btns[3]);

                if (savedRecipesButton != null) {
                    savedRecipesButton.setColorFilter(Color.WHITE);
                }
                break;

            case R.id.moreBarButton:
                setTextViewColor(texts[4], Color.WHITE);
                ImageView moreButton = (ImageView) findViewById(btns[4]);

                if (moreButton != null) {
                    moreButton.setColorFilter(Color.WHITE);
                }
                break;

            case R.id.manualBarButton:
                setTextViewColor(texts[2], Color.WHITE);
                ImageView manualButton = (ImageView) findViewById(btns[2]);

                if (manualButton != null) {
                    manualButton.setColorFilter(Color.WHITE);
                }
                break;

            case R.id.recipesBarButton:
                setTextViewColor(texts[1], Color.WHITE);
                ImageView recipesButton = (ImageView) findViewById(btns[1]);

                if (recipesButton != null) {
                    recipesButton.setColorFilter(Color.WHITE);
                }
                break;

            default:
                break;


        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.calcBarButton:

                // The calculator restarts as the root page, so earlier selections are discarded
                // first.
                if (mLifo != null) {
                    mLifo.clear();
                }
                showFragment(FRAGMENT_PAGE_CALCULATOR_PRODUCT, true, null, true);
                mCurrentPage = 0;

                changeColorsBottomBar(R.id.calcBarButton);

                break;

            case R.id.moreBarButton:
                mCurrentPage = 4;
                showFragment(FRAGMENT_PAGE_MORE, true, null, true);
                changeColorsBottomBar(R.id.moreBarButton);

                break;


            case R.id.manualBarButton:
                mCurrentPage = 2;
                changeColorsBottomBar(R.id.manualBarButton);

                // The manual screen needs a chosen device and a connected manager. Otherwise the
                // product picker opens and carries the manual page as the screen to show next.
                if (SousVideApplication.getInstance().getCurrentCookerDevice()
                        != null && wifiCookerManager != null && wifiCookerManager.isConnected())
                    showFragment(FRAGMENT_PAGE_MANUAL, true, null, true);
                else {
                    // Pick a device first, then continue to the manual page.
                    Bundle bundle = new Bundle();
                    bundle.putInt("bundle_following_fragment", FRAGMENT_PAGE_MANUAL);
                    bundle.putBundle("bundle_following_fragment_data", null);
                    showFragment(FRAGMENT_SELECT_PRODUCTS, true, bundle, false, true);
                }
                break;


            case R.id.recipesBarButton:

                mCurrentPage = 1;
                showFragment(FRAGMENT_PAGE_RECIPES, true, null, true);
                changeColorsBottomBar(R.id.recipesBarButton);

                break;

            case R.id.savedRecipesBarButton:
                // Saved recipes require a login. Without one, LoginActivity opens and the bottom
                // bar selection stays unchanged.
                if (AccountManager.INSTANCE.isUserLoggedIn()) {
                    mCurrentPage = 3;
                    showFragment(FRAGMENT_SAVED_RECIPES, true, null, true);
                    changeColorsBottomBar(R.id.savedRecipesBarButton);
                } else {
                    Intent logInIntent = new Intent(this, LoginActivity.class);
                    logInIntent.putExtra("load_data", false);
                    startActivity(logInIntent);
                }
                break;
            case R.id.flicker:
                // Only tag 1 opens the current status; a tap during the other animation frame
                // (tag 2) does nothing. The tag is always set, since onCreate calls onShowStatus(0).
                int status = (Integer) findViewById(R.id.flicker).getTag();
                if (status == 1) {
                    showFragment(FRAGMENT_CURRENT_STATUS, true, null, false);
                }

                break;

            case R.id.home:
                // Unlike the calculator button, this pushes the calculator page onto the back stack
                // and keeps the selection list.
                showFragment(FRAGMENT_PAGE_CALCULATOR_PRODUCT, true, null, false);
                mCurrentPage = 0;
                changeColorsBottomBar(R.id.calcBarButton);

                break;

            case R.id.add:
                if (mFragmentEvent != null) {
                    // Code 100 tells the registered fragment that the add button was clicked.
                    mFragmentEvent.onEvent(100, null);
                }
                break;

            case R.id.like_on:
                if (mLikeListener != null) {
                    mLikeListener.onEvent(R.id.like_on, null);
                }
                break;
            case R.id.like_off:
                if (mLikeListener != null) {
                    mLikeListener.onEvent(R.id.like_off, null);
                }
                break;

            case R.id.navi_myaccount:
                if (AccountManager.INSTANCE.isUserLoggedIn()) {
                    // Logged-in users get the account page pushed without animation. Others get a
                    // dialog offering login or registration.
                    showFragment(FRAGMENT_MY_ACCOUNT,false,null,false);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setCancelable(false)
                            .setTitle(translation.getWarning())
                            .setMessage(translation.getNotCurrentlyLoggedIn())
                            .setPositiveButton(translation.getLoginRegister(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent logInIntent = new Intent(MainActivity.this, LoginActivity.class);
                                    logInIntent.putExtra("load_data", false);
                                    startActivity(logInIntent);
                                }
                            })
                            .setNegativeButton(TranslationManager.INSTANCE.getTranslation().getCancel(), null)
                            .create().show();
                }
                break;
            default:
                break;

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only defers to the superclass, which in a FragmentActivity forwards the result to the
        // fragment that started the request.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stack of calculator selections. It is created on the first selectItem, so onInterfaceUpdate
     * returns null until then. The list itself is returned, so callers see later changes.
     */
    private List<WpsCalculatorCategoryValueItem> mLifo;

    @Override
    public List<WpsCalculatorCategoryValueItem> onInterfaceUpdate() {
        return mLifo;
    }

    @Override
    public void selectItem(WpsCalculatorCategoryValueItem item) {
        if (mLifo == null) {
            mLifo = new ArrayList<>();
        }

        if (mLifo != null) {
            mLifo.add(item);
        }
    }

    @Override
    public void removeLastItem() {
        // Does nothing when the list is null or empty.
        if (mLifo != null && mLifo.size() > 0) {
            mLifo.remove(mLifo.size() - 1);
        }
    }

    @Override
    public void clearItems() {
        // Keeps the list object, so a reference taken earlier from onInterfaceUpdate stays valid
        // but empty.
        if (mLifo != null) {
            mLifo.clear();
        }
    }
}
