/*
 * Callback taking a boolean result and edited text, returning a boolean.
 */
package com.syrodex.sousvide;

public interface OnEditResult {
    boolean onEditResult(boolean result, String text);
}
