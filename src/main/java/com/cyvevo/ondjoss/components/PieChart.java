package com.cyvevo.ondjoss.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import app.util.Utils;

/**
 * A pie of labelled slices sized by their values. Touching a slice lights it up (by the highlight
 * strength) and shows its label and share in the middle.
 */
public class PieChart extends View {

    static class Slice {
        final String label;
        final long value;
        final int color;
        float startAngle;
        float sweepAngle;

        Slice(String label, long value, int color) {
            this.label = label;
            this.value = value;
            this.color = color;
        }
    }

    private final ArrayList<Slice> slices = new ArrayList<>();
    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float highlightStrength = 1f;
    private boolean showText;
    private int selected = -1;

    public PieChart(Context context) {
        super(context);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(Utils.dpToPxRounded(12));
    }

    public void setHighlightStrength(float strength) {
        highlightStrength = strength;
        invalidate();
    }

    public void setShowText(boolean show) {
        showText = show;
        invalidate();
    }

    /** Adds a slice; slices with no positive value take no room. */
    public void addSlice(String label, long value, int color) {
        slices.add(new Slice(label, Math.max(0, value), color));
        layoutSlices();
        invalidate();
    }

    public int getSliceCount() {
        return slices.size();
    }

    private void layoutSlices() {
        long total = 0;
        for (Slice slice : slices) {
            total += slice.value;
        }
        float angle = -90f;
        for (Slice slice : slices) {
            slice.startAngle = angle;
            slice.sweepAngle = total == 0 ? 0f : 360f * slice.value / total;
            angle += slice.sweepAngle;
        }
    }

    /** The slice under a point, or -1. */
    int sliceAt(float x, float y) {
        float cx = bounds.centerX();
        float cy = bounds.centerY();
        float dx = x - cx;
        float dy = y - cy;
        if (dx * dx + dy * dy > (bounds.width() / 2) * (bounds.width() / 2)) {
            return -1;
        }
        float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
        for (int i = 0; i < slices.size(); i++) {
            Slice slice = slices.get(i);
            float from = slice.startAngle;
            float a = angle;
            while (a < from) {
                a += 360f;
            }
            if (a - from < slice.sweepAngle) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            int index = sliceAt(event.getX(), event.getY());
            if (index != selected) {
                selected = index;
                invalidate();
            }
            return true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            selected = -1;
            invalidate();
            return true;
        }
        return super.onTouchEvent(event);
    }

    private int highlight(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = Math.min(1f, hsv[2] * highlightStrength);
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        bounds.set(left, top, left + size, top + size);
        for (int i = 0; i < slices.size(); i++) {
            Slice slice = slices.get(i);
            slicePaint.setColor(i == selected ? highlight(slice.color) : slice.color);
            canvas.drawArc(bounds, slice.startAngle, slice.sweepAngle, true, slicePaint);
        }
        if (showText && selected >= 0 && selected < slices.size()) {
            Slice slice = slices.get(selected);
            int percent = Math.round(slice.sweepAngle * 100f / 360f);
            canvas.drawText(slice.label + " " + percent + "%", bounds.centerX(), bounds.centerY(), textPaint);
        }
    }
}
