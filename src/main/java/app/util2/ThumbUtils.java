/*
 * Builds thumbnail bitmaps for shared content identified by a Uri or a file name.
 * generateFileThumbnailBitmap gets a display name from getFileName and maps it to a numeric type
 * code with getFileType, which tries the mime lookup first and then getFileTypeByExtension. It
 * then switches on that code. Images and videos are decoded from the content and center-cropped by
 * scaleAndCropBitmap to a 264×352 dp target. Every other type is drawn by
 * BitmapUtils.createCompositeBitmap from a background, frame and icon drawable plus the name, with
 * drawables turned into bitmaps by getBitmapFromDrawable. The class keeps no mutable state; the
 * static extension arrays are only read.
 */
package app.util2;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.hihonor.android.content.res.ResourcesEx;

import app.log.OneTouchLog;
import com.hihonor.android.elnedor.common.MimeTypes;
import app.res3.DrawableRes;
import compat.ColorUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.function.Predicate;

public class ThumbUtils {
    /**
     * The extension arrays are compared with Predicate.isEqual against the substring from the last
     * dot, dot included, so matching is exact and case-sensitive: "report.pdf" matches ".pdf" but
     * "REPORT.PDF" does not.
     */
    private static String[] pdfExtensions = {".pdf"};

    private static String[] wordExtensions = {".doc", ".docx", ".rtf"};

    private static String[] spreadsheetExtensions = {".xls", ".xlsx"};

    private static String[] presentationExtensions = {".pps", ".ppt", ".pptx"};

    private static String[] textExtensions = {".txt"};

    private static String[] logExtensions = {".log"};

    private static String[] htmlExtensions = {".html"};

    private static String[] zipExtensions = {".zip"};

    private static String[] sevenZipExtensions = {".7z"};

    private static String[] rarExtensions = {".rar"};

    private static String[] xmlExtensions = {".xml"};

    private static String[] keyExtensions = {".key"};

    private static String[] hdocExtensions = {".hdoc"};

