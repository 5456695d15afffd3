/*
 * Recipe model filled in one of two ways. Gson maps the annotated fields directly, using custom
 * adapters for difficulty_level and created_at. Parse instead reads the same JSON keys by hand
 * with org.json. Both paths share the JSON names "name", "method", "temperature" and "chefs_tips"
 * for the renamed fields. For parcelling, difficulty is stored as its ordinal and the date as
 * epoch milliseconds, with -1 meaning null; the SimpleDateFormat instance is serialized alongside
 * them.
 */
package com.syrodex.sousvide.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.syrodex.sousvide.util.gson.RecipeDifficultyLevelJsonAdapter;
import com.syrodex.sousvide.util.gson.yyyy_MM_dd_HH_mm_ss_DateJsonAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class RecipeItem implements Parcelable {
    private static final String TAG = RecipeItem.class.getSimpleName();

    /**
     * The same pattern is used for parsing created_at in Parse and for formatting in
     * getCreatedAtString, so the two round-trip each other; HH is the 24-hour clock.
     */
    public static final String CREATED_AT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * SimpleDateFormat is not thread-safe, so each item holds its own instance. It uses the
     * default locale and time zone.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat(CREATED_AT_DATE_FORMAT);

    @Expose
    public String id;

    @SerializedName("name")
    @Expose
    public String title;

    @Expose
    public String prep_time;

    @Expose
    public String cooking_time;

    /**
     * Primitive int, so it stays 0 when the key is absent.
     */
    @Expose
    public int cooking_time_mins;

    @Expose
    public String serves;

    @Expose
    public String ingredients;

    @SerializedName("method")
    @Expose
    public String instructions;

    /**
     * The Gson path converts through the adapter; the Parse path uses DifficultyLevel.get instead.
     */
    @Expose
    @JsonAdapter(RecipeDifficultyLevelJsonAdapter.class)
    public DifficultyLevel difficulty_level;

    @Expose
    public String recipe_image;

    @Expose
    public String category_id;

    @SerializedName("temperature")
    @Expose
    public String temp;

    @SerializedName("chefs_tips")
    @Expose
    public String tips;

    @Expose
    @JsonAdapter(yyyy_MM_dd_HH_mm_ss_DateJsonAdapter.class)
    @SerializedName("created_at")
    public Date createdAt;

    public RecipeItem() {
    }

    /**
     * Every field is copied only if its key is present. If any getter throws, for example getInt
     * on a non-numeric cooking_time_mins, the outer catch logs the error and skips all later keys.
     * Fields set before the failure keep their values.
     */
    public void Parse(JSONObject json) {
        if (json != null) {
            try {
                if (json.has("id"))
                    id = json.getString("id");

                if (json.has("name"))
                    title = json.getString("name");

                if (json.has("prep_time"))
                    prep_time = json.getString("prep_time");

                if (json.has("cooking_time"))
                    cooking_time = json.getString("cooking_time");

                if (json.has("cooking_time_mins"))
                    cooking_time_mins = json.getInt("cooking_time_mins");

                if (json.has("temperature"))
                    temp = json.getString("temperature");

                if (json.has("serves"))
                    serves = json.getString("serves");

                if (json.has("ingredients"))
                    ingredients = json.getString("ingredients");

                if (json.has("method"))
                    instructions = json.getString("method");

                // get matches the exact lowercase text, so "Easy" yields null rather than EASY.
                if (json.has("difficulty_level"))
                    //noinspection ConstantConditions
                    difficulty_level = DifficultyLevel.get(json.getString("difficulty_level"));

                if (json.has("recipe_image"))
                    recipe_image = json.getString("recipe_image");

                if (json.has("category_id"))
                    category_id = json.getString("category_id");

                if (json.has("chefs_tips"))
                    tips = json.getString("chefs_tips");

                // A malformed date is caught separately and only logged, leaving createdAt null
                // while the fields parsed before it are kept.
                if (json.has("created_at"))
                    try {
                        createdAt = sdf.parse(json.getString("created_at"));
                    }
                    catch (ParseException ex) {
                        Log.e(TAG, "Cannot parse date: " + json.getString("created_at"));
                    }

            } catch (Exception e) {
                Log.e(TAG, "Cannot parse a recipe", e);
            }
        }
    }

    /**
     * Returns null when no date is set; otherwise it formats with the instance's own sdf.
     */
    public String getCreatedAtString()  {
        return createdAt == null ? null : sdf.format(createdAt);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(prep_time);
        dest.writeString(cooking_time);
        dest.writeInt(cooking_time_mins);
        dest.writeString(serves);
        dest.writeString(ingredients);
        dest.writeString(instructions);
        // Null is encoded as -1, otherwise as the ordinal; for example, MEDIUM is written as 1.
        // Reordering the enum constants changes what a stored ordinal decodes to.
        dest.writeInt(difficulty_level == null ? -1 : difficulty_level.ordinal());
        dest.writeString(recipe_image);
        dest.writeString(category_id);
        dest.writeString(temp);
        dest.writeString(tips);
        // A null date is written as -1 and turned back into null on read.
        dest.writeLong(createdAt != null ? createdAt.getTime() : -1);
        // Serializes the whole format object; the Parcel constructor casts it back. Both steps
        // must stay in the last position.
        dest.writeSerializable(sdf);
    }


    public static final Parcelable.Creator<RecipeItem> CREATOR = new Parcelable.Creator<RecipeItem>() {
        @Override
        public RecipeItem createFromParcel(Parcel in) {
            return new RecipeItem(in);
        }

        @Override
        public RecipeItem[] newArray(int size) {
            return new RecipeItem[size];
        }
    };

    /**
     * Reads exactly in writeToParcel order, so adding a field means changing both methods in step.
     */
    protected RecipeItem(Parcel in) {
        id = in.readString();
        title = in.readString();
        prep_time = in.readString();
        cooking_time = in.readString();
        cooking_time_mins = in.readInt();
        serves = in.readString();
        ingredients = in.readString();
        instructions = in.readString();
        int tmpDifficultyLevel = in.readInt();
        // The ordinal indexes values(); for example, 2 decodes to DIFFICULT.
        difficulty_level = tmpDifficultyLevel == -1 ? null : DifficultyLevel.values()[tmpDifficultyLevel];
        recipe_image = in.readString();
        category_id = in.readString();
        temp = in.readString();
        tips = in.readString();
        long tmpCreatedAt = in.readLong();
        createdAt = tmpCreatedAt != -1 ? new Date(tmpCreatedAt) : null;
        sdf = (SimpleDateFormat) in.readSerializable();
    }

    /**
     * Each constant carries the lowercase text used in the JSON. toString returns that text, so
     * string concatenation shows "easy" rather than "EASY".
     */
    public enum DifficultyLevel {
        EASY("easy"),
        MEDIUM("medium"),
        DIFFICULT("difficult");

        private String level;

        DifficultyLevel(String s) {
            level = s;
        }

        public String getText() {
            return level;
        }

        /**
         * A linear scan with an exact, case-sensitive match. Unknown text or null returns null,
         * because no level equals null.
         */
        public static @Nullable DifficultyLevel get(String level) {
            for (DifficultyLevel dl: values()) {
                if (dl.level.equals(level))
                    return dl;
            }
            return null;
        }

        @Override
        public String toString() {
            return getText();
        }
    }
}
