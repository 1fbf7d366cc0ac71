/*
 * Checks PC share turned on with the same intent as PcShare.on() but without joining a WLAN. The
 * daemon stays stopped. The notification still says sharing is on and offers Turn off, but counts
 * no computers.
 */
package com.hihonor.android.elnedor.hnsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ComponentName;
import android.content.Intent;

import com.hihonor.android.elnedor.service.SwitcherService;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PcShareWithoutWlanTest {
    @Test
    public void offAnyWlanNothingIsServedUntilThePhoneJoinsOne() {
        Host.prop("msc.config.sync_enabled", "true");
        // Same extras as PcShare.on(); only the Host.wifi call is left out.
        Host.startService(new Intent("com.hihonor.instantshare.action.CHANGE_DISCOVERABLE_STATUS")
                .setComponent(new ComponentName(Host.app(), SwitcherService.class.getName()))
                .putExtra("share_mode_only", -2).putExtra("share_mode", 1));
        Host.run(5000);
        assertFalse(Host.hnsync().isRunning());
        assertEquals(Arrays.asList("activity: none",
                "notification: PC sharing is on | Computers on this network can see this phone", "  [Turn off]"),
                Host.screen());
    }
}
