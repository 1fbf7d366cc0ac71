/*
 * Builds square thumbnail bitmaps for an item being shared, picking the source from what the item
 * is: a center-cropped, corner-rounded image, a video frame with a centered play button, an app
 * icon for an APK, a per-extension file icon, or an app icon when shared text holds a web address.
 * An instance is filled by its constructor, then createThumbnail() chooses a path from the first
 * URI, the text or a provider lookup and stores the result in mThumbnail for getThumbnail(). The
 * static create* methods do the per-type work and can also be called on their own.
 * createDefaultBackground() and the setters fill or replace the stored bitmaps independently.
 */
package thumbnail;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.hihonor.android.content.res.ResourcesEx;
import com.hihonor.android.elnedor.common.ElneDorApplication;
import com.hihonor.android.elnedor.common.FileTypeUtils;
import com.hihonor.android.elnedor.common.MimeTypes;
import com.hihonor.android.instantshare.R;

import app.capsule.CapsuleManager;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.elnedor.utils.ElneDorLog;
import app.elnedor.utils.ThumbNailUtils;

public class CapsuleThumbnail {
    private static final String TAG = "e";
    private static final String[] PDF_EXTENSIONS = {".pdf"};
    private static final String[] DOC_EXTENSIONS = {".doc", ".docx", ".rtf"};
    private static final String[] XLS_EXTENSIONS = {".xls", ".xlsx"};
    private static final String[] PPT_EXTENSIONS = {".pps", ".ppt", ".pptx"};
    private static final String[] TEXT_EXTENSIONS = {".txt"};
    private static final String[] LOG_EXTENSIONS = {".log"};
    private static final String[] HTML_EXTENSIONS = {".html"};
    private static final String[] ZIP_EXTENSIONS = {".zip"};
    private static final String[] S_ZIP_EXTENSIONS = {".7z"};
    private static final String[] RAR_EXTENSIONS = {".rar"};
    private static final String[] XML_EXTENSIONS = {".xml"};
    /**
     * Selection argument passed to the provider named by mQueryUri; only used by
     * loadThumbnailFromProvider when both are non-null.
     */
    private String mQueryArg;
    private String mQueryUri;
    /**
     * Only the first element is used; a null or empty list sends createThumbnail to the provider
     * lookup or the text path.
     */
    private List<Uri> mUriList;
    private CharSequence mSendText;
    /**
     * Compared against 500 in createThumbnail; above that with no URIs, the thumbnail comes from
     * the provider instead of the list.
     */
    private long mSize = 0;

    /**
     * Stays null until createThumbnail, setCardThumbnail or setThumbnailByFileName stores a
     * bitmap; a failed creation leaves the previous value in place.
     */
    private Bitmap mThumbnail = null;
    /**
     * Only createDefaultBackground sets this.
     */
    private Bitmap mBackground = null;

    /**
     * Leaves every field at its default, so createThumbnail takes the text path with null text,
     * gets null and keeps mThumbnail null.
     */
    public CapsuleThumbnail() {
    }

    /**
     * Only stores the arguments; no bitmap is built until createThumbnail is called.
     */
    public CapsuleThumbnail(long size, CharSequence text, List<Uri> list, String extraProvider, String extraProviderArg) {
        mSize = size;
        mSendText = text;
        mUriList = list;
        mQueryUri = extraProvider;
        mQueryArg = extraProviderArg;
    }

