/*
 * Decides, from the scroll position of one registered scrollable view, whether the top and bottom
 * blur containers show blur, and applies that state. attach supplies the pattern and the two
 * containers and must run first, because most methods read them; setBlurRadius then builds a
 * ViewBlurHelper for each container, and setScrollableView sorts the view into a scrollType and
 * evaluates the state once. After that, onScrollChanged turns each scroll event into a top value
 * and a bottom value for updateBlurByScroll, while updateBlurState and updateContainerBlurState
 * re-read the positions directly. setTopBlurred and setBottomBlurred are where backgrounds,
 * helpers, callbacks and the pattern's divider change, and the per-side availability flags combine
 * device support, the global switch and each side's own switch.
 */
package com.hihonor.uikit.hnblurbasepattern.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ScrollView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import blur.ViewBlurHelper;
import container.ScrollContainer;
import app.welrarex.HnLogger;
import res.BlurColors;
import scroll.AnyScrollView;

public class HnBlurController {
    private static final String TAG = "HnBlurController";

    /**
     * Starts at 0, and setBlurRadius ignores a repeat of the current value, so no container
     * helpers exist until a different radius is set.
     */
    private int blurRadius;

    private boolean blurEnabled;

    /**
     * Shifts the scroll values in onScrollChanged: it is subtracted for most view types and added
     * for list views.
     */
    private int scrollOffset;

    private boolean topBlurred;

    private boolean bottomBlurred;

    private ViewBlurHelper contentHeaderBlurHelper;

    private ViewBlurHelper topContainerBlurHelper;

    private ViewBlurHelper bottomContainerBlurHelper;

    /**
     * 1 when isTopBlurRequired held at the last full evaluation, otherwise 0; bottomBlurState does
     * the same for the bottom.
     */
    protected int topBlurState;

    protected int bottomBlurState;

    private boolean topBlurApplied;

    /**
     * Set on the first updateContainerBlurState run; until then that method applies the top state
     * even if it matches preTopBlurState.
     */
    protected boolean topHasUpdated;

    private boolean bottomBlurApplied;

    protected boolean bottomHasUpdated;

    private HnBlurBasePattern blurPattern;

    private Context context;

    private HnBlurTopContainer topContainer;

    private HnBlurBottomContainer bottomContainer;

    private View contentHeader;

    private ViewGroup scrollableView;

    private AnyScrollView customScrollable;

    private RecyclerView recyclerView;

    private int defaultBlurColor;

    private boolean defaultBlurColorCached;

    /**
     * Once a colour comes from the user through setBottomBlurColor, it is used instead of any
     * later non-user colour.
     */
    private boolean bottomOverrideSet;

    private int bottomOverrideValue;

    private boolean blurAbility;

    /**
     * Reused for both getLocationOnScreen calls in isBottomBlurRequired, so no array is allocated
     * for each check.
     */
    private int[] locationBuffer;

    /**
     * Last states applied by updateContainerBlurState; setScrollableView resets both to false.
     */
    private boolean preTopBlurState;

    private boolean preBottomBlurState;

    private YoYoBysideHelper bottomYoYoHelper;

    /**
     * When false, the apply*BlurCounted methods go through the containers' frame counters instead
     * of switching blur directly.
     */
    private boolean immediateUpdate = true;

    private boolean topBlurEnabled = true;

    private boolean bottomBlurEnabled = true;

    /**
     * Each is device blur support AND the global switch AND that side's own switch, recomputed
     * when any of these changes; false makes the matching is*BlurRequired check fail.
     */
    private boolean topBlurAvailable = true;

    private boolean bottomBlurAvailable = true;

    private AbsListView listView;

    private int headerHeight;

    private int contentHeight;

    private int transScrollY;

    private int curScrollY;

    private int fromTopToBottomDistance;

    /**
     * -1 means no override; refreshBlurLayout and setHeaderHeight then use the measured header
     * height.
     */
    private int headerHeightOverride = -1;

    /**
     * -1 means getContentHeight computes the content height from the scrollable view.
     */
    private int userContentHeight = -1;

    /**
     * -1 until setScrollableView runs; that method maps the view class to a value from 0 to 7, and
     * onScrollChanged has no branch for 5 or -1.
     */
    private int scrollType = -1;

    private int blurType;

    private int topMaskColor;

    private int bottomMaskColor;

    private float topMaskAlpha = 1f;

    private float bottomMaskAlpha = 1f;

    private float topTranslation;

    private float bottomTranslation;

    /** Summed by the pattern into the containers' blurOffset after each updateTop/BottomBlurOffset. */
    int topBlurOffset;

