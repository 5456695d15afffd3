package com.syrodex.sousvide.models;

import android.view.View;

/**
 * Pairs a View with a name string, both stored as given.
 */
public class ShareElement
{
    public View mView;
    public String mName;

    public ShareElement(View view, String name)
    {
        mView = view;
        mName = name;
    }
}
