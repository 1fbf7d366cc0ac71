/*
 * With computer sharing enabled by property before each test, checks two paths. The first turn-on
 * with share mode 1 on an open WLAN shows the first-use consent and then the hnsync prompt. A
 * turn-off of computer sharing flagged as timed out writes a HiView event line to the log.
 */
package com.hihonor.android.elnedor.service;

import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sharing with computers in the build (msc.config.sync_enabled): its consent screens and its timeout. */
@RunWith(RobolectricTestRunner.class)
public class SwitcherServiceSyncTest {
    /**
     * Only action and component are set; each test adds its own extras.
     */
    private static Intent discoverable() {
        return new Intent("com.hihonor.instantshare.action.CHANGE_DISCOVERABLE_STATUS")
                .setComponent(new ComponentName(Host.app(), SwitcherService.class.getName()));
    }

    @Before
    public void syncEnabled() {
        Host.prop("msc.config.sync_enabled", "true");
    }

    @Test
    public void firstUseAsksConsentThenOnAnOpenWlanPromptsBeforeSharingWithComputers() {
        // The second argument true marks the network as open; PcShare.on() passes false for a
        // secured one.
        Host.wifi("Cafe", true);
        Host.startService(discoverable().putExtra("new_status", 1).putExtra("share_mode", 1));
        Host.run(1000);
        assertTrue(Host.screen().contains("activity: com.hihonor.android.elnedor.ui.PermissionRequestFirstUseActivity"));
        assertTrue(Host.click("Agree"));
        Host.run(1000);
        assertTrue(Host.screen().contains("activity: com.hihonor.android.elnedor.ui.hnsync.PermissionRequestPromptActivity"));
    }

    @Test
    public void theComputerSharingTimeoutIsReported() {
        // share_mode 0 with close_hwsync_by_timeout true is the turn-off path that reports the
        // timeout.
        Host.startService(discoverable().putExtra("share_mode_only", -2).putExtra("share_mode", 0)
                .putExtra("close_hwsync_by_timeout", true));
        Host.run(1000);
        // The event line is compared as written, with the package name as its only field.
        assertTrue(Host.log().contains("I/HiView: 991910020 {\"PNAMEID\":\"com.hihonor.android.instantshare\"}"));
    }
}
