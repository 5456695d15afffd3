/*
 * Plain mutable holder with a name, two flags, a resource id and a url.
 */
package com.syrodex.sousvide.models;

public class Product
{
    public String name;

    public boolean connected;
    public boolean status;
    public int mResId;
    public String url;
}
