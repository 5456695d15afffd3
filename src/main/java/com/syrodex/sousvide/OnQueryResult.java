/*
 * Callback taking a boolean result and returning a boolean.
 */
package com.syrodex.sousvide;

public interface OnQueryResult {
    boolean onQueryResult(boolean result);
}
