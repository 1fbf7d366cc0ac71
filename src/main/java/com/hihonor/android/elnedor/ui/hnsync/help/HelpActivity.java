/*
 * Shows a two-page help pager, one page of Windows steps and one of Mac steps, where each page
 * runs a frame animation and the pager flips between the pages on a timer. onStart builds the
 * whole screen: it picks a portrait or landscape layout, records right-to-left direction, creates
 * the HelpPagerAdapter and wires the dots indicator. onResume shows the first page, starts its
 * animator and queues the first auto-advance message. AutoPageHandler then moves to the other page
 * and queues the next message, with the delay read through currentPage, which PageChangeListener
 * keeps current. onPause and a user drag halt the timer, and onDestroy releases all frames.
 */
package com.hihonor.android.elnedor.ui.hnsync.help;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.DisplayCutout;
import android.view.MenuItem;
import android.view.WindowInsets;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.hihonor.android.elnedor.ui.SafeAreaActivity;
import com.hihonor.android.elnedor.ui.hnsync.UiUtil;
import com.hihonor.android.instantshare.R;
import com.hihonor.android.widget.HwToolbar;
import com.hihonor.uikit.hwcolumnlayout.widget.HwColumnLinearLayout;
import com.hihonor.uikit.hwdotspageindicator.widget.HwDotsPageIndicator;
import com.hihonor.uikit.hwviewpager.widget.HwViewPager;
import com.hihonor.uikit.phone.hwimageview.widget.HwImageView;

import app.elnedor.utils.DataReport;
import app.elnedor.utils.ElneDorLog;
import app.elnedor.utils.ShareUiUtils;

import java.lang.reflect.Field;

import thumbnail.FixedSpeedScroller;
import thumbnail.FrameAnimator;

public class HelpActivity extends SafeAreaActivity {
    private static final String TAG = "HelpActivity";

    /**
     * Frame images of the Windows set, paired index by index with winDurations; both arrays hold
     * five entries.
     */
    private static int[] winImages = new int[]{
        R.drawable.honorshare_help_forwin_01, R.drawable.honorshare_help_forwin_02,
        R.drawable.honorshare_help_forwin_03, R.drawable.honorshare_help_forwin_04,
        R.drawable.honorshare_help_forwin_05
    };

    /**
     * Frame images of the Mac set, paired index by index with macDurations; both arrays hold
     * twelve entries.
     */
    private static int[] macImages = new int[]{
        R.drawable.honorshare_help_formac_01, R.drawable.honorshare_help_formac_02,
        R.drawable.honorshare_help_formac_03, R.drawable.honorshare_help_formac_04,
        R.drawable.honorshare_help_formac_05, R.drawable.honorshare_help_formac_06,
        R.drawable.honorshare_help_formac_07, R.drawable.honorshare_help_formac_08,
        R.drawable.honorshare_help_formac_09, R.drawable.honorshare_help_formac_10,
        R.drawable.honorshare_help_formac_11, R.drawable.honorshare_help_formac_12
    };

    /**
     * These add up to 8000, the Windows entry of pageDelays.
     */
    private static int[] winDurations = new int[]{
        2000, 1000, 1000, 2000, 2000
    };

    /**
     * These add up to 19000, the Mac entry of pageDelays.
     */
    private static int[] macDurations = new int[]{
        2000, 1000, 1000, 2000, 1000, 1000, 1000, 2000, 1000, 1000, 1000, 5000
    };

    /**
     * Carries the auto-advance message with what code 1000, which startAnimLoop, AutoPageHandler
     * and the page listener queue or cancel.
     */
    private Handler handler = new AutoPageHandler();

    /**
     * Set by stopAnimLoop or a user drag. While it is true, AutoPageHandler drops message 1000
     * without queuing another. Only startAnimLoop clears it.
     */
    private boolean animStopped = false;

    /**
     * Position last reported by onPageSelected; it picks the pageDelays entry for the next
     * auto-advance.
     */
    private int currentPage = 0;

    /**
     * Milliseconds a page stays before the auto-advance, indexed by content: 0 for Windows and 1
     * for Mac. In right-to-left layouts the index is mirrored as length - 1 - currentPage, so page
     * 0, which shows the Mac set there, waits 19000.
     */
    private int[] pageDelays = new int[]{8000, 19000};

    /**
     * True when the configuration's layout direction is right-to-left. It mirrors the starting
     * page and the delay index and, through the adapter, the page order.
     */
    private boolean rtlLayout = false;

