/*
 * Lists two printers through a property next to a nearby laptop and turns sharing on through the
 * consent dialog. It then shares a PDF and a photo to the sheet. Tapping a printer must show a
 * printing notification that moves from sending to finished. Both files must then sit unchanged in
 * that printer's spool folder.
 */
package com.hihonor.android.elnedor.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.hihonor.print.manager.HwPrintManagerService;

import host.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Printing from the share panel: another app shares two files while sharing is on and printers are near. */
@RunWith(RobolectricTestRunner.class)
public class ThirdSharePrintTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void thePanelListsThePrintersBesideTheDevicesAndATapPrintsBothFiles() throws Exception {
        // Printer names are separated by commas; each one must appear as a target in the panel
        // beside the laptop.
        Host.prop("print.printers", "Office,Lab");
        Host.nearby().addPeer("Laptop", 3, "pc-01", folder.newFolder("laptop"));
        // The user has turned sharing on.
        Host.startActivity(new Intent().setComponent(
                new ComponentName(Host.app(), PermissionRequestActivity.class.getName())));
        Host.click("Agree");
        Host.run(1000);
        Host.click("OK");

        // Random(5) fills the photo with the same pseudo-random bytes on every run, so a truncated
        // or altered spool copy fails the byte-for-byte check.
        byte[] photo = new byte[60_000];
        new Random(5).nextBytes(photo);
        File report = new File(folder.getRoot(), "report.pdf");
        Files.write(report.toPath(), "%PDF-1.4 report".getBytes());
        File picture = new File(folder.getRoot(), "photo.jpg");
        Files.write(picture.toPath(), photo);
        // The report comes first and the photo second; the spool checks look each file up by name,
        // not by order.
        ArrayList<Uri> uris = new ArrayList<>(List.of(Host.media().add(report), Host.media().add(picture)));
        Host.startActivity(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                .setComponent(new ComponentName(Host.app(), ThirdShareActivity.class.getName())));
        Host.run(3000);
        List<String> screen = Host.screen();
        assertTrue(screen.toString(), screen.containsAll(List.of("  Office", "  Lab", "  Laptop")));

        assertTrue(Host.click("Office"));
        Host.run(500);
        // After 500 the notification shows the sending text, and after a further 2000 it must read
        // finished.
        assertTrue(Host.screen().toString(), Host.screen().contains("notification: Printing | Sending to the printer…"));
        Host.run(2000);
        assertTrue(Host.screen().toString(), Host.screen().contains("notification: Printing | Printing finished"));
        // The print service's spool root holds a folder named after each printer, here "Office",
        // where both shared files must arrive with their own names.
        File spool = new File(HwPrintManagerService.spool(), "Office");
        assertArrayEquals("%PDF-1.4 report".getBytes(), Files.readAllBytes(new File(spool, "report.pdf").toPath()));
        assertArrayEquals(photo, Files.readAllBytes(new File(spool, "photo.jpg").toPath()));
    }
}
