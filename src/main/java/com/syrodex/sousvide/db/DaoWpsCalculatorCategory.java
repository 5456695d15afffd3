/*
 * Stores WpsCalculatorCategoryItem entries as rows of uniqueID and value text, with updates and
 * lookups keyed by uniqueID rather than by _id. existValue reports whether the table holds any
 * row, and getValS fetches one item by its uniqueID.
 */
package com.syrodex.sousvide.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syrodex.sousvide.models.WpsCalculatorCategoryItem;

import java.util.List;

public class DaoWpsCalculatorCategory extends Dao<WpsCalculatorCategoryItem> {

    @Override
    public WpsCalculatorCategoryItem toData(Cursor c) {
        WpsCalculatorCategoryItem data = new WpsCalculatorCategoryItem();

        data._id = DbUtils.getValueI("_id", c);
        data.uniqueID = DbUtils.getValueS("uniqueID", c);
        data.value = DbUtils.getValueS("value", c);

        return data;
    }

    @Override
    public long storeData(WpsCalculatorCategoryItem data, SQLiteDatabase db) {
        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put("uniqueID", data.uniqueID);
        // SQLite assigns _id, and the new id is returned but not written back into data; updates
        // go by uniqueID instead.
        values.put("value", data.value);
        // Insert the new row, returning the primary key value of the new row
        return db.insert(
                getTableName(),
                null,
                values);
    }

    @Override
    public boolean updateData(final WpsCalculatorCategoryItem data, final SQLiteDatabase db) {
        // New values for the columns
        ContentValues values = new ContentValues();
        values.put("uniqueID", data.uniqueID);
        values.put("value", data.value);

        // Which row to update, based on the unique ID
        String selection = "uniqueID" + "=?";
        // Every row with this uniqueID is rewritten. A uniqueID with no row changes nothing, and
        // no insert happens.
        String[] selectionArgs = { String.valueOf(data.uniqueID) };

        int count = db.update(
                getTableName(),
                values,
                selection,
                selectionArgs);
        return (count > -1);
    }

    /**
     * Loads every row with no filter just to test that at least one exists. A missing table name
     * gives a null list, so the result is false.
     */
    public boolean existValue(SQLiteDatabase db) {
        List<WpsCalculatorCategoryItem> list = loadItemList(
                null,
                db);
        return (list != null && list.size() > 0);
    }

    /**
     * Returns the first row matching uniqueID in SQLite's order, or null when none matches.
     */
    public WpsCalculatorCategoryItem getValS(String uniqueID, SQLiteDatabase db) {
        List<WpsCalculatorCategoryItem> list = loadItemList(
                "uniqueID" + "=?",
                new String[] {uniqueID},
                null,
                db);
        WpsCalculatorCategoryItem v = getFirstItem(list);
        if (v != null) {
            return v;
        }
        return null;
    }
}
