package app.elnedor.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QrcodeUtilTest {
    @Test
    public void codeIsSquareWithFinderInTheCornerAndWhiteMargin() {
        Host.system();
        // 10 mm at 160 dpi is 62 px: a version-1 code (21 modules + 1 margin each side) at 2 px a module,
        // centred with 8 px of padding.
        Bitmap code = QrcodeUtil.generateQrCode("hello", 10, Color.BLACK, Host.app());

        assertEquals(62, code.getWidth());
        assertEquals(62, code.getHeight());
        assertEquals(Color.WHITE, code.getPixel(0, 0));
        assertEquals(Color.WHITE, code.getPixel(9, 9));
        assertEquals(Color.BLACK, code.getPixel(10, 10));
        assertEquals(Color.BLACK, code.getPixel(51, 10));
        assertEquals(Color.BLACK, code.getPixel(10, 51));
    }
}
