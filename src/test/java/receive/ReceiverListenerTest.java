/*
 * Runs a whole receive through ReceiveService against a simulated nearby peer. A laptop offers a
 * photo and a note, which are accepted, hidden to a notification, saved and shared again; a second
 * offer is then declined. Each step clicks a screen label, runs the host, and checks the screen,
 * the saved files, the outgoing chooser intent or the log.
 */
package receive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.hihonor.android.elnedor.common.ShareUtils;
import com.hihonor.android.elnedor.service.ReceiveService;

import host.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class ReceiverListenerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void acceptedFilesArriveWholeWithTheSummaryAndASecondOfferDeclinedSavesNothing() throws Exception {
        File laptop = folder.newFolder("laptop");
        byte[] photo = new byte[150000];
        // A fixed seed keeps the 150000 photo bytes the same on every run, and the saved copy is
        // compared to them byte for byte.
        new Random(1).nextBytes(photo);
        Files.write(new File(laptop, "photo.jpg").toPath(), photo);
        Files.write(new File(laptop, "notes.txt").toPath(), "meeting notes\n".getBytes());
        Host.nearby().addPeer("Laptop", 3, "pc-01", laptop);
        Host.nearby().setRate(50);
        Host.nearby().offer("pc-01", "photo.jpg", "notes.txt");
        Host.bindService(new Intent("com.hihonor.instantshare.action.START_HONORSHARE_SERVICE")
                .setComponent(new ComponentName(Host.app(), ReceiveService.class.getName())));
        Host.run(1000);
        // The prompt sums both files, 150000 plus 14 bytes of notes, shown as 150 kB.
        assertTrue(Host.screen().toString(), Host.screen().contains("  Laptop wants to share 2 files (150 kB)"));

        assertTrue(Host.click("Receive"));
        Host.run(1000);
        // One second after accepting at the rate set above, the transfer is expected to be partway
        // done; the rest arrives during the later 3 s run.
        assertTrue(Host.screen().toString(), Host.screen().contains("  43%"));
        assertTrue(Host.click("Hide"));
        Host.run(300);
        assertTrue(Host.screen().toString(), Host.screen().contains("notification: Receiving 2 files from Laptop | null"));
        Host.run(3000);
        File saved = new File(ShareUtils.getFileSavedDir());
        assertArrayEquals(photo, Files.readAllBytes(new File(saved, "photo.jpg").toPath()));
        assertEquals("meeting notes\n", new String(Files.readAllBytes(new File(saved, "notes.txt").toPath())));
        assertTrue(Host.screen().toString(), Host.screen().contains("notification: 2 files received | null"));

        assertTrue(Host.click("Share again"));
        Host.run(500);
        // "Share again" sends a chooser as the last intent leaving the app; the send intent inside
        // it carries both saved files as EXTRA_STREAM.
        Intent chooser = Host.outside().get(Host.outside().size() - 1);
        List<Uri> shared = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
                .getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, shared.size());
        assertTrue(shared.get(0).getPath().endsWith("/HONOR Share/photo.jpg"));

        Host.nearby().offer("pc-01", "notes.txt");
        Host.run(1000);
        assertTrue(Host.click("Decline"));
        Host.run(1000);
        // Declining the second offer of notes.txt leaves the save folder with only the two files
        // from the first transfer.
        assertEquals(2, saved.list().length);
        assertTrue(Host.log().contains("I/NearbyService: offer from Laptop rejected"));
    }
}
