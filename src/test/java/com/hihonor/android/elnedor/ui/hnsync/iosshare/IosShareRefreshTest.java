package com.hihonor.android.elnedor.ui.hnsync.iosshare;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Refresh on the iPhone share page; its own process, as the page's singletons keep the last run's hotspot. */
@RunWith(RobolectricTestRunner.class)
public class IosShareRefreshTest {
    private Activity open() {
        Activity activity = Host.startActivity(new Intent().setComponent(
                new ComponentName(Host.app(), IosShareActivity.class.getName())));
        Host.run(2000);
        return activity;
    }

    private void scan(String iphone, String code) {
        Host.nearby().joinHotspot(iphone, code);
        Host.run(2000);
    }

    @Test
    public void refreshShowsANewCodeAndTheOldOneNoLongerJoins() {
        open();
        String old = Host.qrCode();
        assertTrue(Host.click("Refresh"));
        Host.run(2000);
        assertNotNull(Host.qrCode());
        assertNotEquals(old, Host.qrCode());

        scan("Toms-iPhone", old);
        List<String> screen = Host.screen();
        assertTrue(screen.contains("toast: Connection failed."));
        assertFalse(screen.contains("  Disconnect"));
    }
}
