/*
 * Types names into the computer-name screen and reads the validation messages back from the
 * screen. A leading digit and a space each bring their own message and keep Save from working. A
 * lowercase name with a hyphen is accepted, shown in uppercase, and after saving becomes the
 * daemon's discovery name while the daemon keeps running.
 */
package com.hihonor.android.elnedor.ui.hnsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import com.hihonor.android.elnedor.hnsync.PcShare;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ComputerNameActivityTest {
    @Test
    public void aNameKeepingTheRuleReachesTheDaemonAndOneBreakingItIsRefusedWithItsMessage() {
        PcShare.on();
        Host.startActivity(new Intent().setComponent(new ComponentName(Host.app(), ComputerNameActivity.class.getName())));
        Host.run(1000);

        assertTrue(Host.type("1office"));
        assertTrue(Host.screen().contains("  The name must start with a letter."));
        assertTrue(Host.type("office pc"));
        assertTrue(Host.screen().contains("  Only letters, digits and hyphens are allowed."));
        assertFalse(Host.click("Save"));

        assertTrue(Host.type("office-pc"));
        // The input office-pc is expected back as OFFICE-PC, both on screen and as the stored
        // name.
        assertTrue(Host.screen().contains("  OFFICE-PC"));
        assertTrue(Host.click("Save"));
        Host.run(10000);
        assertEquals("OFFICE-PC", Host.hnsync().getDiscoveryName());
        assertTrue(Host.hnsync().isRunning());
    }
}
