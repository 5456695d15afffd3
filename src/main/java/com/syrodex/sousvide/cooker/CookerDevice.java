package com.syrodex.sousvide.cooker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A cooker product offered by the server. connected and status are flags the screens set.
 */
public class CookerDevice {

    public enum DeviceType {
        HOME("home"),
        PRO("pro");

        private final String type;

        DeviceType(String type) {
            this.type = type;
        }

        /**
         * The server's type code, also the persisted form.
         */
        public String getType() {
            return type;
        }

        /**
         * Null for null or an unknown code.
         */
        public static DeviceType getByType(String type) {
            for (DeviceType deviceType : values()) {
                if (deviceType.type.equals(type)) {
                    return deviceType;
                }
            }
            return null;
        }
    }

    private DeviceType deviceType;
    private String name;
    private String imageUrl;
    private String shopLink;
    private boolean connected;
    private boolean status;

    /**
     * One entry of the available_devices list. An unknown type gives a null device type.
     */
    public static CookerDevice parse(JSONObject json) throws JSONException {
        CookerDevice device = new CookerDevice();
        device.deviceType = DeviceType.getByType(json.getString("type"));
        device.name = json.getString("name");
        device.imageUrl = json.getString("image");
        device.shopLink = json.getString("shop_link");
        return device;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getShopLink() {
        return shopLink;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}
