/*
 * Toggles the touch-share switch on its settings screen and reads the stored global setting back.
 * Off stores -1, makes the touch call return false, and keeps the settings screen on top. On
 * stores 1 and lets the same touch open the send screen.
 */
package com.hihonor.android.talrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;

import com.hihonor.android.talrorel.animation.ui.OneTouchSendActivity;
import com.hihonor.android.talrorel.ui.OneTouchSettingsActivity;

import host.Host;

import org.junit.Test;

/** The settings switch is stored by the touch service, which sends no touch while it is off. */
public class OneTouchSwitchTest extends TouchTestBase {
    @Test
    public void switchTurnedOffIsStoredAndTouchesAreNotSentUntilItIsOnAgain() throws Exception {
        Host.startActivity(new Intent().setComponent(
                new ComponentName(Host.app(), OneTouchSettingsActivity.class.getName())));
        // The [on] and [off] markers in the screen text show the switch state; setUp stored 1, so
        // this first click turns it off.
        assertTrue(Host.screen().contains("  [on] Touch share"));
        assertTrue(Host.click("Touch share"));
        Host.run(500);
        assertEquals(-1, Settings.Global.getInt(Host.app().getContentResolver(), "one_touch_share_setting_state"));
        assertTrue(Host.screen().contains("  [off] Touch share"));

        // Binding happens after the switch is off, because touch sends through the binder this
        // sets up. The refused touch is therefore the service's doing, not a missing binding.
        bindTaskService();
        assertFalse(touch(2, String.format(SEND, 2), null, device("pad-01", "Tablet", 2)));
        Host.run(500);
        assertTrue(Host.top() instanceof OneTouchSettingsActivity);

        assertTrue(Host.click("Touch share"));
        Host.run(500);
        assertEquals(1, Settings.Global.getInt(Host.app().getContentResolver(), "one_touch_share_setting_state"));
        assertTrue(touch(2, String.format(SEND, 2), null, device("pad-01", "Tablet", 2)));
        Host.run(500);
        assertTrue(Host.top() instanceof OneTouchSendActivity);
    }
}
