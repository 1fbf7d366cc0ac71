package onetouch.share;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.hihonor.android.talrorel.TouchTestBase;

import org.junit.Test;

/** A printer touch: the light effect's drop starts the print app through the touch service, with the app data. */
public class TalroRelManagerTest extends TouchTestBase {
    @Test
    public void printerTouchStartsThePrintAppThroughTheCallbackAtTheDrop() throws Exception {
        bindTaskService();
        Bundle app = new Bundle();
        app.putString("app", "01");
        app.putString("biz", "A4");

        touch(1, "{touchId:24,triggerType:0,hasShareIntent:true,privateBizId:printer,kitBizId:4}", null, app);
        runUntil("2 {\"touchId\":24,\"state\":2,\"errCode\":0}");
        assertTrue(states().toString(),
                states().contains("3 {\"touchId\":24,\"remoteDevType\":3,\"extraStr\":\"{\\\"app\\\":\\\"01\\\",\\\"APP_DATA\\\":\\\"A4\\\"}\"}"));
    }
}
