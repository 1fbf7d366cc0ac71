/*
 * Checks what the one-touch help page and the first-use guide show when each is started by an
 * explicit intent. The help page lists both the phone-to-phone and the phone-to-computer entries.
 * The guide shows only the page its "type" extra selects. A type it does not know makes it finish,
 * so nothing is left on top.
 */
package com.hihonor.android.talrorel.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The one-touch help page and the first-use guide the share panel starts. */
@RunWith(RobolectricTestRunner.class)
public class OneTouchHelpActivityTest {
    /**
     * Builds an explicit intent that names the activity by class inside the test app, so no intent
     * resolution is involved.
     */
    private static Intent intent(Class<?> activity) {
        return new Intent().setComponent(new ComponentName(Host.app(), activity.getName()));
    }

    @Test
    public void helpShowsTheThreeWaysToTouchWithTheNfcWordFilledIn() {
        Host.startActivity(intent(OneTouchHelpActivity.class));
        Host.run(100);
        List<String> screen = Host.screen();
        assertTrue(screen.contains("  Touch phone to phone"));
        assertTrue(screen.contains("  Turn on NFC, then touch the back of the phone to the other device."));
        assertTrue(screen.contains("  Touch phone to computer"));
    }

    @Test
    public void firstUseGuideShowsOnlyThePageOfItsType() {
        Host.startActivity(intent(FirstUseGuideActivity.class).putExtra("type", 3));
        Host.run(100);
        List<String> screen = Host.screen();
        assertTrue(screen.contains("  Touch phone to computer"));
        assertFalse(screen.contains("  Touch phone to phone"));
    }

    @Test
    public void firstUseGuideOfAnUnknownTypeClosesAtOnce() {
        // Type 7 selects no guide page, so the activity is expected to close and Host.top()
        // returns null.
        Host.startActivity(intent(FirstUseGuideActivity.class).putExtra("type", 7));
        Host.run(100);
        assertNull(Host.top());
    }
}