    /**
     * Bottom counterpart of topBlurOffset, taken from bottomTranslation.
     */
    int bottomBlurOffset;

    /**
     * Device blur support is checked once here; the per-side availability flags still start true
     * until a setter recomputes them.
     */
    public HnBlurController(Context context) {
        scrollType = -1;
        headerHeightOverride = -1;
        this.userContentHeight = -1;
        this.context = context;
        blurAbility = ViewBlurHelper.isBlurSupported(context);
        locationBuffer = new int[2];
    }

    /**
     * Reads the colour resource on first use and caches it; setBottomBlurColor with fromUser false
     * also fills this cache.
     */
    private int getBottomBlurColor() {
        if (defaultBlurColorCached) {
            return defaultBlurColor;
        }
        defaultBlurColor = context.getResources().getColor(BlurColors.bottomMaskColor);
        defaultBlurColorCached = true;
        return defaultBlurColor;
    }

    /**
     * Bottom blur is wanted while the content still reaches below the top edge of the bottom
     * container.
     */
    private boolean isBottomBlurRequired(int scrollY) {
        BlurHelper.logDebug(TAG, "checkBottomBlurState scrollY = " + scrollY);
        if (!bottomBlurAvailable) {
            BlurHelper.logDebug(TAG, "the blur of bottom container is unavailable");
            return false;
        }

        // A bottom container that is unmeasured or has zero height never blurs.
        if (bottomContainer.getMeasuredHeight() == 0) {
            BlurHelper.logDebug(TAG, "the height of bottom container is 0");
            return false;
        }
        // List views compare the last visible child's bottom, shifted by scrollY, with the bottom
        // container's top.
        if (this.scrollType == 2) {
            View lastChild = listView.getChildAt(listView.getChildCount() - 1);
            if (lastChild == null) {
                return false;
            }
            return ((lastChild.getBottom() - scrollY) > bottomContainer.getTop());
        } else {
            // Also stores the freshly computed height; -1 from getContentHeight makes the left
            // side of the test negative for any non-negative scrollY.
            contentHeight = getContentHeight();
            int heightCorrection = 0;
            // For pattern type 1, the gap between the screen positions of the scrollable view and
            // the pattern is taken off the distance.
            if (scrollableView != null && blurPattern.patternType == 1) {
                scrollableView.getLocationOnScreen(locationBuffer);
                int scrollableLocationY = locationBuffer[1];

                blurPattern.getLocationOnScreen(locationBuffer);
                int blurViewLocationY = locationBuffer[1];

                heightCorrection = scrollableLocationY - blurViewLocationY;
            }

            BlurHelper.logDebug(TAG, "mContentHeight = " + contentHeight 
                    + "scrollY = " + scrollY 
                    + "mFromTopToBottomDistance = " + fromTopToBottomDistance);
            // Example: content 2000, scrollY 500, distance 1200 and correction 0 give 1500 > 1200,
            // so bottom blur is on; at scrollY 900 the left side is 1100 and blur turns off.
            return ((contentHeight - scrollY) > (fromTopToBottomDistance - heightCorrection));
        }
    }

    /**
     * Chooses the content height by priority: the user value first, then by scrollType; returns -1
     * for list, other or unset types and for web views without a callback.
     */
    private int getContentHeight() {
        int contentHeight = 0;
        if (userContentHeight != -1) {
            BlurHelper.logDebug(TAG, "mContentHeightFromUser:" + userContentHeight);
            return userContentHeight;
        } else if (this.scrollType == 1 || this.scrollType == 6) {
            return BlurHelper.computeScrollRange(scrollableView);
        } else if (this.scrollType == 0 || this.scrollType == 3 || this.scrollType == 7) {
            if (scrollableView.getChildCount() == 0) {
                return scrollableView.getMeasuredHeight()
                        - scrollableView.getPaddingTop() - scrollableView.getPaddingBottom();
            }

            return scrollableView.getChildAt(0).getMeasuredHeight();
        } else if (this.scrollType == 4 && blurPattern.getWebViewBlurCallBack() != null) {
            contentHeight = blurPattern.getWebViewBlurCallBack().getScrollRange()
                    - scrollableView.getPaddingTop() - scrollableView.getPaddingBottom();
            BlurHelper.logDebug(TAG, "contentHeight = " + contentHeight);
            return contentHeight;
        }

        return -1;
    }

    private boolean isTopBlurRequired(int scrollY) {
        if (!topBlurAvailable) {
            BlurHelper.logDebug(TAG, "the blur of top container is unavailable");
            return false;
        }
        // Top blur is wanted as soon as the content has scrolled by at least one pixel.
        return (scrollY > 0);
    }

