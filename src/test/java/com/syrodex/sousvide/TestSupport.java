package com.syrodex.sousvide;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syrodex.sousvide.account.AccountManager;
import com.syrodex.sousvide.cooker.ICookerManager;
import com.syrodex.sousvide.cooker.home.WifiCookerService;
import com.syrodex.sousvide.db.DatabaseHelper;
import com.syrodex.sousvide.translation.Translation;
import com.syrodex.sousvide.translation.TranslationManager;

import uk.co.syravex.uitoolkit.db.DatabaseManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/** Shared by the tests: the stand-ins on this machine, and waiting for work that ends on the main looper. */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Starts the server and the Wi-Fi cooker stand-ins (stubs/standin) in this JVM, once, and lets this test's
     * application bind the app's services, as the system would (Robolectric binds none by itself).
     */
    public static void startStandIns() {
        standin.StandIns.startAll();
        endEarlierProcesses();
        newProcess();
        bindable(WifiCookerService.class);
        bindable(BluetoothLeService.class);
    }

    /**
     * Robolectric makes a new application for each test but keeps the classes' static state: the process-wide
     * holders start again from this test's application, as they would in a new process.
     */
    private static void newProcess() {
        Application app = RuntimeEnvironment.getApplication();
        forget(DatabaseManager.class, "instance");
        forget(LocalBroadcastManager.class, "mInstance");
        DatabaseManager.initializeInstance(new DatabaseHelper(app));
        TranslationManager.INSTANCE = new TranslationManager();
        TranslationManager.INSTANCE.init();
        AccountManager.INSTANCE = new AccountManager();
        AccountManager.INSTANCE.init();
    }

    /**
     * The earlier tests' processes end, and their cooker links with them: the app's threads that served those
     * links and the earlier tests' server calls finish here, and what they left for later on the main thread (a
     * reconnect in 10 s, say) is dropped, so that none of it reaches this test's application.
     */
    private static void endEarlierProcesses() {
        try {
            relay(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        waitForBackgroundWork("the earlier tests' background work");
        ((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).reset();
    }

    /** Waits until the app's background pools (AsyncTask's and nanotasks') have run all they were given. */
    public static void waitForBackgroundWork(String what) {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        ThreadPoolExecutor calls = (ThreadPoolExecutor) stored(com.nanotasks.Tasks.class, "WORKERS");
        waitFor(what, () -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty()
                && calls.getActiveCount() == 0 && calls.getQueue().isEmpty());
    }

    private static Object stored(Class<?> type, String staticField) {
        try {
            Field field = type.getDeclaredField(staticField);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void forget(Class<?> type, String staticField) {
        try {
            Field field = type.getDeclaredField(staticField);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void bindable(Class<? extends Service> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, type);
        // on a device, unbinding does not call onServiceDisconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        Service service = Robolectric.setupService(type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service.onBind(intent));
    }

    /**
     * Runs the main looper's due tasks until the condition holds, and still holds once the main thread has handled
     * what the app's threads posted before it held; fails after 60 s.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.getAsBoolean()) {
                    return;
                }
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** On the manual screen: opens the knob dialog, turns the knob a quarter clockwise (+90) and confirms. */
    public static void turnKnobQuarter(View manual, int opener) {
        manual.findViewById(opener).performClick();
        View knob = manual.findViewById(R.id.timeTempControl);
        View image = knob.findViewById(R.id.timeTempControlImageView);
        float x = (image.getLeft() + image.getRight()) / 2f;
        float y = (image.getTop() + image.getBottom()) / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        knob.onTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x + 100, y, 0));
        knob.onTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_MOVE, x, y + 100, 0));
        knob.onTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, x, y + 100, 0));
        manual.findViewById(R.id.manual_temp_time_dialog_confirm).performClick();
    }

    /** The Wi-Fi cooker's relay (the stand-in) sends this line down every open app link; null drops the links. */
    @SuppressWarnings("unchecked")
    public static void relay(String line) throws Exception {
        Field clients = standin.CookerStandIn.class.getDeclaredField("clients");
        clients.setAccessible(true);
        for (java.io.OutputStream link : (java.util.List<java.io.OutputStream>) clients.get(null)) {
            if (line == null) {
                link.close();
            } else {
                link.write((line + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
                link.flush();
            }
        }
    }

    /** Taps the cooking indicator in its lit frame, the one that opens the status. */
    public static void openStatus(MainActivity main) {
        View flicker = main.findViewById(R.id.flicker);
        for (int i = 0; i < 4 && !Integer.valueOf(1).equals(flicker.getTag()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        flicker.performClick();
    }

    /** Starts the launcher and waits until it has loaded the first-run data. */
    public static ActivityController<LoginActivity> startLauncher() {
        ActivityController<LoginActivity> launcher = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = launcher.get();
        waitFor("first-run data", () -> login.findViewById(R.id.progress).getVisibility() != View.VISIBLE
                && PreferenceManager.getDefaultSharedPreferences(login).getBoolean("__initial_data_loaded", false));
        return launcher;
    }

    /** Presses Skip on the launcher and starts the main screen it asks for. */
    public static ActivityController<MainActivity> skip(LoginActivity login) {
        login.findViewById(R.id.skip).performClick();
        return Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
    }

    /** Closes the main screen; a Wi-Fi cooker still cooking is stopped, as its state outlasts the test. */
    public static void close(ActivityController<MainActivity> mainScreen) {
        ICookerManager cooker = mainScreen.get().getWifiCookerManager();
        mainScreen.pause().stop().destroy();
        if (cooker != null && cooker.isConnected()
                && cooker.getCurrentCookerState() != null && cooker.getCurrentCookerState().isCooking()) {
            cooker.stopCooking();
            waitFor("stopped", () -> cooker.getCurrentCookerState() != null && !cooker.getCurrentCookerState().isCooking());
        }
    }

    public static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    public static <F extends Fragment> F shown(MainActivity main, Class<F> type) {
        return type.cast(shown(main));
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The message of the latest dialog, or null. */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.getWindow().getDecorView().findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    public static Translation translation() {
        return TranslationManager.INSTANCE.getTranslation();
    }

    public static void fill(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /** Presses the latest dialog's positive button and lets the main looper run what it started. */
    public static void pressOk() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Measures and lays the view out in 1000 by 1000 pixels, so that a list makes its rows. */
    public static <V extends View> V laidOut(V view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 1000);
        return view;
    }

    /** The object as a restored screen gets it: put in a Bundle, written to a Parcel and read back. */
    public static <T extends Parcelable> T reparcel(T object) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("object", object);
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle read = Bundle.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        read.setClassLoader(object.getClass().getClassLoader());
        return read.getParcelable("object");
    }

    /**
     * Readies a camera intent with a file as EXTRA_OUTPUT: makes the public pictures folder, and answers the media
     * store's scan of that file, which starting the intent asks for in an app that targets API 23, with the file's URI.
     */
    public static void cameraCanWriteAFile() {
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        ContentProvider media = new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String where, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
            @Override public Bundle call(String method, String path, Bundle extras) {
                Bundle scanned = new Bundle();
                scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
                return scanned;
            }
        };
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        media.attachInfo(RuntimeEnvironment.getApplication(), info);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
    }

    /** The camera's part: writes a small JPEG to the file the activity's last camera intent gave, and returns that intent. */
    public static Intent takePhoto(Activity activity) throws IOException {
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        try (FileOutputStream photo = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
        }
        return camera;
    }

    /** Clicks the list's row whose item reads row. */
    public static void click(ListView list, String row) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (row.equals(adapter.getItem(i).toString())) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + row);
    }
}
