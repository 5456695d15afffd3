package com.syrodex.sousvide;

import static com.syrodex.sousvide.TestSupport.shown;
import static com.syrodex.sousvide.TestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syrodex.sousvide.cooker.CookerDevice;
import com.syrodex.sousvide.cooker.CookerState;
import com.syrodex.sousvide.cooker.ICookerManager;
import com.syrodex.sousvide.cooking.history.CookingHistoryFragment;
import com.syrodex.sousvide.cooking.history.CookingHistoryItem;
import com.syrodex.sousvide.models.ForumPost;
import com.syrodex.sousvide.models.RecipeItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.UUID;

/**
 * The forum from More, cooking again from the history, a saved recipe's tips, the way back to the recipes and the
 * start button a connected PRO cooker gets on the cooking instructions.
 */
@RunWith(RobolectricTestRunner.class)
public class ForumHistoryAndRecipeJobsTest extends AppTestBase {

    @Test
    public void forumOpensFromTheMorePageWithItsPosts() {
        // A random suffix makes the title unique, so the search below can only match this post.
        String title = "Whetstone or steel? " + UUID.randomUUID();
        // logIn is evaluated as an argument first and supplies the author's user id.
        assertTrue(api.addForumPost(title, "For a sharp knife.", "7", logIn()).isSuccess());
        MainActivity main = skipToMain();
        main.findViewById(R.id.moreBarButton).performClick();
        TestSupport.click(shown(main, MoreHomeFragment.class).getView().findViewById(R.id.moreSupportListView), "Forum");

        ListView posts = shown(main, ForumFragment.class).getView().findViewById(R.id.list);
        // The post list loads in the background, so the wait scans every row for the title.
        TestSupport.waitFor("the post", () -> {
            for (int i = 0; i < posts.getCount(); i++) {
                if (title.equals(((ForumPost) posts.getItemAtPosition(i)).title)) {
                    return true;
                }
            }
            return false;
        });
        assertEquals(View.VISIBLE, main.findViewById(R.id.add).getVisibility());
    }

    @Test
    public void recipeFromTheHistoryIsCookedAgainOnceTheCookerIsConnected() {
        RecipeItem steak = null;
        // Scans the recipes for id 101; steak stays null if no recipe has that id.
        for (RecipeItem recipe : api.getRecipes().getResponse()) {
            steak = "101".equals(recipe.id) ? recipe : steak;
        }
        // A recipe cook of 90 minutes at 560 tenths of a degree, carrying the whole recipe item.
        assertTrue(api.saveCookingHistoryItem(560, 90, 101, CookingHistoryItem.Type.RECIPE, null, logIn(), steak).isSuccess());
        PreferenceManager.getDefaultSharedPreferences(login).edit()
                .putString("wifi_cooker_mac", standin.CookerStandIn.MAC).apply();
        MainActivity main = skipToMain();
        firstHistoryRow(main).performClick();

        // With no cooker connected, tapping the history row first asks for a product.
        ListView devices = shown(main, SelectProductFragment.class).getView().findViewById(R.id.list);
        TestSupport.waitFor("devices", () -> devices.getCount() > 1);
        choose(devices, CookerDevice.DeviceType.HOME);
        TestSupport.waitFor("the recipe's instructions", () -> shown(main) instanceof CookingInstructionsFragment);
        // The instructions show the history's recipe: its title as the path, and its cooking time.
        assertEquals(steak.title, text(shown(main).getView(), R.id.path));
        assertEquals(steak.cooking_time, text(shown(main).getView(), R.id.timeLabel));
    }

    @Test
    public void manualRowFromTheHistoryStartsTheCookerInFahrenheit() {
        // 650 tenths is 65.0 °C, the value converted below.
        assertTrue(api.saveCookingHistoryItem(650, 45, null, CookingHistoryItem.Type.MANUAL, "Manual", logIn(), null).isSuccess());
        PreferenceManager.getDefaultSharedPreferences(login).edit()
                .putString("wifi_cooker_mac", standin.CookerStandIn.MAC)
                .putString("temperature_units", ICookerManager.TemperatureUnit.FAHRENHEIT.name()).apply();
        CookerUtils.persistCookingDevice(login, CookerDevice.DeviceType.HOME);
        MainActivity main = skipToMain();
        TestSupport.waitFor("reconnect", () -> main.getWifiCookerManager() != null
                && SousVideApplication.getInstance().getCurrentCookerDevice() == CookerDevice.DeviceType.HOME);
        firstHistoryRow(main).performClick();

        // The Fahrenheit preference makes the cooker work in Fahrenheit, so the expected target is
        // 65 °C converted by the app's own helper.
        int fahrenheit = TemperatureUtils.celsiusToFahrenheit(65);
        TestSupport.waitFor(fahrenheit + " °F at the cooker", () -> {
            CookerState state = main.getWifiCookerManager().getCurrentCookerState();
            return state != null && state.isCooking() && state.getDesiredTimeMins() == 45
                    && state.getTemperatureUnit() == ICookerManager.TemperatureUnit.FAHRENHEIT
                    && state.getDesiredTemp().intValue() == fahrenheit;
        });
        main.getWifiCookerManager().stopCooking();
    }

