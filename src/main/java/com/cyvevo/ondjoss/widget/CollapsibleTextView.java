/*
 * Draws centred text and, when it runs past a set number of lines, shows a cut-down copy that ends
 * in an ellipsis and a coloured, localized see-all label. setText runs emoji replacement and asks
 * for layout. onMeasure rebuilds the StaticLayout only when the text, the screen height or the
 * text size has changed since the last build, then reports the layout height plus padding. onDraw
 * paints the stored layout inside that same padding, and isTruncated tells callers whether the
 * last build cut the text.
 */
package com.cyvevo.ondjoss.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.emoji.EmojiFormatter;

import app.util.ColorUtils;
import app.util.ThemeColors;
import app.util.Utils;

public class CollapsibleTextView extends View {
    private final TextPaint textPaint;
    private StaticLayout layout;
    /**
     * The text the current layout was built from. onMeasure compares it with text to decide
     * whether to rebuild, and setting it to null forces the next pass to rebuild.
     */
    private CharSequence sourceText;
    private CharSequence text;
    private int maxLines;
    /**
     * Screen height and text size at the last build; if either changes, the next onMeasure
     * rebuilds even when the text is the same.
     */
    private int cachedScreenHeight;
    private float cachedTextSize;
    /**
     * Non-null only when the last build cut the text; isTruncated reads this.
     */
    private CharSequence truncatedText;

    public CollapsibleTextView(Context context) {
        super(context);
        this.textPaint = new TextPaint(ThemeColors.textPaint);
    }

    public boolean isTruncated() {
        return null != truncatedText;
    }

    public CharSequence getText() {
        return text;
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(null == layout) return;
        canvas.save();
        // 16dp on each side matches the 32dp taken from the line width in onMeasure, and 12dp top
        // and bottom matches the 24dp added to the measured height.
        canvas.translate(Utils.dpToPxRounded(16.0F), Utils.dpToPxRounded(12.0F));
        layout.draw(canvas);
        canvas.restore();
    }

    @SuppressLint("DrawAllocation") @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With null text the old layout is kept as it is; only setText with blank input drops it.
        if(null != text && (!Utils.equalsNullSafe(sourceText, text)
                || cachedScreenHeight != Utils.screenSize.y
                || textPaint.getTextSize() != cachedTextSize)) {
            cachedScreenHeight = Utils.screenSize.y;
            cachedTextSize = textPaint.getTextSize();
            // The wrap width comes from the screen width, not from the width spec, so the view
            // assumes it spans the full screen.
            final int lineWidth = Utils.screenSize.x - Utils.dpToPxRounded(32.0F);
            // Assigning sourceText here records what was built, so the next pass sees no change
            // and skips the rebuild.
            this.layout = new StaticLayout(
                    sourceText = text, textPaint, lineWidth, Layout.Alignment.ALIGN_CENTER,
                    1.0f, 0, false);
            truncatedText = null;
            if(layout.getLineCount() > maxLines) {
                final float insertionPoint = layout.getLineLeft(maxLines - 1);
                // For a centred last line narrower than the width, the offset is taken at its left
                // edge; for a full-width line (left 0), at its right end. Three characters are
                // then dropped, e.g. offset 120 becomes 117, and the kept text is characters 0 to
                // 116.
                final int lastCharIndex =
                        (insertionPoint != 0
                                ? layout.getOffsetForHorizontal(maxLines - 1, insertionPoint)
                                : layout.getOffsetForHorizontal(maxLines - 1,
                                        layout.getLineWidth(maxLines - 1)))
                                - 3;
                final String label = " "+AppShell.getLocalizedString(R.string.see_all);
                final SpannableStringBuilder truncate = new SpannableStringBuilder(
                        text.subSequence(0, Math.max(0, lastCharIndex)));
                truncate.append("…");
                final int initialTruncatedLength = truncate.length();
                truncate.append(label);
                // Colour the label, skipping its leading space
                truncate.setSpan(new ForegroundColorSpan(
                        ColorUtils.getResolvedColor(R.color.light_blue_300)),
                        initialTruncatedLength + 1, truncate.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The shortened text is laid out again with the same width and alignment; this
                // second layout is the one that gets drawn and measured.
                layout = new StaticLayout(
                        truncate, this.textPaint, lineWidth, Layout.Alignment.ALIGN_CENTER,
                        1.0f, 0, false);
                truncatedText = truncate;
            }
        }
        // Width is taken straight from the spec; height is the layout height plus 24dp, or 0 when
        // there is no layout.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                (null != layout ? layout.getHeight() + Utils.dpToPxRounded(24.0F) : 0));
    }

    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
        // Clearing sourceText forces a rebuild with the new line limit even if the text is
        // unchanged.
        sourceText = null;
        requestLayout();
    }

    public void setText(CharSequence newText) {
        // Blank input drops the layout so the view measures 0 tall. Non-null blank text still goes
        // through the formatter below.
        if (Utils.isBlank(newText)) {
            layout = null;
            sourceText = null;
        }
        this.text = (null != newText
                ? EmojiFormatter.replaceEmoji(newText, textPaint.getFontMetricsInt(),
                        (int) textPaint.getTextSize(), false)
                : null);
        requestLayout();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        // Colour affects only drawing, so a redraw is enough.
        invalidate();
    }

    public void setTextSize(float textSize) {
        textPaint.setTextSize(textSize);
        // The new size differs from cachedTextSize, which makes onMeasure rebuild.
        requestLayout();
    }
}
