/*
 * Receives an app package from a nearby peer through the bound ReceiveService. Accepting the offer
 * must bring up JumpToAppInstallActivity, which sends a view intent to the package installer for
 * the saved copy.
 */
package com.hihonor.android.elnedor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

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
public class JumpToAppInstallActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aReceivedAppOpensTheInstallPage() throws Exception {
        File phone = folder.newFolder("phone");
        // The 30000 zero bytes appear in the offer as "30.00 kB", so the size is shown in units of
        // 1000 bytes (30000 / 1000 = 30.00), not 1024.
        Files.write(new File(phone, "Notes.apk").toPath(), new byte[30000]);
        Host.prop("msc.config.optb", "156");
        Host.nearby().addPeer("Phone", 1, "ph-02", phone);
        Host.nearby().offer("ph-02", "Notes.apk");
        // Binding with the start action is what begins the receive; if the offer prompt is
        // missing, the screen dump serves as the failure message.
        Host.bindService(new Intent("com.hihonor.instantshare.action.START_HONORSHARE_SERVICE")
                .setComponent(new ComponentName(Host.app(), ReceiveService.class.getName())));
        Host.run(1000);
        assertTrue(Host.screen().toString(), Host.screen().contains("  Phone wants to share the app Notes.apk (30.00 kB)"));

        Host.click("Receive");
        Host.run(1000);
        assertTrue(Host.top() instanceof JumpToAppInstallActivity);
        // The last outgoing intent is taken because others may be sent during the receive. It must
        // be ACTION_VIEW to the installer, with the archive type and a path ending in the
        // received-files folder and the file name.
        Intent install = Host.outside().get(Host.outside().size() - 1);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("com.android.packageinstaller", install.getPackage());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("/HONOR Share/Notes.apk"));
    }
}
