/*
 * Callback receiving a chosen Calendar and its text form.
 */
package com.syrodex.sousvide;

import java.util.Calendar;

public interface OnSelectDate {
    void selectDate(Calendar calendar, String dateText);
}
