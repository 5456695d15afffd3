/*
 * Date adapter for text with dashes inside the time as well, pattern "yyyy-MM-dd HH-mm-ss".
 */
package com.syrodex.sousvide.util.gson;

import android.support.annotation.NonNull;

import java.text.SimpleDateFormat;

public class yyyy_MM_dd_HH_mm_ss_alternative_DateJsonAdapter extends AbstractDateJsonAdapter {
    /**
     * Uses the same default locale and time zone as the colon-separated adapter.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");

    @NonNull
    @Override protected SimpleDateFormat getDateFormat() {
        return dateFormat;
    }
}