    /**
     * Picks a power-of-two sample size that keeps both decoded sides at or above the request. For
     * example, a 4000×3000 source with a 792×1056 request has halves 2000×1500; the loop doubles
     * to 2 and stops because 1500/2 = 750 falls below 1056.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int originalWidth = options.outWidth;
        int originalHeight = options.outHeight;
        int inSampleSize = 1;
        if (originalHeight > reqHeight || originalWidth > reqWidth) {
            int halfHeight = originalHeight / 2;
            int halfWidth = originalWidth / 2;
            // Testing the halves rather than the full size means the last doubling still leaves
            // each side at least as large as requested, so the later crop never has to upscale a
            // sampled image.
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        // Catches very long or very wide sources that the loop left at 1 because one side was
        // already small. For example, 800×7000 against 792×1056 stops at once because 400 < 792,
        // but 7000 > 6336, so sampling becomes 2.
        if (inSampleSize == 1 && (originalWidth > reqWidth * 6 || originalHeight > reqHeight * 6)) {
            inSampleSize = 2;
        }
        return inSampleSize;
    }

    /**
     * Center-crops to exactly reqWidth×reqHeight, rounds the corners and may then halve the result
     * until its PNG encoding is small enough. It returns null on a null bitmap or context. The
     * input bitmap is recycled here, so callers must not use it after this call.
     */
    public static Bitmap scaleAndCropBitmap(Context context, Bitmap bitmap, int reqWidth, int reqHeight) {
        if (bitmap == null || context == null) {
            OneTouchLog.info("OtThumbUtils", "covertBitmapToTarget invalid param null");
            return null;
        }
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();
        float scaleWidth = (float) reqWidth / originalWidth;
        float scaleHeight = (float) reqHeight / originalHeight;
        OneTouchLog.info("OtThumbUtils", "covertBitmapToTarget  reqWidth =" + reqWidth + ", originalWidth = " + originalWidth + ", reqHeight = " + reqHeight + ", originalHeight = " + originalHeight);
        int scaledWidth = 0;
        int scaledHeight = 0;
        int startX = 0;
        int startY = 0;
        // Uses the larger of the two scale factors so that both scaled sides cover the target,
        // then centers the crop on the side that overflows. For example, 1000×500 into 500×500
        // gives factors 0.5 and 1.0, a scaled size of 1000×500 and startX = 250.
        if (scaleWidth > scaleHeight) {
            scaledWidth = Math.round(originalWidth * scaleWidth);
            scaledHeight = Math.round(originalHeight * scaleWidth);
            startY = (scaledHeight - reqHeight) / 2;
        } else {
            scaledWidth = Math.round(originalWidth * scaleHeight);
            scaledHeight = Math.round(originalHeight * scaleHeight);
            startX = (scaledWidth - reqWidth) / 2;
        }
        OneTouchLog.info("OtThumbUtils", "covertBitmapToTarget scaledHeight =" + scaledHeight + ", scaledWidth = " + scaledWidth + ", startX = " + startX + ", startY = " + startY);
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
        Bitmap croppedBitmap = Bitmap.createBitmap(scaledBitmap, startX, startY, reqWidth, reqHeight);
        Bitmap targetBmp = BitmapUtils.getRoundedCornerBitmap(context, croppedBitmap);
        ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
        if (targetBmp != null) {
            targetBmp.compress(Bitmap.CompressFormat.PNG, 100, byteArray);
            byte[] streamByte = byteArray.toByteArray();
            // 900000 bytes is the size cap for the lossless PNG encoding. Each pass halves both
            // sides and re-encodes, so 792×1056 becomes 396×528, then 198×264, and so on. The loop
            // stops once a side reaches 1, so the returned bitmap can be smaller than the
            // requested size.
            if (streamByte.length > 900000) {
                int width = targetBmp.getWidth();
                int height = targetBmp.getHeight();
                Bitmap resultBitmap = targetBmp;
                while (streamByte.length > 900000 && width > 1 && height > 1) {
                    width /= 2;
                    height /= 2;
                    resultBitmap = Bitmap.createScaledBitmap(targetBmp, width, height, true);
                    // The stream is reset before each re-encode so that streamByte measures only
                    // the newest attempt and not the sum of all attempts.
                    byteArray.reset();
                    resultBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArray);
                    streamByte = byteArray.toByteArray();
                }
                targetBmp = resultBitmap;
            }
        }
        // The intermediate and source bitmaps are released here because only targetBmp, or its
        // downscaled replacement, is handed back to the caller.
        if (croppedBitmap != null && !croppedBitmap.isRecycled()) {
            croppedBitmap.recycle();
        }
        if (scaledBitmap != null && !scaledBitmap.isRecycled()) {
            scaledBitmap.recycle();
        }
        if (bitmap !=null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return targetBmp;
    }

    /**
     * Builds the generic placeholder labelled with fileName. Resources come from the application
     * context; the context itself is not null-checked.
     */
    public static Bitmap generateDefaultThumbnailBitmap(Context context, String fileName) {
        Context resourcesContext = context.getApplicationContext();
        return BitmapUtils.createCompositeBitmap(resourcesContext,
                getBitmapFromDrawable(ColorUtil.getDrawable(resourcesContext, DrawableRes.DEFAULT_BG)),
                getBitmapFromDrawable(ColorUtil.getDrawable(resourcesContext, DrawableRes.DEFAULT_FRAME)),
                getBitmapFromDrawable(ColorUtil.getDrawable(resourcesContext, DrawableRes.DEFAULT_ICON)), fileName, -1, 20.0f);
    }

