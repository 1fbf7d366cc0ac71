/*
 * Draws a small floating ball window that the user can drag and that snaps back to the left or
 * right screen edge, showing one nearby device with its transfer progress or a failure badge. The
 * constructor inflates the layout, picks a starting edge and saves the position through
 * FloatWindowManager. setParams must then supply the window's LayoutParams, because the
 * positioning methods do nothing while that field is null, and dragging, snapping and restoring
 * all change that one object and push it through WindowManager.updateViewLayout. Touches run from
 * DragTouchListener into updateViewPosition while moving and into updateFinalPosition on release,
 * which clamps y and animates x to an edge. backgroundState records which drawable is shown, and
 * screenScale keeps y as a fraction of screen height so configuration changes can restore it.
 */
package com.hihonor.android.elnedor.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.elnedor.utils.DataReport;
import app.elnedor.utils.FloatBallViewUtils;
import app.elnedor.utils.ElneDorLog;
import app.elnedor.utils.ShareUiUtils;

import com.hihonor.android.elnedor.common.NearByDeviceEx;
import com.hihonor.android.elnedor.ui.hnsync.UiUtil;
import com.hihonor.android.instantshare.R;
import com.hihonor.android.util.HwNotchSizeUtil;

import interpolator.SlideInterpolator;

import java.lang.reflect.Field;

public class FloatBallView extends LinearLayout {
    /**
     * Tag passed to every log call in this class.
     */
    private static final String TAG = "FloatWindowView";

    /**
     * Duration in milliseconds of the slideIn and slideOut translations.
     */
    private static final int FRAME_INTERVAL = 500;

    /**
     * Background states. backgroundState starts at 0, which matches none of them, so the first
     * setFloatBackground call always builds a drawable.
     */
    private static final int DRAG_BACKGROUND = 2;

    private static final int RIGHT_BACKGROUND = 3;

    private static final int LEFT_BACKGROUND = 1;

    /**
     * Collapsed window size in dp; initView and resetFinalPosition convert it to pixels in
     * viewWidth and viewHeight.
     */
    private static final int CLOSE_UI_WIDTH = 80;

    private static final int CLOSE_UI_HEIGHT = 80;

    /**
     * Shared dp value behind both cornerPadding and edgePadding, so the content padding is
     * currently the same on all four sides.
     */
    private static final int BALL_MARGIN_WIDTH = 4;

    /**
     * Bottom margins in dp that updateFinalPosition uses to clamp y: one for phones with a notch,
     * one for other phones in portrait and one for phones in landscape.
     */
    private static final int INIT_FLOAT_BOTTOM_NOTCH_PHONE = 63;

    private static final int INIT_FLOAT_BOTTOM_NORMAL_PHONE = 100;

    private static final int INIT_FLOAT_BOTTOM_LAND = 90;

    /**
     * A right snap puts x at screenWidth minus 65dp, so an 80dp window leaves 15dp past the right
     * edge, the same amount the -15dp left snap hides past the left edge.
     */
    private static final int INDENT_WIDTH = 65;

    private static final int VISIBLE_WIDTH = 15;

    /**
     * Static, so it outlives each instance. onDetachedFromWindow stores the display rotation here,
     * and refreshLocationX reads it to spot a portrait-to-landscape change since the last ball was
     * shown. Before any detach it is 0.
     */
    private static int savedOrientation;

    /**
     * Volatile flag set at the end of initView; RotationInsetsListener ignores insets until it is
     * true.
     */
    private volatile boolean isInit;

    /**
     * The running snap animation. It is cancelled before a new one starts and in
     * resetFinalPosition, so two animators never write layoutParams.x together.
     */
    private ValueAnimator slideAnimator;

    private AnimatorSet slideInSet;

    private AnimatorSet slideOutSet;

    private FloatImageView backgroundImageView;

    private LinearLayout smallWindowLayout;

    private FrameLayout floatBallLayout;

    private WindowManager windowManager;

    private LayoutInflater layoutInflater;

    private WindowManager.LayoutParams layoutParams;

    /**
     * Handle returned by FloatBallViewUtils.registerInsetsListener and handed back to
     * unregisterInsetsListener on detach.
     */
    private Object touchRegionHandle;

    /**
     * Raw screen coordinates of the finger, with y already reduced by the status bar height.
     */
    private float rawTouchX;

    private float rawTouchY;

    /**
     * Touch offset inside floatBallLayout at ACTION_DOWN. It is subtracted from the raw position
     * so the grabbed point stays under the finger.
     */
    private float downX;

    private float downY;

    /**
     * Filled once in initView and read by getTouchRect; nothing updates it afterwards.
     */
    private int[] locationInWindow;

    /**
     * 0 means not yet read, so getStatusBarHeight keeps retrying while the lookup fails.
     */
    private int statusBarHeightCache;

    private int viewHeight;

    private int viewWidth;

    private int touchSlop;