    private HwViewPager viewPager;

    /**
     * Index 0 is the Windows set and 1 the Mac set; the adapter picks an entry for each page
     * through its frame index.
     */
    private static final int[][] imageSets = new int[][]{winImages, macImages};

    private HwToolbar toolbar;

    private HwDotsPageIndicator dotsIndicator;

    private HelpPagerAdapter adapter;

    private LinearLayout contentLayout;

    private StringBuilder textBuilder = new StringBuilder();

    private boolean stopRequested = false;

    private boolean resumeRequested = false;

    /**
     * Parallel to imageSets, with one duration array for each image array.
     */
    private static final int[][] durationSets = new int[][]{winDurations, macDurations};

    static final int[] helpTitles = new int[]{R.string.help_win10, R.string.help_mac};

    /**
     * True when onStart chose the landscape layout, which also needs the posted width adjustment.
     */
    private boolean landLayout = false;

    /**
     * Returns the larger of the cutout's left and right safe insets; for example, left 80 and
     * right 0 give 80. With no root insets or no cutout it returns 0.
     */
    private int getSafeAreaInset() {
        int inset;
        WindowInsets rootWindowInsets = this.getWindow().getDecorView().getRootWindowInsets();
        if (rootWindowInsets != null) {
            DisplayCutout displayCutout = rootWindowInsets.getDisplayCutout();
            if (displayCutout != null) {
                ElneDorLog.detailLog(TAG, "Left   : " + displayCutout.getSafeInsetLeft());
                ElneDorLog.detailLog(TAG, "Right   : " + displayCutout.getSafeInsetRight());
                if (displayCutout.getSafeInsetLeft() > displayCutout.getSafeInsetRight()) {
                    inset = displayCutout.getSafeInsetLeft();
                } else {
                    inset = displayCutout.getSafeInsetRight();
                }
                return inset;
            }
            ElneDorLog.detailLog(TAG, "getSafeArea: displayCutout is null");
            return 0;
        }
        ElneDorLog.detailLog(TAG, "getSafeArea: not bangs screen, can not get");
        return 0;
    }

    /**
     * Called on each resume. It shows the first page in reading order (item 1 when right-to-left,
     * else 0) and starts that page's animator if the adapter has built it, since getAnimator
     * returns null for a page not yet instantiated. It then restarts the timed advance.
     */
    private void startIntroAnim() {
        viewPager.setCurrentItem(this.rtlLayout ? 1 : 0);
        FrameAnimator frameAnimator = this.adapter.getAnimator(this.rtlLayout ? 1 : 0);
        ElneDorLog.detailLog(TAG, "initIntroAnim try to start the first animation, anim = ", frameAnimator);
        if (frameAnimator != null) {
            frameAnimator.start();
        }
        startAnimLoop();
    }

    /**
     * Sizes the dot row in the landscape layout from measured widths. The left margin is half the
     * column width less the image width, and the width is half of the root width after removing
     * the cutout inset, less that margin. For example, column 1000, image 400, root 2000 and inset
     * 80 give margin 100 and width 860. If any view is missing, the method logs and returns.
     */
    private void adjustLayoutWidth(LinearLayout linearLayout) {
        LinearLayout linearLayout2 = (LinearLayout) findViewById(R.id.linear_layout);
        HwColumnLinearLayout hwColumnLinearLayout = (HwColumnLinearLayout) findViewById(R.id.column_layout);
        HwImageView hwImageView = (HwImageView) findViewById(R.id.image_view);
        if (linearLayout2 == null || hwColumnLinearLayout == null || hwImageView == null || linearLayout == null) {
            ElneDorLog.logError(TAG, "layout is null");
            return;
        }
        int width = linearLayout2.getWidth();
        int width2 = hwColumnLinearLayout.getWidth();
        int width3 = hwImageView.getWidth();
        int safeAreaInset = getSafeAreaInset();
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
        int i = (width2 / 2) - width3;
        linearParams.leftMargin = i;
        linearParams.width = ((width - safeAreaInset) / 2) - i;
        linearLayout.setLayoutParams(linearParams);
    }

