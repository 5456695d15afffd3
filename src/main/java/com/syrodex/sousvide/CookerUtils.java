/*
 * Saves and reads back which cooker device type is currently cooking, kept as its type string in
 * the app's default SharedPreferences under one key.
 */
package com.syrodex.sousvide;

import android.content.Context;
import android.preference.PreferenceManager;

import com.syrodex.sousvide.cooker.CookerDevice;

public class CookerUtils {

	private static final String SP_CURRENTLY_COOKING_DEVICE = "currently_cooking_device";

	public static void persistCookingDevice(Context context, CookerDevice.DeviceType deviceType) {
		// A null type removes the key instead of storing anything, so a later read finds no value.
		if (deviceType == null) {
			// apply() updates the in-memory preferences at once and writes to disk in the
			// background.
			PreferenceManager.getDefaultSharedPreferences(context).edit()
							 .remove(SP_CURRENTLY_COOKING_DEVICE)
							 .apply();
		} else {
			PreferenceManager.getDefaultSharedPreferences(context).edit()
							 .putString(SP_CURRENTLY_COOKING_DEVICE, deviceType.getType())
							 .apply();
		}
	}

	public static CookerDevice.DeviceType getCookingDevice(Context context) {
		String devTypeStr
				= PreferenceManager.getDefaultSharedPreferences(context)
								   .getString(SP_CURRENTLY_COOKING_DEVICE, null);
		// When nothing is stored, devTypeStr is null and is passed to getByType as is.
		return CookerDevice.DeviceType.getByType(devTypeStr);
	}

}
