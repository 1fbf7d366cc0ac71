/*
 * Tests that the dots indicator from the settings pager layout tracks an HwViewPager. setUp
 * inflates the layout, gives the pager an adapter whose count comes from the pages field, attaches
 * the indicator and runs a few frames. Tests read dot positions from the DotsBallView child by
 * tag: the page index as text, or TAG_CURRENT for the selected dot. They check that position after
 * a page change, mid-drag and after the page count grows.
 */
package com.hihonor.uikit.hwdotspageindicator.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hihonor.uikit.hwviewpager.widget.HwPagerAdapter;
import com.hihonor.uikit.hwviewpager.widget.HwViewPager;

import com.hihonor.android.instantshare.R;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HwDotsPageIndicatorTest {
    private HwViewPager pager;
    private HwDotsPageIndicator indicator;
    /**
     * Read by getCount on every call, so changing it and notifying the adapter changes the page
     * count without a new adapter.
     */
    private int pages = 4;

    @Before
    public void setUp() {
        Host.system();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The pager screen of the settings (HnShareViewPagerPreference) from the app's own layout.
        View screen = LayoutInflater.from(activity).inflate(R.layout.layout_settings_view_pager, null);
        pager = screen.findViewById(R.id.viewpager);
        indicator = screen.findViewById(R.id.guide_dots_indicator);
        pager.setAdapter(new HwPagerAdapter() {
            @Override
            public int getCount() {
                return pages;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        activity.setContentView(screen);
        indicator.setViewPager(pager);
        Host.run(100); // the pager and the dots are laid out at the next frames
    }

    private DotsBallView balls() {
        // The tests take the indicator's first child to be the DotsBallView that holds the dots.
        return (DotsBallView) indicator.getChildAt(0);
    }

    @Test
    public void selectedDotFollowsThePager() {
        assertEquals(balls().getDotX("0"), balls().getDotX(DotsPageIndicator.TAG_CURRENT), 0.01f);
        pager.setCurrentItem(2, false);
        Host.run(100); // the pager and the dots are laid out at the next frames
        assertEquals(2, indicator.currentPage);
        assertEquals(balls().getDotX("2"), balls().getDotX(DotsPageIndicator.TAG_CURRENT), 0.01f);
    }

    @Test
    public void dragMovesSelectedDotPartWay() {
        // Position 1 with offset 0.5 is halfway from page 1 to page 2, so the current dot must sit
        // at the mean of dots 1 and 2; with those at x 40 and 60 it would be at 50. No frame is
        // run, so the move has to happen within the call.
        indicator.onPageScrolled(1, 0.5f, 0);
        float between = (balls().getDotX("1") + balls().getDotX("2")) / 2;
        assertEquals(between, balls().getDotX(DotsPageIndicator.TAG_CURRENT), 0.01f);
    }

    @Test
    public void newPageCountRedrawsDots() {
        pages = 6;
        pager.getAdapter().notifyDataSetChanged();
        Host.run(100); // the pager and the dots are laid out at the next frames
        // Both sides are boxed as Float, and a boxed NaN equals NaN, so this fails exactly when
        // dot 5 reports NaN for its x.
        assertNotEquals(Float.NaN, balls().getDotX("5"));
        assertEquals(6, indicator.pageCount);
    }
}
