/*
 * Renders a string as a QR code bitmap using ZXing. The requested size in millimetres becomes
 * pixels for the current display, the text is encoded at error-correction level H with a
 * one-module margin, and the bit matrix is painted into an RGB_565 bitmap.
 */
package app.elnedor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.UnsupportedEncodingException;
import java.util.EnumMap;

/**
 * QrcodeUtil
 */
public class QrcodeUtil {
    /**
     * Fills the pixel array row by row: x walks rows and y walks columns, so index x*width+y is
     * the row-major position. Set modules get color and unset ones get white.
     */
    private static Bitmap bitMatrix2Bitmap(BitMatrix matrix, int color) {
        if (matrix == null) {
            Log.e("QrcodeUtil", "bitMatrix2Bitmap, matrix is null");
            return null;
        }
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < width; y++) {
            for (int x = 0; x < height; x++) {
                pixels[x * width + y] = matrix.get(y, x) ? color : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Uses the display's physical density, so the same millimetre value gives more pixels on a
     * denser screen.
     */
    private static int mmToPx(int mm, Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_MM, mm, displayMetrics);
    }

    /**
     * 生成二维码
     */
    public static Bitmap generateQrCode(String str, int dpMm, int defBgColor, Context context) {
        // Returns null when encoding throws or the matrix is null. A null str or context is not
        // caught and throws.
        Bitmap bitmap = null;
        try {
            QRCodeWriter writer = new QRCodeWriter();
            int px = mmToPx(dpMm, context);
            EnumMap hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            hints.put(EncodeHintType.MARGIN, 1);
            // The UTF-8 bytes are re-read as ISO-8859-1, so each byte becomes one character and
            // the writer's default charset passes those bytes through unchanged.
            BitMatrix bm = writer.encode(new String(str.getBytes("UTF-8"), "ISO-8859-1"),
                    BarcodeFormat.QR_CODE, px, px, hints);
            bitmap = bitMatrix2Bitmap(bm, defBgColor);
        } catch (UnsupportedEncodingException e) {
            Log.e("QrcodeUtil", "generateQrCode, internal exception1");
        } catch (WriterException e) {
            Log.e("QrcodeUtil", "generateQrCode, WriterException");
        }
        return bitmap;
    }
}
