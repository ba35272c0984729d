/*
 * Single-line time strip for a seek bar. While dragging, it draws one accent-coloured time at a
 * position proportional to the drag fraction; otherwise it draws the current time at the left edge
 * and the end time at the right. The setters store text and flags and invalidate, and onDraw picks
 * the mode from showDragTime and which strings are set.
 */
package com.cyvevo.ondjoss.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.View;

import app.util.Fonts;
import app.util.ThemeColors;
import app.util.Utils;

public class DragTimeView extends View {
    /**
     * Pixel width of "00:00" in this font, used to right-align the end time and to keep the drag
     * time inside the view.
     */
    private final int timeWidth;
    private String dragTime;
    private String progressTime, endTime;
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textBounds = new Rect();
    private boolean showDragTime;
    private float dragProgress;
    private final Paint.FontMetrics fontMetrics;

    public DragTimeView(Context context) {
        super(context);
        textPaint.setTypeface(Fonts.getTypeface());
        textPaint.setTextSize(Utils.dpToPxRounded(12.0f));
        // The bounds of all digits and the colon give the vertical extent that onDraw uses to
        // centre the digits on the baseline.
        textPaint.getTextBounds("1234567890:", 0, 11, textBounds);
        timeWidth = (int) textPaint.measureText("00:00");
        fontMetrics = textPaint.getFontMetrics();
    }

    public void setDragTime(String text, float percent) {
        dragTime = text;
        dragProgress = percent;
        invalidate();
    }

    public void setTimes(String progress, String end) {
        progressTime = progress;
        endTime = end;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getMeasuredWidth();
        float y = getHeight() / 2f + textBounds.height() / 2f - textBounds.bottom;
        if (showDragTime && dragTime != null) {
            // For example, width 300 and fraction 0.95 give x 285; with a timeWidth of 30 that
            // overflows, so x is pulled back to 270.
            float x = (width * dragProgress);
            if (x + timeWidth > width) {
                x = width - timeWidth;
            }
            textPaint.setColor(ThemeColors.accent);
            canvas.drawText(dragTime, x, y, textPaint);
        } else if (progressTime != null) {
            textPaint.setColor(Color.WHITE);
            canvas.drawText(progressTime, 0, y, textPaint);
            canvas.drawText(endTime, width - timeWidth, y, textPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ascent is negative, so this is the full line height; the incoming height spec is
        // ignored.
        float height = fontMetrics.descent - fontMetrics.ascent;
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int) height);
    }

    public void setProgressTime(String progressTime) {
        this.progressTime = progressTime;
        invalidate();
    }

    public void setShowDragTime(boolean showDragTime) {
        this.showDragTime = showDragTime;
        invalidate();
    }
}
