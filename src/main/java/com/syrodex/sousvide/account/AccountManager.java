/*
 * Keeps the logged-in user in one process-wide instance and mirrors it into the default
 * SharedPreferences as Gson JSON, so init() can restore it after a restart. Each login method
 * calls the API on the calling thread and replaces and persists the user only when the response
 * succeeds and carries a user, while the caller gets the response either way. The update methods
 * change the current user and rewrite the whole stored JSON. Logout removes the stored JSON, the
 * Twitter authentication data and the Facebook session before clearing memory.
 */
package com.syrodex.sousvide.account;

import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Log;

import com.facebook.login.LoginManager;
import com.google.gson.Gson;
import com.twitt4droid.Twitt4droid;
import com.syrodex.sousvide.SousVideApplication;
import com.syrodex.sousvide.api.ApiResponse;

import twitter4j.auth.AccessToken;

public class AccountManager {

    /**
     * Shared instance used across the app, for example by TermsConditionsActivity to read the user
     * id and record confirmed terms.
     */
    public static AccountManager INSTANCE = new AccountManager();

    private static final String TAG = AccountManager.class.getSimpleName();
    private static final String SHAREDPREFS_LOGGED_USER = "sharedpref_logged_user";

    /**
     * Null means nobody is logged in; isUserLoggedIn and changePassword depend on that.
     */
    private User loggedUser = null;

    /**
     * Must run once SousVideApplication.getAppContext() returns a context, since restoring reads
     * the preferences through it.
     */
    public void init() {
        restoreLoggedUser();
    }

    public boolean isUserLoggedIn() {
        return loggedUser != null;
    }

    public User getLoggedUser() {
        return loggedUser;
    }

    public ApiResponse<User> loginEmail(@NonNull String email,
                                       @NonNull String password) {
        ApiResponse<User> response = SousVideApplication.getInstance().getApi().loginEmail(email, password);
        // A failed response, or a successful one without a user, leaves any previous user and the
        // stored JSON untouched.
        if(response.isSuccess() && response.getResponse() != null) {
            loggedUser = response.getResponse();
            persistLoggedUser();
        }
        return response;
    }

    public ApiResponse<User> loginTwitter(@NonNull String email, @NonNull AccessToken accessToken ) {
        ApiResponse<User> response = SousVideApplication.getInstance().getApi().loginTwitter(email, accessToken);
        if(response.isSuccess() && response.getResponse() != null) {
            loggedUser = response.getResponse();
            persistLoggedUser();
        }
        return response;
    }

    public ApiResponse<User> loginFacebook(@NonNull String email, @NonNull com.facebook.AccessToken accessToken) {
        ApiResponse<User> response = SousVideApplication.getInstance().getApi().loginFacebook(email, accessToken);
        if(response.isSuccess() && response.getResponse() != null) {
            loggedUser = response.getResponse();
            persistLoggedUser();
        }
        return response;
    }

    public void logout() {
        PreferenceManager.getDefaultSharedPreferences(SousVideApplication.getAppContext())
                .edit().remove(SHAREDPREFS_LOGGED_USER).commit();
        Twitt4droid.deleteAuthenticationInfo(SousVideApplication.getAppContext());
        LoginManager.getInstance().logOut();

        loggedUser = null;
    }

    public ApiResponse<String> changePassword(@NonNull String newPassword, @NonNull String oldPassword) {
        // The parameters arrive as (new, old) and are passed to the API as (old, new, user id).
        if(loggedUser != null) {
            return SousVideApplication.getInstance().getApi()
                    .changePassword(oldPassword, newPassword, loggedUser.getUserId());
        } else {
            Log.w(TAG, "Cannot change password, no logged user");
            // Without a user no request is made, and the caller gets a freshly constructed
            // response instead.
            return new ApiResponse<>();
        }
    }

    /**
     * Needs a logged user, as do updateConfirmedTerms and persistLoggedUser; the change is written
     * to preferences at once.
     */
    public void updateUserImage(String userImagePath) {
        loggedUser.setUserImagePath(userImagePath);
        persistLoggedUser();
    }

    public void updateConfirmedTerms(boolean hasConfirmedTerms) {
        loggedUser.setHasConfirmedTerms(hasConfirmedTerms);
        persistLoggedUser();
    }

    private void persistLoggedUser() {
        Gson gson = new Gson();
        // Gson serializes every field of the user, including apiKey and the Date fields, so
        // restoreLoggedUser gets back the full record.
        String userJson = gson.toJson(loggedUser);
        PreferenceManager.getDefaultSharedPreferences(SousVideApplication.getAppContext())
                .edit().putString(SHAREDPREFS_LOGGED_USER, userJson).commit();
    }

    private void restoreLoggedUser() {
        String userJson = PreferenceManager.getDefaultSharedPreferences(SousVideApplication.getAppContext())
                .getString(SHAREDPREFS_LOGGED_USER, null);
        // With no stored JSON, loggedUser keeps its previous value, which is null right after
        // start.
        if(userJson != null) {
            Gson gson = new Gson();
            loggedUser = gson.fromJson(userJson, User.class);
        }
    }
}
