/*
 * Shows one recipe passed in the parcelable "recipeItem" extra. In onCreate the title, prep time,
 * difficulty, servings, ingredients and method each go into their own label.
 */
package com.syrodex.sousvide;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.syrodex.sousvide.models.RecipeItem;

public class RecipeDetailActivity extends AppCompatActivityExt implements View.OnClickListener {

    RecipeItem recipeItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recipe_detail);

        Intent intent = getIntent();

        // The extra must be present, since recipeItem is read below without a null check.
        if(intent.getExtras().containsKey("recipeItem")) {
            recipeItem = intent.getExtras().getParcelable("recipeItem");
        }

        setTextView(R.id.recipeDetailTitleLabel, recipeItem.title);
        // Prep time and servings get fixed English prefixes; serves 4 shows "Serves 4".
        setTextView(R.id.recipeDetailPrepLabel, "Prep: " + recipeItem.prep_time);
        setTextView(R.id.recipeDetailDifficultyLabel, recipeItem.difficulty_level.getText());
        setTextView(R.id.recipeDetailsServesLabel, "Serves " + recipeItem.serves);
        setTextView(R.id.recipeDetailIngredientsLabel, recipeItem.ingredients);
        setTextView(R.id.recipeDetailMethodLabel, recipeItem.instructions);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            default:
                break;
        }
    }
}
