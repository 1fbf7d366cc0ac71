package com.hihonor.android.elnedor.ui;

import static com.hihonor.android.elnedor.ui.ThirdShare.file;
import static com.hihonor.android.elnedor.ui.ThirdShare.open;
import static com.hihonor.android.elnedor.ui.ThirdShare.share;
import static com.hihonor.android.elnedor.ui.ThirdShare.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import host.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Random;

/** The share sheet: a larger send shows its progress in the panel and the floating window, and is cancelled. */
@RunWith(RobolectricTestRunner.class)
public class ThirdShareCancelTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aSendCancelledHalfWayLeavesNoFileAndThePanelSaysSo() throws Exception {
        File laptop = folder.newFolder("laptop");
        Host.nearby().addPeer("Laptop", 3, "pc-01", laptop);
        Host.nearby().setRate(128);
        byte[] data = new byte[1024 * 1024];
        new Random(1).nextBytes(data);
        open(share(Intent.ACTION_SEND, "application/octet-stream")
                .putExtra(Intent.EXTRA_STREAM, Host.media().add(file(folder.getRoot(), "big.bin", data))));

        assertTrue(Host.click("Laptop"));
        Host.run(4000);
        // Half way at the link's pace (128 KB/s): the floating window, up after 3 s of sending, shows the progress.
        assertTrue(Host.screen().stream().anyMatch(line -> line.matches("window: \\[[1-9][0-9]?%]")));
        assertTrue(Host.click("Laptop"));
        Host.run(2000);
        assertTrue(Host.screen().contains("  Canceled"));
        assertFalse(shows("window:"));
        assertEquals(0, laptop.list().length);
    }
}
