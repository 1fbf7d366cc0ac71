/*
 * Checks data reports by finding the first host-log line for an event id and looking for JSON
 * fields in it. The share report turns the transfer info into fields, with the size as a string,
 * and adds the app's package name. The switch report marks no account as signed in on a fresh
 * host.
 */
package app.elnedor.utils;

import static org.junit.Assert.assertTrue;

import app.filetrans.TransferFilesInfo;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataReportTest {
    private static String event(String id) {
        // Returns an empty string when no line matches, so the assertions fail with an empty
        // message instead of a null pointer.
        return Host.log().stream().filter(l -> l.startsWith("I/HiView: " + id + " ")).findFirst().orElse("");
    }

    @Test
    public void shareResultIsReportedWithTheAppInfo() {
        Host.system();
        TransferFilesInfo info = new TransferFilesInfo();
        info.setFileNum(3);
        info.setTotalSize(2048);
        info.setSummaryType(1);

        DataReport.reportShareWithMagicRingResult(2, 1, 0, info, 1500);

        String line = event("991910101");
        assertTrue(line, line.contains("\"transferResult\":0"));
        assertTrue(line, line.contains("\"fileSize\":\"2048\""));
        assertTrue(line, line.contains("\"PNAMEID\":\"com.hihonor.android.instantshare\""));
    }

    @Test
    public void switchReportSaysNoAccountIsSignedIn() {
        Host.system();
        DataReport.reportSwitch(1);
        String line = event("991910001");
        assertTrue(line, line.contains("\"isAccountLoggedIn\":0"));
    }
}
