/*
 * Plain holder for one column's database name, type and primary-key flag.
 */
package com.syrodex.sousvide.db;

public class DbColumn {
    public String mDbName;
    public String mDbType;
    public boolean mIsPrimaryKey;
}
