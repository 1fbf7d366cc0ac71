/*
 * Another app shares two text files, registered with Host.media(), through the share sheet, which
 * lists the nearby peers. Tapping one peer must deliver both files whole to that peer's folder
 * only. The panel must then show its sent state.
 */
package com.hihonor.android.elnedor.ui;

import static com.hihonor.android.elnedor.ui.ThirdShare.file;
import static com.hihonor.android.elnedor.ui.ThirdShare.open;
import static com.hihonor.android.elnedor.ui.ThirdShare.share;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import host.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The share sheet: another app shares two files, the panel sends them to the nearby device tapped. */
@RunWith(RobolectricTestRunner.class)
public class ThirdShareActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void twoFilesGoWholeToTheTappedPeerOnly() throws Exception {
        File laptop = folder.newFolder("laptop");
        File phone = folder.newFolder("phone");
        Host.nearby().addPeer("Laptop", 3, "pc-01", laptop);
        Host.nearby().addPeer("Phone", 1, "ph-02", phone);
        // The files go in as URIs from Host.media() rather than Uri.fromFile;
        // ThirdShareRefusalTest shows a file URI from the temporary folder being refused.
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(Host.media().add(file(folder.getRoot(), "a.txt", "first".getBytes(StandardCharsets.UTF_8))));
        uris.add(Host.media().add(file(folder.getRoot(), "b.txt", "second".getBytes(StandardCharsets.UTF_8))));
        // open starts the sheet and clicks through the first-time switch and consent, so the panel
        // lists peers when it returns.
        open(share(Intent.ACTION_SEND_MULTIPLE, "text/plain").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        List<String> screen = Host.screen();
        assertTrue(screen.contains("  2 items ready to share"));
        assertTrue(screen.contains("  Laptop") && screen.contains("  Phone"));

        assertTrue(Host.click("Laptop"));
        Host.run(2000);
        // Each file read back as UTF-8 must match what was written, so both arrive whole and under
        // their own names.
        assertEquals("first", new String(Files.readAllBytes(new File(laptop, "a.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("second", new String(Files.readAllBytes(new File(laptop, "b.txt").toPath()), StandardCharsets.UTF_8));
        // The phone's folder stays empty: only the tapped peer receives.
        assertEquals(0, phone.list().length);
        assertTrue(Host.screen().contains("  Sent"));
    }
}
