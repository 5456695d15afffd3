/*
 * Callback that receives raw text data from a cooker connection.
 */
package com.syrodex.sousvide.cooker.connection;

public interface ICookerDataListener {
    void onDataReceived(String data);
}
