/*
 * SavedRecipes table row keyed by _id, holding the saved recipe's id, name, slug, overview,
 * creation time and valid flag. It can also travel in a Parcel: all seven fields are written in a
 * fixed order and read back in the same order.
 */
package com.syrodex.sousvide.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.syrodex.sousvide.db.DbField;
import com.syrodex.sousvide.db.DbTable;

@DbTable(name = "SavedRecipes")
public class SavedRecipes implements Parcelable
{
    @DbField(isPrimaryKey = true, name = "_id")
    public int _id;
    public String id;
    public String name;
    public String slug;
    public String overview;
    public Long createDate;
    public int valid;

    public SavedRecipes()
    {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_id);
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(slug);
        dest.writeString(overview);
        // writeValue keeps a null createDate as null, which writeLong could not do.
        dest.writeValue(createDate);
        dest.writeInt(valid);
    }

    public static final Parcelable.Creator<SavedRecipes> CREATOR = new Parcelable.Creator<SavedRecipes>() {
        @Override
        public SavedRecipes createFromParcel(Parcel in) {
            return new SavedRecipes(in);
        }

        @Override
        public SavedRecipes[] newArray(int size) {
            return new SavedRecipes[size];
        }
    };

    /**
     * Reads in writeToParcel order; changing one method requires changing the other.
     */
    protected SavedRecipes(Parcel in) {
        _id = in.readInt();
        id = in.readString();
        name = in.readString();
        slug = in.readString();
        overview = in.readString();
        // The cast works because readValue returns a Long, or null when null was written.
        createDate = (Long)in.readValue(Long.class.getClassLoader());
        valid = in.readInt();
    }
}
