/*
 * Turns sharing on from settings, goes through the name row to the name screen, and saves a
 * lowercase name. After ten seconds it expects settings back on top, showing the uppercase form
 * that matches the daemon's discovery name.
 */
package com.hihonor.android.elnedor.ui.hnsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings screen, back on top after a new computer name is saved, shows that name. */
@RunWith(RobolectricTestRunner.class)
public class SettingsComputerNameTest {
    @Test
    public void theSavedNameShowsOnTheSettingsScreen() {
        Host.prop("msc.config.sync_enabled", "true");
        Host.wifi("Attic", false);
        Host.startActivity(new Intent().setComponent(new ComponentName(Host.app(), SettingsActivity.class.getName())));
        Host.run(1000);
        assertTrue(Host.click("Share with computers"));
        Host.run(5000);
        assertTrue(Host.click("Computer name"));
        Host.run(1000);
        assertTrue(Host.type("den-laptop"));
        assertTrue(Host.click("Save"));
        // Ten seconds gives the save time to reach the daemon and lets the name screen give way to
        // settings, which the next assertion requires.
        Host.run(10000);

        assertEquals("activity: " + SettingsActivity.class.getName(), Host.screen().get(0));
        assertTrue(Host.screen().contains("  DEN-LAPTOP"));
        assertEquals("DEN-LAPTOP", Host.hnsync().getDiscoveryName());
    }
}
