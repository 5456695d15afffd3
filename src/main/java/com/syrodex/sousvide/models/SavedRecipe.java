/*
 * Saved recipe entry parsed from JSON. Its "data" key holds a JSON-encoded string containing
 * either an array of calculator steps or a recipe object. Parse fills calculatorSteps for the
 * first form and recipe for the second. The Parcel path carries both, together with the four
 * identifying strings.
 */
package com.syrodex.sousvide.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SavedRecipe  implements Parcelable {

    private static final String TAG = SavedRecipe.class.getSimpleName();

    public String id;
    public String overview;
    public String name;
    public String recipe_id;
    public RecipeItem recipe;
    public List<String> calculatorSteps;

    public static final Parcelable.Creator<SavedRecipe> CREATOR = new Parcelable.Creator<SavedRecipe>() {
        @Override
        public SavedRecipe createFromParcel(Parcel in) {
            return new SavedRecipe(in);
        }

        @Override
        public SavedRecipe[] newArray(int size) {
            return new SavedRecipe[size];
        }
    };

    /**
     * readStringList fills the fresh list; when a null list was written, it stays empty rather
     * than null.
     */
    private SavedRecipe(Parcel in) {
        id = in.readString();
        overview = in.readString();
        name = in.readString();
        recipe_id = in.readString();
        calculatorSteps = new ArrayList<>();
        in.readStringList(calculatorSteps);
        // RecipeItem's class loader lets readParcelable find RecipeItem.CREATOR; a null recipe
        // comes back as null.
        recipe = in.readParcelable(RecipeItem.class.getClassLoader());
    }

    public SavedRecipe() {
    }

    /**
     * The key "data" is required: getString throws JSONException when it is missing, after the
     * earlier fields were already set.
     */
    public void Parse(JSONObject json) throws JSONException {
            if (json != null) {
                if (json.has("save_recipe_id"))
                    id = json.getString("save_recipe_id");

                if (json.has("overview"))
                    overview = json.getString("overview");

                if (json.has("name"))
                    name = json.getString("name");

                if (json.has("recipe_id"))
                    recipe_id = json.getString("recipe_id");

                // For example, the data string ["Step A","Step B"] starts with "[" and yields two
                // steps. Text that is neither an array nor an object makes the JSONObject
                // constructor throw.
                String data = json.getString("data");
                // a JSON array holds calculator steps, anything else is parsed as a recipe object
                if (data.startsWith("[")) {
                    JSONArray steps = new JSONArray(data);
                    // A new list replaces any steps from a previous Parse.
                    calculatorSteps = new ArrayList<>();
                    for (int i = 0, cnt = steps.length(); i < cnt; i++)
                        calculatorSteps.add(steps.getString(i));
                } else {
                    recipe = new RecipeItem();
                    // RecipeItem.Parse catches and logs its own errors, so a bad recipe object
                    // leaves a partly filled recipe instead of throwing here.
                    recipe.Parse(new JSONObject(data));
                }
            }
    }

    @Override
    public int describeContents() {
        return 669874;
    }

    /**
     * The write order must match the private Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(overview);
        dest.writeString(name);
        dest.writeString(recipe_id);
        dest.writeStringList(calculatorSteps);
        dest.writeParcelable(recipe, flags);
    }
}
