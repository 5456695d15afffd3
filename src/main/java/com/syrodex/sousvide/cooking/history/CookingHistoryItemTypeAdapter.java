package com.syrodex.sousvide.cooking.history;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Converts Type to and from its numeric JSON code.
 */
public class CookingHistoryItemTypeAdapter extends TypeAdapter<CookingHistoryItem.Type> {

    @Override
    public void write(JsonWriter out, CookingHistoryItem.Type value) throws IOException {
        // Writes the code, e.g. MANUAL as 2.
        out.value(value.getCode());
    }

    @Override
    public CookingHistoryItem.Type read(JsonReader in) throws IOException {
        // Any read failure, such as a non-integer or JSON null, gives a null type. The unread value
        // is skipped so the rest of the entry is read in step.
        try {
            return CookingHistoryItem.Type.getByCode(in.nextInt());
        } catch (Exception e) {
            in.skipValue();
            return null;
        }
    }
}
