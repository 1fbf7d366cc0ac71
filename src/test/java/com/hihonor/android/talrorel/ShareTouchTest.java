package com.hihonor.android.talrorel;

import static org.junit.Assert.assertTrue;

import com.hihonor.android.talrorel.animation.ui.OneTouchSendActivity;

import host.Host;

import org.junit.Test;

import java.io.File;

/** A share touch with two files and one peer in range: the send screen, both files whole in the peer's folder, the capsule, done. */
public class ShareTouchTest extends TouchTestBase {
    @Test
    public void shareTouchSendsBothFilesWholeToThePeerInRange() throws Exception {
        File tablet = folder.newFolder("tablet");
        Host.nearby().addPeer("Tablet", 1, "pad-01", tablet);
        bindTaskService();

        assertTrue(touch(2, String.format(SEND, 1), null, device("pad-01", "Tablet", 2)));
        Host.run(1000);
        assertTrue(Host.top() instanceof OneTouchSendActivity);
        assertTrue(states().contains("3 {\"touchId\":1,\"remoteDevType\":1}"));

        touch(3, "{}", files(photo, notes), null);
        runUntil("2 {\"touchId\":1,\"state\":2,\"errCode\":0}");
        assertSameFile(photo, new File(tablet, "photo.jpg"));
        assertSameFile(notes, new File(tablet, "notes.txt"));
        assertTrue(notifications().contains("Sent   2 files to Tablet"));
    }
}
