package com.cyvevo.ondjoss.components.ttv;

import android.graphics.Typeface;
import android.view.View;

import androidx.annotation.ColorRes;

/**
 * What a TapTargetView highlights and how: the target view, its title and description, and the
 * colours (resource ids), alphas, sizes (sp) and typefaces of the overlay.
 */
public class TapTarget {

    final View view;
    final CharSequence title;
    final CharSequence description;
    boolean transparentTarget;
    boolean drawShadow;
    boolean cancelable = true;
    int outerCircleColorRes;
    float outerCircleAlpha = 0.96f;
    int targetCircleColorRes;
    int titleTextColorRes;
    int descriptionTextColorRes;
    float descriptionTextAlpha = 0.54f;
    int titleTextSize = 20;
    int descriptionTextSize = 18;
    Typeface titleTypeface;
    Typeface descriptionTypeface;

    private TapTarget(View view, CharSequence title, CharSequence description) {
        this.view = view;
        this.title = title;
        this.description = description;
    }

    public static TapTarget forView(View view, CharSequence title, CharSequence description) {
        return new TapTarget(view, title, description);
    }

    /**
     * The target circle is cut out of the overlay, so the target view shows through it.
     */
    public TapTarget transparentTarget(boolean transparent) {
        transparentTarget = transparent;
        return this;
    }

    public TapTarget outerCircleColor(@ColorRes int color) {
        outerCircleColorRes = color;
        return this;
    }

    public TapTarget outerCircleAlpha(float alpha) {
        outerCircleAlpha = alpha;
        return this;
    }

    public TapTarget targetCircleColor(@ColorRes int color) {
        targetCircleColorRes = color;
        return this;
    }

    public TapTarget titleTextColor(@ColorRes int color) {
        titleTextColorRes = color;
        return this;
    }

    public TapTarget drawShadow(boolean draw) {
        drawShadow = draw;
        return this;
    }

    /**
     * A cancelable overlay is dismissed by a tap outside the target.
     */
    public TapTarget cancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public TapTarget titleTypeface(Typeface typeface) {
        titleTypeface = typeface;
        return this;
    }

    public TapTarget titleTextSize(int sp) {
        titleTextSize = sp;
        return this;
    }

    public TapTarget descriptionTextSize(int sp) {
        descriptionTextSize = sp;
        return this;
    }

    public TapTarget descriptionTextColor(@ColorRes int color) {
        descriptionTextColorRes = color;
        return this;
    }

    public TapTarget descriptionTextAlpha(float alpha) {
        descriptionTextAlpha = alpha;
        return this;
    }

    public TapTarget descriptionTypeface(Typeface typeface) {
        descriptionTypeface = typeface;
        return this;
    }
}
