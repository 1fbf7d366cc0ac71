/*
 * Checks PrintHelper against the package manager. Vendor printing is reported as enabled only once
 * the print assistant package is installed. openPreviewWithPaths starts the assistant's preview
 * activity with the device id and path list as extras or, when no activity can take the intent,
 * only logs the failure.
 */
package app.filetrans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PrintHelperTest {
    @Test
    public void previewOfPathsOpensThePrintAssistant() {
        Host.system();
        // Nothing is installed yet, so the check must be false.
        assertFalse(PrintHelper.isVendorPrintEnabled(Host.app()));
        PackageInfo assistant = new PackageInfo();
        assistant.packageName = "com.hihonor.printassistant";
        shadowOf(Host.app().getPackageManager()).installPackage(assistant);
        assertTrue(PrintHelper.isVendorPrintEnabled(Host.app()));

        PrintHelper.openPreviewWithPaths(Host.app(), new ArrayList<>(Arrays.asList("/sdcard/a.pdf")), "printer-1");

        // The intent is read from Robolectric's record of started activities.
        Intent intent = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals("com.hihonor.print.acton.PREVIEW2", intent.getAction());
        assertEquals("com.hihonor.print.ui.preview.PrintPreviewActivity", intent.getComponent().getClassName());
        assertEquals("printer-1", intent.getStringExtra("device_id"));
        assertEquals(Arrays.asList("/sdcard/a.pdf"), intent.getStringArrayListExtra("filePathList"));
    }

    @Test
    public void absentPrintAssistantIsOnlyLogged() {
        Host.system();
        // With activity checks on, Robolectric throws ActivityNotFoundException for an intent that
        // no installed activity resolves. The helper catches it, so no activity is recorded and
        // the log holds the message instead.
        shadowOf(Host.app()).checkActivities(true);

        PrintHelper.openPreviewWithPaths(Host.app(), new ArrayList<>(Arrays.asList("/sdcard/a.pdf")), "printer-1");

        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        assertTrue(Host.log().stream().anyMatch(l -> l.contains("safeStartActivity ActivityNotFoundException")));
    }
}
