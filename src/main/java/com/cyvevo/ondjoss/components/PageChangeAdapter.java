package com.cyvevo.ondjoss.components;

import androidx.viewpager.widget.ViewPager;

/**
 * No-op bodies, so subclasses override only the callbacks they need.
 */
public abstract class PageChangeAdapter implements ViewPager.OnPageChangeListener {
    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    @Override
    public void onPageSelected(int i) {

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }
}
