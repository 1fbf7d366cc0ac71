package com.hihonor.android.talrorel;

import static org.junit.Assert.assertTrue;

import app.share.ShareData;

import host.Host;

import org.junit.Test;

/** A share touch with nothing to share: the code's message in the capsule. */
public class NothingToShareTouchTest extends TouchTestBase {
    @Test
    public void shareTouchWithNothingToShareShowsTheNoFileCapsule() throws Exception {
        Host.nearby().addPeer("Tablet", 1, "pad-01", folder.newFolder("tablet"));
        bindTaskService();

        // An NFC touch: the screen without preview stays its 2.75 s, the device is found, then the data comes empty.
        touch(1, "{touchId:11,triggerType:1,hasShareIntent:true,kitBizId:1}", null, null);
        Host.run(3500);
        touch(2, String.format(SEND, 11), null, device("pad-01", "Tablet", 1));
        Host.run(500);
        touch(3, "{}", new ShareData(), null);
        runUntil("2 {\"touchId\":11,\"state\":1,\"errCode\":-1300001}");
        Host.run(1000);
        assertTrue(notifications(), notifications().contains("Nothing on this screen can be shared"));
    }
}
