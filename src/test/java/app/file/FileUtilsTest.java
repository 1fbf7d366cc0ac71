/*
 * Checks how FileUtils and FileType turn a file URI or a path into a name, size and type. It also
 * checks which inputs give no result: other schemes, a null URI, missing files and names without a
 * usable extension.
 */
package app.file;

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
public class FileUtilsTest {
    @Test
    public void fileUriGivesNameSizeAndTypeOfTheFile() throws Exception {
        Host.system();
        // Five bytes under an upper-case JPG name, so the size must be 5 and the type must be
        // found regardless of case.
        File file = new File(Host.app().getCacheDir(), "Scan.JPG");
        Files.write(file.toPath(), new byte[] {1, 2, 3, 4, 5});

        FileInfo info = FileUtils.parseUri(Uri.fromFile(file), Host.app());

        assertEquals("Scan.JPG", info.getFileName());
        assertEquals(5, info.getFileSize());
        assertEquals(FileType.JPEG, info.getFileType());
        assertEquals(5, FileUtils.getFileSize(Uri.parse(file.getPath()), Host.app()));
        assertEquals(5, FileUtils.getFileSize(Uri.fromFile(file), Host.app()));
    }

    @Test
    public void otherSchemesAndMissingArgumentsGiveNoInfo() {
        assertNull(FileUtils.parseUri(Uri.parse("https://example.com/a.pdf"), Host.app()));
        assertNull(FileUtils.parseUri(null, Host.app()));
        // A missing file reports size 0 rather than throwing.
        assertEquals(0, FileUtils.getFileSize(Uri.parse("/no/such/file.txt"), Host.app()));
    }

    @Test
    public void fileNameIsTakenAfterTheLastSeparator() {
        assertEquals("a.txt", FileUtils.getFileNameByPath("/sdcard/Download/a.txt"));
        // Forward and back slashes both count as separators. A name with neither comes back whole,
        // while a path ending in a separator and a null path both give the empty string.
        assertEquals("doc.pdf", FileUtils.getFileNameByPath("C:\\Users\\me\\doc.pdf"));
        assertEquals("plain", FileUtils.getFileNameByPath("plain"));
        assertEquals("", FileUtils.getFileNameByPath("/sdcard/dir/"));
        assertEquals("", FileUtils.getFileNameByPath(null));
    }

    @Test
    public void typeComesFromTheLastExtensionIgnoringCase() {
        // HEIF maps to HEIC. report.v2.pdf shows that only the last dot counts, so archive.tar.gz
        // is read as gz and has no type.
        assertEquals(FileType.HEIC, FileType.fromFileName("IMG_1.HEIF"));
        assertEquals(FileType.PDF, FileType.fromFileName("report.v2.pdf"));
        assertNull(FileType.fromFileName("archive.tar.gz"));
        assertNull(FileType.fromFileName("README"));
        // No extension, or an empty one after a trailing dot, yields no MIME type.
        assertNull(FileUtils.getMimeType("no_extension"));
        assertNull(FileUtils.getMimeType("ends.with."));
    }
}
