/*
 * Account record built from server JSON by parseFromJson, passed between components as a
 * Parcelable, and stored by AccountManager through Gson over these same fields. The Parcel
 * constructor must read values in exactly the order writeToParcel writes them: the id, four
 * strings, the boolean and Date fields as Serializable objects, then apiKey and the image path.
 * Changing the order, or adding a field to only one of the two methods, makes every later read
 * return the wrong value.
 */
package com.syrodex.sousvide.account;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Parcelable {

    private int userId;
    private String name;
    private String email;
    private String facebookId;
    private String twitterId;
    private boolean activated;
    /**
     * The five Date fields stay null when the server sent the string "null" for them.
     */
    private Date activationTime;
    private Date lastLoginTime;
    private Date creationTime;
    private Date lastUpdateTime;
    private Date lastSeenTime;
    private boolean guest;
    private boolean hasConfirmedTerms;
    private boolean superuser;
    private String userImagePath;

    private String apiKey;


    public User() {
    }

    /**
     * Reads mirror writeToParcel step by step; the (Boolean) casts unbox values that were boxed on
     * write, and Date casts let a null date through.
     */
    public User(Parcel in) {
        userId = in.readInt();
        name = in.readString();
        email = in.readString();
        facebookId = in.readString();
        twitterId = in.readString();

        // This order (activated, hasConfirmedTerms, dates, guest, superuser) differs from the
        // field declarations and must follow writeToParcel, not the field list.
        activated = (Boolean) in.readSerializable();
        hasConfirmedTerms = (Boolean) in.readSerializable();
        activationTime = (Date) in.readSerializable();
        lastLoginTime = (Date) in.readSerializable();
        creationTime = (Date) in.readSerializable();
        lastUpdateTime = (Date) in.readSerializable();
        lastSeenTime = (Date) in.readSerializable();
        guest = (Boolean) in.readSerializable();
        superuser = (Boolean) in.readSerializable();

        apiKey = in.readString();
        userImagePath = in.readString();
    }

    /**
     * The Parcelable framework uses CREATOR to rebuild users and arrays of users from a Parcel.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * Every key is required, since getString, getInt and getBoolean throw JSONException when one
     * is missing; a date in another pattern throws ParseException, so no partly built user is
     * returned.
     */
    public static User parseFromJson(JSONObject json) throws JSONException, ParseException {
        User user = new User();

        // A new formatter per call means no instance is shared between threads; it parses in the
        // device's default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // The id is read as a string and converted, so "42" becomes 42, while a non-numeric id
        // throws NumberFormatException.
        user.setUserId(Integer.valueOf(json.getString("id")));
        user.setName(json.getString("name"));
        user.setEmail(json.getString("email"));
        user.setActivated(json.getBoolean("is_activated"));
        // Only the integer 1 counts as true here and for is_guest and is_superuser; 0 or any other
        // number gives false.
        user.setHasConfirmedTerms(json.getInt("has_confirmed_terms") == 1);

        // dates given as the string "null" are left unset
        String activatedAt = json.getString("activated_at");
        if(!"null".equals(activatedAt)) {
            user.setActivationTime(dateFormat.parse(activatedAt));
        }
        String lastLogin = json.getString("last_login");
        if(!"null".equals(lastLogin)) {
            user.setLastLoginTime(dateFormat.parse(lastLogin));
        }
        String createdAt = json.getString("created_at");
        if(!"null".equals(createdAt)) {
            user.setCreationTime(dateFormat.parse(createdAt));
        }
        String updatedAt = json.getString("updated_at");
        if(!"null".equals(updatedAt)) {
            user.setLastUpdateTime(dateFormat.parse(updatedAt));
        }
        String lastSeen = json.getString("last_seen");
        if(!"null".equals(lastSeen)) {
            user.setLastSeenTime(dateFormat.parse(lastSeen));
        }

        user.setGuest(json.getInt("is_guest") == 1);
        user.setSuperuser(json.getInt("is_superuser") == 1);
        user.setApiKey(json.getString("api_key"));
        // These string fields have no "null" check, so a JSON null is stored as the four-letter
        // string "null" instead of being left unset like the dates.
        user.setFacebookId(json.getString("facebook_id"));
        user.setTwitterId(json.getString("twitter_id"));
        user.setUserImagePath(json.getString("user_image"));

        return user;
    }

    public JSONObject toJSON() {
        return null;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public String getTwitterId() {
        return twitterId;
    }

    public void setTwitterId(String twitterId) {
        this.twitterId = twitterId;
    }

    public boolean isActivated() {
        return activated;
    }

    public boolean isHasConfirmedTerms() {
        return hasConfirmedTerms;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    public void setHasConfirmedTerms(boolean hasConfirmedTerms) {
        this.hasConfirmedTerms = hasConfirmedTerms;
    }

    public Date getActivationTime() {
        return activationTime;
    }

    public void setActivationTime(Date activationTime) {
        this.activationTime = activationTime;
    }

    public Date getLastLoginTime() {
        return lastLoginTime;
    }

    public void setLastLoginTime(Date lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(Date creationTime) {
        this.creationTime = creationTime;
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public Date getLastSeenTime() {
        return lastSeenTime;
    }

    public void setLastSeenTime(Date lastSeenTime) {
        this.lastSeenTime = lastSeenTime;
    }

    public boolean isGuest() {
        return guest;
    }

    public void setGuest(boolean guest) {
        this.guest = guest;
    }

    public boolean isSuperuser() {
        return superuser;
    }

    public void setSuperuser(boolean superuser) {
        this.superuser = superuser;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getUserImagePath() {
        return userImagePath;
    }

    public void setUserImagePath(String userImagePath) {
        this.userImagePath = userImagePath;
    }

    /**
     * Lists every field, apiKey included, so the output holds the key itself.
     */
    @Override
    public String toString() {
        return "User {" +
                "userId=" + userId +
                ", name='" + name + '\'' +
                ", email='" + email + '\'' +
                ", facebookId='" + facebookId + '\'' +
                ", twitterId='" + twitterId + '\'' +
                ", activated=" + activated +
                ", activationTime=" + activationTime +
                ", lastLoginTime=" + lastLoginTime +
                ", creationTime=" + creationTime +
                ", lastUpdateTime=" + lastUpdateTime +
                ", lastSeenTime=" + lastSeenTime +
                ", guest=" + guest +
                ", hasConfirmedTerms=" + hasConfirmedTerms +
                ", superuser=" + superuser +
                ", apiKey='" + apiKey + '\'' +
                ", userImagePath='" + userImagePath + '\'' +
                '}';
    }

    /**
     * 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here fixes the read order in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(userId);
        out.writeString(name);
        out.writeString(email);
        out.writeString(facebookId);
        out.writeString(twitterId);

        // The primitives are boxed to Boolean to use writeSerializable, which is why the reader
        // casts them back.
        out.writeSerializable(activated);
        out.writeSerializable(hasConfirmedTerms);
        out.writeSerializable(activationTime);
        out.writeSerializable(lastLoginTime);
        out.writeSerializable(creationTime);
        out.writeSerializable(lastUpdateTime);
        out.writeSerializable(lastSeenTime);
        out.writeSerializable(guest);
        out.writeSerializable(superuser);

        out.writeString(apiKey);
        out.writeString(userImagePath);
    }


}
