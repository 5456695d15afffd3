/*
 * Maps SavedRecipesCategory objects to rows with fk_recipe, fk_category, order_, createDate and
 * valid columns. Inserts let SQLite assign _id and copy it back into the object, and updates match
 * the row by that _id, so a stored object can later be updated in place.
 */
package com.syrodex.sousvide.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syrodex.sousvide.models.SavedRecipesCategory;

public class DaoSavedRecipesCategory extends Dao<SavedRecipesCategory> {

    @Override
    public SavedRecipesCategory toData(Cursor c) {
        SavedRecipesCategory data = new SavedRecipesCategory();

        data._id = DbUtils.getValueI("_id", c);
        data.fk_recipe = DbUtils.getValueI("fk_recipe", c);
        data.fk_category = DbUtils.getValueI("fk_category", c);
        data.order_ = DbUtils.getValueI("order_", c);
        data.createDate = DbUtils.getValueL("createDate", c);
        data.valid = DbUtils.getValueI("valid", c);

        return data;
    }

    @Override
    public long storeData(SavedRecipesCategory data, SQLiteDatabase db) {
        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put("fk_recipe", data.fk_recipe);
        values.put("fk_category", data.fk_category);
        values.put("createDate", data.createDate);
        values.put("valid", data.valid);
        values.put("order_", data.order_);
        // Insert the new row, returning the primary key value of the new row
        Long id = db.insert(
                getTableName(),
                null,
                values);
        // Copies the new row id into the object so a later updateData targets this row; a failed
        // insert leaves _id as -1.
        data._id = id.intValue();
        return id;
    }

    @Override
    public boolean updateData(SavedRecipesCategory data, SQLiteDatabase db) {
        // New values for the columns
        ContentValues values = new ContentValues();
        // Every column but _id is rewritten from the object, so null fields become NULL.
        values.put("fk_recipe", data.fk_recipe);
        values.put("fk_category", data.fk_category);
        values.put("createDate", data.createDate);
        values.put("order_", data.order_);
        values.put("valid", data.valid);

        // Which row to update, based on the ID
        String selection = "_id" + "=?";
        // The row is chosen by _id, so the object must carry the id set by storeData or read back
        // by toData.
        String[] selectionArgs = {String.valueOf(data._id)};

        int count = db.update(
                getTableName(),
                values,
                selection,
                selectionArgs);
        return (count > -1);
    }
}
