package com.syrodex.sousvide;

/**
 * Results of SocialActivity's Facebook and Twitter sign-ins. The last argument of the login results is the
 * user's e-mail address.
 */
public interface OnPublishResult {
    void OnPublishResult(boolean successful, String postid);

    void OnFacebookLoginResult(boolean successful, com.facebook.AccessToken token, String postid, String email);

    void OnTwitterLoginResult(boolean successful, twitter4j.auth.AccessToken token, String postid, String email);
}
