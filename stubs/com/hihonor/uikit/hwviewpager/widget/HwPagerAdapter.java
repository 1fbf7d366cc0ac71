package com.hihonor.uikit.hwviewpager.widget;

import androidx.viewpager.widget.PagerAdapter;

/**
 * Stand-in for the vendor UI kit's HwPagerAdapter (com.hihonor.uikit.hwviewpager.widget): androidx's
 * PagerAdapter (getCount, isViewFromObject, instantiateItem, destroyItem, registerDataSetObserver).
 */
public abstract class HwPagerAdapter extends PagerAdapter {
}