    /**
     * Smooths bottom blur changes across frames unless immediateUpdate is set.
     */
    protected void applyBottomBlurCounted(boolean blurSwitch) {
        if (immediateUpdate) {
            setBottomBlurred(blurSwitch);
        } else {
            bottomBlurApplied = blurSwitch;
            bottomContainer.mFrameCounter = blurSwitch
                    ? bottomContainer.mFrameCounter + 1 : bottomContainer.mFrameCounter - 1;
            // Example: counter 1 with switch true gives 2, so only the flags change; counter 0
            // with true gives 1 and setBottomBlurred(true) applies blur; counter 1 with false
            // gives 0 and removes it.
            if (bottomContainer.mFrameCounter > 1) {
                bottomBlurred = true;
            } else if (!blurSwitch && bottomContainer.mFrameCounter > 0) {
                bottomBlurred = false;
            } else {
                setBottomBlurred(blurSwitch);
            }
        }
    }

    /**
     * A null view clears the list and RecyclerView references; the first matching class decides
     * scrollType, so the order of checks matters for a view that matches more than one.
     */
    protected void setScrollableView(ViewGroup scrollView) {
        scrollableView = scrollView;
        preTopBlurState = false;
        preBottomBlurState = false;
        if (scrollView == null) {
            listView = null;
            recyclerView = null;
        }
        BlurHelper.logDebug(TAG, "setScrollableView" + scrollView);
        if (scrollableView instanceof ScrollView) {
            scrollType = 0;
        } else if (scrollableView instanceof AnyScrollView) {
            scrollType = 1;
            this.customScrollable = (AnyScrollView)scrollableView;
        } else if (scrollableView instanceof AbsListView) {
            scrollType = 2;
            listView = (AbsListView)scrollableView;
        } else if (scrollableView instanceof NestedScrollView) {
            scrollType = 3;
        } else if (scrollableView instanceof RecyclerView) {
            scrollType = 6;
            recyclerView = (RecyclerView)scrollableView;
        } else if (scrollableView instanceof WebView) {
            scrollType = 4;
        } else if (scrollableView instanceof ScrollContainer) {
            scrollType = 7;
        } else {
            scrollType = 5;
        }

        updateBlurState();
        // Web views also get their padding applied by the pattern after the state update.
        if (scrollType == 4) {
            blurPattern.applyViewPadding(scrollView, true);
        }
    }


    protected void setScrollOffset(int offset) {
        scrollOffset = offset;
    }

    /**
     * Passing the current value logs a warning and does nothing; enabling re-evaluates from the
     * scroll position, and disabling removes top blur at once.
     */
    protected void setTopBlurEnabled(boolean enable) {
        if (enable == topBlurEnabled) {
            HnLogger.warning(TAG, "The set top blur enable is the same as the original");
            return;
        }

        topBlurEnabled = enable;
        topBlurAvailable = blurAbility && blurEnabled && enable;
        if (enable) {
            updateBlurState();
        } else {
            setTopBlurred(false);
        }
    }

    /**
     * The alpha value goes to the top helper as its mask colour; nothing happens before
     * setBlurRadius has created the helper.
     */
    protected void setTopBlurAlpha(int alpha) {
        if (topContainerBlurHelper != null) {
            topContainerBlurHelper.setMaskColor(alpha);
        }
    }


