/*
 * Checks the shown name: the trimmed account and device names are joined as "account (device)",
 * and if one part is blank or missing, only the other is shown.
 */
package app.elnedor.utils;

import static org.junit.Assert.assertEquals;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareUiUtilsTest {
    @Test
    public void shownNameJoinsAccountAndDeviceNames() {
        Host.system();
        assertEquals("Ann (Ann's Phone)", ShareUiUtils.getDisplayName(Host.app(), " Ann's Phone ", "Ann "));
        assertEquals("Ann's Phone", ShareUiUtils.getDisplayName(Host.app(), "Ann's Phone", null));
        assertEquals("Ann", ShareUiUtils.getDisplayName(Host.app(), "   ", "Ann"));
        // With the device name null and the account empty, the result is an empty string.
        assertEquals("", ShareUiUtils.getDisplayName(Host.app(), null, ""));
    }
}
