/*
 * A finger-drawing canvas view. Touch events build one smoothed Path per stroke, and each finished
 * stroke is stored with a snapshot of the brush settings. onDraw replays every stored stroke and
 * then the one in progress. Three lists hold the history: committed strokes, undone strokes kept
 * for redo, and the strokes removed by clear so that a single undo can bring them back. Starting a
 * stroke wipes both the redo and the clear history. Undo, redo, clear, erase-mode and colour
 * changes are ignored while a stroke is in progress, and each of them reports canUndo and canRedo
 * to the delegate.
 */
package com.cyvevo.ondjoss.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cyvevo.ondjoss.components.Pair;
import com.cyvevo.ondjoss.utils.DimenUtils;

import java.util.LinkedList;

public class PaintView extends View {

  private Path currentPath;
  private Paint paint;
  private boolean strokeActive;
  private BrushState brush;
  /**
   * downX/downY hold the touch-down point and lastX/lastY the previous point used for smoothing.
   * endStroke compares the two pairs to detect a tap that never moved.
   */
  private float downX, downY, lastX, lastY;

  /**
   * Holds the strokes removed by clear. An undo made while strokes is empty moves them all back in
   * one step.
   */
  private final LinkedList<Pair<Path,BrushState>> clearedStrokes = new LinkedList<>();
  private final LinkedList<Pair<Path,BrushState>> strokes = new LinkedList<>();
  private final LinkedList<Pair<Path,BrushState>> redoStrokes = new LinkedList<>();
  private PaintListener delegate;

  public PaintView(Context context, AttributeSet attrs) {
    super(context, attrs);

    currentPath = new Path();
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeJoin(Paint.Join.ROUND);
    brush = new BrushState();
  }


  private void continueStroke(float x, float y) {
    // The previous point is the control point and the midpoint is the end, so the curve runs
    // through midpoints and smooths jittery input. For example, with last (0,0) and new (10,4),
    // the control is (0,0) and the end is (5,2).
    currentPath.quadTo(lastX, lastY, (lastX+x) / 2f, (lastY+y) / 2f);
    lastX = x;
    lastY = y;
  }


  private void startStroke(float x, float y) {
    strokeActive = true;
    lastX = x;
    lastY = y;
    currentPath.moveTo(x, y);
    // Any new stroke invalidates both the redo history and the snapshot kept by clear.
    redoStrokes.clear();
    clearedStrokes.clear();
    if (delegate != null){
      delegate.onStrokeStart();
    }
  }


  private void endStroke(float x, float y) {
    currentPath.lineTo(x, y);
    strokeActive = false;
    if (downX == lastX && downY == lastY) {
      // a stroke that never moved gets a tiny square so a single tap still leaves a dot
      currentPath.lineTo(lastX, lastY+2);
      currentPath.lineTo(lastX+2, lastY+2);
      currentPath.lineTo(lastX+2, lastY);
    }
    // The live brush object goes into the list with the path. It is then replaced by a copy, so
    // later setter calls affect only future strokes.
    strokes.add(new Pair<>(currentPath, brush));
    currentPath = new Path();
    brush = new BrushState(brush);
    if (delegate != null){
      delegate.onStrokeEnd();
    }
  }


  private void setupPaint(BrushState brush) {
    // Erasing paints white rather than clearing pixels, which matches the white background used by
    // getBitmap.
    paint.setColor(brush.eraseMode ? Color.WHITE : brush.color);
    // The width is 4dp times (weight + 1). The default weight of 0.1 gives 4.4dp.
    paint.setStrokeWidth(DimenUtils.dp(4f) * (brush.weight + 1));
    // brush type 2 is drawn translucent unless erasing
    paint.setAlpha(brush.brushType == 2 && !brush.eraseMode ? 160 : 255);
  }


  public void clear() {
    if (strokeActive) return;
    // clearedStrokes is replaced, not appended to, so only the latest clear can be undone.
    clearedStrokes.clear();
    clearedStrokes.addAll(strokes);
    redoStrokes.clear();
    strokes.clear();
    invalidate();
    if (delegate != null){
      // Here strokes and redoStrokes are both empty, so canUndo just means something was cleared
      // and canRedo is false.
      delegate.onClear(!strokes.isEmpty() || !clearedStrokes.isEmpty(), !redoStrokes.isEmpty());
    }
  }


