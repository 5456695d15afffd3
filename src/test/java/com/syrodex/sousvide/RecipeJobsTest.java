/*
 * Walks the Recipes tab under Robolectric against the server data reached by the inherited api,
 * using two poultry recipes known by title. openPoultry taps the Recipes bar, waits for the five
 * categories and opens the one at index 3. openRecipe builds on it to open a recipe by title. The
 * tests cover the list order, the search filter, a recipe's detail fields, and saving and unsaving
 * through the like buttons, with the server's saved list checked after each step. The last test
 * destroys the screen while the saved-state request may still be running.
 */
package com.syrodex.sousvide;

import static com.syrodex.sousvide.TestSupport.shown;
import static com.syrodex.sousvide.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.syrodex.sousvide.models.RecipeCategoryItem;
import com.syrodex.sousvide.models.RecipeItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** The Recipes tab: categories, a category's recipes with the search box, a recipe, saving it; the saved list. */
@RunWith(RobolectricTestRunner.class)
public class RecipeJobsTest extends AppTestBase {

    private static final String DUCK = "Duck breast with orange glaze";
    private static final String CHICKEN = "Lemon and thyme chicken breast";

    @Test
    public void categoryShowsItsRecipesNewestFirstAndTheSearchBoxFiltersThem() {
        MainActivity main = skipToMain();
        ListView recipes = openPoultry(main);
        // Poultry holds exactly two recipes, and the duck comes first as the newest.
        assertEquals(2, recipes.getCount());
        View newest = recipes.getAdapter().getView(0, null, recipes);
        assertEquals(DUCK, text(newest, R.id.recipeTitleLabel));
        assertEquals("Cooking time: 2 hr", text(newest, R.id.recipeCookingTime));
        // The Fahrenheit value is 57 × 9/5 + 32 = 134.6, shown as 134.
        assertEquals("Cooking temp: 57.0°C 134°F", text(newest, R.id.recipeCookingTemp));
        assertEquals(CHICKEN, title(recipes, 1));

        EditText search = shown(main).getView().findViewById(R.id.recipe_list_search);
        // The filter ignores case and surrounding spaces, so "  LEMON " keeps only the chicken.
        // The count changes at once, with no wait.
        search.setText("  LEMON ");
        assertEquals(1, recipes.getCount());
        assertEquals(CHICKEN, title(recipes, 0));
        // An empty box shows both recipes again.
        search.setText("");
        assertEquals(2, recipes.getCount());
    }

    @Test
    public void recipeShowsItsDetailsAndIngredients() {
        MainActivity main = skipToMain();
        View recipe = openRecipe(main, CHICKEN);
        assertEquals(CHICKEN, text(recipe, R.id.recipeDetailTitleLabel));
        assertEquals("Prep: 0:10", text(recipe, R.id.recipeDetailPrepLabel));
        assertEquals("Easy", text(recipe, R.id.recipeDetailDifficultyLabel));
        assertEquals("Serves 2", text(recipe, R.id.recipeDetailsServesLabel));
        WebView ingredients = recipe.findViewById(R.id.recipeDetailIngredientsWeb);
        // The ingredients are loaded into the WebView as HTML through loadDataWithBaseURL, with
        // one li element per ingredient.
        assertTrue(shadowOf(ingredients).getLastLoadDataWithBaseURL().data.contains("<li>2 chicken breasts</li>"));
        // No login in this test, so the like controls are not visible.
        assertTrue(main.findViewById(R.id.like_container).getVisibility() != View.VISIBLE);   // logged out: no like
    }

    @Test
    public void likeButtonSavesAndUnsavesAndTheSavedListRemoves() {
        // The inherited logIn returns the user id used below to ask the server for the saved list.
        int user = logIn();
        MainActivity main = skipToMain();
        openRecipe(main, DUCK);
        View likeOn = main.findViewById(R.id.like_on);
        View likeOff = main.findViewById(R.id.like_off);
        // Whether the recipe is saved comes from the server, so like_off is waited for rather than
        // asserted.
        TestSupport.waitFor("not saved yet", () -> likeOff.getVisibility() == View.VISIBLE);

        likeOff.performClick();
        TestSupport.waitFor("saved", () -> likeOn.getVisibility() == View.VISIBLE && likeOff.getVisibility() != View.VISIBLE);
        assertEquals("104", api.getSavedRecipes(user).getResponse().get(0).recipe_id);
        likeOn.performClick();
        TestSupport.waitFor("unsaved", () -> likeOff.getVisibility() == View.VISIBLE && likeOn.getVisibility() != View.VISIBLE);
        assertTrue(api.getSavedRecipes(user).getResponse().isEmpty());

        // Saved again so that the Saved tab has one row to remove.
        likeOff.performClick();
        TestSupport.waitFor("saved again", () -> likeOn.getVisibility() == View.VISIBLE);
        main.findViewById(R.id.savedRecipesBarButton).performClick();
        ListView saved = shown(main).getView().findViewById(R.id.savedRecipesListView);
        TestSupport.waitFor("saved recipes", () -> saved.getCount() == 1);
        View row = saved.getAdapter().getView(0, null, saved);
        assertEquals(DUCK, text(row, R.id.nameLabel));
        // Removing the row must also delete the recipe on the server, as the api check below
        // shows.
        row.findViewById(R.id.savedRecipeRemove).performClick();
        TestSupport.waitFor("removed", () -> saved.getCount() == 0);
        assertTrue(api.getSavedRecipes(user).getResponse().isEmpty());
    }

    @Test
    public void closingARecipeBeforeTheServerSaysWhetherItIsSavedIsSafe() {
        logIn();
        MainActivity main = skipToMain();
        openRecipe(main, DUCK);
        // The activity is destroyed while the saved-state answer may still be pending. The wait
        // lets that answer arrive after the screen is gone, and the test passes when nothing
        // throws.
        mainScreen.pause().stop().destroy();
        TestSupport.waitForBackgroundWork("the saved recipes' answer");
    }

    /** Recipes tab: the categories by name; taps Poultry and returns its recipe list once loaded. */
    private static ListView openPoultry(MainActivity main) {
        main.findViewById(R.id.recipesBarButton).performClick();
        AdapterView<?> categories = shown(main).getView().findViewById(R.id.recipesGridView);
        // The click on index 3 relies on this order: five categories, with Beef & lamb at 0 and
        // Poultry at 3.
        TestSupport.waitFor("categories", () -> categories.getCount() == 5);
        assertEquals("Beef & lamb", ((RecipeCategoryItem) categories.getItemAtPosition(0)).category_name);
        assertEquals("Poultry", ((RecipeCategoryItem) categories.getItemAtPosition(3)).category_name);
        categories.performItemClick(categories.getAdapter().getView(3, null, categories), 3, 3);
        ListView recipes = shown(main).getView().findViewById(R.id.recipesListView);
        TestSupport.waitFor("recipes", () -> recipes.getCount() > 0);
        return recipes;
    }

    private static View openRecipe(MainActivity main, String title) {
        ListView recipes = openPoultry(main);
        int i = 0;
        // Scans positions from 0 until the title matches, so the title must be in the list.
        while (!title.equals(title(recipes, i))) {
            i++;
        }
        recipes.performItemClick(recipes.getAdapter().getView(i, null, recipes), i, i);
        // The click replaces the list with the detail fragment synchronously, so no wait is
        // needed.
        assertTrue(shown(main) instanceof RecipeDetailFragment);
        return shown(main).getView();
    }

    private static String title(ListView recipes, int position) {
        return ((RecipeItem) recipes.getItemAtPosition(position)).title;
    }

}
