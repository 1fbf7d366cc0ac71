package onetouch.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import app.log.TalroRelThread;
import app.onetouch2.OneTouchInstance;

import com.hihonor.android.talrorel.animation.ui.OneTouchSendActivity;

import host.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** A printer touch plays the send animation of the printer business; the task ends by itself after 6 s. */
@RunWith(RobolectricTestRunner.class)
public class TalroRelManagerTest {
    @Before
    public void forgetScreensOfEarlierTests() {
        // The command bus is a static singleton that outlives each test's Application.
        OneTouchInstance.getInstance().setShareResultCallback(null);
    }

    @Test
    public void printerTouchShowsTheSendScreenAndTimesOut() throws Exception {
        Host.system();
        Bundle bundle = new Bundle();
        bundle.putString("app", "01");
        JSONObject printer = new JSONObject().put("privateBizId", "printer").put("kitBizId", 4);

        TalroRelManager.getInstance(Host.app()).onNfcTouchEvent(7, 0, true, printer, bundle);
        Host.run(100);
        Activity top = Host.top();
        assertTrue(top instanceof OneTouchSendActivity);
        assertEquals(1004, top.getIntent().getIntExtra("triggerType", -1));
        assertTrue(TalroRelManager.hasTask());

        shadowOf(TalroRelThread.getThreadLooper()).idleFor(Duration.ofMillis(6000));
        assertFalse(TalroRelManager.hasTask());
    }
}
