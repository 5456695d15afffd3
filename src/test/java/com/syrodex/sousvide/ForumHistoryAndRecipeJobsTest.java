package com.syrodex.sousvide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.syrodex.sousvide.account.AccountManager;
import com.syrodex.sousvide.api.SousVideApi;
import com.syrodex.sousvide.cooker.CookerDevice;
import com.syrodex.sousvide.cooker.CookerState;
import com.syrodex.sousvide.cooker.ICookerManager;
import com.syrodex.sousvide.cooking.history.CookingHistoryFragment;
import com.syrodex.sousvide.cooking.history.CookingHistoryItem;
import com.syrodex.sousvide.models.ForumPost;
import com.syrodex.sousvide.models.RecipeItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

/** The forum from More, cooking again from the history, a saved recipe's tips and the way back to the recipes. */
@RunWith(RobolectricTestRunner.class)
public class ForumHistoryAndRecipeJobsTest {

    private LoginActivity login;
    private SousVideApi api;

    @Before
    public void setUp() {
        TestSupport.startStandIns();
        // the logged user lives in a static field, which outlasts the previous test's application
        AccountManager.INSTANCE.logout();
        api = SousVideApplication.getInstance().getApi();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestSupport.waitFor("first-run data", () -> login.findViewById(R.id.progress).getVisibility() != View.VISIBLE
                && PreferenceManager.getDefaultSharedPreferences(login).getBoolean("__initial_data_loaded", false));
    }

    @Test
    public void forumOpensFromTheMorePageWithItsPosts() {
        String title = "Whetstone or steel? " + UUID.randomUUID();
        assertTrue(api.addForumPost(title, "For a sharp knife.", "7", logIn()).isSuccess());
        MainActivity main = skipToMain();
        main.findViewById(R.id.moreBarButton).performClick();
        ListView rows = shown(main, MoreHomeFragment.class).getView().findViewById(R.id.moreSupportListView);
        for (int i = 0; i < rows.getCount(); i++) {
            if ("Forum".equals(rows.getItemAtPosition(i))) {
                rows.performItemClick(null, i, i);
            }
        }

        ListView posts = shown(main, ForumFragment.class).getView().findViewById(R.id.list);
        TestSupport.waitFor("the post", () -> posts.getCount() > 0
                && title.equals(((ForumPost) posts.getItemAtPosition(0)).title));
        assertEquals(View.VISIBLE, main.findViewById(R.id.add).getVisibility());
    }

    @Test
    public void recipeFromTheHistoryIsCookedAgainOnceTheCookerIsConnected() {
        RecipeItem steak = null;
        for (RecipeItem recipe : api.getRecipes().getResponse()) {
            steak = "101".equals(recipe.id) ? recipe : steak;
        }
        assertTrue(api.saveCookingHistoryItem(560, 90, 101, CookingHistoryItem.Type.RECIPE, null, logIn(), steak).isSuccess());
        PreferenceManager.getDefaultSharedPreferences(login).edit()
                .putString("wifi_cooker_mac", standin.CookerStandIn.MAC).apply();
        MainActivity main = skipToMain();
        firstHistoryRow(main).performClick();

        ListView devices = shown(main, SelectProductFragment.class).getView().findViewById(R.id.list);
        TestSupport.waitFor("devices", () -> devices.getCount() > 1);
        for (int i = 0; i < devices.getCount(); i++) {
            if (((CookerDevice) devices.getItemAtPosition(i)).getDeviceType() == CookerDevice.DeviceType.HOME) {
                devices.performItemClick(null, i, i);
            }
        }
        TestSupport.waitFor("the recipe's instructions", () -> shown(main, Fragment.class) instanceof CookingInstructionsFragment);
        assertEquals(steak.title, text(shown(main, Fragment.class).getView(), R.id.path));
        assertEquals(steak.cooking_time, text(shown(main, Fragment.class).getView(), R.id.timeLabel));
    }

