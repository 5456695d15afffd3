/*
 * SavedRecipesCategory table row keyed by _id. The fields other than _id are boxed, so each can be
 * null, and createDate holds the creation time as a Long.
 */
package com.syrodex.sousvide.models;

import com.syrodex.sousvide.db.DbField;
import com.syrodex.sousvide.db.DbTable;

@DbTable(name = "SavedRecipesCategory")
public class SavedRecipesCategory
{
    @DbField(isPrimaryKey = true, name = "_id")
    public int _id;

    public Integer fk_category;
    public Integer fk_recipe;
    public Integer order_;
    public Integer valid;
    public Long createDate;

}
