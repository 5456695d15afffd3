/*
 * Callback taking a boolean result and any object, returning a boolean.
 */
package com.syrodex.sousvide;

public interface OnDialogQueryResultObj {
    boolean OnDialogResult(boolean result, Object obj);
}
