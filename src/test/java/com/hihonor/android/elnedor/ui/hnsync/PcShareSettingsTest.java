/*
 * Opens the settings screen with sync enabled and checks that the share switch is shown while the
 * computer-name row is hidden. Turning the switch on starts the daemon and reveals the name row
 * holding the daemon's discovery name, and the login row then opens the computer-login screen.
 */
package com.hihonor.android.elnedor.ui.hnsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PcShareSettingsTest {
    @Test
    public void theSwitchTurnsPcShareOnAndShowsTheNameAndLoginRows() {
        Host.prop("msc.config.sync_enabled", "true");
        Host.wifi("Home", false);
        Host.startActivity(new Intent().setComponent(new ComponentName(Host.app(), SettingsActivity.class.getName())));
        Host.run(1000);
        assertTrue(Host.screen().contains("  Share with computers"));
        // The name row only appears once sharing is on, so its absence here is the baseline for
        // the check after the click.
        assertFalse(Host.screen().contains("  Computer name"));

        assertTrue(Host.click("Share with computers"));
        Host.run(5000);
        assertTrue(Host.hnsync().isRunning());
        assertTrue(Host.screen().contains("  Computer name"));
        assertTrue(Host.screen().contains("  " + Host.hnsync().getDiscoveryName()));
        assertTrue(Host.click("Computer login"));
        Host.run(1000);
        assertEquals("activity: " + ComputerAuthActivity.class.getName(), Host.screen().get(0));
    }
}
