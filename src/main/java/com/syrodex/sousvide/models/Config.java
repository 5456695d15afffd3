/*
 * Config table row: a named value held either as a string in value_str or as a number in
 * value_int, keyed by _id. The int and long constructors both store into the Long field, so
 * getValueI and getValueL read the same value.
 */
package com.syrodex.sousvide.models;

import com.syrodex.sousvide.db.DbField;
import com.syrodex.sousvide.db.DbTable;

@DbTable(name = "Config")
public class Config
{
    @DbField(isPrimaryKey = true, name = "_id")
    public int _id = -1;

    @DbField(name = "value_name")
    public String value_name;

    public String value_str;

    public Long value_int;

    public Integer value_id;

    public Long createDate;

    public Config()
    {
    }

    public Config(String name, String value)
    {
        this.value_name = name;
        this.value_str = value;
    }

    public Config(String name, int value)
    {
        this.value_name = name;
        this.value_int = (long)value;
    }

    public Config(String name, long value)
    {
        this.value_name = name;
        this.value_int = value;
    }

    public String getValueS()
    {
        return value_str;
    }

    public Integer getValueI()
    {
        // Narrows the stored long to int, so out-of-range values wrap; for example, 4294967297
        // gives 1. A null value_int throws NullPointerException on unboxing.
        return (int)this.value_int.longValue();
    }

    public Long getValueL()
    {
        return value_int;
    }
}
