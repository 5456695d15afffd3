/*
 * Keeps named settings in one key-value table, with text in value_str and numbers or flags in
 * value_int, looked up by value_name. Each getter queries by value_name through loadItemList and
 * reads the first row. Each putter asks existName first, then inserts a new row or updates the
 * existing rows by name. Booleans are stored as 1 or 0 in value_int, and doubles as text in
 * value_str.
 */
package com.syrodex.sousvide.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syrodex.sousvide.models.Config;

import java.util.List;

public class DaoConfig extends Dao<Config> {

    // names of stored config values
    public static final String GCM_TOKEN = "GCM_TOKEN";
    public static final String PRIMARY_COLOR = "primary_color";
    public static final String PRIMARY_COLOR_ALPHA = "primary_color_alpha";
    public static final String SECONDARY_COLOR = "secondary_color";
    public static final String BT_MAC = "bt_mac";
    public static final String BT_UUID = "bt_uuid";

    @Override
    public Config toData(Cursor c) {
        Config data = new Config();

        data._id = DbUtils.getValueI("_id", c);
        data.value_id = DbUtils.getValueI("value_id", c);
        data.value_name = DbUtils.getValueS("value_name", c);
        data.value_str = DbUtils.getValueS("value_str", c);
        data.value_int = DbUtils.getValueL("value_int", c);

        return data;
    }

    @Override
    public long storeData(Config data, SQLiteDatabase db) {
        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        // _id is left out, so SQLite assigns it; the returned value is the new row id, or -1 on
        // failure.
        values.put("value_id", data.value_id);
        values.put("value_name", data.value_name);
        values.put("value_str", data.value_str);
        values.put("value_int", data.value_int);
        // Insert the new row, returning the primary key value of the new row
        return db.insert(
                getTableName(),
                null,
                values);
    }

    /**
     * Rows are matched by value_name, and all three value columns are rewritten from data, so a
     * field left null becomes NULL in the row. For example, putValS on a name that held an int
     * clears value_int. value_id is not updated.
     */
    @Override
    public boolean updateData(Config data, SQLiteDatabase db) {
        // New values for the columns
        ContentValues values = new ContentValues();
        values.put("value_name", data.value_name);
        values.put("value_str", data.value_str);
        values.put("value_int", data.value_int);

        // Which row to update, based on the value name
        String selection = "value_name" + "=?";
        String[] selectionArgs = {String.valueOf(data.value_name)};

        int count = db.update(
                getTableName(),
                values,
                selection,
                selectionArgs);
        return (count > -1);
    }

    /**
     * Returns null both when no row exists and when the row holds only an int.
     */
    public String getValS(String value_name, SQLiteDatabase db) {
        List<Config> list = loadItemList(
                "value_name" + "=?",
                new String[]{value_name},
                null, db);
        // With duplicate names, the first row is taken in whatever order SQLite returns, since no
        // sort is given.
        Config v = getFirstItem(list);
        if (v != null) {
            return v.value_str;
        }
        return null;
    }

    public Long getValI(String value_name, SQLiteDatabase db) {
        List<Config> list = loadItemList(
                "value_name" + "=?",
                new String[]{value_name},
                null, db);
        Config v = getFirstItem(list);
        if (v != null) {
            return v.value_int;
        }
        return null;
    }

    /**
     * The default applies only when no row has this name; an existing row with a NULL value_int
     * returns null, not the default.
     */
    public Long getValIDefaultValue(String value_name, SQLiteDatabase db, Long defaultValue) {
        List<Config> list = loadItemList(
                "value_name" + "=?",
                new String[]{value_name},
                null, db);
        Config v = getFirstItem(list);
        if (v != null) {
            return v.value_int;
        }
        return defaultValue;
    }

    /**
     * intValue narrows the Long, so values outside int range wrap, e.g. 4294967297 gives 1.
     */
    public Integer getValInt(String value_name, SQLiteDatabase db) {
        List<Config> list = loadItemList(
                "value_name" + "=?",
                new String[]{value_name},
                null, db);
        Config v = getFirstItem(list);
        if (v != null) {
            return v.value_int.intValue();
        }
        return null;
    }

