/*
 * Pins a section header at the top of a RecyclerView. The header is a detached ElidedTextView laid
 * out once at the recycler's width. On each draw the callback maps the top child's adapter
 * position to a section and binds the header. The header is then either drawn at the top or pushed
 * up so it ends where the next header row begins.
 */
package app.list;

import android.graphics.Canvas;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvevo.ondjoss.components.ViewCallback;
import com.cyvevo.ondjoss.widget.ElidedTextView;

import app.util.LayoutParamsFactory;
import app.util.Utils;

public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {

    private final ElidedTextView header;
    private final ViewCallback sectionIndex;

    public StickyHeaderDecoration(final RecyclerView rv, final ViewCallback callback) {

        sectionIndex = callback;
        header = new ElidedTextView(rv.getContext(), Utils.dpToPxRounded(18));

        // Before the recycler has a size, layout waits for the first pre-draw. The listener
        // removes itself so it runs once, and returning true lets that frame draw.
        if (rv.getWidth() == 0 || rv.getHeight() == 0) {
            rv.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {

                    rv.getViewTreeObserver().removeOnPreDrawListener(this);
                    layoutHeader(rv);
                    return true;
                }
            });
        } else {
            layoutHeader(rv);
        }
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView rv, RecyclerView.State state) {

        // nothing to draw without children
        final View topChild = rv.getChildAt(0);
        if (topChild == null) {
            return;
        }

        // ignore invalid position, for empty
        final int topChildPosition = rv.getChildAdapterPosition(topChild);
        if (topChildPosition == RecyclerView.NO_POSITION) {
            return;
        }

        // no section for this position
        final int section = sectionIndex.getViewType(topChildPosition);
        // A section of -1 means the top row belongs to no section, and no header is drawn.
        if (section == -1) {
            return;
        }

        // update header
        sectionIndex.bindItemView(header, section);

        final View currentHeader = findHeaderChild(rv, header.getBottom());
        // When the row crossing the header's bottom edge is a valid header position, the pinned
        // header is pushed up above it; otherwise it stays at the top.
        if (currentHeader != null && sectionIndex.isValidPosition(rv.getChildAdapterPosition(currentHeader))) {
            drawHeader(canvas, header, currentHeader);
        } else {
            canvas.save();
            canvas.translate(0, 0);
            header.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Find the first child that spans the given Y line.
     *
     * @return the child or null
     */
    private View findHeaderChild(RecyclerView rv, int bottomY) {

        final int count = rv.getChildCount();
        for (int i = 0; i < count; i++) {

            final View result = rv.getChildAt(i);
            if (result.getBottom() > bottomY
                    && result.getTop() <= bottomY) {
                return result;
            }
        }

        return null;
    }

    /**
     * draw header and do child transformation
     *
     * @param canvas       {@link Canvas}
     * @param header       which header should draw
     * @param currentChild whom header pinned above
     * @see Canvas#translate(float, float)
     */
    private void drawHeader(Canvas canvas, ElidedTextView header, View currentChild) {

        canvas.save();

        final int bottom = currentChild.getTop();
        // For a 54 px header and a next header row whose top is at 30, top is -24, so the upper 24
        // px are drawn off screen.
        final int top = bottom - header.getHeight();
        canvas.translate(0, top);
        header.draw(canvas);

        canvas.restore();
    }

    /**
     * @see View#measure(int, int)
     * @see View#layout(int, int, int, int)
     */
    private void layoutHeader(RecyclerView rv) {

        // Width is exactly the recycler's and height unspecified, so the header takes its natural
        // height. This runs only from the constructor path, so the header keeps the width it gets
        // here.
        header.measure(View.MeasureSpec.makeMeasureSpec(rv.getWidth(), View.MeasureSpec.EXACTLY),
                       LayoutParamsFactory.unspecifiedMeasureSpec);

        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
    }
}
