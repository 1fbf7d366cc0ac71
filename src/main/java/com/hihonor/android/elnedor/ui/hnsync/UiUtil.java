/*
 * Static helpers for the sharing UI: window insets and notch handling, bitmap scaling and
 * flipping, preview sizing, and orientation, device and locale checks. Several methods send a
 * change-discoverable-status intent to a service in the app's own package; each differs only in
 * the extras it attaches. Content observers are registered for all users through a reflected
 * ContentResolver overload and later removed through the unregister helpers, which skip null
 * observers. A nested pager adapter serves a fixed list of views. The class holds no state beyond
 * its log tag.
 */
package com.hihonor.android.elnedor.ui.hnsync;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.LocaleList;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.hihonor.android.app.ActivityManagerEx;
import com.hihonor.android.fsm.HwFoldScreenManagerEx;
import com.hihonor.android.elnedor.ui.InstantshareView;
import com.hihonor.android.os.SystemPropertiesEx;
import com.hihonor.android.widget.HwToolbar;
import com.hihonor.uikit.hnbubble.R;
import com.hihonor.uikit.hwviewpager.widget.HwViewPager;
import com.hihonor.uikit.phone.hwimageview.widget.HwImageView;

import app.capsule.DeviceConnectObserver;
import app.capsule.SafeInsetsListener;
import app.capsule.ShareModeObserver;
import app.capsule.UiStateObserver;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import app.elnedor.utils.ElneDorLog;
import app.elnedor.utils.ShareUiUtils;

public class UiUtil {
    private static final String TAG = "UiUtil";

    public static void applyDecorInsets(Activity activity) {
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        // The listener replaces any earlier one on the decor view, so the padding follows every
        // later inset change, such as a rotation or the system bars appearing.
        window.getDecorView().setOnApplyWindowInsetsListener((view, windowInsets) -> applyInsetPadding(view, windowInsets));
    }

    private static WindowInsets applyInsetPadding(View view, WindowInsets windowInsets) {
        Insets insets = windowInsets.getSystemWindowInsets();
        view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
        // The insets are handed back unchanged rather than consumed, so the padding is applied
        // here without taking them from anything else that reads them.
        return windowInsets;
    }

    public static void setInsetsListener(Context context, View view, boolean isPadding) {
        if (view == null || context == null) {
            return;
        }
        view.setOnApplyWindowInsetsListener(new SafeInsetsListener(context, view, isPadding));
    }

    public static int spToPx(Context context, float value) {
        if (context == null) {
            return 0;
        }
        // The float result is truncated by the int cast, not rounded; 14sp at a scaled density of
        // 3 gives 42, and 10.5sp at 1.5 gives 15.75, which becomes 15.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, context.getResources().getDisplayMetrics());
    }

    /**
     * The context must be non-null even when every observer is null, because the uiStateObserver
     * step and the content resolver lookups use it directly.
     */
    static void unregisterAllObservers(Context context, UiStateObserver uiStateObserver,
            ShareModeObserver shareModeObserver,
            DeviceConnectObserver deviceConnectObserver) {
        unregisterInstantShareObserver(context, uiStateObserver);
        if (shareModeObserver != null) {
            context.getContentResolver().unregisterContentObserver(shareModeObserver);
        }
        if (deviceConnectObserver != null) {
            context.getContentResolver().unregisterContentObserver(deviceConnectObserver);
        }
        ElneDorLog.detailLog(TAG, "ContentObserver unregister!");
    }

