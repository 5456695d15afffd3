/*
 * A do-nothing implementation of the connection listener, so callers override only the callbacks
 * they need.
 */
package com.syrodex.sousvide.cooker.connection;

public class ICookerConnectionAdapter implements ICookerCoonectionListener {
    @Override
    public void onConnected() {

    }

    @Override
    public void onConnectionFailed() {

    }

    @Override
    public void onDisconnected() {

    }
}
