/*
 * Installs the warehub package, binds the task service and sends a doll touch carrying app data,
 * then waits for touch 25 to reach state 2. It then checks the last intent sent outside the app:
 * that intent names the warehub MainActivity and carries the bundle's "biz" value as APP_DATA.
 */
package onetouch.share;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;

import com.hihonor.android.talrorel.TouchTestBase;

import host.Host;

import org.junit.Test;

/** A doll touch: its app opens at the effect's drop, with the doll's data, and the task is started. */
public class DollTouchTest extends TouchTestBase {
    @Test
    public void dollTouchOpensItsAppAtTheDrop() throws Exception {
        Host.installed("com.hihonor.hnsmartwarehub");
        bindTaskService();
        Bundle app = new Bundle();
        app.putString("app", "01");
        app.putString("biz", "bear-07");

        touch(1, "{touchId:25,triggerType:0,hasShareIntent:false,privateBizId:doll,kitBizId:2}", null, app);
        runUntil("2 {\"touchId\":25,\"state\":2,\"errCode\":0}");
        Intent main = Host.outside().get(Host.outside().size() - 1);
        assertEquals("com.hihonor.hnsmartwarehub.view.MainActivity", main.getComponent().getClassName());
        assertEquals("bear-07", main.getStringExtra("APP_DATA"));
    }
}
