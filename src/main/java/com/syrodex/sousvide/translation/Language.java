/*
 * Adds a translation to the code and name kept by LanguageInfo. Gson maps the translation to the
 * JSON key "language_values", the same key that TranslationManager turns from HTML into plain
 * text.
 */
package com.syrodex.sousvide.translation;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Language extends LanguageInfo {

    @SerializedName("language_values")
    @Expose
    private Translation translation;

    /**
     * Gson uses this to build instances when stored language files are parsed.
     */
    public Language() {
        super();
    }

    public Language(Translation translation, String code, String name) {
        super(code, name);
        this.translation = translation;
    }

    public Translation getTranslation() {
        return translation;
    }

    public void setTranslation(Translation translation) {
        this.translation = translation;
    }

}
