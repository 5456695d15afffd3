/*
 * Defines the contract for a cooker connection manager and the shared broadcast vocabulary: action
 * names for connection events and state updates, the extra key for the state, the temperature unit
 * enum and a heartbeat callback.
 */
package com.syrodex.sousvide.cooker;

public interface ICookerManager {

    /**
     * These strings are the only link between senders and receivers, so renaming one breaks every
     * receiver that switches on it.
     */
    String BC_ACTION_DEVICE_CONNECTING         = "bc_action_device_connecting";
    String BC_ACTION_DEVICE_CONNECTED          = "bc_action_device_connected";
    String BC_ACTION_DEVICE_CONNECTION_FAILED  = "bc_action_device_connection_failed";
    String BC_ACTION_DEVICE_DISCONNECTING      = "bc_action_device_disconnecting";
    String BC_ACTION_DEVICE_DISCONNECTED       = "bc_action_device_disconnected";
    /**
     * Extra key under which a Parcelable CookerState rides on the data-received broadcast.
     */
    String BC_DATA_COOKER_STATE                = "bc_data_cooker_state";
    String BC_ACTION_DEVICE_DATA_RECEIVED      = "bc_action_device_data_received";

    enum TemperatureUnit {
        CELSIUS, FAHRENHEIT
    }

    /**
     * pingCooker reports its result through this callback as a single connected flag.
     */
    interface HeartbeatCallback {
        void onResponse(boolean connected);
    }

    void connect(String connectionData);
    void disconnect();
    boolean isConnected();
    CookerConnectionState getConnectionState();
    boolean startCooking(int cookerId, int desiredTemp, TemperatureUnit temperatureUnit, int desiredTimeMins);
    boolean stopCooking();
    CookerState getCurrentCookerState();
    void pingCooker(HeartbeatCallback heartbeatCallback);
}
