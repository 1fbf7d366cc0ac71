/*
 * Walks a full link. A phone's request shows the receiving capsule, and OK connects and sets the
 * manager's state to CONNECT_SUCCESS. Clicking the connected card opens the share page with the
 * device listed. After that page is finished, Disconnect unlinks, the nearby layer logs it, and
 * the state is left at DISCONNECT.
 */
package app.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import com.hihonor.android.elnedor.service.WidgetService;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinkWithIosManagerTest {
    @Test
    public void anIphonesLinkRequestShowsTheCapsuleAcceptingConnectsTheCardOpensThePageAndItsDisconnectUnlinks() {
        Host.nearby().askLink("Toms-iPhone");
        Host.bindService(new Intent("com.hihonor.instantshare.action.START_HONORSHARE_SERVICE_UI")
                .setComponent(new ComponentName(Host.app(), WidgetService.class.getName())));
        Host.run(2000);
        assertTrue(Host.screen().contains("  Receiving files from Toms-iPhone"));

        assertTrue(Host.click("OK"));
        Host.run(2000);
        assertTrue(Host.screen().contains("  Connected to Toms-iPhone"));
        // The state is read from the manager singleton, so it must agree with the card shown on
        // screen.
        assertEquals(LinkEvent.CONNECT_SUCCESS, LinkWithIosManager.getInstance().getLinkState());

        assertTrue(Host.click("Connected to Toms-iPhone")); // the card opens the share page, connected
        Host.run(2000);
        assertTrue(Host.screen().contains("  Toms-iPhone"));
        // The share page is finished and given a moment, so the following Disconnect click is made
        // with the page gone.
        Host.top().finish();
        Host.run(100);

        assertTrue(Host.click("Disconnect"));
        Host.run(2000);
        assertFalse(Host.screen().contains("  Connected to Toms-iPhone"));
        assertTrue(Host.log().contains("I/NearbyService: Toms-iPhone unlinked"));
        assertEquals(LinkEvent.DISCONNECT, LinkWithIosManager.getInstance().getLinkState());
    }
}
