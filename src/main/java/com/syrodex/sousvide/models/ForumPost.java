/*
 * Forum post filled from JSON through Reply's constructor, which calls this Parse. Parse fills the
 * post fields and builds one ForumComment per element of the "comments" array. A Parcel round trip
 * writes the fields in a fixed order that the Parcel constructor reads back in the same order.
 * Boxed counters go through writeValue so null survives, and comments travel as a typed list
 * recreated with ForumComment.CREATOR.
 */
package com.syrodex.sousvide.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForumPost extends Reply implements Parcelable
{
    /**
     * Filled by Parse or by the Parcel constructor; it is not initialised at declaration.
     */
    public List<ForumComment> mComments;
    public String postId;
    public String title;
    public String date;
    public String image;
    public String user_name;
    public String post_text;
    public String share_url;
    public Integer likes;
    public Integer shares;

    public static final Parcelable.Creator<ForumPost> CREATOR = new Parcelable.Creator<ForumPost>() {
        @Override
        public ForumPost createFromParcel(Parcel in) {
            return new ForumPost(in);
        }

        @Override
        public ForumPost[] newArray(int size) {
            return new ForumPost[size];
        }
    };

    public ForumPost()
    {
        super();
    }

    public ForumPost(JSONObject json) throws Exception
    {
        super(json);
    }

    @Override
    public void Parse() throws Exception
    {
        // Ensures the list exists even when the JSON has no "comments" key. A second Parse call
        // appends to the existing list, so comments would appear twice.
        if (mComments == null)
            mComments = new ArrayList<ForumComment>();

        JSONObject json = getJson();
        if (json != null)
        {
            if (json.has("post_id"))
                this.postId = getValueS("post_id", json);

            if (json.has("title"))
                this.title = getValueS("title", json);

            // Boxed Integer, so shares and likes stay null when their keys are absent.
            if (json.has("shares"))
                this.shares = getValueI("shares", json);

            if (json.has("image"))
                this.image = getValueS("image", json);

            if (json.has("date"))
                this.date = getValueS("date", json);

            if (json.has("user_name"))
                this.user_name = getValueS("user_name", json);

            if (json.has("likes"))
                this.likes = getValueI("likes", json);

            if (json.has("post_text"))
                this.post_text = getValueS("post_text", json);

            if (json.has("share_url"))
                this.share_url = getValueS("share_url", json);

            // getJSONArray throws if "comments" is not an array. Because Parse declares Exception,
            // that failure propagates out of the ForumPost(JSONObject) constructor.
            if (json.has("comments"))
            {
                JSONArray jsonArray = json.getJSONArray("comments");
                if (jsonArray != null && jsonArray.length() > 0)
                {
                    for (int indx = 0; indx < jsonArray.length(); indx++)
                    {
                        // Each element must be a JSON object; the ForumComment constructor parses
                        // it immediately through its own Parse.
                        ForumComment comment = new ForumComment(jsonArray.getJSONObject(indx));
                        mComments.add(comment);
                    }
                }
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(postId);
        dest.writeString(title);
        dest.writeString(date);
        dest.writeString(image);
        dest.writeString(user_name);
        // writeValue tags the value's type, so a null Integer is written as null rather than
        // failing, as writeInt would.
        dest.writeValue(likes);
        dest.writeValue(shares);
        dest.writeString(post_text);
        dest.writeString(share_url);
        // Must stay last to mirror the read order in the Parcel constructor.
        dest.writeTypedList(mComments);
    }

    /**
     * Reads in exactly the order writeToParcel writes. The Reply fields, including mJson, are not
     * restored.
     */
    protected ForumPost(Parcel in) {
        postId = in.readString();
        title = in.readString();
        date = in.readString();
        image = in.readString();
        user_name = in.readString();
        // readValue returns null when null was written, which matches the boxed likes field.
        likes = (Integer) in.readValue(Integer.class.getClassLoader());
        shares = (Integer)in.readValue(Integer.class.getClassLoader());
        post_text = in.readString();
        share_url = in.readString();
        mComments = in.createTypedArrayList(ForumComment.CREATOR);
    }
}