    public Integer getValIntDefaultValue(String value_name, SQLiteDatabase db, int defaultValue) {
        List<Config> list = loadItemList(
                "value_name" + "=?",
                new String[]{value_name},
                null, db);
        Config v = getFirstItem(list);
        if (v != null) {
            return v.value_int.intValue();
        }
        return defaultValue;
    }

    public Boolean getValB(String value_name, SQLiteDatabase db) {
        List<Config> list = loadItemList(
                "value_name" + "=?",
                new String[]{value_name},
                null, db);
        Config v = getFirstItem(list);
        if (v != null) {
            // True only for exactly 1, so a stored 0 or 2 both read as false.
            return (v.value_int == 1);
        }
        return null;
    }

    public Boolean getValBDefaultValue(String value_name, SQLiteDatabase db, boolean defaultValue) {
        List<Config> list = loadItemList(
                "value_name" + "=?",
                new String[]{value_name},
                null, db);
        Config v = getFirstItem(list);
        if (v != null) {
            return (v.value_int == 1);
        }
        return defaultValue;
    }

    public Double getValD(String value_name, SQLiteDatabase db) {
        List<Config> list = loadItemList(
                "value_name" + "=?",
                new String[]{value_name},
                null, db);
        Config v = getFirstItem(list);
        if (v != null) {
            // Parses the text written by putValD, e.g. "2.5" reads back as 2.5.
            return Double.parseDouble(v.value_str);
        }
        return null;
    }

    public Double getValDDefaultValue(String value_name, SQLiteDatabase db, Double defaultValue) {
        List<Config> list = loadItemList(
                "value_name" + "=?",
                new String[]{value_name},
                null, db);
        Config v = getFirstItem(list);
        if (v != null) {
            return Double.parseDouble(v.value_str);
        }
        return defaultValue;
    }

    /**
     * True when at least one row has this name; the putters use it to choose between insert and
     * update.
     */
    public boolean existName(String value_name, SQLiteDatabase db) {
        List<Config> list = loadItemList(
                "value_name" + "=?",
                new String[]{value_name},
                null, db);
        Config v = getFirstItem(list);
        return (v != null);
    }

    /**
     * Runs two separate statements with no shared transaction: existName's query, then an insert
     * or an update. Insert success means a row id above 0, as insert returns -1 on failure.
     */
    public boolean putValS(String value_name, String value, SQLiteDatabase db) {
        Config c = new Config();
        c.value_name = value_name;
        c.value_str = value;
        if (!existName(value_name, db)) {
            return (storeData(c, db) > 0);
        } else {
            return updateData(c, db);
        }
    }

    public boolean putValI(String value_name, Long value, SQLiteDatabase db) {
        Config c = new Config();
        c.value_name = value_name;
        c.value_int = value;
        if (!existName(value_name, db)) {
            return (storeData(c, db) > 0);
        } else {
            return updateData(c, db);
        }
    }

    /**
     * Widens the int to Long so it shares storage with putValI(Long).
     */
    public boolean putValI(String value_name, int value, SQLiteDatabase db) {
        Config c = new Config();
        c.value_name = value_name;
        c.value_int = Long.valueOf(value);
        if (!existName(value_name, db)) {
            return (storeData(c, db) > 0);
        } else {
            return updateData(c, db);
        }
    }

    public boolean putValD(String value_name, Double value, SQLiteDatabase db) {
        Config c = new Config();
        c.value_name = value_name;
        // String.valueOf writes text such as "2.5" or "1.0E10", and Double.parseDouble reads both
        // back.
        c.value_str = String.valueOf(value);
        if (!existName(value_name, db)) {
            return (storeData(c, db) > 0);
        } else {
            return updateData(c, db);
        }
    }

    /**
     * Stored as 1L or 0L, matching what getValB compares against.
     */
    public boolean putValB(String value_name, boolean value, SQLiteDatabase db) {
        Config c = new Config();
        c.value_name = value_name;
        c.value_int = (value ? 1L : 0L);
        if (!existName(value_name, db)) {
            return (storeData(c, db) > 0);
        } else {
            return updateData(c, db);
        }
    }
}
