/*
 * Turns a text string into a QR code image held as a ZXing BitMatrix. encode validates the input
 * and reads the error-correction level and quiet-zone width from the optional hints. It then
 * builds the module grid with ZXing's Encoder and hands that grid to renderMatrix, which scales it
 * and centers it in the requested size. Encoder failures are rethrown as NearbyException, and bad
 * arguments raise IllegalArgumentException.
 */
package app.qrcode;

import app.nearby.error.NearbyException;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import java.util.Map;

public final class QrCodeWriter {
    /**
     * Each dark module becomes a scale-by-scale square, and scale is the largest whole factor that
     * fits in both dimensions. Example: a 21-module grid with margin 4 and a 200x200 request gives
     * outWidth 29, scale 200/29=6 and offsetX (200-126)/2=37, so the code covers pixels 37 to 162.
     */
    private static BitMatrix renderMatrix(QRCode dataRequest, int width, int height, int margin) {
        ByteMatrix byteMatrix = dataRequest.getMatrix();
        if (byteMatrix == null) {
            throw new IllegalStateException();
        } else {
            int matrixWidth = byteMatrix.getWidth();
            int matrixHeight = byteMatrix.getHeight();
            int outWidth = matrixWidth + margin * 2;
            int outHeight = matrixHeight + margin * 2;
            // qr code image width
            int qRCodeWidth = Math.max(width, outWidth);
            int qRCodeHeight = Math.max(height, outHeight);
            // qr code scale
            int scale = Math.min(qRCodeWidth / outWidth, qRCodeHeight / outHeight);
            // qr code offset
            int offsetX = (qRCodeWidth - matrixWidth * scale) / 2;
            int offsetY = (qRCodeHeight - matrixHeight * scale) / 2;
            BitMatrix bitMatrix = new BitMatrix(qRCodeWidth, qRCodeHeight);
            int matrixY = 0;

            // The matrix index controls when the loop ends, and the output coordinate advances by
            // scale in step with it.
            for (int outputY = offsetY; matrixY < matrixHeight; outputY += scale) {
                int matrixX = 0;

                for (int outputX = offsetX; matrixX < matrixWidth; outputX += scale) {
                    if (byteMatrix.get(matrixX, matrixY) == 1) {
                        bitMatrix.setRegion(outputX, outputY, scale, scale);
                    }
                    ++matrixX;
                }
                ++matrixY;
            }
            return bitMatrix;
        }
    }

    public BitMatrix encode(String contents, BarcodeFormat format, int qRCodeWidth, int qRCodeHeight, Map<EncodeHintType,?> hints) throws NearbyException {
        // A null contents fails here with NullPointerException, and an empty one is rejected
        // before the format is checked.
        if (contents.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        } else if (format != BarcodeFormat.QR_CODE) {
            throw new IllegalArgumentException("Can only encode QR_CODE, but got " + format);
        } else if (qRCodeWidth >= 0 && qRCodeHeight >= 0) {
            // Defaults are level L and a four-module quiet zone. Hint values are read via
            // toString, so an ErrorCorrectionLevel or its name works, and MARGIN may be an Integer
            // or a numeric string such as "2".
            ErrorCorrectionLevel correctionLevel = ErrorCorrectionLevel.L;
            int quietZone = 4;
            if (hints != null) {
                if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
                    correctionLevel = ErrorCorrectionLevel.valueOf(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
                }

                if (hints.containsKey(EncodeHintType.MARGIN)) {
                    quietZone = Integer.parseInt(hints.get(EncodeHintType.MARGIN).toString());
                }
            }
            QRCode qrCode;
            try {
                // The whole hints map is also passed on to the encoder.
                qrCode = Encoder.encode(contents, correctionLevel, hints);
            } catch (WriterException e) {
                throw new NearbyException(e.getMessage());
            }
            return renderMatrix(qrCode, qRCodeWidth, qRCodeHeight, quietZone);
        } else {
            throw new IllegalArgumentException("Requested dimensions are too small: " + qRCodeWidth + 'x' + qRCodeHeight);
        }
    }
}