    /**
     * addPlayButtonToThumbnail
     *
     * @param ctx     ctx
     * @param iconSrc iconSrc
     * @return Bitmap
     */
    private static Bitmap addPlayButton(Context ctx, Bitmap iconSrc) {
        if (iconSrc == null) {
            ElneDorLog.logError(TAG, "addPlayButtonToThumbnail oriBitmap is null");
            return null;
        }

        // The output copies the source size and config, so the source bitmap itself is never drawn
        // on.
        int width = iconSrc.getWidth();
        int height = iconSrc.getHeight();
        Bitmap result = Bitmap.createBitmap(width, height, iconSrc.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(iconSrc, 0, 0, null);
        Drawable play = ContextCompat.getDrawable(ctx, R.drawable.ic_play_video_large);
        if (play == null) {
            ElneDorLog.logError(TAG, "addPlayButtonToThumbnail getDrawable null");
            // Without the drawable the caller still gets the plain copy, not null.
            return result;
        }

        int playW = play.getIntrinsicWidth();
        int playH = play.getIntrinsicHeight();
        // Centers the icon: a 256x256 image with a 96x96 icon gives left = top = (256 - 96) / 2 =
        // 80.
        int left = (width - playW) / 2;
        int top = (height - playH) / 2;
        play.setBounds(left, top, left + playW, top + playH);
        play.draw(canvas);
        return result;
    }

    /**
     * 居中裁剪
     */
    private static Bitmap cropCenter(Bitmap originBitmap, int dstWidth, int dstHeight) {
        // Scales by the smaller fit so the destination is fully covered, then shifts the overflow
        // half off each side; nothing is letterboxed.
        float scale;

        // 计算变换矩阵
        Matrix matrix = new Matrix();
        float dx = 0;
        float dy = 0;
        // Cross-multiplied aspect comparison avoids division: wider-than-target sources fit by
        // height. Example: 400x200 into 100x100 gives 400*100 > 100*200, so scale = 100/200 = 0.5,
        // the scaled width is 200 and dx = (100 - 200) * 0.5 = -50.
        if (originBitmap.getWidth() * dstHeight > dstWidth * originBitmap.getHeight()) {
            // 原图的高宽比例小于目标高宽比例，要在高度上做缩放
            scale = (float) dstHeight / (float) originBitmap.getHeight();
            dx = (dstWidth - originBitmap.getWidth() * scale) * 0.5f;
        } else {
            // 原图的高宽比例大于目标高宽比例，要在宽度上做缩放
            scale = (float) dstWidth / (float) originBitmap.getWidth();
            // Taller sources fit by width: 200x400 into 100x100 gives scale 0.5 and dy = (100 -
            // 200) * 0.5 = -50.
            dy = (dstHeight - originBitmap.getHeight() * scale) * 0.5f;
        }
        matrix.setScale(scale, scale);
        // Applying the translation after the scale keeps dx and dy in destination pixels; a
        // pre-translation would be multiplied by scale.
        matrix.postTranslate(dx, dy);   // 此处必须后移

        // 根据变换矩阵生成缩放图
        Bitmap result = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        new Canvas(result).drawBitmap(originBitmap, matrix, paint);
        return result;
    }

    /**
     * 根据mime type生成缩略图: 云盘图标 or 图片
     *
     * @param displayName 显示文件名
     * @param uri         uri
     */
    private static Bitmap createIconThumbnail(String displayName, Uri uri) {
        // The category comes from the display name's type, so a wrong or missing extension picks
        // the default branch.
        String mimeType = MimeTypes.getMimeType(displayName);
        int type = MimeTypes.getFileCategory(mimeType);

        Context context = ElneDorApplication.getAppContext();
        // 1: 文档, 2: 图片, 3: 视频, 4: 音频, 5: 文本
        switch (type) {
            case 1: {
                Drawable file = ContextCompat.getDrawable(context, getFileIconRes(displayName));
                return ThumbNailUtils.drawableToBitmap(file);
            }
            case 2: {
                // Images are returned as decoded from the URI, without the crop or rounding that
                // createImageThumbnail applies.
                return ThumbNailUtils.getBitmapByUri(context, uri);
            }
            case 3: {
                Drawable file = ContextCompat.getDrawable(context, R.drawable.hidisk_icon_video_grid_local);
                return ThumbNailUtils.drawableToBitmap(file);
            }
            case 4: {
                Drawable file = ContextCompat.getDrawable(context, R.drawable.hidisk_icon_audio_grid_local);
                return ThumbNailUtils.drawableToBitmap(file);
            }
            case 5: {
                // Text files get their own extension table, which includes .log; .log is absent
                // from getFileIconRes.
                return ThumbNailUtils.drawableToBitmap(context.getDrawable(getTextIconRes(displayName)));
            }
            default: {
                // Starts from the unknown icon and keeps it when no extension can be read from the
                // name.
                int iconRes = R.drawable.hidisk_icon_unknown_grid_local;
                String ext = FileTypeUtils.getFileExtension(displayName);
                if (ext != null) {
                    iconRes = FileTypeUtils.getIconResIdByFileType(ext);
                }
                return ThumbNailUtils.drawableToBitmap(context.getDrawable(iconRes));
            }
        }
    }

    /**
     * 生成文件缩略图
     *
     * @param uri  uri
     * @return return
     */
    public static Bitmap createFileThumbnail(Uri uri) {
        if (uri == null) {
            ElneDorLog.logError(TAG, "generateCapsuleThumbnailForFile invalid uri");
            return null;
        }

        Context ctx = ElneDorApplication.getAppContext();
        // 第一步: 获取文件明细
        String displayName = null;
        // Try-with-resources closes the cursor; any exception leaves displayName null so the URI
        // path fallback below still yields a name.
        try (Cursor cursor = queryCursor(ctx.getContentResolver(), uri)) {
            if (cursor != null && cursor.getCount() > 0) {
                // DISPLAY_NAME is preferred; TITLE is the fallback for providers that only expose
                // a title column.
                int nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                int titleIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                // Only the first row is read even if the query returns several.
                cursor.moveToFirst();
                if (nameIndex != -1) {
                    displayName = cursor.getString(nameIndex);
                } else if (titleIndex != -1) {
                    displayName = cursor.getString(titleIndex);
                } else {
                    ElneDorLog.logError(TAG, "generateCapsuleThumbnail, filename not found");
                }
            }
        } catch (SecurityException e) {
            ElneDorLog.logError(TAG, "generateCapsuleThumbnail, SecurityException");
        } catch (Exception e) {
            ElneDorLog.logError(TAG, "generateCapsuleThumbnail, Exception");
        }

        if (TextUtils.isEmpty(displayName)) {
            // 没有查到文件名，取uri路径的最后一段
            displayName = uri.getPath();
            int index = displayName.lastIndexOf('/');
            if (index != -1) {
                displayName = displayName.substring(index + 1);
            }
        }

        // APKs are recognised by a case-sensitive ".apk" suffix on the resolved name.
        if (!TextUtils.isEmpty(displayName) && displayName.endsWith(".apk")
            && uri.getPath() != null && !uri.getPath().isEmpty()) {
            String path = uri.getPath();

            if (path.startsWith("/share/")) {
                // Removes every "/share/" occurrence so the remaining path can be read as a file
                // path: "/share/sdcard/a.apk" becomes "sdcard/a.apk".
                path = path.replace("/share/", "");
            }
            PackageManager pm = ctx.getPackageManager();
            PackageInfo packageInfo = pm.getPackageArchiveInfo(path,
                    PackageManager.GET_ACTIVITIES);
            // A null result means the archive could not be read, in which case the generic icon
            // path below handles the file.
            if (packageInfo != null) {
                ApplicationInfo appInfo = packageInfo.applicationInfo;
                // A theme drawable for the package wins; the package manager's icon is used only
                // when the theme has none.
                Drawable appDrawable = ResourcesEx.getThemeDrawableByName(ctx.getResources(), appInfo.packageName);
                if (appDrawable == null) {
                    appDrawable = pm.getApplicationIcon(appInfo);
                }
                ElneDorLog.logInfo(TAG, "generateCapsuleThumbnail by getApplicationIcon");
                return ThumbNailUtils.drawableToBitmap(appDrawable);
            }
        }

        ElneDorLog.logInfo(TAG, "generateCapsuleThumbnail by common file");
        // Non-APK files, and APKs whose archive could not be read, end up here.
        return createIconThumbnail(displayName, uri);
    }

    /**
     * 生成图片缩略图
     *
     * @param uri       uri
     * @param limitSize 是否将裁剪尺寸限制为256
     * @return return
     */
    public static Bitmap createImageThumbnail(Uri uri, boolean limitSize) {
        if (uri == null) {
            ElneDorLog.logError(TAG, "generateCapsuleThumbnailForImage invalid uri");
            return null;
        }

        Context ctx = ElneDorApplication.getAppContext();
        Bitmap oriBitmap = ThumbNailUtils.getBitmapByUri(ctx, uri);
        if (oriBitmap == null) {
            ElneDorLog.logError(TAG, "generateCapsuleThumbnailForImage oriBitmap is null");
            return null;
        }
        // The square side is the shorter edge, so a 1080x1920 image crops to 1080, or to 256 when
        // limitSize is set; cropCenter scales the content down to that side.
        int cropSize = Math.min(oriBitmap.getWidth(), oriBitmap.getHeight());
        if (limitSize && cropSize > 256) {
            ElneDorLog.logInfo(TAG, "[MagicRingTag] generateCapsuleThumbnailForImage: change cropSize: " + cropSize + " small.");
            cropSize = 256;
        }
        Bitmap bitmap = cropCenter(oriBitmap, cropSize, cropSize);
        ElneDorLog.logInfo(TAG, "generateCapsuleThumbnailForImage end, cropSize: " + cropSize);
        // The corner radius is a quarter of the side: 256 gives 64.
        return ThumbNailUtils.getRoundedCornerBitmap(bitmap, (int) (cropSize * 0.25));
    }

    /**
     * 生成文本缩略图
     */
    private static Bitmap createTextThumbnail(CharSequence sendText) {
        if (sendText == null) {
            ElneDorLog.logError(TAG, "generateCapsuleThumbnailForText but mSendText is null");
            return null;
        }

        String text = String.valueOf(sendText);
        Matcher matcher = Pattern.compile("(http|https)://([^/]+)[.](com|org|net|edu|gov|cn|info|biz)/([^/]*)").matcher(text);
        if (matcher.find()) {
            ElneDorLog.logInfo(TAG, "generateCapsuleThumbnailForText for getIconForWebPage end");
            return getWebPageIcon();
        }

        // Text without a matching address produces no thumbnail, so createThumbnail keeps the old
        // mThumbnail.
        return null;
    }

    /**
     * 生成视频缩略头图
     *
     * @param uri       uri
     * @param limitSize 是否将裁剪尺寸限制为256
     * @return return
     */
    public static Bitmap createVideoThumbnail(Uri uri, boolean limitSize) {
        if (uri == null) {
            ElneDorLog.logError(TAG, "generateCapsuleThumbnailForVideo invalid uri");
            return null;
        }

        // 第一步: 加载视频缩略图
        Context ctx = ElneDorApplication.getAppContext();
        // A missing frame returns the generic video icon instead of null, so this path yields a
        // bitmap even when decoding fails.
        Bitmap oriBitmap = ThumbNailUtils.getVideoThumb(ctx, uri);
        if (oriBitmap == null) {
            ElneDorLog.logError(TAG, "generateCapsuleThumbnailForImage oriBitmap is null");
            Drawable file = ContextCompat.getDrawable(ctx, R.drawable.hidisk_icon_video_grid_local);
            return ThumbNailUtils.drawableToBitmap(file);
        }
        int cropSize = Math.min(oriBitmap.getWidth(), oriBitmap.getHeight());
        if (limitSize && cropSize > 256) {
            ElneDorLog.logInfo(TAG, "[MagicRingTag] generateCapsuleThumbnailForVideo: change cropSize: " + cropSize + " small.");
            cropSize = 256;
        }
        // 第二步: 中心裁剪
        Bitmap bitmap = cropCenter(oriBitmap, cropSize, cropSize);

        // 第三步: 添加播放按钮
        Bitmap sticker = addPlayButton(ctx, ThumbNailUtils.getRoundedCornerBitmap(bitmap, (int) (cropSize * 0.25)));

        return sticker;
    }

    private void loadThumbnailFromProvider() {
        // Both values are needed: mQueryUri names the provider and mQueryArg is its single
        // selection argument.
        if (mQueryUri == null || mQueryArg == null) {
            ElneDorLog.logError(TAG, "generateCapsuleThumbnailOverMax invalid mQueryUri or mQueryArg");
            return;
        }

        Context ctx = ElneDorApplication.getAppContext();
        // Selection and sort order are null; only the selection argument narrows the query.
        try (Cursor cursor = ctx.getContentResolver().query(Uri.parse(mQueryUri),
                null, null, new String[]{mQueryArg}, null, null)) {
            // An empty result returns quietly, leaving mThumbnail unchanged.
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }

            // Reads the "uri" column of the first row; the rest of the method dispatches on that
            // URI like createThumbnail.
            String uriStr = cursor.getString(cursor.getColumnIndex("uri"));
            if (uriStr == null) {
                ElneDorLog.logError(TAG, "generateCapsuleThumbnailOverMax but uri is null");
                return;
            }
            Uri uri = Uri.parse(uriStr);
            Bitmap thumbnail = null;
            // Provider results are never size-limited (limitSize false), same as the list path.
            if (FileTypeUtils.isImageUri(ctx, uri)) {
                thumbnail = createImageThumbnail(uri, false);
            } else if (FileTypeUtils.isVideoUri(ctx, uri)) {
                thumbnail = createVideoThumbnail(uri, false);
            } else {
                thumbnail = createFileThumbnail(uri);
            }
            if (thumbnail != null) {
                mThumbnail = thumbnail;
                ElneDorLog.logInfo(TAG, "generateCapsuleThumbnailOverMax end");
            } else {
                ElneDorLog.logWarn(TAG, "generateCapsuleThumbnailOverMax failed.");
            }
        } catch (SecurityException e) {
            ElneDorLog.logError(TAG, "generateCapsuleThumbnailOverMax securityException");
        } catch (Exception e) {
            ElneDorLog.logError(TAG, "generateCapsuleThumbnailOverMax exception: " + e);
        }
    }

