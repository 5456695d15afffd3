package com.syrodex.sousvide;

import com.facebook.login.LoginManager;
import com.twitt4droid.Twitt4droid;

/**
 * Signs in with Facebook (loginFacebook()) or Twitter (loginTwitter()) and reports the token and the user's
 * e-mail to the OnPublishResult listener; a cancelled sign-in is reported as unsuccessful.
 */
public class SocialActivity extends AppCompatActivityExt {

    private OnPublishResult onPublishListener;

    public void setOnPublishListener(OnPublishResult listener) {
        onPublishListener = listener;
    }

    public void loginFacebook() {
        LoginManager.getInstance().logIn(this, (token, email) -> {
            if (onPublishListener != null) {
                onPublishListener.OnFacebookLoginResult(token != null, token, null, email);
            }
        });
    }

    public void loginTwitter() {
        Twitt4droid.logIn(this, (token, email) -> {
            if (onPublishListener != null) {
                onPublishListener.OnTwitterLoginResult(token != null, token, null, email);
            }
        });
    }
}
