/*
 * Builds the fragment's view in code, stacking an app bar that holds a toolbar above a content
 * view the subclass supplies. The custom layout's onMeasure gives the app bar the full inner
 * width, then gives the content view exactly the height that is left. Its onLayout places the app
 * bar at the top padding and the content directly beneath it. isFeatureEnabled() picks the
 * toolbar's popup theme and decides whether the app bar gets a theme background. Both appBarLayout
 * and toolbar2 stay null until onCreateView runs.
 */
package app.base2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.widget.BaseLayoutView;

import app.util.ThemeColors;
import futures.Optional2;

public abstract class AppBarFragment extends ToolbarFragment {

	protected AppBarLayout appBarLayout;
	protected Toolbar toolbar2;
	private View contentView;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		BaseLayoutView fragmentView = new BaseLayoutView(Optional2.fromNullable(getContext()).or2(getActivity())) {

			@Override
			protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
				// Other children (a screen's FAB or bar) are placed by their CoordinatorLayout params.
				super.onLayout(changed, left, top, right, bottom);

				// onLayout reads only the measured sizes set in onMeasure below, so both children
				// must have been measured by that pass.
				int appBarLayoutTop = getPaddingTop();
				int appBarLayoutleft = getPaddingLeft();
				int appBarLayoutBottom = appBarLayoutTop + appBarLayout.getMeasuredHeight();
				int appBarLayoutRight = appBarLayoutleft + appBarLayout.getMeasuredWidth();

				appBarLayout.layout(appBarLayoutleft, appBarLayoutTop, appBarLayoutRight, appBarLayoutBottom);

				// The content starts exactly at the app bar's bottom edge, so the two never
				// overlap; e.g. with no top padding and a 56px app bar, the content's top is 56.
				int contentViewtTop = appBarLayoutBottom;
				int contentViewLeft = appBarLayoutleft;
				contentView.layout(contentViewLeft, contentViewtTop, contentViewLeft + contentView.getMeasuredWidth(),
						contentViewtTop + contentView.getMeasuredHeight());
			}

			@Override
			protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
				// super.onMeasure runs first so any other children get measured; the two measure
				// calls that follow replace the sizes super gave the app bar and the content.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);

				int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
				int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
				int horizontalPadding = getPaddingLeft() + getPaddingRight();
				int verticalPadding = getPaddingTop() + getPaddingBottom();

				// The height is capped at the full given height, not fixed, so the app bar can
				// wrap the toolbar's height.
				appBarLayout.measure(MeasureSpec.makeMeasureSpec(measuredWidth - horizontalPadding, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.AT_MOST));
				int appBarLayoutMeasHeight = appBarLayout.getMeasuredHeight();
				// The content gets exactly the rest: with a 1000px height, no padding and a 150px
				// app bar, it is measured at 850px.
				contentView.measure(MeasureSpec.makeMeasureSpec(measuredWidth - horizontalPadding, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(measuredHeight - verticalPadding - appBarLayoutMeasHeight, MeasureSpec.EXACTLY));
				// The layout always reports the full size from the specs, whatever its children
				// measured.
				setMeasuredDimension(measuredWidth, measuredHeight);

			}
		};

		appBarLayout = new AppBarLayout(fragmentView.getContext());

		toolbar2 = new Toolbar(appBarLayout.getContext());
		AppBarLayout.LayoutParams params = new AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT, AppBarLayout.LayoutParams.WRAP_CONTENT);
		appBarLayout.addView(toolbar2, params);
		toolbar2.setId(R.id.toolbar);
		// The same isFeatureEnabled() check picks the popup theme here and gates the background
		// below, so the two always agree.
		toolbar2.setPopupTheme(isFeatureEnabled() ? R.style.ThemeOverlay_AppCompat_Light : R.style.ThemeOverlay_AppCompat_Dark);

		if (!isFeatureEnabled()) {
			appBarLayout.setBackgroundColor(ThemeColors.getColor(ThemeColors.appBarBackground));
		}

		// addView below adds the returned view to the layout, so createContentView must return a
		// view that has no parent yet; Android throws otherwise.
		contentView = createContentView(inflater, fragmentView, savedInstanceState);

		// Adding the content first means the app bar is drawn after it, on top, in the default
		// child drawing order.
		fragmentView.addView(contentView);
		fragmentView.addView(appBarLayout);

		return fragmentView;
	}

	protected abstract View createContentView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState);

}
