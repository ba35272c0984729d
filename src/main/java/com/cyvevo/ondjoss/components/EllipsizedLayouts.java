/*
 * Builds StaticLayout objects whose text is capped to a number of lines. createLayout and create
 * both end in createClipped with high-quality breaking. For a cap that is not positive,
 * createClipped lays out the whole text. For one line it ellipsizes at the end. Otherwise it
 * builds a multi-line layout and, if an ellipsize mode is given and the layout overran the cap,
 * cuts the text near the end of the last allowed line, appends an ellipsis and lays it out again.
 * Exceptions on the capped paths print a stack trace and yield null.
 */
package com.cyvevo.ondjoss.components;

import android.os.Build;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

public class EllipsizedLayouts {

    /**
     * Same as createClipped with high-quality line breaking turned on.
     */
    public static StaticLayout createLayout(CharSequence text, TextPaint textPaint, int wrapTextWidth, Layout.Alignment align, float lineSpacingMultiplier, float lineSpacingExtra, boolean includeAdditionalSpace, TextUtils.TruncateAt ellipsize, int ellipsizedWidth, int maxLinesCount) {
        return createClipped(text, textPaint, wrapTextWidth, align, lineSpacingMultiplier, lineSpacingExtra, includeAdditionalSpace, ellipsize, ellipsizedWidth, maxLinesCount, true);
    }

    /**
     * Delegates to createLayout with the same arguments, so both return identical layouts.
     */
    public static StaticLayout create(CharSequence text, TextPaint textPaint, int wrapTextWidth, Layout.Alignment align, float lineSpacingMultiplier, float lineSpacingExtra, boolean includeAdditionalSpace, TextUtils.TruncateAt ellipsize, int ellipsizedWidth, int maxLinesCount) {
        return createLayout(text, textPaint, wrapTextWidth, align, lineSpacingMultiplier, lineSpacingExtra, includeAdditionalSpace, ellipsize, ellipsizedWidth, maxLinesCount);
    }

    public static StaticLayout createClipped(CharSequence text, TextPaint textPaint, int wrapTextWidth, Layout.Alignment align, float lineSpacingMultiplier, float lineSpacingExtra, boolean includeAdditionalSpace, TextUtils.TruncateAt ellipsize, int ellipsizedWidth, int maxLinesCount, boolean balancedBreaks) {
        // A cap of zero or less means no limit and no ellipsis. This return sits outside the try
        // block, so its exceptions reach the caller instead of becoming null.
        if (maxLinesCount <= 0)
            return new StaticLayout(text, 0, text.length(), textPaint, wrapTextWidth, align, lineSpacingMultiplier, lineSpacingExtra, includeAdditionalSpace);

        try {
            if (maxLinesCount == 1) {
                // Neither the ellipsize argument nor balancedBreaks is used here. The text is
                // always cut at the end to fit ellipsizedWidth, then laid out at wrapTextWidth.
                CharSequence ellipsizedOneLine = TextUtils.ellipsize(text, textPaint, ellipsizedWidth, TextUtils.TruncateAt.END);
                return new StaticLayout(ellipsizedOneLine, 0, ellipsizedOneLine.length(), textPaint, wrapTextWidth, align, lineSpacingMultiplier, lineSpacingExtra, includeAdditionalSpace);
            }

            StaticLayout layout;

            int targetSdk = Build.VERSION.SDK_INT;
            // StaticLayout.Builder exists from API 23, and its setLineSpacing takes the extra
            // spacing before the multiplier. Older versions use the constructor, which takes no
            // ellipsize or break settings.
            if (targetSdk >= Build.VERSION_CODES.M) {
                StaticLayout.Builder builder = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, wrapTextWidth)
                        .setAlignment(align)
                        .setLineSpacing(lineSpacingExtra, lineSpacingMultiplier)
                        .setIncludePad(includeAdditionalSpace)
                        .setEllipsize(ellipsize)
                        .setEllipsizedWidth(ellipsizedWidth)
                        .setBreakStrategy(balancedBreaks ? Layout.BREAK_STRATEGY_HIGH_QUALITY : Layout.BREAK_STRATEGY_SIMPLE)
                        .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);

                layout = builder.build();
            } else {
                layout = new StaticLayout(text, textPaint, wrapTextWidth, align, lineSpacingMultiplier, lineSpacingExtra, includeAdditionalSpace);
            }

            if (ellipsize != null) {
                StaticLayout last = layout;
                int linesCount = last.getLineCount();

                // The builder gets no line limit, so overflow is found by counting lines. With
                // ellipsize null, the full layout is returned even past maxLinesCount.
                if (linesCount > maxLinesCount) {
                    int lastLineNumber = maxLinesCount - 1;

                    float lineLeft = last.getLineLeft(lastLineNumber);
                    float horizontal = lineLeft == 0f ? layout.getLineWidth(lastLineNumber) : lineLeft;
                    int lastCharIdx = Math.max(0, layout.getOffsetForHorizontal(lastLineNumber, horizontal) - 3);

                    CharSequence ellipsizedText = text.subSequence(0, lastCharIdx);

                    SpannableStringBuilder builder = new SpannableStringBuilder(ellipsizedText);
                    builder.append("\u2026");

                    if (targetSdk >= Build.VERSION_CODES.M) {
                        // The shortened text is laid out again with the same settings but no
                        // ellipsize, so the appended ellipsis is the only truncation mark.
                        StaticLayout.Builder multiLineBuilder = StaticLayout.Builder.obtain(builder, 0, builder.length(), textPaint, wrapTextWidth)
                                .setAlignment(align)
                                .setLineSpacing(lineSpacingExtra, lineSpacingMultiplier)
                                .setIncludePad(includeAdditionalSpace)
                                .setEllipsize(null)
                                .setEllipsizedWidth(ellipsizedWidth)
                                .setBreakStrategy(balancedBreaks ? Layout.BREAK_STRATEGY_HIGH_QUALITY : Layout.BREAK_STRATEGY_SIMPLE)
                                .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
                        layout = multiLineBuilder.build();
                    } else {
                        layout = new StaticLayout(builder, textPaint, wrapTextWidth, align, lineSpacingMultiplier, lineSpacingExtra, includeAdditionalSpace);
                    }
                }
            }

            return layout;
        } catch (Exception e) {
            // Callers of the capped paths must handle a null layout.
            e.printStackTrace();
            return null;
        }
    }

}
