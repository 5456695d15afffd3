/*
 * Stand-in for Espressif's ESPTouch result: whether a device took the credentials, and its MAC.
 */
package com.espressif.iot.esptouch;

public interface IEsptouchResult {

    boolean isSuc();

    boolean isCancelled();

    /** The configured device's MAC, 12 hex digits; null unless successful. */
    String getBssid();
}
