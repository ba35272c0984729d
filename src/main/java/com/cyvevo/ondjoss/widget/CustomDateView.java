/*
 * Draws a date label by borrowing the shared TextBadgeDrawable from MessageView, sized to the view
 * width and 36dp high.
 */
package com.cyvevo.ondjoss.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import app.ui.MessageView;
import app.util.DateFormatter;
import app.util.Utils;

@SuppressLint({"ViewConstructor"})
public class CustomDateView extends View {
    private int date;
    private String text;

    public CustomDateView(Context context) {
        this(context, null);
    }

    public CustomDateView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        TextBadgeDrawable textBadgeDrawable = MessageView.sSharedCache;
        // The badge is shared, so bounds and text are set again on every draw.
        textBadgeDrawable.setBounds(0, 0, getWidth(), Utils.dpToPxRounded(36.0f));
        textBadgeDrawable.setText(this.text);
        textBadgeDrawable.draw(canvas);
    }

    public void setCustomDate(int date) {
        // Formats only on change; since date starts at 0, setCustomDate(0) on a new view leaves
        // text unset.
        if (this.date != date) {
            this.date = date;
            setText(DateFormatter.getInstance().formatDate(date));
        }
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }
}
