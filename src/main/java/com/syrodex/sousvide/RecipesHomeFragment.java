/*
 * Lists recipes, optionally limited to the category passed in the arguments, with a search box
 * that filters by title. The full list lives in `recipes`, survives recreation through saved
 * state, and onResume fetches it from the API only when it is null or empty. The fetch filters by
 * category and sorts newest first on a pool thread, then on the main thread replaces `recipes` and
 * the adapter contents. The adapter holds its own copy, so searching narrows what it shows without
 * touching `recipes`. Tapping a row opens the recipe detail; host events open the add-recipe
 * screen.
 */
package com.syrodex.sousvide;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.syrodex.sousvide.api.ApiResponse;
import com.syrodex.sousvide.models.RecipeCategoryItem;
import com.syrodex.sousvide.models.RecipeItem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class RecipesHomeFragment extends FragmentExt3 implements OnFragmentEvent {

    private static final String TAG = "RecipesHomeFragment";
    /**
     * Argument key for the Parcelable RecipeCategoryItem that limits the list; without it every
     * recipe is shown.
     */
    public static final String ARG_RECIPE_CATEGORY = "category";
    /**
     * Saved-state keys for the category and the loaded list, written in onSaveInstanceState and
     * read in onCreate.
     */
    private static final String BUNDLE_RECIPE_CATEGORY_ITEM = "recipe_category_item";
    private static final String BUNDLE_RECIPES = "recipes";
    private View mRootView;

    /**
     * Shows the filtered view of recipes; search clears and refills it.
     */
    private RecipeAdapter mAdapter;
    private ListView recipesListView;

    private RecipeCategoryItem recipeCategory;
    /**
     * Full unfiltered list and the source every search starts from.
     */
    private List<RecipeItem> recipes = new ArrayList<>();

    /**
     * An empty trimmed query restores the full list; otherwise titles are matched as
     * case-insensitive substrings and null titles are dropped. Example: "duck" keeps "Crispy Duck
     * Leg" and drops "Salmon". Filtering runs on a copy, so recipes stays whole.
     */
    private void searchTextChanged(Editable text) {
        String search = text.toString().trim();
        if (search.isEmpty()) {
            mAdapter.clear();
            mAdapter.addAll(recipes);
            mAdapter.notifyDataSetChanged();
        } else {
            List<RecipeItem> filteredRecipes = new ArrayList<>(recipes);
            Iterator<RecipeItem> it = filteredRecipes.listIterator();
            while (it.hasNext()) {
                RecipeItem recipeItem = it.next();
                if (recipeItem.title != null && recipeItem.title.toUpperCase().contains(search.toUpperCase())) {
                    continue;
                }
                it.remove();
            }
            mAdapter.clear();
            mAdapter.addAll(filteredRecipes);
            mAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(RecipesHomeFragment.BUNDLE_RECIPE_CATEGORY_ITEM, recipeCategory);
        // The cast needs recipes to be an ArrayList at runtime, including the list the API
        // returned.
        outState.putParcelableArrayList(RecipesHomeFragment.BUNDLE_RECIPES, (ArrayList<RecipeItem>) recipes);
    }

    public RecipesHomeFragment() {
        // Required empty public constructor
    }

    public static RecipesHomeFragment newInstance(Bundle extras) {
        RecipesHomeFragment fragment = new RecipesHomeFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();

        // Saved state wins over the arguments, so the category is read from the arguments only on
        // first creation.
        if (savedInstanceState != null) {
            recipeCategory = savedInstanceState.getParcelable(RecipesHomeFragment.BUNDLE_RECIPE_CATEGORY_ITEM);
            recipes = savedInstanceState.getParcelableArrayList(RecipesHomeFragment.BUNDLE_RECIPES);
        } else if (arguments != null) {
            recipeCategory = arguments.getParcelable(RecipesHomeFragment.ARG_RECIPE_CATEGORY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_recipes_home, container, false);
            setContent(mRootView);

            setTextView(R.id.title, translation.getRecipes());

            // The adapter gets a copy, so its clear and addAll calls never change recipes.
            mAdapter = new RecipeAdapter(getActivity(), inflater, R.layout.row_recipe, R.id.text, new ArrayList<>(recipes));
            recipesListView = (ListView) mRootView.findViewById(R.id.recipesListView);
            if (recipesListView != null) {
                recipesListView.setAdapter(mAdapter);
                recipesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        ImageView img = (ImageView) view.findViewById(R.id.recipeImage);
                        TextView titleLabel = (TextView) view.findViewById(R.id.recipeTitleLabel);
                        // Only rows with both views forward the click; the item comes from the
                        // adapter, so the position refers to the filtered list.
                        if (img != null && titleLabel != null)
                            rowClicked(mAdapter.getItem(position), img, titleLabel);
                    }
                });

            }

            EditText editText = (EditText) mRootView.findViewById(R.id.recipe_list_search);
            editText.setHint(translation.getSearch());
            // Every edit of the search box re-filters through searchTextChanged.
            editText.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    searchTextChanged(s);
                }
            });
        }

        final EditText editText = (EditText) mRootView.findViewById(R.id.recipe_list_search);
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                searchTextChanged(s);
            }
        });

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        onRestoreFragment(FragmentContainerActivity.FRAGMENT_PAGE_RECIPES_LIST);
        // Skips the fetch when the list was restored or already loaded, such as on returning from
        // the detail screen.
        if (recipes == null || recipes.isEmpty()) {
            updateUI_load();
        }
    }

    /**
     * Shows progress, fetches all recipes on the thread pool and prepares them there; failures are
     * only logged and leave the current list.
     */
    public void updateUI_load() {
        showProgress(true);
        final AsyncTask<Void, Void, ApiResponse<List<RecipeItem>>> task = new AsyncTask<Void, Void, ApiResponse<List<RecipeItem>>>() {
            @Override
            protected ApiResponse<List<RecipeItem>> doInBackground(Void... params) {
                ApiResponse<List<RecipeItem>> resp;
                resp = SousVideApplication.getInstance().getApi().getRecipes();
                if (resp.isSuccess()) {
                    // Items whose category_id does not equal the category's id are removed from
                    // the response list in place.
                    if (recipeCategory != null) {
                        try {
                            Iterator<RecipeItem> it = resp.getResponse().iterator();
                            while (it.hasNext()) {
                                RecipeItem item = it.next();
                                if (!recipeCategory.id.equals(item.category_id))
                                    it.remove();
                            }
                        } catch (NumberFormatException nfe) {
                            Log.e(TAG, "Recipe category not an integer! (" + recipeCategory.id + ")");
                        }
                    }

                    Collections.sort(resp.getResponse(), new Comparator<RecipeItem>() {

                        @Override
                        public int compare(RecipeItem lhs, RecipeItem rhs) {
                            // The negated comparison sorts by createdAt descending, so the newest
                            // recipe comes first.
                            return lhs.createdAt.compareTo(rhs.createdAt) * -1;
                        }
                    });
                }
                return resp;
            }

            @Override
            protected void onPostExecute(ApiResponse<List<RecipeItem>> apiResponse) {
                showProgress(false);

                if (apiResponse.isSuccess()) {
                    Log.d(TAG, "No of recipes: " + apiResponse.getResponse().size());
                    // The adapter receives the full new list in place of what it showed.
                    recipes = apiResponse.getResponse();
                    mAdapter.clear();
                    mAdapter.addAll(recipes);
                } else {
                    Log.d(TAG, "Error message: " + apiResponse.getErrorMessage());
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registers for host events only when the host is a MainActivity; the catch ignores any
        // other host.
        try {
            ((MainActivity) activity).setOnFragmentEvent(this);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onEvent(int eventId, Bundle data) {
        if (isAdded() == false) {
            return;
        }

        // Every event id opens the add-recipe screen, and the event data is ignored.
        switch (eventId) {
            // The default label catches every event id.
            default:
                showFragment(FragmentContainerActivity.FRAGMENT_ADD_RECIPE, null);
                break;
        }
    }

    /**
     * Builds rows from row_recipe, reusing recycled views.
     */
    public class RecipeAdapter extends ArrayAdapter<RecipeItem> {
        public Context mCtx;
        public LayoutInflater mInflater;

        public RecipeAdapter(Context context, LayoutInflater inflater, int textViewResourceId, int textViewId, RecipeItem[] objects) {
            super(context, textViewResourceId, textViewId, objects);
            this.mInflater = inflater;
            this.mCtx = context;
        }

        public RecipeAdapter(Context context, LayoutInflater inflater, int textViewResourceId, int textViewId, List<RecipeItem> objects) {
            super(context, textViewResourceId, textViewId, objects);
            this.mInflater = inflater;
            this.mCtx = context;
        }

        public View getView(final int position, View v, ViewGroup parent) {

            if (v == null) {
                v = mInflater.inflate(R.layout.row_recipe, null);
            }
            RecipeItem item = getItem(position);

            TextView look = (TextView) v.findViewById(R.id.look);
            if (look != null) look.setText(translation.getTakeALook());

            ImageView img = (ImageView) v.findViewById(R.id.recipeImage);
            TextView titleLabel = (TextView) v.findViewById(R.id.recipeTitleLabel);
            // Names are unique per position, for example "3_title" and "3_image" for row 3.
            ViewCompat.setTransitionName(titleLabel, String.valueOf(position) + "_title");

            // The placeholder is set before Glide loads, so a recycled row does not keep the
            // previous recipe's image.
            img.setImageResource(R.drawable.recipe_image);

            ViewCompat.setTransitionName(img, String.valueOf(position) + "_image");

            TextView recipeCookingTime = (TextView) v.findViewById(R.id.recipeCookingTime);
            recipeCookingTime.setText(String.format("%s %s", translation.getCookingTime(), item.cooking_time));

            TextView recipeCookingTemp = (TextView) v.findViewById(R.id.recipeCookingTemp);
            // temp is parsed as a BigDecimal and truncated to an int for the Fahrenheit value, so
            // "56.5" passes 56 to celsiusToFahrenheit while the Celsius part shows the original
            // string.
            recipeCookingTemp.setText(String.format("%s %s°C %d°F", translation.getCookingTemp(), item.temp, TemperatureUtils.celsiusToFahrenheit(new BigDecimal(item.temp).intValue())));

            if (item != null) {
                titleLabel.setText(item.title);
                Glide.with(getActivity()).load(item.recipe_image)
                        .into(img);
            }
            return v;
        }
    }

    private void rowClicked(RecipeItem item, ImageView img, TextView titleLabel) {
        Bundle bundle = new Bundle();
        // The key "recipe" equals RecipeDetailFragment.ARG_RECIPE, which the detail screen reads.
        bundle.putParcelable("recipe", item);
        showFragment(FragmentContainerActivity.FRAGMENT_DETAIL_RECIPE, bundle);
    }

    @DrawableRes
    @Override
    public int getBackgroundDrawable() {
        // Same background drawable as the recipe detail screen.
        return R.drawable.bg_image_4;
    }

}