    /**
     * Last display rotation seen (0 to 3). It is compared with the live rotation to detect turns.
     */
    private int screenOrientation;

    private LinearLayout contentLayout;

    private GradientDrawable backgroundDrawable;

    /**
     * Pixel radius for the drawable corners, taken from the default ball width.
     */
    private int cornerRadius;

    private int backgroundState;

    /**
     * Last Configuration.orientation seen. It is tracked apart from screenOrientation, which holds
     * the display rotation.
     */
    private int configOrientation;

    private int cornerPadding;

    private int edgePadding;

    /**
     * Last Configuration.uiMode seen; a change only recolours the current drawable.
     */
    private int uiMode;

    /**
     * Passed to FloatWindowManager.setWindowPosition each time a position is saved.
     */
    private boolean restoreOnInit;

    /**
     * Last near-square-screen result; a change rebuilds the drawable and snaps the ball again.
     */
    private boolean themeFlag;

    private FloatContentUsersItemView userItemView;

    /**
     * Vertical position as layoutParams.y divided by screen height. It is 1.0 at start and
     * whenever the height reads 0.
     */
    private float screenScale;

    /**
     * locationInWindow must exist before initView fills it. animationRect is only read to choose
     * the starting x and drawable; it is not stored as layoutParams.
     */
    public FloatBallView(Context context, WindowManager.LayoutParams animationRect, boolean isRestore) {
        super(context);
        cornerRadius = 0;
        uiMode = 0;
        locationInWindow = new int[2];
        restoreOnInit = isRestore;
        initView(context, animationRect, isRestore);
    }

    /**
     * Returns 0 without a context, which would give square drawable corners.
     */
    private int getDefaultWidth(Context context) {
        if (context == null) {
            return 0;
        }
        return context.getResources().getDimensionPixelSize(R.dimen.float_ball_default_width);
    }

    private int getDimensionPixel(int resId) {
        return getContext().getResources().getDimensionPixelSize(resId);
    }

    /**
     * With a null context nothing is set up, not even isInit. If the window service is not a
     * WindowManager, only isInit is set and the views stay null.
     */
    private void initView(Context context, WindowManager.LayoutParams windowParams, boolean isRestore) {
        if (context == null) {
            ElneDorLog.logError(TAG, "context is null");
            return;
        }
        Object windowVMObject = context.getSystemService("window");
        if (windowVMObject instanceof WindowManager) {
            windowManager = (WindowManager) windowVMObject;
            LayoutInflater.from(context).inflate(R.layout.float_window_small, this);
            smallWindowLayout = findViewById(R.id.small_window_layout);
            floatBallLayout = findViewById(R.id.float_ball_frame_layout);
            // Makes the layout's own background fully transparent, so only the drawable in
            // backgroundImageView shows.
            smallWindowLayout.getBackground().setAlpha(0);
            contentLayout = findViewById(R.id.float_view_content_user);
            statusBarHeightCache = 0;
            screenScale = 1.0f;
            backgroundImageView = findViewById(R.id.float_background_imageview);
            backgroundState = 0;
            cornerRadius = getDefaultWidth(context);
            screenOrientation = getScreenOrientation();
            themeFlag = ShareUiUtils.isNearSquareScreen(getContext(), null);
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            floatBallLayout.setOnTouchListener(new DragTouchListener());
            setOnApplyWindowInsetsListener(new RotationInsetsListener());
            smallWindowLayout.getLocationInWindow(locationInWindow);
            viewWidth = ShareUiUtils.dpToPx(context, CLOSE_UI_WIDTH);
            viewHeight = ShareUiUtils.dpToPx(context, CLOSE_UI_HEIGHT);
            cornerPadding = ShareUiUtils.dpToPx(context, BALL_MARGIN_WIDTH);
            edgePadding = ShareUiUtils.dpToPx(context, BALL_MARGIN_WIDTH);
            configOrientation = getResources().getConfiguration().orientation;
            uiMode = getResources().getConfiguration().uiMode;
            // x is snapped to an edge by refreshLocationX while y is saved as given. With null
            // params no position is saved, and setFloatBackground falls to the left-side drawable.
            if (windowParams != null) {
                int locationX = refreshLocationX(windowParams);
                FloatWindowManager.getInstance().setWindowPosition(locationX, windowParams.y, isRestore);
            }
            setFloatBackground(windowParams);
            registerTouchRegion();
        } else {
            ElneDorLog.logError(TAG, "cannot get windowManager");
        }
        isInit = true;
    }

    /**
     * Compares the ball's centre with the screen's centre. With a 1080px screen and viewWidth 240,
     * x=400 gives 520 (left) and x=450 gives 570 > 540 (right). Null params count as left.
     */
    private boolean isOnRightSide(WindowManager.LayoutParams windowParams) {
        if (windowParams == null) {
            ElneDorLog.logError(TAG, "windowParams is null");
            return false;
        }
        return windowParams.x + (viewWidth / 2) > getScreenWidth() / 2;
    }

