/*
 * Starts an NFC touch and waits 3.5 s before reporting the device, expecting the send to end in an
 * error state. Share data arriving after that leaves the peer's folder empty and raises a Sharing
 * failed notification.
 */
package com.hihonor.android.talrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.Host;

import org.junit.Test;

import java.io.File;

/** Share data later than the sender waits for is dropped. */
public class LateShareDataTest extends TouchTestBase {
    @Test
    public void dataAfterTheThreeSecondWaitIsDroppedAndTheSendFails() throws Exception {
        File tablet = folder.newFolder("tablet");
        Host.nearby().addPeer("Tablet", 1, "pad-01", tablet);
        bindTaskService();

        touch(1, "{touchId:12,triggerType:1,hasShareIntent:true,kitBizId:1}", null, null);
        // 3.5 s is past the three-second wait the test name gives, and neither the device nor the
        // data has arrived yet.
        Host.run(3500);
        touch(2, String.format(SEND, 12), null, device("pad-01", "Tablet", 1));
        runUntil("2 {\"touchId\":12,\"state\":1,\"errCode\":-1200002}");
        touch(3, "{}", files(photo, notes), null);
        Host.run(3000);
        assertEquals(0, tablet.list().length);
        assertTrue(notifications(), notifications().contains("Sharing failed"));
    }
}
