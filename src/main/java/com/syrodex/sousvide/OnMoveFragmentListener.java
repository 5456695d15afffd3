/*
 * Callback to move to a fragment id with back-stack, params and app-bar choices, or to go back.
 */
package com.syrodex.sousvide;

import android.os.Bundle;

public interface OnMoveFragmentListener {
    void OnMoveFragment(int fragmentId, boolean backstack, Bundle params, boolean show_app_bar);
    void OnBack();
}
