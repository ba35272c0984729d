/*
 * Gives empty versions of all three ViewPager page-change callbacks, so subclasses override only
 * the ones they need.
 */
package com.cyvevo.ondjoss.components;

import androidx.viewpager.widget.ViewPager;

public abstract class PageChangeAdapter implements ViewPager.OnPageChangeListener {
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
