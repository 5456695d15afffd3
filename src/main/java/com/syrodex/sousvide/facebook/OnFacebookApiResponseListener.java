package com.syrodex.sousvide.facebook;

/**
 * Listener to Facebook SDK response.
 */
public interface OnFacebookApiResponseListener {
    /**
     * Called with the email address taken from a Facebook SDK response.
     */
    void onEmailReceived(String email);
}
