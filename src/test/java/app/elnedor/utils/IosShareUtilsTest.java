/*
 * Checks how the local device name is chosen: the device_name global setting first, then the
 * marketing-name property, then the model. A null context gives an empty string.
 */
package app.elnedor.utils;

import static org.junit.Assert.assertEquals;

import android.provider.Settings;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IosShareUtilsTest {
    @Test
    public void localNameFallsBackFromSettingsToTheModel() {
        Host.system();
        Settings.Global.putString(Host.app().getContentResolver(), "device_name", "Ann's Phone");
        assertEquals("Ann's Phone", IosShareUtils.getLocalDeviceName(Host.app()));

        // An empty setting counts as missing, so the name falls through to the property.
        Settings.Global.putString(Host.app().getContentResolver(), "device_name", "");
        Host.prop("ro.config.marketing_name", "Magic 6");
        try {
            assertEquals("Magic 6", IosShareUtils.getLocalDeviceName(Host.app()));
        } finally {
            Host.prop("ro.config.marketing_name", "");
        }
        // With both the setting and the property empty, the device model is used.
        assertEquals("EXAMPLE DEVICE", IosShareUtils.getLocalDeviceName(Host.app()));
        assertEquals("", IosShareUtils.getLocalDeviceName(null));
    }
}
