package com.hihonor.android.talrorel;

import host.Host;

import org.junit.Test;

/** A touch where neither side has anything to share ends the task at once. */
public class BothReceiversTouchTest extends TouchTestBase {
    @Test
    public void touchWhereNeitherSideSharesEndsTheTask() throws Exception {
        Host.nearby().addPeer("Phone", 1, "ph-02", folder.newFolder("phone"));
        bindTaskService();

        touch(2, "{touchId:9,hasShareIntent:false,remoteHasIntent:false,kitBizId:1}", null, device("ph-02", "Phone", 2));
        runUntil("2 {\"touchId\":9,\"state\":1,\"errCode\":-1000001}");
    }
}