    /**
     * Blur is applied only when it is requested, the header height is nonzero and, if there is a
     * scrollable view, that view is VISIBLE; otherwise the disable path runs.
     */
    protected void setTopBlurred(boolean blurSwitch) {
        boolean isVisible = false;
        if (scrollableView != null) {
            isVisible = (scrollableView.getVisibility() == View.VISIBLE) && (headerHeight != 0);
        } else {
            isVisible = headerHeight != 0;
        }

        if (contentHeaderBlurHelper != null) {
            // Both helpers may blur only while the pattern's status bar blur is enabled, which is
            // checked again on every call.
            contentHeaderBlurHelper.setBlurAllowed(blurPattern.isStatusBarBlurEnabled());
        }
        if (topContainerBlurHelper != null) {
            topContainerBlurHelper.setBlurAllowed(blurPattern.isStatusBarBlurEnabled());
        }
        if (blurSwitch && isVisible) {
            BlurHelper.logDebug(TAG, "enable top view blur");
            // The content header carries the blur instead of the top container when its helper
            // exists and the pattern finds a blur tag view in the scrollable view.
            boolean useContentHeaderBlur = true && (contentHeaderBlurHelper != null)
                    && (contentHeader != null) && (blurPattern.findBlurTagView(scrollableView) != null);

            if (useContentHeaderBlur) {
                // The header's background becomes transparent so that it does not cover the blur.
                contentHeader.setBackground(new ColorDrawable(Color.TRANSPARENT));
                contentHeaderBlurHelper.setBlurred(true);
                BlurHelper.logDebug(TAG, "mContentHeaderSwitch.setViewBlurEnable(true)");
            } else if (topContainerBlurHelper != null) {
                    topContainerBlurHelper.setBlurred(true);
            }

            
            // The top container takes its blur background in either case.
            topContainer.setBackground(topContainer.mBlurBackground);
            blurPattern.applyCurContentBlur(true);
            BlurEventCallback blurCallBack = blurPattern.blurCallBack;
            if (blurCallBack != null) {
                blurCallBack.onTopBlurEnabled();
            }

            // isDividerVisible reads topBlurApplied, which is set before the divider is
            // invalidated.
            topBlurApplied = true;
            blurPattern.invalidateMaskDivider();
            topBlurred = true;
        } else {
            BlurHelper.logDebug(TAG, "disable top view blur");
            boolean useContentHeaderBlur = true && (contentHeaderBlurHelper != null)
                    && (contentHeader != null) && (blurPattern.findBlurTagView(scrollableView) != null);
            if (useContentHeaderBlur) {
                contentHeaderBlurHelper.setBlurred(false);
                // With blur off, the content header gets an opaque mask colour in place of the
                // blur.
                contentHeader.setBackground(new ColorDrawable(
                        context.getResources().getColor(BlurColors.maskColor)));
                BlurHelper.logDebug(TAG, "mContentHeaderSwitch.setViewBlurEnable(false)");
            } else {
                // Without a content header, the top container goes back to its normal background.
                topContainer.setBackground(topContainer.mNormalBackground);
                if (topContainerBlurHelper != null) {
                    topContainerBlurHelper.setBlurred(false);
                } 
            }
            blurPattern.applyCurContentBlur(false);
            BlurEventCallback blurCallBack = blurPattern.blurCallBack;
            if (blurCallBack != null) {
                blurCallBack.onTopBlurDisabled();
            }
            topBlurApplied = false;
            blurPattern.invalidateMaskDivider();
            topBlurred = false;
        }
    }

    /**
     * Top-side twin of applyBottomBlurCounted, except that here topBlurred follows the request at
     * once and topBlurApplied follows the counter.
     */
    protected void applyTopBlurCounted(boolean blurSwitch) {
        if (immediateUpdate) {
            setTopBlurred(blurSwitch);
        } else {
            topBlurred = blurSwitch;
            topContainer.mFrameCounter = blurSwitch
                    ? topContainer.mFrameCounter + 1 : topContainer.mFrameCounter - 1;
            if (topContainer.mFrameCounter > 1) {
                topBlurApplied = true;
            } else {
                // A decrease that leaves the counter above 0 only clears topBlurApplied; in every
                // other case setTopBlurred applies the request.
                if (!blurSwitch && topContainer.mFrameCounter > 0) {
                    topBlurApplied = false;
                } else {
                    setTopBlurred(blurSwitch);
                }
            }
        }
    }

    /**
     * Passing -1 returns to computing the height in getContentHeight.
     */
    protected void setUserContentHeight(int contentHeight) {
        userContentHeight = contentHeight;
    }

    /**
     * -1 drops the override but leaves headerHeight as it was until refreshBlurLayout measures it
     * again.
     */
    protected void setHeaderHeight(int height) {
        headerHeightOverride = height;
        if (headerHeightOverride != -1) {
            headerHeight = headerHeightOverride;
        }
        // Re-evaluates only when the height now differs from the top container's measured height.
        if (headerHeight != topContainer.getMeasuredHeight()) {
            updateBlurState();
        }
    }

    /**
     * Evaluates and applies both sides even when nothing changed; does nothing before a scrollable
     * view is set.
     */
    protected void updateBlurState() {
        if (this.scrollableView == null) {
            HnLogger.debug(TAG, "Scrollable View is null");
            return;
        } else {
            updateScrollPosition();

            // A side the pattern has marked as blur-applied is left alone here; the top uses
            // transScrollY and the bottom uses curScrollY.
            if (!blurPattern.topBlurApplied) {
                topBlurState = isTopBlurRequired(transScrollY) ? 1 : 0;
                setTopBlurred(topBlurState == 1);
            }
            if (blurPattern.bottomBlurApplied) {
                HnLogger.debug(TAG, "updateBlurState: return ");
                return;
            }
            bottomBlurState = isBottomBlurRequired(curScrollY) ? 1 : 0;
            setBottomBlurred(bottomBlurState == 1);
        }
    }

