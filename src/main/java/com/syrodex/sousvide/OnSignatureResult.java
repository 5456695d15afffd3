/*
 * Callback receiving an integer signature result.
 */
package com.syrodex.sousvide;

public interface OnSignatureResult {
    void onSignatureResult(int result);
}
