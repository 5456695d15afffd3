/*
 * Date adapter for text such as "yyyy-MM-dd HH:mm:ss", holding one SimpleDateFormat for each
 * adapter instance.
 */
package com.syrodex.sousvide.util.gson;

import android.support.annotation.NonNull;

import java.text.SimpleDateFormat;

public class yyyy_MM_dd_HH_mm_ss_DateJsonAdapter extends AbstractDateJsonAdapter {
    /**
     * Built with the default locale and time zone.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @NonNull
    @Override protected SimpleDateFormat getDateFormat() {
        return dateFormat;
    }
}
