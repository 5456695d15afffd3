package com.syrodex.sousvide;

/**
 * Results of SocialActivity's Facebook and Twitter sign-ins. The last argument of the login results is the
 * user's e-mail address.
 */
public interface OnPublishResult {
    void OnPublishResult(boolean succesfull, String postid);

    void OnFacebookLoginResult(boolean succesfull, com.facebook.AccessToken token, String postid, String email);

    void OnTwitterLoginResult(boolean succesfull, twitter4j.auth.AccessToken token, String postid, String email);
}
