/*
 * Opens the install-tip activity, which is expected to show only a dialog. Its Finish button must
 * finish the activity and leave nothing on top, and cancelling the dialog any other way must
 * finish it too.
 */
package com.hihonor.android.elnedor.ui.hnsync.iosshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IosInstallTipsActivityTest {
    @Test
    public void showsInstallTipAndFinishClosesIt() {
        Activity activity = Host.startActivity(new Intent().setComponent(
                new ComponentName(Host.app(), IosInstallTipsActivity.class.getName())));
        Host.run(100);
        List<String> screen = Host.screen();
        // The dialog is what is on top, as the first screen line names it.
        assertEquals("dialog:", screen.get(0));
        assertTrue(screen.contains("  Install the receiving app on the iPhone"));
        assertTrue(screen.contains("  Finish"));

        assertTrue(Host.click("Finish"));
        assertTrue(activity.isFinishing());
        assertNull(Host.top());
    }

    @Test
    public void dismissingTheDialogOtherwiseAlsoFinishes() {
        Activity activity = Host.startActivity(new Intent().setComponent(
                new ComponentName(Host.app(), IosInstallTipsActivity.class.getName())));
        // cancel() goes around the Finish button, so finishing here has to come from the dialog's
        // cancel or dismiss handling, since a cancelled dialog is also dismissed.
        ShadowDialog.getLatestDialog().cancel();
        Host.run(100);
        assertTrue(activity.isFinishing());
    }
}