    /**
     * Works like updateBlurState, but applies a side only on its first run or when its state
     * changed since the last run here.
     */
    protected void updateContainerBlurState() {
        // The pattern's ignoreNullScrollView flag lets this run without a scrollable view.
        if (this.scrollableView == null && !blurPattern.ignoreNullScrollView) {
            HnLogger.debug(TAG, "Scrollable View is null");
            return;
        } else {
            HnLogger.info(TAG, "updateContainerBlurState");
            updateScrollPosition();
            if (!blurPattern.topBlurApplied) {

                    int blurState = isTopBlurRequired(transScrollY) ? 1 : 0;
                    if (!topHasUpdated || blurState != (preTopBlurState ? 1 : 0)) {
                        // 第一次更新；和之前的状态不一致的需要更新模糊状态
                        topHasUpdated = true;
                        preTopBlurState = (blurState == 1);
                        topBlurState = blurState;
                        setTopBlurred(topBlurState == 1);
                    }
            }
            if (blurPattern.bottomBlurApplied) {
                HnLogger.debug(TAG, "updateContainerBlurState: return");
                return;
            }

            int blurState = isBottomBlurRequired(curScrollY) ? 1 : 0;
            HnLogger.debug(TAG, "updateContainerBlurState: blurState " + (blurState == 1)
                    + " , mIsBottomHasUpdated " + bottomHasUpdated + ", mPreBottomUpdateBlurState "
                    + preBottomBlurState);
            if (bottomHasUpdated && (blurState == (preBottomBlurState ? 1 : 0))) {
                // An unchanged bottom state is still applied again when bottomYoYoHelper reports a
                // change of its left item.
                if (bottomYoYoHelper == null || !bottomYoYoHelper.isLeftItemChanged(false)) {
                    return;
                }
            }
            bottomHasUpdated = true;
            preBottomBlurState = (blurState == 1);
            bottomBlurState = blurState;
            setBottomBlurred(bottomBlurState == 1);
        }
    }

    /**
     * Recomputes the content height and the header-to-bottom distance, and re-evaluates blur only
     * when either of them changed.
     */
    protected void refreshBlurLayout() {
        int newContentHeight = getContentHeight();
        View tagView = blurPattern.findBlurTagView(scrollableView);
        // The blur tag view's height is preferred over the top container's, and an override other
        // than -1 wins over both.
        headerHeight = (tagView == null) ? topContainer.getMeasuredHeight() : tagView.getMeasuredHeight();
        if (headerHeightOverride != -1) {
            headerHeight = headerHeightOverride;
        }
        // Example: a bottom container top of 1800 and a header of 200 give a distance of 1600.
        int newFromTopToBottomDistance = bottomContainer.getTop() - headerHeight;
        if (newContentHeight != contentHeight || newFromTopToBottomDistance != fromTopToBottomDistance) {
            fromTopToBottomDistance = newFromTopToBottomDistance;
            contentHeight = newContentHeight;
            updateBlurState();
        }
    }

    /**
     * Reached through the listener from BlurHelper; events from any view other than the current
     * scrollable view are dropped.
     */
    void onScrollChanged(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        if (view != scrollableView) {
            HnLogger.error(TAG, "not a currently scrollable view");
            return;
        }

        // While the pattern's blurApplied flag is set, scrolling changes no blur state.
        if (blurPattern.blurApplied) {
            BlurHelper.logDebug(TAG, "the user has already set a blurred state");
            return;
        }

        if (scrollType == 0) {
            updateBlurByScroll(scrollY - scrollOffset, scrollY);
        } else if (scrollType == 1) {
            // AnyScrollView ignores the event's scrollY and uses its own offset, minus
            // scrollOffset and the view's vertical translation.
            int customScrollY = customScrollable.getScrollOffset() - scrollOffset
                    - (int)scrollableView.getTranslationY();
            updateBlurByScroll(customScrollY, customScrollY);
        } else if (scrollType == 6) {
            // RecyclerView likewise uses its computed scroll offset, for both the top and the
            // bottom value.
            int verticalScrollOffset = recyclerView.computeVerticalScrollOffset();
            updateBlurByScroll(verticalScrollOffset - scrollOffset, verticalScrollOffset - scrollOffset);
        } else if (scrollType == 2) {
            View firstCompletelyVisibleItem = listView.getChildAt(0);
            int firstCompletelyVisibleItemTop = firstCompletelyVisibleItem != null ? firstCompletelyVisibleItem.getTop() : 0;
            // Example: header 200, offset 0, first child top 150 and scrollY 0 give 50 for the top
            // check, so top blur turns on.
            updateBlurByScroll(headerHeight + scrollOffset - firstCompletelyVisibleItemTop + scrollY, scrollY);
        } else if (scrollType == 3) {
            updateBlurByScroll(scrollY - scrollOffset, scrollY);
        } else if (scrollType == 4) {
            BlurHelper.logDebug(TAG, "mScrollType:WEB_VIEW"
                    + "scrollY:" + scrollY);
            updateBlurByScroll(scrollY - scrollOffset, scrollY);
        } else if (scrollType == 7) {
            updateBlurByScroll(scrollY - scrollOffset, scrollY);
        }
    }