    // Registers the observer for all users through the hidden ContentResolver overload, looked up by reflection.
    static void registerObserverForAllUsers(
            Context context, ContentObserver observer, Uri uri) {
        // If the USER_ALL lookup fails, the code logs the error and still goes on to register with
        // this starting value of -1.
        int userAll = -1;
        try {
            Field field = UserHandle.class.getField("USER_ALL");
            userAll = field.getInt(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            ElneDorLog.logError(TAG, "get field USER_ALL failed" + e.getLocalizedMessage());
        }
        Method method;
        try {
            method = ContentResolver.class.getMethod(
                    "registerContentObserver", Uri.class, boolean.class, ContentObserver.class, int.class);
        } catch (NoSuchMethodException e) {
            ElneDorLog.logError(TAG, "get method registerContentObserver failed" + e.getLocalizedMessage());
            // When the overload cannot be found, the method returns before logging the success
            // line, so no observer is registered.
            return;
        }
        ContentResolver contentResolver = context.getApplicationContext().getContentResolver();
        if (observer != null) {
            try {
                // The false argument means only exact matches of uri trigger the observer, not its
                // descendant URIs.
                method.invoke(contentResolver, uri, false, observer, userAll);
            } catch (IllegalAccessException | InvocationTargetException e) {
                ElneDorLog.logError(TAG, "register ContentObserver failed" + e.getLocalizedMessage());
            }
        }
        // This line is logged whenever the method gets this far, including when observer is null
        // or invoke threw.
        ElneDorLog.detailLog(TAG, "ContentObserver register!");
    }

    static void unregisterInstantShareObserver(Context context, UiStateObserver uiStateObserver) {
        if (uiStateObserver != null) {
            context.getContentResolver().unregisterContentObserver(uiStateObserver);
        }
        ElneDorLog.detailLog(TAG, "InstantShareObserver unregister!");
    }

    public static Bitmap scaleBitmap(Bitmap origin, int newWidth, int newHeight) {
        if (origin == null) {
            // A null source yields a blank transparent bitmap of the requested size, so callers
            // always receive a non-null bitmap.
            return Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        }
        int width = origin.getWidth();
        int height = origin.getHeight();
        Matrix matrix = new Matrix();
        // Separate x and y factors let the aspect ratio change. For example, 200x100 scaled to
        // 50x50 gives factors 0.25 and 0.5.
        float scaleWidth = (float) newWidth / width;
        float scaleHeight = (float) newHeight / height;
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);
        return newBM;
    }

    public static Bitmap flipBitmapHorizontal(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            // A null input gives a 1x1 blank bitmap instead of null.
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        Bitmap returnBm = null;
        Matrix matrix = new Matrix();
        // A negative x scale mirrors the image left to right. createBitmap shifts the result back
        // into positive coordinates, so the output has the same size as the input.
        matrix.setScale(-1, 1);
        returnBm = Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (!bitmap.isRecycled()) {
            ElneDorLog.logInfo(TAG, "rotateImage recycle lastone");
            // The caller's bitmap is recycled after the copy is made, so the caller must not draw
            // or read the passed bitmap after this call and should keep only the returned one.
            bitmap.recycle();
        }
        return returnBm;
    }

    static void setPreviewLayout(Context context, View viewPagerGroup,
            LinearLayout fileMiddleLl, HwImageView fileMiddleIv) {
        // The default ratio gives a preview two thirds as tall as it is wide. For example, a width
        // of 900 gives a height of 600.
        applyPreviewLayout(context, viewPagerGroup, fileMiddleLl, fileMiddleIv, 0.6666667f);
    }

    static void applyPreviewLayout(Context context, View viewPagerGroup,
            LinearLayout fileMiddleLl, HwImageView fileMiddleIv, float ratio) {
        // The work is posted to the view's queue so that getWidth is read later, after the current
        // call returns. If the pager has not been laid out by then, the width is 0 and both layout
        // params get zero size.
        viewPagerGroup.post(
                new Runnable() {
                    @Override
                    public void run() {
                        int width = viewPagerGroup.getWidth();
                        int height = (int) (width * ratio);
                        if (ShareUiUtils.isLargeScreen(context)) {
                            int orientation = context.getResources().getConfiguration().orientation;
                            if (orientation == Configuration.ORIENTATION_LANDSCAPE
                                    && !InstantshareView.isInMultiWindowMode()) {
                                // On large screens the ratio argument is ignored. In landscape
                                // outside multi-window mode, a width of 900 gives a height of 360
                                // and an image width of 540.
                                height = (int) (width * 0.4f);
                            } else {
                                // This is the large-screen case in portrait or multi-window mode:
                                // a width of 900 gives a height of 450 and an image width of 675.
                                height = (int) (width * 0.5f);
                            }
                        }
                        LinearLayout.LayoutParams filePagerParams =
                                new LinearLayout.LayoutParams(width, height);
                        fileMiddleLl.setLayoutParams(filePagerParams);
                        // The middle image is always 1.5 times its height, so it keeps a 3:2 shape
                        // whatever height was chosen above.
                        int midWidth = (int) (height * 1.5f);
                        LinearLayout.LayoutParams fileMiddleIvParams =
                                new LinearLayout.LayoutParams(midWidth, height);
                        fileMiddleIv.setLayoutParams(fileMiddleIvParams);
                    }
                });
    }

