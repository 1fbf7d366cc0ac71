/*
 * Stacks a content view, an optional mask layer, a top container and a bottom container into one
 * full-size blur layout, with the bottom container pinned to the bottom edge. Window insets reach
 * computeAroundPadding, which turns status bar, navigation bar, cutout and curved-side insets into
 * a BlurPadding for the current rotation. onMeasure pushes that padding into the containers and
 * content view, then pads the scrollable view by the measured container heights so its items can
 * scroll beneath them. registerChildView sorts children by type and, once both containers exist,
 * attaches and configures the blur controllers. When the scrollable view's top padding changes, an
 * anchor child is recorded, and onLayout scrolls back so the anchor keeps its place on screen.
 */
package com.hihonor.uikit.hnblurbasepattern.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.hihonor.uikit.hwscrollview.widget.HwScrollView;

import reflect.ReflectUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import resources.BlurStyleable;
import resources.ThemeAttrs;
import resources.ThemeColors;
import resources.ThemeStyles;
import resources.ViewTags;

import listener.PaddingListener;

import theme.ThemeUtils;

import app.welrarex.HnLogger;

public class HnBlurBasePattern extends ViewGroup {
    private static final String TAG = "HnBlurBasePattern";

    /**
     * Layout mode. Value 1 collapses the top container to 0x0, keeps each padded view's own top
     * padding, skips the scroll adjustment and measures the bottom container a second time. Any
     * other value pads by the measured top container.
     */
    protected int patternType = 0;

    protected BlurEventCallback blurCallBack;

    boolean ignoreNullScrollView;

    protected WebViewBlurCallback webViewBlurCallBack;

    /**
     * Set once the user applies a blur state through setBlurred or setApplyUserBlurState; while
     * true, updateContainerHeights leaves the container offsets alone. It is cleared when a
     * different scrollable view is set.
     */
    protected boolean blurApplied;

    /**
     * Set by the posted top and bottom blur requests and reset together with blurApplied by
     * setScrollableView and setApplyUserBlurState.
     */
    protected boolean topBlurApplied;

    protected boolean bottomBlurApplied;

    /**
     * Overwritten from the styled attribute in initAttributes before setupInsetsListener reads it,
     * so the field initializer only matters if that order changes.
     */
    private boolean useInsetsListener = true;

    /**
     * Chooses where the insets listener goes: this view when true, otherwise the activity's decor
     * view, where it replaces any listener already set there.
     */
    private boolean applyInsetsToSelf;

    /**
     * Passed to the top container when it registers, and used to shorten both ends of the divider
     * drawn under the top container.
     */
    private float topCornerRadius;

    /**
     * Last padding that triggered a relayout; compared side by side with blurPadding so identical
     * insets passes do not request layout again.
     */
    private Rect blurRect;

    /**
     * -1 means the top padding of padded views follows the measured top container height; any
     * other value is used as is and also stops onMeasure from re-requesting their layout when that
     * height changes.
     */
    private int scrollableViewPaddingTop = -1;

    /**
     * -1 means padded views take the bottom container's measured height as bottom padding; any
     * other value is used as is.
     */
    private int scrollableViewPaddingBottom = -1;

    private int blurType;

    /**
     * Running maximum child width including margins, reset at the start of each onMeasure and
     * grown by measureSubView.
     */
    private int maxChildWidth;

    private int maxChildHeight;

    /**
     * Child measured states combined over one onMeasure pass and passed to resolveSizeAndState.
     */
    private int measuredState;

    /**
     * Sampled once in initAttributes; container padding uses these two only when blurPadding is
     * null, so when no insets listener was installed and computeAroundPadding has not run.
     */
    private int statusBarHeight;

    private int navigationBarHeight;

    private int blurMaskColor;

    private float maskColorAlpha;

    private int bottomBlurMaskColor;

    private float bottomMaskColorAlpha;

    private Drawable divider;

    private float bottomCornerRadius;

    /**
     * Removed from the content view's tree observer on detach when it is set and the host is an
     * Activity.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

    /**
     * Blur type used when the styled attribute gives none; chosen by night mode in initAttributes.
     */
    private int defaultBlurType;

    private boolean blurEnabled;

    private boolean clipToPaddingEnabled;

    /**
     * When false a second controller is created and configured the same way as the first in
     * registerChildView; most other uses check secondBlurController for null instead of this flag.
     */
    private boolean useSingleBlurController;

    private boolean forbidTopDivider;

    private HnBlurTopContainer topContainer;

    private HnBlurBottomContainer bottomContainer;

    private HnBlurController blurController;

    private HnBlurController secondBlurController;

    /**
     * Child registered as the mask layer; drawn last and laid out below the header or top
     * container depending on the mask flags.
     */
    private HnBlurLinearLayout maskView;

    /**
     * View whose padding tracks the container heights and whose scroll position is restored after
     * a padding change; a BLUR_TAG_KEY tag on it selects the current fragment position.
     */
    private View scrollableView;

    /**
     * Extra view padded like the scrollable view; remeasureContainers skips it when it is the same
     * object so it is not padded twice in one pass.
     */
    private View paddingForView;

    private View secondaryPaddingView;

    private View curContentHeader;

    /**
     * Key into tagViews for the header of the page currently shown.
     */
    private int curFragmentPosition = 0;

    private BottomInsetsHeightCallback bottomInsetsCallback;

    /**
     * Taken from the bottom container; when it reports side blur disabled, bottom blur requests
     * are forced off.
     */
    private YoYoBysideHelper yoYoHelper;

    private boolean statusBarBlurEnabled;

    /**
     * 0 until setShowStatusBarLandscape is called, then 1 or 2. In rotations 90 and 270, 1 takes
     * the larger of the system-window and status-bar top insets, 2 forces the top padding to 0,
     * and 0 uses the system-window top inset.
     */
    private int statusBarShowMode = 0;

    private boolean avoidSplitBar = false;

    /**
     * needAvoidHorizontal and needAvoidVertical gate the BlurPadding getters together with the
     * four per-side flags below; a side returns its inset only when both its gate and its side
     * flag are true.
     */
    private boolean needAvoidHorizontal = true;

    private boolean needAvoidHorizontalWhenSplit = true;

    private boolean needAvoidVertical = true;

    private boolean avoidLeft = true;

    private boolean avoidTop = true;

    private boolean avoidRight = true;

    private boolean avoidBottom = true;

    /**
     * When true the bottom container keeps its own bottom padding instead of the inset or
     * navigation bar height.
     */
    private boolean manualBottomPadding = false;

    private boolean maskAvoidTopContainer = false;

    private boolean maskAvoidBottomContainer = false;

    /**
     * Reset to false at the start of every computeAroundPadding, so turning it on lasts only until
     * the next insets pass.
     */
    private boolean enableTopContainerOriginPadding = false;

    private boolean avoidWaterfall = true;

    private boolean scrollBarNeedAvoidRight = true;

    /**
     * Reused by drawMaskDivider so drawing allocates no Rect per frame.
     */
    private Rect maskRect = new Rect();

    private View scrollbarView;

    /**
     * Maps a drawing slot to a child index: 0 content, 1 bottom container, 2 top container, 3 mask
     * view. Slots not present fall back to the default order.
     */
    private Map<Integer, Integer> childDrawingOrder = new HashMap<>();

    /**
     * Header targets keyed by fragment position; emptied on detach.
     */
    private Map<Integer, BlurTarget> tagViews = new HashMap<>();

    private Context hostContext;

    private View contentView;

    private View paddingContentView;

    /**
     * Invoked at the start of each remeasureContainers call, before any view is padded.
     */
    private BlurStateListener containerMeasuredCallback;

    private boolean clearContentViewPaddingH = false;

    /**
     * Top padding of the scrollable view after the change that armed adjustScrollPosition;
     * originalPaddingTop holds the value before it, and their difference is the scroll distance
     * applied in onLayout.
     */
    private int lastPaddingTop;

    private int originalPaddingTop;

    /**
     * Armed by applyViewPadding on the first padding change of the scrollable view and cleared in
     * setScrollableViewPosition, so one adjustment runs per arming and originalPaddingTop keeps
     * the earliest pre-change value until then.
     */
    private boolean adjustScrollPosition = false;

    private boolean searchViewAutoHide = false;

    /**
     * Master switch for the onLayout scroll correction; when false an armed adjustment stays
     * pending.
     */
    private boolean enableScrollAdjust = true;

    /**
     * First child of the scrollable view (or a chosen RecyclerView item), its top and its adapter
     * position, recorded when the adjustment is armed and compared in checkAnchorPosition.
     */
    private View anchorView;

    private int anchorPosition;

    private int anchorChildTop;

    /**
     * Notified with the gated padding after each insets pass and with the scrollbar view when it
     * is set; null means no listeners.
     */
    private List<PaddingListener> blurListeners;

    private BlurPadding blurPadding;

    private LayoutInflater inflater;

    public HnBlurBasePattern(Context context, AttributeSet attr) {
        this(context, attr, ThemeAttrs.DEFAULT_STYLE_ATTR);
    }

    public HnBlurBasePattern(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
        // initAttributes must run first: it sets hostContext and the flags that
        // setupInsetsListener and createBlurControllers read.
        initAttributes(context, attr, defStyleAttr);
        setupInsetsListener();
        this.inflater = LayoutInflater.from(context);
        createBlurControllers();
    }

