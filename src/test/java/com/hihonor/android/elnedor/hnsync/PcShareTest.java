/*
 * Turns PC share on through PcShare.on() and checks that the daemon serves the app's discovery
 * name, login and single share. It then checks that the notification counts logged-in computers
 * and ignores a failed login, and that it switches to a countdown once the last computer logs out.
 * Finally, Turn off must stop the daemon and remove the notification.
 */
package com.hihonor.android.elnedor.hnsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PcShareTest {
    @Test
    public void theDaemonServesTheLoginTheAppPushedAndTheNotificationCountsTheComputers() {
        PcShare.on();
        HnSyncDaemon daemon = Host.hnsync();
        LinkDirectory2 login = HnSyncUtil.getUserInfo();
        assertTrue(daemon.isRunning());
        assertEquals(HnSyncUtil.getBasicInfo().name, daemon.getDiscoveryName());
        assertEquals(login.getName(), daemon.getUserName());
        assertEquals(login.getPath(), daemon.getPassword());
        assertEquals("Quick access=/data/samba_share", daemon.shares());

        // Host.pc takes a comma-separated command: the action, the client address, then user and
        // password for a login. It returns whether the login or logout was accepted.
        assertTrue(Host.pc("login,192.168.3.20," + login.getName() + "," + login.getPath()));
        Host.run(1000);
        assertEquals(Arrays.asList("activity: none", "notification: PC sharing is on | 1 computer connected",
                "  [Turn off]"), Host.screen());
        assertFalse(Host.pc("login,192.168.3.21," + login.getName() + ",wrongpass"));
        Host.run(1000);
        assertTrue(Host.screen().contains("notification: PC sharing is on | 1 computer connected"));

        assertTrue(Host.pc("logout,192.168.3.20"));
        Host.run(1000);
        // With no computer left, the notification shows the time until sharing turns off.
        assertTrue(Host.screen().get(1), Host.screen().get(1).startsWith("notification: PC sharing turns off in "));
        assertTrue(Host.click("Turn off"));
        Host.run(5000);
        assertFalse(daemon.isRunning());
        assertEquals(Arrays.asList("activity: none"), Host.screen());
    }
}
