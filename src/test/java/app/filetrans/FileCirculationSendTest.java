/*
 * Holds the shared fixture for the file-circulation tests and the basic send case. phoneWithTablet
 * adds device-manager entries for the local phone, an online tablet and an offline laptop,
 * registers two files as shown by the gallery, starts the widget service and issues the 203
 * command. It leaves time for each step on the host clock. The test then adds the tablet to the
 * data bus with its own folder and sends with command 201 at a fixed rate. It checks the window's
 * percentage mid-transfer and compares both received files byte for byte with the sources.
 */
package app.filetrans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import com.hihonor.android.elnedor.service.WidgetService;
import com.hihonor.iconnect.DeviceManagerService;

import host.CollectCenter;
import host.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class FileCirculationSendTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The share service runs on a phone with super-device support, a tablet in reach, a laptop away; the gallery shows two files. */
    static void phoneWithTablet(File video, File notes, String... settings) {
        Host.prop("msc.super_device.capability_level", "1");
        DeviceManagerService.setting("device", "node-1=udid-1,Phone,MyPhone");
        DeviceManagerService.setting("device", "node-2=udid-2,Pad,Tablet,COAP_ONLINE");
        DeviceManagerService.setting("device", "node-3=udid-3,PC,Laptop"); // known, but offline
        // The local node's physicalConnectType is 0 for every test that uses this fixture.
        DeviceManagerService.setting("devprop", "node-1/DccFileCirculation/physicalConnectType=0");
        // Each extra setting is split on spaces into kind and value. "devprop
        // node-4/DccFileCirculation/switch=2" becomes kind devprop and value
        // node-4/DccFileCirculation/switch=2, and any text after a second space is dropped.
        for (String setting : settings) {
            DeviceManagerService.setting(setting.split(" ")[0], setting.split(" ")[1]);
        }
        CollectCenter.shown("com.example.gallery", ".PhotoActivity", Arrays.asList(video.getPath(), notes.getPath()));
        Host.startService(new Intent("com.hihonor.instantshare.action.START_HONORSHARE_SERVICE_UI")
                .setComponent(new ComponentName(Host.app(), WidgetService.class.getName())));
        // Two seconds let the service start before the command is issued. Callers such as the
        // preview test expect the 203 reply to be in the log once this returns.
        Host.run(2000);
        assertTrue(Host.dcc("203,udid-1,Phone,udid-2,Pad,com.example.gallery,.PhotoActivity"));
        Host.run(1000);
    }

    /**
     * Content is random but seeded with the size, so every run writes the same bytes and two files
     * of equal size get identical content.
     */
    static File file(TemporaryFolder folder, String name, int size) throws Exception {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        File file = folder.newFile(name);
        Files.write(file.toPath(), data);
        return file;
    }

    /**
     * A substring match over every log line so far, so a matching line from earlier in the same
     * test also satisfies it.
     */
    static boolean logged(String text) {
        return Host.log().stream().anyMatch(line -> line.contains(text));
    }

    @Test
    public void theControlCenterSendsTheFilesInFrontToTheTablet() throws Exception {
        File video = file(folder, "video.mp4", 4_000_000);
        File notes = file(folder, "notes.txt", 14);
        File tablet = folder.newFolder("tablet");
        phoneWithTablet(video, notes);
        Host.dataBus().addDevice("node-2", tablet, false);
        Host.dataBus().setRate(512 * 1024); // the video takes 8 s across

        assertTrue(Host.dcc("201,udid-1,Phone,udid-2,Pad"));
        Host.run(3000); // part way across: the floating window's ring follows the transfer
        // A window line with a percentage from 1% to 99% shows a transfer that has started but not
        // finished.
        assertTrue(Host.screen().stream().anyMatch(line -> line.startsWith("window:") && line.matches(".*\\[[1-9][0-9]?%].*")));
        Host.run(9000);
        assertTrue(logged("code=21 msg={\"progress\":100}"));
        // Both files arrive under their own names in the tablet's folder.
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(new File(tablet, "video.mp4").toPath()));
        assertArrayEquals(Files.readAllBytes(notes.toPath()), Files.readAllBytes(new File(tablet, "notes.txt").toPath()));
        assertTrue(logged("DccFileCirculation: success"));
    }
}
