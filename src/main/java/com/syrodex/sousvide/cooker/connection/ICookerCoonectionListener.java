/*
 * Callbacks for the outcome of a cooker connection attempt and for losing the connection.
 */
package com.syrodex.sousvide.cooker.connection;

public interface ICookerCoonectionListener {
    void onConnected();
    void onConnectionFailed();
    void onDisconnected();
}
