/*
 * Maps rows of the WpsCalculatorCategoryValue table to WpsCalculatorCategoryValueItem objects and
 * back, on top of the generic Dao base class. toData turns one cursor row into an item. storeData
 * and updateData build ContentValues from an item, for an insert and for an update keyed by
 * uniqueID. The query methods join each value row to WpsCalculatorCategory, so that the category's
 * value column arrives as the extra column val, and pass the SQL to the base class's rawItemList
 * to produce the items. Every method works on an open SQLiteDatabase supplied by the caller.
 */
package com.syrodex.sousvide.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syrodex.sousvide.models.WpsCalculatorCategoryValueItem;

import java.util.List;

import static com.syrodex.sousvide.db.DbUtils.getValueI;
import static com.syrodex.sousvide.db.DbUtils.getValueS;

public class DaoWpsCalculatorCategoryValueItem extends Dao<WpsCalculatorCategoryValueItem> {
    public final static String ROOT_CATEGORY = "1";

    /**
     * Each getter returns null when the cursor lacks the named column, so a row read from the bare
     * table leaves val null; only the joined queries below supply it, under the alias val.
     */
    @Override
    public WpsCalculatorCategoryValueItem toData(Cursor cur) {
        WpsCalculatorCategoryValueItem item = new WpsCalculatorCategoryValueItem();
        item._id = getValueI("_id", cur);
        item.uniqueID = getValueS("uniqueID", cur);
        item.explanationText = getValueS("explanationText", cur);
        item.explanationTitle = getValueS("explanationTitle", cur);
        item.instructions = getValueS("instructions", cur);
        item.labelText = getValueS("labelText", cur);
        item.name = getValueS("name", cur);
        item.slug = getValueS("slug", cur);
        // The column is order_ rather than order, since ORDER is an SQL keyword.
        item.order = getValueI("order_", cur);
        item.parentID = getValueS("parentID", cur);
        item.recipeDescription1 = getValueS("recipeDescription1", cur);
        item.recipeDescription2 = getValueS("recipeDescription2", cur);
        item.recipeDescription3 = getValueS("recipeDescription3", cur);
        item.recipeLink1 = getValueS("recipeLink1", cur);
        item.recipeLink2 = getValueS("recipeLink2", cur);
        item.recipeLink3 = getValueS("recipeLink3", cur);
        item.recipePara1 = getValueS("recipePara1", cur);
        item.recipePara2 = getValueS("recipePara2", cur);
        item.recipeTemp = getValueS("recipeTemp", cur);
        item.recipeTime = getValueS("recipeTime", cur);
        item.recipeTitle1 = getValueS("recipeTitle1", cur);
        item.recipeTitle2 = getValueS("recipeTitle2", cur);
        item.recipeTitle3 = getValueS("recipeTitle3", cur);
        item.titleLeft = getValueS("titleLeft", cur);
        item.titleRight = getValueS("titleRight", cur);
        item.categoryID = getValueS("categoryID", cur);
        item.val = getValueS("val", cur);

        return item;
    }

    @Override
    public long storeData(WpsCalculatorCategoryValueItem item, SQLiteDatabase db) {
        // _id is left out so that SQLite assigns the INTEGER PRIMARY KEY, and val is left out
        // because the table has no such column; it exists only as a join alias.
        ContentValues values = new ContentValues();
        values.put("uniqueID", item.uniqueID);
        values.put("explanationText", item.explanationText);
        values.put("explanationTitle", item.explanationTitle);
        values.put("instructions", item.instructions);
        values.put("labelText", item.labelText);
        values.put("name", item.name);
        values.put("slug", item.slug);
        values.put("order_", item.order);
        values.put("parentID", item.parentID);
        values.put("recipeDescription1", item.recipeDescription1);
        values.put("recipeDescription2", item.recipeDescription2);
        values.put("recipeDescription3", item.recipeDescription3);
        values.put("recipeLink1", item.recipeLink1);
        values.put("recipeLink2", item.recipeLink2);
        values.put("recipeLink3", item.recipeLink3);
        values.put("recipePara1", item.recipePara1);
        values.put("recipePara2", item.recipePara2);
        values.put("recipeTemp", item.recipeTemp);
        values.put("recipeTime", item.recipeTime);
        values.put("recipeTitle1", item.recipeTitle1);
        values.put("recipeTitle2", item.recipeTitle2);
        values.put("recipeTitle3", item.recipeTitle3);
        values.put("titleLeft", item.titleLeft);
        values.put("titleRight", item.titleRight);
        values.put("categoryID", item.categoryID);
        // SQLiteDatabase.insert returns the new row ID, or -1 when the insert fails.
        long newRowID = db.insert(getTableName(), null, values);
        return newRowID;
    }

