/*
 * Tracks the local device's DccFileCirculation properties through a timed send. status reads 0
 * before, and 1 while the video crosses, with the tablet's id in connectedDeviceList. It reads 0
 * again, with the id gone, once progress 100 is logged. Each read goes through SuperDeviceManager
 * on a separate thread and blocks until it returns.
 */
package app.filetrans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hihonor.devicemanager.Device;

import app.share.settings.SuperDeviceManager;

import host.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class SuperDeviceStatusTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The local device's file-circulation property, read back from the device manager (off the main thread, as it asks). */
    private static Object status(String property) throws Exception {
        // get() waits for the worker thread, so a failure in the lookup surfaces here as an
        // ExecutionException and fails the test.
        return Executors.newSingleThreadExecutor().submit(() -> {
            Device local = SuperDeviceManager.getInstance().getLocalDevice();
            return local.getProperty("DccFileCirculation", property).getPropertyValue();
        }).get();
    }

    @Test
    public void theFileCirculationStatusIsWrittenWhileSendingAndResetAfter() throws Exception {
        FileCirculationSendTest.phoneWithTablet(FileCirculationSendTest.file(folder, "video.mp4", 4_000_000),
                FileCirculationSendTest.file(folder, "notes.txt", 14));
        Host.dataBus().addDevice("node-2", folder.newFolder("tablet"), false);
        Host.dataBus().setRate(512 * 1024); // the video takes 8 s across
        assertEquals(0, status("status"));

        assertTrue(Host.dcc("201,udid-1,Phone,udid-2,Pad"));
        Host.run(3000); // part way across
        // At 3 s into the roughly 7.6 s transfer, the send is still running.
        assertEquals(1, status("status"));
        assertTrue(String.valueOf(status("connectedDeviceList")).contains("udid-2"));
        Host.run(9000);
        assertTrue(FileCirculationSendTest.logged("code=21 msg={\"progress\":100}"));
        assertEquals(0, status("status"));
        // The tablet's id must be gone from the list, not only the status back to 0.
        assertTrue(!String.valueOf(status("connectedDeviceList")).contains("udid-2"));
    }
}
