/*
 * Converts thumbnails between Bitmap, compressed bytes, Base64 text, Drawable, content URI and
 * video frame, and maps a file extension to an icon drawable resource id. bitmapToString is built
 * on bitmapToBytes, which compresses at low quality and rescales when the output is over a size
 * cap. base64ToBitmap and bytesToBitmap reverse that encoding. All methods are static, keep no
 * state, and read only the static extension tables.
 */
package app.elnedor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.hihonor.android.instantshare.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.function.Predicate;

/**
 * This is a utils for thumbNail processing.
 *
 */
public class ThumbNailUtils {

    private static final String TAG = "ThumbNailUtils";

    /**
     * Cap of 51200 bytes on the first-pass output; above it, bitmapToBytes scales the bitmap down
     * once.
     */
    private static final int THUMBNAIL_COMPRESS_LIMIT = 50 * 1024;

    /**
     * Compress quality on the 0–100 scale; lossless formats such as PNG ignore it.
     */
    private static final int THUMBNAIL_QUALITY = 25;

    /**
     * Extension tables are compared exactly, case included, with the text from the path's last dot
     * onward, dot included.
     */
    private static String[] pdfExtensions = new String[] {".pdf"};

    private static String[] docExtensions = new String[] {".doc", ".docx", ".rtf"};

    private static String[] xlsExtensions = new String[] {".xls", ".xlsx"};

    private static String[] pptExtensions = new String[] {".pps", ".ppt", ".pptx"};

    private static String[] txtExtensions = new String[] {".txt"};

    private static String[] logExtensions = new String[] {".log"};

    private static String[] htmlExtensions = new String[] {".html"};

    private static String[] zipExtensions = new String[] {".zip"};

    private static String[] z7zipExtensions = new String[] {".7z"};

    private static String[] rarExtensions = new String[] {".rar"};

    /**
     * Audio is tested last in getFileIconResId, after every other table.
     */
    private static String[] audioExtensions = new String[] {".imy", ".aac", ".amr", ".mid",
        ".mpga", ".mxmf", ".rtttl", ".rtx", ".smf", ".wav", ".wma", ".ota", ".xmf", ".ogg", ".pls",
        ".qcp", ".mmf", ".ra", ".ram", ".midi", ".m3u", ".m4a", ".m4b", ".m4p", ".awb", ".mp2",
        ".mp3", ".au", ".oga", ".wpl", ".ac3", ".mka", ".flac", ".aif", ".aiff", ".aifc", ".ape",
        ".rm"};

    private static String[] xmlExtensions = new String[] {".xml"};

    private static String[] apkExtensions = new String[] {".apk"};

