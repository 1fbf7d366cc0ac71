/*
 * Checks that receiving an offer larger than the free storage fails before any copy. After
 * Receive, FailResultActivity comes up with the no-space message and the save folder stays empty.
 * OK then closes the activity.
 */
package com.hihonor.android.elnedor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import com.hihonor.android.elnedor.common.ShareUtils;
import com.hihonor.android.elnedor.service.ReceiveService;

import host.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class FailResultActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void anOfferTooBigForTheStorageShowsTheNoSpaceDialog() throws Exception {
        File laptop = folder.newFolder("laptop");
        try (RandomAccessFile movie = new RandomAccessFile(new File(laptop, "movie.mkv"), "rw")) {
            // 1L << 30 is 1 073 741 824 bytes, so the file is 1 GiB larger than the usable space
            // on the folder's volume.
            movie.setLength(laptop.getUsableSpace() + (1L << 30)); // sparse: takes no room itself
        }
        Host.nearby().addPeer("Laptop", 3, "pc-01", laptop);
        Host.nearby().setRate(1); // a copy that did start would stop after its first chunk
        // The offer is queued before ReceiveService is bound, as in ReceiveServiceTest.
        Host.nearby().offer("pc-01", "movie.mkv");
        Host.bindService(new Intent("com.hihonor.instantshare.action.START_HONORSHARE_SERVICE")
                .setComponent(new ComponentName(Host.app(), ReceiveService.class.getName())));
        Host.run(1000);
        Host.click("Receive");
        Host.run(1000);
        assertTrue(Host.top() instanceof FailResultActivity);
        assertTrue(Host.screen().toString(),
                Host.screen().contains("  Not enough storage space. Free up space and try again."));
        // Nothing was written to the save folder, so the space check came before the copy.
        assertEquals(0, new File(ShareUtils.getFileSavedDir()).list().length);

        Host.click("OK");
        Host.run(500);
        // OK finishes the activity, leaving none on top.
        assertEquals(null, Host.top());
    }
}
