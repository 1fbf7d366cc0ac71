/*
 * Checks that sharing turned on by the user, once consent is given, is still on after nine minutes
 * and is off by eleven. At that point the global instantshare_state is 0, the timeout receiver's
 * log line has been written and no activity is left on screen.
 */
package com.hihonor.android.elnedor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;

import com.hihonor.android.elnedor.service.SwitcherService;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareLifeManagerTest {
    @Test
    public void sharingTurnsItselfOffTenMinutesLater() {
        // The system server supports nearby pull: the timeout is an alarm to TimeoutAlarmReceiver.
        Host.packageMeta("com.hihonor.systemserver", "support_nearby_pull", "support");
        Host.startService(new Intent("com.hihonor.instantshare.action.CHANGE_DISCOVERABLE_STATUS")
                .setComponent(new ComponentName(Host.app(), SwitcherService.class.getName()))
                .putExtra("new_status", 1));
        Host.run(1000);
        Host.click("Agree");
        Host.run(1000);
        // About 9 min 2 s have passed since the start request, so sharing must still be on.
        Host.run(9 * 60 * 1000);
        assertTrue(SwitcherService.isDiscoverableByUser(Host.app()));

        // Now about 11 min 2 s in, past the ten-minute mark the test name gives.
        Host.run(2 * 60 * 1000);
        assertFalse(SwitcherService.isDiscoverableByUser(Host.app()));
        // The default of -9 keeps a missing setting from passing as 0.
        assertEquals(0, Settings.Global.getInt(Host.app().getContentResolver(), "instantshare_state", -9));
        assertTrue(Host.log().contains("I/ElneDor: TimeoutAlarmReceiver:onReceive"));
        assertTrue(Host.screen().contains("activity: none"));
    }
}
