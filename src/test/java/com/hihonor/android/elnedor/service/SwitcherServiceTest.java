/*
 * Checks the discoverable switch in SwitcherService. Turning on waits for the consent screen and,
 * once agreed, shows the later-close notice; refusing consent leaves sharing off. Turning off
 * writes -1 to instantshare_state and closes the notice, and turning on again while on shows
 * nothing. The notice's Don't remind me again option keeps it away on later turn-ons.
 * isDiscoverableByUser and the global setting are the state being observed.
 */
package com.hihonor.android.elnedor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SwitcherServiceTest {
    /**
     * In these tests new_status 1 turns sharing on and -1 turns it off.
     */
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
        // Until Agree is clicked, the request has not turned sharing on.
        assertFalse(SwitcherService.isDiscoverableByUser(Host.app()));

        assertTrue(Host.click("Agree"));
        Host.run(1000);
        List<String> screen = Host.screen();
        assertTrue(SwitcherService.isDiscoverableByUser(Host.app()));
        // Once consent is given, the later-close notice is the activity on screen.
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

    private static int state() {
        // -9 as the default tells an unset value apart from -1 and 0.
        return Settings.Global.getInt(Host.app().getContentResolver(), "instantshare_state", -9);
    }

    /**
     * Turns sharing on and agrees to consent; the later-close notice is left open for the caller.
     */
    private static void turnOn() {
        Host.startService(discoverable(1));
        Host.run(1000);
        Host.click("Agree");
        Host.run(1000);
    }

    @Test
    public void turningSharingOffClosesItAndTheLaterCloseNotice() {
        turnOn();
        Host.startService(discoverable(-1));
        Host.run(1000);
        assertFalse(SwitcherService.isDiscoverableByUser(Host.app()));
        // A user turn-off writes -1, where the timeout in ShareLifeManagerTest leaves 0.
        assertEquals(-1, state());
        assertTrue(Host.screen().contains("activity: none"));
    }

    @Test
    public void turningOnWhileOnShowsNoSecondNotice() {
        turnOn();
        // Dismisses the first notice so that any second one would show.
        Host.click("OK");
        Host.run(1000);
        Host.startService(discoverable(1));
        Host.run(1000);
        assertTrue(Host.screen().contains("activity: none"));
        assertTrue(SwitcherService.isDiscoverableByUser(Host.app()));
    }

    @Test
    public void dontRemindMeAgainKeepsTheNoticeAwayNextTime() {
        turnOn();
        // Ticks the option before OK closes the notice; the off and on that follow must then show
        // nothing.
        assertTrue(Host.click("Don't remind me again"));
        assertTrue(Host.click("OK"));
        Host.run(1000);
        Host.startService(discoverable(-1));
        Host.run(1000);
        Host.startService(discoverable(1));
        Host.run(1000);
        assertTrue(SwitcherService.isDiscoverableByUser(Host.app()));
        assertTrue(Host.screen().contains("activity: none"));
    }
}
