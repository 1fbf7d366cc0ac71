package com.hihonor.android.talrorel;

import static org.junit.Assert.assertTrue;

import com.hihonor.android.talrorel.animation.ui.SendWithoutPreviewActivity;

import host.Host;

import org.junit.Test;

import java.io.File;

/** An NFC touch picks the screens without preview. */
public class NfcTouchTest extends TouchTestBase {
    @Test
    public void nfcTouchSendsThroughTheScreenWithoutPreview() throws Exception {
        File tablet = folder.newFolder("tablet");
        Host.nearby().addPeer("Tablet", 1, "pad-01", tablet);
        bindTaskService();

        touch(1, "{touchId:3,triggerType:1,hasShareIntent:true,kitBizId:1}", null, null);
        Host.run(500);
        assertTrue(Host.top() instanceof SendWithoutPreviewActivity);
        // The data comes while the device is still looked for, and is sent once it is found.
        touch(3, "{}", files(photo, notes), null);
        Host.run(500);
        touch(2, String.format(SEND, 3), null, device("pad-01", "Tablet", 1));
        runUntil("2 {\"touchId\":3,\"state\":2,\"errCode\":0}");
        assertSameFile(photo, new File(tablet, "photo.jpg"));
        assertSameFile(notes, new File(tablet, "notes.txt"));
    }
}
