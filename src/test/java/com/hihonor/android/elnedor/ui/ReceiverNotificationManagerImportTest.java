/*
 * Receives a photo on a slow link and hides the receive screen, which moves progress to a
 * notification. It then drives the receive's callback into the import phase by hand and checks
 * that Cancel on that notification asks whether to stop importing.
 */
package com.hihonor.android.elnedor.ui;

import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import com.hihonor.android.elnedor.service.ReceiveService;
import com.hihonor.nearbysdk.DTCP.ITransmitCallback;

import host.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The import's progress notification; a class of its own, as the app receives once in a process. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverNotificationManagerImportTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void cancelOnAnImportsProgressNotificationAsksWhetherToStopImporting() throws Exception {
        File laptop = folder.newFolder("laptop");
        Files.write(new File(laptop, "photo.jpg").toPath(), new byte[150000]);
        Host.nearby().addPeer("Laptop", 3, "pc-01", laptop);
        Host.nearby().setRate(50);
        Host.nearby().offer("pc-01", "photo.jpg");
        Host.bindService(new Intent("com.hihonor.instantshare.action.START_HONORSHARE_SERVICE")
                .setComponent(new ComponentName(Host.app(), ReceiveService.class.getName())));
        Host.run(1000);
        Host.click("Receive");
        Host.run(500);
        // Hide moves the receive to the background, so the Cancel clicked later is the one on the
        // progress notification.
        Host.click("Hide");
        Host.run(200);
        // The nearby service imports what it receives and reports that on the receive's callback (the stand-in does not).
        ITransmitCallback callback = ReflectionHelpers.getField(
                ReflectionHelpers.<List<?>>getField(Host.nearby(), "transfers").get(0), "callback");
        // The callback is read from the first recorded transfer through reflection. Calling import
        // start followed by progress 100 is what puts the notification into its import state
        // before Cancel is clicked.
        callback.onImportStarted();
        callback.onImportProgress(100);

        assertTrue(Host.click("Cancel"));
        Host.run(500);
        // In the import state, Cancel asks about stopping the import instead of ending the receive
        // at once.
        assertTrue(Host.screen().toString(), Host.screen().contains("  Stop importing the received files?"));
    }
}
