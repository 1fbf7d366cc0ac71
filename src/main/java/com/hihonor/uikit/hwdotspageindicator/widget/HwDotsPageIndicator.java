package com.hihonor.uikit.hwdotspageindicator.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.hihonor.uikit.hwviewpager.widget.HwPagerAdapter;
import com.hihonor.uikit.hwviewpager.widget.HwViewPager;
import app.welrarex.HnLogger;
import res.AttrRes;

/**
 * Page indicator bound to an HwViewPager. While hasShadow is true it also advances pages on a
 * timer. Pager callbacks are forwarded to the listener set through setOnPageChangeListener.
 */
public class HwDotsPageIndicator extends DotsPageIndicator implements HwViewPager.OnPageChangeListener {

    private static final int DEFAULT_TIME_INTERVAL = 5000;
    private static final String TAG = "HwDotsPageIndicator";

    private int autoScrollInterval = DEFAULT_TIME_INTERVAL;
    private Handler autoScrollHandler;
    /**
     * Moves one page per run and reposts itself only while hasShadow is true, so clearing
     * hasShadow ends the loop after the current run.
     */
    private Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (viewPager == null || viewPager.getAdapter() == null) {
                HnLogger.warning(TAG, "Runnable, mViewPager=" + viewPager);
                return;
            }
            HwPagerAdapter adapter = viewPager.getAdapter();
            if (adapter.getCount() < 2) {
                HnLogger.warning(TAG, "the page count is less than two");
                return;
            }
            int currentPosition = viewPager.getCurrentItem();
            // A non-cycling pager on its last page jumps to page 0 without animation. Otherwise it
            // animates one page forward.
            if (!viewPager.isSupportCycle() && currentPosition == adapter.getCount() - 1) {
                viewPager.setCurrentItem(0, false);
            } else {
                currentPosition = currentPosition + 1;
                viewPager.setCurrentItem(currentPosition, true);
            }
            if (hasShadow) {
                autoScrollHandler.postDelayed(autoScrollRunnable, autoScrollInterval);
            }
        }
    };
    private HwViewPager viewPager;
    private HwViewPager.OnPageChangeListener pageChangeListener;
    private HwPagerAdapter observedAdapter;
    private DataSetObserver adapterObserver;
    private boolean attachedToWindow;
    private float pageThreshold;

    /**
     * Instantiates a new page indicator.
     *
     * @param context the context
     * @param attrs the set of attributes
     */
    public HwDotsPageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, AttrRes.defaultIndicatorStyle);
    }

    /**
     * Instantiates a new page indicator.
     *
     * @param context the context
     * @param attrs the set of attributes
     * @param defStyleAttr the default style to apply to this view. If 0, no style will be
     *     applied (beyond what is included in the theme). This may either be an
     *     attribute resource, whose value will be retrieved from the current
     *     theme, or an explicit style resource.
     */
    public HwDotsPageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(super.getContext(), attrs, defStyleAttr);
        initListeners();
    }

    private void initListeners() {
        if (isInEditMode()) {
            // Layout previews have no bound pager, so three dots are shown.
            pageCount = 3;
        }
        if (hasShadow) {
            createHandler();
        }
        // Attaching starts auto scroll and detaching stops it. stopAutoScroll clears hasShadow, so
        // reattaching does not resume scrolling unless startAutoScroll is called again.
        addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                attachedToWindow = true;
                if (hasShadow) {
                    startAutoScroll(autoScrollInterval);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                attachedToWindow = false;
                if (hasShadow) {
                    stopAutoScroll();
                }
            }
        });
    }

    private void createHandler() {
        autoScrollHandler = new Handler();
    }

    @Override
    protected void updateText() {
        // Reads the pager's item before the text refresh, falling back to 0 while no pager is
        // bound.
        currentPage = viewPager != null ? viewPager.getCurrentItem() : 0;
        super.updateText();
    }

    /**
     * start auto scroll, it will set hasShadow field to true
     */
    public void startAutoScroll() {
        startAutoScroll(DEFAULT_TIME_INTERVAL);
    }

    /**
     * start auto scroll, it will set hasShadow field to true
     *
     * @param dts interval to auto scroll pages
     */
    public void startAutoScroll(int dts) {
        autoScrollInterval = dts;
        hasShadow = true;
        if (autoScrollHandler == null) {
            createHandler();
        }
        // Removing first keeps at most one pending run, so repeated calls reset the delay instead
        // of stacking timers.
        autoScrollHandler.removeCallbacks(autoScrollRunnable);
        autoScrollHandler.postDelayed(autoScrollRunnable, dts);
    }

    /**
     * stop auto scroll, it will set hasShadow field to false
     */
    public void stopAutoScroll() {
        hasShadow = false;
        if (autoScrollHandler != null) {
            autoScrollHandler.removeCallbacks(autoScrollRunnable);
        }
        // The next start builds a new Handler, bound to the looper of the thread calling it.
        autoScrollHandler = null;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        int oldPosition = currentPage;
        // With pageThreshold 0.5 and currentPage 2, dragging forward (position 2, offset 0.6) or
        // back (position 1, offset 0.3) sets it true. A forward drag from the last page never
        // does.
        hasDynamicSize = (position == oldPosition && positionOffset >= pageThreshold && pageCount - 1 != oldPosition)
            || (position != oldPosition && positionOffset <= (1 - pageThreshold));

        if (pageChangeListener != null) {
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
        super.onPageScrolled(position, positionOffset, 1);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // 2 is the settling state
        if (state == 2) {
            refreshLegacy();
        }

        if (pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (attachedToWindow) {
            setSelectedPage(position);
        } else {
            updateText();
        }
        if (pageChangeListener != null) {
            pageChangeListener.onPageSelected(position);
        }
    }

    @Override
    public String getHonorWidgetName() {
        return HwDotsPageIndicator.class.getName();
    }

    /**
     * Set on page change listener.
     *
     * @param listener the page change listener
     */
    public void setOnPageChangeListener(HwViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    /**
     * Sets page count.
     *
     * @param count pages total count
     */
    @Override
    public void setPageCount(int count) {
        super.setPageCount(count);
    }


    /**
     * set current page
     *
     * @param position page number that is selected
     */
    @Override
    public void setSelectedPage(int position) {
        super.setSelectedPage(position);
    }

    /**
     * bind a ViewPager
     *
     * @param viewPager view pager to associate
     */
    public void setViewPager(HwViewPager viewPager) {
        // The adapter must already be set on the pager. Otherwise the call is ignored.
        if (viewPager == null || viewPager.getAdapter() == null) {
            HnLogger.warning(TAG, "setViewPage, viewPager = " + viewPager);
            return;
        }
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(this);
        }
        if (observedAdapter != null && adapterObserver != null) {
            observedAdapter.unregisterDataSetObserver(adapterObserver);
        }
        this.viewPager = viewPager;
        setPageCount(viewPager.getAdapter().getCount());
        // Read once here, so later threshold changes on the pager are not seen.
        pageThreshold = this.viewPager.getPageThreshold();
        // Each call replaces the observer and page listener registered on a previously bound
        // pager.
        observedAdapter = viewPager.getAdapter();
        adapterObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                setPageCount(HwDotsPageIndicator.this.viewPager.getAdapter().getCount());
            }
        };
        observedAdapter.registerDataSetObserver(adapterObserver);
        viewPager.addOnPageChangeListener(this);
        setSupportCycle(viewPager.isSupportCycle());
        updateText();
    }
}
