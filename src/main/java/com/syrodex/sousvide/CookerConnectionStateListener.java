/*
 * Callback that receives the new CookerConnectionState whenever it changes.
 */
package com.syrodex.sousvide;

import com.syrodex.sousvide.cooker.CookerConnectionState;

public interface CookerConnectionStateListener {
    void onConnectionStateChanged(CookerConnectionState state);
}
