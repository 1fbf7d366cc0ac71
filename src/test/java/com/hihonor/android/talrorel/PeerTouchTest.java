/*
 * A peer touches with files to offer. The receive screen opens, the peer offers the two files from
 * its folder, and the test keeps trying the Receive button until the preview accepts. It then
 * expects a success state and both files unchanged in the receive folder on external storage.
 */
package com.hihonor.android.talrorel;

import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.hihonor.android.talrorel.animation.ui.OneTouchReceiveActivity;

import host.Host;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** A peer's touch offering files: the receive screen, the files saved. */
public class PeerTouchTest extends TouchTestBase {
    @Test
    public void peersTouchOfferingFilesShowsTheReceiveScreenAndSavesThem() throws Exception {
        File phone = folder.newFolder("phone");
        Files.copy(photo.toPath(), new File(phone, "photo.jpg").toPath());
        Files.copy(notes.toPath(), new File(phone, "notes.txt").toPath());
        Host.nearby().addPeer("Phone", 1, "ph-02", phone);
        bindTaskService();

        touch(2, "{touchId:5,hasShareIntent:false,remoteHasIntent:true,kitBizId:1}", null, device("ph-02", "Phone", 2));
        Host.run(500);
        assertTrue(Host.top() instanceof OneTouchReceiveActivity);
        Host.nearby().offer("ph-02", "photo.jpg", "notes.txt");
        boolean accepted = false; // a peer outside the phone's account: the user accepts on the preview
        List<String> preview = null;
        // Up to 20 tries half a second apart, 10 s in all. The loop stops at the first click that
        // finds Receive, and preview keeps the screen from that try.
        for (int i = 0; i < 20 && !accepted; i++) {
            Host.run(500);
            preview = Host.screen();
            accepted = Host.click("Receive");
        }
        // 200 kB is the 200,000-byte photo plus the 17-byte notes, 200,017 bytes in all.
        assertTrue(String.valueOf(preview), accepted && preview.contains("  2 files (200 kB)"));
        runUntil("2 {\"touchId\":5,\"state\":2,\"errCode\":0}");
        File received = new File(Environment.getExternalStorageDirectory(), "HONOR Share");
        assertSameFile(photo, new File(received, "photo.jpg"));
        assertSameFile(notes, new File(received, "notes.txt"));
    }
}
