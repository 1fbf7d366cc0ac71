/*
 * Exercises the touch-share SDK (TalroRel and its ShareDelegate) against TalroRelService in one
 * process. setUp turns on both the device property and the global switch, and single tests turn
 * one off to see the refusal. The return codes checked are 0 for success, -2 for an unsupported
 * device, -3 for the switch off, -5 for a repeated activate or deactivate, -6 for empty data or a
 * foreign context, and -7 for sharing before activation. The service's activePackage shows whether
 * an activation actually bound.
 */
package talrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.provider.Settings;

import com.hihonor.systemserver.talrorel.TalroRelService;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The share SDK that third-party apps use to share by touch through the system's one-touch service. */
@RunWith(RobolectricTestRunner.class)
public class TalroRelTest {
    /**
     * Records each state change as "type state" and ignores received data; the full flow asserts
     * that none arrive.
     */
    private static class Events implements ShareCallback {
        final List<String> states = new ArrayList<>();

        @Override
        public void onStateChanged(int type, int state, String deviceInfo) {
            states.add(type + " " + state);
        }

        @Override
        public void onDataReceived(int type, String content) {
        }
    }

    private final Events events = new Events();

    @Before
    public void setUp() {
        Host.system();
        // Activation needs both this property and the global switch set to 1.
        Host.prop("msc.super_device.one_touch", "1");
        Settings.Global.putInt(Host.app().getContentResolver(), "one_touch_share_setting_state", 1);
    }

    private static void awaitActivation(String packageName) {
        // activate binds from a thread of its own; the connection then arrives on the main looper.
        Host.run(100);
        assertEquals(packageName, TalroRelService.instance().activePackage());
    }

    @Test
    public void appSharesTextThroughTheOneTouchService() throws InterruptedException {
        TalroRel sdk = TalroRel.getInstance();
        assertTrue(sdk.isSupported());
        assertEquals(0, sdk.activate(Host.app(), 1, events));
        awaitActivation(Host.app().getPackageName());
        // Once bound, the service holds the app's package as the active one.
        assertEquals(Host.app().getPackageName(), TalroRelService.instance().activePackage());

        TalroRel.ShareData data = new TalroRel.ShareData();
        data.setText("see you at eight");
        assertEquals(0, sdk.share(data));
        // Text is shared as type 0, which the service logs together with the sender's package.
        assertTrue(Host.log().contains("I/TalroRelService: share from " + Host.app().getPackageName()
                + ": type 0, text see you at eight"));

        assertEquals(0, sdk.deactivate(Host.app()));
        // Deactivation clears the service's active package at once, without any Host.run.
        assertNull(TalroRelService.instance().activePackage());
        assertTrue(events.states.isEmpty());
        sdk.release();
    }

    @Test
    public void emptyDataIsRefusedBeforeActivationIsChecked() {
        // This delegate was never activated. Empty data gives -6 before activation is checked,
        // while data with text gets as far as the activation check and gives -7.
        ShareDelegate sdk = new ShareDelegate();
        assertEquals(-6, sdk.share(new TalroRel.ShareData()));
        TalroRel.ShareData data = new TalroRel.ShareData();
        data.setText("hello");
        assertEquals(-7, sdk.share(data));
    }

    @Test
    public void activationNeedsTheDeviceAndTheSwitch() {
        Settings.Global.putInt(Host.app().getContentResolver(), "one_touch_share_setting_state", 0);
        // The property is still "1", so the refusal with -3 comes from the switch alone.
        assertEquals(-3, new ShareDelegate().activate(Host.app(), 1, events));

        Host.prop("msc.super_device.one_touch", "0");
        ShareDelegate unsupported = new ShareDelegate();
        assertFalse(unsupported.isSupported());
        // The switch is still 0 here, yet the code is -2, so device support is checked before the
        // switch.
        assertEquals(-2, unsupported.activate(Host.app(), 1, events));
        assertNull(TalroRelService.instance().activePackage());
    }

    @Test
    public void onlyTheActivatingContextDeactivatesAndTwiceIsRefused() throws InterruptedException {
        ShareDelegate sdk = new ShareDelegate();
        assertEquals(0, sdk.activate(Host.app(), 1, events));
        // A second activate is refused even before the first binding has arrived.
        assertEquals(-5, sdk.activate(Host.app(), 1, events));
        awaitActivation(Host.app().getPackageName());

        // A wrapper around the same application is a different context, so it is refused with -6
        // and the activation stays in place.
        assertEquals(-6, sdk.deactivate(new ContextWrapper(Host.app())));
        assertEquals(Host.app().getPackageName(), TalroRelService.instance().activePackage());
        assertEquals(0, sdk.deactivate(Host.app()));
        // After a successful deactivate, a second one is refused with -5.
        assertEquals(-5, sdk.deactivate(Host.app()));
        sdk.release();
    }
}
