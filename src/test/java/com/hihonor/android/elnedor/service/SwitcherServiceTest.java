package com.hihonor.android.elnedor.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SwitcherServiceTest {
    private static Intent discoverable(int status) {
        return new Intent("com.hihonor.instantshare.action.CHANGE_DISCOVERABLE_STATUS")
                .setComponent(new ComponentName(Host.app(), SwitcherService.class.getName()))
                .putExtra("new_status", status);
    }

    @Test
    public void turningDiscoverableOnAsksConsentFirstThenTellsWhenItTurnsOff() {
        Host.startService(discoverable(1));
        Host.run(1000);
        assertTrue(Host.screen().contains("  Agree"));
        assertFalse(SwitcherService.isDiscoverableByUser(Host.app()));

        assertTrue(Host.click("Agree"));
        Host.run(1000);
        List<String> screen = Host.screen();
        assertTrue(SwitcherService.isDiscoverableByUser(Host.app()));
        assertTrue(screen.contains("activity: " + "com.hihonor.android.elnedor.ui.LaterCloseSwitchAlertDialogActivity"));
    }

    @Test
    public void refusingConsentLeavesItOff() {
        Host.startService(discoverable(1));
        Host.run(1000);
        assertTrue(Host.click("Cancel"));
        Host.run(1000);
        assertFalse(SwitcherService.isDiscoverableByUser(Host.app()));
    }
}
