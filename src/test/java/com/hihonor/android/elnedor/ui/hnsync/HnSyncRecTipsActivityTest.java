/*
 * Starts from the recommendation tip with the sync property set and a Wi-Fi network given. It
 * follows the Turn on button to the settings screen, flips the share switch there, and expects the
 * daemon to be running five seconds later.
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

@RunWith(RobolectricTestRunner.class)
public class HnSyncRecTipsActivityTest {
    @Test
    public void turnOnLeadsToTheSettingsWherePcShareIsTurnedOn() {
        Host.prop("msc.config.sync_enabled", "true");
        Host.wifi("Home", false);
        Host.startActivity(new Intent().setComponent(new ComponentName(Host.app(), HnSyncRecTipsActivity.class.getName())));
        Host.run(1000);
        assertTrue(Host.click("Turn on"));
        Host.run(1000);
        // The first screen line names what is on top, so this checks that the button opened
        // settings.
        assertEquals("activity: " + SettingsActivity.class.getName(), Host.screen().get(0));
        assertTrue(Host.click("Share with computers"));
        Host.run(5000);
        assertTrue(Host.hnsync().isRunning());
    }
}
