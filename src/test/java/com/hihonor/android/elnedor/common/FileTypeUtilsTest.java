/*
 * Checks file type helpers: the icon chosen for an extension, how an extension is cut from a name,
 * and image or video detection of file URIs.
 */
package com.hihonor.android.elnedor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.hihonor.android.instantshare.R;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileTypeUtilsTest {
    @Test
    public void iconFollowsTheExtensionInAnyCase() {
        assertEquals(R.drawable.hidisk_icon_doc_grid_local,
                FileTypeUtils.getIconResIdByFileType(FileTypeUtils.getFileExtension("Report.DOCX")));
        assertEquals(R.drawable.hidisk_icon_7z_grid_local, FileTypeUtils.getIconResIdByFileType("7z"));
        assertEquals(R.drawable.hidisk_icon_unknown_grid_local, FileTypeUtils.getIconResIdByFileType("qqq"));
        // An unknown extension and null both get the unknown icon.
        assertEquals(R.drawable.hidisk_icon_unknown_grid_local, FileTypeUtils.getIconResIdByFileType(null));
        // Only the text after the last dot counts, and a trailing dot gives an empty extension.
        assertEquals("gz", FileTypeUtils.getFileExtension("a.tar.gz"));
        assertEquals("", FileTypeUtils.getFileExtension("photo."));
    }

    @Test
    public void withoutMimeTypeTheWholePathMustEndInAMediaExtension() {
        Host.system();
        // A file URI carries no type here, so the path decides, and upper-case JPG still counts.
        assertTrue(FileTypeUtils.isImageUri(Host.app(), Uri.fromFile(new File("/dcim/a.JPG"))));
        // A media extension in the middle of the name does not count.
        assertFalse(FileTypeUtils.isImageUri(Host.app(), Uri.fromFile(new File("/dcim/a.jpg.tmp"))));
        assertTrue(FileTypeUtils.isVideoUri(Host.app(), Uri.fromFile(new File("/dcim/clip.mp4"))));
        // m4v gets a video icon but is not detected as a video
        assertFalse(FileTypeUtils.isVideoUri(Host.app(), Uri.fromFile(new File("/dcim/clip.m4v"))));
        // A null URI is not an image and throws nothing.
        assertFalse(FileTypeUtils.isImageUri(Host.app(), null));
    }
}
