/*
 * Callback receiving an integer event code with an optional Bundle.
 */
package com.syrodex.sousvide;

import android.os.Bundle;

public interface OnFragmentEvent {
    void onEvent(int event, Bundle bundle);
}
