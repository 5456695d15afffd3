/*
 * Callback receiving a fragment alias string and a Bundle of parameters.
 */
package com.syrodex.sousvide;

import android.os.Bundle;

public interface OnFragmentTransition {
    void onFragmentTransition(String fragmentAlias, Bundle params);
}
