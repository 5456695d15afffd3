/*
 * Callback that hands a received email string to its listener.
 */
package com.syrodex.sousvide.twitter;

public interface OnTwitterApiResponseListener {
    public void onEmailReceived(String email);
}
