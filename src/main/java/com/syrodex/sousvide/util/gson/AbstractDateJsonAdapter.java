/*
 * Gson adapter base that writes a Date as a string in the subclass's SimpleDateFormat and reads it
 * back with the same format. A JSON null reads as null, and unparseable text is logged and also
 * read as null rather than thrown. Subclasses supply only the format, through getDateFormat.
 */
package com.syrodex.sousvide.util.gson;

import android.support.annotation.NonNull;
import android.util.Log;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class AbstractDateJsonAdapter extends TypeAdapter<Date> {
    private final static String TAG = AbstractDateJsonAdapter.class.getSimpleName();

    @Override public void write(JsonWriter out, Date value) throws IOException {
        out.value(getDateFormat().format(value));
    }

    @Override public Date read(JsonReader in) throws IOException {
        // The null token must be consumed here, or the reader would be left positioned on it.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        String s = in.nextString();
        try {
            return getDateFormat().parse(s);
        } catch (ParseException e) {
            Log.e(TAG, "Cannot parse date " + s + " with date format: " + getDateFormat().toPattern());
            return null;
        }
    }

    @NonNull
    protected abstract SimpleDateFormat getDateFormat();
}
