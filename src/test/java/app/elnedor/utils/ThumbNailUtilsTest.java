/*
 * Checks that the file icon resource is chosen by the path's suffix, with the unknown icon for
 * null, for no suffix, or for a suffix it does not match.
 */
package app.elnedor.utils;

import static org.junit.Assert.assertEquals;

import com.hihonor.android.instantshare.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThumbNailUtilsTest {
    @Test
    public void iconFollowsTheFileType() {
        assertEquals(R.drawable.hidisk_icon_pdf_grid_local, ThumbNailUtils.getFileIconResId("/sdcard/a.pdf"));
        assertEquals(R.drawable.hidisk_icon_doc_grid_local, ThumbNailUtils.getFileIconResId("/sdcard/b.docx"));
        // pps maps to the presentation icon, like ppt.
        assertEquals(R.drawable.hidisk_icon_ppt_grid_local, ThumbNailUtils.getFileIconResId("slides.pps"));
        // Only the last suffix decides: x.tar.7z gets the 7z icon.
        assertEquals(R.drawable.hidisk_icon_7z_grid_local, ThumbNailUtils.getFileIconResId("x.tar.7z"));
        assertEquals(R.drawable.hidisk_icon_application_grid_local, ThumbNailUtils.getFileIconResId("app.apk"));
        assertEquals(R.drawable.hidisk_icon_audio_grid_local, ThumbNailUtils.getFileIconResId("song.wav"));
    }

    @Test
    public void unknownNamesGetTheUnknownIcon() {
        int unknown = R.drawable.hidisk_icon_unknown_grid_local;
        assertEquals(unknown, ThumbNailUtils.getFileIconResId(null));
        assertEquals(unknown, ThumbNailUtils.getFileIconResId("/sdcard/README"));
        // A dot in a directory name does not count; the file itself has no suffix.
        assertEquals(unknown, ThumbNailUtils.getFileIconResId("/sdcard/x.dir/file"));
        // The capitalised PDF is not matched, unlike the lower-case pdf above.
        assertEquals(unknown, ThumbNailUtils.getFileIconResId("a.PDF"));
    }
}