    /**
     * Only when avoidSplitBar is set and the window mode is supported, raises the top padding to
     * at least the status bar height, e.g. a top of 0 with a 72 px status bar becomes 72; it never
     * lowers it.
     */
    private void updateTopPadding() {
        if (!avoidSplitBar) {
            return;
        }
        if (!isSupportedWindow(hostContext)) {
            return;
        }
        int topPadding = blurPadding.getTop();
        int insetTop = BlurHelper.getStatusBarHeight(hostContext);
        blurPadding.setTop(Math.max(topPadding, insetTop));
    }

    private void createBlurControllers() {
        blurController = new HnBlurController(hostContext);
        // The second controller exists only when the attribute turns off single-controller mode;
        // otherwise secondBlurController stays null.
        if (!useSingleBlurController) {
            secondBlurController = new HnBlurController(hostContext);
        }
    }

    /**
     * blurPadding is created here only when the listener is installed; otherwise it stays null
     * until computeAroundPadding runs, and the container padding methods fall back to the bar
     * heights sampled at construction.
     */
    private void setupInsetsListener() {
        View.OnApplyWindowInsetsListener insetsListener = (v, windowInsets) -> handleWindowInsets(v, windowInsets);
        if (this.useInsetsListener && hostContext instanceof Activity) {
            this.blurPadding = new BlurPadding();
            if (this.applyInsetsToSelf) {
                this.setOnApplyWindowInsetsListener(insetsListener);
            } else {
                Activity activity = (Activity) hostContext;
                View decorView = activity.getWindow().getDecorView();
                decorView.setOnApplyWindowInsetsListener(insetsListener);
            }
        }
    }

    /**
     * Takes the first child of the scrollable view as anchor and stores its top and its adapter or
     * list position, so checkAnchorPosition can later measure how far it moved. For a RecyclerView
     * child without a holder, anchorPosition keeps its previous value.
     */
    private void recordAnchorPosition() {
        if (!(scrollableView instanceof ViewGroup)) {
            return;
        }
        ViewGroup viewGroup = ((ViewGroup) scrollableView);
        if (viewGroup.getChildCount() <= 0) {
            return;
        }
        anchorView = viewGroup.getChildAt(0);
        anchorChildTop = anchorView.getTop();
        HnLogger.info(TAG, "anchorView: " + anchorView);
        if (scrollableView instanceof RecyclerView) {
            RecyclerView view = (RecyclerView) scrollableView;
            RecyclerView.ViewHolder holder = view.findContainingViewHolder(anchorView);
            if (holder != null) {
                anchorPosition = holder.getAdapterPosition();
            }
            HnLogger.info(TAG, "recyclerView holder:" + holder + " anchorPosition:" + anchorPosition);
        } else if (scrollableView instanceof ListView) {
            ListView listView = (ListView) scrollableView;
            anchorPosition = listView.getPositionForView(anchorView);
            HnLogger.info(TAG, "listview anchorPosition:" + anchorPosition);
        }
    }

    private void updateBlurRect() {
        if (blurRect == null) {
            blurRect = new Rect();
        }
        // Copies and relayouts only on a real change, so repeated insets passes with equal values
        // do not request layout again.
        if (blurRect.left != blurPadding.getLeft()
                || blurRect.top != blurPadding.getTop()
                || blurRect.right != blurPadding.getRight()
                || blurRect.bottom != blurPadding.getBottom()) {
            blurRect.left = blurPadding.getLeft();
            blurRect.top = blurPadding.getTop();
            blurRect.right = blurPadding.getRight();
            blurRect.bottom = blurPadding.getBottom();
            requestLayout();
        }
    }

    /**
     * Keeps the container's own top padding and takes left, right and bottom from blurPadding;
     * without blurPadding it keeps its own sides and uses the navigation bar height as bottom only
     * while vertical avoidance is on. manualBottomPadding then overrides the bottom in both cases.
     */
    private void setBottomContainerPadding() {
        Rect bottomContainerRect = new Rect();
        if (bottomContainer == null) {
            HnLogger.warning(TAG, "setBottomContainerPadding,mBottomContainer is null.");
            return;
        }
        bottomContainerRect.top = bottomContainer.getPaddingTop();
        if (blurPadding != null) {
            bottomContainerRect.left = blurPadding.getLeft();
            bottomContainerRect.right = blurPadding.getRight();
            bottomContainerRect.bottom = blurPadding.getBottom();
        } else {
            bottomContainerRect.left = bottomContainer.getPaddingLeft();
            bottomContainerRect.right = bottomContainer.getPaddingRight();
            if (needAvoidVertical) {
                bottomContainerRect.bottom = navigationBarHeight;
            } else {
                bottomContainerRect.bottom = bottomContainer.getPaddingBottom();
            }
        }
        if (manualBottomPadding) {
            bottomContainerRect.bottom = bottomContainer.getPaddingBottom();
        }

        // setPadding is skipped when nothing changed, avoiding a needless layout request from
        // inside onMeasure.
        if (BlurHelper.isPaddingChanged(bottomContainer, bottomContainerRect.left, bottomContainerRect.top,
                        bottomContainerRect.right, bottomContainerRect.bottom)) {
            bottomContainer.setPadding(bottomContainerRect.left, bottomContainerRect.top,
                            bottomContainerRect.right, bottomContainerRect.bottom);
        }
        BlurHelper.logDebug(TAG,
                "BottomContainer:" + "paddingLeft:" + bottomContainerRect.left + "paddingTop:"
                                + bottomContainerRect.top + "paddingRight:" + bottomContainerRect.right + "paddingBottom:"
                                + bottomContainerRect.bottom);
    }

    /**
     * Only the horizontal sides change: top and bottom are kept from the view, left and right come
     * from blurPadding or stay as they are, and clearContentViewPaddingH zeroes them last so it
     * wins over both.
     */
    private void setContentViewPadding() {
        Rect contentViewRect = new Rect();
        if (paddingContentView == null) {
            HnLogger.warning(TAG, "setContentViewPadding,mPaddingContentView is null.");
            return;
        }

        contentViewRect.top = paddingContentView.getPaddingTop();
        contentViewRect.bottom = paddingContentView.getPaddingBottom();
        if (blurPadding != null) {
            contentViewRect.left = blurPadding.getLeft();
            contentViewRect.right = blurPadding.getRight();
        } else {
            contentViewRect.left = paddingContentView.getPaddingLeft();
            contentViewRect.right = paddingContentView.getPaddingRight();
        }

        if (clearContentViewPaddingH) {
            contentViewRect.left = 0;
            contentViewRect.right = 0;
        }

        if (BlurHelper.isPaddingChanged(paddingContentView, contentViewRect.left, contentViewRect.top,
                        contentViewRect.right, contentViewRect.bottom)) {
            paddingContentView.setPadding(contentViewRect.left, contentViewRect.top, contentViewRect.right,
                            contentViewRect.bottom);
        }
        BlurHelper.logDebug(TAG,
                "ContentView:" + "paddingLeft:" + contentViewRect.left + "paddingTop:" + contentViewRect.top
                                + "paddingRight:" + contentViewRect.right + "paddingBottom:" + contentViewRect.bottom);

    }

    /**
     * Bottom is kept from the container. With blurPadding, left and right come from it and top
     * does too unless enableTopContainerOriginPadding keeps the container's own; without it, top
     * becomes the status bar height only while vertical avoidance is on.
     */
    private void setTopContainerPadding() {
        Rect topContainerRect = new Rect();
        if (topContainer == null) {
            HnLogger.warning(TAG, "setTopContainerPadding,mTopContainer is null.");
            return;
        }

        topContainerRect.bottom = topContainer.getPaddingBottom();
        if (blurPadding != null) {
            topContainerRect.left = blurPadding.getLeft();
            if (enableTopContainerOriginPadding) {
                topContainerRect.top = topContainer.getPaddingTop();
            } else {
                topContainerRect.top = blurPadding.getTop();
            }
            topContainerRect.right = blurPadding.getRight();
        } else {
            topContainerRect.left = topContainer.getPaddingLeft();
            if (needAvoidVertical) {
                topContainerRect.top = statusBarHeight;
            } else {
                topContainerRect.top = topContainer.getPaddingTop();
            }
            topContainerRect.right = topContainer.getPaddingRight();
        }

        if (BlurHelper.isPaddingChanged(topContainer, topContainerRect.left, topContainerRect.top,
                        topContainerRect.right, topContainerRect.bottom)) {
            topContainer.setPadding(topContainerRect.left, topContainerRect.top, topContainerRect.right,
                            topContainerRect.bottom);
        }
        BlurHelper.logDebug(TAG,
                "TopContainer:" + "paddingLeft:" + topContainerRect.left + "paddingTop:" + topContainerRect.top
                        + "paddingRight:" + topContainerRect.right + "paddingBottom:" + topContainerRect.bottom);
    }

    /**
     * Recomputes each container's blurOffset as the sum of the offsets the one or two controllers
     * report, e.g. top offsets 10 and 6 give a topContainer.blurOffset of 16.
     */
    private void updateContainerHeights() {
        // Once the user has applied a blur state, layout passes stop overriding the offsets.
        if (blurApplied) {
            return;
        }
        // Reset to 0 before adding so repeated layouts do not accumulate offsets.
        topContainer.blurOffset = 0;
        bottomContainer.blurOffset = 0;
        blurController.updateTopBlurOffset();
        blurController.updateBottomBlurOffset();
        topContainer.blurOffset += blurController.topBlurOffset;
        bottomContainer.blurOffset += blurController.bottomBlurOffset;
        if (secondBlurController != null) {
            secondBlurController.updateTopBlurOffset();
            secondBlurController.updateBottomBlurOffset();
            topContainer.blurOffset += secondBlurController.topBlurOffset;
            bottomContainer.blurOffset += secondBlurController.bottomBlurOffset;
        }
    }