    // Swaps the pager's internal scroller for one with a fixed scroll duration.
    private void setupScroller() {
        // On any reflection failure the error is logged and the pager keeps its own scroller.
        try {
            Field declaredField = ViewPager.class.getDeclaredField("mScroller");
            declaredField.setAccessible(true);
            FixedSpeedScroller fixedSpeedScroller = new FixedSpeedScroller(this.viewPager.getContext(), 1500);
            declaredField.set(this.viewPager, fixedSpeedScroller);
        } catch (NoSuchFieldException e) {
            ElneDorLog.logError(TAG, "setupScroller NoSuchFieldException:" + e.getLocalizedMessage());
        } catch (IllegalAccessException e2) {
            ElneDorLog.logError(TAG, "setupScroller IllegalAccessException:" + e2.getLocalizedMessage());
        } catch (RuntimeException e3) {
            ElneDorLog.logError(TAG, "setupScroller RuntimeException:" + e3.getLocalizedMessage());
        }
    }

    /**
     * Stores the adapter in the field as well as returning it. The adapter reads rtlLayout here,
     * so onStart must set that flag first. The page count of 2 matches the two image sets and the
     * loop in stopAnimLoop.
     */
    protected HelpPagerAdapter createAdapter() {
        HelpPagerAdapter.PagerConfig pagerConfig = new HelpPagerAdapter.PagerConfig(2, imageSets, durationSets, helpTitles);
        HelpPagerAdapter horizonAdapter = new HelpPagerAdapter(this, pagerConfig, this.rtlLayout);
        this.adapter = horizonAdapter;
        return horizonAdapter;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ElneDorLog.logInfo(TAG, "help onDestroy");
        // Releases every animator the adapter still holds.
        this.adapter.clearAllFrames();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem != null && menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ElneDorLog.logInfo(TAG, "help onPause");
        stopAnimLoop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ElneDorLog.logInfo(TAG, "help onResume");
        // Runs after onStart, which has already built the pager and the adapter this call uses.
        startIntroAnim();
    }

