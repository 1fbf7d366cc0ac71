/*
 * Starts each helper dialog activity directly with the extras its caller would send. It then
 * checks what the dialog shows, what its buttons do, and what ends up in preferences, the log or
 * intents sent out of the app. A received file is opened through ReceiverNotificationActivity with
 * the open-directory action. That either hands an app package to the installer or, when the file
 * manager's system path is listed in the scan property, offers to restore it.
 */
package com.hihonor.android.elnedor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import app.brand.BrandComUtils;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The helper dialogs, each started with the intent its caller sends. */
@RunWith(RobolectricTestRunner.class)
public class HelperDialogsTest {
    /**
     * Builds an explicit intent for an activity of this app; FLAG_ACTIVITY_NEW_TASK is added
     * because the intents are started from the application context rather than from an activity.
     */
    private static Intent intent(Class<?> activity) {
        return new Intent().setComponent(new ComponentName(Host.app(), activity.getName()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Sends the action a received-file notification uses, with session id "s1", the given path and
     * file type 1. It then lets the host run so the resulting activity or outgoing intent is in
     * place before the caller asserts.
     */
    private static void openReceived(String path) {
        Host.startActivity(intent(ReceiverNotificationActivity.class)
                .setAction("com.hihonor.instantshare.action.open_directory")
                .putExtra("session_id", "s1").putExtra("file_path", path).putExtra("file_type", 1));
        Host.run(1000);
    }

    @Test
    public void switchChannelTipShowsWhileTheTransferSwitchesAndGoesWhenItEnds() {
        // OpType 0 is the case that shows the tip text.
        Host.startActivity(intent(SwitchChannelTipsActivity.class).putExtra("OpType", 0));
        assertTrue(Host.screen().contains("  The transfer moved to another connection to keep going."));
        // The transfer ends: the same activity is told to remove the tip.
        Host.app().startActivity(intent(SwitchChannelTipsActivity.class).putExtra("OpType", 1));
        Host.run(1000);
        // Sending OpType 1 to the same activity must close it, leaving no activity in the screen
        // listing.
        assertTrue(Host.screen().contains("activity: none"));
    }

    @Test
    public void switchChannelTipDontShowAgainIsKept() {
        Host.startActivity(intent(SwitchChannelTipsActivity.class).putExtra("OpType", 0));
        // Ticking the box before "Got it" is what stores the choice; the flag read back through
        // BrandComUtils must then be false.
        assertTrue(Host.click("Don't show again"));
        assertTrue(Host.click("Got it"));
        Host.run(1000);
        assertTrue(Host.screen().contains("activity: none"));
        assertFalse(BrandComUtils.getShouldShowSwitchChannelDialog(Host.app()));
    }

    @Test
    public void switchChannelTipWithoutAnOperationClosesAtOnce() {
        // With no OpType extra at all, the activity closes on its own and the show-tip flag stays
        // true.
        Host.startActivity(intent(SwitchChannelTipsActivity.class));
        Host.run(100);
        assertTrue(Host.screen().contains("activity: none"));
        assertTrue(BrandComUtils.getShouldShowSwitchChannelDialog(Host.app()));
    }

    @Test
    public void crossBrandTipsPlaysItsAnimationAndDetailsOpensTheHelpPage() {
        Host.startActivity(intent(CrossBrandTipsActivity.class));
        assertTrue(Host.screen().contains("  Share with phones of other brands"));
        // This error line is logged when the animation asset cannot be read, so its absence shows
        // the asset loaded.
        assertFalse(Host.log().contains("E/ElneDor: CrossBrandTipsActivity:playLottieAnimationFromAssets IOException."));
        assertTrue(Host.click("Details"));
        Host.run(1000);
        assertTrue(Host.screen().contains("activity: " + FindMoreActivity.class.getName()));
    }

    @Test
    public void aReceivedAppOpensInTheInstaller() throws Exception {
        Host.prop("msc.config.optb", "156");
        File apk = new File(Environment.getExternalStorageDirectory(), "Download/app.apk");
        apk.getParentFile().mkdirs();
        // Only the two bytes 'P' and 'K' are written, so that a file exists at the path; the
        // checks below look at the outgoing intent's package and type, not at the content.
        Files.write(apk.toPath(), new byte[] {'P', 'K'});
        openReceived(apk.getPath());
        // Exactly one intent leaves the app: the request addressed to the package installer with
        // the package-archive type.
        assertEquals(1, Host.outside().size());
        Intent install = Host.outside().get(0);
        assertEquals("com.android.packageinstaller", install.getPackage());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void withTheFileManagerRemovedCancelRestoresNothing() {
        // Listing the file manager's system path in this property is the case the restore dialog
        // handles; the path opened does not exist, yet the restore dialog is still expected.
        Host.prop("ro.config.scan_install_list", "/system/app/HwFileManager");
        openReceived("/nowhere/app.apk");
        assertTrue(Host.screen().contains("activity: " + RestoreAppDialogActivity.class.getName()));
        assertTrue(Host.click("Cancel"));
        Host.run(1000);
        assertTrue(Host.screen().contains("activity: none"));
        // Cancel must not reach the restore call, so its success line is absent from the log and
        // no intent leaves the app.
        assertFalse(Host.log().toString().contains("restore app isSucceed"));
        assertTrue(Host.outside().isEmpty());
    }

    @Test
    public void restoreAsksThePackageManagerToRestoreTheFileManager() {
        Host.prop("ro.config.scan_install_list", "/system/app/HwFileManager");
        openReceived("/nowhere/app.apk");
        assertTrue(Host.click("Restore"));
        Host.run(1000);
        assertTrue(Host.screen().contains("activity: none"));
        // Restore must leave the success line in the log once the host has run.
        assertTrue(Host.log().toString().contains("restore app isSucceed"));
    }

    @Test
    public void aFailedReceiveTellsWhyAndOkCloses() {
        // The code in acceptErrorCode selects the text the dialog shows; for this code the
        // storage-space sentence is expected, and OK closes the activity.
        Host.startActivity(intent(FailResultActivity.class).putExtra("acceptErrorCode", -2012));
        assertTrue(Host.screen().contains("  Not enough storage space. Free up space and try again."));
        assertTrue(Host.click("OK"));
        Host.run(100);
        assertTrue(Host.screen().contains("activity: none"));
    }
}
