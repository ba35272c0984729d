/*
 * Pads a horizontal scroller's content with a spacer at each end, each half the scroller's width,
 * so the content can scroll until its first item begins, or its last item ends, at the horizontal
 * middle.
 */
package com.cyvevo.ondjoss.ui.main.stories.add;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.widget.ObservableHorizontalScrollView;

import app.util.LayoutParamsFactory;

public class PrivoLorLayout extends RelativeLayout {
    private ObservableHorizontalScrollView scrollView;
    private View startSpacer;
    private View endSpacer;

    public PrivoLorLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public PrivoLorLayout(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The layout must contain horizontal_scroll_view whose first child is a LinearLayout; the
        // spacers are inserted as that layout's first and last children with a placeholder size of
        // 1 by 1 until onLayout sizes them.
        scrollView = findViewById(R.id.horizontal_scroll_view);
        scrollView.setHorizontalScrollBarEnabled(false);

        LinearLayout linearLayout = (LinearLayout) scrollView.getChildAt(0);
        startSpacer = new View(getContext());
        linearLayout.addView(startSpacer, 0, LayoutParamsFactory.createLinearParams(1, 1));

        endSpacer = new View(getContext());
        linearLayout.addView(endSpacer, LayoutParamsFactory.createLinearParams(1, 1));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Spacer widths are reset only when this layout's bounds change; for example, a 1080 px
        // wide scroller gives each spacer 540 px.
        if (changed) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) startSpacer.getLayoutParams();
            layoutParams.width = scrollView.getWidth() / 2;
            startSpacer.setLayoutParams(layoutParams);

            LinearLayout.LayoutParams endSpacerParams = (LinearLayout.LayoutParams) endSpacer.getLayoutParams();
            endSpacerParams.width = scrollView.getWidth() / 2;
            endSpacer.setLayoutParams(endSpacerParams);
        }
    }
}
