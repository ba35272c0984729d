/*
 * A PIN entry widget. A NumericKeypad at the bottom forwards key presses through its listener into
 * a PinDotsView stacked above it. The dots view holds up to four digits, draws four outlined
 * circles and fills one for each digit entered. On the fourth digit it passes the joined string to
 * PinListener and resets. onMeasure places the dots above the keypad and sizes the widget to their
 * combined height.
 */
package com.cyvevo.ondjoss.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.FrameLayout;

import com.cyvevo.ondjoss.utils.LayoutParamsUtils;

import java.util.Locale;
import java.util.Stack;

public class PinLockView extends FrameLayout {

  private PinListener listener;
  private NumericKeypad keypad;
  private PinDotsView dots;


  public PinLockView(Context context, AttributeSet attrs) {
    super(context, attrs);
    keypad = new NumericKeypad(context);
    dots = new PinDotsView(context);
    keypad.setDelegate(new NumericKeypad.KeypadListener() {
      @Override
      public void onClear() {
        dots.clear();
      }

      @Override
      public void onDigit(int digit) {
        // Locale.US keeps the digit ASCII whatever the device locale.
        String str = String.format(Locale.US, "%d", digit);
        dots.pushDigit(str);
      }

      @Override
      public void onDelete() {
        dots.popDigit();
      }
    });

    addView(keypad, LayoutParamsUtils.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

    int cellSize = dpToPx(24);
    // The width fits four 24dp cells and five 24dp gaps, 216dp in all. At density 2 that is 4*48 +
    // 5*48 = 432px.
    int spacing = cellSize * 4 + dpToPx(24) * 5;
    addView(dots, LayoutParamsUtils.createFrame(spacing, cellSize, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
  }


  private int dpToPx(int dp) {
    DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
    // The cast truncates: density 1.5 with 24dp gives 36px.
    return (int) (metrics.density * dp);
  }


  public void clear() {
    dots.clear();
  }


  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    LayoutParams params = (LayoutParams) dots.getLayoutParams();
    // Runs after super has measured the keypad, so its height can serve as the bottom margin that
    // lifts the dots above it.
    params.bottomMargin = keypad.getMeasuredHeight();
    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), keypad.getMeasuredHeight()+dots.getMeasuredHeight());
  }


  public void setDelegate(PinListener listener) {
    this.listener = listener;
  }




  class PinDotsView extends View {

    private Stack<String> pins = new Stack<>();
    private Paint outlinePaint, fillPaint;
    private int cellSize, spacing, circleRadius, centerY, dotRadius;

    private PinDotsView(Context context) {
      super(context);
      outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      outlinePaint.setStyle(Paint.Style.STROKE);
      outlinePaint.setStrokeWidth(dpToPx(2));
      outlinePaint.setColor(Color.WHITE);

      fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      fillPaint.setStyle(Paint.Style.FILL);
      fillPaint.setColor(Color.WHITE);
    }

    private void pushDigit(String s) {
      // Digits beyond the fourth are ignored.
      if (pins.size() == 4) return;
      performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
      pins.push(s);
      // Without a listener, the four digits stay in place and further input is dropped until
      // delete or clear.
      if (pins.size() == 4 && listener != null) {
        StringBuilder builder = new StringBuilder();
        // Stack.get walks from the bottom of the stack, so the digits come out in the order they
        // were entered.
        for (int i = 0; i < pins.size(); i++) {
          builder.append(pins.get(i));
        }
        listener.onPinEntered(builder.toString());
        pins.clear();
      }
      invalidate();
    }

    private void popDigit() {
      if (pins.size() == 0) return;
      performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
      pins.pop();
      invalidate();
    }

    public void clear() {
      pins.clear();
      invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      int x = spacing;
      for (int i = 0; i < 4; i++) {
        canvas.drawCircle(x+circleRadius, centerY, circleRadius, outlinePaint);
        if (pins.size() > i) {
          canvas.drawCircle(x+circleRadius, centerY, dotRadius, fillPaint);
        }
        x += cellSize+spacing;
      }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      super.onSizeChanged(w, h, oldw, oldh);
      // The cell is as large as fits four across or the full height. For example, w=432 and h=48
      // give cellSize 48 and spacing (432-192)/5 = 48.
      cellSize = Math.min(w/4, getMeasuredHeight());
      spacing = (w - cellSize*4)/5;
      // Each radius is inset by the outline width so the stroke stays inside its cell. With a 4px
      // stroke, 24 becomes circleRadius 20 and dotRadius 20-8 = 12.
      circleRadius = (int) (cellSize/2 - outlinePaint.getStrokeWidth());
      centerY = cellSize/2;
      dotRadius = (int) (circleRadius - outlinePaint.getStrokeWidth()*2f);
    }
  }




  public interface PinListener {
    void onPinEntered(String pin);
  }
}
