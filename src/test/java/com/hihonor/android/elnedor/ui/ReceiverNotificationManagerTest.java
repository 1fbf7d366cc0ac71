/*
 * A peer offers two files and cancels part way through. With the receive screen hidden, the test
 * checks the progress notification while receiving. After the cancel, no partial file may stay and
 * the notification must change to a failure for both files.
 */
package com.hihonor.android.elnedor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ReceiverNotificationManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void anOfferThePeerCancelsHalfWayLeavesNoPartialFileAndEndsTheProgressNotification() throws Exception {
        File laptop = folder.newFolder("laptop");
        Files.write(new File(laptop, "photo.jpg").toPath(), new byte[150000]);
        Files.write(new File(laptop, "notes.txt").toPath(), "notes".getBytes());
        Host.nearby().addPeer("Laptop", 3, "pc-01", laptop);
        Host.nearby().setRate(50);
        // cancelAfter 100000 falls inside the 150000-byte photo, which is offered first, so the
        // cancel comes part way through the first file.
        Host.nearby().cancelAfter("pc-01", 100000);
        Host.nearby().offer("pc-01", "photo.jpg", "notes.txt");
        Host.bindService(new Intent("com.hihonor.instantshare.action.START_HONORSHARE_SERVICE")
                .setComponent(new ComponentName(Host.app(), ReceiveService.class.getName())));
        Host.run(1000);
        Host.click("Receive");
        Host.run(500);
        Host.click("Hide");
        Host.run(200);
        // While the copy runs, the notification counts both offered files and names the peer.
        assertTrue(Host.screen().toString(), Host.screen().contains("notification: Receiving 2 files from Laptop | null"));

        Host.run(2000);
        // After the cancel, nothing is left in the save folder, not even the part of the photo
        // already written.
        assertEquals(0, new File(ShareUtils.getFileSavedDir()).list().length);
        assertFalse(Host.screen().toString(), Host.screen().toString().contains("Receiving 2 files"));
        // The progress notification must be gone and replaced by one that counts both offered
        // files as failed.
        assertTrue(Host.screen().toString(), Host.screen().contains("notification: 2 files failed | null"));
    }
}
