/*
 * Creates and migrates the app's SQLite schema through Android's SQLiteOpenHelper, which calls
 * onCreate for a new database and onUpgrade when the stored version is below DATABASE_VERSION.
 * onCreate builds the Config, WpsCalculatorCategoryValue, WpsCalculatorCategory, SavedRecipes,
 * SavedRecipesCategory and RecipeCategoryItem tables with their indexes. onUpgrade takes one of
 * two paths. It either wipes and rebuilds the schema through legacyUpgrade, or it runs per-version
 * steps, of which only the step to version 10 exists.
 */
package com.syrodex.sousvide.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.syrodex.sousvide.Logger;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "DatabaseHelper";
    private static final String DATABASE_NAME = "sousvide";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, with the stored
     * version as fromVersion and this value as toVersion.
     */
    private static final int DATABASE_VERSION = 10;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // All statements share one try, so if any of them fails the rest are skipped and the error
        // is only logged; because no exception escapes, the helper still records the database as
        // created.
        try {
            db.execSQL("CREATE TABLE Config ( _id INTEGER PRIMARY KEY, value_id INTEGER, value_name TEXT, value_str TEXT, value_int INTEGER, createDate INTEGER, valid INTEGER, serialVersionUID INTEGER);");
            db.execSQL("CREATE INDEX Config_id_idx0 ON Config(value_id)");
            db.execSQL("CREATE INDEX Config_id_idx1 ON Config(value_name)");
            db.execSQL("CREATE TABLE WpsCalculatorCategoryValue ( _id INTEGER PRIMARY KEY, uniqueID TEXT, explanationText TEXT, explanationTitle TEXT, instructions TEXT, labelText TEXT, name TEXT, order_ INTEGER, parentID TEXT, slug TEXT, recipeDescription1 TEXT, recipeDescription2 TEXT, recipeDescription3 TEXT, recipeLink1 TEXT, recipeLink2 TEXT, recipeLink3 TEXT, recipePara1 TEXT, recipePara2 TEXT, recipeTemp TEXT, recipeTime TEXT, recipeTitle1 TEXT, recipeTitle2 TEXT, recipeTitle3 TEXT, titleLeft TEXT, titleRight TEXT, categoryID , serialVersionUID INTEGER);");
            db.execSQL("CREATE INDEX WpsCalculatorCategoryValue_id_idx0 ON WpsCalculatorCategoryValue(uniqueID)");
            db.execSQL("CREATE TABLE WpsCalculatorCategory ( _id INTEGER PRIMARY KEY, uniqueID TEXT, value TEXT, serialVersionUID INTEGER);");
            db.execSQL("CREATE INDEX WpsCalculatorCategory_id_idx0 ON WpsCalculatorCategory(uniqueID)");
            db.execSQL("CREATE TABLE SavedRecipes ( _id INTEGER PRIMARY KEY, id TEXT, name TEXT, slug TEXT, overview TEXT, createDate INTEGER, valid INTEGER, serialVersionUID INTEGER);");
            db.execSQL("CREATE INDEX SavedRecipes_idx0 ON SavedRecipes(id)");
            // fk_category holds a WpsCalculatorCategoryValue _id, which the DAO's
            // loadItemsByCategory joins on, and fk_recipe is the value that query filters by.
            db.execSQL("CREATE TABLE SavedRecipesCategory ( _id INTEGER PRIMARY KEY, fk_recipe INTEGER, fk_category INTEGER, order_ INTEGER, createDate INTEGER, valid INTEGER, serialVersionUID INTEGER);");
            db.execSQL("CREATE INDEX SavedRecipesCategory_idx0 ON SavedRecipesCategory(fk_recipe)");
            db.execSQL("CREATE INDEX SavedRecipesCategory_idx1 ON SavedRecipesCategory(fk_category)");
            db.execSQL("CREATE INDEX SavedRecipesCategory_idx2 ON SavedRecipesCategory(order_)");
            db.execSQL("CREATE TABLE RecipeCategoryItem ( _id INTEGER PRIMARY KEY, id TEXT, category_name TEXT, category_image TEXT, serialVersionUID INTEGER);");
            db.execSQL("CREATE INDEX RecipeCategoryItem_idx0 ON RecipeCategoryItem(id)");

        } catch (Exception ex) {
            Logger.logError("DatabaseHelper - Create", ex);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int fromVersion, int toVersion) {
        // Targets below 10 take the destructive path. Otherwise each version after fromVersion is
        // applied in turn: for example, 8 to 10 runs i = 9, which has no step, and then i = 10,
        // which adds RecipeCategoryItem.
        if (toVersion < 10) {
            Log.i(TAG, "Starting legacy DB upgrade");
            legacyUpgrade(db, fromVersion, toVersion);
        } else {
            // apply each version step after fromVersion up to toVersion
            for (int i = fromVersion + 1; i <= toVersion; i++) {
                if (i == 10) {
                    upgradeToV10(db);
                    Log.d(TAG, "DB upgrade to v10 done");
                }
            }
        }

        Log.i(TAG, "DB upgrade finished");
    }

    private void upgradeToV10(SQLiteDatabase db) {
        // A database created at version 10 already has this table from onCreate, so this runs only
        // for one stored at a lower version.
        db.execSQL("CREATE TABLE RecipeCategoryItem ( _id INTEGER PRIMARY KEY, id TEXT, category_name TEXT, category_image TEXT, serialVersionUID INTEGER);");
    }

    private void legacyUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Indexes are dropped before their tables, and IF EXISTS lets each drop pass on a database
        // that lacks that object. onCreate then rebuilds the schema empty. A failure partway
        // through is only logged and leaves the schema partly dropped.
        Logger.logWarning("Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        try {
            db.execSQL("DROP INDEX IF EXISTS Config_id_idx0");
            db.execSQL("DROP INDEX IF EXISTS Config_id_idx1");
            db.execSQL("DROP INDEX IF EXISTS WpsCalculatorCategoryValue_id_idx0");
            db.execSQL("DROP INDEX IF EXISTS WpsCalculatorCategory_id_idx0");
            db.execSQL("DROP INDEX IF EXISTS SavedRecipes_idx0");
            db.execSQL("DROP INDEX IF EXISTS SavedRecipesCategory_idx0");
            db.execSQL("DROP INDEX IF EXISTS SavedRecipesCategory_idx1");
            db.execSQL("DROP INDEX IF EXISTS SavedRecipesCategory_idx2");

            db.execSQL("DROP TABLE IF EXISTS Config");
            db.execSQL("DROP TABLE IF EXISTS WpsCalculatorCategoryValue");
            db.execSQL("DROP TABLE IF EXISTS WpsCalculatorCategory");
            db.execSQL("DROP TABLE IF EXISTS SavedRecipes");
            db.execSQL("DROP TABLE IF EXISTS SavedRecipesCategory");

            onCreate(db);
        } catch (Exception e) {
            Logger.logError("onUpgrade", e);
        }
    }

}