  public boolean isEraseMode() {
    return brush.eraseMode;
  }


  public void redo() {
    if (redoStrokes.isEmpty() || strokeActive) return;
    // Redo is LIFO: the stroke undone most recently comes back first.
    strokes.add(redoStrokes.remove(redoStrokes.size() - 1));
    invalidate();
    if (delegate != null) {
      delegate.onRedo(!strokes.isEmpty() || !clearedStrokes.isEmpty(), !redoStrokes.isEmpty());
    }
  }


  public void undo() {
    if (strokeActive) return;
    // Undo right after a clear restores the whole cleared batch and leaves redo untouched.
    if (strokes.isEmpty() && !clearedStrokes.isEmpty()) {
      strokes.addAll(clearedStrokes);
      clearedStrokes.clear();
      invalidate();
      if (delegate != null){
        delegate.onUndo(!strokes.isEmpty() || !clearedStrokes.isEmpty(), !redoStrokes.isEmpty());
      }
      return;
    }
    if (strokes.isEmpty()) return;
    // In the normal case the last stroke moves onto the redo stack.
    redoStrokes.add(strokes.remove(strokes.size() - 1));
    invalidate();
    if (delegate != null){
      delegate.onUndo(!strokes.isEmpty() || !clearedStrokes.isEmpty(), !redoStrokes.isEmpty());
    }
  }


  public Bitmap getBitmap() {
    // RGB_565 has no alpha, so the bitmap is filled white before the view draws itself into it.
    // The view must be laid out first, because createBitmap throws on a zero width or height.
    Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(Color.WHITE);
    draw(canvas);
    return bitmap;
  }


  public int getBrushType() {
    return brush.brushType;
  }


  public float getCurrentWeight() {
    return brush.weight;
  }


  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // One shared Paint is reconfigured for each stroke from that stroke's own brush snapshot.
    for (Pair<Path, BrushState> path : strokes) {
      setupPaint(path.getSecond());
      canvas.drawPath(path.getFirst(), paint);
    }
    setupPaint(brush);
    canvas.drawPath(currentPath, paint);
  }


  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    float x = event.getX();
    float y = event.getY();

    switch (event.getActionMasked()) {
    case MotionEvent.ACTION_DOWN:
      downX = x;
      downY = y;
      startStroke(x, y);
      break;

    case MotionEvent.ACTION_UP:
      endStroke(x, y);
      break;

    case MotionEvent.ACTION_MOVE:
      continueStroke(x, y);
      break;

    case MotionEvent.ACTION_CANCEL:
      // A cancelled gesture discards its path without saving a stroke, but it still reports
      // onStrokeEnd.
      currentPath.reset();
      strokeActive = false;
      if (delegate != null) {
        delegate.onStrokeEnd();
      }
      break;
    }

    invalidate();
    // Returning true claims the gesture, so the later MOVE and UP events reach this view.
    return true;
  }


  public void setBrushType(int brushType) {
    brush.brushType = brushType;
  }


  public void setDelegate(PaintListener delegate) {
    this.delegate = delegate;
  }


  public void setEraseMode(boolean erase) {
    if (strokeActive) return;
    brush.eraseMode = erase;
    if (delegate != null) {
      delegate.onEraseModeChanged(erase);
    }
  }


  public void setPaintColor(int color) {
    if (strokeActive) return;
    brush.color = color;
  }


  public void setPaintWeight(float weight) {
    brush.weight = weight;
  }



  public interface PaintListener {
    void onStrokeStart();
    void onStrokeEnd();
    void onEraseModeChanged(boolean enabled);
    void onClear(boolean canUndo, boolean canRedo);
    void onUndo(boolean canUndo, boolean canRedo);
    void onRedo(boolean canUndo, boolean canRedo);
  }



  /**
   * A per-stroke copy of the brush settings. The defaults are type 1, weight 0.1, black and not
   * erasing.
   */
  private class BrushState {
    private int brushType, color;
    private float weight;
    private boolean eraseMode;

    BrushState() {
      this.brushType = 1;
      this.weight = 0.1f;
      this.color = Color.BLACK;
      this.eraseMode = false;
    }

    BrushState(BrushState other) {
      this.brushType = other.brushType;
      this.color = other.color;
      this.weight = other.weight;
      this.eraseMode = other.eraseMode;
    }
  }
}