    /**
     * Turns the padding delta into the scroll that keeps the anchor in place. If the anchor is
     * still a child at the same adapter or list position, the distance it already moved is
     * subtracted, e.g. delta 120 with its top moved from 40 to 100 gives 120 - 60 = 60. No anchor
     * yields 0, so no scroll; a detached or rebound anchor yields the full delta. A RecyclerView
     * child without a holder skips the position check.
     */
    private int checkAnchorPosition(int scrollY) {
        HnLogger.info(TAG, "checkAnchorPosition: delta:" + scrollY);
        View anchor = anchorView;
        // Clear last anchor.
        anchorView = null;
        if (anchor == null) {
            HnLogger.info(TAG, "checkAnchorPosition: anchor is null, don't scroll.");
            return 0;
        }

        // The anchor is consumed above, so each recorded anchor is checked at most once.
        ViewParent parent = anchor.getParent();
        if (parent != scrollableView) {
            HnLogger.info(TAG, "anchor has detached!");
            return scrollY;
        }

        // Scroll back to last anchor view if possible.
        if (scrollableView instanceof RecyclerView) {
            RecyclerView view = (RecyclerView) scrollableView;
            RecyclerView.ViewHolder viewHolder = view.findContainingViewHolder(anchor);
            if (viewHolder != null) {
                int position = anchorPosition;
                int nowPosition = viewHolder.getAdapterPosition();
                if (position != nowPosition) {
                    HnLogger.info(TAG, "Binding position has changed, prev:" + anchorPosition + " now:" + nowPosition);
                    return scrollY;
                }
            }
        } else if (scrollableView instanceof ListView) {
            ListView view = (ListView) scrollableView;
            int position = anchorPosition;
            int nowPosition = view.getPositionForView(anchor);
            if (position != nowPosition) {
                HnLogger.info(TAG, "Binding position has changed, prev:" + anchorPosition + " now:" + nowPosition);
                return scrollY;
            }
        }

        int change = anchor.getTop() - anchorChildTop;
        HnLogger.info(TAG, "anchor change:" + change);
        return scrollY - change;
    }

    /**
     * Asks a vendor extension class, found by name through reflection, for the activity's window
     * mode. Returns -1 when the context is not an Activity, the class cannot be loaded, or the
     * call gives back no Integer, and the window-mode checks treat -1 as unsupported.
     */
    private int getActivityWindowMode(Context activityContext, boolean isSystemMode) {
        if (!(activityContext instanceof Activity)) {
            return -1;
        }
        Activity activity = (Activity) activityContext;
        Object result;
        try {
            Class<?> classActivity = Class.forName("android.app.Activity");
            String className = "com.hihonor.android.app.ActivityManagerEx";
            String methodName = "getActivityWindowMode";
            Class<?>[] parameterTypes = new Class<?>[]{classActivity};
            Object[] args = new Object[]{activity};
            result = ReflectUtils.invokeMethod(null, methodName, parameterTypes, args, className);
        } catch (ClassNotFoundException e) {
            return -1;
        }
        if (!(result instanceof Integer)) {
            return -1;
        }

        return ((Integer) result).intValue();
    }

    /**
     * Reads the safe insets of the display's curved side region through two reflective calls on
     * vendor extension classes. Null insets, a missing method or an unexpected result each give an
     * empty Rect, which applyInsetPadding reads as zero side insets.
     */
    private Rect getWaterFallRect(WindowInsets windowInsets) {
        if (windowInsets == null) {
            HnLogger.warning(TAG, "getWaterFallRect, windowInsets is null!");
            return new Rect();
        }

        String className = "com.hihonor.android.view.WindowManagerEx$LayoutParamsEx";
        String methodName = "getDisplaySideRegion";
        Class<?>[] parameterTypes = new Class<?>[]{WindowInsets.class};
        Method methodGetDisplaySideRegion = ReflectUtils.getMethod(methodName, parameterTypes, className);
        if (methodGetDisplaySideRegion == null) {
            HnLogger.warning(TAG, "getWaterFallRect, methodGetDisplaySideRegion is null!");
            return new Rect();
        }

        Object resultDisplaySideRegionEx =
                ReflectUtils.invokeMethodObject(
                        null, methodGetDisplaySideRegion, new Object[] {windowInsets});
        if (resultDisplaySideRegionEx == null) {
            HnLogger.warning(TAG, "getWaterFallRect, resultDisplaySideRegionEx is null!");
            return new Rect();
        }

        Method methodGetSafeInsets =
                ReflectUtils.getMethod(
                        "getSafeInsets", null, "com.hihonor.android.view.DisplaySideRegionEx");
        if (methodGetSafeInsets == null) {
            HnLogger.warning(TAG, "getWaterFallRect, methodGetSafeInsets is null!");
            return new Rect();
        }

        Object resultRect = ReflectUtils.invokeMethodObject(resultDisplaySideRegionEx, methodGetSafeInsets, null);
        if (!(resultRect instanceof Rect)) {
            HnLogger.warning(TAG, "getWaterFallRect, resultRect not instanceof Rect!");
            return new Rect();
        }

        return (Rect) resultRect;
    }

    /**
     * Looks up the platform navigation_bar_height dimension by name; returns -1 when there is no
     * host context.
     */
    private int getNavBarHeight() {
        if (hostContext == null) {
            return -1;
        }

        Resources resources = hostContext.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    /**
     * Passes the insets on unchanged after recording them, so children still receive the full
     * insets.
     */
    private WindowInsets handleWindowInsets(View v, WindowInsets windowInsets) {
        computeAroundPadding(windowInsets);
        return windowInsets;
    }

    /**
     * Sets the scrollbar's right margin to the gated right inset, or 0 when
     * scrollBarNeedAvoidRight is off; it requests no layout itself and is called from onMeasure
     * only for pattern type 1.
     */
    private void updateScrollbarMargin() {
        if (scrollbarView == null || blurPadding == null) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = scrollbarView.getLayoutParams();
        if (layoutParams instanceof MarginLayoutParams) {
            int marginRight = scrollBarNeedAvoidRight ? blurPadding.getRight() : 0;
            ((MarginLayoutParams) layoutParams).rightMargin = marginRight;
        }
    }

    /**
     * Must run after both containers are measured, because the padding given to the scrollable,
     * scrollbar and padding-for views comes from their measured heights. It then pads and measures
     * the content and mask views and records the scrollable view's resulting top padding for the
     * scroll adjustment.
     */
    private void remeasureContainers(int widthMeasureSpec, int heightMeasureSpec) {
        if (containerMeasuredCallback != null) {
            containerMeasuredCallback.onBlurStateChanged();
        }
        if (paddingForView != scrollableView) {
            setViewPaddingParams(paddingForView);
        }
        setViewPaddingParams(scrollbarView);
        setViewPaddingParams(scrollableView);
        setViewPaddingParams(secondaryPaddingView);

        if (contentView != null) {
            setContentViewPadding();
            measureSubView(contentView, widthMeasureSpec, heightMeasureSpec);
        }

        if (maskView != null) {
            measureSubView(maskView, widthMeasureSpec, heightMeasureSpec);
        }

        if (scrollableView != null) {
            lastPaddingTop = scrollableView.getPaddingTop();
        }
    }

    /**
     * Fills blurPadding by rotation. 0 and 180: sides from the curved region only, bottom from the
     * navigation bar, top the largest of system-window, status-bar and cutout tops. 90: right is
     * the larger of navigation bar and curved region, and the cutout widens the left only when
     * horizontal avoidance applies now. 270 mirrors this with the cutout on the right. Any other
     * rotation value leaves blurPadding unchanged.
     */
    private void applyInsetPadding(int screenRotate, Insets statusBarInsets, Insets naviBarInsets, Insets cutOutInsets,
            Insets systemWindowInsets, WindowInsets windowInsets) {
        // Horizontal cutout avoidance holds whenever needAvoidHorizontalWhenSplit is set;
        // otherwise it applies only outside supported window modes.
        boolean needAvoidHorizontalNow =
                needAvoidHorizontalWhenSplit || !isSupportedWindow(hostContext);
        int waterfallLeft = 0;
        int waterfallRight = 0;
        // With curved-side avoidance off, both side values stay 0.
        if (isAvoidWaterfall()) {
            Rect waterfallRect = getWaterFallRect(windowInsets);
            if (waterfallRect != null) {
                waterfallLeft = waterfallRect.left;
                waterfallRight = waterfallRect.right;
            }
            HnLogger.debug(TAG, "waterfallRect = " + waterfallRect);
        }
        switch (screenRotate) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                blurPadding.setLeft(waterfallLeft);
                blurPadding.setRight(waterfallRight);
                blurPadding.setBottom(naviBarInsets.bottom);
                blurPadding.setTop(
                        Math.max(
                                systemWindowInsets.top,
                                Math.max(statusBarInsets.top, cutOutInsets.top)));
                break;

            case Surface.ROTATION_90:
                blurPadding.setRight(Math.max(naviBarInsets.right, waterfallRight));
                if (needAvoidHorizontalNow) {
                    blurPadding.setLeft(Math.max(cutOutInsets.left, waterfallLeft));
                } else {
                    blurPadding.setLeft(waterfallLeft);
                }
                blurPadding.setBottom(naviBarInsets.bottom);
                if (statusBarShowMode == 1) {
                    blurPadding.setTop(Math.max(systemWindowInsets.top, statusBarInsets.top));
                } else if (statusBarShowMode == 2) {
                    blurPadding.setTop(0);
                } else {
                    blurPadding.setTop(systemWindowInsets.top);
                }
                break;

            case Surface.ROTATION_270:
                blurPadding.setLeft(waterfallLeft);
                if (statusBarShowMode == 1) {
                    blurPadding.setTop(Math.max(systemWindowInsets.top, statusBarInsets.top));
                } else if (statusBarShowMode == 2) {
                    blurPadding.setTop(0);
                } else {
                    blurPadding.setTop(systemWindowInsets.top);
                }
                blurPadding.setBottom(naviBarInsets.bottom);
                if (needAvoidHorizontalNow) {
                    blurPadding.setRight(
                            Math.max(Math.max(naviBarInsets.right, waterfallRight), cutOutInsets.right));
                } else {
                    blurPadding.setRight(Math.max(naviBarInsets.right, waterfallRight));
                }
                break;

            default:
                break;
        }
        // On API 34 and above, a window in mode 102 (the value isFreeFormWindowMode checks) that
        // ended with a zero top falls back to the status bar height.
        if (blurPadding.getTop() == 0 && Build.VERSION.SDK_INT >= 34 && isFreeFormWindow(hostContext)) {
            blurPadding.setTop(BlurHelper.getStatusBarHeight(hostContext));
        }
    }

