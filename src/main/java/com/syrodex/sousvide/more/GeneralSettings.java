/*
 * Holds two strings, a support link and a latest app version, and carries them between Android
 * components through a Parcel. parseFromJson fills only the support link. The Parcel constructor
 * reads the fields back in the order writeToParcel writes them.
 */
package com.syrodex.sousvide.more;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class GeneralSettings implements Parcelable {

    public static final String SP_TEMPERATURE_UNITS = "temperature_units";

    public static final int TEMP_UNIT_CELSIUS = 0;
    public static final int TEMP_UNIT_FAHRENHEIT = 1;

    //region Parcelable

    public static final Parcelable.Creator<GeneralSettings> CREATOR = new Parcelable.Creator<GeneralSettings>() {
        public GeneralSettings createFromParcel(Parcel in) {
            return new GeneralSettings(in);
        }

        public GeneralSettings[] newArray(int size) {
            return new GeneralSettings[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The Parcel constructor reads these back by position, so this order (link first, version
        // second) must match it.
        out.writeString(supportUrl);
        out.writeString(latestAndroidAppVersion);
    }

    protected GeneralSettings(Parcel in) {
        supportUrl = in.readString();
        latestAndroidAppVersion = in.readString();
    }

    //endregion

    private String supportUrl;
    private String latestAndroidAppVersion;

    public GeneralSettings() {
    }

    public static GeneralSettings parseFromJson(JSONObject jsonObject) {
        GeneralSettings settings = new GeneralSettings();
        // optString gives an empty string rather than null when "support_url" is absent, so the
        // link is non-null after parsing. The version is not read here and stays null.
        settings.setSupportUrl(jsonObject.optString("support_url"));
        return settings;
    }

    public String getSupportUrl() {
        return supportUrl;
    }

    public void setSupportUrl(String supportUrl) {
        this.supportUrl = supportUrl;
    }

    public String getLatestAndroidAppVersion() {
        return latestAndroidAppVersion;
    }

    public void setLatestAndroidAppVersion(String latestAndroidAppVersion) {
        this.latestAndroidAppVersion = latestAndroidAppVersion;
    }

}
