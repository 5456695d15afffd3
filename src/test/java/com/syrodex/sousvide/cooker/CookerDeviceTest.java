/*
 * Checks cooker device types from two sources. In the first test, the device list the server
 * returns is mapped to DeviceType values in server order, with each entry keeping its shop link.
 * In the second, CookerUtils stores a chosen type against a Context and reads it back, giving null
 * once the stored type is cleared.
 */
package com.syrodex.sousvide.cooker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.syrodex.sousvide.CookerUtils;
import com.syrodex.sousvide.SousVideApplication;
import com.syrodex.sousvide.TestSupport;
import com.syrodex.sousvide.api.ApiResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CookerDeviceTest {

    @Test
    public void serverDevicesGetTheirTypes() {
        TestSupport.startStandIns();
        ApiResponse<List<CookerDevice>> devices = SousVideApplication.getInstance().getApi().getAvailableCookerDevices();
        assertTrue(devices.isSuccess());
        // The server's first entry must map to HOME and the second to PRO, so the order of the
        // list matters.
        assertEquals(CookerDevice.DeviceType.HOME, devices.getResponse().get(0).getDeviceType());
        assertEquals(CookerDevice.DeviceType.PRO, devices.getResponse().get(1).getDeviceType());
        assertEquals("http://127.0.0.1:18080/pages/shop-home", devices.getResponse().get(0).getShopLink());
    }

    @Test
    public void storedDeviceTypeReadsBackAndUnknownOrMissingIsNull() {
        Context context = RuntimeEnvironment.getApplication();
        // Each DeviceType value must read back as the same value after being persisted, with each
        // write replacing the one before.
        for (CookerDevice.DeviceType type : CookerDevice.DeviceType.values()) {
            CookerUtils.persistCookingDevice(context, type);
            assertEquals(type, CookerUtils.getCookingDevice(context));
        }
        // Persisting null clears the stored choice, and reading it back then gives null rather
        // than the last type.
        CookerUtils.persistCookingDevice(context, null);
        assertNull(CookerUtils.getCookingDevice(context));
        // A type string that no DeviceType has gives null instead of an exception.
        assertNull(CookerDevice.DeviceType.getByType("ultra"));
    }
}
