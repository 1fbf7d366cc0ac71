package app.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.nearby.error.NearbyException;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.EnumMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class QrCodeWriterTest {
    @Before
    public void setUp() {
        Host.system();
    }

    private static String decode(BitMatrix matrix) throws Exception {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(width, height, pixels)))).getText();
    }

    /** The hotspot's join text drawn as a code of the asked size reads back as the same text. */
    @Test
    public void encodedCodeReadsBack() throws Exception {
        String text = "WIFI:T:WPA;S:share-4F2A;P:secret123;;";
        BitMatrix matrix = new QrCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240, null);
        assertEquals(240, matrix.getWidth());
        assertEquals(240, matrix.getHeight());
        assertEquals(text, decode(matrix));
    }

    /** Too small a size is widened to the code plus its quiet zone; the margin hint sets that zone. */
    @Test
    public void smallSizeWidenedByMargin() throws Exception {
        // "hi" at level L is a 21-module code: 21 + 2 * 4 = 29 with the default margin.
        BitMatrix plain = new QrCodeWriter().encode("hi", BarcodeFormat.QR_CODE, 0, 0, null);
        assertEquals(29, plain.getWidth());
        assertFalse(plain.get(3, 3));
        assertTrue(plain.get(4, 4));
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.MARGIN, 1);
        hints.put(EncodeHintType.ERROR_CORRECTION, "H");
        BitMatrix tight = new QrCodeWriter().encode("hi", BarcodeFormat.QR_CODE, 10, 10, hints);
        assertEquals(23, tight.getWidth());
        assertTrue(tight.get(1, 1));
        assertEquals("hi", decode(new QrCodeWriter().encode("hi", BarcodeFormat.QR_CODE, 120, 120, hints)));
    }

    @Test(expected = IllegalArgumentException.class)
    public void otherFormatRefused() throws NearbyException {
        new QrCodeWriter().encode("hi", BarcodeFormat.EAN_13, 100, 100, null);
    }

    /** Text too long for any code size comes back as the writer's own exception. */
    @Test(expected = NearbyException.class)
    public void tooLongTextIsWriterError() throws NearbyException {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 8000; i++) {
            text.append('x');
        }
        new QrCodeWriter().encode(text.toString(), BarcodeFormat.QR_CODE, 100, 100, null);
    }
}