    /**
     * Reads every styled attribute with a default, e.g. both mask alphas default to 0.82 and
     * single-controller mode defaults to true, and samples the bar heights once for use before any
     * insets arrive.
     */
    private void initAttributes(Context context, AttributeSet attr, int defStyleAttr) {
        hostContext = context;
        int uiMode = context.getResources().getConfiguration().uiMode;
        // Night mode has its own default blur type.
        if ((uiMode & 0x30) == 32) {
            // Both values are passed to the controller as blur types unchanged; an explicit blur
            // type attribute overrides either.
            defaultBlurType = 104;
        } else {
            defaultBlurType = 100;
        }
        TypedArray a = context.
                obtainStyledAttributes(attr, BlurStyleable.PATTERN_ATTRS, defStyleAttr,
                        ThemeStyles.DEFAULT_STYLE_RES);

        topCornerRadius = a.getDimension(BlurStyleable.CORNER_RADIUS_TOP, 0F);
        bottomCornerRadius = a.getDimension(BlurStyleable.CORNER_RADIUS_BOTTOM, 0F);
        divider = a.getDrawable(BlurStyleable.DIVIDER);
        blurMaskColor = a.getColor(BlurStyleable.BLUR_MASK_COLOR,
                getResources().getColor(ThemeColors.DEFAULT_COLOR));
        maskColorAlpha = a.getFloat(BlurStyleable.MASK_COLOR_ALPHA, 0.82f);
        bottomBlurMaskColor = a.getColor(BlurStyleable.BOTTOM_BLUR_MASK_COLOR,
                getResources().getColor(ThemeColors.DEFAULT_COLOR));
        bottomMaskColorAlpha = a.getFloat(BlurStyleable.BOTTOM_MASK_COLOR_ALPHA, 0.82f);
        blurType = a.getInt(BlurStyleable.BLUR_TYPE, defaultBlurType);
        blurEnabled = a.getBoolean(BlurStyleable.BLUR_ENABLED, true);
        clipToPaddingEnabled = a.getBoolean(BlurStyleable.CLIP_TO_PADDING, false);
        useSingleBlurController = a.getBoolean(
                BlurStyleable.USE_SINGLE_BLUR_CONTROLLER, true);
        ignoreNullScrollView = a.getBoolean(BlurStyleable.IGNORE_NULL_SCROLL_VIEW, false);
        avoidSplitBar = a.getBoolean(BlurStyleable.AVOID_SPLIT_BAR, false);
        useInsetsListener = a.getBoolean(BlurStyleable.USE_INSETS_LISTENER, true);
        applyInsetsToSelf = a.getBoolean(BlurStyleable.APPLY_INSETS_TO_SELF, false);
        avoidWaterfall = a.getBoolean(BlurStyleable.AVOID_WATERFALL, true);
        statusBarBlurEnabled = a.getBoolean(BlurStyleable.STATUS_BAR_BLUR_ENABLED, true);
        // The TypedArray is recycled once every value is read; no attribute may be read after this
        // line.
        a.recycle();

        statusBarHeight = BlurHelper.getStatusBarHeight(context);
        navigationBarHeight = BlurHelper.getNavigationBarHeight(context);

        // Needed so getChildDrawingOrder is consulted and childDrawingOrder takes effect.
        setChildrenDrawingOrderEnabled(true);
    }

    /**
     * Draws the divider as a strip of its intrinsic height just below the target. With a tagged
     * header for the scrollable view it spans the header's full width; otherwise it sits under the
     * top container, inset by the top corner radius at both ends, e.g. a container from 0 to 1080
     * with radius 24 gives a strip from 24 to 1056.
     */
    private void drawMaskDivider(Canvas canvas) {
        View targetView = findBlurTagView(scrollableView);
        boolean middleBlur = (targetView != null);
        if (!middleBlur) {
            targetView = topContainer;
        }

        float paddingLeft = middleBlur ? 0 : topCornerRadius;
        float paddingRight = middleBlur ? 0 : topCornerRadius;

        if (divider != null && targetView != null) {
            Rect maskRect = this.maskRect;
            maskRect.left = (int) (targetView.getLeft() + paddingLeft);
            maskRect.right = (int) (targetView.getRight() - paddingRight);
            maskRect.top = targetView.getBottom();
            maskRect.bottom = targetView.getBottom() + divider.getIntrinsicHeight();
            divider.setBounds(maskRect);
            divider.draw(canvas);
        }
    }

