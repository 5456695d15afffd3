/*
 * Shows the saved recipes stored in the local database as a list of names. The adapter starts
 * empty, and each onResume reloads the list through DaoSavedRecipes, passing "createDate" and the
 * activity's database, and replaces the adapter contents, so changes made on other screens appear
 * on return.
 */
package com.syrodex.sousvide;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syrodex.sousvide.db.DaoSavedRecipes;
import com.syrodex.sousvide.models.SavedRecipes;

import java.util.ArrayList;
import java.util.List;

public class SavedRecipesActivity extends AppCompatActivityExt implements View.OnClickListener {
    private ListView mList;
    private RecipesAdapter mAdapter;
    /**
     * Backing list handed to the adapter; empty until the first onResume fills the adapter.
     */
    private List<SavedRecipes> mData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_recipes);

        mList = (ListView) findViewById(R.id.savedRecipesListView);

        if (mList != null) {

            mData = new ArrayList<>();
            // The name label id is given to ArrayAdapter, while getView sets the text itself from
            // SavedRecipes.name.
            mAdapter = new RecipesAdapter(this, LayoutInflater.from(this),
                    R.layout.row_saved_recipe, R.id.nameLabel, mData);
            mList.setAdapter(mAdapter);

            mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        DaoSavedRecipes dao = new DaoSavedRecipes();
        // Reloaded on every resume; the whole result replaces the previous rows.
        List<SavedRecipes> list = dao.loadItemList("createDate", getDb());
        mAdapter.clear();
        mAdapter.addAll(list);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    public class RecipesAdapter extends ArrayAdapter<SavedRecipes> {
        public Context mCtx;
        public LayoutInflater mInflater;

        public RecipesAdapter(Context context, LayoutInflater inflater, int textViewResourceId, int textViewId, SavedRecipes[] objects) {
            super(context, textViewResourceId, textViewId, objects);
            this.mInflater = inflater;
            this.mCtx = context;
        }

        public RecipesAdapter(Context context, LayoutInflater inflater, int textViewResourceId, int textViewId, List<SavedRecipes> objects) {
            super(context, textViewResourceId, textViewId, objects);
            this.mInflater = inflater;
            this.mCtx = context;
        }

        /**
         * Reuses a recycled row when given one and writes the item's name into nameLabel when both
         * exist.
         */
        public View getView(final int position, View v, ViewGroup parent) {

            if (v == null) {
                v = mInflater.inflate(R.layout.row_saved_recipe, null);
            }
            SavedRecipes item = getItem(position);
            TextView nameText = (TextView) v.findViewById(R.id.nameLabel);

            if (item != null) {
                if (nameText != null) {
                    nameText.setText(item.name);
                }
            }
            return v;
        }
    }
}
