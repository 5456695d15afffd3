/*
 * Forum comment filled from JSON. Reply's JSON constructor stores the object and calls this
 * overridden Parse during super(json). Parcelling carries only the three string fields.
 */
package com.syrodex.sousvide.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ForumComment extends Reply implements Parcelable
{
    public String user_name;
    public String comment_text;
    public String user_image;

    public static final Parcelable.Creator<ForumComment> CREATOR = new Parcelable.Creator<ForumComment>() {
        @Override
        public ForumComment createFromParcel(Parcel in) {
            return new ForumComment(in);
        }

        @Override
        public ForumComment[] newArray(int size) {
            return new ForumComment[size];
        }
    };

    public ForumComment()
    {
        super();
    }

    public ForumComment(JSONObject json) throws Exception
    {
        super(json);
    }

    /**
     * Does not call Reply.Parse, so status and message keys are not read for comments. Keys absent
     * from the JSON leave their fields unchanged.
     */
    @Override
    public void Parse() throws Exception
    {
        JSONObject json = getJson();
        if (json != null)
        {
            if (json.has("user_name"))
                this.user_name = getValueS("user_name", json);

            if (json.has("comment_text"))
                this.comment_text = getValueS("comment_text", json);

            if (json.has("user_image"))
                this.user_image = getValueS("user_image", json);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor exactly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(user_name);
        dest.writeString(comment_text);
        dest.writeString(user_image);
    }

    /**
     * Restores only the three strings; mJson and the Reply status fields stay at their defaults.
     */
    protected ForumComment(Parcel in) {
        user_name = in.readString();
        comment_text = in.readString();
        user_image = in.readString();
    }
}
