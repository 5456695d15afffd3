package com.syrodex.sousvide;

import static com.syrodex.sousvide.TestSupport.shown;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.widget.AdapterView;
import android.widget.ListView;

import com.syrodex.sousvide.account.AccountManager;
import com.syrodex.sousvide.api.SousVideApi;
import com.syrodex.sousvide.cooker.CookerDevice;
import com.syrodex.sousvide.models.RecipeItem;

import org.junit.Before;
import org.robolectric.android.controller.ActivityController;

import java.util.UUID;

/** Shared by the job tests: the stand-ins, the launcher after the first-run load, the main screen, accounts, cookers. */
public abstract class AppTestBase {

    protected ActivityController<LoginActivity> launcher;
    protected ActivityController<MainActivity> mainScreen;
    protected LoginActivity login;
    protected SousVideApi api;

    @Before
    public void setUp() {
        TestSupport.startStandIns();
        api = SousVideApplication.getInstance().getApi();
        launcher = TestSupport.startLauncher();
        login = launcher.get();
    }

    /** Skip on the launcher; the main screen once its start page lists the server's cookers. */
    protected MainActivity skipToMain() {
        mainScreen = TestSupport.skip(login);
        MainActivity main = mainScreen.get();
        TestSupport.waitFor("device list", () -> ((ListView) main.findViewById(R.id.list)).getCount() > 1);
        return main;
    }

    /** A new account on the server; its e-mail. */
    protected String newAccount(String password) {
        String email = UUID.randomUUID() + "@example.com";
        assertTrue(api.register("Ann Cook", email, password).isSuccess());
        return email;
    }

    /** A new account, logged in; its user id. */
    protected int logIn() {
        String email = newAccount("pw");
        assertTrue(AccountManager.INSTANCE.loginEmail(email, "pw").isSuccess());
        return AccountManager.INSTANCE.getLoggedUser().getUserId();
    }

    /** Taps the start page's row of the cooker of that type. */
    protected static void choose(ListView devices, CookerDevice.DeviceType type) {
        for (int i = 0; i < devices.getCount(); i++) {
            if (((CookerDevice) devices.getItemAtPosition(i)).getDeviceType() == type) {
                devices.performItemClick(null, i, i);
                return;
            }
        }
    }

    /**
     * The PRO cooker, as the Bluetooth shadows give it: chosen on the start page, found by the scan and connected,
     * up to the cooking styles; its GATT link, which sees what the app writes.
     */
    protected static BluetoothGatt connectProCooker(MainActivity main) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice cooker = adapter.getRemoteDevice("00:11:22:33:44:55");
        BluetoothGattService service = new BluetoothGattService(BluetoothLeService.UUID_COOKER_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(BluetoothLeService.UUID_COOKER_DATA,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        data.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(data);
        BluetoothGatt[] link = new BluetoothGatt[1];
        shadowOf(cooker).setGattConnectionInterceptor(gatt -> {
            link[0] = gatt;
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(data);
        });
        choose(main.findViewById(R.id.list), CookerDevice.DeviceType.PRO);
        TestSupport.waitFor("scan", () -> shown(main) instanceof BtConnectFragment
                && !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(cooker, -60, new byte[0]);
        TestSupport.waitFor("GATT connection", () -> link[0] != null);
        shadowOf(link[0]).notifyConnection(cooker.getAddress());
        TestSupport.waitFor("cooking style", () -> shown(main) instanceof SelectCookingStyleFragment);
        return link[0];
    }

    /** Recipes > Beef & lamb > the seed's sirloin steak (id 101), which has tips. */
    protected static RecipeItem openSteak(MainActivity main) {
        main.findViewById(R.id.recipesBarButton).performClick();
        AdapterView<?> categories = shown(main, RecipeCategoryFragment.class).getView().findViewById(R.id.recipesGridView);
        TestSupport.waitFor("categories", () -> categories.getCount() > 0);
        categories.performItemClick(categories.getAdapter().getView(0, null, categories), 0, 0);
        ListView recipes = shown(main, RecipesHomeFragment.class).getView().findViewById(R.id.recipesListView);
        TestSupport.waitFor("recipes", () -> recipes.getCount() > 0);
        int i = 0;
        while (!"101".equals(((RecipeItem) recipes.getItemAtPosition(i)).id)) {
            i++;
        }
        RecipeItem steak = (RecipeItem) recipes.getItemAtPosition(i);
        recipes.performItemClick(recipes.getAdapter().getView(i, null, recipes), i, i);
        TestSupport.waitFor("recipe", () -> shown(main) instanceof RecipeDetailFragment);
        return steak;
    }
}
