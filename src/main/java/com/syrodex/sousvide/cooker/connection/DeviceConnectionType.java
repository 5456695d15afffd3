/*
 * The transport used to reach a cooker, chosen per connection screen.
 */
package com.syrodex.sousvide.cooker.connection;

public enum DeviceConnectionType {
    BLUETOOTH_LE,
    WIFI
}
