/*
 * Collects a four-digit PIN. A Keypad at the bottom routes clear, digit and backspace events into
 * a DotsView drawn directly above it, which shows four rings and fills one for each entered digit.
 * When the fourth digit arrives and a PinListener is set, the digits are joined in entry order,
 * passed to onPinEntered and then cleared. The outer view's measured height is the keypad's height
 * plus the dots row.
 */
package com.cyvevo.ondjoss.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.FrameLayout;

import app.util.LayoutParamsFactory;

import java.util.Locale;
import java.util.Stack;

public class PinView extends FrameLayout {
    private final Keypad keypad;
    private final DotsView dotsView;
    /**
     * Read by DotsView when the fourth digit is pushed; while it is null, entry stops at four
     * digits and nothing is reported.
     */
    private PinListener delegate;

    public PinView(Context context) {
        this(context, null);
    }

    public PinView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.keypad = new Keypad(context);
        this.dotsView  = new DotsView(context);
        this.keypad.setDelegate(new Keypad.Listener() {
            @Override
            public void onClear() {
                dotsView.reset();
            }

            @Override
            public void onDigit(int digit) {
                // Locale.US keeps the digit in ASCII form regardless of the device locale.
                dotsView.pushDigit(String.format(Locale.US, "%d", digit));
            }

            @Override
            public void onBackspace() {
                dotsView.popDigit();
            }
        });

        this.addView(this.keypad, LayoutParamsFactory.createFrameParamsWithGravity(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        // The dots row is 4 dots plus 5 gaps of 24dp each, so 216dp wide and 24dp high; at density
        // 2 that is 432 by 48 px.
        int dotsViewSize = dpToPx(24);
        int dotsViewMargin = dpToPx(24);
        this.addView(this.dotsView, LayoutParamsFactory.createFrameParamsWithGravity(dotsViewSize * 4 + dotsViewMargin * 5, dotsViewSize, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    public void clear() {
        this.dotsView.reset();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // After the children are measured, the keypad's height is written into the dots' bottom
        // margin, which the following layout pass uses to place the dots directly above the
        // keypad.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ((FrameLayout.LayoutParams) this.dotsView.getLayoutParams()).bottomMargin = this.keypad.getMeasuredHeight();
        // Width is the offered size and height is the keypad plus the dots, replacing whatever
        // FrameLayout computed.
        this.setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), this.keypad.getMeasuredHeight() + this.dotsView.getMeasuredHeight());
    }

    public void setDelegate(PinListener pinListener) {
        this.delegate = pinListener;
    }

    /**
     * Truncates toward zero: 24dp at density 1.5 gives 36 px, and 2dp at density 1.75 gives 3 px.
     */
    private int dpToPx(int val) {
        return (int) (val * this.getContext().getResources().getDisplayMetrics().density);
    }

    public interface PinListener {
        void onPinEntered(String pin);
    }

    /**
     * Keeps entered digits in a stack whose index 0 is the first digit, so iterating by index
     * yields entry order.
     */
    class DotsView extends View {
        private final Stack<String> digits = new Stack<>();
        private final Paint ringPaint;
        private final Paint fillPaint;
        private int slotWidth;
        private int sideMargin;
        private int ringRadius;
        private int filledRadius;
        private int centerY;

        private DotsView(Context context) {
            super(context);
            this.ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.ringPaint.setStyle(Paint.Style.STROKE);
            this.ringPaint.setStrokeWidth(dpToPx(2));
            this.ringPaint.setColor(Color.WHITE);
            this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.fillPaint.setStyle(Paint.Style.FILL);
            this.fillPaint.setColor(Color.WHITE);
        }

        private void pushDigit(String digit) {
            // A fifth digit is ignored; this happens only when no delegate cleared the stack at
            // four.
            if (this.digits.size() == 4) {
                return;
            }

            performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);

            this.digits.push(digit);

            // The stack is cleared right after the callback, so the dots are empty when the view
            // redraws.
            if (this.digits.size() == 4 && delegate != null) {
                StringBuilder pin = new StringBuilder();

                for (int i = 0; i < this.digits.size(); i++) {
                    pin.append(this.digits.get(i));
                }

                delegate.onPinEntered(pin.toString());
                this.digits.clear();
            }

            invalidate();
        }

        private void popDigit() {
            // Backspace on an empty entry does nothing and gives no haptic feedback.
            if (this.digits.size() == 0) {
                return;
            }

            performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            this.digits.pop();
            invalidate();
        }

        public void reset() {
            this.digits.clear();
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int x = this.sideMargin;

            // Always draws four rings, starting sideMargin from the left and stepping by slotWidth
            // plus sideMargin; rings for entered digits get a filled dot.
            for (int i = 0; i < 4; i++) {
                int cx = x + this.ringRadius;
                canvas.drawCircle(cx, this.centerY, this.ringRadius, this.ringPaint);

                if (this.digits.size() > i) {
                    canvas.drawCircle(cx, this.centerY, this.filledRadius, this.fillPaint);
                }

                x += this.slotWidth + this.sideMargin;
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Slots are square and limited by the view height. Example at density 2 (432 by 48 px,
            // 4 px stroke): slotWidth 48, sideMargin (432 - 192) / 5 = 48, ringRadius 24 - 4 = 20,
            // centerY 24, filledRadius 20 - 8 = 12.
            this.slotWidth = Math.min(w / 4, this.getMeasuredHeight());
            this.sideMargin = (w - this.slotWidth * 4) / 5;
            this.ringRadius = (int) ((float) (this.slotWidth / 2) - this.ringPaint.getStrokeWidth());
            this.centerY = this.slotWidth / 2;
            this.filledRadius = (int) (this.ringRadius - this.ringPaint.getStrokeWidth() * 2);
        }
    }
}
