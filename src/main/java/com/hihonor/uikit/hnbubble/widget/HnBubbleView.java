/*
 * Shows a bubble view by adding it straight into the hosting Activity's decor view, positioned
 * through start and top margins taken from the inherited mBubbleOffsetX and mBubbleOffsetY after
 * updateBubbleLayout(false). show() adds the view, marks it shown and registers a layout listener
 * on the anchor so the bubble follows it. dismiss() removes it at once or after the animation
 * duration. removeBubbleView() then clears the state flags, notifies the listener and unregisters
 * the anchor listener. The shown and isDismissing flags guard against repeated show or dismiss
 * calls. Delayed show and dismiss go through a Handler.
 */
package com.hihonor.uikit.hnbubble.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.hihonor.uikit.hnbubble.R;

import app.welrarex.HnLogger;

import viewfactory.ViewFactory;

/**
 * HnBubbleView
 *
 * @hide
 */
public class HnBubbleView extends HnBubbleFrameLayout {
    private static final String TAG = "HnBubbleView";

    private static final int DEFAULT_LAYOUT_ID = 1;

    private Handler handler;

    private Runnable removeBubbleRunnable;

    private Runnable dismissRunnable;

    private Runnable showRunnable;

    private Activity activity;

    private boolean shown;

    private boolean isDismissing;

    private FrameLayout.LayoutParams bubbleLayoutParams;

    /**
     * Alias for this, so the anonymous runnables and listener can reach the outer view without
     * qualifying it.
     */
    private HnBubbleView bubbleView = this;

    private OnBubbleShowListener showListener;

    private OnBubbleDismissListener dismissListener;

    private View.OnLayoutChangeListener anchorLayoutListener;

    /**
     * constructor for code
     *
     * @param context Context
     */
    public HnBubbleView(Context context) {
        // Delegates to the XML constructor with no attributes, so the hnBubbleStyle default style
        // attribute still applies.
        this(context, null);
    }