    /**
     * Touch area is a default-width square, offset by the touch width from the window location
     * cached in locationInWindow.
     */
    private Rect getTouchRect() {
        int touchWidth = getDimensionPixel(R.dimen.float_ball_touch_width);
        int defaultWidth = getDimensionPixel(R.dimen.float_ball_default_width);
        int left = locationInWindow[0] + touchWidth;
        int top = locationInWindow[1] + touchWidth;
        Rect rect = new Rect();
        rect.set(left, top, left + defaultWidth, top + defaultWidth);
        return rect;
    }

    private void setTouchRegion(Object touchRegion) {
        touchRegionHandle = touchRegion;
    }

    /**
     * Runs each animation frame. A null animated value jumps straight to the destination. When x
     * reaches the destination, the edge drawable is updated and the position saved. An
     * IllegalArgumentException from updateViewLayout is only logged, so a frame that arrives after
     * removal doesn't crash.
     */
    private void onSlideUpdate(int destination, ValueAnimator valueAnimator) {
        if (valueAnimator.getAnimatedValue() == null) {
            layoutParams.x = destination;
        } else {
            layoutParams.x = (int) valueAnimator.getAnimatedValue();
        }
        if (layoutParams.x == destination) {
            setFloatBackground(layoutParams);
            FloatWindowManager.getInstance().setWindowPosition(destination, layoutParams.y, restoreOnInit);
        }
        try {
            windowManager.updateViewLayout(this, layoutParams);
        } catch (IllegalArgumentException e) {
            ElneDorLog.logError(TAG, "updateview error");
        }
    }

    /**
     * Replaces the previous item with a transparent new one that then runs its appear animation.
     * layoutInflater is already set here, because userItemView can only exist after updateDevice
     * or addUserItem has created the inflater.
     */
    private void addUserItemAnimated(NearByDeviceEx device, boolean isLeft) {
        if (contentLayout == null || device == null) {
            ElneDorLog.detailLog(TAG, "mContentLayout or device is null, cannot update device");
            return;
        }
        if (userItemView != null) {
            contentLayout.removeView(userItemView);
        }
        View view =
                layoutInflater.inflate(R.layout.lay_out_float_content_user, contentLayout, false);
        if (view instanceof FloatContentUsersItemView) {
            userItemView = (FloatContentUsersItemView) view;
            userItemView.setDevice(device);
            userItemView.setAlpha(0);
            contentLayout.addView(userItemView);
            userItemView.setDeviceChangeAppearAnimator(isLeft);
        }
    }

    /**
     * Hides the small icon, shows the failed badge and resets the item's progress; it expects
     * userItemView to be non-null.
     */
    private void showFailedState() {
        userItemView.findViewById(R.id.float_user_icon_small_layout).setVisibility(View.GONE);
        userItemView.findViewById(R.id.failed_badge).setVisibility(View.VISIBLE);
        userItemView.resetProgress();
    }

    /**
     * Tablets and phones at rotation 0 or 3 snap to -15dp on the left or screenWidth - 65dp on the
     * right; at 3x density and 1080px that is -45 or 885. At rotation 1 on a notched phone both
     * targets shift by the status bar height, so a 90px bar gives a left snap of 45. Rotation 2
     * returns 0.
     */
    private int getSnapX() {
        int startDestination = 0;
        if (ShareUiUtils.isTabletDevice()) {
            if (!isOnRightSide(layoutParams)) {
                return ShareUiUtils.dpToPx(getContext(), -VISIBLE_WIDTH);
            }
            return getScreenWidth() - ShareUiUtils.dpToPx(getContext(), INDENT_WIDTH);
        }
        switch (getScreenOrientation()) {
            case 0:
                if (!isOnRightSide(layoutParams)) {
                    return ShareUiUtils.dpToPx(getContext(), -VISIBLE_WIDTH);
                }
                return getScreenWidth() - ShareUiUtils.dpToPx(getContext(), INDENT_WIDTH);
            case 1:
                if (HwNotchSizeUtil.hasNotchInScreen()) {
                    startDestination += getStatusBarHeight();
                }
                if (!isOnRightSide(layoutParams)) {
                    return startDestination + ShareUiUtils.dpToPx(getContext(), -VISIBLE_WIDTH);
                }
                return startDestination + getScreenWidth() - ShareUiUtils.dpToPx(getContext(), INDENT_WIDTH);
            case 3:
                if (!isOnRightSide(layoutParams)) {
                    return ShareUiUtils.dpToPx(getContext(), -VISIBLE_WIDTH);
                }
                return getScreenWidth() - ShareUiUtils.dpToPx(getContext(), INDENT_WIDTH);
            default:
                return 0;
        }
    }

