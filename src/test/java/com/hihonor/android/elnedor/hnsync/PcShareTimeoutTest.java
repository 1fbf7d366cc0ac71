package com.hihonor.android.elnedor.hnsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import com.hihonor.android.elnedor.service.SwitcherService;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PcShareTimeoutTest {
    @Test
    public void pcShareTurnsItselfOffWhenNoComputerLogsInBeforeItsTimeout() {
        Host.prop("msc.config.sync_enabled", "true");
        Host.wifi("Home", false);
        Host.startService(new Intent("com.hihonor.instantshare.action.CHANGE_DISCOVERABLE_STATUS")
                .setComponent(new ComponentName(Host.app(), SwitcherService.class.getName()))
                .putExtra("share_mode_only", -2).putExtra("share_mode", 1));
        Host.run(5000);
        assertTrue(Host.hnsync().isRunning());
        assertTrue(Host.screen().toString(), Host.screen().get(1).startsWith("notification: PC sharing turns off in 09:5"));

        Host.run(700_000);
        assertFalse(Host.hnsync().isRunning());
        assertEquals("activity: none", String.join("|", Host.screen()));
    }
}
