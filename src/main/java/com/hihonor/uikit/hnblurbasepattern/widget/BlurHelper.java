/*
 * Static helpers that connect a scrollable view to a blur pattern and adjust its scrolling.
 * attachScrollListener registers a view with the pattern once, switches its HnBlurController to
 * immediate updates and forwards each scroll change to the controller's onScrollChanged.
 * scrollViewBy moves AnyScrollView and AbsListView content. scrollAndCompensate uses it, then
 * checks an edge child and issues a correcting scroll when that child did not move by the
 * requested amount. The rest read system bar sizes and display rotation, compare and save view
 * padding in view tags, and call View.computeVerticalScrollRange through reflection.
 */
package com.hihonor.uikit.hnblurbasepattern.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AbsListView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import app.welrarex.HnLogger;

import res.PaddingTagIds;

import scroll.AnyScrollListener;
import scroll.AnyScrollView;

public class BlurHelper {
    private static final String TAG = "HnPatternHelper";

    /**
     * Tag keys, one per side, under which saveOriginPadding stores the first padding it sees on a
     * view.
     */
    public static final int paddingLeftTagKey = PaddingTagIds.paddingLeft;

    public static final int paddingTopTagKey = PaddingTagIds.paddingTop;

    public static final int paddingRightTagKey = PaddingTagIds.paddingRight;

    public static final int paddingBottomTagKey = PaddingTagIds.paddingBottom;

    /**
     * Looked up once in the static block; it stays null when the lookup fails, and
     * computeScrollRange then returns -1.
     */
    private static Method computeScrollRangeMethod = null;

    static {
        try {
            // computeVerticalScrollRange is a protected View method, so it is reached through
            // reflection rather than called directly.
            computeScrollRangeMethod = View.class.getDeclaredMethod("computeVerticalScrollRange");
        } catch (NoSuchMethodException ex) {
            computeScrollRangeMethod = null;
            HnLogger.warning(TAG, "NoSuchMethodException computeVerticalScrollRange");
        }
    }

