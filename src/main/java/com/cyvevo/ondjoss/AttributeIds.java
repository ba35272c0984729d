package com.cyvevo.ondjoss;

/**
 * Attribute sets read by the project's custom views, in the index order their constructors read.
 */
public final class AttributeIds {

    /** border colour, border overlay, border width, fill colour. */
    public static final int[] circleImageViewAttrs = R.styleable.CircleImageView;

    /** ellipsize by lines. */
    public static final int[] smileyTextViewAttrs = R.styleable.SmileyTextView;

    private AttributeIds() {
    }
}