    @Test
    public void savedRecipeShowsItsTipsInTheInstructions() {
        logIn();
        MainActivity main = skipToMain();
        RecipeItem recipe = openSteak(main);
        // like_on stays hidden until the recipe is saved; tapping like_off saves it.
        TestSupport.waitFor("not saved yet", () -> main.findViewById(R.id.like_on).getVisibility() != View.VISIBLE);
        main.findViewById(R.id.like_off).performClick();
        TestSupport.waitFor("saved", () -> main.findViewById(R.id.like_on).getVisibility() == View.VISIBLE);

        main.findViewById(R.id.savedRecipesBarButton).performClick();
        ListView saved = shown(main, SavedRecipesFragment.class).getView().findViewById(R.id.savedRecipesListView);
        TestSupport.waitFor("saved recipes", () -> saved.getCount() > 0);
        saved.performItemClick(null, 0, 0);
        // The saved recipe opens directly on its cooking instructions, whose tip text is the
        // recipe's tips.
        assertEquals(recipe.tips, text(shown(main, CookingInstructionsFragment.class).getView(), R.id.tip_text));
    }

    @Test
    public void viewRecipesFromTheInstructionsLightsTheRecipesTab() {
        MainActivity main = skipToMain();
        openSteak(main);
        shown(main, RecipeDetailFragment.class).getView().findViewById(R.id.recipeDetailViewInstructionsButton).performClick();
        shown(main, CookingInstructionsFragment.class).getView().findViewById(R.id.viewRecipesButton).performClick();

        shown(main, RecipeCategoryFragment.class);
        // The recipes tab label turns white, and the next tab's label does not.
        assertEquals(Color.WHITE, ((TextView) main.findViewById(R.id.btn2_text)).getCurrentTextColor());
        assertNotEquals(Color.WHITE, ((TextView) main.findViewById(R.id.btn3_text)).getCurrentTextColor());
    }

    @Test
    public void proCookerConnectedLeavesTheStartButtonOnTheCalculatorInstructionsWhichShowAStopFromTheStatusScreen() {
        MainActivity main = skipToMain();
        // connectProCooker leaves the main screen on the cooking styles and returns the GATT link.
        BluetoothGatt link = connectProCooker(main);

        // Enters the calculator from the styles and taps the first row on each level until the
        // list gives way to the instructions.
        shown(main).getView().findViewById(R.id.calculator).performClick();
        while (shown(main) instanceof CalculatorMainFragment) {
            ((ListView) shown(main).getView().findViewById(R.id.calculatorListView)).performItemClick(null, 0, 0);
        }
        View start = shown(main, CookingInstructionsFragment.class).getView().findViewById(R.id.btn_start);
        // The main looper is drained before reading the start button's visibility.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, start.getVisibility());

        start.performClick();
        // The frame written by the first start is kept for comparison with the restart's frame.
        byte[] preset = shadowOf(link).getLatestWrittenBytes();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        TestSupport.openStatus(main);
        shown(main, CurrentStatusFragment.class).getView().findViewById(R.id.status_stop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.onBackPressed();
        // After the stop and going back, the same button shows the start label again.
        assertEquals(TestSupport.translation().getStartCooking(), text(shown(main).getView(), R.id.btn_start));
        start.performClick();
        // Starting again writes a frame equal to the first, so the chosen preset is kept.
        assertArrayEquals(preset, shadowOf(link).getLatestWrittenBytes());
    }

    /** My account > Cooking history, once the history has come. */
    private static View firstHistoryRow(MainActivity main) {
        main.findViewById(R.id.navi_myaccount).performClick();
        // Row 0 of My account is the cooking history.
        ListView rows = shown(main, MyAccountFragment.class).getView().findViewById(R.id.myAccountListView);
        rows.performItemClick(null, 0, 0);
        RecyclerView history = shown(main, CookingHistoryFragment.class).getView().findViewById(R.id.cookingHistoryView);
        // laidOut builds the rows, and the wait ends once the history has at least one.
        TestSupport.waitFor("history", () -> TestSupport.laidOut(history).getChildCount() > 0);
        // The tap target is the row's content layout, not the row view itself.
        return history.getChildAt(0).findViewById(R.id.cookingHistoryContentLayout);
    }
}
