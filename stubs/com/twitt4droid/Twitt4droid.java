// Stand-in for twitt4droid's Twitter sign-in (sign-in service can't be reached here): a plain sign-in page, a
// dialog asking for the account's e-mail, that hands back a twitter4j token for that account and keeps it;
// deleteAuthenticationInfo forgets it.
package com.twitt4droid;

import android.app.Activity;
import android.content.Context;

import java.util.UUID;

import standin.SignInPage;
import twitter4j.auth.AccessToken;

public final class Twitt4droid {
    /** Gets the token and the account's e-mail, or two nulls when the sign-in was cancelled. */
    public interface Callback {
        void onLogin(AccessToken token, String email);
    }

    private static final String PREFS = "twitt4droid";

    private Twitt4droid() {
    }

    public static void logIn(Activity activity, Callback callback) {
        SignInPage.show(activity, "Log in to Twitter", "Authorize app", "twitter", (userId, address) -> {
            AccessToken token = new AccessToken(userId + "-" + UUID.randomUUID(), UUID.randomUUID().toString(), userId);
            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString("token", token.getToken())
                    .putString("token_secret", token.getTokenSecret())
                    .putLong("user_id", userId)
                    .apply();
            callback.onLogin(token, address);
        }, () -> callback.onLogin(null, null));
    }

    public static void deleteAuthenticationInfo(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
