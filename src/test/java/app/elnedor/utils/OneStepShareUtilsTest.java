/*
 * Checks that a file inside the app's file-circulation cache directory gets a content URI from the
 * one-step share provider, with the file name as its last segment. A missing file, a null path or
 * a file in the plain cache directory gets null. isApkFile matches a final .apk suffix in any case
 * and returns false for null.
 */
package app.elnedor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class OneStepShareUtilsTest {
    @Test
    public void fileOfTheAppGetsAContentUriOfTheProvider() throws Exception {
        Host.system();
        File dir = new File(app.file.FileUtils.getFileCirculationDirPath(Host.app(), ".filecirculation.cache/"));
        File file = new File(dir, "thumb.jpg");
        // The file has to exist on disk, since a missing path gets null, as the next test shows.
        Files.write(file.toPath(), new byte[] {1});

        Uri uri = OneStepShareUtils.getUriForFile(file.getPath());

        assertEquals("content", uri.getScheme());
        assertEquals("com.hihonor.android.instantshare.onestep.provider", uri.getAuthority());
        assertEquals("thumb.jpg", uri.getLastPathSegment());
    }

    @Test
    public void missingOrUncoveredFilesGetNoUri() throws Exception {
        Host.system();
        assertNull(OneStepShareUtils.getUriForFile("/no/such/file.jpg"));
        assertNull(OneStepShareUtils.getUriForFile(null));
        File cached = new File(Host.app().getCacheDir(), "private.txt");
        Files.write(cached.toPath(), new byte[] {1});
        // This file exists but lies outside the directories the provider covers, so no URI is
        // made.
        assertNull(OneStepShareUtils.getUriForFile(cached.getPath()));
    }

    @Test
    public void apkIsKnownByTypeOrName() {
        assertEquals(true, OneStepShareUtils.isApkFile("/sdcard/Download/Game.APK"));
        // The .apk must be the final suffix; game.apk.txt does not count.
        assertEquals(false, OneStepShareUtils.isApkFile("/sdcard/Download/game.apk.txt"));
        assertEquals(false, OneStepShareUtils.isApkFile(null));
    }
}
