/*
 * Holds one calculator category as an id string and a value string. Parse fills it from a JSON
 * object, the DbTable and DbField annotations map it to a table keyed by _id, and CREATOR with the
 * private Parcel constructor rebuild it from a Parcel.
 */
package com.syrodex.sousvide.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.syrodex.sousvide.db.DbField;
import com.syrodex.sousvide.db.DbTable;

import org.json.JSONObject;

@DbTable(
        name = "WpsCalculatorCategory"
)
public class WpsCalculatorCategoryItem implements Parcelable {

    @DbField(
            isPrimaryKey = true,
            name = "_id"
    )
    public int _id;

    @DbField(isUsed = false)
    private static final String UNIQUE_ID = "id";
    public String uniqueID;

    @DbField(isUsed = false)
    private static final String VALUE = "value";
    public String value;

    public WpsCalculatorCategoryItem() {
    }

    /**
     * Each key is read only if present, so a missing key leaves that field as it was; a null
     * object changes nothing, and any exception is silently dropped, keeping fields already set.
     */
    public void Parse(JSONObject json) {
        if (json != null) {
            try {
                if (json.has(UNIQUE_ID)) {
                    uniqueID = json.getString(UNIQUE_ID);
                }

                if (json.has(VALUE)) {
                    value = json.getString(VALUE);
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public int describeContents() {
        return 669874;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only uniqueID and value are written, so _id is not carried and comes back as 0 after
        // unparcelling.
        dest.writeString(uniqueID);
        dest.writeString(value);
    }

    /**
     * The reads must stay in the same order as writeToParcel.
     */
    private WpsCalculatorCategoryItem(Parcel in) {
        uniqueID = in.readString();
        value = in.readString();
    }

    public static final Parcelable.Creator<WpsCalculatorCategoryItem> CREATOR = new Parcelable.Creator<WpsCalculatorCategoryItem>() {
        @Override
        public WpsCalculatorCategoryItem createFromParcel(Parcel in) {
            return new WpsCalculatorCategoryItem(in);
        }

        @Override
        public WpsCalculatorCategoryItem[] newArray(int size) {
            return new WpsCalculatorCategoryItem[size];
        }
    };
}
