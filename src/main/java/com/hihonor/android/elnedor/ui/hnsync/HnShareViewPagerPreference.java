/*
 * Preference that shows two guide pages in an HwViewPager with a dots indicator and advances them
 * on its own. onCreateView inflates the pager and its pages, reversing their order for
 * right-to-left layouts. onBindView starts message 1002, which onMessage handles by moving to the
 * next page and rescheduling it every 3000 ms. Auto-advance is held off when accessibility is on
 * at view creation or once the user scrolls the pager, both recorded in isAccessibilityEnabled.
 * pager and pages are set in onCreateView and used by the message handler.
 */
package com.hihonor.android.elnedor.ui.hnsync;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.LinearLayout;

import com.hihonor.android.elnedor.common.ElneDorConstants;
import com.hihonor.android.elnedor.common.WeakHandler;
import com.hihonor.android.instantshare.R;
import com.hihonor.uikit.hwdotspageindicator.widget.HwDotsPageIndicator;
import com.hihonor.uikit.hwviewpager.widget.HwViewPager;
import com.hihonor.uikit.phone.hwimageview.widget.HwImageView;
import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.elnedor.utils.ElneDorLog;

public class HnShareViewPagerPreference extends Preference implements WeakHandler.MessageCallback {
    private List<View> pages;

    private HwViewPager.OnPageChangeListener pageListener = new PageChangeListener();
    private HwViewPager pager;
    private HwDotsPageIndicator pageIndicator;
    private boolean isRtl = false;
    /**
     * Also set to true by a user scroll, not only when accessibility is on; once true, the timer
     * is never rescheduled.
     */
    private boolean isAccessibilityEnabled = false;

    /**
     * Created in the constructor before the null-context check, so it exists even when that check
     * returns early; its messages arrive in onMessage.
     */
    private Handler pageHandler;

    public HnShareViewPagerPreference(Context context) {
        this(context, null, 0);
    }

    public HnShareViewPagerPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HnShareViewPagerPreference(Context context, AttributeSet attrs,
                                      int defStyle) {
        super(context, attrs, defStyle);
        pageHandler = new WeakHandler(this);
        if (context == null) {
            ElneDorLog.logError("ViewPagerPreference",
                    " HnShareViewPagerPreference: context is null");
            return;
        }
        int dir = context.getResources().getConfiguration().getLayoutDirection();
        if (dir == View.LAYOUT_DIRECTION_RTL) {
            isRtl = true;
        }
    }

    /**
     * mode is true only for the first page, and with newHonorPrintEnabled it swaps that page's
     * image and description. In landscape, the image container is sized through
     * applyPreviewLayoutCapped with a 2/3 ratio and half the screen height as the cap; in
     * portrait, setPreviewLayout is used.
     */
    private void setupPage(View view, boolean mode) {
        HwImageView imageView = view.findViewById(R.id.page_image);
        if (mode && ElneDorConstants.newHonorPrintEnabled) {
            imageView.setImageResource(R.drawable.honorshare_setting_01_new);
            HwTextView pageDes = view.findViewById(R.id.guide_page_description);
            String descriptionStr =
                    getContext().getResources().getString(R.string.settings_only_share_tip);
            pageDes.setText(descriptionStr);
        }
        if (isRtl) {
            // Mirrors the image horizontally in right-to-left layouts.
            imageView.setScaleX(-1.0f);
        }
        LinearLayout framelayout = view.findViewById(R.id.page_image_container);
        if (UiUtil.isLandscape(getContext())) {
            UiUtil.applyPreviewLayoutCapped(view, framelayout, imageView, 2.0f / 3.0f,
                    UiUtil.getScreenHeight(getContext()) / 2);
        } else {
            UiUtil.setPreviewLayout(getContext(), view, framelayout, imageView);
        }
    }

    private void showNextPage() {
        // Wraps around with modulo: with two pages, index 1 goes to (1 + 1) % 2 = 0.
        pager.setCurrentItem((pager.getCurrentItem() + 1) % pages.size());
    }

    private class PageChangeListener implements HwViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // On scroll state 1 with an advance pending, the pending message is dropped and the
            // flag is set, so onMessage and onBindView schedule no more.
            if (state == 1 && pageHandler.hasMessages(1002)) {
                ElneDorLog.debugLog("ViewPagerPreference", "remove msg MSG_CHANGE_PAGE");
                pageHandler.removeMessages(1002);
                isAccessibilityEnabled = true;
            }
        }

        @Override
        public void onPageSelected(int position) {
        }
    }

    @Override
    public void onMessage(Message msg) {
        // 1002 is the repeating advance; 1001 is a single advance that onBindView sends for
        // right-to-left layouts.
        if (msg.what == 1002) {
            showNextPage();
            if (!isAccessibilityEnabled) {
                pageHandler.sendEmptyMessageDelayed(1002, 3000);
            }
        } else if (msg.what == 1001) {
            showNextPage();
        } else {
            ElneDorLog.logError("ViewPagerPreference", "handleMessage, msg:" + msg.what);
        }
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        // Starts the timer only if none is pending and auto-advance is allowed, so repeated binds
        // do not stack messages. For right-to-left layouts the list is [view2, view1], so message
        // 1001 steps from index 0 to 1 and the first defined page shows first.
        if (!pageHandler.hasMessages(1002) && !isAccessibilityEnabled) {
            if (isRtl) {
                pageHandler.sendEmptyMessage(1001);
            }
            pageHandler.sendEmptyMessageDelayed(1002, 3000);
        }
    }

    @Override
    public View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);
        ElneDorLog.debugLog("ViewPagerPreference", "PreferenceViewPager onCreateView");
        // Accessibility is sampled on each view creation; if it is on, onBindView never starts the
        // timer.
        Object obj = getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (obj instanceof AccessibilityManager
                && ((AccessibilityManager)obj).isEnabled()) {
            isAccessibilityEnabled = true;
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View viewPagerPreference = inflater.inflate(R.layout.layout_settings_view_pager, null);
        pager = viewPagerPreference.findViewById(R.id.viewpager);
        pager.setFocusable(true);
        View view1 = inflater.inflate(R.layout.layout_settings_view_pager_page1, pager, false);
        View view2 = inflater.inflate(R.layout.layout_settings_view_pager_page2, pager, false);
        setupPage(view1, true);
        setupPage(view2, false);
        pages = new ArrayList<>(2);
        pages.add(view1);
        pages.add(view2);
        if (isRtl) {
            Collections.reverse(pages);
        }
        pager.setAdapter(new UiUtil.ViewPageAdapter(pages));
        pager.addOnPageChangeListener(pageListener);
        // A limit of 2 keeps both pages built while the pager cycles between them.
        pager.setOffscreenPageLimit(2);
        pager.setIsDependOnChildrenHeight(true);
        pageIndicator =
                viewPagerPreference.findViewById(R.id.guide_dots_indicator);
        pageIndicator.setViewPager(pager);
        return viewPagerPreference;
    }
}