    @Test
    public void manualRowFromTheHistoryStartsTheCookerInFahrenheit() {
        assertTrue(api.saveCookingHistoryItem(650, 45, null, CookingHistoryItem.Type.MANUAL, "Manual", logIn(), null).isSuccess());
        PreferenceManager.getDefaultSharedPreferences(login).edit()
                .putString("wifi_cooker_mac", standin.CookerStandIn.MAC)
                .putString("temperature_units", ICookerManager.TemperatureUnit.FAHRENHEIT.name()).apply();
        CookerUtils.persistCookingDevice(login, CookerDevice.DeviceType.HOME);
        MainActivity main = skipToMain();
        TestSupport.waitFor("reconnect", () -> main.getWifiCookerManager() != null
                && main.getWifiCookerManager().isConnected());
        firstHistoryRow(main).performClick();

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
        RecipeItem recipe = openFirstRecipe(main);
        main.findViewById(R.id.like_off).performClick();
        TestSupport.waitFor("saved", () -> main.findViewById(R.id.like_on).getVisibility() == View.VISIBLE);

        main.findViewById(R.id.savedRecipesBarButton).performClick();
        ListView saved = shown(main, SavedRecipesFragment.class).getView().findViewById(R.id.savedRecipesListView);
        TestSupport.waitFor("saved recipes", () -> saved.getCount() > 0);
        saved.performItemClick(null, 0, 0);
        assertEquals(recipe.tips, text(shown(main, CookingInstructionsFragment.class).getView(), R.id.tip_text));
    }

    @Test
    public void viewRecipesFromTheInstructionsLightsTheRecipesTab() {
        MainActivity main = skipToMain();
        openFirstRecipe(main);
        shown(main, RecipeDetailFragment.class).getView().findViewById(R.id.recipeDetailViewInstructionsButton).performClick();
        shown(main, CookingInstructionsFragment.class).getView().findViewById(R.id.viewRecipesButton).performClick();

        shown(main, RecipeCategoryFragment.class);
        assertEquals(Color.WHITE, ((TextView) main.findViewById(R.id.btn2_text)).getCurrentTextColor());
        assertNotEquals(Color.WHITE, ((TextView) main.findViewById(R.id.btn3_text)).getCurrentTextColor());
    }

    private int logIn() {
        String email = UUID.randomUUID() + "@example.com";
        assertTrue(api.register("Ann Cook", email, "pw").isSuccess());
        assertTrue(AccountManager.INSTANCE.loginEmail(email, "pw").isSuccess());
        return AccountManager.INSTANCE.getLoggedUser().getUserId();
    }

    private MainActivity skipToMain() {
        login.findViewById(R.id.skip).performClick();
        return Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    /** My account > Cooking history, once the history has come. */
    private static View firstHistoryRow(MainActivity main) {
        main.findViewById(R.id.navi_myaccount).performClick();
        ListView rows = shown(main, MyAccountFragment.class).getView().findViewById(R.id.myAccountListView);
        rows.performItemClick(null, 0, 0);
        RecyclerView history = shown(main, CookingHistoryFragment.class).getView().findViewById(R.id.cookingHistoryView);
        TestSupport.waitFor("history", () -> {
            history.layout(0, 0, 1000, 1000);
            return history.getChildCount() > 0;
        });
        return history.getChildAt(0).findViewById(R.id.cookingHistoryContentLayout);
    }

    /** Recipes > first category > first recipe. */
    private static RecipeItem openFirstRecipe(MainActivity main) {
        main.findViewById(R.id.recipesBarButton).performClick();
        AdapterView<?> categories = shown(main, RecipeCategoryFragment.class).getView().findViewById(R.id.recipesGridView);
        TestSupport.waitFor("categories", () -> categories.getCount() > 0);
        categories.performItemClick(categories.getAdapter().getView(0, null, categories), 0, 0);
        ListView recipes = shown(main, RecipesHomeFragment.class).getView().findViewById(R.id.recipesListView);
        TestSupport.waitFor("recipes", () -> recipes.getCount() > 0);
        recipes.performItemClick(recipes.getAdapter().getView(0, null, recipes), 0, 0);
        TestSupport.waitFor("recipe", () -> shown(main, Fragment.class) instanceof RecipeDetailFragment);
        return (RecipeItem) recipes.getItemAtPosition(0);
    }

    private static <F extends Fragment> F shown(MainActivity main, Class<F> type) {
        return type.cast(main.getSupportFragmentManager().findFragmentById(R.id.container));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