    /**
     * Returns a drawable resource id; null or dotless names get the unknown icon.
     */
    private static int getFileIconRes(String fileName) {
        int iconRes = R.drawable.hidisk_icon_unknown_grid_local;
        if (fileName == null) {
            return iconRes;
        }

        if (fileName.lastIndexOf(".") < 0) {
            return iconRes;
        }

        // The extension keeps its dot and case, so "report.pdf" gives ".pdf" and matches, while
        // "Report.PDF" gives ".PDF" and falls to the FileTypeUtils branch.
        String extension = fileName.substring(fileName.lastIndexOf("."));
        // Tables are checked in order and the first match wins; each list is compared with exact
        // string equality.
        if (Arrays.stream(PDF_EXTENSIONS).anyMatch(Predicate.isEqual(extension))) {
            iconRes = R.drawable.hidisk_icon_pdf_grid_local;
        } else if (Arrays.stream(DOC_EXTENSIONS).anyMatch(Predicate.isEqual(extension))) {
            iconRes = R.drawable.hidisk_icon_doc_grid_local;
        } else if (Arrays.stream(XLS_EXTENSIONS).anyMatch(Predicate.isEqual(extension))) {
            iconRes = R.drawable.hidisk_icon_xls_grid_local;
        } else if (Arrays.stream(PPT_EXTENSIONS).anyMatch(Predicate.isEqual(extension))) {
            iconRes = R.drawable.hidisk_icon_ppt_grid_local;
        } else if (Arrays.stream(TEXT_EXTENSIONS).anyMatch(Predicate.isEqual(extension))) {
            iconRes = R.drawable.hidisk_icon_text_grid_local;
        } else if (Arrays.stream(HTML_EXTENSIONS).anyMatch(Predicate.isEqual(extension))) {
            iconRes = R.drawable.hidisk_icon_html_grid_local;
        } else if (Arrays.stream(ZIP_EXTENSIONS).anyMatch(Predicate.isEqual(extension))) {
            iconRes = R.drawable.hidisk_icon_zip_grid_local;
        } else if (Arrays.stream(S_ZIP_EXTENSIONS).anyMatch(Predicate.isEqual(extension))) {
            iconRes = R.drawable.hidisk_icon_7z_grid_local;
        } else if (Arrays.stream(RAR_EXTENSIONS).anyMatch(Predicate.isEqual(extension))) {
            iconRes = R.drawable.hidisk_icon_rar_grid_local;
        } else if (Arrays.stream(XML_EXTENSIONS).anyMatch(Predicate.isEqual(extension))) {
            iconRes = R.drawable.hidisk_icon_xml_grid_local;
        } else {
            // Extensions outside the local tables defer to FileTypeUtils, which may still map them
            // to an icon.
            String ext = FileTypeUtils.getFileExtension(fileName);
            if (ext != null) {
                iconRes = FileTypeUtils.getIconResIdByFileType(ext);
            }
        }

        return iconRes;
    }

