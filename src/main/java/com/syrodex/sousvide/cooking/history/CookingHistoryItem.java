/*
 * Holds one cooking history entry as read from JSON with Gson: id, name, type, cooking_temp and
 * cooking_time. The recipe carries no JSON annotations and is set separately. Equality and hash
 * use only the id, which lists rely on when removing an entry. Parcelling writes and reads the
 * fields in one fixed order, with the type stored as its ordinal or -1.
 */
package com.syrodex.sousvide.cooking.history;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.syrodex.sousvide.models.RecipeItem;

import java.util.Objects;

public class CookingHistoryItem implements Parcelable {
    @Expose
    @SerializedName("id")
    private long id;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("type")
    @JsonAdapter(value = CookingHistoryItemTypeAdapter.class)
    private Type type;

    @Expose
    @SerializedName("cooking_temp")
    private float cookingTemp;

    @Expose
    @SerializedName("cooking_time")
    private int cookingTime;

    private RecipeItem recipe;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public float getCookingTemp() {
        return cookingTemp;
    }

    public void setCookingTemp(float cookingTemp) {
        this.cookingTemp = cookingTemp;
    }

    public int getCookingTime() {
        return cookingTime;
    }

    public void setCookingTime(int cookingTime) {
        this.cookingTime = cookingTime;
    }

    public RecipeItem getRecipe() {
        return recipe;
    }

    public void setRecipe(RecipeItem recipe) {
        this.recipe = recipe;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CookingHistoryItem that = (CookingHistoryItem) o;
        return id == that.id;
    }

    @Override
    public int hashCode() {
        // Built from id alone, which keeps it consistent with equals.
        return Objects.hash(id);
    }

    /**
     * code is the JSON number and differs from ordinal, which parcels use: RECIPE has code 1 but
     * ordinal 0.
     */
    public enum Type {
        RECIPE(1),
        MANUAL(2);

        private int code;

        Type(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Searches the constants in order; a code with no match, such as 3, gives null rather than
         * an exception.
         */
        public static Type getByCode(int code) {
            for (Type type : Type.values()) {
                if (code == type.getCode()) {
                    return type;
                }
            }
            return null;
        }
    }

    //region Parcelable

    public CookingHistoryItem() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.name);
        // -1 marks a null type, since ordinals start at 0.
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
        dest.writeFloat(this.cookingTemp);
        dest.writeInt(this.cookingTime);
        dest.writeParcelable(this.recipe, flags);
    }

    /**
     * Must read in exactly the order writeToParcel wrote, or later fields take the wrong bytes.
     */
    protected CookingHistoryItem(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        int tmpType = in.readInt();
        // Indexes values() by ordinal, so the result depends on the order in which the constants
        // are declared.
        this.type = tmpType == -1 ? null : Type.values()[tmpType];
        this.cookingTemp = in.readFloat();
        this.cookingTime = in.readInt();
        // RecipeItem's class loader lets the nested parcelable be rebuilt.
        this.recipe = in.readParcelable(RecipeItem.class.getClassLoader());
    }

    public static final Parcelable.Creator<CookingHistoryItem> CREATOR = new Parcelable.Creator<CookingHistoryItem>() {
        @Override
        public CookingHistoryItem createFromParcel(Parcel source) {
            return new CookingHistoryItem(source);
        }

        @Override
        public CookingHistoryItem[] newArray(int size) {
            return new CookingHistoryItem[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    //endregion
}
