/*
 * Checks thumbnail helpers: the default card's size from the screen width, the file type code
 * taken from a name, and the fixed preview size for a photo.
 */
package app.util2;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import host.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ThumbUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void defaultThumbnailIsAThreeByFourCard() {
        Host.system();
        // The card is the screen width less 48 dp a side, 4/3 as high.
        int width = Host.app().getResources().getDisplayMetrics().widthPixels - ThumbUtils.dpToPx(Host.app(), 48) * 2;

        Bitmap card = ThumbUtils.generateDefaultThumbnailBitmap(Host.app(), "notes.txt");

        assertEquals(width, card.getWidth());
        // Division comes first, so 792 gives 264 * 4 = 1056, and a width not divisible by 3 loses
        // its remainder.
        assertEquals(width / 3 * 4, card.getHeight());
    }

    @Test
    public void kindOfFileComesFromItsName() {
        Host.system();
        assertEquals(7, ThumbUtils.getFileType(Host.app(), "/sdcard/app.apk"));
        assertEquals(5, ThumbUtils.getFileType(Host.app(), "readme.txt"));
        assertEquals(3, ThumbUtils.getFileType(Host.app(), "clip.mp4"));
        assertEquals(4, ThumbUtils.getFileType(Host.app(), "song.mp3"));
        assertEquals(2, ThumbUtils.getFileType(Host.app(), "photo.png"));
        // An empty name has no type and gives -1.
        assertEquals(-1, ThumbUtils.getFileType(Host.app(), ""));
    }

    @Test
    public void aSharedPhotoWithAnUpperCaseExtensionIsPreviewedAsThePhoto() throws Exception {
        // The upper-case extension must still be taken as an image.
        File photo = folder.newFile("PHOTO.JPG"); // as cameras name them
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        // The share's first file as the send screen previews it: the photo cropped to 264 x 352 dp, not a file card.
        Bitmap thumb = ThumbUtils.generateFileThumbnailBitmap(Host.app(), Host.media().add(photo));

        // The preview size is fixed, whatever the photo's own 40 x 30 pixels.
        assertEquals(ThumbUtils.dpToPx(Host.app(), 264), thumb.getWidth());
        assertEquals(ThumbUtils.dpToPx(Host.app(), 352), thumb.getHeight());
    }
}
