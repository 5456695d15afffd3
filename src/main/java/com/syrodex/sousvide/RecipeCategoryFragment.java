/*
 * Each resume reloads every category from the local database on a background thread, orders the
 * list, and replaces the grid's contents. The root view, adapter and grid listener are built once
 * and reused. A grid tap forwards the tapped category to the recipes-list screen, and while hosted
 * by MainActivity the fragment receives fragment events.
 */
package com.syrodex.sousvide;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.syrodex.sousvide.db.DaoRecipeCategory;
import com.syrodex.sousvide.models.RecipeCategoryItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Shows the recipe categories from the local database in a grid. Tapping a category opens the
 * recipes list for it.
 */
public class RecipeCategoryFragment extends FragmentExt3 implements OnFragmentEvent {

    private static final String TAG = "RecipeCategoryFragment";

    /**
     * Cached root view; onCreateView builds the grid only while this is null.
     */
    private View mRootView;

    private RecipeAdapter mAdapter;
    /**
     * Backing list given to the adapter, which keeps it and changes it through clear and addAll.
     */
    private List<RecipeCategoryItem> mData;
    private GridView categoriesGridView;

    public RecipeCategoryFragment() {
        // Required empty public constructor
    }

    public static RecipeCategoryFragment newInstance(Bundle bundle) {
        RecipeCategoryFragment fragment = new RecipeCategoryFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_recipe_category, container, false);

            TextView whatLikeToCookTitleLabel = mRootView.findViewById(R.id.title);
            whatLikeToCookTitleLabel.setText(translation.getWhatLikeCook());

            mData = new ArrayList<>();
            mAdapter = new RecipeAdapter(getActivity(), inflater, R.layout.cell_recipe_category, R.id.text, mData);

            categoriesGridView = mRootView.findViewById(R.id.recipesGridView);
            if (categoriesGridView != null) {
                categoriesGridView.setAdapter(mAdapter);
                categoriesGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // The tap is ignored unless the cell contains both the image and the name
                        // view.
                        ImageView categoryImage = view.findViewById(R.id.categoryImage);
                        TextView categoryNameView = view.findViewById(R.id.categoryNameLabel);

                        if(categoryImage != null && categoryNameView != null)
                            rowClicked(mAdapter.getItem(position), categoryImage, categoryNameView);
                    }
                });
            }
        }
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        onRestoreFragment(FragmentContainerActivity.FRAGMENT_PAGE_RECIPES);

        // Refresh UI
        updateUI_load();
    }

    /**
     * Shows progress, then loads and sorts categories off the UI thread; onResume calls this every
     * time, so each visit reflects the current database.
     */
    public void updateUI_load(){
        showProgress(true);

        new AsyncTask<Void, Void, List<RecipeCategoryItem>>(){

            @Override
            protected List<RecipeCategoryItem> doInBackground(Void... params) {

                List<RecipeCategoryItem> rtn = new DaoRecipeCategory().loadAllData(getDb());

                // Orders by numeric id, so "2" precedes "10" (2 - 10 = -8), unlike string order;
                // an id that fails to parse is logged and compared as equal to the other.
                Collections.sort(rtn, new Comparator<RecipeCategoryItem> () {
                    @Override
                    public int compare(RecipeCategoryItem object1, RecipeCategoryItem object2) {

                        try {
                            int id1 = Integer.parseInt(object1.id);
                            int id2 = Integer.parseInt(object2.id);
                            return id1-id2;
                        } catch (NumberFormatException nfe) {
                            Log.e(TAG, "Cannot parse recipe category ID", nfe);
                        }

                        return 0;
                    }
                });

                return rtn;
            }

            @Override
            protected void onPostExecute(List<RecipeCategoryItem> result) {
                // A result arriving after the fragment has lost its activity is dropped, and the
                // progress indicator is left as it was.
                if(getActivity() == null)
                    return;

                // hide progress
                showProgress(false);

                Log.d(TAG, "No of categories: " + result.size());
                // This sort by name decides the final order. Collections.sort is stable, so
                // categories with equal names keep the id order from the first sort.
                // String.compareTo is case-sensitive, so "Zest" comes before "apple".
                Collections.sort(result, (lhs, rhs) -> lhs.category_name.compareTo(rhs.category_name));
                mAdapter.clear();
                // ArrayAdapter notifies the grid on clear and addAll by default, so no explicit
                // refresh call is needed.
                mAdapter.addAll(result);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any failure, such as a host that is not a MainActivity, is swallowed, and the fragment
        // then receives no events.
        try {
            ((MainActivity)activity).setOnFragmentEvent(this);
        } catch(Exception e){}
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onEvent(int mode, Bundle data) {
        // Events arriving after detach are ignored. Any event opens the add-recipe screen,
        // whatever its mode or data.
        if (isAdded()){
            showFragment(FragmentContainerActivity.FRAGMENT_ADD_RECIPE, null);
        }
    }

    /**
     * Only the category reaches the list screen, as the parcelable "category".
     */
    private void rowClicked(RecipeCategoryItem dataItem, ImageView image, TextView title) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("category", dataItem);
        showFragment(FragmentContainerActivity.FRAGMENT_PAGE_RECIPES_LIST, bundle);
    }

    @Override
    public int getBackgroundDrawable() {
        return R.drawable.bg_image_4;
    }

    /**
     * Renders each category as a grid cell with its image and name.
     */
    public class RecipeAdapter extends ArrayAdapter<RecipeCategoryItem> {
        public LayoutInflater mInflater;
        public Context mCtx;

        public RecipeAdapter(Context context, LayoutInflater inflater, int layoutResource, int viewResId, RecipeCategoryItem[] objects) {
            super(context, layoutResource, viewResId, objects);

            this.mInflater = inflater;
            this.mCtx = context;
        }

        public RecipeAdapter(Context context, LayoutInflater inflater, int layoutResource, int viewResId, List<RecipeCategoryItem> objects) {
            super(context, layoutResource, viewResId, objects);

            this.mInflater = inflater;
            this.mCtx = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.cell_recipe_category, null);
            }

            RecipeCategoryItem item = getItem(position);

            // category image
            ImageView image = convertView.findViewById(R.id.categoryImage);

            final TextView title = convertView.findViewById(R.id.categoryNameLabel);
            // Each title gets a transition name built from its position; position 3 gives
            // "3_title".
            ViewCompat.setTransitionName(title, String.valueOf(position) + "_title");

            if (item != null){
                // Glide is bound to this fragment; a null item skips both the image and the name
                // binding.
                Glide.with(RecipeCategoryFragment.this).load(item.category_image).into(image);
            }

            // category title
            if (item != null && title != null) {
                title.setText(item.category_name);
            }

            return convertView;
        }
    }
}