    @Override
    public void onStart() {
        // The whole screen, including a new adapter, is built here rather than in onCreate, so it
        // is rebuilt each time the activity starts again.
        super.onStart();
        UiUtil.adaptNotchWindow(this, getWindow(), true);
        UiUtil.applyDecorInsets(this);
        ElneDorLog.detailLog(TAG, "use default layout");
        // The landscape layout is used only on a landscape screen that is not near-square, not in
        // PC cast mode and not a tablet. The adapter applies the same test to choose each page's
        // layout.
        boolean z = false;
        if (!ShareUiUtils.isNearSquareScreen(getApplicationContext(), this) && !ShareUiUtils.isPcCastModeActive() && UiUtil.isLandscape(this) && !ShareUiUtils.isTablet(getApplicationContext())) {
            z = true;
        }
        this.landLayout = z;
        if (z) {
            setContentView(R.layout.layout_settings_help_faq_land);
        } else {
            setContentView(R.layout.layout_settings_help_faq);
        }
        // Layout direction 1 is right-to-left. The flag must be set before createAdapter below.
        if (getResources().getConfiguration().getLayoutDirection() == 1) {
            this.rtlLayout = true;
        }
        HwToolbar hwToolbar = (HwToolbar) findViewById(R.id.hntoolbar);
        this.toolbar = hwToolbar;
        if (hwToolbar == null) {
            ElneDorLog.logError(TAG, " Layout HwToolbar is null");
            return;
        }
        // If the toolbar theme cannot be applied, the rest of the screen setup is skipped.
        if (!UiUtil.applyToolbarTheme(this, hwToolbar)) {
            return;
        }
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.help_title);
        }
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.layout_content);
        this.contentLayout = linearLayout;
        setRingArea(linearLayout);
        this.viewPager = (HwViewPager) findViewById(R.id.view_pager);
        final LinearLayout linearLayout2 = (LinearLayout) findViewById(R.id.dot_groups);
        if (this.landLayout) {
            // Posted so that adjustLayoutWidth runs after the views are laid out and report real
            // widths.
            linearLayout2.post(() -> HelpActivity.this.adjustLayoutWidth(linearLayout2));
        }
        createAdapter();
        this.viewPager.setAdapter(this.adapter);
        setupScroller();
        this.viewPager.addOnPageChangeListener(new PageChangeListener());
        this.viewPager.setCurrentItem(0);
        // A limit of 1 keeps both of the two pages alive, so getAnimator can return an animator
        // for each.
        this.viewPager.setOffscreenPageLimit(1);
        HwDotsPageIndicator hwDotsPageIndicator = (HwDotsPageIndicator) findViewById(R.id.help_dots_indicator);
        this.dotsIndicator = hwDotsPageIndicator;
        if (hwDotsPageIndicator == null) {
            ElneDorLog.logError(TAG, " mHwDotsPageIndicator is null");
        } else {
            hwDotsPageIndicator.setViewPager(this.viewPager);
            DataReport.reportMsg(23);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        ElneDorLog.logInfo(TAG, "help onStop");
        this.stopRequested = false;
        this.resumeRequested = false;
    }

    /**
     * Clears animStopped, drops any pending advance and queues one after the delay for the current
     * page. With currentPage 0 that delay is 8000 left-to-right and 19000 right-to-left.
     */
    protected void startAnimLoop() {
        ElneDorLog.logInfo(TAG, "start anim loop");
        this.animStopped = false;
        this.handler.removeMessages(1000);
        if (this.rtlLayout) {
            this.handler.sendEmptyMessageDelayed(1000, this.pageDelays[(this.pageDelays.length - 1) - this.currentPage]);
        } else {
            this.handler.sendEmptyMessageDelayed(1000, this.pageDelays[this.currentPage]);
        }
    }

    /**
     * Cancels the pending advance, blocks later ones and stops the animators of both pages,
     * skipping a page that has not been built.
     */
    protected void stopAnimLoop() {
        ElneDorLog.logInfo(TAG, "stop anim loop");
        this.handler.removeMessages(1000);
        this.animStopped = true;
        for (int i = 0; i < 2; i++) {
            FrameAnimator animator = this.adapter.getAnimator(i);
            if (animator != null) {
                animator.stop();
            }
        }
    }

    private class AutoPageHandler extends Handler {
        private AutoPageHandler() {
        }

        @Override
        public void handleMessage(Message message) {
            // Ignores other codes and any message left over after the loop was stopped.
            if (message.what != 1000 || HelpActivity.this.animStopped) {
                return;
            }
            int currentItem = HelpActivity.this.viewPager.getCurrentItem();
            // With two pages this alternates: 0 goes to 1, and 1 or above wraps to 0.
            int i = currentItem >= 1 ? 0 : currentItem + 1;
            ElneDorLog.detailLog(HelpActivity.TAG, "MSG_NEXT_PAGE handled, nextItem = ", i);
            HelpActivity.this.viewPager.setCurrentItem(i, true);
            // Drops any duplicate pending message, so that only one advance is queued at a time.
            HelpActivity.this.handler.removeMessages(1000);
            if (HelpActivity.this.rtlLayout) {
                // The delay comes from currentPage and is mirrored for right-to-left, as in
                // startAnimLoop.
                HelpActivity.this.handler.sendEmptyMessageDelayed(1000, HelpActivity.this.pageDelays[(HelpActivity.this.pageDelays.length - 1) - HelpActivity.this.currentPage]);
            } else {
                HelpActivity.this.handler.sendEmptyMessageDelayed(1000, HelpActivity.this.pageDelays[HelpActivity.this.currentPage]);
            }
        }
    }

    public class PageChangeListener implements HwViewPager.OnPageChangeListener {
        public PageChangeListener() {
        }

        @Override
        public void onPageScrolled(int i, float f, int i2) {
        }

        @Override
        public void onPageScrollStateChanged(int i) {
            // A scroll state of 1 ends the automatic advance until the next startAnimLoop, which
            // runs on resume.
            if (i == 1 && HelpActivity.this.handler != null) {
                HelpActivity.this.animStopped = true;
                HelpActivity.this.handler.removeMessages(1000);
            }
        }

        @Override
        public void onPageSelected(int i) {
            ElneDorLog.detailLog(HelpActivity.TAG, "onPageSelected, position = ", i);
            HelpActivity.this.currentPage = i;
            // Index of the other of the two pages: 1 for 0 and 0 for 1.
            int i2 = i > 0 ? i - 1 : 1;
            FrameAnimator frameAnimator = HelpActivity.this.adapter.getAnimator(i2);
            FrameAnimator frameAnimator2 = HelpActivity.this.adapter.getAnimator(i);
            // Restarts the new page's animator from its beginning and stops the one being left, so
            // one animation runs at a time.
            if (frameAnimator2 != null) {
                frameAnimator2.stop();
                frameAnimator2.start();
            }
            if (frameAnimator != null) {
                frameAnimator.stop();
            }
        }
    }
}
