package com.cyvevo.ondjoss.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Numeric pad of four rows: 1-9, then clear, 0 and backspace. Each key is reported to the
 * delegate.
 */
public class Keypad extends LinearLayout {
    private static final String[] KEYS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "C", "0", "\u232b"};
    private Listener delegate;

    public Keypad(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int keyHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64,
                getResources().getDisplayMetrics()));
        for (int row = 0; row < 4; row++) {
            LinearLayout rowLayout = new LinearLayout(context);
            rowLayout.setOrientation(HORIZONTAL);
            for (int col = 0; col < 3; col++) {
                final int index = row * 3 + col;
                TextView key = new TextView(context);
                key.setText(KEYS[index]);
                key.setTextColor(Color.WHITE);
                key.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
                key.setGravity(Gravity.CENTER);
                key.setOnClickListener(v -> onKey(index));
                rowLayout.addView(key, new LayoutParams(0, keyHeight, 1f));
            }
            addView(rowLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    private void onKey(int index) {
        if (delegate == null) {
            return;
        }
        if (index == 9) {
            delegate.onClear();
        } else if (index == 11) {
            delegate.onBackspace();
        } else {
            delegate.onDigit(index == 10 ? 0 : index + 1);
        }
    }

    public void setDelegate(Listener delegate) {
        this.delegate = delegate;
    }

    public interface Listener {
        void onClear();

        void onDigit(int digit);

        void onBackspace();
    }
}
