/*
 * Checks that, with the capability reported, collapsing the status bar before the iPhone link
 * closes an expanded notification panel.
 */
package app.capability;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hihonor.android.app.StatusBarManagerEx;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinkWithIosUtilTest {
    @Before
    public void setUp() {
        Host.system();
    }

    /** Before the iPhone link starts, a pulled-down notification panel is closed. */
    @Test
    public void collapsesPulledDownPanel() {
        // The panel is expanded first so the collapse has an effect to assert.
        StatusBarManagerEx.expandNotificationsPanel(Host.app());
        assertTrue(LinkWithIosUtil.checkCapability());
        LinkWithIosUtil.collapseStatusBar(Host.app());
        assertFalse(StatusBarManagerEx.isNotificationsPanelExpand(Host.app()));
    }
}
