/*
 * Checks that ReceiveService shows an incoming offer only when bound with the sharing action. A
 * bind with the UI action leaves the offer unshown. A later bind with the plain action brings up
 * the prompt for the offer already made.
 */
package com.hihonor.android.elnedor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import host.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ReceiveServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Binds ReceiveService with the given action, then runs for a second so it can set up.
     */
    private void bind(String action) {
        Host.bindService(new Intent(action).setComponent(new ComponentName(Host.app(), ReceiveService.class.getName())));
        Host.run(1000);
    }

    @Test
    public void onlyABindForSharingRegistersTheReceiverThatGetsTheOffer() throws Exception {
        File laptop = folder.newFolder("laptop");
        Files.write(new File(laptop, "notes.txt").toPath(), "notes".getBytes());
        // A peer with a single five-byte file that it can offer.
        Host.nearby().addPeer("Laptop", 3, "pc-01", laptop);
        bind("com.hihonor.instantshare.action.START_HONORSHARE_SERVICE_UI");
        Host.nearby().offer("pc-01", "notes.txt");
        Host.run(1000);
        assertEquals("activity: none", Host.screen().get(0));

        bind("com.hihonor.instantshare.action.START_HONORSHARE_SERVICE");
        // 5 B is the length of "notes"; no new offer was made after this bind.
        assertTrue(Host.screen().toString(), Host.screen().contains("  Laptop wants to share 1 file (5 B)"));
    }
}