    @Override
    public boolean updateData(WpsCalculatorCategoryValueItem item, SQLiteDatabase db) {
        // uniqueID is not put here because it is the key the row is matched on.
        ContentValues values = new ContentValues();
        values.put("explanationText", item.explanationText);
        values.put("explanationTitle", item.explanationTitle);
        values.put("instructions", item.instructions);
        values.put("labelText", item.labelText);
        values.put("name", item.name);
        values.put("slug", item.slug);
        values.put("order_", item.order);
        values.put("parentID", item.parentID);
        values.put("recipeDescription1", item.recipeDescription1);
        values.put("recipeDescription2", item.recipeDescription2);
        values.put("recipeDescription3", item.recipeDescription3);
        values.put("recipeLink1", item.recipeLink1);
        values.put("recipeLink2", item.recipeLink2);
        values.put("recipeLink3", item.recipeLink3);
        values.put("recipePara1", item.recipePara1);
        values.put("recipePara2", item.recipePara2);
        values.put("recipeTemp", item.recipeTemp);
        values.put("recipeTime", item.recipeTime);
        values.put("recipeTitle1", item.recipeTitle1);
        values.put("recipeTitle2", item.recipeTitle2);
        values.put("recipeTitle3", item.recipeTitle3);
        values.put("titleLeft", item.titleLeft);
        values.put("titleRight", item.titleRight);
        values.put("categoryID", item.categoryID);
        // The update matches on uniqueID, not _id, so a row changes only if one with that uniqueID
        // was stored before.
        long count = db.update(getTableName(), values, "uniqueID=?", new String[]{String.valueOf(item.uniqueID)});
        return count > -1;
    }

    public List<WpsCalculatorCategoryValueItem> loadItemsByParentID(String parentId, SQLiteDatabase db) {
        // The inner join drops any value row whose categoryID matches no
        // WpsCalculatorCategory.uniqueID, and results come back sorted by order_.
        String query = "SELECT V.*, C.value AS val FROM WpsCalculatorCategoryValue AS V " +
                "JOIN WpsCalculatorCategory AS C ON C.uniqueID = V.categoryID " +
                "WHERE V.parentId = ? " +
                "ORDER BY order_";
        return rawItemList(query, new String[]{ parentId }, db);
    }

    public List<WpsCalculatorCategoryValueItem> loadItemsByCategory(int fk_recipe, SQLiteDatabase db) {
        // SavedRecipesCategory is the link table here: a row with a matching fk_recipe points
        // through fk_category at a value row's _id, so a recipe's chosen values come back joined
        // to their category and sorted by order_.
        String query = "SELECT V.*, C.value AS val FROM SavedRecipesCategory AS S\n" +
                "JOIN WpsCalculatorCategoryValue AS V ON V._id = S.fk_category\n" +
                "JOIN WpsCalculatorCategory AS C ON C.uniqueID = V.categoryID \n" +
                "WHERE fk_recipe = ? " +
                "ORDER BY order_";

        return rawItemList(query, new String[]{ String.valueOf(fk_recipe) }, db);
    }

    public @Nullable WpsCalculatorCategoryValueItem loadByUniqueId(@NonNull String uniqueID, SQLiteDatabase db) {
        String query = "SELECT V.*, C.value AS val FROM WpsCalculatorCategoryValue AS V " +
                "JOIN WpsCalculatorCategory AS C ON C.uniqueID = V.categoryID " +
                "WHERE V.uniqueId = ? " +
                "ORDER BY order_";

        // Only the first match is returned; null covers both a null list and no matching row.
        List<WpsCalculatorCategoryValueItem> list = rawItemList(query, new String[]{ uniqueID }, db);
        if (list == null || list.isEmpty()) return null;
        return list.get(0);
    }

    public boolean existValue(SQLiteDatabase db) {
        // Loads every row through the base class with a null selection, only to test whether any
        // exists.
        List<WpsCalculatorCategoryValueItem> list = loadItemList(null, db);
        return (list != null && list.size() > 0);
    }

    public void removeAll(SQLiteDatabase db) {
        // Deletes every row of the table, which is named here directly rather than through
        // getTableName.
        db.delete("WpsCalculatorCategoryValue", null, null);
    }
}
