/*
 * Runs a timed send of a 4,000,000-byte video from the phone to the tablet with the capsule
 * property set to 2. Part way through, progress must appear as a notification line carrying
 * capsule_progress_ with a value from 1 to 99, where the plain send test sees a window line
 * instead. After the run, the tablet's copy must be byte-equal to the source.
 */
package app.filetrans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import host.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileCirculationCapsuleTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void onAPhoneWithTheCapsuleTheSendsProgressShowsThere() throws Exception {
        Host.prop("msc.dynamic_display.capsule_support", "2");
        File video = FileCirculationSendTest.file(folder, "video.mp4", 4_000_000);
        File tablet = folder.newFolder("tablet");
        FileCirculationSendTest.phoneWithTablet(video, FileCirculationSendTest.file(folder, "notes.txt", 14));
        Host.dataBus().addDevice("node-2", tablet, false);
        // At 524,288 bytes a second the 4,000,000 bytes need about 7.6 s. At 3 s roughly 1.5 MB,
        // near 39%, has crossed, which lies inside the 1 to 99 range the pattern accepts.
        Host.dataBus().setRate(512 * 1024); // the video takes 8 s across

        assertTrue(Host.dcc("201,udid-1,Phone,udid-2,Pad"));
        Host.run(3000); // part way across
        assertTrue(Host.screen().stream().anyMatch(line -> line.startsWith("notification:")
                && line.matches(".*capsule_progress_[1-9][0-9]?\".*")));
        Host.run(9000);
        assertTrue(FileCirculationSendTest.logged("code=21 msg={\"progress\":100}"));
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(new File(tablet, "video.mp4").toPath()));
    }
}