    /**
     * Must run before the other calls; the bottom container's bottomYoYoHelper has its left item
     * enabled to match the current bottom enable.
     */
    void attach(HnBlurBasePattern blurPattern, HnBlurTopContainer topContainer, HnBlurBottomContainer bottomContainer) {
        this.blurPattern = blurPattern;
        this.topContainer = topContainer;
        this.bottomContainer = bottomContainer;
        if (this.bottomContainer != null) {
            bottomYoYoHelper = this.bottomContainer.getYoYoBysideHelper();
            bottomYoYoHelper.setLeftItemEnabled(bottomBlurEnabled);
        }
    }

    void setImmediateUpdate(boolean immediateUpdate) {
        this.immediateUpdate = immediateUpdate;
    }

    void setBottomBlurEnabled(boolean enable, boolean isLeftYoYoEnableChanged) {
        // set yoy oby side's left item enable, if has
        if (bottomYoYoHelper != null) {
            bottomYoYoHelper.setLeftItemEnabled(enable);
        }

        // just update bottom blur, if recevie the left yoy oby side's enable
        if (!isLeftYoYoEnableChanged && (enable == isBottomBlurEnabled())) {
            HnLogger.warning(TAG, "The set bottom blur enable is the same as the original, bottomBlurEnabled = " + enable);
            return;
        }

        bottomBlurEnabled = enable;

        boolean finalBottomBlurAvailability = isBottomBlurEnabled();
        // Availability uses the effective value from isBottomBlurEnabled, which is false while the
        // left item is blurred, not just the new flag.
        bottomBlurAvailable = blurAbility && blurEnabled && finalBottomBlurAvailability;

        HnLogger.info(TAG, "setBottomBlurEnabled " + enable 
                + ", mBottomBlurOverallAvailability " + bottomBlurAvailable);
        if (finalBottomBlurAvailability) {
            updateBlurState();
        } else {
            setBottomBlurred(false);
        }
    }

    boolean isBottomBlurEnabled() {
        // bottom blur is enable only when both left item and bottom of blur are enable
        boolean finalBottomBlurAvailability = bottomBlurEnabled;
        if ((bottomYoYoHelper != null) && bottomYoYoHelper.isLeftItemBlurred()) {
            finalBottomBlurAvailability = false;
        }

        return finalBottomBlurAvailability;
    }

    /**
     * curScrollY feeds the bottom check and transScrollY the top check; the two differ only for
     * list views.
     */
    protected void updateScrollPosition() {
        if (this.scrollType == 0) {
            curScrollY = scrollableView.getScrollY();
            transScrollY = curScrollY;
        } else if (this.scrollType == 1) {
            curScrollY = customScrollable.getScrollOffset() - (int)scrollableView.getTranslationY();
            transScrollY = curScrollY;
        } else if (this.scrollType == 2) {
            View firstCompletelyVisibleItem = listView.getChildAt(0);
            int firstCompletelyVisibleItemTop = firstCompletelyVisibleItem != null ? firstCompletelyVisibleItem.getTop() : 0;
            // For lists the top value comes from the first child's position, while curScrollY is
            // the list's own scrollY.
            transScrollY = this.headerHeight - firstCompletelyVisibleItemTop;
            curScrollY = listView.getScrollY();
        } else if (this.scrollType == 3) {
            transScrollY = curScrollY = scrollableView.getScrollY();
        } else if (this.scrollType == 6) {
            curScrollY = recyclerView.computeVerticalScrollOffset();
            transScrollY = curScrollY;
        } else if (this.scrollType == 4) {
            // Without a web callback, the previous curScrollY is kept.
            if (blurPattern != null && blurPattern.getWebViewBlurCallBack() != null) {
                curScrollY = blurPattern.getWebViewBlurCallBack().getCurrentScrollY();
            }
            transScrollY = curScrollY;
        } else if (this.scrollType == 7) {
            transScrollY = curScrollY = scrollableView.getScrollY();
        } else {
            // Unhandled view types count as unscrolled, so top blur is never required for them.
            transScrollY = curScrollY = 0;
        }
        BlurHelper.logDebug(TAG, "curTransScrollY" + transScrollY + "scrollY" + curScrollY);
    }

