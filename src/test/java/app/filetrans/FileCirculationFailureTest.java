/*
 * Sends from the phone first to a known but offline laptop, then to a tablet put on the data bus
 * in its busy form. It checks the logged failure lines, the busy toast and that nothing lands in
 * the tablet's folder.
 */
package app.filetrans;

import static org.junit.Assert.assertTrue;

import host.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileCirculationFailureTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aSendToAnOfflineOrBusyDeviceFailsAndTheBusyOneIsNoticed() throws Exception {
        File tablet = folder.newFolder("tablet");
        FileCirculationSendTest.phoneWithTablet(FileCirculationSendTest.file(folder, "photo.jpg", 700_000),
                FileCirculationSendTest.file(folder, "notes.txt", 14));

        assertTrue(Host.dcc("201,udid-1,Phone,udid-3,PC")); // no other device on the bus yet
        Host.run(1500);
        // The send to the offline target is logged as failing with 400003 within 1.5 s.
        assertTrue(FileCirculationSendTest.logged("DccFileCirculation: fail 400003"));

        // The third argument true gives the device whose send ends in the busy toast below.
        Host.dataBus().addDevice("node-2", tablet, true);

        assertTrue(Host.dcc("201,udid-1,Phone,udid-2,Pad"));
        Host.run(1500);
        // The failure line uses the full-width colon U+FF1A before the stage number, so the match
        // needs that exact character, not an ASCII colon.
        assertTrue(FileCirculationSendTest.logged("DccFileCirculation: fail 0  error at stage\uff1a3"));
        assertTrue(Host.screen().contains(
                "toast: The other device is busy with another WLAN connection. Try again later."));
        // The tablet's folder stays empty, so no partial file was written.
        assertTrue(tablet.list().length == 0);
    }
}
