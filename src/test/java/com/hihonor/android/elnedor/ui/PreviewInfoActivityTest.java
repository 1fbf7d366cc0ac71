/*
 * Receives a 150000-byte photo from a peer on a slow link and cancels from the receive screen part
 * way through. The peer must log the cancel, the save folder must be empty and no activity may
 * remain.
 */
package com.hihonor.android.elnedor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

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

@RunWith(RobolectricTestRunner.class)
public class PreviewInfoActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void cancellingWhileReceivingStopsTheCopyKeepsNothingAndClosesWithoutAFailure() throws Exception {
        File laptop = folder.newFolder("laptop");
        Files.write(new File(laptop, "photo.jpg").toPath(), new byte[150000]);
        Host.nearby().addPeer("Laptop", 3, "pc-01", laptop);
        // The slow rate is set so the copy is still running when Cancel is clicked 500 after
        // Receive.
        Host.nearby().setRate(50);
        Host.nearby().offer("pc-01", "photo.jpg");
        Host.bindService(new Intent("com.hihonor.instantshare.action.START_HONORSHARE_SERVICE")
                .setComponent(new ComponentName(Host.app(), ReceiveService.class.getName())));
        Host.run(1000);
        Host.click("Receive");
        Host.run(500);
        assertTrue(Host.click("Cancel"));
        Host.run(3000);
        assertTrue(Host.log().contains("I/NearbyService: offer from Laptop cancelled"));
        // The save directory from ShareUtils must be empty, so the part of the photo already
        // written is removed too.
        assertEquals(0, new File(ShareUtils.getFileSavedDir()).list().length);
        // The screen listing holds only the no-activity line, so neither a failure dialog nor a
        // notification is left.
        assertEquals("activity: none", Host.screen().get(0));
        assertEquals(1, Host.screen().size());
    }
}
