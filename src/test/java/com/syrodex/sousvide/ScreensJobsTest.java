/*
 * Covers several screens under Robolectric, each test starting from the AppTestBase fixture. The
 * screens are the calculator tree down to the cooking instructions and the three add-recipe pages,
 * with a gallery image and a camera photo taken across recreation. The tests also change a
 * password and log in with it, check the e-mail login's refusal and terms step, read the status
 * screen fed by a WiFi cooker, and follow a device row's shop link. started() catches activities
 * launched by the app through the application shadow: it waits until the wanted class is next,
 * then consumes that intent. tearDown destroys the main screen, when there is one, and the
 * launcher after every test.
 */
package com.syrodex.sousvide;

import static com.syrodex.sousvide.TestSupport.dialogMessage;
import static com.syrodex.sousvide.TestSupport.fill;
import static com.syrodex.sousvide.TestSupport.shown;
import static com.syrodex.sousvide.TestSupport.text;
import static com.syrodex.sousvide.TestSupport.translation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.syrodex.sousvide.account.AccountManager;
import com.syrodex.sousvide.cooker.CookerDevice;
import com.syrodex.sousvide.cooker.CookerState;
import com.syrodex.sousvide.cooker.ICookerManager;
import com.syrodex.sousvide.models.RecipeItem;
import com.syrodex.sousvide.models.WpsCalculatorCategoryValueItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The jobs of the calculator, add-recipe page 3, web, status, change-password and e-mail login screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensJobsTest extends AppTestBase {

    /** Unregisters the screens' receivers from the broadcast manager, which outlasts the test. */
    @After
    public void tearDown() {
        // Only the main screen can be absent. The launcher is torn down in every case.
        if (mainScreen != null) {
            mainScreen.pause().stop().destroy();
        }
        launcher.pause().stop().destroy();
    }

    @Test
    public void calculatorLeadsThroughTheTreeToCookingInstructions() {
        MainActivity main = skipToMain();
        main.findViewById(R.id.calculatorLayout).performClick();
        ListView level = shown(main, CalculatorMainFragment.class).getView().findViewById(R.id.calculatorListView);
        View firstRow = level.getAdapter().getView(0, null, level);
        // The first row of the top level shows its icon.
        assertEquals(View.VISIBLE, firstRow.findViewById(R.id.calculatorItemIcon).getVisibility());

        // Always tapping row 0 descends one level per tap, until a leaf replaces the calculator
        // with the instructions.
        while (shown(main) instanceof CalculatorMainFragment) {
            ListView list = shown(main, CalculatorMainFragment.class).getView().findViewById(R.id.calculatorListView);
            list.performItemClick(null, 0, 0);
        }
        CookingInstructionsFragment instructions = shown(main, CookingInstructionsFragment.class);
        // Meat > Beef > Sirloin steak > Rare > 2.5 cm thick: 52 °C for 1:30
        assertEquals("52ºC 125ºF", text(instructions.getView(), R.id.tempLabel));
        assertEquals("1:30", text(instructions.getView(), R.id.timeLabel));
        // onInterfaceUpdate holds one chosen item per level, which is five for this path.
        assertEquals(5, main.onInterfaceUpdate().size());
        // a sixth step, as a deeper tree gives, leaves the last slot to the chef hat
        List<WpsCalculatorCategoryValueItem> steps = new ArrayList<>(main.onInterfaceUpdate());
        // Repeating the last step makes six steps without needing a deeper tree in the data.
        steps.add(steps.get(4));
        instructions.updateTopBarExt(steps);
        assertEquals(View.VISIBLE, instructions.getView().findViewById(R.id.imageStep6).getVisibility());

        main.onBackPressed();
        shown(main, CalculatorMainFragment.class);
        // Back drops the leaf's step, which leaves four.
        assertEquals(4, main.onInterfaceUpdate().size());
    }

    /** A new account, logged in, on the first category's recipes; taps add. */
    private MainActivity openAddRecipe() {
        logIn(newAccount("pw1"), "pw1");
        MainActivity main = skipToMain();
        main.findViewById(R.id.recipesBarButton).performClick();
        AdapterView<?> categories = shown(main, RecipeCategoryFragment.class).getView().findViewById(R.id.recipesGridView);
        // The categories come from the server, so the grid is waited for before row 0 is tapped.
        TestSupport.waitFor("recipe categories", () -> categories.getAdapter().getCount() > 0);
        categories.performItemClick(categories.getAdapter().getView(0, null, categories), 0, 0);
        shown(main, RecipesHomeFragment.class);
        main.findViewById(R.id.add).performClick();
        return main;
    }

    @Test
    public void recipeAddedThroughItsThreePagesShowsInTheList() throws Exception {
        MainActivity main = openAddRecipe();

        View page1 = shown(main, AddRecipeFragment.class).getView();
        ((EditText) page1.findViewById(R.id.name)).setText("Test crème brûlée");
        // Each picker opens an AlertDialog list, and chooseInLatestDialog taps an item in it by
        // index.
        page1.findViewById(R.id.recipe_categories).performClick();
        chooseInLatestDialog(0);
        page1.findViewById(R.id.recipeDifficultyView).performClick();
        // Difficulty item 1 is the one that yields MEDIUM in the assertions below.
        chooseInLatestDialog(1);
        page1.findViewById(R.id.select_image).performClick();
        // Image item 1 starts an activity for a result, which is answered below with a content
        // Uri.
        chooseInLatestDialog(1);
        Uri image = Uri.parse("content://media/test/1");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A real 4×4 JPEG is registered for the Uri, so the app can read image bytes for it from
        // the content resolver.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        shadowOf(main.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(image));
        page1.findViewById(R.id.next).performClick();

        View page2 = shown(main, AddRecipePage2Fragment.class).getView();
        ((EditText) page2.findViewById(R.id.ingredients)).setText("cream, eggs, sugar");
        page2.findViewById(R.id.next).performClick();

        View page3 = shown(main, AddRecipePage3Fragment.class).getView();
        ((Spinner) page3.findViewById(R.id.cookingHourSpinner)).setSelection(1);
        ((Spinner) page3.findViewById(R.id.cookingMinSpinner)).setSelection(15);
        ((EditText) page3.findViewById(R.id.temperature)).setText("82.5");
        page3.findViewById(R.id.add_recipe_done).performClick();

        TestSupport.waitFor("recipe list", () -> shown(main) instanceof RecipesHomeFragment);
        ListView recipes = shown(main, RecipesHomeFragment.class).getView().findViewById(R.id.recipesListView);
        TestSupport.waitFor("recipes", () -> recipes.getAdapter().getCount() > 0);
        // The new recipe is expected at position 0, since the list shows the newest first.
        RecipeItem added = (RecipeItem) recipes.getAdapter().getItem(0);
        assertEquals("Test crème brûlée", added.title);
        assertEquals("82.5", added.temp);
        assertEquals(75, added.cooking_time_mins);
        assertEquals("1 hr 15 min", added.cooking_time);
        assertEquals(RecipeItem.DifficultyLevel.MEDIUM, added.difficulty_level);
        // The uploaded image means recipe_image must point at the test server's host.
        assertTrue(added.recipe_image.startsWith("http://127.0.0.1:18080/"));
    }

    @Test
    public void addRecipeAsksForTheCategoryAndKeepsTheDifficultyAndTheCameraPhotoWhenRecreated() throws Exception {
        MainActivity main = openAddRecipe();

        View page1 = shown(main, AddRecipeFragment.class).getView();
        // Next with no category chosen is refused with a dialog.
        page1.findViewById(R.id.next).performClick();
        assertEquals(translation().getSelectCategory(), dialogMessage());
        page1.findViewById(R.id.recipe_categories).performClick();
        chooseInLatestDialog(0);
        page1.findViewById(R.id.recipeDifficultyView).performClick();
        chooseInLatestDialog(2);
        page1.findViewById(R.id.next).performClick();
        // No image was chosen, so page 2 receives no image bytes.
        assertNull(shown(main, AddRecipePage2Fragment.class).getArguments().getByteArray(AddRecipePage2Fragment.ARG_RECIPE_IMAGE));

        // Back to page 1 to add a camera photo this time.
        main.onBackPressed();
        page1 = shown(main, AddRecipeFragment.class).getView();
        TestSupport.cameraCanWriteAFile();
        page1.findViewById(R.id.select_image).performClick();
        // Image item 0 is the camera, and TestSupport.takePhoto returns the intent it started.
        chooseInLatestDialog(0);
        Intent camera = TestSupport.takePhoto(main);
        // The activity is recreated while the camera intent is still out. The result is then
        // delivered to the new activity.
        MainActivity again = mainScreen.recreate().get();
        View restored = shown(again, AddRecipeFragment.class).getView();
        // Difficulty item 2, chosen before recreation, still shows as Hard.
        assertEquals(translation().getHard(), text(restored, R.id.recipeDifficultyView));
        shadowOf(again).receiveResult(camera, Activity.RESULT_OK, null);
        restored.findViewById(R.id.next).performClick();
        // The photo arrived after recreation, and page 2 now receives image bytes.
        assertNotNull(shown(again, AddRecipePage2Fragment.class).getArguments().getByteArray(AddRecipePage2Fragment.ARG_RECIPE_IMAGE));
    }

    @Test
    public void changedPasswordIsTheOneThatLogsIn() {
        String email = newAccount("old-pw");
        logIn(email, "old-pw");
        // Accepting the terms up front lets the later e-mail login go straight to MainActivity
        // instead of TermsConditionsActivity.
        api.acceptTermsConditions(AccountManager.INSTANCE.getLoggedUser().getUserId());
        MainActivity main = skipToMain();
        main.findViewById(R.id.navi_myaccount).performClick();
        ListView rows = shown(main, MyAccountFragment.class).getView().findViewById(R.id.myAccountListView);
        // Row 2 of My account starts ChangePasswordActivity, which is built here from the caught
        // intent.
        rows.performItemClick(null, 2, 2);
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class,
                started(ChangePasswordActivity.class)).setup().get();

        fill(change, R.id.old_password, "old-pw");
        fill(change, R.id.new_password, "new-pw");
        // A confirmation that differs by one character is refused at once, with no wait.
        fill(change, R.id.confirm_password, "new-pw!");
        change.findViewById(R.id.change).performClick();
        assertEquals(translation().getPasswordsDontMatch(), dialogMessage());

        fill(change, R.id.confirm_password, "new-pw");
        change.findViewById(R.id.change).performClick();
        // The success message comes after the server answers, and OK then closes the screen.
        TestSupport.waitFor("change answer", () -> "Your password has been changed.".equals(dialogMessage()));
        TestSupport.pressOk();
        TestSupport.waitFor("screen closed", change::isFinishing);

        // Logging out first makes the login below start from no user.
        AccountManager.INSTANCE.logout();
        LoginAccountActivity loginAccount = Robolectric.buildActivity(LoginAccountActivity.class).setup().get();
        fill(loginAccount, R.id.email, email);
        fill(loginAccount, R.id.password, "new-pw");
        loginAccount.findViewById(R.id.login).performClick();
        // The wait for MainActivity is what shows that the new password logs in.
        started(MainActivity.class);
    }

    @Test
    public void emailLoginRefusesAWrongPasswordAndAsksForTheTermsFirst() {
        String email = newAccount("secret");
        // The launcher's account button starts LoginAccountActivity, which is built here from that
        // intent.
        login.findViewById(R.id.accountLoginButton).performClick();
        LoginAccountActivity loginAccount = Robolectric.buildActivity(LoginAccountActivity.class,
                started(LoginAccountActivity.class)).setup().get();

        fill(loginAccount, R.id.email, email);
        fill(loginAccount, R.id.password, "guess");
        loginAccount.findViewById(R.id.login).performClick();
        TestSupport.waitFor("refusal", () -> "Wrong e-mail address or password.".equals(dialogMessage()));
        // The dialog's title is read from the alertTitle view inside the dialog window.
        assertEquals(loginAccount.getString(R.string.login_account_login_failed_dialog_title),
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.alertTitle));
        // A wrong password leaves no user logged in.
        assertFalse(AccountManager.INSTANCE.isUserLoggedIn());

        fill(loginAccount, R.id.password, "secret");
        loginAccount.findViewById(R.id.login).performClick();
        Intent terms = started(TermsConditionsActivity.class);
        // The terms screen is started with confirm_immediately set, and the user is already logged
        // in at this point.
        assertTrue(terms.getBooleanExtra("confirm_immediately", false));
        assertTrue(AccountManager.INSTANCE.isUserLoggedIn());

        // Accepting the terms leads to MainActivity with FLAG_ACTIVITY_CLEAR_TASK, so the login
        // screens are cleared from the task.
        shadowOf(loginAccount).receiveResult(terms, Activity.RESULT_OK, null);
        Intent toMain = started(MainActivity.class);
        assertTrue((toMain.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void statusScreenShowsTheStatePushedByTheCooker() {
        // standin.cooker.stepMillis is set to 100 for this test only and cleared in finally, so
        // other tests see it unset.
        System.setProperty("standin.cooker.stepMillis", "100");
        try {
            // The cooker MAC and the HOME device type are stored before skipToMain, so that the
            // main screen connects on its own.
            PreferenceManager.getDefaultSharedPreferences(login).edit()
                    .putString("wifi_cooker_mac", standin.CookerStandIn.MAC).apply();
            CookerUtils.persistCookingDevice(login, CookerDevice.DeviceType.HOME);
            MainActivity main = skipToMain();
            TestSupport.waitFor("reconnect", () -> main.getWifiCookerManager() != null
                    && main.getWifiCookerManager().isConnected());
            // 560 is 56.0 °C in tenths and 90 is 1 hr 30 min, as the status screen asserts below.
            main.getWifiCookerManager().startCooking(0, 560, ICookerManager.TemperatureUnit.CELSIUS, 90);
            View flicker = main.findViewById(R.id.flicker);
            // The flicker tag turns 1 once cooking is reported, and tapping it opens the status
            // screen.
            TestSupport.waitFor("cooking indicator", () -> Integer.valueOf(1).equals(flicker.getTag()));
            flicker.performClick();

            View status = shown(main, CurrentStatusFragment.class).getView();
            String celsius = main.getString(R.string.celsius);
            // Waits until the water temperature label equals the cooker state's current
            // temperature, as toPlainString plus the unit.
            TestSupport.waitFor("pushed state", () -> {
                CookerState state = main.getWifiCookerManager().getCurrentCookerState();
                return state != null && text(status, R.id.waterTemp).equals(state.getCurrentTemp().toPlainString() + celsius);
            });
            assertEquals("56.0" + celsius, text(status, R.id.targetTemp));
            assertEquals("1 hr 30 min", text(status, R.id.targetTime));

            status.findViewById(R.id.status_stop).performClick();
            // The flicker tag drops to 0 right on the tap. The cooker's stopped state arrives
            // later, so it is waited for.
            assertEquals(0, flicker.getTag());
            TestSupport.waitFor("stopped and shown so", () -> {
                CookerState state = main.getWifiCookerManager().getCurrentCookerState();
                return state != null && !state.isCooking() && Integer.valueOf(0).equals(flicker.getTag())
                        && status.findViewById(R.id.status_stop).getVisibility() == View.GONE;
            });
        } finally {
            System.clearProperty("standin.cooker.stepMillis");
        }
    }

    @Test
    public void buyButtonOpensTheDeviceShopPage() {
        MainActivity main = skipToMain();
        // The main screen shows the device list, whose rows come from the server.
        ListView devices = main.findViewById(R.id.list);
        TestSupport.waitFor("device list", () -> devices.getAdapter().getCount() > 0);
        View row = devices.getAdapter().getView(0, null, devices);
        row.findViewById(R.id.buy).performClick();

        WebView page = shown(main, WebFragment.class).getView().findViewById(R.id.web_view);
        // The web fragment must load the device's shop link unchanged.
        assertEquals(((CookerDevice) devices.getAdapter().getItem(0)).getShopLink(), shadowOf(page).getLastLoadedUrl());
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("http://127.0.0.1:18080/"));
    }

    /** The activity started last, once it is one of the given class. */
    private static Intent started(Class<? extends Activity> type) {
        // The peek call leaves the queue untouched while polling. Only when the next started
        // activity has the wanted class does getNextStartedActivity remove it and return it.
        TestSupport.waitFor(type.getSimpleName(), () -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && type.getName().equals(next.getComponent().getClassName());
        });
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void logIn(String email, String password) {
        assertTrue(AccountManager.INSTANCE.loginEmail(email, password).isSuccess());
    }

    /**
     * Taps a list item in the latest AlertDialog by index without passing a view.
     */
    private static void chooseInLatestDialog(int item) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
    }

}
