/*
 * Collects freehand strokes with undo, redo and a hide-all that undo can reverse. A touch down
 * starts a path, moves add smoothed curve segments, and lifting the finger stores the path with
 * the brush used for it; a cancel drops the path. onDraw replays each stored stroke with its own
 * brush, then the stroke in progress with the current brush. undo and redo move strokes between
 * the visible and redo lists, hideStrokes moves every stroke to a hidden list, and starting a new
 * stroke empties both the redo and hidden lists. Several mutators do nothing while a stroke is
 * being drawn, and the listener is told about state changes.
 */
package com.cyvevo.ondjoss.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import com.cyvevo.ondjoss.components.NullSafePair;

import java.util.LinkedList;

import app.util.Utils;

public class SignatureView extends View {
    private SignatureListener delegate;
    /**
     * Strokes removed by hideStrokes, kept so that undo can bring all of them back.
     */
    private final LinkedList<NullSafePair<Path, SignatureView.BrushState>> hiddenStrokes = new LinkedList();
    /**
     * lastX and lastY are the previous touch point, used as the curve control point. downX and
     * downY are where the stroke began, used to spot a tap.
     */
    private float lastX, lastY, downX, downY;
    private final LinkedList<NullSafePair<Path, SignatureView.BrushState>> strokes = new LinkedList();
    private final LinkedList<NullSafePair<Path, SignatureView.BrushState>> redoStrokes = new LinkedList();
    private Path currentPath;
    private boolean drawing;
    private Paint strokePaint;
    /**
     * The brush for the stroke in progress. finishStroke stores this object with the stroke and
     * replaces it with a copy, so later setter calls leave finished strokes unchanged.
     */
    private SignatureView.BrushState brush;