    static void applyPreviewLayoutCapped(View viewPagerGroup,
            LinearLayout fileMiddleLl, HwImageView fileMiddleIv,
            float ratio, int maxHeight) {
        viewPagerGroup.post(
                new Runnable() {
                    @Override
                    public void run() {
                        int width = viewPagerGroup.getWidth();
                        int height = (int) (width * ratio);
                        // The cap applies after the ratio. For example, a width of 1200 with ratio
                        // 0.5 gives 600, which a maxHeight of 400 lowers to 400, so the image
                        // becomes 600x400.
                        if (height > maxHeight) {
                            height = maxHeight;
                        }
                        LinearLayout.LayoutParams filePagerParams =
                                new LinearLayout.LayoutParams(width, height);
                        fileMiddleLl.setLayoutParams(filePagerParams);
                        int midWidth = (int) (height * 1.5f);
                        LinearLayout.LayoutParams fileMiddleIvParams =
                                new LinearLayout.LayoutParams(midWidth, height);
                        fileMiddleIv.setLayoutParams(fileMiddleIvParams);
                    }
                });
    }

    public static void hideDiscoverable(Context context) {
        // Unlike the open variants, this method does not check context for null before building
        // the intent.
        final String action = "com.hihonor.instantshare.action.CHANGE_DISCOVERABLE_STATUS";
        Intent intent = new Intent(action);
        intent.putExtra("new_status", -1);
        // Limiting the intent to the app's own package keeps the action from resolving to a
        // service in another app.
        intent.setPackage(context.getPackageName());
        try {
            ElneDorLog.logInfo(TAG, "startService invoke doCloseDiscoverable");
            context.startService(intent);
        } catch (SecurityException se) {
            ElneDorLog.logError(TAG, "startService occur SecurityException:" + se.getLocalizedMessage());
        } catch (Exception e) {
            // Start failures are logged and swallowed, so callers get no sign that the status
            // change was not requested.
            ElneDorLog.logError(TAG, "startService occur some exception");
        }
    }

    static void openDiscoverableDefault(Context context, int shareMode) {
        // This sets showDialog to true and showPrompt to 1; openDiscoverableWithDialog then adds a
        // discoverable status of 1.
        openDiscoverableWithDialog(context, shareMode, true, 1);
    }

    static void openDiscoverableWithDialog(Context context, int shareMode,
            boolean showDialog, int showPrompt) {
        openDiscoverableFull(context, shareMode, showDialog, showPrompt, 1);
    }

    public static void openDiscoverableFull(Context context, int shareMode,
            boolean showDialog, int showPrompt, int discoverableStatus) {
        if (context == null) {
            ElneDorLog.logWarn(TAG, "doOpenDiscoverable, context is null ");
            return;
        }
        ElneDorLog.logInfo(TAG, "doOpenDiscoverable, sharingMode: " + shareMode);
        final String action = "com.hihonor.instantshare.action.CHANGE_DISCOVERABLE_STATUS";
        Intent intent = new Intent(action);
        intent.putExtra("new_status", discoverableStatus);
        intent.putExtra("share_mode", shareMode);
        // showDialog is sent under the skip_dialog_first_use key and showPrompt under
        // skip_dialog_prompt, exactly as the keys are spelled.
        intent.putExtra("skip_dialog_first_use", showDialog);
        intent.putExtra("skip_dialog_prompt", showPrompt);
        intent.putExtra("skip_account_dialog", true);

        intent.setPackage(context.getPackageName());
        try {
            ElneDorLog.logInfo(TAG, "startService invoke doOpenDiscoverable");
            context.startService(intent);
        } catch (SecurityException se) {
            ElneDorLog.logError(TAG, "startService occur SecurityException:" + se.getLocalizedMessage());
        } catch (Exception e) {
            ElneDorLog.logError(TAG, "startService occur some exception");
        }
    }

    public static void openHnsync(Context context, int shareMode) {
        // This delegates with a showPrompt of 0.
        openHnsyncWithPrompt(context, shareMode, 0);
    }

