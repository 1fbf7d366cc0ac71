/*
 * Shares the text "hello" with EXTRA_TEXT and no stream, then taps the laptop. Exactly one file
 * must arrive in the laptop's folder, holding those bytes in UTF-8.
 */
package com.hihonor.android.elnedor.ui;

import static com.hihonor.android.elnedor.ui.ThirdShare.open;
import static com.hihonor.android.elnedor.ui.ThirdShare.share;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

/** The share sheet: shared text goes to the tapped device. */
@RunWith(RobolectricTestRunner.class)
public class ThirdShareTextTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void sharedTextArrivesAsAFile() throws Exception {
        File laptop = folder.newFolder("laptop");
        Host.nearby().addPeer("Laptop", 3, "pc-01", laptop);
        open(share(Intent.ACTION_SEND, "text/plain").putExtra(Intent.EXTRA_TEXT, "hello"));
        assertTrue(Host.click("Laptop"));
        Host.run(2000);
        // Only the count and content are checked, not the name, since the shared text carries no
        // file name of its own.
        File[] arrived = laptop.listFiles();
        assertEquals(1, arrived.length);
        assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(arrived[0].toPath()));
    }
}