    /**
     * GONE views are measured to 0x0 so no stale size remains, and they do not grow the maxima.
     * Visible views get the full specs with no used space, since all children overlap, and enlarge
     * the running maximum including margins. The cast needs PatternLayoutParams, which addView
     * provides.
     */
    private void measureSubView(View target, int widthMeasureSpec, int heightMeasureSpec) {
        if (target.getVisibility() == GONE) {
            target.measure(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
        } else {
            measureChildWithMargins(target, widthMeasureSpec, 0, heightMeasureSpec, 0);
            PatternLayoutParams layoutParams = (PatternLayoutParams) target.getLayoutParams();
            maxChildWidth = Math.max(maxChildWidth,
                    target.getMeasuredWidth() + layoutParams.leftMargin
                            + layoutParams.rightMargin);
            maxChildHeight = Math.max(maxChildHeight,
                    target.getMeasuredHeight() + layoutParams.topMargin
                            + layoutParams.bottomMargin);
        }
        measuredState = combineMeasuredStates(measuredState, target.getMeasuredState());
    }

    public void setBlurEnabled(boolean blurEnabled) {
        this.blurEnabled = blurEnabled;
        blurController.setBlurEnabled(blurEnabled, true);
    }

    /**
     * Deferred with post; once it runs, blurApplied stays true until a new scrollable view is set
     * or setApplyUserBlurState clears it.
     */
    public void setBlurred(boolean isBlurred) {
        post(() -> applyBlurred(isBlurred));
    }

    private void applyBlurred(boolean isBlurred) {
        blurApplied = true;
        blurController.applyBlurState(isBlurred);
    }

    public void setBlurRect(Rect rect) {
        blurController.setBlurClipRect(rect);
    }

    public void setBlurMaskColor(int maskColor) {
        blurMaskColor = maskColor;
        // The bottom mask color follows the top one here.
        bottomBlurMaskColor = maskColor;
        blurController.setTopBlurAlpha(maskColor);
        blurController.setBottomBlurColor(maskColor, true);
    }

    /**
     * Sets top and bottom alphas to the same value; the top and bottom variants change one while
     * keeping the other.
     */
    public void setMaskColorAlpha(float maskColorAlpha) {
        this.maskColorAlpha = maskColorAlpha;
        this.bottomMaskColorAlpha = maskColorAlpha;
        blurController.setMaskColorAlphas(maskColorAlpha, maskColorAlpha);
    }

    public int getBlurType() {
        return blurController.getBlurType();
    }

    public boolean isControllerBlurEnabled() {
        return blurController.isBlurEnabled();
    }

    public void setBlurType(int blurType) {
        blurController.setBlurType(blurType);
    }

    public void setIgnoreNullScrollView(boolean ignoreNullScrollView) {
        this.ignoreNullScrollView = ignoreNullScrollView;
    }

    public void setAvoidSplitBar(boolean avoidSplitBar) {
        this.avoidSplitBar = avoidSplitBar;
    }

    public void setAvoidWaterfall(boolean avoidWaterfall) {
        this.avoidWaterfall = avoidWaterfall;
    }

    public int getTopContainerHeight() {
        return topContainer.getMeasuredHeight();
    }

    public void setBottomMaskColorAlpha(float maskAlpha) {
        bottomMaskColorAlpha = maskAlpha;
        blurController.setMaskColorAlphas(maskColorAlpha, bottomMaskColorAlpha);
    }

    /**
     * invalidateMaskDivider uses divider, the top container and the bottom container directly, so
     * this needs both containers registered and a divider set.
     */
    public void setForbidDrawTopDivider(boolean isForbid) {
        forbidTopDivider = isForbid;
        invalidateMaskDivider();
    }

    /**
     * The drawable is applied now and also kept as the container's original background.
     */
    public void setBottomOriginalBackground(Drawable background) {
        bottomContainer.setBackground(background);
        bottomContainer.setOriginalBackground(background);
    }

    public void setTopOriginalBackground(Drawable background) {
        topContainer.setBackground(background);
        topContainer.originalBackground = background;
    }

    public void setTopMaskColorAlpha(float maskAlpha) {
        maskColorAlpha = maskAlpha;
        blurController.setMaskColorAlphas(maskColorAlpha, bottomMaskColorAlpha);
    }

    public void setTopBlurMaskColor(int maskColor) {
        blurMaskColor = maskColor;
        blurController.setTopBlurAlpha(maskColor);
    }

    public void setBottomBlurMaskColor(int maskColor) {
        bottomBlurMaskColor = maskColor;
        blurController.setBottomBlurColor(maskColor, true);
    }

    public void setTopBlurEnabled(boolean enable) {
        blurController.setTopBlurEnabled(enable);
    }

    /**
     * When the bottom container's helper reports side blur disabled, the request becomes a disable
     * whatever enable says; the controller is asked not to refresh.
     */
    public void setBottomBlurEnabled(boolean enable) {
        if (yoYoHelper != null && yoYoHelper.isSideBlurDisabled()) {
            applyBottomBlurEnabled(false, false);
        } else {
            applyBottomBlurEnabled(enable, false);
        }
    }

    void applyBottomBlurEnabled(boolean enable, boolean refresh) {
        if (blurController != null) {
            blurController.setBottomBlurEnabled(enable, refresh);
        }
    }

    public void setTopBlurred(boolean isBlurred) {
        post(() -> applyTopBlurred(isBlurred));
    }

    private void applyTopBlurred(boolean isBlurred) {
        topBlurApplied = true;
        blurController.setTopBlurred(isBlurred);
    }

    /**
     * Toggles the header target registered for the current fragment position; a missing or null
     * entry leaves everything unchanged.
     */
    protected void applyCurContentBlur(boolean isBlur) {
        if (tagViews == null || !tagViews.containsKey(curFragmentPosition)) {
            return;
        }
        BlurTarget blurTarget = tagViews.get(curFragmentPosition);
        if (blurTarget == null) {
            return;
        }
        blurTarget.setEnabled(isBlur);
    }

    public void setBottomBlurred(boolean isBlurred) {
        post(() -> applyBottomBlurred(isBlurred));
    }

    /**
     * The side-blur check is repeated here because it is read when the posted task runs, not when
     * it was posted.
     */
    private void applyBottomBlurred(boolean isBlurred) {
        HnLogger.info(TAG, "post setBottomBlurred isBlurred= " + isBlurred);
        bottomBlurApplied = true;
        if (blurController != null) {
            if (yoYoHelper != null && yoYoHelper.isSideBlurDisabled()) {
                blurController.setBottomBlurred(false);
            } else {
                blurController.setBottomBlurred(isBlurred);
            }
        }
    }

    public boolean isStatusBarBlurEnabled() {
        return statusBarBlurEnabled;
    }

    /**
     * Adds the view at MATCH_PARENT both ways; addView converts the params to PatternLayoutParams
     * and registerChildView records it as content.
     */
    public void setContentView(View view) {
        addContentView(view, new ViewGroup.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Inflates with a null root, so the layout's root layout attributes are dropped and the
     * MATCH_PARENT params of setContentView apply.
     */
    public void setContentView(int layoutResID) {
        View view = inflater.inflate(layoutResID, null);
        setContentView(view);
    }

    /**
     * registerChildView, run inside addView, also makes this view the padding content view if none
     * was chosen.
     */
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        contentView = view;
        addView(view, params);
    }

    public void setContentHeight(int height) {
        blurController.setUserContentHeight(height);
    }

    /**
     * Carries the previous padding content view's current padding over to the new view, so padding
     * already applied from insets is not lost by the switch.
     */
    public void setPaddingContentView(View view) {
        if (paddingContentView != null && view != null) {
            view.setPadding(paddingContentView.getPaddingLeft(), paddingContentView.getPaddingTop(),
                    paddingContentView.getPaddingRight(), paddingContentView.getPaddingBottom());
        }
        paddingContentView = view;
    }

    /**
     * Padded at once and again in each remeasureContainers pass, using the same container-height
     * rules as the scrollable view.
     */
    public void setPaddingForView(View view) {
        paddingForView = view;
        setViewPaddingParams(view);
    }

    public void setAvoidFlags(boolean avoidLeft, boolean avoidTop, boolean avoidRight, boolean avoidBottom) {
        this.avoidLeft = avoidLeft;
        this.avoidTop = avoidTop;
        this.avoidRight = avoidRight;
        this.avoidBottom = avoidBottom;
    }

    /**
     * Also resets avoidTop and avoidBottom to true, so calling it after setNeedAvoidTop or
     * setNeedAvoidVertical undoes their per-side choices.
     */
    public void setNeedAvoidHorizontal(boolean needAvoidHorizontal) {
        this.needAvoidHorizontal = needAvoidHorizontal;
        setAvoidFlags(needAvoidHorizontal, true, needAvoidHorizontal, true);
    }

    public void setNeedAvoidHorizontalWhenSplit(boolean needAvoidHorizontalWhenSplit) {
        this.needAvoidHorizontalWhenSplit = needAvoidHorizontalWhenSplit;
    }

    /**
     * Changes only the top side flag, but sets the left, right and bottom side flags back to true;
     * the direction gates stay as they were.
     */
    public void setNeedAvoidTop(boolean avoidTop) {
        setAvoidFlags(true, avoidTop, true, true);
    }

    /**
     * Sets the vertical gate and both vertical side flags, and resets the left and right side
     * flags to true.
     */
    public void setNeedAvoidVertical(boolean needAvoidVertical) {
        this.needAvoidVertical = needAvoidVertical;
        setAvoidFlags(true, needAvoidVertical, true, needAvoidVertical);
    }

    public void setManualBottomPadding(boolean manualBottomPadding) {
        this.manualBottomPadding = manualBottomPadding;
    }

    public void setMaskAvoidTopContainer(boolean isAvoid) {
        maskAvoidTopContainer = isAvoid;
    }

    public void setMaskAvoidBottomContainer(boolean isAvoid) {
        maskAvoidBottomContainer = isAvoid;
    }

    public void setEnableTopContainerOriginPadding(boolean enable) {
        enableTopContainerOriginPadding = enable;
    }

    @Override
    public PatternLayoutParams generateLayoutParams(AttributeSet attr) {
        return new PatternLayoutParams(getContext(), attr);
    }

    @Override
    protected PatternLayoutParams generateDefaultLayoutParams() {
        return new PatternLayoutParams(PatternLayoutParams.MATCH_PARENT,
                PatternLayoutParams.MATCH_PARENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams layoutParams) {
        return new PatternLayoutParams(layoutParams);
    }

    /**
     * Returns the view registered for a fragment position only when its target is not the top
     * container; otherwise null, and callers fall back to the top container.
     */
    public View getBlurTagView(int tag) {
        if (tagViews != null && tagViews.containsKey(tag)) {
            BlurTarget blurTarget = tagViews.get(tag);
            if (blurTarget != null && blurTarget.isNotTopContainer()) {
                return blurTarget.getView();
            }
        }
        return null;
    }

    /**
     * The tag under BLUR_TAG_KEY must hold an Integer fragment position, which is unboxed to look
     * up tagViews.
     */
    public View findBlurTagView(View parent) {
        if (parent == null) {
            return null;
        }

        if (parent.getTag(ViewTags.BLUR_TAG_KEY) != null) {
            View view = getBlurTagView((int) (parent.getTag(ViewTags.BLUR_TAG_KEY)));
            return view;
        }
        return null;
    }

    @Override
    public void removeView(View view) {
        // Dropping the reference keeps a removed content view out of remeasureContainers.
        if (view == contentView) {
            contentView = null;
        }
        super.removeView(view);
    }

    /**
     * Every child ends up with PatternLayoutParams, which onLayout and measureSubView cast to;
     * registration runs after the child is attached so indexOfChild finds it.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, !(params instanceof PatternLayoutParams)
                ? generateLayoutParams(params) : params);
        registerChildView(child);
    }

    protected void setMaskLayout(View maskLayout) {
        if (topContainer != null && topContainer.getTopPattern() != null && maskLayout != null) {
            topContainer.getTopPattern().setMaskLayout(maskLayout);
        }
    }

    /**
     * Sorts each new child by type into top container, bottom container, mask view or content,
     * where any other view replaces contentView. Once both containers exist, every later
     * registration re-attaches the controllers and reapplies blur type, enabled state, colors and
     * alphas from the stored fields, so children may be added in any order.
     */
    protected void registerChildView(View child) {
        if (child instanceof HnBlurTopContainer) {
            topContainer = (HnBlurTopContainer) child;
            topContainer.setTopCornerRadius(topCornerRadius);
            // Drawing slot 2 means the top container is drawn third, above content and bottom
            // container.
            childDrawingOrder.put(2, indexOfChild(topContainer));
            setMaskLayout(maskView);
        } else if (child instanceof HnBlurBottomContainer) {
            bottomContainer = (HnBlurBottomContainer) child;
            yoYoHelper = bottomContainer.getYoYoBysideHelper();
            bottomContainer.setDivider(divider);
            bottomContainer.setBottomCornerRadius(bottomCornerRadius);
            bottomContainer.setBlurControllers(blurController, secondBlurController);
            childDrawingOrder.put(1, indexOfChild(bottomContainer));
        } else if (child instanceof HnBlurLinearLayout) {
            maskView = (HnBlurLinearLayout) child;
            childDrawingOrder.put(3, indexOfChild(maskView));
            setMaskLayout(maskView);
        } else {
            contentView = child;
            if (contentView != null) {
                childDrawingOrder.put(0, indexOfChild(contentView));
            }
            if (paddingContentView == null) {
                paddingContentView = contentView;
            }
        }

        if (topContainer == null || bottomContainer == null) {
            HnLogger.info(TAG, "TopContainer is null or BottomContainer is null");
            return;
        }

        // When the bottom container allows it, the container is stored as a tag on the decor view
        // under an id resolved at runtime from a separate resource package; getIdentifier returns
        // 0 when the id is absent, so no tag is set then.
        if (hostContext instanceof Activity) {
            if (bottomContainer.isDecorTagEnabled()) {
                Activity activity = (Activity) hostContext;
                View decorView = activity.getWindow().getDecorView();
                int viewId = getResources().getIdentifier("blur_bottom_pattern_id", "id", "androidhnext");
                BlurHelper.logDebug(TAG, "viewId:" + viewId);
                if (viewId > 0) {
                    decorView.setTag(viewId, bottomContainer);
                }
            }
        }
        blurController.attach(this, topContainer, bottomContainer);
        blurController.setBlurType(blurType);
        blurController.setBlurEnabled(blurEnabled, false);
        blurController.setMaskColors(blurMaskColor, bottomBlurMaskColor);
        blurController.setMaskColorAlphas(maskColorAlpha, bottomMaskColorAlpha);
        if (!useSingleBlurController) {
            secondBlurController.attach(this, topContainer, bottomContainer);
            secondBlurController.setBlurType(blurType);
            secondBlurController.setBlurEnabled(blurEnabled, false);
            secondBlurController.setMaskColors(blurMaskColor, bottomBlurMaskColor);
            secondBlurController.setMaskColorAlphas(maskColorAlpha, bottomMaskColorAlpha);
        }
    }

    /**
     * Invalidates only the divider strip below the same target drawMaskDivider picks, then lets
     * the bottom container invalidate its own divider.
     */
    protected void invalidateMaskDivider() {
        View targetView = findBlurTagView(scrollableView);
        if (targetView == null) {
            targetView = topContainer;
        }
        invalidate(targetView.getLeft(), targetView.getBottom(), targetView.getRight(),
                targetView.getBottom() + divider.getIntrinsicHeight());
        bottomContainer.invalidateDivider();
    }

    /**
     * Example: children added as content, top, bottom, mask get map {0:0, 2:1, 1:2, 3:3}, so
     * drawing goes content, bottom container, top container, mask.
     */
    @Override
    protected int getChildDrawingOrder(int childCount, int index) {
        if (childDrawingOrder != null && childDrawingOrder.containsKey(index)) {
            return childDrawingOrder.get(index);
        }
        return super.getChildDrawingOrder(childCount, index);
    }

    /**
     * The divider is drawn after the children so it lies over them; with two controllers it is
     * drawn when either reports a visible divider, and forbidTopDivider suppresses it in both
     * branches.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (blurController == null) {
            return;
        }

        if (secondBlurController == null) {
            if (blurController.isDividerVisible() && !forbidTopDivider) {
                drawMaskDivider(canvas);
            }
            return;
        }

        if ((blurController.isDividerVisible() && !forbidTopDivider)
                || (secondBlurController.isDividerVisible() && !forbidTopDivider)) {
            drawMaskDivider(canvas);
        }
    }

    public int getBottomContainerHeight() {
        return bottomContainer.getMeasuredHeight();
    }

    public BottomInsetsHeightCallback getBottomInsetsHeightCallback() {
        return bottomInsetsCallback;
    }

    public void setBottomInsetsHeightCallback(BottomInsetsHeightCallback callback) {
        bottomInsetsCallback = callback;
    }

    /**
     * Returning false for other types makes ViewGroup convert them through generateLayoutParams.
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
        return params instanceof PatternLayoutParams;
    }

    /**
     * Clears the controller's topHasUpdated and bottomHasUpdated flags after a configuration
     * change.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (blurController != null) {
            blurController.topHasUpdated = false;
            blurController.bottomHasUpdated = false;
        }
    }

    /**
     * Clears the fragment header targets and unregisters the global layout listener from the
     * content view's tree observer.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (tagViews != null) {
            tagViews.clear();
        }

        if (globalLayoutListener != null && hostContext instanceof Activity) {
            final Activity activity = (Activity) hostContext;
            ViewTreeObserver viewTreeObserver = activity.getWindow().getDecorView()
                    .findViewById(android.R.id.content).getViewTreeObserver();
            viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener);
        }
        BlurHelper.logDebug(TAG, "onDetachedFromWindow");
    }

    /**
     * Places each visible child at the left padding plus its left margin and at its measured size.
     * The bottom container is anchored to the bottom padding edge, e.g. height 2000, no bottom
     * padding, a 150 px container and no margin give a top of 1850; other children start at the
     * top padding plus margin.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int outerHeight = b - t - getPaddingBottom();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            PatternLayoutParams lp = (PatternLayoutParams) child.getLayoutParams();
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            int leftPos = paddingLeft + lp.leftMargin;
            int topPos;
            if (child == bottomContainer) {
                topPos = outerHeight - height - lp.bottomMargin;
            } else if (child == maskView) {
                // The mask starts below the header plus the top container's top padding when the
                // top pattern has a header; otherwise at the top, or below the whole top container
                // when maskAvoidTopContainer is set.
                if (topContainer.getTopPattern() != null && topContainer.getTopPattern().getHeaderView()
                        != null) {
                    topPos = paddingTop
                            + lp.topMargin
                            + topContainer.getTopPattern().getHeaderView().getMeasuredHeight()
                            + topContainer.getPaddingTop();
                } else if (!maskAvoidTopContainer) {
                    topPos = paddingTop + lp.topMargin;
                } else {
                    topPos =
                            paddingTop
                                    + lp.topMargin
                                    + topContainer.getMeasuredHeight();
                }

                // Shrinks only the laid-out height so the mask ends where the bottom container
                // begins; its measured height is unchanged.
                if (maskAvoidBottomContainer) {
                    height = height - bottomContainer.getMeasuredHeight();
                }
            } else {
                topPos = paddingTop + lp.topMargin;
            }
            child.layout(leftPos, topPos, leftPos + width, topPos + height);
        }
        // Controllers refresh after children are placed, because blur regions depend on the final
        // container bounds.
        if (bottomContainer != null && blurController != null) {
            blurController.refreshBlurLayout();
        }
        if (bottomContainer != null && secondBlurController != null) {
            secondBlurController.refreshBlurLayout();
        }

        updateContainerHeights();

        HnLogger.info(TAG,
                "mEnableScrollAdjust = " + enableScrollAdjust
                        + " mIsAdjustScrollableViewPosition = " + adjustScrollPosition);
        // Runs after children are placed so the anchor's new top is known;
        // setScrollableViewPosition consumes the pending adjustment.
        if (enableScrollAdjust && adjustScrollPosition) {
            setScrollableViewPosition(scrollableView);
        }
    }

    /**
     * Measures the top container first, because padding of the scrollable views and the mask
     * depend on its height, then the bottom container, then the padded views and content. For
     * pattern type 1 the bottom container is measured again and, if its size changed, the
     * dependents are padded and measured once more. The final size is the largest child plus this
     * view's padding, at least the suggested minimum.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        maxChildWidth = 0;
        maxChildHeight = 0;
        measuredState = 0;
        // Height from the previous pass, used below to detect a change.
        int originHeight = topContainer.getMeasuredHeight();
        if (patternType == 1) {
            int exactlyMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY);
            // Pattern type 1 collapses the top container to 0x0 regardless of the specs.
            topContainer.measure(exactlyMeasureSpec, exactlyMeasureSpec);
            updateScrollbarMargin();
        } else {
            setTopContainerPadding();
            measureSubView(topContainer, widthMeasureSpec, heightMeasureSpec);
        }

        if (scrollableViewPaddingTop == -1
                && topContainer.getMeasuredHeight() != originHeight) {
            // The top padding follows the top container height, so padded views lay out again.
            if(scrollableView != null) {
                scrollableView.requestLayout();
            }
            if(secondaryPaddingView != null) {
                secondaryPaddingView.requestLayout();
            }
        }
        // Padding must be set before measuring, since the bottom container's height includes its
        // inset padding.
        setBottomContainerPadding();
        measureSubView(bottomContainer, widthMeasureSpec, heightMeasureSpec);

        remeasureContainers(widthMeasureSpec, heightMeasureSpec);

        if (patternType == 1) {
            boolean remeasure = false;
            int width = bottomContainer.getMeasuredWidth();
            int height = bottomContainer.getMeasuredHeight();
            measureSubView(bottomContainer, widthMeasureSpec, heightMeasureSpec);
            if ((width != bottomContainer.getMeasuredWidth())
                    || (height != bottomContainer.getMeasuredHeight())) {
                remeasure = true;
            }
            if (remeasure) {
                remeasureContainers(widthMeasureSpec, heightMeasureSpec);
            }
        }

        // Account for padding too
        maxChildWidth += getPaddingLeft() + getPaddingRight();
        maxChildHeight += getPaddingTop() + getPaddingBottom();

        // Check against our minimum height and width
        maxChildHeight = Math.max(maxChildHeight, getSuggestedMinimumHeight());
        maxChildWidth = Math.max(maxChildWidth, getSuggestedMinimumWidth());

        // Height state is shifted into the height bits as resolveSizeAndState expects.
        setMeasuredDimension(
                resolveSizeAndState(maxChildWidth, widthMeasureSpec, measuredState),
                resolveSizeAndState(maxChildHeight, heightMeasureSpec, measuredState << MEASURED_HEIGHT_STATE_SHIFT));
    }

    private boolean isFreeFormWindowMode(int windowMode) {
        return windowMode == 102;
    }

    /**
     * Supported means a mode other than -1 (failed lookup) and other than 1, 102 and 105.
     */
    private boolean isSupportedWindowMode(int windowMode) {
        if (windowMode == 1) {
            return false;
        }

        return windowMode != -1 && windowMode != 102 && windowMode != 105;
    }

    private boolean isSupportedWindow(Context context) {
        int windowMode = getActivityWindowMode(context, true);
        return isSupportedWindowMode(windowMode);
    }

    private boolean isFreeFormWindow(Context context) {
        int windowMode = getActivityWindowMode(context, true);
        return isFreeFormWindowMode(windowMode);
    }

    /**
     * Handles one insets pass: creates blurPadding if needed, reports bottom heights to the
     * callback, fills blurPadding for the rotation, applies the split-bar top rule, requests
     * layout when the result changed and notifies padding listeners. It is public so callers can
     * feed insets directly.
     */
    public void computeAroundPadding(final WindowInsets windowInsets) {
        enableTopContainerOriginPadding = false;
        final int screenRotate = BlurHelper.getDisplayRotation(hostContext);
        if (blurPadding == null) {
            blurPadding = new BlurPadding();
        }

        Insets statusBarInsets = windowInsets.getInsets(WindowInsets.Type.statusBars());
        Insets naviBarInsets = windowInsets.getInsets(WindowInsets.Type.navigationBars());
        Insets cutOutInsets = windowInsets.getInsets(WindowInsets.Type.displayCutout());
        Insets insetsAll = windowInsets.getInsets(WindowInsets.Type.ime());
        Insets systemWindowInsets = windowInsets.getSystemWindowInsets();
        if (bottomInsetsCallback != null) {
            int navigationBarHeight = naviBarInsets.bottom;
            int insetsBottom = insetsAll.bottom;
            // The keyboard height is the IME bottom inset above the navigation bar, clamped at 0:
            // IME bottom 900 with a 120 navigation bar gives 780 and a total of 900; with no
            // keyboard the IME bottom is 0 and so is the keyboard height.
            int keyboardHeight = Math.max(0, insetsBottom - navigationBarHeight);
            int paddingHeight = navigationBarHeight + keyboardHeight;
            BlurHelper.logDebug(TAG,
                    "navigationBarHeight = " + navigationBarHeight + ", insetsBottom = " + insetsBottom + ", keyboardHeight = " + keyboardHeight);
            bottomInsetsCallback.onNavigationBarHeightChanged(navigationBarHeight);
            bottomInsetsCallback.onKeyboardHeightChanged(keyboardHeight);
            bottomInsetsCallback.onBottomInsetsHeightChanged(paddingHeight);
        }

        BlurHelper.logDebug(TAG, "SDK version >= R, computeAroundPadding, screenRotate = "
                + screenRotate + ", naviBarInsets = " + naviBarInsets + ", cutOutInsets = " + cutOutInsets
                + ", statusInsets = " + windowInsets.getInsets(WindowInsets.Type.statusBars()) + ", SystemWindowInsets = "
                + systemWindowInsets + ", windowInsets = " + windowInsets + ", getStatusBarHeight = "
                + BlurHelper.getStatusBarHeight(hostContext));

        applyInsetPadding(screenRotate, statusBarInsets, naviBarInsets, cutOutInsets, systemWindowInsets, windowInsets);
        updateTopPadding();
        updateBlurRect();
        notifyBlurRectChanged();
    }

    /**
     * Each listener gets its own Rect from toRect, already gated by the avoid flags, so a listener
     * cannot change blurPadding through it.
     */
    private void notifyBlurRectChanged() {
        if (blurListeners == null) {
            return;
        }
        int size = blurListeners.size();
        for (int i = 0; i < size; i++) {
            PaddingListener listener = blurListeners.get(i);
            if (listener != null) {
                listener.onPaddingChanged(blurPadding.toRect());
            }
        }
    }

    private void notifyScrollbarView() {
        if (blurListeners == null) {
            return;
        }
        int size = blurListeners.size();
        for (int i = 0; i < size; i++) {
            PaddingListener listener = blurListeners.get(i);
            if (listener != null) {
                listener.onScrollbarAttached(scrollbarView);
            }
        }
    }

    protected void setScrollbarView(View view) {
        scrollbarView = view;
        notifyScrollbarView();
    }

    /**
     * Stores raw insets per side. Getters return 0 for a side unless both its direction gate and
     * its own side flag are set, so changing the flags hides or restores inset padding without
     * recomputing insets, e.g. a stored left of 80 with avoidLeft false reads as 0.
     */
    private final class BlurPadding {
        private Rect rect = new Rect();

        private void setBottom(int bottom) {
            rect.bottom = bottom;
        }

        private int getLeft() {
            return (needAvoidHorizontal && avoidLeft) ? rect.left : 0;
        }

        private void setLeft(int left) {
            rect.left = left;
        }

        private Rect toRect() {
            return new Rect(getLeft(), getTop(), getRight(), getBottom());
        }

        private void setRight(int right) {
            rect.right = right;
        }

        private int getRight() {
            return (needAvoidHorizontal && avoidRight) ? rect.right : 0;
        }

        private void setTop(int top) {
            rect.top = top;
        }

        private int getTop() {
            return (needAvoidVertical && avoidTop) ? rect.top : 0;
        }

        private int getBottom() {
            return (needAvoidVertical && avoidBottom) ? rect.bottom : 0;
        }
    }

    /**
     * Plain margin params; the type lets checkLayoutParams recognise params made by this layout.
     */
    public static class PatternLayoutParams extends ViewGroup.MarginLayoutParams {
        public PatternLayoutParams(Context context, AttributeSet attr) {
            super(context, attr);
        }

        public PatternLayoutParams(int width, int height) {
            super(width, height);
        }

        public PatternLayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    /**
     * Needs the top container registered; it forwards only when the top pattern exists.
     */
    public void setSearchView(int id) {
        if (topContainer.getTopPattern() == null) {
            return;
        }
        topContainer.getTopPattern().setSearchView(id);
    }

    HnBlurController getBlurController() {
        return blurController;
    }

    HnBlurController getSecondBlurController() {
        return secondBlurController;
    }

    protected View getCurContentHeader() {
        return getBlurTagView(curFragmentPosition);
    }

    /**
     * Resolves the header for the new position and gives the same view, possibly null, to both
     * controllers.
     */
    public void setCurFragmentPosition(int position) {
        curFragmentPosition = position;
        curContentHeader = getCurContentHeader();
        blurController.setContentHeader(curContentHeader);
        if (secondBlurController != null) {
            secondBlurController.setContentHeader(curContentHeader);
        }
        BlurHelper.logDebug(TAG, "setCurFragmentPosition: mCurFragmentPosition=" + curFragmentPosition);
    }

    public void setScrollableViewPaddingBottom(int paddingBottom) {
        scrollableViewPaddingBottom = paddingBottom;
    }

    /**
     * Also reports the value to the controller as header height; -1 restores following the top
     * container's measured height.
     */
    public void setScrollableViewPaddingTop(int paddingTop) {
        scrollableViewPaddingTop = paddingTop;
        blurController.setHeaderHeight(paddingTop);
    }

    public void setScrollTopDistance(int scrollTopDistance) {
        blurController.setScrollOffset(scrollTopDistance);
    }

    public void setBlurCallBack(BlurEventCallback blurCallBack) {
        this.blurCallBack = blurCallBack;
    }

    public void setWebViewBlurCallBack(WebViewBlurCallback webViewBlurCallBack) {
        BlurHelper.logDebug(TAG, "setWebViewBlurCallBack callBack = " + webViewBlurCallBack);
        this.webViewBlurCallBack = webViewBlurCallBack;
    }

    public void setPatternType(int patternType) {
        this.patternType = patternType;
    }

    public int getPatternType() {
        return patternType;
    }

    /**
     * Setting the same view again is ignored. A new view resets the three user-applied flags so
     * layout-driven offset updates resume; if it carries a fragment tag, top blur is cleared and
     * the fragment position switches. Only a ViewGroup is handed to the controller, while null
     * clears the controller's view.
     */
    public void setScrollableView(View scrollableView) {
        if (this.scrollableView == scrollableView) {
            return;
        }
        blurApplied = false;
        topBlurApplied = false;
        bottomBlurApplied = false;
        this.scrollableView = scrollableView;

        if (this.scrollableView != null && this.scrollableView.getTag(ViewTags.BLUR_TAG_KEY) != null) {
            if (blurController.isTopBlurred()) {
                blurController.setTopBlurred(false);
            }

            setCurFragmentPosition((int) this.scrollableView.getTag(ViewTags.BLUR_TAG_KEY));
        }
        if (this.scrollableView == null) {
            blurController.setScrollableView(null);
        } else {
            // Requested so the next measure pass applies the container padding to the new view.
            this.scrollableView.requestLayout();
            if (this.scrollableView instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) this.scrollableView;
                setClipToPaddingInner(viewGroup);
                blurController.setScrollableView(viewGroup);
            }

            if (this.scrollableView instanceof HwScrollView) {
                // 避免hwscrollview滑动到paddingbottom的区域进行显示
                ((HwScrollView) this.scrollableView).setPaddingAreaVisibleToUser(false);
            }
        }
    }

    public View getScrollableView() {
        return scrollableView;
    }

    public WebViewBlurCallback getWebViewBlurCallBack() {
        return webViewBlurCallBack;
    }

    /**
     * Takes effect only while an adjustment is pending. The holder's view (holder.itemView) must be a
     * direct child of the scrollable view to serve as the anchor.
     */
    public void setupAnchorPosition(int position) {
        HnLogger.info(TAG, "setupAnchorPosition:" + position);
        if (!adjustScrollPosition) {
            return;
        }
        // Only support recyclerview now.
        if (scrollableView instanceof RecyclerView) {
            RecyclerView view = (RecyclerView) scrollableView;
            RecyclerView.ViewHolder holder = view.findViewHolderForAdapterPosition(position);
            if (holder != null) {
                if (holder.itemView.getParent() != scrollableView) {
                    return;
                }
                // Replaces the first-child anchor recorded when applyViewPadding armed the
                // adjustment.
                anchorView = holder.itemView;
                anchorChildTop = anchorView.getTop();
                anchorPosition = position;
                HnLogger.info(TAG, "Anchor holder:" + holder + " mAnchorChildTop:" + anchorChildTop);
            }
        }
    }

    /**
     * Clipping is turned off when the attribute asks for it, the side helper reports support and
     * the theme does not skip this package; otherwise the view clips only when controller blur is
     * off and the theme is not disabled, letting content draw into the padding under blurred
     * containers.
     */
    private void setClipToPaddingInner(View view) {
        if (view instanceof ViewGroup) {
            if (clipToPaddingEnabled
                    && YoYoBysideHelper.isYoYoSupported(hostContext)
                    && !ThemeUtils.isPackageSkipped(hostContext.getResources(),
                    hostContext.getPackageName())) {
                ((ViewGroup) view).setClipToPadding(false);
            } else {
                ((ViewGroup) view).setClipToPadding(!isControllerBlurEnabled()
                        && !ThemeUtils.isThemeDisabled(hostContext));
            }
        }
    }

    /**
     * Consumes the pending adjustment first, so it runs once per arming even when it returns
     * early. An anchor still in the list but at or past the adapter's item count stops the scroll.
     * Otherwise, unless the search view auto-hides, the distance is the growth of top padding
     * since arming, e.g. 0 to 168 gives 168, corrected by checkAnchorPosition before scrolling.
     */
    private void setScrollableViewPosition(View scrollableView) {
        HnLogger.info(TAG, "mIsSearchViewAutoHide = " + searchViewAutoHide);
        adjustScrollPosition = false;
        if (scrollableView instanceof ListView) {
            ListView listView = (ListView) scrollableView;
            ListAdapter adapter = listView.getAdapter();
            if (adapter == null) {
                return;
            }
            int listviewCount = adapter.getCount();
            if (anchorView != null && listView.indexOfChild(anchorView) != -1) {
                int positionForView = listView.getPositionForView(anchorView);
                if (positionForView >= listviewCount) {
                    HnLogger.error(TAG,
                            "positionForView = " + positionForView + " listviewCount = "
                                    + listviewCount
                                    + " The position of anchor view is greater than itemcount");
                    return;
                }
            }
        } else if (scrollableView instanceof RecyclerView) {
            RecyclerView view = (RecyclerView) scrollableView;
            if (anchorView != null && view.indexOfChild(anchorView) != -1) {
                RecyclerView.ViewHolder holder = view.findContainingViewHolder(anchorView);
                if (holder != null) {
                    int position = holder.getAdapterPosition();
                    RecyclerView.Adapter<?> adapter = view.getAdapter();
                    if (adapter != null && position >= adapter.getItemCount()) {
                        HnLogger.error(TAG, "position = " + position + " itemCount = " + adapter.getItemCount()
                                + " The position of anchor view is greater than itemcount");
                        return;
                    }
                }
            }
        }
        if (!searchViewAutoHide) {
            int paddingTop = lastPaddingTop;
            int delta = paddingTop - originalPaddingTop;
            int scrollY = checkAnchorPosition(delta);
            BlurHelper.scrollAndCompensate(scrollableView, scrollY);
        }
    }

    public View getTopContainer() {
        return topContainer;
    }

    /**
     * Clips blur to a rectangle from the left edge to right and down to the top container's
     * current measured height, so it needs a measured top container.
     */
    public void setBlurRectRightForTopContainer(int right) {
        int topContainerHeight = topContainer.getMeasuredHeight();
        Rect rect = new Rect(0, 0, right, topContainerHeight);
        blurController.setBlurClipRect(rect);
    }

    protected void setViewPaddingParams(View view) {
        applyViewPadding(view, false);
    }

    /**
     * Keeps the view's horizontal padding and sets top to the top container height or the explicit
     * value, while pattern type 1 keeps the view's own top; bottom becomes the bottom container
     * height or the explicit value. Both containers must be registered. ignoreCheck forces the
     * write even when nothing changed.
     */
    protected void applyViewPadding(View view, boolean ignoreCheck) {
        if (view == null) {
            return;
        }
        BlurHelper.saveOriginPadding(view);
        int paddingLeft = view.getPaddingLeft();
        int paddingTop;
        if (patternType == 1) {
            paddingTop = view.getPaddingTop();
        } else {
            paddingTop = scrollableViewPaddingTop == -1
                    ? topContainer.getMeasuredHeight()
                    : scrollableViewPaddingTop;
        }
        int paddingBottom = scrollableViewPaddingBottom == -1
                ? bottomContainer.getMeasuredHeight()
                : scrollableViewPaddingBottom;
        int paddingRight = view.getPaddingRight();
        BlurHelper.logDebug(TAG, "setViewPaddingParams:" + "paddingTop:" + paddingTop
                + "paddingBottom:" + paddingBottom);
        if (BlurHelper.isPaddingChanged(view, paddingLeft, paddingTop, paddingRight, paddingBottom) || ignoreCheck) {
            int oldTop = view.getPaddingTop();
            view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            // The web view callback hears about padding only when it is actually written.
            if (webViewBlurCallBack != null) {
                webViewBlurCallBack.onScrollChanged(paddingLeft, paddingTop, paddingRight,
                        paddingBottom);
            }
            // For the scrollable view the first change arms the scroll adjustment, keeping the
            // pre-change top as baseline and recording an anchor; later changes before onLayout
            // only update lastPaddingTop.
            if (patternType != 1) {
                if (view == scrollableView) {
                    lastPaddingTop = paddingTop;
                    if (!adjustScrollPosition) {
                        originalPaddingTop = oldTop;
                        adjustScrollPosition = true;
                        recordAnchorPosition();
                    }
                }
            }
        }

        // Clipping is re-evaluated on every call, even when padding did not change, since it
        // depends on the controller's blur state.
        setClipToPaddingInner(view);
    }

    public boolean isAvoidWaterfall() {
        return avoidWaterfall;
    }

    /**
     * Only affects rotations 90 and 270 in applyInsetPadding, and only from the next insets pass.
     */
    public void setShowStatusBarLandscape(boolean showStatusBarLandscape) {
        if (showStatusBarLandscape) {
            statusBarShowMode = 1;
        } else {
            statusBarShowMode = 2;
        }
    }

    public void setScrollBarNeedAvoidRight(boolean needAvoidRight) {
        scrollBarNeedAvoidRight = needAvoidRight;
    }

    public boolean getSearchViewAutoHide() {
        return searchViewAutoHide;
    }

    public void setSearchViewAutoHide(boolean searchViewAutoHide) {
        HnLogger.info(TAG, "setSearchViewAutoHide= " + searchViewAutoHide);
        this.searchViewAutoHide = searchViewAutoHide;
    }

    public void setEnableScrollAdjust(boolean enableScrollAdjust) {
        HnLogger.info(TAG, "setEnableScrollAdjust = " + enableScrollAdjust);
        this.enableScrollAdjust = enableScrollAdjust;
    }

    public int getScrollableViewPaddingBottom() {
        return scrollableViewPaddingBottom;
    }

    public LayoutInflater getLayoutInflater() {
        return inflater;
    }

    public void setContainerMeasuredCallBack(BlurStateListener listener) {
        containerMeasuredCallback = listener;
    }

    public String getHonorWidgetName() {
        return HnBlurBasePattern.class.getName();
    }

    public void setClearContentViewPaddingH(boolean clearPaddingH) {
        clearContentViewPaddingH = clearPaddingH;
    }

    /**
     * Sets or clears all three user-applied flags; false also asks the controller to recompute its
     * blur state, handing control back to layout-driven updates.
     */
    public void setApplyUserBlurState(boolean isApply) {
        HnLogger.info(TAG, "setApplyUserBlurState isApply = " + isApply);
        blurApplied = isApply;
        topBlurApplied = isApply;
        bottomBlurApplied = isApply;
        if (!isApply) {
            blurController.updateBlurState();
        }
    }

}
