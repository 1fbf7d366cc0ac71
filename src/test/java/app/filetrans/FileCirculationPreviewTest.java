/*
 * Covers the preview and print commands of file circulation. The phone gets a second phone,
 * node-4, with its circulation switch and version properties set, and the print assistant package
 * is installed. Command 202 to that phone logs a thumbnail reply, while the same command to a
 * printer target opens the print preview with the gallery's files. The second test sends 203 for
 * an app the collect center has no files for and expects code 22 with a null message.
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
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileCirculationPreviewTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theFilesInFrontArePreviewedForAPhoneAndOpenThePrintPreviewForAPrinter() throws Exception {
        File photo = FileCirculationSendTest.file(folder, "photo.jpg", 700_000);
        File receipt = FileCirculationSendTest.file(folder, "receipt.jpg", 300_000);
        Host.installed("com.hihonor.printassistant");
        // Extra settings are given as kind then value and applied after the standard devices. The
        // fileNum 2 line checked next comes from the 203 command that phoneWithTablet issues.
        FileCirculationSendTest.phoneWithTablet(photo, receipt, "device node-4=udid-4,Phone,Friend,COAP_ONLINE",
                "devprop node-4/DccFileCirculation/switch=2", "devprop node-4/DccFileCirculation/version=2.0");
        assertTrue(FileCirculationSendTest.logged("code=21 msg={\"fileNum\":2}"));

        assertTrue(Host.dcc("202,udid-1,Phone,udid-4,Phone,com.example.gallery,.PhotoActivity"));
        Host.run(500);
        assertTrue(FileCirculationSendTest.logged("code=21 msg={\"fileNum\":2,\"thumbnail\":"));
        // The reported size is the sum of both files, 700,000 + 300,000 = 1,000,000, sent as a
        // string.
        assertTrue(FileCirculationSendTest.logged("\"fileSize\":\"1000000\",\"isValidPath\":true}"));

        assertTrue(Host.dcc("202,udid-1,Phone,printer-1,Printer,com.example.gallery,.PhotoActivity"));
        Host.run(500);
        assertTrue(FileCirculationSendTest.logged("I/Host: opens another app: Intent { act=com.hihonor.print.acton.PREVIEW2"));
        assertTrue(FileCirculationSendTest.logged("cmp=com.hihonor.printassistant/com.hihonor.print.ui.preview.PrintPreviewActivity"));
        // Both paths reach the print assistant in the order the gallery shows them.
        assertTrue(FileCirculationSendTest.logged("filePathList=[" + photo + ", " + receipt + "]"));
        assertTrue(FileCirculationSendTest.logged("DccFileCirculation: success"));
    }

    @Test
    public void anAppWhoseFilesTheCollectCenterDoesNotKnowGetsNone() throws Exception {
        FileCirculationSendTest.phoneWithTablet(FileCirculationSendTest.file(folder, "a.jpg", 10),
                FileCirculationSendTest.file(folder, "b.jpg", 10));
        assertTrue(Host.dcc("203,udid-1,Phone,udid-2,Pad,com.example.notes,.EditorActivity"));
        Host.run(500);
        List<String> replies = new ArrayList<>();
        // phoneWithTablet already sent a 203 for the gallery, so only the last operation 203 reply
        // belongs to the notes app.
        Host.log().stream().filter(line -> line.startsWith("I/DccAar: operation 203")).forEach(replies::add);
        assertTrue(replies.get(replies.size() - 1).endsWith("code=22 msg=null"));
    }
}
