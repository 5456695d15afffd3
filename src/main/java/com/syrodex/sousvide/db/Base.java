/*
 * Converts Java values to text, and reads a named tag from a JSONObject as a string, colour,
 * boolean, integer or string array. The static getValue overloads format values for output. The
 * instance getters never throw. A blank tag name, a missing key, a null object or a parse error
 * all give null, and caught exceptions are logged through Logger. getValueC and getValueB read
 * through getValueS, so its null rules carry over to them.
 */
package com.syrodex.sousvide.db;

import android.graphics.Color;
import android.text.TextUtils;

import com.syrodex.sousvide.Logger;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Base {

    public static String getValue(String value) {
        return value;
    }

    /**
     * A null Boolean is written the same as false, so the text cannot tell null and false apart.
     */
    public static String getValue(Boolean value) {
        if (value != null) {
            return value ? "True" : "False";
        } else {
            return "False";
        }
    }

    public static String getValue(Integer value) {
        return String.valueOf(value);
    }

    public static String getValue(Double value) {
        // UK symbols with '.' forced as separator keep the output independent of the device
        // locale. The pattern "0.0" rounds half-even to one decimal with no grouping, e.g. 3.14159
        // gives "3.1", 12.25 gives "12.2" and 1234.5 gives "1234.5".
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.UK);
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat df = new DecimalFormat("0.0", otherSymbols);
        return df.format(value);
    }

    public String getValueS(String tag_name, JSONObject jObject) {
        try {
            if (!TextUtils.isEmpty(tag_name) && jObject.has(tag_name)) {
                return jObject.getString(tag_name);
            } else {
                return null;
            }
        } catch (Exception e) {
            Logger.logError("getValueS: " + tag_name, e);
            return null;
        }
    }

    public Integer getValueC(String tag_name, JSONObject jObject) {
        try {
            String s = getValueS(tag_name, jObject);
            // Only text starting with "#" reaches Color.parseColor, e.g. "#FF0000" gives
            // 0xFFFF0000. A malformed hex string throws and is caught into null.
            if (!TextUtils.isEmpty(s) && s.startsWith("#")) {
                return Color.parseColor(s);
            } else {
                return null;
            }
        } catch (Exception e) {
            Logger.logError("getValueC: " + tag_name, e);
            return null;
        }
    }

    public Boolean getValueB(String tag_name, JSONObject jObject) {
        try {
            String s = getValueS(tag_name, jObject);
            if (!TextUtils.isEmpty(s)) {
                // Matching ignores case, so "TRUE" and "false" both map, while any other text
                // yields null rather than false.
                if (s.equalsIgnoreCase("true")) {
                    return true;
                } else if (s.equalsIgnoreCase("false")) {
                    return false;
                }
            }
            return null;
        } catch (Exception e) {
            Logger.logError("getValueC: " + tag_name, e);
            return null;
        }
    }

    public Integer getValueI(String tag_name, JSONObject jObject) {
        try {
            if (!TextUtils.isEmpty(tag_name) && jObject.has(tag_name)) {
                // getInt also accepts numeric text such as "5"; non-numeric text throws and is
                // caught into null.
                return jObject.getInt(tag_name);
            } else {
                return null;
            }
        } catch (Exception e) {
            Logger.logError("getValueI: " + tag_name, e);
            return null;
        }
    }

    public String[] getStringArray(String tag_name, JSONObject jObject) {
        List<String> items = new ArrayList<>();
        try {
            if (!TextUtils.isEmpty(tag_name)) {
                // A missing key or empty text yields an empty array, not null. Null comes only
                // from a blank tag name or an exception, such as text that is not a JSON array.
                if (jObject.has(tag_name)) {
                    String val = jObject.getString(tag_name);
                    if (!TextUtils.isEmpty(val)) {
                        JSONArray jsonArray = new JSONArray(val);
                        for(int i = 0; i < jsonArray.length(); i++) {
                            items.add(jsonArray.getString(i));
                        }
                    }
                }
                String[] strings = new String[items.size()];
                items.toArray(strings);
                return strings;
            } else {
                return null;
            }
        } catch (Exception e) {
            Logger.logError("getValueI: " + tag_name, e);
            return null;
        }
    }
}
