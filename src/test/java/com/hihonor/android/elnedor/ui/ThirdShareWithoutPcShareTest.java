/*
 * Starts the share activity with a plain-text send intent carrying a two-line memo, walks through
 * the consent buttons, picks the one nearby peer, and checks that the peer's folder holds the memo
 * byte for byte and that the screen reports it sent. The temporary folder holds both the source
 * file and the peer's receiving folder, so each run starts empty.
 */
package com.hihonor.android.elnedor.ui;

import static com.hihonor.android.elnedor.ui.ThirdShare.file;
import static org.junit.Assert.assertArrayEquals;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The share sheet on a phone without PC share: once the consent turns sharing on, the panel lists the devices. */
@RunWith(RobolectricTestRunner.class)
public class ThirdShareWithoutPcShareTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void afterTheConsentThePanelListsTheDeviceAndSendsToIt() throws Exception {
        File studio = folder.newFolder("studio");
        Host.nearby().addPeer("Studio", 3, "pc-77", studio);
        byte[] memo = "memo line 1\nmemo line 2\n".getBytes(StandardCharsets.UTF_8);
        Host.startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Host.media().add(file(folder.getRoot(), "memo.txt", memo)))
                .setComponent(new ComponentName(Host.app(), ThirdShareActivity.class.getName())));
        Host.run(2000);
        // The three buttons must appear in this order, and each click gets 2 s before the next is
        // looked for. The step text is the assertion message, so a failure names the missing
        // button.
        for (String step : new String[] {"Turn on sharing", "Agree", "OK"}) {
            assertTrue(step, Host.click(step));
            Host.run(2000);
        }

        assertTrue(Host.click("Studio"));
        Host.run(2000);
        // The received file keeps the name memo.txt given when the memo was added to the media
        // store. readAllBytes throws if the file never arrived.
        assertArrayEquals(memo, Files.readAllBytes(new File(studio, "memo.txt").toPath()));
        assertTrue(Host.screen().contains("  Sent"));
    }
}
