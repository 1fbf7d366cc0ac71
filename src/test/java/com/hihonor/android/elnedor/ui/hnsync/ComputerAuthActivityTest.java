/*
 * Opens the computer-login screen with computer sharing on. It checks that a six-character
 * password cannot be saved and a nine-character one can, and that the saved password is both what
 * the daemon holds and what a computer can log in with.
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
public class ComputerAuthActivityTest {
    @Test
    public void aNewPasswordReachesTheDaemonAndATooShortOneIsRefused() {
        PcShare.on();
        Host.startActivity(new Intent().setComponent(new ComponentName(Host.app(), ComputerAuthActivity.class.getName())));
        Host.run(1000);

        assertTrue(Host.type("short1"));
        // The save is expected to be refused here, so this click returns false.
        assertFalse(Host.click("Save"));
        assertTrue(Host.type("newpass99"));
        assertTrue(Host.click("Save"));
        Host.run(2000);
        assertEquals("newpass99", Host.hnsync().getPassword());
        assertTrue(Host.pc("login,192.168.3.20," + Host.hnsync().getUserName() + ",newpass99"));
    }
}
