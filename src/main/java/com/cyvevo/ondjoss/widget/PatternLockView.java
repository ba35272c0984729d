/*
 * Lets the user draw a pattern over a 3×3 grid of dots and reports it as a string of digits from 1
 * to 9. onSizeChanged builds the nine dots from the view width, and onDraw and findDot read them,
 * so the grid is empty until the view has a size. A touch that goes down on a dot starts a
 * pattern, move events add dots and fill in skipped middle dots, and lifting the finger reports
 * the sequence to the listener and clears it. A cancel clears the pattern without reporting.
 */
package com.cyvevo.ondjoss.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.LinkedList;

import app.util.Utils;

public class PatternLockView extends View {
    /**
     * Order of selection, which is the order of digits in the reported pattern.
     */
    private final LinkedList<PatternLockView.PatternDot> selectedDots = new LinkedList();
    private final Paint dotPaint;
    private final Paint pathPaint;
    private final Paint ringPaint;
    private final PatternLockView.PatternDot[][] grid;
    /**
     * -1 means there is no finger position; onDraw draws the trailing line to the finger only when
     * one is set.
     */
    private float lastX = -1.0F, lastY = -1.0F;
    private PatternLockView.PatternListener delegate;
    /**
     * An inner (non-static) class, so drawSelf can reach the outer paints and selectedDots.
     */
    private class PatternDot {
        private final int column;
        private final int row;
        private final Rect bounds;
        private PatternDot(int column, int row) {
            this.column = column;
            this.row = row;
            this.bounds = new Rect();
        }
        private boolean containsPoint(float x, float y) {
            final float cx = bounds.centerX(), cy = bounds.centerY();
            // The hit area is a square around the centre, with a half-size of a quarter of the
            // cell minus 4dp. A 300px cell, where 4dp is 8px, gives r 67, so a 134px square. Hit
            // squares stay inside their own cell and never overlap.
            final float r = bounds.width()/4f - Utils.dpToPxRounded(4.0F);
            return x >= cx - r && x <= cx + r
                    && y >= cy - r && y <= cy + r;
        }
        private void drawSelf(Canvas canvas) {
            // A 3dp filled dot, plus a ring of a quarter of the cell width around each selected
            // dot.
            canvas.drawCircle(bounds.centerX(), bounds.centerY(), dpToPx(3), dotPaint);
            if(selectedDots.contains(this))
                canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width()/4f, ringPaint);
        }
        private void setBounds(int x, int y, int size) {
            bounds.set(x, y, x + size, y + size);
        }
    }
    public interface PatternListener {
        void onPatternComplete(String pattern);
    }
    public PatternLockView(Context ctx) {
        this(ctx, null);
    }
    @SuppressWarnings("SuspiciousNameCombination")
    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.grid = new PatternLockView.PatternDot[3][3];
        this.dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(0xFFFFFFFF);
        this.ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(dpToPx(1));
        ringPaint.setColor(0xFFFFFFFF);
        this.pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setColor(0xFFFFFFFF);
        pathPaint.setAlpha(180);
        pathPaint.setStrokeWidth(dpToPx(6));
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
    }
    /**
     * Density times dp, without rounding, unlike Utils.dpToPxRounded.
     */
    private float dpToPx(int dp) {
        return getContext().getResources().getDisplayMetrics().density * dp;
    }
    /**
     * Returns the dot whose hit square holds the point, or null for a touch between dots.
     */
    private PatternLockView.PatternDot findDot(float x, float y) {
        for (int col = 0; col < 3; col++) {
            for (int row = 0; row < 3; row++) {
                PatternLockView.PatternDot dot = grid[col][row];
                if(dot.containsPoint(x, y)) return dot;
            }
        }
        return null;
    }
    @Override public boolean hasOverlappingRendering() {
        // Returning false lets the system apply view alpha without an offscreen buffer.
        return false;
    }
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for(int col=0; col<3; col++)
            for(int row=0; row<3; row++)
                grid[col][row].drawSelf(canvas);
        if(selectedDots.size() > 0) {
            // Joins the centres of each consecutive pair of selected dots.
            for(int i=0; i<selectedDots.size()-1; i++) {
                final Rect b1 = selectedDots.get(i).bounds;
                final Rect b2 = selectedDots.get(i+1).bounds;
                canvas.drawLine(b1.centerX(), b1.centerY(), b2.centerX(), b2.centerY(), pathPaint);
            }
            if(lastX != -1 || lastY != -1) {
                final Rect lastBounds = selectedDots.get(selectedDots.size()-1).bounds;
                canvas.drawLine(lastBounds.centerX(), lastBounds.centerY(),
                                lastX, lastY, pathPaint);
            }
        }
    }
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Caps the side at 3×100dp plus 4×16dp, which is 364dp. At density 2 that is 728px, so a
        // 1080px width spec is cut to 728px.
        int sizeHint = (int) (dpToPx(100) * 3 + dpToPx(16) * 4);
        if(width > sizeHint) {
            width = sizeHint;
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(sizeHint,
                    MeasureSpec.getMode(widthMeasureSpec));
        }
        // When the width is still larger than the height, the height spec is used. The same spec
        // is then passed for both axes, so the view is square, e.g. 728 against 600 gives 600×600.
        if(width > height) widthMeasureSpec = heightMeasureSpec;
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only w is used, relying on the square size from onMeasure: a 600px view gives 200px
        // cells.
        int dotSize = w / 3;
        for(int col=0; col<3; col++) {
            for(int row=0; row<3; row++) {
                PatternLockView.PatternDot dot = new PatternLockView.PatternDot(col, row);
                dot.setBounds(col * dotSize, row * dotSize, dotSize);
                grid[col][row] = dot;
            }
        }
    }
    @SuppressLint("ClickableViewAccessibility")
    @Override public boolean onTouchEvent(MotionEvent e) {
        // Multi-finger touches are refused.
        if(e.getPointerCount() > 1)
            return false;
        final float x = e.getX(), y = e.getY();
        if(e.getAction() == MotionEvent.ACTION_DOWN) {
            lastX = x;
            lastY = y;
            // A down away from every dot still records lastX and lastY, but falls through to
            // super. Later moves are then refused while nothing is selected.
            PatternLockView.PatternDot newDot = findDot(x, y);
            if(null != newDot) {
                selectedDots.add(newDot);
                performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP,
                        HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
                invalidate();
                return true;
            }
        }
        else if(e.getAction() == MotionEvent.ACTION_MOVE) {
            if(selectedDots.size() == 0)
                return false;
            final PatternLockView.PatternDot newDot = findDot(x, y);
            if(null != newDot && !selectedDots.contains(newDot)) {
                PatternLockView.PatternDot lastDot = selectedDots.getLast();
                // A distance above 1 means the finger went from one edge column or row to the
                // opposite one, past the middle.
                boolean dotMissedRight = Math.abs(lastDot.column - newDot.column) > 1;
                boolean dotMissedBottom = Math.abs(lastDot.row - newDot.row) > 1;
                // A jump over the middle dot also selects the skipped dot
                if(dotMissedRight || dotMissedBottom) {
                    // A horizontal jump in one row adds that row's middle, a vertical jump in one
                    // column adds that column's middle, and a corner-to-corner jump adds the
                    // centre. For example 1 to 3 yields "123". A move from column 0 row 0 to
                    // column 2 row 1 adds nothing, since the rows differ and the row distance is
                    // only 1.
                    if(dotMissedRight && newDot.row == lastDot.row
                            && !selectedDots.contains(grid[1][newDot.row])) {
                        selectedDots.add(grid[1][newDot.row]);
                    }
                    else if(dotMissedBottom && newDot.column == lastDot.column
                            && !selectedDots.contains(grid[newDot.column][1])) {
                        selectedDots.add(grid[newDot.column][1]);
                    }
                    else if(dotMissedRight && dotMissedBottom &&
                            !selectedDots.contains(grid[1][1]))
                        selectedDots.add(grid[1][1]);
                }
                // FLAG_IGNORE_VIEW_SETTING makes the tap fire even if haptics are off for this
                // view. Only the dot touched directly gets feedback; a filled-in middle dot does
                // not.
                performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP,
                        HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
                selectedDots.add(newDot);
            }
            lastX = x;
            lastY = y;
            invalidate();
            return true;
        }
        else if(e.getAction() == MotionEvent.ACTION_UP && selectedDots.size() > 0) {
            if(null != delegate) {
                StringBuilder sb = new StringBuilder();
                for(PatternLockView.PatternDot dot : selectedDots)
                    sb.append(1 + dot.column + dot.row * 3);
                delegate.onPatternComplete(sb.toString());
            }
            // The pattern is cleared whether or not a listener received it.
            selectedDots.clear();
            lastX = lastY = -1;
            invalidate();
            return true;
        }
        else if(e.getAction() == MotionEvent.ACTION_CANCEL) {
            selectedDots.clear();
            lastX = lastY = -1;
            invalidate();
            return true;
        }
        // Other actions, and a down that hit no dot, get the default View handling.
        return super.onTouchEvent(e);
    }
    public void setDelegate(PatternListener listener) {
        this.delegate = listener;
    }
}
