/*
 * Queues a phone's link request and binds the widget service so the receiving capsule shows, then
 * presses Cancel. The capsule goes away and the link manager reports no connection through
 * isConnectedWithIos.
 */
package app.link;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import com.hihonor.android.elnedor.service.WidgetService;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Declining an iPhone's link; its own process, as the link's singletons keep the last run's link. */
@RunWith(RobolectricTestRunner.class)
public class IosLinkDeclineTest {
    @Test
    public void decliningTheLinkRemovesTheCapsuleAndDoesNotConnect() {
        Host.nearby().askLink("Toms-iPhone");
        Host.bindService(new Intent("com.hihonor.instantshare.action.START_HONORSHARE_SERVICE_UI")
                .setComponent(new ComponentName(Host.app(), WidgetService.class.getName())));
        Host.run(2000);
        assertTrue(Host.screen().contains("  Receiving files from Toms-iPhone"));

        assertTrue(Host.click("Cancel"));
        Host.run(2000);
        assertFalse(Host.screen().contains("  Receiving files from Toms-iPhone"));
        // Checked on the manager itself as well as on screen, so a link made without a visible
        // capsule would still fail the test.
        assertFalse(LinkWithIosManager.getInstance().isConnectedWithIos());
    }
}