    boolean isTopBlurred() {
        return topBlurred;
    }

    /**
     * Recomputes bottom availability from the current flags without applying any state.
     */
    void updateBottomBlurAvailability() {
        bottomBlurAvailable = blurAbility && blurEnabled && isBottomBlurEnabled();
        HnLogger.debug(TAG, "updateBottomBlurOverallAvailability: mBlurAbility " + blurAbility
                + ", , mIsBlurEnabled " + blurEnabled
                + ", mBottomBlurOverallAvailability " + bottomBlurAvailable);
    }

    protected int getBlurRadius() {
        return blurRadius;
    }

    protected boolean isBlurEnabled() {
        return blurEnabled;
    }

    protected boolean isBottomBlurred() {
        return bottomBlurred;
    }

    protected boolean isTopBlurApplied() {
        return topBlurApplied;
    }

    /**
     * A null header is ignored and the previous one is kept; the header helper uses the radius
     * current at the time of this call.
     */
    protected void setContentHeader(View contentHeader) {
        if (contentHeader != null) {
            this.contentHeader = contentHeader;
            BlurHelper.logDebug(TAG, "setBlurContentHeader: mContentHeaderSwitch init");
            contentHeaderBlurHelper = new ViewBlurHelper(context, contentHeader, blurRadius);
            contentHeaderBlurHelper.setMaskColor(context.getResources().getColor(BlurColors.maskColor));
        }
    }

    /**
     * Passing the current value does nothing; with isUpdateState false only the availability flags
     * change, and no blur is applied or removed.
     */
    protected void setBlurEnabled(boolean enable, boolean isUpdateState) {
        if (blurEnabled == enable) {
            HnLogger.warning(TAG, "The set blur enable is the same as the original");
            return;
        } else {
            blurEnabled = enable;
            boolean enableBlur = blurAbility && blurEnabled;

            topBlurAvailable = enableBlur && topBlurEnabled;

            bottomBlurAvailable = enableBlur && isBottomBlurEnabled();

            HnLogger.info(TAG, "setBlurEnabled " + enable + ", mBottomBlurOverallAvailability " + bottomBlurAvailable);

            if (!isUpdateState) {
                HnLogger.warning(TAG, "setBlurEnabled " + "!isUpdateState : return");
                return;
            }

            // Enabling re-evaluates from the scroll position; disabling turns both sides off.
            if (enable) {
                updateBlurState();
            } else {
                setTopBlurred(false);
                setBottomBlurred(false);
            }
        }
    }

    /**
     * The alpha reaches the top helper through setTopBlurAlpha, and the colour is stored as a
     * non-user bottom colour.
     */
    protected void setBlurAlphaAndColor(int alpha, int color) {
        setTopBlurAlpha(alpha);
        setBottomBlurColor(color, false);
    }

    protected void setBlurTranslation(float translationTop, float translationBottom) {
        topTranslation = translationTop;
        bottomTranslation = translationBottom;
        if (topContainerBlurHelper != null) {
            topContainerBlurHelper.setTranslationY(translationTop);
        }
        if (bottomContainerBlurHelper != null) {
            bottomContainerBlurHelper.setTranslationY(translationBottom);
        }
    }

    void setBlurType(int blurType) {
        this.blurType = blurType;
    }

    int getBlurType() {
        return blurType;
    }

    /** The mask colours take the alphas of setMaskColorAlphas. */
    void setMaskColors(int topColor, int bottomColor) {
        topMaskColor = topColor;
        bottomMaskColor = bottomColor;
        applyMaskColors();
    }

    void setMaskColorAlphas(float topAlpha, float bottomAlpha) {
        topMaskAlpha = topAlpha;
        bottomMaskAlpha = bottomAlpha;
        applyMaskColors();
    }

    /**
     * The bottom colour goes in as non-user, so a colour set by the user still takes priority.
     */
    private void applyMaskColors() {
        setTopBlurAlpha(withAlpha(topMaskColor, topMaskAlpha));
        setBottomBlurColor(withAlpha(bottomMaskColor, bottomMaskAlpha), false);
    }

    /**
     * Scales the colour's own alpha and keeps its RGB; for example, 0x80FFFFFF with 0.5 gives
     * round(128 * 0.5) = 64, that is 0x40FFFFFF.
     */
    private static int withAlpha(int color, float alpha) {
        return (Math.round(Color.alpha(color) * alpha) << 24) | (color & 0xFFFFFF);
    }

    /** The divider under the top container shows while the top is blurred. */
    boolean isDividerVisible() {
        return topBlurApplied;
    }

