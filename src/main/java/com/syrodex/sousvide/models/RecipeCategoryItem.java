/*
 * Recipe category filled from JSON by Parse and displayed through toString as its name. Parcelling
 * carries id, image and name only. mDate is neither parsed nor parcelled, so it stays null after
 * either path.
 */
package com.syrodex.sousvide.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;

public class RecipeCategoryItem implements Parcelable
{
    public String id;
    public String category_image;
    public String category_name;
    public Date mDate;

    public static final Parcelable.Creator<RecipeCategoryItem> CREATOR = new Parcelable.Creator<RecipeCategoryItem>() {
        @Override
        public RecipeCategoryItem createFromParcel(Parcel in) {
            return new RecipeCategoryItem(in);
        }

        @Override
        public RecipeCategoryItem[] newArray(int size) {
            return new RecipeCategoryItem[size];
        }
    };

    public RecipeCategoryItem()
    {
    }

    /**
     * Copies only the keys that are present. Any exception is swallowed, so a failure leaves
     * earlier fields set and later fields untouched, and a null json does nothing.
     */
    public void Parse(JSONObject json)
    {
        if (json != null)
        {
            try
            {
                if (json.has("id"))
                    id = json.getString("id");

                if (json.has("category_image"))
                    category_image = json.getString("category_image");

                if (json.has("category_name"))
                    category_name = json.getString("category_name");
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * Returns null when no category name has been parsed.
     */
    @Override
    public String toString()
    {
        return category_name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(category_image);
        dest.writeString(category_name);
    }

    /**
     * Reads back the same three strings in write order; mDate is left null.
     */
    protected RecipeCategoryItem(Parcel in) {
        id = in.readString();
        category_image = in.readString();
        category_name = in.readString();
    }
}