    /**
     * constructor for xml
     *
     * @param context Context
     * @param attrs AttributeSet
     */
    public HnBubbleView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.hnBubbleStyle);
    }

    /**
     * constructor for layoutId
     *
     * @param context  Context
     * @param layoutId layout
     */
    public HnBubbleView(Context context, int layoutId) {
        this(context, null);
        // Assigned after the chained constructors have finished, so inflateBubbleLayout() sees the
        // caller's layout rather than any value set during construction.
        this.mLayoutId = layoutId;
        inflateBubbleLayout();
    }

    /**
     * constructor
     *
     * @param context  Context
     * @param attrs    AttributeSet
     * @param defStyle int
     */
    public HnBubbleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The no-argument Handler binds to the Looper of the constructing thread, so this
        // constructor must run on a thread that has one, normally the UI thread.
        handler = new Handler();
        // Only an Activity context gets a decor view and runnables. Otherwise activity stays null,
        // and show() and dismiss() log and return early.
        if (context instanceof Activity) {
            this.activity = (Activity) context;
            initLayout();
        } else {
            HnLogger.error(TAG, "context needs to be the activity itself");
        }
    }

    private void removeBubbleView() {
        // Shared end point of both dismiss paths. Resetting shown here lets a later show() succeed
        // again.
        mDecorView.removeView(bubbleView);
        isDismissing = false;
        shown = false;
        if (dismissListener != null) {
            dismissListener.onDismissed();
        }
        if (mAnchorView != null && anchorLayoutListener != null) {
            // 动画结束，从锚点View上移除监听
            mAnchorView.removeOnLayoutChangeListener(anchorLayoutListener);
        }
    }

    private void initLayout() {
        bubbleLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(bubbleLayoutParams);
        // The decor view is cast to FrameLayout so the bubble's FrameLayout.LayoutParams margins
        // place it relative to the window.
        mDecorView = (FrameLayout) activity.getWindow().getDecorView();
        removeBubbleRunnable = new Runnable() {
            @Override
            public void run() {
                removeBubbleView();
                bubbleView.removeCallbacks(this);
            }
        };
        dismissRunnable = new Runnable() {
            @Override
            public void run() {
                dismiss();
                bubbleView.removeCallbacks(this);
            }
        };
        showRunnable = new Runnable() {
            @Override
            public void run() {
                show();
                bubbleView.removeCallbacks(this);
            }
        };
    }

    /**
     * Instantiate
     *
     * @param context context
     * @return HnBubbleView, or null if the created object is not a HnBubbleView
     */
    public static HnBubbleView instantiate(Context context) {
        // Lets ViewFactory pick the concrete widget class for this context. Any result that is not
        // an HnBubbleView is turned into null.
        Object bubble = ViewFactory.instantiate(context,
                ViewFactory.resolveWidgetClass(context, HnBubbleView.class, ViewFactory.createConfig(context, 1, 1)),
                HnBubbleView.class);
        if (bubble instanceof HnBubbleView) {
            return (HnBubbleView) bubble;
        }
        return null;
    }

    /**
     * Bubble or adapter or args change, calls this api
     */
    public void updateBubble() {
        // When the bubble can no longer be shown it is dismissed instead. dismiss() itself returns
        // early if the bubble was never shown.
        if (!isCanShowBubble()) {
            dismiss();
            return;
        }
        updateBubbleLayout(false);
        bubbleLayoutParams.setMarginStart(mBubbleOffsetX);
        bubbleLayoutParams.topMargin = mBubbleOffsetY;
        this.setLayoutParams(bubbleLayoutParams);
    }

    /**
     * 更新气泡窗口位置
     *
     * @param offsetX 水平偏移量
     * @param offsetY 垂直偏移值
     */
    public void updateBubble(int offsetX, int offsetY) {
        if (!isCanShowBubble()) {
            dismiss();
            return;
        }
        updateBubbleLayout(false);
        // The extra offsets add to the computed position. For example, mBubbleOffsetX 100 and
        // offsetX 10 give a start margin of 110, and mBubbleOffsetY 50 with offsetY 20 give a top
        // margin of 70.
        bubbleLayoutParams.setMarginStart(mBubbleOffsetX + offsetX);
        bubbleLayoutParams.topMargin = mBubbleOffsetY + offsetY;
        this.setLayoutParams(bubbleLayoutParams);
    }

    /**
     * show bubble
     */
    @Override
    public void show() {
        // The checks run in this order: already shown or no Activity, then the inherited
        // isCanShowBubble(), then a show animation already running. Any of them stops before the
        // view is added.
        if (shown || activity == null) {
            HnLogger.error(TAG, "bubble is showing or context is null");
            return;
        }
        if (!isCanShowBubble()) {
            return;
        }
        if (isShowAnimRunning()) {
            HnLogger.warning(TAG, "the bubble is showing");
            return;
        }
        updateBubbleLayout(false);
        // Reuses the view's current params when they are FrameLayout params, so the margins below
        // land on the object actually attached to the view.
        if (bubbleView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            bubbleLayoutParams = (FrameLayout.LayoutParams) bubbleView.getLayoutParams();
        }
        bubbleLayoutParams.setMarginStart(mBubbleOffsetX);
        bubbleLayoutParams.topMargin = mBubbleOffsetY;
        bubbleView.setLayoutParams(bubbleLayoutParams);
        mDecorView.addView(bubbleView);
        shown = true;
        isDismissing = false;
        // A new listener is created on each show. The previous one was removed in
        // removeBubbleView(), so only one stays registered on the anchor.
        anchorLayoutListener = new View.OnLayoutChangeListener() {
            private void updateLayout() {
                if (!isCanShowBubble()) {
                    dismiss();
                    return;
                }
                updateBubbleLayout(false);
                bubbleLayoutParams.setMarginStart(mBubbleOffsetX);
                bubbleLayoutParams.topMargin = mBubbleOffsetY;
                bubbleView.setLayoutParams(bubbleLayoutParams);
            }

            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Posted rather than run inline, so the margins change after the anchor's layout
                // pass and not in the middle of it.
                post(() -> updateLayout());
            }
        };

        if (mAnchorView != null) {
            mAnchorView.addOnLayoutChangeListener(anchorLayoutListener);
        }

        // The show listener fires before super.show(), which is the inherited show step.
        if (showListener != null) {
            showListener.onShown();
        }
        super.show();
    }

    /**
     * dismiss bubble
     */
    @Override
    public void dismiss() {
        if (!shown || activity == null) {
            HnLogger.error(TAG, "the bubble is not displayed or the context is null");
            return;
        }
        // In case the animation isn't completed, return directly
        if (isDismissing || isDismissAnimRunning()) {
            HnLogger.warning(TAG, "the bubble is dismissing");
            return;
        }
        isDismissing = true;
        if (mIsShowAnim) {
            // Remove the view once the dismiss animation duration has passed
            this.postDelayed(removeBubbleRunnable, mAnimDuration);
        } else {
            removeBubbleView();
        }
        // Runs on both paths. On the non-animated path the view has already been removed and shown
        // cleared before this call.
        super.dismiss();
    }

    /**
     * remove dismiss delay
     */
    public void removeDismissDelayAction() {
        handler.removeCallbacks(dismissRunnable);
    }

    /**
     * remove dismiss animation
     */
    public void removeDismissAction() {
        // Cancels the pending delayed removal and clears isDismissing. shown stays true, so the
        // bubble remains attached and can be dismissed again.
        removeCallbacks(removeBubbleRunnable);
        isDismissing = false;
    }

    /**
     * remove show delay
     */
    public void removeShowDelayAction() {
        handler.removeCallbacks(showRunnable);
    }

    /**
     * show delay
     *
     * @param delay delay in milliseconds
     */
    public void showDelay(int delay) {
        // Each call queues another run. Extra runs are absorbed by show()'s shown check.
        handler.postDelayed(showRunnable, delay);
    }

    /**
     * dismiss delay
     *
     * @param delay delay in milliseconds
     */
    public void dismissDelay(int delay) {
        handler.postDelayed(dismissRunnable, delay);
    }

    /**
     * is show or not
     *
     * @return boolean
     */
    public boolean isShowing() {
        return shown;
    }

    /**
     * set bubble alpha
     *
     * @param alpha bubble alpha
     */
    @Override
    protected void setBubbleAlpha(final float alpha) {
        super.setBubbleAlpha(alpha);
        // The blur alpha follows the bubble alpha only while a blur switch exists and blur is on.
        if (getBlurSwitch() != null && getBlurStatus()) {
            getBlurSwitch().setBlurAlpha(alpha);
        }
    }

    /**
     * dismiss the bubble when the touch point lies outside it
     *
     * @param x x
     * @param y y
     */
    public void setTouchOutsideDismiss(float x, float y) {
        // The bounds come from getLeft and similar calls, which are in the parent's coordinates,
        // so x and y must be in the decor view's space. For example, with bounds 10,20 to 110,80,
        // the point (5,50) lies outside and dismisses the bubble.
        RectF bubbleRect = new RectF(getLeft(), getTop(), getRight(), getBottom());
        if (!bubbleRect.contains(x, y)) {
            dismiss();
        }
    }

    /**
     * setOnBubbleDismissListener
     *
     * @param listener dismiss listener
     */
    public void setOnBubbleDismissListener(OnBubbleDismissListener listener) {
        this.dismissListener = listener;
    }

    /**
     * setOnBubbleShowListener
     *
     * @param listener show listener
     */
    public void setOnBubbleShowListener(OnBubbleShowListener listener) {
        this.showListener = listener;
    }

    @Override
    public String getHonorWidgetName() {
        return HnBubbleView.class.getName();
    }

    /**
     * OnBubbleShowListener
     *
     * @hide
     */
    public interface OnBubbleShowListener {
        /**
         * show
         */
        void onShown();
    }

    /**
     * OnBubbleDismissListener
     *
     * @hide
     */
    public interface OnBubbleDismissListener {
        /**
         * Dismiss callback
         */
        void onDismissed();
    }
}
