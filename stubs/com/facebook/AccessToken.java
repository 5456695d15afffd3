// Stand-in for the Facebook SDK's access token (sign-in service can't be reached here): the token that
// LoginManager's stand-in sign-in hands back for one account.
package com.facebook;

public class AccessToken {
    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