    /**
     * Converts with the given context's display metrics and truncates instead of rounding. For
     * example, 264 dp at density 2.75 is 726.0 and returns 726.
     */
    public static int dpToPx(Context context, int dp) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float fpx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
        return (int) fpx;
    }

    /**
     * A BitmapDrawable hands back the bitmap it already holds, so recycling the result affects
     * that drawable too. Other drawables are rendered into a new bitmap, and null yields null.
     */
    public static Bitmap getBitmapFromDrawable(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            return bitmapDrawable.getBitmap();
        }

        return drawDrawableToBitmap(drawable);
    }

    private static Bitmap drawDrawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }

        // Drawables with no intrinsic size report a value of 0 or less, and such drawables produce
        // null here instead of a zero-sized bitmap.
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Bitmap bitmap = null;
        if (width > 0 && height > 0) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        return bitmap;
    }

    /**
     * Returns null only when context or uri is null. Every other path returns either decoded
     * content or a composite from createCompositeBitmap, which the image and video branches use as
     * a fallback with an empty label.
     */
    public static Bitmap generateFileThumbnailBitmap(Context context, Uri uri) {
        if (context == null || uri == null) {
            OneTouchLog.info("OtThumbUtils", "generateFileThumbnailBitmap return due to invalid param");
            return null;
        }

        // The caller's context is kept only for dp conversion, so the target size follows the
        // caller's display metrics. Resource and content access use the application context.
        Context callerContext = context;
        context = context.getApplicationContext();
        String fileName = getFileName(context, uri);
        int fileType = getFileType(context, fileName);
        OneTouchLog.info("OtThumbUtils", "generateFileThumbnailBitmap fileType = " + fileType + ",fileName=" + fileName);
        // 264×352 dp is a 3:4 portrait target. At density 3.0 it is 792×1056 px, the size that
        // images and video frames are cropped to.
        int reqWidth = dpToPx(callerContext, 264);
        int reqHeight = dpToPx(callerContext, 352);
        OneTouchLog.info("OtThumbUtils", "generateFileThumbnailBitmap reqWidth " + " " + reqWidth + ",reqHeight=" + reqHeight);
        // Codes are produced by getFileType and getFileTypeByExtension. Codes that have no case
        // here, such as -1 for an empty name, 10 for an unknown extension and 15 for ".txt" by
        // extension, take the default branch.
        switch (fileType) {
            case 2: // image
                Bitmap bp = getImageBitmapByUri(context, uri, reqWidth, reqHeight);
                // A recycled bitmap is treated like a failed decode, because drawing it would
                // throw. The fallback uses an empty label rather than the file name.
                if (bp == null  || bp.isRecycled()) {
                    OneTouchLog.info("OtThumbUtils", "generateFileThumbnailBitmap image return default bp:" + uri);
                    return BitmapUtils.createCompositeBitmap(context,
                            getBitmapFromDrawable(ColorUtil.getDrawable(context, DrawableRes.DEFAULT_BG)),
                            getBitmapFromDrawable(ColorUtil.getDrawable(context, DrawableRes.DEFAULT_FRAME)),
                            getBitmapFromDrawable(ColorUtil.getDrawable(context, DrawableRes.DEFAULT_ICON)), "", -1, 20.0f);
                } else {
                    return bp;
                }
            case 3: // video
                bp = getVideoBitmapByUri(context, uri, reqWidth, reqHeight);
                //Can't get bitmap, need to show the default icon
                if (bp == null  || bp.isRecycled()) {
                    OneTouchLog.info("OtThumbUtils", "generateFileThumbnailBitmap video return default bp:" + uri);
                    return BitmapUtils.createCompositeBitmap(context,
                            getBitmapFromDrawable(ColorUtil.getDrawable(context, DrawableRes.DEFAULT_BG)),
                            getBitmapFromDrawable(ColorUtil.getDrawable(context, DrawableRes.DEFAULT_FRAME)),
                            getBitmapFromDrawable(ColorUtil.getDrawable(context, DrawableRes.VIDEO_ICON)), "", -1, 20.0f);
                } else {
                    return bp;
                }
            case 4: // audio
                return BitmapUtils.createCompositeBitmap(context,
                        getBitmapFromDrawable(ColorUtil.getDrawable(context, DrawableRes.AUDIO_BG)),
                        getBitmapFromDrawable(ColorUtil.getDrawable(context, DrawableRes.AUDIO_FRAME)),
                        getBitmapFromDrawable(ColorUtil.getDrawable(context, DrawableRes.AUDIO_ICON)), fileName, -1, 20.0f);
            case 5: // plain text
                return BitmapUtils.createCompositeBitmap(context,
                        getBitmapFromDrawable(ColorUtil.getDrawable(context, DrawableRes.TEXT_BG)),
                        getBitmapFromDrawable(ColorUtil.getDrawable(context, DrawableRes.TEXT_FRAME)),
                        getBitmapFromDrawable(ColorUtil.getDrawable(context, DrawableRes.TEXT_ICON)), fileName, -1, 20.0f);
            case 7: // apk
                PackageManager pm;
                PackageInfo packageInfo;
                Drawable drawable = null;
                Bitmap bitmap = null;
                // The APK icon is read from the archive at the Uri's path. Each failure step,
                // whether an empty path, no PackageManager or an unparsable archive, falls back to
                // the generic APK_ICON.
                if (!TextUtils.isEmpty(uri.getPath())) {
                    String pathApk = uri.getPath();
                    // replace removes every "/share/" occurrence, not just the prefix, and leaves
                    // no leading slash. For example, "/share/storage/a.apk" becomes
                    // "storage/a.apk" before it is passed to getPackageArchiveInfo.
                    if (!TextUtils.isEmpty(pathApk) && pathApk.startsWith("/share/")) {
                        pathApk = pathApk.replace("/share/", "");
                    }
                    pm = context.getApplicationContext().getPackageManager();
                    if (pm != null) {
                        packageInfo = pm.getPackageArchiveInfo(pathApk, PackageManager.GET_ACTIVITIES);
                        if (packageInfo != null) {
                            final ApplicationInfo appInfo = packageInfo.applicationInfo;
                            Resources appRes = context.getResources();
                            // A themed icon looked up by package name takes precedence. The
                            // package's own icon from PackageManager is used only when no themed
                            // drawable is found.
                            drawable = ResourcesEx.getThemeDrawableByName(appRes, appInfo.packageName);
                            if (drawable != null) {
                                bitmap = getBitmapFromDrawable(drawable);
                            } else {
                                drawable = pm.getApplicationIcon(appInfo);
                                bitmap = getBitmapFromDrawable(drawable);
                            }
                        } else {
                            bitmap = getBitmapFromDrawable(ColorUtil.getDrawable(context, DrawableRes.APK_ICON));
                        }
                    } else {
                        bitmap = getBitmapFromDrawable(ColorUtil.getDrawable(context, DrawableRes.APK_ICON));
                    }
                } else {
                    bitmap = getBitmapFromDrawable(ColorUtil.getDrawable(context, DrawableRes.APK_ICON));
                }

                return BitmapUtils.createCompositeBitmap(context,
                        getBitmapFromDrawable(ColorUtil.getDrawable(context, DrawableRes.APK_BG)),
                        getBitmapFromDrawable(ColorUtil.getDrawable(context, DrawableRes.APK_FRAME)),
                        bitmap, fileName, -1, 20.0f);
            case 11: // pdf
                return BitmapUtils.createCompositeBitmap(context,
                        getBitmapFromDrawable(ColorUtil.getDrawable(context, DrawableRes.PDF_BG)),
                        getBitmapFromDrawable(ColorUtil.getDrawable(context, DrawableRes.PDF_FRAME)),
                        getBitmapFromDrawable(ColorUtil.getDrawable(context, DrawableRes.PDF_ICON)), fileName, -1, 20.0f);
            case 13: // spreadsheet
                return BitmapUtils.createCompositeBitmap(context,
                        getBitmapFromDrawable(ColorUtil.getDrawable(context, DrawableRes.SHEET_BG)),
                        getBitmapFromDrawable(ColorUtil.getDrawable(context, DrawableRes.SHEET_FRAME)),
                        getBitmapFromDrawable(ColorUtil.getDrawable(context, DrawableRes.SHEET_ICON)), fileName, -1, 20.0f);
            case 14: // presentation
                return BitmapUtils.createCompositeBitmap(context,
                        getBitmapFromDrawable(ColorUtil.getDrawable(context, DrawableRes.SLIDES_BG)),
                        getBitmapFromDrawable(ColorUtil.getDrawable(context, DrawableRes.SHARED_FRAME)),
                        getBitmapFromDrawable(ColorUtil.getDrawable(context, DrawableRes.SLIDES_ICON)), fileName, -1, 20.0f);
            case 12: // word document
                return BitmapUtils.createCompositeBitmap(context,
                        getBitmapFromDrawable(ColorUtil.getDrawable(context, DrawableRes.WORD_BG)),
                        getBitmapFromDrawable(ColorUtil.getDrawable(context, DrawableRes.WORD_FRAME)),
                        getBitmapFromDrawable(ColorUtil.getDrawable(context, DrawableRes.WORD_ICON)), fileName, -1, 20.0f);
            case 17: // zip
                return BitmapUtils.createCompositeBitmap(context,
                        getBitmapFromDrawable(ColorUtil.getDrawable(context, DrawableRes.ARCHIVE_BG)),
                        getBitmapFromDrawable(ColorUtil.getDrawable(context, DrawableRes.ARCHIVE_FRAME)),
                        getBitmapFromDrawable(ColorUtil.getDrawable(context, DrawableRes.ARCHIVE_ICON)), fileName, -1, 20.0f);
            case 19: // rar
                return BitmapUtils.createCompositeBitmap(context,
                        getBitmapFromDrawable(ColorUtil.getDrawable(context, DrawableRes.ARCHIVE_BG)),
                        getBitmapFromDrawable(ColorUtil.getDrawable(context, DrawableRes.ARCHIVE_FRAME)),
                        getBitmapFromDrawable(ColorUtil.getDrawable(context, DrawableRes.RAR_ICON)), fileName, -1, 20.0f);
            case 18: // 7z
                return BitmapUtils.createCompositeBitmap(context,
                        getBitmapFromDrawable(ColorUtil.getDrawable(context, DrawableRes.ARCHIVE_BG)),
                        getBitmapFromDrawable(ColorUtil.getDrawable(context, DrawableRes.ARCHIVE_FRAME)),
                        getBitmapFromDrawable(ColorUtil.getDrawable(context, DrawableRes.SEVENZ_ICON)), fileName, -1, 20.0f);
            case 16: // html
                return BitmapUtils.createCompositeBitmap(context,
                        getBitmapFromDrawable(ColorUtil.getDrawable(context, DrawableRes.DEFAULT_BG)),
                        getBitmapFromDrawable(ColorUtil.getDrawable(context, DrawableRes.DEFAULT_FRAME)),
                        getBitmapFromDrawable(ColorUtil.getDrawable(context, DrawableRes.HTML_ICON)), fileName, -1, 20.0f);
            case 20: // xml
                return BitmapUtils.createCompositeBitmap(context,
                        getBitmapFromDrawable(ColorUtil.getDrawable(context, DrawableRes.DEFAULT_BG)),
                        getBitmapFromDrawable(ColorUtil.getDrawable(context, DrawableRes.DEFAULT_FRAME)),
                        getBitmapFromDrawable(ColorUtil.getDrawable(context, DrawableRes.XML_ICON)), fileName, -1, 20.0f);
            case 21: // key
                return BitmapUtils.createCompositeBitmap(context,
                        getBitmapFromDrawable(ColorUtil.getDrawable(context, DrawableRes.KEY_BG)),
                        getBitmapFromDrawable(ColorUtil.getDrawable(context, DrawableRes.SHARED_FRAME)),
                        getBitmapFromDrawable(ColorUtil.getDrawable(context, DrawableRes.KEY_ICON)), fileName, -1, 20.0f);
            case 22: // hdoc
                return BitmapUtils.createCompositeBitmap(context,
                        getBitmapFromDrawable(ColorUtil.getDrawable(context, DrawableRes.HDOC_BG)),
                        getBitmapFromDrawable(ColorUtil.getDrawable(context, DrawableRes.HDOC_FRAME)),
                        getBitmapFromDrawable(ColorUtil.getDrawable(context, DrawableRes.HDOC_ICON)), fileName, -1, 20.0f);
            // Falls back to an icon chosen by MimeTypes from the extension, and keeps DEFAULT_ICON
            // when no extension is found.
            default:
                int iconId = DrawableRes.DEFAULT_ICON;
                String extension = MimeTypes.getExtension(fileName);
                if (extension != null) {
                    iconId = MimeTypes.getIconResId(extension);
                }
                return BitmapUtils.createCompositeBitmap(context,
                        getBitmapFromDrawable(ColorUtil.getDrawable(context, DrawableRes.DEFAULT_BG)),
                        getBitmapFromDrawable(ColorUtil.getDrawable(context, DrawableRes.DEFAULT_FRAME)),
                        getBitmapFromDrawable(ColorUtil.getDrawable(context, iconId)), fileName, -1, 20.0f);
        }
    }

    /**
     * Returns null for a null context or an empty name. Otherwise it draws the text composite from
     * application-context resources.
     */
    public static Bitmap generateTextThumbnailBitmap(Context context, String fileName) {
        if (context == null || TextUtils.isEmpty(fileName)) {
            OneTouchLog.info("OtThumbUtils", "generateThumbnailForText return due to null or empty");
            return null;
        }
        OneTouchLog.info("OtThumbUtils", "generateTextThumbnailBitmap: " + fileName);
        Context resourcesContext = context.getApplicationContext();
        return BitmapUtils.createCompositeBitmap(resourcesContext,
                getBitmapFromDrawable(ColorUtil.getDrawable(resourcesContext, DrawableRes.TEXT_BG)),
                getBitmapFromDrawable(ColorUtil.getDrawable(resourcesContext, DrawableRes.TEXT_FRAME)),
                getBitmapFromDrawable(ColorUtil.getDrawable(resourcesContext, DrawableRes.TEXT_ICON)), fileName, -1, 20.0f);
    }

    /**
     * Returns 10 when the name has no dot or an unlisted extension. For "a.tar.gz" only ".gz" is
     * compared, so it returns 10.
     */
    private static int getFileTypeByExtension(String name) {
        if (name.lastIndexOf(".") < 0) {
            return 10;
        }
        String fileType = name.substring(name.lastIndexOf("."));
        if (Arrays.stream(pdfExtensions).anyMatch(Predicate.isEqual(fileType))) {
            return 11;
        } else if (Arrays.stream(wordExtensions).anyMatch(Predicate.isEqual(fileType))) {
            return 12;
        } else if (Arrays.stream(spreadsheetExtensions).anyMatch(Predicate.isEqual(fileType))) {
            return 13;
        } else if (Arrays.stream(presentationExtensions).anyMatch(Predicate.isEqual(fileType))) {
            return 14;
        } else if (Arrays.stream(textExtensions).anyMatch(Predicate.isEqual(fileType))) {
            return 15;
        } else if (Arrays.stream(htmlExtensions).anyMatch(Predicate.isEqual(fileType))) {
            return 16;
        } else if (Arrays.stream(zipExtensions).anyMatch(Predicate.isEqual(fileType))) {
            return 17;
        } else if (Arrays.stream(sevenZipExtensions).anyMatch(Predicate.isEqual(fileType))) {
            return 18;
        } else if (Arrays.stream(rarExtensions).anyMatch(Predicate.isEqual(fileType))) {
            return 19;
        } else if (Arrays.stream(xmlExtensions).anyMatch(Predicate.isEqual(fileType))) {
            return 20;
        } else if (Arrays.stream(keyExtensions).anyMatch(Predicate.isEqual(fileType))) {
            return 21;
        } else if (Arrays.stream(hdocExtensions).anyMatch(Predicate.isEqual(fileType))) {
            return 22;
        } else {
            return 10;
        }
    }

    /**
     * Prefers the provider's DISPLAY_NAME column, then TITLE, and otherwise uses the last path
     * segment of the Uri. Query failures, including SecurityException, are logged and swallowed so
     * that the path fallback still runs.
     */
    public static String getFileName(Context context, Uri uri) {
        String name = "";
        context = context.getApplicationContext();
        // try-with-resources closes the cursor even when reading a column throws.
        try (Cursor cursor = queryCursor(context.getContentResolver(), uri)) {
            if (cursor != null && cursor.getCount() > 0) {
                int columnDisplayName = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int columnTitle = cursor.getColumnIndex(MediaStore.MediaColumns.TITLE);
                // Only the first row is read, because a single-item Uri is expected to describe
                // one file.
                cursor.moveToFirst();
                if (columnDisplayName != -1) {
                    name = cursor.getString(columnDisplayName);
                } else if (columnTitle != -1) {
                    name = cursor.getString(columnTitle);
                } else {
                    OneTouchLog.error("OtThumbUtils", "getFileName, filename not found");
                }
            }
        } catch (SecurityException e) {
            OneTouchLog.error("OtThumbUtils", "getFileName, SecurityException");
        } catch (Exception e) {
            OneTouchLog.error("OtThumbUtils", "getFileName, Exception");
        }
        // This covers an empty query, a missing column, a caught exception and a column that held
        // an empty value. For example, a path "/external/images/42" yields "42".
        if (TextUtils.isEmpty(name)) {
            name = uri.getPath();
            int index = name.lastIndexOf('/');
            if (index != -1) {
                name = name.substring(index + 1);
            }
        }
        return name;
    }

    /**
     * Returns -1 for an empty name. Otherwise the mime type string is matched by substring, so any
     * type containing "video" maps to 3, and anything unmatched goes on to the extension table.
     */
    public static int getFileType(Context context, String fileName) {
        OneTouchLog.info("OtThumbUtils", "getFileType fileName: " + fileName);
        if (TextUtils.isEmpty(fileName)) {
            return -1;
        }
        // The ".apk" suffix is checked before the mime lookup so that packages are always routed
        // to the APK branch, whatever type the lookup reports. The check is case-sensitive.
        if (fileName.endsWith(".apk")) {
            return 7;
        }
        String fileTypeFromName = MimeTypes.getMimeType(fileName);
        // "text/plain" is tested first so that it maps to 5 before the broader substring checks
        // run.
        if (fileTypeFromName.contains("text/plain")) {
            return 5;
        } else if (fileTypeFromName.contains("video")) {
            return 3;
        } else if (fileTypeFromName.contains("audio")) {
            return 4;
        } else if (fileTypeFromName.contains("image")) {
            return 2;
        } else {
            return getFileTypeByExtension(fileName);
        }
    }

    /**
     * Opens the content three times because each pass consumes its stream: once for the EXIF
     * orientation, once to read bounds only, and once for the sampled decode. Any exception gives
     * null.
     */
    private static Bitmap getImageBitmapByUri(Context context, Uri uri, int reqWidth, int reqHeight) {
        ContentResolver contentResolver = context.getContentResolver();
        int orientation = 0;
        InputStream inputStream = null;
        try {
            inputStream = contentResolver.openInputStream(uri);
            if (inputStream == null) {
                OneTouchLog.warn("OtThumbUtils", "getImageBitmapByUri Failed to open input stream for uri: " + uri);
                return null;
            }
            ExifInterface exif = new ExifInterface(inputStream);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
            // The EXIF stream is closed before it is replaced; the finally block only sees the
            // stream open at that moment.
            inputStream.close();
            OneTouchLog.info("OtThumbUtils", "getImageBitmapByUri orientation: " + orientation);
            inputStream = contentResolver.openInputStream(uri);
            if (inputStream == null) {
                OneTouchLog.warn("OtThumbUtils", "getImageBitmapByUri inputStream is null");
                return null;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();
            // The sample size must be computed from the bounds-only pass and set before
            // inJustDecodeBounds is cleared. Otherwise the full-resolution image would be decoded.
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            OneTouchLog.info("OtThumbUtils", "getImageBitmapByUri options.inSampleSize: " + options.inSampleSize);
            options.inJustDecodeBounds = false;
            inputStream = contentResolver.openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            if (bitmap == null) {
                OneTouchLog.warn("OtThumbUtils", "getImageBitmapByUri Failed to decode bitmap for uri: " + uri);
                return null;
            }
            // ORIENTATION_UNDEFINED also goes through rotateBitmap, which applies no rotation for
            // it but still returns a fresh copy.
            if (orientation != ExifInterface.ORIENTATION_NORMAL) {
                bitmap = rotateBitmap(bitmap, orientation);
            }
            // scaleAndCropBitmap recycles the decoded bitmap, so only its return value survives.
            return scaleAndCropBitmap(context, bitmap, reqWidth, reqHeight);
        } catch (Exception e) {
            OneTouchLog.error("OtThumbUtils", "getImageBitmapByUri error: " + e.getLocalizedMessage());
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    OneTouchLog.warn("OtThumbUtils", "Failed to close stream: " + e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Grabs the sync frame nearest to time zero and passes the center-cropped frame and the video
     * icon to BitmapUtils.composeCenteredBitmap. If extraction fails, the frame is null and
     * scaleAndCropBitmap also returns null for it.
     */
    private static Bitmap getVideoBitmapByUri(Context context, Uri uri, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (IllegalArgumentException e) {
            OneTouchLog.info("OtThumbUtils", "getVideoBitmapByUri err :" + e.getLocalizedMessage());
        } finally {
            try {
                // The retriever is released in finally so that it is freed whether or not a frame
                // was produced.
                retriever.release();
            } catch (IOException e) {
                OneTouchLog.info("OtThumbUtils", "getVideoBitmapByUri retriever release err:" + e.getLocalizedMessage());
            }
        }

        int iconResId = DrawableRes.VIDEO_ICON;
        Bitmap targetBitmap = getBitmapFromDrawable(ColorUtil.getDrawable(context, iconResId));
        Bitmap scaledBitmap = scaleAndCropBitmap(context, bitmap, reqWidth, reqHeight);
        return BitmapUtils.composeCenteredBitmap(context, scaledBitmap, targetBitmap);
    }

    private static Cursor queryCursor(ContentResolver resolver, Uri uri) {
        // Query all columns from uri, and handle exceptions by callers.
        return resolver.query(uri, null, null, null, null);
    }

    /**
     * Handles only the plain 90, 180 and 270 degree EXIF rotations. Mirrored and other
     * orientations keep an identity matrix and yield an unrotated copy. A null source is returned
     * as is.
     */
    public static Bitmap rotateBitmap(Bitmap src, int orientation) {
        OneTouchLog.info("OtThumbUtils", "rotateBitmap orientation =" + orientation + "src null " + (src == null));
        if (src == null) {
            return src;
        }

        Bitmap rotateBitmap = null;
        try {
            Matrix matrix = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90f);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180f);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270f);
                    break;
                default:
                    break;
            }
            // With filtering on, createBitmap applies the matrix. For a 90 or 270 degree turn,
            // width and height swap, so 4000×3000 becomes 3000×4000.
            rotateBitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
            // The equality check keeps src alive in case createBitmap returns the same object;
            // otherwise the source is recycled because the caller continues with the rotated copy.
            if (rotateBitmap != null && !rotateBitmap.equals(src)) {
                src.recycle();
            }
        } catch (NumberFormatException ex) {
            OneTouchLog.error("OtThumbUtils", "rotateBitmapForJPG NumberFormatException error");
            // After this exception the unrotated source is returned.
            if (rotateBitmap == null) {
                rotateBitmap = src;
            }
        }
        OneTouchLog.info("OtThumbUtils", "rotateBitmap  end =" + (rotateBitmap == null));
        return rotateBitmap;
    }

    /**
     * Uses COMPLEX_UNIT_SP, so the user's font scale is applied on top of the density, and the
     * result is truncated. For example, 20 sp at density 3.0 with font scale 1.0 gives 60.
     */
    public static int spToPx(Context context, float sp) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float fsp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics);
        return (int) fsp;
    }
}
