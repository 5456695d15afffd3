package com.syrodex.sousvide.models;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects ShareElement pairs in insertion order; addElement wraps each view and name, and
 * duplicates are kept.
 */
public class ShareElements
{
    public List<ShareElement> mList = new ArrayList<ShareElement>();

    public void addElement(View view, String name)
    {
        mList.add(new ShareElement(view, name));
    }
}
