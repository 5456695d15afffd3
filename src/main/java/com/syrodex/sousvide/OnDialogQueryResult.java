/*
 * Callback taking a boolean result and a string, returning a boolean.
 */
package com.syrodex.sousvide;

public interface OnDialogQueryResult {
    boolean OnDialogResult(boolean result, String text);
}
