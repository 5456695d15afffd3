/*
 * Provides generic table access for one model type. Subclasses supply toData, storeData and
 * updateData, and this class derives the table name and column list from the type's DbTable and
 * DbField annotations by reflection. It then runs queries, transactional inserts and updates, and
 * deletes. Name and columns are built lazily on the first getTableName or getColumnList call and
 * cached, and every load and delete goes through those getters. Static helpers convert between
 * epoch milliseconds, Calendar and Date.
 */
package com.syrodex.sousvide.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Dao<T> {
    private final static String TAG = "Dao<T>";
    /**
     * The model class, resolved once in the constructor; initDao and setCounter reflect on it.
     */
    private Class<T> typeOfT;

    private boolean mIsInitialized = false;
    /**
     * Filled by initDao and never cleared, so calling init again appends a second copy of every
     * column. The mIsInitialized guard in the getters prevents that.
     */
    private List<DbColumn> mColumns = new ArrayList<DbColumn>();
    private String mTableName;
    private String[] mColumnList;

    @SuppressWarnings("unchecked")
    public Dao() {
        // Reads the type argument from the runtime class's generic superclass, so this must be a
        // subclass with a concrete argument, as in DaoConfig extends Dao<Config>. A plain new
        // Dao<X>() has Object as superclass, and the cast to ParameterizedType throws.
        this.typeOfT = (Class<T>) ((ParameterizedType) this.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    /**
     * Subclass hook for one insert; the base returns -1, the value SQLiteDatabase.insert gives for
     * a failed insert.
     */
    public long storeData(T data, SQLiteDatabase db) {
        return -1;
    }

    public boolean updateData(final T data, final SQLiteDatabase db) {
        return false;
    }

    /**
     * Subclass hook that turns the cursor's current row into a model; the load methods call it
     * once per row and move the cursor themselves.
     */
    public T toData(Cursor cursor) {
        return null;
    }

    /**
     * An empty name is reported as null, so callers can test it with TextUtils.isEmpty.
     */
    public String getTableName() {
        if (!mIsInitialized) {
            init();
            mIsInitialized = true;
        }
        if (!TextUtils.isEmpty(mTableName)) {
            return mTableName;
        } else {
            return null;
        }
    }

    public String[] getColumnList() {
        if (!mIsInitialized) {
            init();
            mIsInitialized = true;
        }
        if (mColumnList != null) {
            return mColumnList;
        } else {
            return null;
        }
    }

    public void init() {
        initDao(typeOfT);
    }

    public void initDao(Class<T> clazz) {
        List<String> columns = new ArrayList<String>();
        Annotation classAnnotation = clazz.getAnnotation(DbTable.class);

        if ((classAnnotation != null) && (classAnnotation instanceof DbTable)) {
            DbTable table = (DbTable) classAnnotation;
            mTableName = table.name();
        }
        // A field that has annotations becomes a column only through a DbField whose isUsed is
        // true, under the DbField name. An unannotated field becomes a column under its Java name,
        // unless the name starts with "$" or is CREATOR.
        for (Field field : clazz.getDeclaredFields()) {
            Annotation[] annots = field.getAnnotations();
            if ((annots != null) && (annots.length > 0)) {
                for (Annotation annot : annots) {
                    if (annot instanceof DbField) {
                        DbField dbField = (DbField) annot;
                        if (dbField != null) {
                            String colName = dbField.name();
                            if (dbField.isUsed()) {
                                columns.add(colName);
                                DbColumn dbColumn = new DbColumn();
                                dbColumn.mDbName = colName;
                                dbColumn.mDbType = dbField.type();
                                dbColumn.mIsPrimaryKey = dbField.isPrimaryKey();
                                mColumns.add(dbColumn);

                            }
                        }
                    }
                }
            } else {
                String colName = field.getName();
                if (!TextUtils.isEmpty(colName) && (!colName.startsWith("$")) && (!colName.equals("CREATOR"))) {
                    columns.add(field.getName());
                    DbColumn dbColumn = new DbColumn();
                    dbColumn.mDbName = colName;
                    // Class.toString gives text such as "int" for an int field and "class
                    // java.lang.String" for a String field.
                    dbColumn.mDbType = field.getType().toString();
                    dbColumn.mIsPrimaryKey = false;
                    mColumns.add(dbColumn);
                }
            }
        }
        // An empty table name leaves mColumnList null, which makes every load method return null.
        if (mTableName.length() > 0) {
            mColumnList = new String[columns.size()];
            columns.toArray(mColumnList);
        }
    }

    /**
     * Returns true whenever no exception occurs, since storeData's row id is not checked. On an
     * exception, endTransaction runs without setTransactionSuccessful, so the insert is rolled
     * back and false is returned.
     */
    public boolean storeDataItem(T data, SQLiteDatabase db) {
        try {
            db.beginTransaction();
            storeData(data, db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Data store failed", e);
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * Uses the same transaction pattern, but the result is updateData's own boolean when no
     * exception occurs.
     */
    public boolean updateDataItem(T data, SQLiteDatabase db) {
        boolean res = false;
        try {
            db.beginTransaction();
            res = updateData(data, db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Data update failed", e);
            return false;
        } finally {
            db.endTransaction();
        }
        return res;
    }

    /**
     * All items share one transaction, so an exception from any item rolls back every earlier
     * insert in the batch. An empty list commits nothing and returns true.
     */
    public boolean storeDataList(List<T> list, SQLiteDatabase db) {
        try {
            db.beginTransaction();
            for (T item : list) {
                storeData(item, db);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Storing data list failed", e);
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * Returns null when the type has no table name or columns, an empty list when no rows exist,
     * and otherwise one toData result per row in cursor order. The cursor is closed in finally,
     * even if toData throws.
     */
    public List<T> loadItemList(String sort, SQLiteDatabase db) {
        List<T> list = new ArrayList<T>();
        String table_name = getTableName();
        String[] column_list = getColumnList();
        if (!TextUtils.isEmpty(table_name) && column_list != null) {
            Cursor c = db.query(
                    table_name,     // The table to query
                    column_list,       // The columns to return
                    null,             // The columns for the WHERE clause
                    null,         // The values for the WHERE clause
                    null,               // don't group the rows
                    null,               // don't filter by row groups
                    sort               // The sort order
            );
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        do {
                            T elem = toData(c);
                            list.add(elem);
                        } while (c.moveToNext());
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
            return list;
        } else {
            return null;
        }
    }

    /**
     * Binds selectionArgs in order to the ? placeholders in selection, e.g. "value_name=?" with
     * {"bt_mac"}.
     */
    public List<T> loadItemList(String selection, String[] selectionArgs, String sort, SQLiteDatabase db) {
        List<T> list = new ArrayList<T>();
        String table_name = getTableName();
        String[] column_list = getColumnList();
        if (!TextUtils.isEmpty(table_name) && column_list != null) {
            Cursor c = db.query(
                    table_name,     // The table to query
                    column_list,       // The columns to return
                    selection,             // The columns for the WHERE clause
                    selectionArgs,         // The values for the WHERE clause
                    null,               // don't group the rows
                    null,               // don't filter by row groups
                    sort               // The sort order
            );
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        do {
                            T elem = toData(c);
                            list.add(elem);
                        } while (c.moveToNext());
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
            return list;
        } else {
            return null;
        }
    }

    /**
     * The table and column check only gates the call, and the SQL text runs as given, so its
     * result columns must be ones that toData can read.
     */
    public List<T> rawItemList(String sqlQuery, String[] args, SQLiteDatabase db) {
        List<T> list = new ArrayList<T>();
        String table_name = getTableName();
        String[] column_list = getColumnList();
        if (!TextUtils.isEmpty(table_name) && column_list != null) {
            db.inTransaction();
            Cursor c = db.rawQuery(sqlQuery, args);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        do {
                            T elem = toData(c);
                            list.add(elem);
                        } while (c.moveToNext());
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
            return list;
        } else {
            return null;
        }
    }

    public T getFirstItem(List<T> list) {
        if (list != null && list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /**
     * Returns -1 when there is no table name, otherwise SQLite's count of deleted rows. A null
     * selection deletes every row, which deleteAllItem relies on.
     */
    public int deleteItem(String selection, String[] selectionArgs, SQLiteDatabase db) {
        String table_name = getTableName();
        if (TextUtils.isEmpty(table_name)) {
            return -1;
        }
        int count = db.delete(table_name, selection, selectionArgs);
        return count;
    }

    public int deleteAllItem(SQLiteDatabase db) {
        String table_name = getTableName();
        if (TextUtils.isEmpty(table_name)) {
            return -1;
        }
        int count = db.delete(table_name, null, null);
        return count;
    }

    /**
     * Uses the default time zone; setAsDate reverses it, so setAsDate(getAsDate(ms)) returns ms.
     */
    public static Calendar getAsCalendar(final long dt) {
        final Calendar c = Calendar.getInstance(Locale.getDefault());
        c.setTimeInMillis(dt);
        return c;
    }

    public static Date getAsDate(final long dt) {
        final Calendar c = getAsCalendar(dt);
        return c.getTime();
    }

    public static long setAsDate(final Date dt) {
        final Calendar c = Calendar.getInstance(Locale.getDefault());
        c.setTime(dt);
        return c.getTimeInMillis();
    }

    /**
     * Writes 0, 1, 2 and so on into the named field in list order, e.g. three items get 0, 1 and
     * 2. getField finds only public fields. A missing field, or one that cannot take an int,
     * throws and is caught into false. An empty list returns true.
     */
    public boolean setCounter(List<T> list, String field) {
        try {
            Field fCnt = typeOfT.getField(field);
            if (fCnt != null) {
                int i = 0;
                for (T item : list) {
                    fCnt.setInt(item, i++);
                }
            } else {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