    /**
     * Returns the child's bottom for a negative delta and its top otherwise; Integer.MIN_VALUE
     * marks a missing child so scrollAndCompensate can skip the correction.
     */
    private static int getScrollEdge(final View view, final int delta) {
        if (view == null) return Integer.MIN_VALUE;
        if (delta < 0) {
            return view.getBottom();
        } else {
            return view.getTop();
        }
    }

    
    /**
     * Callers reach this only through attachScrollListener, which has already rejected a null view
     * or a view the pattern already holds.
     */
    private static void bindScrollListener(final View scrollView, final HnBlurBasePattern pattern) {
        final HnBlurController controller = pattern.getBlurController();
        
        // Scroll-driven blur changes are applied at once, bypassing the frame counters in
        // applyTopBlurCounted and applyBottomBlurCounted.
        controller.setImmediateUpdate(true);
        pattern.setScrollableView(scrollView);

        // web views are not given a scroll listener here
        if (!(scrollView instanceof WebView)) {
            // View keeps a single OnScrollChangeListener, so this replaces any listener set
            // earlier on the same view.
            scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    dispatchScrollChanged(controller, view, scrollX, scrollY, oldScrollX, oldScrollY);
                }
            });
        }

        if (scrollView instanceof AnyScrollView) {
            final AnyScrollView anyScroll = (AnyScrollView) scrollView;
            anyScroll.setScrollListener(new AnyScrollListener() {

            });
        }
    }

    private static void dispatchScrollChanged(HnBlurController controller, View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        controller.onScrollChanged(view, scrollX, scrollY, oldScrollX, oldScrollY);
    }

    
    /**
     * Scrolls by delta and then checks whether the edge child moved by the same amount; the edge
     * child is the last child for a negative delta and the first otherwise.
     */
    public static void scrollAndCompensate(final View scrollView, final int delta) {
        final View child = getEdgeChild(scrollView, delta);
        final int lastPos = getScrollEdge(child, delta);
        scrollViewBy(scrollView, delta);
        final int newPos = getScrollEdge(child, delta);
        HnLogger.info(TAG, "lastPos = " + lastPos + " newPos = " + newPos + " delta = " + delta);
        // Both reads give Integer.MIN_VALUE when there is no edge child, so no correction runs in
        // that case.
        if (newPos != Integer.MIN_VALUE && (newPos - lastPos) != delta) {
            // Example: delta 100, lastPos 0 and newPos 60 give a move of 60 instead of 100, so
            // deltaCompensate is 0 - 60 + 100 = 40.
            final int deltaCompensate = lastPos - newPos + delta;
            // Negative deltas are not compensated, even after a mismatch has been found.
            if (delta < 0) return;
            // AnyScrollView is corrected immediately; other views get the correction posted to run
            // later on their UI thread.
            if (scrollView instanceof AnyScrollView) {
                scrollViewBy(scrollView, deltaCompensate);
            } else {
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollByOffset(scrollView, deltaCompensate);
                    }
                });
            }
        }
    }

    /**
     * Picks the last child for a negative delta and the first otherwise; returns null for a view
     * that is not a ViewGroup or has no children.
     */
    private static View getEdgeChild(final View child, final int delta) {
        if (!(child instanceof ViewGroup)) return null;
        final ViewGroup scrollGroup = (ViewGroup) child;
        final int count = scrollGroup.getChildCount();
        if (count <= 0) return null;
        if (delta < 0) {
            return scrollGroup.getChildAt(count - 1);
        } else {
            return scrollGroup.getChildAt(0);
        }
    }

    
    /**
     * False for null arguments or when the pattern already holds this view, so repeated attach
     * calls do not bind the listener again.
     */
    private static boolean isNewScrollableView(final View scrollView, final HnBlurBasePattern pattern) {
        if (scrollView == null || pattern == null) return false;
        return pattern.getScrollableView() != scrollView;
    }

    
    /**
     * Returns true only when the list view was newly bound to the pattern.
     */
    public static boolean attachScrollListener(final AbsListView listView, final HnBlurBasePattern pattern) {
        if (!isNewScrollableView(listView, pattern)) return false;
        bindScrollListener(listView, pattern);
        return true;
    }

    private static void scrollByOffset(View view, int deltaY) {
        scrollViewBy(view, deltaY);
    }

    /**
     * True as soon as any one of the four paddings differs from the given value.
     */
    public static boolean isPaddingChanged(View view, int left, int top, int right, int bottom) {
        if (view.getPaddingLeft() != left) {
            return true;
        }
        if (view.getPaddingTop() != top) {
            return true;
        }
        if (view.getPaddingRight() != right) {
            return true;
        }
        if (view.getPaddingBottom() != bottom) {
            return true;
        }
        return false;
    }

    public static int getNavigationBarHeight(Context context) {
        int result = 0;
        // Reads the framework's navigation_bar_height dimension; getIdentifier returns 0 when it
        // is absent, which leaves the result at 0.
        int resourceId = context.getResources().getIdentifier(
                "navigation_bar_height",
                "dimen",
                "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Returns the default display's rotation constant, or 0 when the context or the window manager
     * is null.
     */
    public static int getDisplayRotation(Context context) {
        int rotation = 0;
        if (context != null) {
            WindowManager windowManager = (WindowManager) context.getSystemService(
                    Context.WINDOW_SERVICE);
            if (windowManager != null) {
                rotation = windowManager.getDefaultDisplay().getRotation();
            }
        }
        return rotation;
    }

    /**
     * Same lookup as getNavigationBarHeight, for the framework's status_bar_height dimension; 0 if
     * it is absent.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier(
                "status_bar_height",
                "dimen",
                "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Returns the view's vertical scroll range, or -1 when the view is null, the method was not
     * found, the call fails or the result is not an Integer.
     */
    protected static int computeScrollRange(View scrollView) {
        if (scrollView != null && computeScrollRangeMethod != null) {
            try {
                // Required because the method is protected in View.
                computeScrollRangeMethod.setAccessible(true);
                Object result = computeScrollRangeMethod.invoke(scrollView);
                if (result instanceof Integer) {
                    return (int) result;
                }
            } catch (IllegalAccessException e) {
                HnLogger.warning(TAG, "IllegalAccessException computeVerticalScrollRange");
            } catch (InvocationTargetException e) {
                HnLogger.warning(TAG, "InvocationTargetException computeVerticalScrollRange");
            }
        }
        return -1;
    }

    public static void logDebug(String tag, String message) {
        HnLogger.debug(tag, message);
    }

    /**
     * Each side is saved only while its tag is still empty, so the first recorded padding survives
     * later calls even after the padding changes.
     */
    public static void saveOriginPadding(View view) {
        if (view == null) {
            HnLogger.error(TAG, "saveViewOriginPadding: view is null");
            return;
        }

        if (view.getTag(paddingLeftTagKey) == null) {
            view.setTag(paddingLeftTagKey, view.getPaddingLeft());
            HnLogger.info(TAG, "saveViewOriginPadding: left" + view.getPaddingLeft() + ", view=" + view);
        }

        if (view.getTag(paddingTopTagKey) == null) {
            view.setTag(paddingTopTagKey, view.getPaddingTop());
            HnLogger.info(TAG, "saveViewOriginPadding: top" + view.getPaddingTop() + ", view=" + view);
        }

        if (view.getTag(paddingRightTagKey) == null) {
            view.setTag(paddingRightTagKey, view.getPaddingRight());
            HnLogger.info(TAG, "saveViewOriginPadding: right" + view.getPaddingRight() + ", view=" + view);
        }

        if (view.getTag(paddingBottomTagKey) == null) {
            view.setTag(paddingBottomTagKey, view.getPaddingBottom());
            HnLogger.info(TAG, "saveViewOriginPadding: right" + view.getPaddingBottom() + ", view=" + view);
        }
    }

    /**
     * The sign is flipped for both view types, so a positive dy is passed on as a negative scroll
     * amount; views of any other type are left untouched.
     */
    public static void scrollViewBy(View scrollView, int dy) {
        if (scrollView instanceof AnyScrollView) {
            final AnyScrollView anyScroll = (AnyScrollView) scrollView;
            anyScroll.scrollContentBy(0, -dy);
        } else if (scrollView instanceof AbsListView) {
            final AbsListView listView = (AbsListView) scrollView;
            listView.scrollListBy(-dy);
        }
    }
}