    /**
     * If the last instance was detached in portrait and the display is now landscape,
     * savedOrientation is updated first. A ball whose right edge reached the current screen height
     * is then sent to the right edge. Otherwise the usual side test applies, with the notch shift
     * only at rotation 1.
     */
    private int refreshLocationX(WindowManager.LayoutParams windowParams) {
        if (savedOrientation == 0 && (screenOrientation == 1 || screenOrientation == 3)) {
            ElneDorLog.detailLog(TAG, "refreshLocationX, portrait to land");
            savedOrientation = screenOrientation;
            if (windowParams.x + viewWidth >= getScreenHeight()) {
                return getScreenWidth() - ShareUiUtils.dpToPx(getContext(), INDENT_WIDTH);
            }
        }
        if (isOnRightSide(windowParams)) {
            return getScreenWidth() - ShareUiUtils.dpToPx(getContext(), INDENT_WIDTH);
        }
        if (getScreenOrientation() == 1 && HwNotchSizeUtil.hasNotchInScreen()) {
            return getStatusBarHeight() + ShareUiUtils.dpToPx(getContext(), -VISIBLE_WIDTH);
        }
        return ShareUiUtils.dpToPx(getContext(), -VISIBLE_WIDTH);
    }

    /**
     * Recomputes every layer's pixel size from dp on each configuration change, so a density
     * change resizes the whole ball.
     */
    private void resizeViews() {
        getLayoutParams().width = ShareUiUtils.dpToPx(getContext(), CLOSE_UI_WIDTH);
        getLayoutParams().height = ShareUiUtils.dpToPx(getContext(), CLOSE_UI_HEIGHT);
        smallWindowLayout.getLayoutParams().width = ShareUiUtils.dpToPx(getContext(), CLOSE_UI_WIDTH);
        smallWindowLayout.getLayoutParams().height = ShareUiUtils.dpToPx(getContext(), CLOSE_UI_HEIGHT);
        floatBallLayout.getLayoutParams().width = ShareUiUtils.dpToPx(getContext(), 52);
        floatBallLayout.getLayoutParams().height = ShareUiUtils.dpToPx(getContext(), 54);
        backgroundImageView.getLayoutParams().width = ShareUiUtils.dpToPx(getContext(), 50);
        backgroundImageView.getLayoutParams().height = ShareUiUtils.dpToPx(getContext(), 50);
        contentLayout.getLayoutParams().width = ShareUiUtils.dpToPx(getContext(), 52);
        contentLayout.getLayoutParams().height = ShareUiUtils.dpToPx(getContext(), 54);
    }

    /**
     * The rect is passed as a supplier, so it is computed when the utility asks for it. The handle
     * is kept only if registration returned one.
     */
    private void registerTouchRegion() {
        FloatBallViewUtils.registerInsetsListener(this, () -> getTouchRect())
               .ifPresent(touchRegion -> setTouchRegion(touchRegion));
    }

    /**
     * Duration equals the distance in pixels, one millisecond per pixel, so moving from x=400 to
     * 885 takes 485 ms. A zero distance gives a zero-length animation that still runs
     * onSlideUpdate.
     */
    private void animateToX(int destination) {
        if (layoutParams == null) {
            ElneDorLog.logError(TAG, "slip par is null");
            return;
        }
        if (slideAnimator != null) {
            slideAnimator.cancel();
        }
        slideAnimator = ValueAnimator.ofInt(layoutParams.x, destination)
                .setDuration(Math.abs(layoutParams.x - destination));
        slideAnimator.setInterpolator(new SlideInterpolator());
        slideAnimator.addUpdateListener(valueAnimator -> onSlideUpdate(destination, valueAnimator));
        slideAnimator.start();
    }

    /**
     * Runs on release only after a drag. It clamps y first, then animates x to the snap edge and
     * recomputes screenScale from the clamped y.
     */
    private void updateFinalPosition(boolean isTap) {
        if (isTap) {
            return;
        }
        ElneDorLog.detailLog(TAG, "update final position");
        if (windowManager == null) {
            ElneDorLog.logError(TAG, "windowManager is null, cannot update view position");
            return;
        }
        if (layoutParams == null) {
            ElneDorLog.logError(TAG, "updatepos par is null");
            return;
        }
        // A ball above the status bar moves down by the bar height minus 15dp. With a 90px bar and
        // 45px for 15dp, y=10 becomes 55.
        if (layoutParams.y < getStatusBarHeight()) {
            WindowManager.LayoutParams windowParam = layoutParams;
            windowParam.y = windowParam.y + getStatusBarHeight() - ShareUiUtils.dpToPx(getContext(), VISIBLE_WIDTH);
        }
        // The bottom limit is screen height minus a margin: tablets also subtract the status bar
        // plus 65dp, landscape phones 90dp, notched phones 63dp and other phones 100dp.
        if (ShareUiUtils.isTabletDevice()) {
            if (layoutParams.y > UiUtil.getScreenHeight(getContext()) - getStatusBarHeight() - ShareUiUtils.dpToPx(
                    getContext(), INDENT_WIDTH)) {
                layoutParams.y = UiUtil.getScreenHeight(getContext()) - getStatusBarHeight() - ShareUiUtils.dpToPx(
                        getContext(), INDENT_WIDTH);
            }
        } else if (UiUtil.isLandscape(getContext())) {
            if (layoutParams.y > UiUtil.getScreenHeight(getContext()) - ShareUiUtils.dpToPx(getContext(),
                    INIT_FLOAT_BOTTOM_LAND)) {
                layoutParams.y =
                        UiUtil.getScreenHeight(getContext()) - ShareUiUtils.dpToPx(getContext(), INIT_FLOAT_BOTTOM_LAND);
            }
        } else {
            int verticalPosition = INIT_FLOAT_BOTTOM_NORMAL_PHONE;
            if (HwNotchSizeUtil.hasNotchInScreen()) {
                verticalPosition = INIT_FLOAT_BOTTOM_NOTCH_PHONE;
            }
            if (layoutParams.y > UiUtil.getScreenHeight(getContext()) - ShareUiUtils.dpToPx(getContext(),
                    verticalPosition)) {
                layoutParams.y = UiUtil.getScreenHeight(getContext()) - ShareUiUtils.dpToPx(getContext(),
                        verticalPosition);
            }
        }
        animateToX(getSnapX());
        updateScaleRatio(layoutParams);
    }

