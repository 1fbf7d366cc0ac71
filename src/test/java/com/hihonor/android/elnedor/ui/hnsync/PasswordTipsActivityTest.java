/*
 * Has a computer log in and out, then sets a new password on the login screen. It checks that the
 * same login message sent again is refused and brings up the password tip with its message.
 */
package com.hihonor.android.elnedor.ui.hnsync;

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
public class PasswordTipsActivityTest {
    @Test
    public void aComputerStillUsingTheOldPasswordBringsTheTip() {
        PcShare.on();
        assertTrue(Host.pc("login,192.168.3.20"));
        Host.run(1000);
        assertTrue(Host.pc("logout,192.168.3.20"));
        Host.startActivity(new Intent().setComponent(new ComponentName(Host.app(), ComputerAuthActivity.class.getName())));
        Host.run(1000);
        assertTrue(Host.type("newpass99"));
        assertTrue(Host.click("Save"));
        Host.run(2000);

        // This is the same message that succeeded before the change, and now it must fail. The tip
        // activity is expected somewhere on the screen a second later.
        assertFalse(Host.pc("login,192.168.3.20"));
        Host.run(1000);
        assertTrue(Host.screen().contains("activity: " + PasswordTipsActivity.class.getName()));
        assertTrue(Host.screen().contains("  A computer tried to log in with the old password. Change the login on the "
                + "computer, or set the password again."));
    }
}
