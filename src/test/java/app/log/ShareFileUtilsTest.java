/*
 * Checks a helper that saves text to app files, reads it back, exposes a saved file through a
 * content provider and deletes temporary share files by name.
 */
package app.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.core.content.FileProvider;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ShareFileUtilsTest {
    @Test
    public void sharedTextFileIsWrittenSharedAndCleanedUp() {
        Host.system();
        // The saved text holds a line break that the read below expects to be gone, so the round
        // trip drops line breaks.
        File link = ShareFileUtils.saveTextToFile(Host.app(), "otShare_tmp_link.txt", "https://a.example\n/b");
        File other = ShareFileUtils.saveTextToFile(Host.app(), "keep.txt", "x");

        assertEquals("https://a.example/b", ShareFileUtils.readTextFromFile(link));
        // The provider maps the file's folder to the path segment shared, so the URI ends in
        // shared and the file name.
        assertEquals("content://com.hihonor.android.instantshare.onestep.provider/shared/otShare_tmp_link.txt",
                FileProvider.getUriForFile(Host.app(), "com.hihonor.android.instantshare.onestep.provider", link)
                        .toString());

        // Cleanup is selective: the link file goes and keep.txt stays.
        ShareFileUtils.deleteTempShareFiles(Host.app());
        assertFalse(link.exists());
        assertTrue(other.exists());
    }

    @Test
    public void savingAgainReplacesTheFile() {
        Host.system();
        // The shorter second save must leave no tail of the longer first text behind.
        ShareFileUtils.saveTextToFile(Host.app(), "note.txt", "first, longer text");
        File file = ShareFileUtils.saveTextToFile(Host.app(), "note.txt", "second");
        assertEquals("second", ShareFileUtils.readTextFromFile(file));
        // A file that does not exist reads as null rather than throwing.
        assertEquals(null, ShareFileUtils.readTextFromFile(new File(file.getParent(), "missing.txt")));
    }
}
