// Stand-in for the Facebook SDK's LoginManager (sign-in service can't be reached here): a plain sign-in page, a
// dialog asking for the account's e-mail, that hands back a token for that account; logOut forgets the token.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;

import java.util.UUID;

import standin.SignInPage;

public class LoginManager {
    /** Gets the token and the account's e-mail, or two nulls when the sign-in was cancelled. */
    public interface Callback {
        void onLogin(AccessToken token, String email);
    }

    private static final LoginManager INSTANCE = new LoginManager();

    private AccessToken currentToken;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logIn(Activity activity, Callback callback) {
        SignInPage.show(activity, "Log in to Facebook", "Log in", "facebook", (id, address) -> {
            currentToken = new AccessToken(UUID.randomUUID().toString(), String.valueOf(id));
            callback.onLogin(currentToken, address);
        }, () -> callback.onLogin(null, null));
    }

    public void logOut() {
        currentToken = null;
    }
}
