/*
 * Reuses the static open and scan helpers of the share-page test to press Refresh and expects a
 * new non-null code. A phone then joins with the old code, and the test expects a
 * connection-failed toast and no Disconnect button.
 */
package com.hihonor.android.elnedor.ui.hnsync.iosshare;

import static com.hihonor.android.elnedor.ui.hnsync.iosshare.IosShareActivityTest.open;
import static com.hihonor.android.elnedor.ui.hnsync.iosshare.IosShareActivityTest.scan;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Refresh on the iPhone share page; its own process, as the page's singletons keep the last run's hotspot. */
@RunWith(RobolectricTestRunner.class)
public class IosShareRefreshTest {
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
        // Toasts appear in the screen list with the toast: prefix, so the failure is read like any
        // other line.
        assertTrue(screen.contains("toast: Connection failed."));
        assertFalse(screen.contains("  Disconnect"));
    }
}
