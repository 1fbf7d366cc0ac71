/*
 * Links a first phone through the capsule's OK button, then has a second phone ask to link. No
 * receiving capsule appears for it, the nearby layer logs the request as declined, and the first
 * connection stays on screen.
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

/** An iPhone's link request while one is linked; its own process, as the link's singletons keep the last run's link. */
@RunWith(RobolectricTestRunner.class)
public class IosLinkBusyTest {
    @Test
    public void whileLinkedASecondIphoneIsTurnedAway() {
        Host.nearby().askLink("Toms-iPhone");
        // The link request is queued before the widget service is bound, and the pending request
        // shows as a capsule within two seconds of binding.
        Host.bindService(new Intent("com.hihonor.instantshare.action.START_HONORSHARE_SERVICE_UI")
                .setComponent(new ComponentName(Host.app(), WidgetService.class.getName())));
        Host.run(2000);
        // Screen entries start with two spaces and contains compares whole entries, so the spaces
        // are part of the expected text.
        assertTrue(Host.screen().contains("  Receiving files from Toms-iPhone"));

        assertTrue(Host.click("OK"));
        Host.run(2000);
        assertTrue(Host.screen().contains("  Connected to Toms-iPhone"));

        Host.nearby().askLink("Anns-iPhone");
        Host.run(2000);
        assertFalse(Host.screen().contains("  Receiving files from Anns-iPhone"));
        assertTrue(Host.log().contains("I/NearbyService: Anns-iPhone link declined"));
        assertTrue(Host.screen().contains("  Connected to Toms-iPhone"));
    }
}
