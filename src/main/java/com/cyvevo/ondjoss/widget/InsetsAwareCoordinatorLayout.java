/*
 * A CoordinatorLayout that turns system window insets into its own padding and paints colored
 * strips into that padding where the system bars sit. onApplyWindowInsets sets the padding.
 * dispatchDraw fills the top strip with the status bar color, the bottom strip with the navigation
 * bar color, and the left and right strips with the landscape navigation bar color. The colors
 * arrive through the SystemBarColorTarget setters.
 */
package com.cyvevo.ondjoss.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.WindowInsets;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.base.SystemBarColorTarget;

public class InsetsAwareCoordinatorLayout extends CoordinatorLayout implements SystemBarColorTarget {
    protected final Paint scrimPaint = new Paint();
    private int statusBarColor = Color.BLACK;
    private int navigationBarColor = Color.BLACK;
    private int landscapeNavigationBarColor = Color.BLACK;

    public InsetsAwareCoordinatorLayout(Context context) {
        super(context);
    }

    public InsetsAwareCoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Paints the system bar areas left as padding by onApplyWindowInsets
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children, so the strips cover anything laid out into the padding.
        super.dispatchDraw(canvas);
        // Insets are only applied from API 20, so earlier versions draw no strips.
        if (Build.VERSION.SDK_INT < 20) {
            return;
        }

        if (this.getPaddingTop() > 0) {
            this.scrimPaint.setColor(this.statusBarColor);
            // The top and bottom strips stop at the side padding, while the side strips run the
            // full height and cover the corners.
            canvas.drawRect(this.getPaddingLeft(), 0.0F, this.getWidth() - this.getPaddingRight(), (float) this.getPaddingTop(), this.scrimPaint);
        }

        this.scrimPaint.setColor(this.navigationBarColor);
        if (this.getPaddingBottom() > 0) {
            canvas.drawRect(this.getPaddingLeft(), (float) (this.getHeight() - this.getPaddingBottom()), this.getWidth() - this.getPaddingRight(), this.getHeight(), this.scrimPaint);
        }

        this.scrimPaint.setColor(this.landscapeNavigationBarColor);
        if (this.getPaddingLeft() > 0) {
            canvas.drawRect(0.0F, 0.0F, this.getPaddingLeft(), this.getHeight(), this.scrimPaint);
        }

        if (this.getPaddingRight() > 0) {
            canvas.drawRect(this.getWidth() - this.getPaddingRight(), 0.0F, this.getWidth(), this.getHeight(), this.scrimPaint);
        }

    }

    public int getNavigationBarColor() {
        return this.navigationBarColor;
    }

    public int getStatusBarColor() {
        return this.statusBarColor;
    }

    @Override
    @TargetApi(20)
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        this.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        // Consumed so the insets are not passed on to the children as well.
        return insets.consumeSystemWindowInsets();
    }

    public void setLandscapeNavigationBarColor(int color) {
        // Stored without invalidate, so the new color shows at the next redraw.
        this.landscapeNavigationBarColor = color;
    }

    @Override
    public void setNavigationBarColor(int color) {
        // Also sets the side strips, so a different landscape color must be set after this call.
        this.landscapeNavigationBarColor = color;
        this.navigationBarColor = color;
        this.invalidate();
    }

    @Override
    public void setStatusBarColor(int color) {
        this.statusBarColor = color;
        this.invalidate();
    }
}
