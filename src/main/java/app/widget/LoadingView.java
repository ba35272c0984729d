/*
 * Shows a progress spinner with a centered message below it, separated by a fixed 16dp gap.
 * onMeasure sizes the view to the wider child and to the children's heights plus that gap.
 * onLayout centers both children horizontally within whatever width it is given.
 */
package app.widget;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvevo.ondjoss.R;

import app.util.Fonts;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;

public class LoadingView extends ViewGroup {
    private final ProgressBar progressBar;
    private final TextView messageView;
    /**
     * Gap between the spinner and the message, in pixels, computed once; onMeasure and onLayout
     * both use it so the measured height and the placement agree.
     */
    private final int spacing;

    public LoadingView(Context context) {
        super(context);
        spacing = Utils.dpToPxRounded(16.0F);
        progressBar = new ProgressBar(context);
        addView(progressBar);
        messageView = new TextView(context);
        addView(messageView);
        messageView.setTextColor(ThemeColors.getColor(ThemeColors.TEXT_SECONDARY));
        messageView.setTypeface(Fonts.body());
        messageView.setText(R.string.please_wait);
        messageView.setTextSize(14f);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }

    @Override
    protected void onLayout(boolean b, int i, int i1, int i2, int i3) {
        int center = (i2 - i) / 2;
        int imageLeft = center - progressBar.getMeasuredWidth() / 2;

        // top first holds the spinner's bottom edge, then becomes the message's top once the gap
        // is added.
        int top = progressBar.getMeasuredHeight();
        progressBar.layout(imageLeft, 0, imageLeft + progressBar.getMeasuredWidth(), top);

        imageLeft = center - messageView.getMeasuredWidth() / 2;
        top += spacing;
        messageView.layout(imageLeft, top, imageLeft + messageView.getMeasuredWidth(), top + messageView.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int i, int i1) {
        progressBar.measure(LayoutParamsFactory.unspecifiedMeasureSpec, LayoutParamsFactory.unspecifiedMeasureSpec);
        // The message gets the parent's width spec so long text can wrap, while the spinner takes
        // its natural size; for example, a 40px spinner and a 200x30 message give a view 200 wide
        // and 40+30+spacing tall.
        messageView.measure(i, LayoutParamsFactory.unspecifiedMeasureSpec);
        setMeasuredDimension(Math.max(messageView.getMeasuredWidth(), progressBar.getMeasuredWidth()), progressBar.getMeasuredHeight() + messageView.getMeasuredHeight() + spacing);
    }

    public void setText(CharSequence message) {
        messageView.setText(message);
    }
}