    private static Bitmap getWebPageIcon() {
        // The value from getTransferSessionId is used directly as a package name for the lookups
        // below.
        String fromPackage = CapsuleManager.getInstance().getTransferSessionId();
        if (fromPackage == null) {
            ElneDorLog.logError(TAG, "getIconForWebPage but fromPackage is null");
            return null;
        }

        Context context = ElneDorApplication.getAppContext();
        // Preloaded so that an unknown package still produces the unknown icon after the catch.
        Drawable appDrawable = context.getDrawable(R.drawable.hidisk_icon_unknown_grid_local);
        PackageManager pm = context.getPackageManager();
        try {
            // appInfo is needed only for the fallback icon; a NameNotFoundException skips both
            // lookups.
            ApplicationInfo appInfo = pm.getApplicationInfo(fromPackage, 0);
            appDrawable = ResourcesEx.getThemeDrawableByName(context.getResources(), fromPackage);
            if (appDrawable == null) {
                appDrawable = pm.getApplicationIcon(appInfo);
            }
        } catch (PackageManager.NameNotFoundException e) {
            ElneDorLog.logError(TAG, "getIconForWebPage: NameNotFoundException");
        }

        return ThumbNailUtils.drawableToBitmap(appDrawable);
    }

    /**
     * Same shape as getFileIconRes but with the text, log and XML table; anything else goes to
     * FileTypeUtils.
     */
    private static int getTextIconRes(String fileName) {
        int iconRes = R.drawable.hidisk_icon_unknown_grid_local;
        if (fileName == null) {
            return iconRes;
        }

        if (fileName.lastIndexOf(".") < 0) {
            return iconRes;
        }

        String extension = fileName.substring(fileName.lastIndexOf("."));
        if (Arrays.stream(TEXT_EXTENSIONS).anyMatch(Predicate.isEqual(extension))) {
            iconRes = R.drawable.hidisk_icon_text_grid_local;
        } else if (Arrays.stream(LOG_EXTENSIONS).anyMatch(Predicate.isEqual(extension))) {
            iconRes = R.drawable.hidisk_icon_log_grid_local;
        } else if (Arrays.stream(XML_EXTENSIONS).anyMatch(Predicate.isEqual(extension))) {
            iconRes = R.drawable.hidisk_icon_xml_grid_local;
        } else {
            String ext = FileTypeUtils.getFileExtension(fileName);
            if (ext != null) {
                iconRes = FileTypeUtils.getIconResIdByFileType(ext);
            }
        }

        return iconRes;
    }

