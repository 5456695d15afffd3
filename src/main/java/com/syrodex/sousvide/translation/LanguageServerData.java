package com.syrodex.sousvide.translation;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.syrodex.sousvide.util.gson.yyyy_MM_dd_HH_mm_ss_alternative_DateJsonAdapter;

import java.util.Date;
import java.util.List;

/**
 * The get_translations answer: every language with its values, whether anything changed since
 * the time asked for, and the server's last change.
 */
public class LanguageServerData {

    @SerializedName("last_update")
    @Expose
    @JsonAdapter(yyyy_MM_dd_HH_mm_ss_alternative_DateJsonAdapter.class)
    private Date lastUpdate;

    /**
     * Boxed so that the API's Gson reads 1/"1"/true alike.
     */
    @SerializedName("has_changes")
    @Expose
    private Boolean hasChanges;

    @SerializedName("languages")
    @Expose
    private List<Language> languages;

    public List<Language> getLanguages() {
        return languages;
    }

    public boolean isHasChanges() {
        return hasChanges != null && hasChanges;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }
}
