/*
 * Gson fills both fields from the JSON keys "code" and "name", or code builds an instance from
 * both values; no setters are shown, so a built instance does not change.
 */
package com.syrodex.sousvide.translation;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A language's code (ISO 639, e.g. "en") and display name.
 */
public class LanguageInfo {

    @SerializedName("code")
    @Expose
    private String code;

    @SerializedName("name")
    @Expose
    private String name;

    /**
     * Gson can use this no-argument constructor before setting the fields by reflection.
     */
    public LanguageInfo() {
    }

    public LanguageInfo(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
