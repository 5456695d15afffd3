/*
 * Static helpers that read typed values out of an Android Cursor by column name, store string
 * arrays as JSON text, and match saved day numbers against Calendar days. The cursor getters first
 * look up the column and return null when the cursor has no such column; getValueB returns false
 * in that case.
 */
package com.syrodex.sousvide.db;

import android.database.Cursor;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;

public class DbUtils {

    /**
     * Adds the items one by one in list order.
     */
    public static <T> void AddAll(ArrayAdapter<T> adapter, List<T> items) {
        for(T it : items)
            adapter.add(it);
    }

    public static Integer getValueI(String colname, Cursor cur) {
        int colIndex = cur.getColumnIndex(colname);
        if (colIndex == -1) return null;

        return cur.getInt(colIndex);
    }

    /**
     * True only when the column holds exactly 1; 0, 2 or a missing column give false.
     */
    public static boolean getValueB(String colname, Cursor cur) {
        if (cur.getColumnIndex(colname) == -1) return false;

        Integer value = getValueI(colname, cur);
        if (value == null) return false;

        return value.intValue() == 1;
    }

    public static Long getValueL(String colname, Cursor cur) {
        int colIndex = cur.getColumnIndex(colname);
        if (colIndex == -1) return null;

        return cur.getLong(colIndex);
    }

    public static Double getValueD(String colname, Cursor cur) {
        int colIndex = cur.getColumnIndex(colname);
        if (colIndex == -1) return null;

        return cur.getDouble(colIndex);
    }

    public static byte[] getValueByteArray(String colname, Cursor cur) {
        int colIndex = cur.getColumnIndex(colname);
        if (colIndex == -1) return null;

        return cur.getBlob(colIndex);
    }

    public static String getValueS(String colname, Cursor cur) {
        int colIndex = cur.getColumnIndex(colname);
        if (colIndex == -1) return null;

        return cur.getString(colIndex);
    }

    public static String[] getValueArrayS(String colname, Cursor cur) {
        if (cur.getColumnIndex(colname) == -1) return null;

        return null;
    }

    public static Float getValueF(String colname, Cursor cur) {
        int colIndex = cur.getColumnIndex(colname);
        if (colIndex == -1) return null;

        return cur.getFloat(colIndex);
    }

    /**
     * A null array gives null while an empty one gives "[]", so the two are stored differently.
     */
    public static String serializeStringArray(String[] stringArray) {
        JSONArray jsonArray = new JSONArray();
        if (stringArray != null) {
            for (String value : stringArray) {
                jsonArray.put(value);
            }
            return jsonArray.toString();
        } else {
            return null;
        }
    }

    public static String[] deserializeStringArray(String jsonArrayString) {
        List<String> result = new ArrayList<String>();
        // Any exception while parsing or reading, such as text that is not a JSON array, makes the
        // whole result null rather than a partial array; for example, ["1","3"] yields {"1","3"}.
        try {
            JSONArray jsonArray = new JSONArray(jsonArrayString);
            for (int i = 0; i < jsonArray.length(); i++) {
                result.add(jsonArray.getString(i));
            }
            String[] arrayResult = new String[result.size()];
            result.toArray(arrayResult);
            return arrayResult;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean containDayInList(Calendar calendar, String[] daysArray) {
        return containDayInList(calendar.get(Calendar.DAY_OF_WEEK), daysArray);
    }

    /**
     * Example: on a Monday the Calendar gives 2, and a saved "1" maps to Calendar.MONDAY, which is
     * 2, so it matches. A non-numeric entry throws NumberFormatException from parseInt.
     */
    public static boolean containDayInList(int dayOfWeek, String[] daysArray) {
        // saved days run from 0 (Sunday) to 6 (Saturday), while Calendar uses
        // 1 (Calendar.SUNDAY) to 7 (Calendar.SATURDAY); getDayOfWeek maps between them
        for (String day : daysArray) {
            if (dayOfWeek == getDayOfWeek(Integer.parseInt(day))) {
                return true;
            }
        }
        return false;
    }

    public static int getDayOfWeek(int day) {
        switch (day) {
            case 0: return Calendar.SUNDAY;
            case 1: return Calendar.MONDAY;
            case 2: return Calendar.TUESDAY;
            case 3: return Calendar.WEDNESDAY;
            case 4: return Calendar.THURSDAY;
            case 5: return Calendar.FRIDAY;
            case 6: return Calendar.SATURDAY;
            // Values outside 0 to 6 map to -1, which no Calendar day equals, so such entries never
            // match.
            default: return -1;
        }
    }

}
