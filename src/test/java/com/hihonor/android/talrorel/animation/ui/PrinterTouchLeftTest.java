package com.hihonor.android.talrorel.animation.ui;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.KeyEvent;

import com.hihonor.android.talrorel.TouchTestBase;

import host.Host;

import org.junit.Test;

/** A printer touch whose send screen the user leaves at once, before the command's preview is due: the task ends. */
public class PrinterTouchLeftTest extends TouchTestBase {
    @Test
    public void printerTouchWhoseSendScreenIsLeftAtOnceEndsTheTask() throws Exception {
        bindTaskService();
        Bundle app = new Bundle();
        app.putString("app", "01");
        app.putString("biz", "A4");

        touch(1, "{touchId:27,triggerType:0,hasShareIntent:true,privateBizId:printer,kitBizId:4}", null, app);
        Host.run(200);
        assertTrue(Host.top() instanceof OneTouchSendActivity);
        Host.key(KeyEvent.KEYCODE_BACK); // the preview would show 1 s after the screen opened
        Host.run(2000);
        assertNull(Host.top());
        runUntil("2 {\"touchId\":27,\"state\":3,\"errCode\":0}");
    }
}
