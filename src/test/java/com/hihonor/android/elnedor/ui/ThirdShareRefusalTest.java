/*
 * Covers two cases where the sheet has nothing to send to. With no peer added, the panel keeps
 * searching. A file URI from the temporary folder is refused with a toast, and the sheet closes.
 */
package com.hihonor.android.elnedor.ui;

import static com.hihonor.android.elnedor.ui.ThirdShare.file;
import static com.hihonor.android.elnedor.ui.ThirdShare.open;
import static com.hihonor.android.elnedor.ui.ThirdShare.share;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import host.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The share sheet with nothing to reach: no device in range, or a file the sheet's check refuses. */
@RunWith(RobolectricTestRunner.class)
public class ThirdShareRefusalTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void withNoPeerInRangeThePanelKeepsLooking() throws Exception {
        // No addPeer call is made, so after open the panel can only show its searching texts.
        open(share(Intent.ACTION_SEND, "text/plain")
                .putExtra(Intent.EXTRA_STREAM, Host.media().add(file(folder.getRoot(), "a.txt", new byte[] {1}))));
        List<String> screen = Host.screen();
        assertTrue(screen.toString(), screen.contains("  Looking for nearby devices…") && screen.contains("  Looking…"));
    }

    @Test
    public void aFileOutsideTheSharedStorageIsRefused() throws Exception {
        // The sheet is started without open, so no switch or consent is clicked; it is expected to
        // refuse and close by itself.
        Host.startActivity(share(Intent.ACTION_SEND, "text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file(folder.getRoot(), "private.txt", new byte[] {1}))));
        Host.run(2000);
        assertTrue(Host.screen().contains("toast: This file can't be shared."));
        // A null top activity means the sheet closed after the toast.
        assertNull(Host.top());
    }
}
