/*
 * Leaves the share page through the home menu item twice. After 30 s away and reopening, the code
 * is unchanged. After the second leave, 30 s more finds no activity on top, and 31 s after that a
 * join with the saved code no longer connects.
 */
package com.hihonor.android.elnedor.ui.hnsync.iosshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Leaving the iPhone share page; its own process, as the page's singletons keep the last run's hotspot. */
@RunWith(RobolectricTestRunner.class)
public class IosShareLeaveTest {
    private void open() {
        Host.startActivity(new Intent().setComponent(new ComponentName(Host.app(), IosShareActivity.class.getName())));
        Host.run(2000);
    }

    private void scan(String iphone, String code) {
        Host.nearby().joinHotspot(iphone, code);
        Host.run(2000);
    }

    @Test
    public void comingBackWithinAMinuteShowsTheSameCodeAndLeavingClosesTheHotspotAfterAMinute() {
        open();
        String code = Host.qrCode();
        assertTrue(Host.top().onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Host.run(30000);
        open();
        assertEquals(code, Host.qrCode());

        assertTrue(Host.top().onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Host.run(30000);
        assertNull(Host.top());
        // 30 s plus 31 s puts the join 61 s after the second leave, just past the one-minute mark
        // the test name gives. The earlier 30 s absence stayed within it.
        Host.run(31000);
        scan("Toms-iPhone", code);
        assertFalse(Host.screen().contains("  Connected to Toms-iPhone"));
    }
}