    /**
     * 1: 图片, 2: 视频, 3: 文件, 4: 无uri(文本)
     */
    private int getMediaType(Uri uri) {
        // A null URI means no file was shared, so the caller treats the item as text.
        if (uri == null) {
            return 4;
        }
        Context ctx = ElneDorApplication.getAppContext();
        if (FileTypeUtils.isImageUri(ctx, uri)) {
            return 1;
        } else if (FileTypeUtils.isVideoUri(ctx, uri)) {
            return 2;
        } else {
            return 3;
        }
    }

    private static Cursor queryCursor(ContentResolver resolver, Uri uri) {
        // No projection, so every column is returned; createFileThumbnail picks the name columns
        // by index.
        return resolver.query(uri, null, null, null, null);
    }

    /**
     * createThumbnail
     */
    public void createThumbnail() {
        // Large items without a URI list are resolved through the provider, and that path returns
        // here without running the steps below.
        if (mSize > 500L && (mUriList == null || mUriList.isEmpty())) {
            // 超阈值，去query provider获取文件路径
            loadThumbnailFromProvider();
            return;
        }
        Uri uri = null;
        if (mUriList != null && mUriList.size() > 0) {
            // Only the first URI of a multi-item share drives the thumbnail.
            uri = mUriList.get(0);
        }

        // 第一步：判断mime type
        int mimeType = getMediaType(uri);
        ElneDorLog.logInfo(TAG, "generateCapsuleThumbnail mimeType:" + mimeType);

        // 第二步: 针对不同类别，生成头图
        Bitmap thumbnail = null;
        switch (mimeType) {
            case 1:
                thumbnail = createImageThumbnail(uri, false);
                break;
            case 2:
                thumbnail = createVideoThumbnail(uri, false);
                break;
            case 4:
                thumbnail = createTextThumbnail(mSendText);
                break;
            // Type 3 (plain file) has no case of its own and lands in default.
            default:
                thumbnail = createFileThumbnail(uri);
                break;
        }

        // 第三步: 头图更新
        if (thumbnail != null) {
            mThumbnail = thumbnail;
        } else {
            ElneDorLog.logWarn(TAG, "generateCapsuleThumbnail failed.");
        }
    }

