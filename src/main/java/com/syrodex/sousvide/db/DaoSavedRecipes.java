package com.syrodex.sousvide.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syrodex.sousvide.models.SavedRecipes;

public class DaoSavedRecipes extends Dao<SavedRecipes> {

    @Override
    public SavedRecipes toData(Cursor c) {
        SavedRecipes data = new SavedRecipes();

        data._id = DbUtils.getValueI("_id", c);
        data.id = DbUtils.getValueS("id", c);
        data.name = DbUtils.getValueS("name", c);
        data.slug = DbUtils.getValueS("slug", c);
        data.overview = DbUtils.getValueS("overview", c);
        data.createDate = DbUtils.getValueL("createDate", c);

        return data;
    }

    @Override
    public long storeData(SavedRecipes data, SQLiteDatabase db) {
        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put("id", data.id);
        values.put("name", data.name);
        values.put("slug", data.slug);
        values.put("overview", data.overview);
        values.put("createDate", data.createDate);
        // Insert the new row, returning the primary key value of the new row
        Long id = db.insert(
                getTableName(),
                null,
                values);
        // Writes the generated row id back so a later updateData targets this row. A failed insert
        // leaves -1 here.
        data._id = id.intValue();
        return id;
    }

    @Override
    public boolean updateData(SavedRecipes data, SQLiteDatabase db) {
        // New values for the columns
        ContentValues values = new ContentValues();
        values.put("id", data.id);
        values.put("name", data.name);
        values.put("slug", data.slug);
        values.put("overview", data.overview);
        values.put("createDate", data.createDate);

        // Which row to update, based on the ID
        String selection = "_id" + "=?";
        String[] selectionArgs = {String.valueOf(data._id)};

        int count = db.update(
                getTableName(),
                values,
                selection,
                selectionArgs);
        // True whenever no exception occurred, including when zero rows matched.
        return (count > -1);
    }
}
