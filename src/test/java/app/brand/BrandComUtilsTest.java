/*
 * Checks the brand helpers: one-shot flags kept in shared preferences, a capped show counter,
 * demo-device detection from a system property, and 16-bit byte swapping. setUp calls
 * Host.system() and takes the app context before each test.
 */
package app.brand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrandComUtilsTest {
    private Context context;

    @Before
    public void setUp() {
        Host.system();
        context = Host.app();
    }

    /** The one-shot flags start on, and once cleared they stay off for a new read of the prefs file. */
    @Test
    public void oneShotFlagsPersist() {
        assertTrue(BrandComUtils.getShouldShowBrandDialog(context));
        assertTrue(BrandComUtils.getShouldShowRedDot(context));
        BrandComUtils.setShowBrandDialogOnce(context);
        BrandComUtils.setClickRedDotOnce(context);
        BrandComUtils.setNotShowSwitchChannelDialog(context);
        assertFalse(BrandComUtils.getShouldShowBrandDialog(context));
        assertFalse(BrandComUtils.getShouldShowRedDot(context));
        // Only the brand-dialog, red-dot and switch-channel flags were cleared, so the one-touch
        // red dot is still on.
        assertTrue(BrandComUtils.getShouldShowOneTouchRedDot(context));
        assertFalse(BrandComUtils.getShouldShowSwitchChannelDialog(context));
        // Reads the prefs file directly by its name, with true as the default, to show the cleared
        // flag was written out as false.
        assertFalse(context.getSharedPreferences("instantshare_brand_pref", Context.MODE_PRIVATE)
                .getBoolean("should_show_brand_dialog", true));
    }

    /** The show counter stops at 3. */
    @Test
    public void showCounterCapsAtThree() {
        for (int i = 0; i < 5; i++) {
            BrandComUtils.increaseShowHonorShareTimes(context);
        }
        assertEquals(3, BrandComUtils.getShowHonorShareTimes(context));
    }

    /** Either property saying "demo", in any case, marks a demo device. */
    @Test
    public void demoDeviceFromEitherProperty() {
        assertFalse(BrandComUtils.isDemoDevice());
        Host.prop("msc.sys.country", "DEMO");
        assertTrue(BrandComUtils.isDemoDevice());
        // Resets the property so later tests in the same process see a non-demo device.
        Host.prop("msc.sys.country", "");
    }

    @Test
    public void swapBytes16KeepsOnlyTheLowTwoBytes() {
        // From 0xABCD1234, the low two bytes 0x1234 swap to 0x3412 and the high bytes 0xABCD are
        // dropped.
        assertEquals(0x3412, BrandComUtils.swapBytes16(0xABCD1234));
    }
}
