package com.cyvevo.ondjoss.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.util.Utils;

/**
 * Draws a divider drawable under each list row, inset from the left and right by the given dp.
 * The first skipFirst rows get no divider.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private final int insetLeft;
    private final int insetRight;
    private final int skipFirst;

    public DividerDecoration(Context context, int drawableRes, int leftDp, int rightDp) {
        this(context, drawableRes, leftDp, rightDp, 0);
    }

    public DividerDecoration(Context context, int drawableRes, int leftDp, int rightDp, int skipFirst) {
        divider = ContextCompat.getDrawable(context, drawableRes);
        insetLeft = Utils.dpToPxRounded(leftDp);
        insetRight = Utils.dpToPxRounded(rightDp);
        this.skipFirst = skipFirst;
    }

    private int height() {
        return divider == null ? 0 : Math.max(1, divider.getIntrinsicHeight());
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        outRect.set(0, 0, 0, position >= skipFirst ? height() : 0);
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        int left = parent.getPaddingLeft() + insetLeft;
        int right = parent.getWidth() - parent.getPaddingRight() - insetRight;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (parent.getChildAdapterPosition(child) < skipFirst) {
                continue;
            }
            int top = child.getBottom() + (int) child.getTranslationY();
            divider.setBounds(left, top, right, top + height());
            divider.draw(c);
        }
    }
}