    public void createDefaultBackground() {
        Context context = ElneDorApplication.getAppContext();
        // A 100x100 bitmap filled with one color; rounding uses a fixed radius of 16.
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(ContextCompat.getColor(context, com.hihonor.uikit.hnbubble.R.color.magic_white));
        mBackground = ThumbNailUtils.getRoundedCornerBitmap(bitmap, 16);
    }

    /**
     * getter
     *
     * @return Bitmap
     */
    public Bitmap getThumbnail() {
        return mThumbnail;
    }

    public CharSequence getText() {
        return mSendText;
    }

    public Bitmap getBackgroundThumbnail() {
        return mBackground;
    }

    /**
     * Replaces mThumbnail with a square, corner-rounded crop of any non-null bitmap, without the
     * 256 limit the create methods offer.
     */
    public void setCardThumbnail(Bitmap oriBitmap) {
        if (oriBitmap == null) {
            ElneDorLog.logError(TAG, "setCardThumbnail but oriBitmap is null");
            return;
        }

        // Same crop and radius rule as createImageThumbnail: a 300x500 input becomes 300x300 with
        // radius 75.
        int cropSize = Math.min(oriBitmap.getWidth(), oriBitmap.getHeight());
        Bitmap bitmap = cropCenter(oriBitmap, cropSize, cropSize);
        mThumbnail = ThumbNailUtils.getRoundedCornerBitmap(bitmap, (int) (cropSize * 0.25));
    }

    /**
     * 根据文件后缀设置图标
     *
     * @param fileName fileName
     */
    public void setThumbnailByFileName(String fileName) {
        // Unlike getFileIconRes, the icon comes only from FileTypeUtils, without the local
        // extension tables.
        Context context = ElneDorApplication.getAppContext();
        int iconRes = R.drawable.hidisk_icon_unknown_grid_local;
        if (fileName == null) {
            ElneDorLog.logError(TAG, "fileName is null");
            mThumbnail = ThumbNailUtils.drawableToBitmap(context.getDrawable(R.drawable.hidisk_icon_unknown_grid_local));
            return;
        }
        String extension = FileTypeUtils.getFileExtension(fileName);
        // A name with no readable extension keeps the unknown icon.
        if (extension != null) {
            iconRes = FileTypeUtils.getIconResIdByFileType(extension);
        }
        mThumbnail = ThumbNailUtils.drawableToBitmap(context.getDrawable(iconRes));
    }
}