    public static byte[] bitmapToBytes(Bitmap bitmap, Bitmap.CompressFormat format) {
        ByteArrayOutputStream baos = null;
        // A null or recycled bitmap returns this empty array, so callers get length 0 rather than
        // null.
        byte[] bytes = new byte[0];
        if (bitmap == null) {
            return bytes;
        }
        if (bitmap.isRecycled()) {
            ElneDorLog.logWarn(TAG, "bitmap was recycled");
            return bytes;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        try {
            try {
                baos = new ByteArrayOutputStream();
                bitmap.compress(format, THUMBNAIL_QUALITY, baos);
                bytes = baos.toByteArray();
                // This pass assumes the compressed size grows with pixel count, so each side is
                // scaled by sqrt(limit / size). Example: 204800 bytes gives a ratio of
                // sqrt(51200/204800) = 0.5, so 1000×800 becomes 500×400. The result is not checked
                // against the cap again.
                if (bytes.length > THUMBNAIL_COMPRESS_LIMIT) {
                    baos.reset();
                    BitmapFactory.Options option = new BitmapFactory.Options();
                    option.inJustDecodeBounds = false;
                    double ratio = Math.sqrt(
                            THUMBNAIL_COMPRESS_LIMIT * 1.0 / (double) (bytes.length));
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) (width * ratio),
                            (int) (height * ratio), false);
                    // The rescaled bitmap is always compressed as JPEG, whatever format was passed
                    // in.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, THUMBNAIL_QUALITY, baos);
                    bytes = baos.toByteArray();
                }
            } catch (IllegalArgumentException e) {
                ElneDorLog.logError(TAG, "bitmapToBytes IllegalArgumentException");
            } catch (ArrayIndexOutOfBoundsException e) {
                ElneDorLog.logError(TAG, "bitmapToBytes ArrayIndexOutOfBoundsException");
            }
        } finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    ElneDorLog.logError(TAG, "bitmapToBytes IOException");
                }
            }
        }
        ElneDorLog.logInfo(TAG, "bitmapToBytes thumbnail size:" + bytes.length);
        return bytes;
    }

    public static String bitmapToString(Bitmap bitmap, Bitmap.CompressFormat format) {
        if (bitmap == null) {
            return null;
        }
        byte[] thumbNailBytes = bitmapToBytes(bitmap, format);
        ElneDorLog.logInfo(TAG, "bitmapToString thumbnail length before:" + thumbNailBytes.length);
        // NO_WRAP puts the output on one line with no newlines, which base64ToBitmap decodes with
        // the same flag; the text is about 4/3 the length of the bytes.
        String result = Base64.encodeToString(thumbNailBytes, Base64.NO_WRAP);
        ElneDorLog.logInfo(TAG, "bitmapToString thumbnail length after:" + result.length());
        return result;
    }

    /**
     * Null or empty input returns null. decodeByteArray also returns null for data it cannot
     * decode, so a null result can mean either case.
     */
    public static Bitmap bytesToBitmap(byte[] thumbNailBytes) {
        Bitmap bm = null;
        if (thumbNailBytes == null || thumbNailBytes.length == 0) {
            ElneDorLog.logError(TAG, "thumbNailBytes invalid");
            return null;
        }
        try {
            bm = BitmapFactory.decodeByteArray(thumbNailBytes, 0, thumbNailBytes.length);
        } catch (IllegalArgumentException e) {
            ElneDorLog.logError(TAG, "setCapsuleThumbnail illegalArgumentException");
        } catch (Exception e) {
            ElneDorLog.logError(TAG, "setCapsuleThumbnail exception");
        }
        return bm;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            // Returns the drawable's own bitmap directly rather than a redrawn one.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        return drawToBitmap(drawable);
    }

    /**
     * Bitmap.Config : Bitmap.Config.ARGB_8888
     * */
    private static Bitmap drawToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }

        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();
        Bitmap bitmap = null;
        // A drawable with no intrinsic size, such as a ColorDrawable that reports -1, gives null.
        if (intrinsicWidth > 0 && intrinsicHeight > 0) {
            bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The bounds are set to the whole canvas so the drawable fills the new bitmap.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        return bitmap;
    }

    public static Bitmap getBitmapByUri(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        // try-with-resources closes the stream. A missing file throws FileNotFoundException, a
        // subclass of IOException, so the method logs it and returns null.
        try (InputStream open = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(open);
        } catch (IOException e) {
            ElneDorLog.logError(TAG, "getBitmapByUri IOException");
        }
        return null;
    }

    /**
     * The icon is picked from the text after the last dot. Example: "a.tar.gz" yields ".gz" and
     * gets the unknown icon; "song.m4a" gets the audio icon; "R.PDF" misses ".pdf" because of
     * case.
     */
    public static int getFileIconResId(String filepath) {
        int resId = R.drawable.hidisk_icon_unknown_grid_local;

        if (filepath == null) {
            return R.drawable.hidisk_icon_unknown_grid_local;
        }
        // A path with no dot gets the unknown icon. A dot that appears only in a folder name, e.g.
        // "dir.v2/file", yields ".v2/file", which matches no table and also gets the unknown icon.
        if (filepath.lastIndexOf(".") < 0) {
            return R.drawable.hidisk_icon_unknown_grid_local;
        }
        String extensionStr = filepath.substring(filepath.lastIndexOf("."));
        if (Arrays.stream(pdfExtensions).anyMatch(Predicate.isEqual(extensionStr))) {
            resId = R.drawable.hidisk_icon_pdf_grid_local;
        } else if (Arrays.stream(docExtensions).anyMatch(Predicate.isEqual(extensionStr))) {
            resId = R.drawable.hidisk_icon_doc_grid_local;
        } else if (Arrays.stream(xlsExtensions).anyMatch(Predicate.isEqual(extensionStr))) {
            resId = R.drawable.hidisk_icon_xls_grid_local;
        } else if (Arrays.stream(pptExtensions).anyMatch(Predicate.isEqual(extensionStr))) {
            resId = R.drawable.hidisk_icon_ppt_grid_local;
        } else if (Arrays.stream(txtExtensions).anyMatch(Predicate.isEqual(extensionStr))) {
            resId = R.drawable.hidisk_icon_text_grid_local;
        } else if (Arrays.stream(htmlExtensions).anyMatch(Predicate.isEqual(extensionStr))) {
            resId = R.drawable.hidisk_icon_html_grid_local;
        } else if (Arrays.stream(zipExtensions).anyMatch(Predicate.isEqual(extensionStr))) {
            resId = R.drawable.hidisk_icon_zip_grid_local;
        } else if (Arrays.stream(z7zipExtensions).anyMatch(Predicate.isEqual(extensionStr))) {
            resId = R.drawable.hidisk_icon_7z_grid_local;
        } else if (Arrays.stream(rarExtensions).anyMatch(Predicate.isEqual(extensionStr))) {
            resId = R.drawable.hidisk_icon_rar_grid_local;
        } else if (Arrays.stream(xmlExtensions).anyMatch(Predicate.isEqual(extensionStr))) {
            resId = R.drawable.hidisk_icon_xml_grid_local;
        } else if (Arrays.stream(apkExtensions).anyMatch(Predicate.isEqual(extensionStr))) {
            resId = R.drawable.hidisk_icon_application_grid_local;
        } else if (Arrays.stream(audioExtensions).anyMatch(Predicate.isEqual(extensionStr))) {
            resId = R.drawable.hidisk_icon_audio_grid_local;
        }
        return resId;
    }

    /**
     * Returns a new bitmap and leaves the input unchanged; pixels is the corner radius on both
     * axes.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
        if (bitmap == null) {
            ElneDorLog.logError(TAG, "getRoundedCornerBitmap bitmap is null");
            return null;
        }
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
            Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // Clears the canvas to fully transparent, so the area outside the rounded rectangle stays
        // clear.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(rectF, pixels, pixels, paint);

        // SRC_IN keeps source pixels only where the rounded rectangle was drawn, which cuts away
        // the corners.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    public static Bitmap getVideoThumb(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        Bitmap videoThumb = null;
        try {
            media.setDataSource(context, uri);
            // A negative time asks for a representative frame near a sync point. The frame is
            // scaled to fit within 512×512 with its aspect ratio kept.
            videoThumb = media.getScaledFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                512, 512);
        } catch (IllegalArgumentException | SecurityException e) {
            ElneDorLog.logError(TAG, "getVideoThumb error");
        } finally {
            try {
                // close declares IOException, so it is caught here; running it in finally frees
                // the retriever on the failure paths too.
                media.close();
            } catch (IOException e) {
                ElneDorLog.logError(TAG, "getVideoThumb error");
            }
        }
        return videoThumb;
    }

    /**
     * 把字符串转为bitmap.
     * */
    public static Bitmap base64ToBitmap(String base64Str) {
        Bitmap bitmap = null;
        if (TextUtils.isEmpty(base64Str)) {
            return null;
        }
        // Bad Base64 makes decode throw IllegalArgumentException, which is not caught here;
        // undecodable image bytes give null.
        byte[] decode = Base64.decode(base64Str, Base64.NO_WRAP);
        bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
        return bitmap;
    }
}
