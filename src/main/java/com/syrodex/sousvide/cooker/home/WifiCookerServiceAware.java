/*
 * Exposes an ICookerManager through one getter, for classes that hold one.
 */
package com.syrodex.sousvide.cooker.home;

import com.syrodex.sousvide.cooker.ICookerManager;

public interface WifiCookerServiceAware {
    ICookerManager getWifiCookerManager();
}