    /**
     * For example, y=600 on a 2400px screen gives 0.25; a zero height falls back to 1.0 so
     * resetFinalPosition never divides by zero.
     */
    private void updateScaleRatio(WindowManager.LayoutParams windowParams) {
        int screenHeight = UiUtil.getScreenHeight(getContext());
        screenScale = screenHeight > 0 ? windowParams.y * 1.0f / screenHeight : 1.0f;
        ElneDorLog.detailLog(TAG, "ScaleScreenHeight:", screenScale);
    }

    /**
     * Reads the default display through this view's WindowManager and returns 0 if it is missing.
     * Other code reads screen height from UiUtil instead.
     */
    private int getScreenHeight() {
        if (windowManager == null) {
            ElneDorLog.logError(TAG, "windowManager is null, cannot get screenHeight");
            return 0;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    /**
     * Uses the WindowManager from FloatWindowManager rather than the field, and returns the
     * rotation constant 0 to 3.
     */
    private int getScreenOrientation() {
        WindowManager windowManager = FloatWindowManager.getInstance().getWindowManager(getContext());
        Display display = windowManager.getDefaultDisplay();
        return display.getRotation();
    }

    private int getScreenWidth() {
        if (windowManager == null) {
            ElneDorLog.logError(TAG, "windowManager is null, cannot get screenWidth");
            return 0;
        }
        DisplayMetrics metric = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metric);
        return metric.widthPixels;
    }

    /**
     * Chooses the right-side drawable when x is above the status bar height minus 15dp; null
     * params and anything else get the left one. With a 90px bar the threshold is 45, so a -45
     * left snap and a notch-shifted left snap of 45 both stay left. The early returns skip
     * rebuilding when the side is unchanged, while the drag state always leads to a rebuild. The
     * window size goes back from the square drag size to viewWidth by viewHeight.
     */
    private void setFloatBackground(WindowManager.LayoutParams animationRect) {
        if (animationRect != null
                && animationRect.x > getStatusBarHeight() + ShareUiUtils.dpToPx(getContext(), -VISIBLE_WIDTH)) {
            if (backgroundState == RIGHT_BACKGROUND) {
                return;
            }
            backgroundDrawable = createBackgroundDrawable(UiUtil.isLandscape(getContext()), true);
            contentLayout.setPaddingRelative(cornerPadding, cornerPadding, edgePadding, cornerPadding);
            backgroundState = RIGHT_BACKGROUND;
        } else {
            if (backgroundState == LEFT_BACKGROUND) {
                return;
            }
            backgroundDrawable = createBackgroundDrawable(UiUtil.isLandscape(getContext()), false);
            contentLayout.setPaddingRelative(edgePadding, cornerPadding, cornerPadding, cornerPadding);
            backgroundState = LEFT_BACKGROUND;
        }
        smallWindowLayout.getLayoutParams().width = viewWidth;
        smallWindowLayout.getLayoutParams().height = viewHeight;
        backgroundImageView.setImageDrawable(backgroundDrawable);
        ElneDorLog.detailLog(TAG, "set floatBackground");
    }

    /**
     * Places the ball again after a configuration change. The right state returns to the right
     * snap, the drag state goes flush to 0 or screenWidth - viewWidth, and the left state returns
     * to -15dp. y comes from screenScale times the new height, so 0.25 on a 1080px height gives
     * 270.
     */
    private void resetFinalPosition() {
        Context context = getContext();
        if (windowManager == null || layoutParams == null || context == null) {
            ElneDorLog.logError(TAG, "windowManager or mParams or context is null");
            return;
        }
        ElneDorLog.detailLog(TAG, "change final position: original x= ", layoutParams.x, ", y=", layoutParams.y);
        if (slideAnimator != null) {
            slideAnimator.cancel();
        }
        viewWidth = ShareUiUtils.dpToPx(context, CLOSE_UI_WIDTH);
        viewHeight = ShareUiUtils.dpToPx(context, CLOSE_UI_HEIGHT);
        int screenHeight = UiUtil.getScreenHeight(context);
        int screenWidth = getScreenWidth();
        if (backgroundState == RIGHT_BACKGROUND) {
            layoutParams.x = screenWidth - ShareUiUtils.dpToPx(context, INDENT_WIDTH);
        } else if (backgroundState == DRAG_BACKGROUND) {
            if (isOnRightSide(layoutParams)) {
                layoutParams.x = screenWidth - viewWidth;
            } else {
                layoutParams.x = 0;
            }
        } else {
            layoutParams.x = ShareUiUtils.dpToPx(context, -VISIBLE_WIDTH);
        }

        layoutParams.y = (int) (screenScale * screenHeight);
        setFloatBackground(layoutParams);
        FloatWindowManager.getInstance().setWindowPosition(layoutParams.x, layoutParams.y, restoreOnInit);
        windowManager.updateViewLayout(this, layoutParams);
        updateScaleRatio(layoutParams);
    }

    /**
     * Radii run in pairs for top-left, top-right, bottom-right and bottom-left. Landscape phones
     * round all four corners; otherwise the corners on the screen-edge side are flat, so a
     * right-side ball has a flat right edge. The outline is a 1px stroke.
     */
    private GradientDrawable createBackgroundDrawable(boolean isLandscape, boolean isRightSide) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(getContext().getColor(com.hihonor.uikit.hnbubble.R.color.magic_dialog_bg));
        drawable.setShape(GradientDrawable.RECTANGLE);
        if (isLandscape && !ShareUiUtils.isTabletDevice()) {
            drawable.setCornerRadii(
                    new float[] {
                            cornerRadius,
                            cornerRadius,
                            cornerRadius,
                            cornerRadius,
                            cornerRadius,
                            cornerRadius,
                            cornerRadius,
                            cornerRadius
                    });
        } else if (isRightSide) {
            drawable.setCornerRadii(
                    new float[] {
                            cornerRadius,
                            cornerRadius,
                            0,
                            0,
                            0,
                            0,
                            cornerRadius,
                            cornerRadius
                    });
        } else {
            drawable.setCornerRadii(
                    new float[] {
                            0,
                            0,
                            cornerRadius,
                            cornerRadius,
                            cornerRadius,
                            cornerRadius,
                            0,
                            0
                    });
        }
        drawable.setStroke(1, getContext().getColor(R.color.colorForegroundInverse));
        return drawable;
    }

