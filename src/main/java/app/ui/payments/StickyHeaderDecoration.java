/*
 * Draws a pinned copy of the header row for the first attached child over a RecyclerView. The
 * ViewCallback gives the position of that child's header and binds its text into a private
 * ElidedTextView, which is measured to the list width and laid out at the origin once. When the
 * child under the header's bottom edge is itself a header, the pinned copy is drawn ending at that
 * child's top, so the incoming header pushes it up; otherwise it sits at the top.
 */
package app.ui.payments;

import android.graphics.Canvas;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvevo.ondjoss.components.ViewCallback;
import com.cyvevo.ondjoss.widget.ElidedTextView;

import app.util.LayoutParamsFactory;
import app.util.Utils;

public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {

	private final ElidedTextView headerView;
	private final ViewCallback dataSource;

	public StickyHeaderDecoration(RecyclerView recyclerView, ViewCallback callback) {

		this.dataSource = callback;
		headerView = new ElidedTextView(recyclerView.getContext(), Utils.dpToPxRounded(16));

		// A list that already has a size is measured now; otherwise measuring waits until just
		// before the first draw.
		if (recyclerView.getWidth() != 0 && recyclerView.getHeight() != 0) {
			layoutHeader(recyclerView);
		} else {
			// defer measuring the header until the list has a size
			recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					// Removing the listener first makes it run once; returning true lets that draw
					// proceed.
					recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
					layoutHeader(recyclerView);
					return true;
				}
			});
		}

	}

	/**
	 * Returns the first child whose span holds y, top inclusive and bottom exclusive, or null when
	 * y falls in a gap or below all children.
	 */
	private View findChildAtY(RecyclerView parent, int y) {

		int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = parent.getChildAt(i);
			if (child.getBottom() > y && child.getTop() <= y) {
				return child;
			}
		}
		return null;
	}

	private void drawPinnedHeader(Canvas canvas, ElidedTextView headerView, View nextChildView) {
		// E.g. a 48px header with the next header's top at 30px is drawn at -18px, partly pushed
		// off the top.
		int top = nextChildView.getTop() - headerView.getHeight();
		canvas.save();
		canvas.translate(0, top);
		headerView.draw(canvas);
		canvas.restore();
	}

	private void layoutHeader(RecyclerView recyclerView) {

		int width = recyclerView.getWidth();

		// Width is fixed to the list and height left unspecified, so the header takes its natural
		// height.
		headerView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), LayoutParamsFactory.unspecifiedMeasureSpec);

		// Laid out at the origin, so getBottom equals its height, the y probed in onDrawOver.
		headerView.layout(0, 0, headerView.getMeasuredWidth(), headerView.getMeasuredHeight());

	}

	@Override
	public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {

		int top = 0;
		int left = 0;

		View firstVisibleView = parent.getChildAt(0);
		if (firstVisibleView == null) {
			return;
		}

		int firstVisibleViewPosition = parent.getChildAdapterPosition(firstVisibleView);

		if (firstVisibleViewPosition == RecyclerView.NO_POSITION) {
			return;
		}

		// Returns -1, equal to NO_POSITION, when no header precedes the first child, so nothing is
		// pinned.
		int headerPosition = dataSource.getViewType(firstVisibleViewPosition);

		if (headerPosition == RecyclerView.NO_POSITION) {
			return;
		}

		dataSource.bindItemView(headerView, headerPosition);
		// The child crossing the pinned header's bottom edge decides whether it is being pushed
		// up.
		View nextChildView = findChildAtY(parent, headerView.getBottom());

		if ((nextChildView != null) && dataSource.isValidPosition(parent.getChildAdapterPosition(nextChildView))) {
			drawPinnedHeader(c, headerView, nextChildView);
		} else {

			c.save();
			c.translate(left, top);
			headerView.draw(c);
			c.restore();
		}
	}

}