    private class BrushState {
        private int brushType;
        private float weight;
        private int color;
        private boolean eraseMode;
        /**
         * Defaults: type 1, weight 0.1, opaque black, not erasing.
         */
        BrushState() {
            this.brushType = 1;
            this.weight = 0.1f;
            this.color = 0xFF000000;
            this.eraseMode = false;
        }
        BrushState(BrushState other) {
            this.brushType = other.brushType;
            this.color = other.color;
            this.weight = other.weight;
            this.eraseMode = other.eraseMode;
        }
    }
    public interface SignatureListener {
        void onUndoStateChanged(boolean canUndo, boolean canRedo);
        void onHideStateChanged(boolean canUndo, boolean canRedo);
        void onStrokeStarted();
        void onStrokeFinished();
        void onRedoStateChanged(boolean canUndo, boolean canRedo);
        void onEraseModeChanged(boolean isEraseMode);
    }
    public SignatureView(Context context) {
        super(context);
        this.currentPath = new Path();
        this.strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeCap(Paint.Cap.ROUND);
        this.strokePaint.setStrokeJoin(Paint.Join.ROUND);
        this.brush = new BrushState();
    }
    private void extendStroke(float x, float y) {
        final float evenX = (lastX + x) / 2;
        final float evenY = (lastY + y) / 2;
        // Uses the previous point as control and the midpoint as end, which gives a smooth line:
        // from (0,0) to a touch at (10,20) the curve ends at (5,10).
        currentPath.quadTo(lastX, lastY, evenX, evenY);
        lastX = x;
        lastY = y;
    }
    private void startStroke(float x, float y) {
        drawing = true;
        lastX = x;
        lastY = y;
        currentPath.moveTo(x, y);
        // New drawing makes the redo and hidden strokes unreachable, so both lists are emptied.
        redoStrokes.clear();
        hiddenStrokes.clear();
        if(null != delegate) delegate.onStrokeStarted();
    }
    private void finishStroke(float x, float y) {
        currentPath.lineTo(x, y);
        drawing = false;
        // A tap without movement gets a tiny square so that a dot is drawn
        if (downX == lastX && downY == lastY) {
            currentPath.lineTo(lastX, lastY + 2);
            currentPath.lineTo(lastX + 2, lastY + 2);
            currentPath.lineTo(lastX + 2, lastY);
        }
        strokes.add(new NullSafePair<>(currentPath, brush));
        currentPath = new Path();
        brush = new BrushState(brush);
        if(null != delegate) delegate.onStrokeFinished();
    }
    private void setupPaint(SignatureView.BrushState bs) {
        // Erasing paints opaque white, which matches the white background in getBitmap. Width is
        // 4dp × (weight + 1), so the default weight 0.1 gives 4.4dp. Type 2 draws at alpha 160
        // unless erasing.
        strokePaint.setColor(bs.eraseMode ? 0xFFFFFFFF : bs.color);
        strokePaint.setStrokeWidth(Utils.dpToPxRounded(4.0F) * (bs.weight + 1));
        strokePaint.setAlpha(bs.brushType == 2 && !bs.eraseMode ? 160 : 255);
    }
    public void hideStrokes() {
        if(drawing) return;
        hiddenStrokes.clear();
        hiddenStrokes.addAll(strokes);
        redoStrokes.clear();
        strokes.clear();
        invalidate();
        // Computed after clearing: the first flag is true whenever something was hidden, and the
        // second is always false because redo was just emptied.
        if(null != delegate)
            delegate.onHideStateChanged(!strokes.isEmpty() || !hiddenStrokes.isEmpty(),
                    !redoStrokes.isEmpty());
    }
    public boolean isEraseMode() {
        return brush.eraseMode;
    }
    public void redo() {
        if(!redoStrokes.isEmpty() && !drawing) {
            // Takes the most recently undone stroke back, in stack order.
            strokes.add(redoStrokes.remove(redoStrokes.size()-1));
            invalidate();
            if(null != delegate)
                delegate.onRedoStateChanged(!strokes.isEmpty() || !hiddenStrokes.isEmpty(),
                        !redoStrokes.isEmpty());
        }
    }
    public void undo() {
        if(drawing) return;
        // Right after a hide, with nothing drawn since, undo restores every hidden stroke at once.
        // Otherwise it moves the last stroke onto the redo list.
        if(strokes.isEmpty() && !hiddenStrokes.isEmpty()) {
            strokes.addAll(hiddenStrokes);
            hiddenStrokes.clear();
            invalidate();
            if(null != delegate)
                delegate.onUndoStateChanged(!strokes.isEmpty() || !hiddenStrokes.isEmpty(),
                        !redoStrokes.isEmpty());
        }
        else {
            if(strokes.isEmpty()) return;
            redoStrokes.add(strokes.remove(strokes.size()-1));
            invalidate();
            if(null != delegate)
                delegate.onUndoStateChanged(!strokes.isEmpty() || !hiddenStrokes.isEmpty(),
                        !redoStrokes.isEmpty());
        }

    }
    public Bitmap getBitmap() {
        // The view must be laid out first, because Bitmap.createBitmap rejects zero width or
        // height. RGB_565 has no alpha, so the canvas is filled white before drawing.
        Bitmap b = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
        Canvas c = new Canvas(b);
        c.drawColor(0xFFFFFFFF);
        this.draw(c);
        return b;
    }
    public int getBrushType() {
        return brush.brushType;
    }
    public float getCurrentWeight() {
        return brush.weight;
    }
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (NullSafePair<Path, SignatureView.BrushState> s : strokes) {
            setupPaint(s.second());
            canvas.drawPath(s.first(), strokePaint);
        }
        setupPaint(brush);
        canvas.drawPath(currentPath, strokePaint);
    }
    @SuppressLint("ClickableViewAccessibility")
    @Override public boolean onTouchEvent(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();
        switch(event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                startStroke(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                extendStroke(x, y);
                break;
            case MotionEvent.ACTION_UP:
                finishStroke(x, y);
                break;
            case MotionEvent.ACTION_CANCEL:
                // Resets the path in place and keeps the current brush, so nothing is added to the
                // stroke lists.
                drawing = false;
                currentPath.reset();
                break;
        }
        invalidate();
        return true;
    }
    public void setBrushType(int brushType) {
        // No drawing check here, so a change during a stroke also changes how that stroke is drawn
        // and stored.
        brush.brushType = brushType;
    }
    public void setDelegate(SignatureListener signature) {
        this.delegate = signature;
    }
    public void setEraseMode(boolean eraseMode) {
        if(drawing) return;
        brush.eraseMode = eraseMode;
        // The listener is told the requested mode even if it was already set.
        if(null != delegate) delegate.onEraseModeChanged(eraseMode);
    }
    public void setPaintColor(int color) {
        if(drawing) return;
        brush.color = color;
    }
    public void setPaintWeight(float weight) {
        // Like setBrushType, this also affects a stroke that is being drawn.
        brush.weight = weight;
    }
}
