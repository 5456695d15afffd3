/*
 * Second page of recipe creation: takes the RecipeItem and the optional image bytes that
 * AddRecipeFragment put in the arguments, adds ingredients, method and tips, and forwards
 * everything to the third page. onCreate reads the recipe from the arguments. onClick requires
 * non-blank ingredients, fills in the recipe fields and builds a new bundle in which the image
 * bytes are copied through unchanged.
 */
package com.syrodex.sousvide;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrodex.sousvide.models.RecipeItem;

public class AddRecipePage2Fragment extends FragmentExt3 implements View.OnClickListener {
    /**
     * Keys shared with AddRecipeFragment, which builds this fragment's arguments under them, and
     * reused for the bundle sent to the third page.
     */
    public static final String ARG_RECIPE = "recipe";
    public static final String ARG_RECIPE_IMAGE = "recipe_image";

    private RecipeItem mRecipe;
    private String mParam1;
    private String mParam2;
    private View mRootView;

    public static AddRecipePage2Fragment newInstance(Bundle bundle) {
        AddRecipePage2Fragment fragment = new AddRecipePage2Fragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public AddRecipePage2Fragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mRecipe = getArguments().getParcelable(ARG_RECIPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_add_recipe_page2, container, false);
        setContent(mRootView);

        // set translations
        ((TextView)mRootView.findViewById(R.id.basic_info)).setText(translation.getBasicInfo());
        ((TextView)mRootView.findViewById(R.id.method)).setText(translation.getMethodIngredient());
        ((TextView)mRootView.findViewById(R.id.time_temp)).setText(translation.getTimeTemp());
        ((TextView)mRootView.findViewById(R.id.ingredientsListLabel)).setText(translation.getEnterIngredients());
        ((TextView)mRootView.findViewById(R.id.methodLabel)).setText(translation.getEnterMethod());
        ((TextView)mRootView.findViewById(R.id.chefsTipsLabel)).setText(translation.getChefsTipsCreate());
        ((TextView)mRootView.findViewById(R.id.next)).setText(translation.getNext());

        setOnClick(R.id.next, this);
        return mRootView;
    }


    @Override
    public void onResume() {
        super.onResume();

        onRestoreFragment(FragmentContainerActivity.FRAGMENT_ADD_RECIPE_P2);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next:
                // Without a recipe in the arguments, tapping next does nothing.
                if (mRecipe != null) {
                    // Trimming makes whitespace-only input count as empty; method and tips are not
                    // trimmed and may be left blank.
                    String ingredients = getEditString(R.id.ingredients).trim();
                    if (ingredients.isEmpty()) {
                        new AlertDialog.Builder(getContext())
                                .setTitle(translation.getAlert())
                                .setMessage(translation.getFillOutIngredientsMethod())
                                .setPositiveButton(translation.getOk(), null)
                                .show();
                        return;
                    }
                    mRecipe.ingredients = ingredients;
                    mRecipe.instructions = getEditString(R.id.recipe);
                    mRecipe.tips = getEditString(R.id.tips);

                    Bundle arg = new Bundle();
                    arg.putParcelable(ARG_RECIPE, mRecipe);
                    // getByteArray returns null when page one had no image, so the third page then
                    // finds null under this key.
                    arg.putByteArray(ARG_RECIPE_IMAGE, getArguments().getByteArray(ARG_RECIPE_IMAGE));

                    showFragment(FragmentContainerActivity.FRAGMENT_ADD_RECIPE_P3, arg);
                }
                break;

        }
    }
}