    public static void openHnsyncWithPrompt(Context context, int shareMode, int showPrompt) {
        if (context == null) {
            ElneDorLog.logWarn(TAG, "doOpenDiscoverable, context is null ");
            return;
        }
        ElneDorLog.logInfo(TAG, "doOpenHnsync, sharingMode: " + shareMode);
        final String action = "com.hihonor.instantshare.action.CHANGE_DISCOVERABLE_STATUS";
        Intent intent = new Intent(action);
        // Unlike the discoverable variants, this intent carries no new_status extra. It sends
        // share_mode together with share_mode_only set to -2.
        intent.putExtra("share_mode", shareMode);
        intent.putExtra("share_mode_only", -2);
        intent.putExtra("skip_dialog_prompt", showPrompt);
        intent.setPackage(context.getPackageName());
        try {
            ElneDorLog.logInfo(TAG, "startService invoke doCloseDiscoverable");
            context.startService(intent);
        } catch (SecurityException se) {
            ElneDorLog.logError(TAG, "startService occur SecurityException:" + se.getLocalizedMessage());
        } catch (Exception e) {
            ElneDorLog.logError(TAG, "startService occur some exception");
        }
    }

    public static void resetDiscoverable(Context context) {
        if (context == null) {
            ElneDorLog.logWarn(TAG, "doSetSharedDeviceDiscoverable, context is null ");
            return;
        }

        final String action = "com.hihonor.instantshare.action.CHANGE_DISCOVERABLE_STATUS";
        Intent intent = new Intent(action);
        // This sends a status of 0, where hideDiscoverable sends -1 and openDiscoverableFull sends
        // the status it is given.
        intent.putExtra("new_status", 0);
        intent.setPackage(context.getPackageName());
        try {
            ElneDorLog.logInfo(TAG, "startService invoke doCloseDiscoverable");
            context.startService(intent);
        } catch (SecurityException se) {
            ElneDorLog.logError(TAG, "startService occur SecurityException:" + se.getLocalizedMessage());
        } catch (Exception e) {
            ElneDorLog.logError(TAG, "startService occur some exception");
        }
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static boolean isDisplayNotchHidden(Context context) {
        // The result is true only when the context is non-null and the secure setting is 0; a
        // missing setting also counts as 0. A null context gives false.
        boolean status = context != null
                && Settings.Secure
                .getInt(
                        context.getContentResolver(),
                        "display_notch_status",
                        0)
                == 0;
        ElneDorLog.detailLog(TAG, "getDisplayNotchStatus ", status);
        return status;
    }

    public static int getWindowRotation(Context context) {
        if (context != null) {
            // The service is looked up by its string name and type-checked, so a null or
            // unexpected service falls back to ROTATION_0 instead of throwing.
            Object service = context.getSystemService("window");
            if (service == null) {
                ElneDorLog.logError(TAG, "Get window service failed.");
                return Surface.ROTATION_0;
            }
            if (service instanceof WindowManager) {
                return ((WindowManager) service).getDefaultDisplay().getRotation();
            }
        }
        return Surface.ROTATION_0;
    }

    public static int getScreenHeight(Context context) {
        if (context == null) {
            return 0;
        }
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // The width is read only for the log line; only the height is returned, in pixels of the
        // current display metrics.
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        ElneDorLog.detailLog(TAG, "screen width:", screenWidth, ",height:", screenHeight);
        return screenHeight;
    }

    public static void adaptNotchWindow(Context context, Window window, boolean isFullScreen) {
        ElneDorLog.detailLog(TAG, "adaptNotchWindow");
        if (context == null || window == null) {
            ElneDorLog.detailLog(TAG, "context is null or window is null");
            return;
        }
        boolean isPhoneLand = isPhoneLandscape(context);
        boolean isFoldScreen = isFoldScreenMode();
        // The window changes apply only to a non-tablet in landscape when the fold manager does
        // not report display mode 1. In every other case the window is left untouched.
        if (isPhoneLand && !isFoldScreen) {
            ElneDorLog.detailLog(TAG, "this is phone land, to hide status bar");
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Cutout short-edges mode is set only when the caller asks for full screen. The
            // fullscreen flag and the immersive UI flags below are applied in either case.
            if (isFullScreen) {
            ElneDorLog.detailLog(TAG, "ensure that the notch area is not black");
                    WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(layoutParams);
            }
            ElneDorLog.detailLog(TAG, "content expansion to the notch area");
            window.getDecorView()
                    .setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }

    public static boolean applyToolbarTheme(Activity activity, HwToolbar hwToolbar) {
        if (activity == null || hwToolbar == null) {
            ElneDorLog.logError(TAG, "Activity or HwToolbar is null");
            return false;
        }
        activity.setActionBar(hwToolbar);
        // If installing the toolbar as the action bar did not take, the method returns false
        // before any colors are changed.
        if (activity.getActionBar() == null) {
            return false;
        }
        // The same card background color is applied to the toolbar, status bar, decor view and
        // navigation bar, so together they look like a single surface.
        int color = activity.getResources().getColor(R.color.magic_color_bg_cardview);
        hwToolbar.setBackgroundColor(color);
        activity.getWindow().setStatusBarColor(color);
        activity.getWindow().getDecorView().setBackgroundColor(color);
        activity.getWindow().setNavigationBarColor(color);
        return true;
    }

    public static boolean isFoldScreenMode() {
        int displayMode = HwFoldScreenManagerEx.getDisplayMode();
        // Only a display mode of exactly 1 counts as fold screen mode.
        boolean status = displayMode == 1;
        return status;
    }

    public static boolean isAppInForeground(Context context) {
        if (context == null) {
            ElneDorLog.logError(TAG, "The application context is null");
            return false;
        }
        // Only the single most recent task is requested, so the check concerns whatever activity
        // is on top right now.
        List<ActivityManager.RunningTaskInfo> list = ActivityManagerEx.getTasks(1);
        if (list != null && !list.isEmpty()) {
            ActivityManager.RunningTaskInfo task = list.get(0);
            ComponentName componentName = task.topActivity;
            if (componentName == null) {
                return false;
            }
            // The app counts as foreground when the top activity belongs to its own package or to
            // the internal app package named here.
            return Objects.equals(componentName.getPackageName(), context.getPackageName())
                    || "com.hihonor.android.internal.app".equals(componentName.getPackageName());
        }
        ElneDorLog.logWarn(TAG, "There is no running task");
        return false;
    }

    public static boolean isLandscape(Context context) {
        return context != null
                && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    static boolean isNotTablet() {
        String characteristic = SystemPropertiesEx.get("ro.build.characteristics");
        ElneDorLog.detailLog(TAG, "deviceType:", characteristic);
        // A missing property counts as not a tablet, because a null value never equals the tablet
        // string.
        return !"tablet".equals(characteristic);
    }

    public static boolean isPhoneLandscape(Context context) {
        return context != null && isNotTablet() && isLandscape(context);
    }

    public static boolean isRtlLayout() {
        boolean rlt = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
        ElneDorLog.detailLog(TAG, "rtl:", rlt);
        return rlt;
    }

    public static boolean isSpanishLocale(Context context) {
        if (context == null) {
            return false;
        }
        Configuration configuration = context.getResources().getConfiguration();
        LocaleList localeList = configuration.getLocales();
        // Only the first, preferred locale is checked; a null locale or an empty language code
        // gives false.
        String language = localeList.get(0) == null ? null : localeList.get(0).getLanguage();
        if (language == null || language.isEmpty()) {
            ElneDorLog.logError(TAG, "getLanguage error");
            return false;
        }
        ElneDorLog.detailLog(TAG, "language ", language);
        // A prefix match accepts any language code that starts with es.
        return language.startsWith("es");
    }

    /**
     * This adapter pages over a fixed list of views held by reference, so changes to that list
     * after construction change what it reports.
     */
    static class ViewPageAdapter extends com.hihonor.uikit.hwviewpager.widget.HwPagerAdapter {
        List<View> pageViews;

        ViewPageAdapter(List<View> pageViewLst) {
            pageViews = pageViewLst;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A match by identity works because instantiateItem returns the page view itself as
            // the key object.
            return view == object;
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (position >= pageViews.size()) {
                // A position past the list returns null without adding anything to the container.
                return null;
            }

            if (container instanceof HwViewPager) {
                // A page is attached only to an HwViewPager container, but the view is returned
                // whatever the container type.
                container.addView(pageViews.get(position));
            }
            return pageViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (position >= pageViews.size()) {
                return;
            }

            if (container instanceof HwViewPager) {
                // Removal mirrors instantiateItem: out-of-range positions and containers that are
                // not an HwViewPager are left untouched.
                container.removeView(pageViews.get(position));
            }
        }
    }

    // The display_notch_status setting read by isDisplayNotchHidden: 0 when absent.
    static int getCutoutMode(Context context) {
        // This returns the raw integer rather than the boolean from isDisplayNotchHidden, so
        // values other than 0 can be told apart. Unlike that method, it needs a non-null context.
        return Settings.Secure.getInt(context.getContentResolver(), "display_notch_status", 0);
    }
}