    /**
     * Rounds all four corners, because a dragged ball touches no edge.
     */
    private GradientDrawable createMoveBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(getContext().getColor(com.hihonor.uikit.hnbubble.R.color.magic_dialog_bg));
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadii(new float[] {
                cornerRadius,
                cornerRadius,
                cornerRadius,
                cornerRadius,
                cornerRadius,
                cornerRadius,
                cornerRadius,
                cornerRadius
        });
        drawable.setStroke(1, getContext().getColor(R.color.colorForegroundInverse));
        return drawable;
    }

    /**
     * Only translationX changes; layoutParams stays as it is. The ball slides in over 500 ms from
     * viewWidth past its own edge.
     */
    public void slideIn() {
        slideInSet = new AnimatorSet();
        ObjectAnimator translateAnim;
        if (isOnRightSide(layoutParams)) {
            translateAnim = ObjectAnimator.ofFloat(this, "translationX", viewWidth, 0);
        } else {
            translateAnim = ObjectAnimator.ofFloat(this, "translationX", -viewWidth, 0);
        }
        slideInSet.setInterpolator(new SlideInterpolator());
        slideInSet.play(translateAnim);
        slideInSet.setDuration(FRAME_INTERVAL);
        slideInSet.start();
    }

    /**
     * Leaves translationX at plus or minus viewWidth, so the ball stays shifted off its edge until
     * slideIn runs.
     */
    public void slideOut() {
        slideOutSet = new AnimatorSet();
        ObjectAnimator translateAnim;
        if (isOnRightSide(layoutParams)) {
            translateAnim = ObjectAnimator.ofFloat(this, "translationX", 0, viewWidth);
        } else {
            translateAnim = ObjectAnimator.ofFloat(this, "translationX", 0, -viewWidth);
        }
        slideOutSet.setInterpolator(new SlideInterpolator());
        slideOutSet.playTogether(translateAnim);
        slideOutSet.setDuration(FRAME_INTERVAL);
        slideOutSet.start();
    }

    /**
     * Ignored until an item has been added.
     */
    public void updateDeviceProgress(NearByDeviceEx device, int mode) {
        if (userItemView != null) {
            userItemView.updateDeviceIcon(device, mode);
        }
    }

    /**
     * isLeft is true when the ball is on the right side, and that value goes to both the disappear
     * animator and the replacement. An existing item starts disappearing now and is swapped 250 ms
     * later; the first device is added directly without animation.
     */
    public void updateDevice(NearByDeviceEx device) {
        ElneDorLog.detailLog(TAG, "Update device");
        boolean isLeft = isOnRightSide(layoutParams);
        if (userItemView != null) {
            userItemView.setDeviceChangeDisappearAnimator(isLeft);
            new Handler().postDelayed(() -> addUserItemAnimated(device, isLeft), 250);
        } else {
            if (layoutInflater == null) {
                layoutInflater = LayoutInflater.from(getContext());
            }
            View view =
                    layoutInflater.inflate(R.layout.lay_out_float_content_user, contentLayout, false);
            if (view instanceof FloatContentUsersItemView) {
                userItemView = (FloatContentUsersItemView) view;
                userItemView.setDevice(device);
                contentLayout.addView(userItemView);
            }
        }
    }

    /**
     * Passing true shows the failed state, waiting 250 ms if the item's disappear animation is
     * running; passing false only hides the badge. Both do nothing without an item.
     */
    public void updateFailedStatus(boolean isSuccessful) {
        ElneDorLog.detailLog(TAG, "Update failedFinishStatus");
        if (userItemView == null) {
            ElneDorLog.logWarn(TAG, "itemView is null");
            return;
        }
        if (isSuccessful) {
            int delay = 0;
            if (userItemView.isDisappearAnimating()) {
                delay = 250;
                ElneDorLog.detailLog(TAG, "DisappearAnimator Running, setVisibility later");
            }
            new Handler().postDelayed(() -> showFailedState(), delay);
        } else {
            userItemView.findViewById(R.id.failed_badge).setVisibility(View.GONE);
        }
    }

    public void updateTransferProgress(int progress, int flag) {
        if (userItemView != null) {
            userItemView.updateProgress(progress, flag, false);
        }
    }

    /**
     * New position is the raw finger point minus the grab offset: rawTouchX 500 and downX 60 give
     * x=440. y is floored at 0. On the first move the drag drawable and square window are applied
     * once, and backgroundState stays DRAG until setFloatBackground runs again.
     */
    public void updateViewPosition(boolean isTap) {
        if (isTap) {
            return;
        }
        if (windowManager == null) {
            ElneDorLog.logError(TAG, "windowManager is null, cannot update view position");
            return;
        }
        if (layoutParams == null) {
            ElneDorLog.logError(TAG, "viewpos par is null");
            return;
        }
        ElneDorLog.detailLog(TAG, "Update view position");
        layoutParams.x = (int) (rawTouchX - downX);
        layoutParams.y = (int) (rawTouchY - downY);
        if (layoutParams.y < 0) {
            layoutParams.y = 0;
        }
        if (backgroundState != DRAG_BACKGROUND) {
            ElneDorLog.detailLog(TAG, "set moveBackground.");
            backgroundDrawable = createMoveBackground();
            backgroundImageView.setImageDrawable(backgroundDrawable);
            contentLayout.setPaddingRelative(cornerPadding, cornerPadding, cornerPadding, cornerPadding);
            smallWindowLayout.getLayoutParams().width = viewHeight;
            smallWindowLayout.getLayoutParams().height = viewHeight;
            backgroundState = DRAG_BACKGROUND;
        }
        windowManager.updateViewLayout(this, layoutParams);
        updateScaleRatio(layoutParams);
    }

    /**
     * Package-private access to the ball frame that DragTouchListener is attached to.
     */
    FrameLayout getFloatBallLayout() {
        return floatBallLayout;
    }

    /**
     * Reads the status bar height through reflection and caches it. A failed lookup is logged and
     * returns 0, so callers get no offset and the next call tries again.
     */
    int getStatusBarHeight() {
        if (statusBarHeightCache == 0) {
            try {
                // The status bar height comes from the hidden internal dimension resource.
                Class<?> clazz = Class.forName("com.android.internal.R$dimen");
                Object statusBarTag = clazz.newInstance();
                Field filed = clazz.getField("status_bar_height");
                if (filed.get(statusBarTag) instanceof Integer) {
                    int statusBarHeightId = (Integer) filed.get(statusBarTag);
                    statusBarHeightCache = getResources().getDimensionPixelSize(statusBarHeightId);
                }
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | NoSuchFieldException e) {
                ElneDorLog.logError(TAG, "Get status bar height exception.");
            }
        }
        return statusBarHeightCache;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    /**
     * Order matters: sizes are recomputed before resetFinalPosition reads them. Then each change
     * is handled on its own: a near-square or orientation change rebuilds the drawable and snaps
     * again, while a uiMode change only recolours the current drawable.
     */
    @Override
    protected void onConfigurationChanged(Configuration configuration) {
        ElneDorLog.detailLog(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(configuration);
        resizeViews();
        resetFinalPosition();
        if (themeFlag != ShareUiUtils.isNearSquareScreen(getContext(), null)) {
            themeFlag = ShareUiUtils.isNearSquareScreen(getContext(), null);
            backgroundDrawable =
                    createBackgroundDrawable(UiUtil.isLandscape(getContext()), isOnRightSide(layoutParams));
            updateFinalPosition(false);
            backgroundImageView.setImageDrawable(backgroundDrawable);
        }
        if (uiMode != configuration.uiMode) {
            uiMode = configuration.uiMode;
            backgroundDrawable.setColor(getContext().getColor(com.hihonor.uikit.hnbubble.R.color.magic_dialog_bg));
        }
        if (configOrientation != configuration.orientation) {
            configOrientation = configuration.orientation;
            backgroundDrawable =
                    createBackgroundDrawable(UiUtil.isLandscape(getContext()), isOnRightSide(layoutParams));
            updateFinalPosition(false);
            backgroundImageView.setImageDrawable(backgroundDrawable);
        }
    }

    /**
     * Saves the rotation for the next instance's refreshLocationX, then removes the touch region
     * and insets listener registered in initView.
     */
    @Override
    protected void onDetachedFromWindow() {
        ElneDorLog.detailLog(TAG, "onDetached FloatBallView");
        super.onDetachedFromWindow();
        savedOrientation = screenOrientation;
        FloatBallViewUtils.unregisterInsetsListener(this, touchRegionHandle);
        setOnApplyWindowInsetsListener(null);
    }

    @Override
    protected void onFinishInflate() {
        ElneDorLog.detailLog(TAG, "On finish inflate");
        super.onFinishInflate();
    }

    /**
     * Keeps the caller's object itself, so every later position change writes into it. screenScale
     * is then recomputed from its y.
     */
    public void setParams(WindowManager.LayoutParams windowParams) {
        layoutParams = windowParams;
        updateScaleRatio(windowParams);
    }

    /**
     * Appends without removing any existing item; userItemView then points at the newest one.
     */
    public void addUserItem(NearByDeviceEx device) {
        if (layoutInflater == null) {
            layoutInflater = LayoutInflater.from(getContext());
        }
        View view =
                layoutInflater.inflate(R.layout.lay_out_float_content_user, contentLayout, false);
        if (view instanceof FloatContentUsersItemView) {
            userItemView = (FloatContentUsersItemView) view;
            userItemView.setDevice(device);
            contentLayout.addView(userItemView);
        }
    }

    /**
     * Uses each insets dispatch as a rotation signal and snaps the ball again when the display
     * rotation has changed. The insets are returned unchanged.
     */
    private class RotationInsetsListener implements View.OnApplyWindowInsetsListener {
        @Override
        public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
            if (isInit && screenOrientation != getScreenOrientation()) {
                ElneDorLog.detailLog(TAG, "RotationAngle change");
                screenOrientation = getScreenOrientation();
                animateToX(getSnapX());
            }
            return insets;
        }
    }

    /**
     * Records the state at ACTION_DOWN so the drag report can compare start and end.
     */
    private class DragTouchListener implements View.OnTouchListener {
        private boolean isTap;

        private float startScale;

        private boolean startOnRight;

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (view == null || motionEvent == null) {
                return false;
            }
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = motionEvent.getX();
                    downY = motionEvent.getY();
                    rawTouchX = motionEvent.getRawX();
                    // Subtracting the status bar height here keeps layoutParams.y measured from
                    // below the status bar.
                    rawTouchY = motionEvent.getRawY() - getStatusBarHeight();
                    isTap = true;
                    startScale = screenScale;
                    startOnRight = isOnRightSide(layoutParams);
                    break;
                case MotionEvent.ACTION_MOVE:
                    rawTouchX = motionEvent.getRawX();
                    rawTouchY = motionEvent.getRawY() - getStatusBarHeight();
                    // Either axis passing the touch slop starts a drag, so a purely horizontal or
                    // purely vertical slide also moves the ball. Once cleared, isTap
                    // stays false until the next ACTION_DOWN.
                    if ((int) Math.abs(motionEvent.getX() - downX) > touchSlop
                            || (int) Math.abs(motionEvent.getY() - downY) > touchSlop) {
                        isTap = false;
                    }
                    // While still a tap, updateViewPosition returns at once, so movement within
                    // the slop doesn't shift the ball.
                    updateViewPosition(isTap);
                    break;
                case MotionEvent.ACTION_UP:
                    // A drag is snapped and reported with its start and end scale and side, and
                    // only then returns true. Taps, like ACTION_DOWN and ACTION_MOVE, return
                    // false.
                    updateFinalPosition(isTap);
                    if (!isTap) {
                        DataReport.reportDragInfo(startScale, startOnRight, screenScale, isOnRightSide(layoutParams));
                        return true;
                    }
                    return false;
                default:
                    return false;
            }
            return false;
        }
    }
}
