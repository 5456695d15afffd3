package com.syrodex.sousvide.util.gson;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.syrodex.sousvide.models.RecipeItem;

import java.io.IOException;

/**
 * Converts DifficultyLevel to and from its text ("easy", "medium", "difficult"). Unknown text
 * reads as null; @JsonAdapter makes the adapter null-safe.
 */
public class RecipeDifficultyLevelJsonAdapter extends TypeAdapter<RecipeItem.DifficultyLevel> {

    @Override
    public void write(JsonWriter out, RecipeItem.DifficultyLevel value) throws IOException {
        out.value(value.getText());
    }

    @Override
    public RecipeItem.DifficultyLevel read(JsonReader in) throws IOException {
        return RecipeItem.DifficultyLevel.get(in.nextString());
    }
}