    /** The blur offsets follow the blur translations of setBlurTranslation. */
    void updateTopBlurOffset() {
        topBlurOffset = (int) topTranslation;
    }

    void updateBottomBlurOffset() {
        bottomBlurOffset = (int) bottomTranslation;
    }

    protected void setBlurClipRect(Rect rect) {
        if (topContainerBlurHelper != null) {
            topContainerBlurHelper.setClipRect(rect);
        }
    }

    /**
     * A change of radius replaces both container helpers with new ones, and only the mask colours
     * are set on them here.
     */
    protected void setBlurRadius(int radius) {
        if (blurRadius == radius) {
            return;
        }
        blurRadius = radius;

        topContainerBlurHelper = new ViewBlurHelper(context, topContainer, blurRadius);
        bottomContainerBlurHelper = new ViewBlurHelper(context, bottomContainer, blurRadius);

        topContainerBlurHelper.setMaskColor(context.getResources().getColor(BlurColors.maskColor));
        bottomContainerBlurHelper.setMaskColor(getBottomBlurColor());
    }

    /**
     * The top uses transScrollY and the bottom uses scrollY; each side changes only when the
     * required state differs from its current flag, which is topBlurred for the top and
     * bottomBlurApplied for the bottom.
     */
    protected void updateBlurByScroll(int transScrollY, int scrollY) {
        if (!blurPattern.topBlurApplied) {
            boolean enable = isTopBlurRequired(transScrollY);
            if (enable != topBlurred) {
                applyTopBlurCounted(enable);
            }
        }

        if (blurPattern.bottomBlurApplied) {
            HnLogger.debug(TAG, "setBlurred return");
            return;
        }

        boolean enable = isBottomBlurRequired(scrollY);
        if (enable != bottomBlurApplied) {
            applyBottomBlurCounted(enable);
        }
    }

    protected void applyBlurState(boolean blurSwitch) {
        // for top container just set the right state
        setTopBlurred(blurSwitch);

        // for bottom container
        if ((bottomYoYoHelper != null) && bottomYoYoHelper.isLeftItemBlurred()) {
            // for bottom just use left item's state, bottom can not blur when left item state is blur
            setBottomBlurred(false);
        } else {
            setBottomBlurred(blurSwitch);
        }
    }

    /**
     * fromUser true records an override that is used from then on; otherwise the colour becomes
     * the cached default. Example: the user sets red, then a non-user blue arrives, so blue is
     * cached but red is applied.
     */
    protected void setBottomBlurColor(int color, boolean fromUser) {
        if (fromUser) {
            bottomOverrideValue = color;
            bottomOverrideSet = true;
        } else {
            defaultBlurColor = color;
            defaultBlurColorCached = true;
        }

        int finalColor = bottomOverrideSet ? bottomOverrideValue : color;
        if (bottomContainerBlurHelper != null) {
            bottomContainerBlurHelper.setMaskColor(finalColor);
        }
    }

    /**
     * Unlike the top, only the scrollable view's visibility matters here, and having no scrollable
     * view counts as visible.
     */
    protected void setBottomBlurred(boolean blurSwitch) {
        boolean isVisible = true;
        if (scrollableView != null && scrollableView.getVisibility() != View.VISIBLE) {
            isVisible = false;
        }
        if (bottomContainerBlurHelper != null) {
            bottomContainerBlurHelper.setBlurAllowed(blurPattern.isStatusBarBlurEnabled());
        }
        HnLogger.info(TAG, "BlurSwitch--setBottomBlurred " + blurSwitch + ", isVisible " + isVisible);

        if (blurSwitch && isVisible) {
            BlurHelper.logDebug(TAG, "enable bottom view blur");
            // Turning blur on restores the container's saved background; turning it off restores
            // its original background.
            bottomContainer.setBackground(bottomContainer.mSaveBackground);
            if (bottomContainerBlurHelper != null) {
                bottomContainerBlurHelper.setBlurred(true);
            }
            bottomBlurred = true;
            BlurEventCallback blurCallBack = blurPattern.blurCallBack;
            if (blurCallBack != null) {
                blurCallBack.onBottomBlurEnabled();
            }

            blurPattern.invalidateMaskDivider();
            bottomBlurApplied = true;
        } else {
            bottomContainer.setBackground(bottomContainer.getOriginalBackground());
            if (bottomContainerBlurHelper != null) {
                bottomContainerBlurHelper.setBlurred(false);
            }
            bottomBlurred = false;
            BlurEventCallback blurCallBack = blurPattern.blurCallBack;
            if (blurCallBack != null) {
                blurCallBack.onBottomBlurDisabled();
            }

            blurPattern.invalidateMaskDivider();
            bottomBlurApplied = false;
        }
    }
}
