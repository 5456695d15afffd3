/*
 * Connection lifecycle phases reported for a cooker manager.
 */
package com.syrodex.sousvide.cooker;

public enum CookerConnectionState {
    DISCONNECTING, DISCONNECTED, CONNECTING, CONNECTED
}
