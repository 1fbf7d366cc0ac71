/*
 * With capsule support on, sends a 3,000,000-byte file to a peer on a slow link. No notification
 * may show while the sheet is in front. After the foreground switches to the system chooser, a
 * capsule notification must appear for the running send.
 */
package com.hihonor.android.elnedor.ui;

import static com.hihonor.android.elnedor.ui.ThirdShare.file;
import static com.hihonor.android.elnedor.ui.ThirdShare.open;
import static com.hihonor.android.elnedor.ui.ThirdShare.share;
import static com.hihonor.android.elnedor.ui.ThirdShare.shows;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import com.hihonor.android.app.ActivityManagerEx;

import host.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The share sheet's send on a phone with the capsule: the share service's activity notifier hears of the switch. */
@RunWith(RobolectricTestRunner.class)
public class ThirdShareCapsuleTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aSwitchToTheChooserNotOnTopShowsTheCapsuleOfTheRunningSend() throws Exception {
        // The capsule property is set before the sheet opens.
        Host.prop("msc.dynamic_display.capsule_support", "1");
        Host.nearby().addPeer("Laptop", 3, "pc-01", folder.newFolder("laptop"));
        Host.nearby().setRate(128);
        open(share(Intent.ACTION_SEND, "application/octet-stream").putExtra(Intent.EXTRA_STREAM,
                Host.media().add(file(folder.getRoot(), "big.bin", new byte[3_000_000]))));
        assertTrue(Host.click("Laptop"));
        Host.run(2000);
        assertFalse(Host.screen().toString(), shows("notification:"));

        // switchTo is called with false, the case the test name describes as the chooser not being
        // on top.
        ActivityManagerEx.switchTo(new ComponentName("com.hihonor.android.internal.app", ".ChooserActivity"), false);
        Host.run(2000);
        assertTrue(Host.screen().toString(), shows("notification: null | null | capsule "));
    }
}
