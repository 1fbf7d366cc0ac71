/*
 * Builds fixed-size card images on a Canvas and encodes bitmaps as size-capped PNG bytes. Each of
 * the three card builders sizes its output from getLayoutParams, which derives a 3:4 card from the
 * display. Each builder then layers a background and an icon, and createCompositeBitmap and
 * createLinkBitmap add an optional label rendered by createTextBitmap. The builders recycle the
 * bitmaps passed to them, so callers hand over those inputs and must not draw them afterwards.
 * createLinkBitmap also picks an overlay and a text color from the background's brightness, and
 * returns a copy rounded by getRoundedCornerBitmap. getAppIcon loads a package's icon as a
 * Drawable.
 */
package app.util2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;

import app.log.OneTouchLog;
import app.log.OtShareUtils;
import app.res3.DrawableRes;
import app.res3.ResourceIdsPrimary;
import screen.DpConverter;
import compat.ColorUtil;

public class BitmapUtils {
    private static final String TAG = "OtBitmapUtils";

    // 将Bitmap转换为byte数组
    public static byte[] bitmapToByteArray(Bitmap bitmap) {
        // Encodes the bitmap as PNG, then keeps halving both dimensions and re-encoding while the
        // result exceeds 900000 bytes. The quality argument has no effect on lossless PNG. A null
        // bitmap fails at the first compress call.
        OneTouchLog.info(TAG, "bitmapToByteArray start, bitmap: " + bitmap);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream); // 将Bitmap压缩为PNG格式
        byte[] byteArray = stream.toByteArray();
        OneTouchLog.info(TAG, "bitmapToByteArray, bitmap data length: " + byteArray.length);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Each pass rescales the original bitmap, not the last scaled copy, to the halved size. A
        // 4000x3000 bitmap tries 2000x1500, then 1000x750, and so on until the PNG fits.
        while (byteArray.length > 900000) {
            width /= 2;
            height /= 2;
            // If halving would reach zero in either dimension, the loop stops and keeps the bytes
            // from the previous size, which can still be over the limit.
            if (width < 1 || height < 1) { // 最小缩放到1
                OneTouchLog.info(TAG,"bitmapToByteArray compress to minmum size");
                break;
            }
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            stream.reset();
            scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byteArray = stream.toByteArray();
        }
        OneTouchLog.info(TAG,"bitmapToByteArray result data length: " + byteArray.length);
        if (byteArray.length > 900000) {
            byte[] result = new byte[900000];
            System.arraycopy(byteArray, 0, result, 0, 900000);
            return result;
        }
        return byteArray;
    }

    // 制作图片
    public static Bitmap createCompositeBitmap(Context context, Bitmap backgroundImage, Bitmap linkAppIconImage, Bitmap isFavoriteAppIconImage, String appInfo, int textColor, float textSize) {
        // Returns null without drawing when there is no context or usable background; the icon and
        // favorite bitmaps are optional.
        if (context == null || backgroundImage == null || backgroundImage.isRecycled()) {
            return null;
        }
        OneTouchLog.info(TAG, "createCompositeBitmap enter, start");

        // textSize is given in sp and padding in dp; both are converted to pixels for the current
        // display before any layout math.
        float textSizePx = ThumbUtils.spToPx(context, textSize);
        int horizontalPadding = ThumbUtils.dpToPx(context, 16);

        // The output takes the card size that getLayoutParams computes with isForeignLink false.
        FrameLayout.LayoutParams params = getLayoutParams(context, false);
        int targetWidth = params.width;
        int targetHeight = params.height;

        OneTouchLog.info(TAG,"createCompositeBitmap targetWidth =" + targetWidth + ",targetHeight = " + targetHeight);

        // 1. 创建目标图像
        Bitmap targetBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(targetBitmap);

        // 2. 绘制背景
        Rect destinationRect = new Rect(0, 0, targetWidth, targetHeight);
        // A null source rect stretches the whole background over the card, so its aspect ratio is
        // not kept.
        canvas.drawBitmap(backgroundImage, null, destinationRect, null);

        Bitmap appInfoTextBitmap = null;
        float topMargin = 0;
        // 2. 绘制桌面应用名称
        int appinfoWidth = targetWidth - horizontalPadding * 2;
        // The label may span the card width minus 16dp on each side. With no appInfo nothing is
        // drawn and topMargin stays 0.
        if (!TextUtils.isEmpty(appInfo)) {
            appInfoTextBitmap = createTextBitmap(textColor, textSizePx, appInfo, appinfoWidth);
            int shortcutlabelStartX = (targetWidth - appInfoTextBitmap.getWidth()) / 2;
            // topMargin is the label's top edge, placed so that its bottom sits 48dp above the
            // card's bottom.
            topMargin = targetHeight - appInfoTextBitmap.getHeight() - ThumbUtils.dpToPx(context, 48);
            canvas.drawBitmap(appInfoTextBitmap, shortcutlabelStartX, topMargin, null);
        }

        // 3. 计算应用程序图标绘制的矩形范围
        int appIconLength = ThumbUtils.dpToPx(context, 136);
        int appIconWidth = ThumbUtils.dpToPx(context, 136);
        int appIconStartX = (targetWidth - appIconLength) / 2; // 应用程序图标水平居中
        int appIconStartY = 0;

        // 4. 绘制应用程序图标
        if (linkAppIconImage != null && !linkAppIconImage.isRecycled()) {
            // With a label, the icon is centered vertically in the space above it: a topMargin of
            // 800 and an icon 408 px tall give a top of 196. Without a label, or when topMargin is
            // not positive, the icon is centered in the whole card.
            if (topMargin > 0){
                appIconStartY = (int)(topMargin - linkAppIconImage.getHeight())/2;
            } else {
                appIconStartY = (targetHeight - linkAppIconImage.getHeight()) / 2;
            }
            canvas.drawBitmap(linkAppIconImage, appIconStartX, appIconStartY, null);
            // The icon is recycled right after drawing, so the caller's bitmap is unusable once
            // this call returns.
            linkAppIconImage.recycle();
        }

        // 5. 绘制收藏应用标记
        if (isFavoriteAppIconImage != null && !isFavoriteAppIconImage.isRecycled()) {
            // The badge keeps its own natural size and is centered inside the 136dp square that
            // starts at the icon's top-left corner.
            int starLeft = appIconStartX + (appIconLength - isFavoriteAppIconImage.getWidth()) / 2;
            int starTop = appIconStartY + (appIconWidth - isFavoriteAppIconImage.getHeight()) / 2;
            canvas.drawBitmap(isFavoriteAppIconImage, starLeft, starTop, null);
            isFavoriteAppIconImage.recycle();
        }

        // 6. 释放资源
        if (!backgroundImage.isRecycled()) {
            // The caller's background is recycled too; its pixels are already in targetBitmap.
            backgroundImage.recycle();
        }

        if (appInfoTextBitmap != null && !appInfoTextBitmap.isRecycled()) {
            appInfoTextBitmap.recycle();
        }

        OneTouchLog.info(TAG,"createCompositeBitmap end");

        return targetBitmap;
    }

    // 制作链接
    public static Bitmap createLinkBitmap(Context context, Bitmap backgroundImage, String appInfo, Drawable linkAppIcon) {
        // Without a usable background nothing is drawn and null is returned; a null linkAppIcon or
        // an empty appInfo only leaves out that layer.
        if (backgroundImage == null || backgroundImage.isRecycled()) {
            OneTouchLog.warn(TAG, "createLinkBitmap return by background is null or recycled");
            return null;
        }
        OneTouchLog.info(TAG, "createLinkBitmap start");

        // 1. 创建造型卡片Bitmap
        FrameLayout.LayoutParams params = getLayoutParams(context, false);
        int targetWidth = params.width;
        int targetHeight = params.height;

        Bitmap targetBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(targetBitmap);

        // 2. 绘制背景图片
        float scaleX = (float) targetWidth / backgroundImage.getWidth();
        float scaleY = (float) targetHeight / backgroundImage.getHeight();
        // Taking the larger scale fills the card with no empty bands and crops the overflow. For a
        // 792x1056 card and a 1080x1080 background, scaleX is about 0.73 and scaleY about 0.98, so
        // the image becomes 1056x1056 and dx is -132, trimming 132 px from each side.
        float scale = Math.max(scaleX, scaleY);

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        float dx = (targetWidth - backgroundImage.getWidth() * scale) / 2;
        float dy = (targetHeight - backgroundImage.getHeight() * scale) / 2;
        matrix.postTranslate(dx, dy);
        canvas.drawBitmap(backgroundImage, matrix, null);

        // 3. 根据背景亮度绘制叠加背景
        boolean isLightBackground = ImageBrightness.isBrightImage(backgroundImage);
        // Brightness is measured on the original background before it is recycled. It selects both
        // the overlay drawable here and the label color in step 5.
        OneTouchLog.info(TAG,"createLinkBitmap background is light : " + isLightBackground);
        Bitmap linearGradientBitmap = null;
        if (isLightBackground) {
            // 背景偏亮
            Drawable linearGradientDrawable = context.getDrawable(DrawableRes.lightBackground);
            linearGradientBitmap = ThumbUtils.getBitmapFromDrawable(linearGradientDrawable);
        } else {
            // 背景偏暗
            Drawable linearGradientDrawable = context.getDrawable(DrawableRes.darkBackground);
            linearGradientBitmap = ThumbUtils.getBitmapFromDrawable(linearGradientDrawable);
        }
        // The overlay is stretched over the whole card; if the drawable yields no bitmap, this
        // layer is skipped.
        if (linearGradientBitmap != null) {
            Rect linearGradientDest = new Rect(0, 0, targetWidth, targetHeight);
            canvas.drawBitmap(linearGradientBitmap, new Rect(0, 0, linearGradientBitmap.getWidth(), linearGradientBitmap.getHeight()), linearGradientDest, null);
        }

        // 4. 绘制应用icon
        int appIconLength = ThumbUtils.dpToPx(context, 18);
        // The icon badge is an 18dp square whose bottom sits 7dp above the card's bottom edge,
        // with a 2dp white ring around it.
        int bottomMargin = ThumbUtils.dpToPx(context, 7);
        int strokeSize = ThumbUtils.dpToPx(context, 2);
        Bitmap appIconBitmap = null;
        OneTouchLog.info(TAG,"createLinkBitmap appIcon : " + linkAppIcon);
        if (linkAppIcon != null) {
            appIconBitmap = ThumbUtils.getBitmapFromDrawable(linkAppIcon);
            OneTouchLog.info(TAG,"createLinkBitmap iconBitmap : " + appIconBitmap);
            if (appIconBitmap != null && !appIconBitmap.isRecycled()) {
                // 创建圆形遮罩
                int appIconStartX = (targetWidth - appIconLength) / 2;
                int appIconStartY = targetHeight - bottomMargin - appIconLength;
                float centerX = appIconStartX + appIconLength / 2f;
                float centerY = appIconStartY + appIconLength / 2f;
                // The radius is half the icon plus half the stroke, 10dp here. The ring centered
                // on it therefore spans 9dp to 11dp from the center and does not cover the 9dp
                // icon circle drawn afterwards.
                float radius = (appIconLength + strokeSize) / 2f;

                // Three passes are drawn on the same circle: a white disc, then a fill through a
                // BitmapShader of the icon, then the white ring.
                Paint paint1 = new Paint();
                paint1.setColor(Color.WHITE);
                paint1.setAntiAlias(true);
                canvas.drawCircle(centerX, centerY, radius, paint1);

                BitmapShader shader = new BitmapShader(appIconBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                Paint paint2 = new Paint();
                paint2.setShader(shader);
                paint2.setAntiAlias(true);
                canvas.drawCircle(centerX, centerY, radius, paint2);

                Paint paint3 = new Paint();
                paint3.setStyle(Paint.Style.STROKE);
                paint3.setStrokeWidth(strokeSize);
                paint3.setColor(Color.WHITE);
                paint3.setAntiAlias(true);
                canvas.drawCircle(centerX, centerY, radius, paint3);
                Rect appIconDest = new Rect(appIconStartX, appIconStartY, appIconStartX + appIconLength, appIconStartY + appIconLength);
                // The icon is then drawn scaled into its 18dp square, clipped to the circle inside the ring.
                canvas.save();
                // save and restore limit the circular clip to the icon draw, so the label and any
                // later layers are not clipped.
                Path iconClipPath = new Path();
                iconClipPath.addCircle(centerX, centerY, appIconLength / 2f, Path.Direction.CW);
                canvas.clipPath(iconClipPath);
                canvas.drawBitmap(appIconBitmap, null, appIconDest, null);
                canvas.restore();
            }
        }

        // 5. 绘制应用名称
        int textColor = isLightBackground ? context.getColor(ResourceIdsPrimary.secondId) : context.getColor(ResourceIdsPrimary.fourthId);
        float textSizePx = ThumbUtils.spToPx(context, 16);
        int iconTextSpace = ThumbUtils.dpToPx(context, 8);

        int appinfoWidth = (int) (targetWidth - ThumbUtils.dpToPx(context, 16) * 2.0F);
        // textStartY is the label's bottom edge. Without an icon bitmap it sits 24dp above the
        // card bottom. With one it sits 2 + 18 + 7 + 8 = 35dp up, so the label clears the badge.
        float textStartY = targetHeight - ThumbUtils.dpToPx(context, 24);
        if (appIconBitmap != null) {
            textStartY = targetHeight - strokeSize - appIconLength - bottomMargin - iconTextSpace;
        }
        Bitmap appInfoBitmap = null;
        if (!TextUtils.isEmpty(appInfo)) {
            appInfoBitmap = createTextBitmap(textColor, textSizePx, appInfo, appinfoWidth);
            int appInfoStartX = (targetWidth - appInfoBitmap.getWidth()) / 2;
            // Subtracting the label height anchors its bottom, not its top, at textStartY, so a
            // two-line label grows upward.
            canvas.drawBitmap(appInfoBitmap, appInfoStartX, textStartY - appInfoBitmap.getHeight(), null);
        }

        // 6. 释放资源
        if (appIconBitmap != null && !appIconBitmap.isRecycled()) {
            appIconBitmap.recycle();
        }
        // The caller's background is recycled along with the icon, label and overlay bitmaps
        // obtained above.
        if (!backgroundImage.isRecycled()) {
            backgroundImage.recycle();
        }
        if (appInfoBitmap != null && !appInfoBitmap.isRecycled()) {
            appInfoBitmap.recycle();
        }
        if (linearGradientBitmap != null && !linearGradientBitmap.isRecycled()) {
            linearGradientBitmap.recycle();
        }

        // The card returned is the rounded copy made by getRoundedCornerBitmap, not targetBitmap
        // itself.
        Bitmap roundedLinkBitmap = getRoundedCornerBitmap(context, targetBitmap);
        return roundedLinkBitmap;
    }

    /**
     * Renders text in bold and centered into a bitmap that is exactly as wide as the wrap width
     * and as tall as the laid-out lines, at most two. Both callers draw this bitmap centered on
     * their cards and then recycle it.
     */
    private static Bitmap createTextBitmap(int textColor, float textSize, String text, int appinfoWidth) {
        // 使用TextPaint来测量和设置文本样式
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        paint.setTextSize(textSize); // 设置文本大小
        paint.setTextAlign(Paint.Align.LEFT); // 设置文本对齐方式
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD)); // 设置粗体

        // 使用 StaticLayout 来进行文本换行
        int textWidth = (int) Math.ceil(Math.min(appinfoWidth, paint.measureText(text))); // 设置文本换行的宽度
        // textWidth is the text's single-line width when it fits, otherwise appinfoWidth, so short
        // labels get a tight bitmap. A 300 px label with a 692 px limit yields a bitmap 300 px
        // wide.
        StaticLayout staticLayout = new StaticLayout(text, paint, textWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);

        // 如果文本行数超过两行，则截断并添加省略号
        if (staticLayout.getLineCount() > 2) {
            // Keeps the text up to the end of the second line minus three characters and appends
            // three dots, so the character count matches two full lines. If line two ends at index
            // 20, 17 characters plus "..." remain.
            String truncatedText = text.substring(0, staticLayout.getLineEnd(1) - 3) + "...";
            staticLayout = new StaticLayout(truncatedText, paint, textWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        }

        // 创建一个Bitmap来绘制文本
        Bitmap backgroundBitmap = Bitmap.createBitmap(textWidth, staticLayout.getHeight(), Bitmap.Config.ARGB_8888);
        // A new ARGB_8888 bitmap starts fully transparent, so only the glyphs are opaque and the
        // result can be drawn over any background.
        Canvas bitmapBackgroundCanvas = new Canvas(backgroundBitmap);
        staticLayout.draw(bitmapBackgroundCanvas);

        return backgroundBitmap;
    }

    // 制作居中图标图片
    public static Bitmap composeCenteredBitmap(Context context, Bitmap backgroundImage, Bitmap appIcon) {
        // Both bitmaps are required here; if either is missing or recycled, the method returns
        // null.
        if (backgroundImage == null || backgroundImage.isRecycled() || appIcon == null || appIcon.isRecycled()) {
            return null;
        }
        // 1. 获取屏幕尺寸并创建目标图像
        FrameLayout.LayoutParams params = getLayoutParams(context, false);
        int targetWidth = params.width;
        int targetHeight = params.height;

        Bitmap targetBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(targetBitmap);

        // 2. 绘制背景
        Rect destinationRect = new Rect(0, 0, targetWidth, targetHeight);
        // The background is stretched over the card, as in createCompositeBitmap.
        canvas.drawBitmap(backgroundImage, null, destinationRect, null);

        // 3. 计算应用程序图标绘制的矩形范围
        int iconSize = ThumbUtils.dpToPx(context, 64);
        int appIconStartX = (targetWidth - iconSize) / 2;
        int appIconStartY = (targetHeight - iconSize) / 2;

        // 4. 绘制应用程序图标
        Rect appIconRect = new Rect(appIconStartX, appIconStartY, appIconStartX + iconSize, appIconStartY + iconSize);
        // The icon is scaled into a 64dp square at the card's center, whatever its own size.
        canvas.drawBitmap(appIcon, null, appIconRect, null);

        // 5. 释放资源
        backgroundImage.recycle();
        // Like the background just above, the icon is recycled without further checks. The checks
        // at the start ensure neither was already recycled, and callers must not reuse either one.
        appIcon.recycle();

        return targetBitmap;
    }

    /**
     * Returns the icon of a package that has a launch intent, or null when it has none. An
     * exception while resolving, such as NameNotFoundException from getApplicationInfo, yields the
     * platform default app icon instead. The finally block logs the elapsed time on every path,
     * including the early returns.
     */
    public static Drawable getAppIcon(Context context, String packageName) {

        long startTime = System.currentTimeMillis(); // 记录开始时间
        Drawable appIcon = null;
        PackageManager packageManager = context.getPackageManager();

        try {
            // 1. 检查Intent是否可以解析（快速失败）
            Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
            if (launchIntent == null) {
                return null;
            }

            // 2. 加载应用信息
            PackageItemInfo appInfo = packageManager.getApplicationInfo(packageName, 0);

            // 3. 验证包信息是否完整
            if (appInfo != null) {
                appIcon = appInfo.loadIcon(packageManager);
            } else {
                // 包不存在或无法访问
                return null;
            }

        } catch (Exception e) {
            OneTouchLog.error(TAG, "Error loading icon for: " + packageName);
            // 返回默认Icon
            appIcon = ColorUtil.getDrawable(context, android.R.drawable.sym_def_app_icon);
            return appIcon;
        } finally {
            long endTime = System.currentTimeMillis(); // 记录结束时间
            OneTouchLog.info(TAG, "Icon load time: " + (endTime - startTime) + "ms");
        }
        return appIcon;
    }

    /**
     * Derives the card size from the display. On unfolded or large screens the width comes from
     * DpConverter and no side padding is applied. Otherwise the width is the screen width, or the
     * screen height in landscape, minus 48dp per side, or 24dp per side when isForeignLink is set.
     */
    public static FrameLayout.LayoutParams getLayoutParams(Context context, boolean isForeignLink) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        int horizontalPadding = 0;
        if (OtShareUtils.isFoldExpanded() || OtShareUtils.isLargeScreen(context)) {
            screenWidth = (int) new DpConverter(context).getValue(4);
        } else {
            //横屏
            int orientation = context.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                OneTouchLog.info(TAG, "getLayoutParams screenWidth change to = " + screenHeight);
                // In landscape the height is the shorter side, so the card keeps a portrait-sized
                // width.
                screenWidth = screenHeight;
            }
            horizontalPadding = ThumbUtils.dpToPx(context, 48) * 2;
            if (isForeignLink) {
                horizontalPadding = ThumbUtils.dpToPx(context, 24) * 2;
            }
        }
        int targetWidth = screenWidth - horizontalPadding;
        // The division runs first, so any remainder is dropped. At density 3, a 1080 px width
        // loses 288 px to padding, leaving 792, and 792 / 3 * 4 = 1056. A width of 794 also gives
        // 1056.
        int targetHeight = targetWidth / 3 * 4;

        // 创建 LayoutParams 对象
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(targetWidth, targetHeight);
        params.gravity = Gravity.CENTER; // 设置居中对齐
        return params;
    }

    /**
     * Returns a new bitmap of the same size with 4dp rounded corners; the input is not recycled,
     * so the caller still owns it.
     */
    public static Bitmap getRoundedCornerBitmap(Context context, Bitmap bitmap) {
        if (context == null || bitmap == null) {
            OneTouchLog.warn(TAG, "getRoundedCornerBitmap return null by someone is null or empty");
            return null;
        }
        OneTouchLog.info(TAG, "getRoundedCornerBitmap start, bitmap width : " + bitmap.getWidth() + ", heigth = "+ bitmap.getHeight());

        // 设置圆角大小
        int cornerRadius = ThumbUtils.dpToPx(context, 4);

        // 创建一个新的Bitmap，与原始Bitmap相同大小
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // ARGB_8888 provides the alpha channel that lets the cut-off corners be transparent.
        Bitmap roundedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // 创建一个Canvas，用于在新的圆角Bitmap上绘制内容
        Canvas canvas = new Canvas(roundedBitmap);

        // 创建Paint对象并设置样式
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, width, height);
        RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        paint.setDither(true);

        // 清空画布以准备绘制
        canvas.drawARGB(0, 0, 0, 0);

        // 绘制一个圆角矩形，作为Bitmap的区域
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);

        // 设置图形的混合模式，将原始Bitmap中的图形叠加到圆角矩形中
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // SRC_IN keeps bitmap pixels only where the rounded rect already left opaque pixels, so
        // the area outside the corners stays transparent.
        canvas.drawBitmap(bitmap, rect, rect, paint);
        OneTouchLog.info(TAG, "getRoundedCornerBitmap end");
        return roundedBitmap;
    }
}
