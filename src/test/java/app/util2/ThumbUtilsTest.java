package app.util2;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThumbUtilsTest {
    @Test
    public void defaultThumbnailIsAThreeByFourCard() {
        Host.system();
        // The card is the screen width less 48 dp a side, 4/3 as high.
        int width = Host.app().getResources().getDisplayMetrics().widthPixels - ThumbUtils.dpToPx(Host.app(), 48) * 2;

        Bitmap card = ThumbUtils.generateDefaultThumbnailBitmap(Host.app(), "notes.txt");

        assertEquals(width, card.getWidth());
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
        assertEquals(-1, ThumbUtils.getFileType(Host.app(), ""));
    }
}
