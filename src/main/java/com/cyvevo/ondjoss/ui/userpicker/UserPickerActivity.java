/*
 * Shows a contact picker screen and returns the chosen contact's user id to the caller through the
 * activity result. onCreate builds the view tree in code (PickerLayout), then setupToolbar styles
 * the toolbar and, on a fresh start only, adds a UserPickerFragment into the container view. The
 * fragment reports a pick through onContactPicked, which sets the result and finishes. The search
 * menu item passes query text to that same fragment, so it depends on the fragment field that
 * setupToolbar fills.
 */
package com.cyvevo.ondjoss.ui.userpicker;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.AppBarLayout;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.core.base.BaseActivity;
import com.cyvevo.ondjoss.data.DataManager;
import com.cyvevo.ondjoss.data.db.model.Contact;
import com.cyvevo.ondjoss.utils.FontUtils;
import com.cyvevo.ondjoss.utils.ResourceUtils;
import com.cyvevo.ondjoss.utils.ThemeColors;
import com.cyvevo.ondjoss.utils.WindowUtils;

public class UserPickerActivity extends BaseActivity implements UserPickerFragment.UserPickerListener {
	private UserPickerFragment fragment;
	/**
	 * Built once in onCreate and read by setupToolbar for its toolbar and app bar.
	 */
	private UserPickerActivity.PickerLayout pickerLayout;
	/**
	 * Set in onCreate before setupToolbar runs, because setupToolbar reads it to decide whether to
	 * add a new fragment.
	 */
	private boolean restoredState;

	/**
	 * Returns a SearchView whose inner text field has the app's body font, zero padding and theme
	 * text colours, with the submit button hidden.
	 */
	private SearchView createSearchView() {
		SearchView searchView = new SearchView(this);
		searchView.setSubmitButtonEnabled(false);
		EditText textView = searchView.findViewById(R.id.search_src_text);
		textView.setHint(R.string.action_search);
		textView.setTypeface(FontUtils.getBodyTypeface());
		textView.setPadding(0, 0, 0, 0);
		textView.setTextColor(ThemeColors.resolve(ThemeColors.TEXT_PRIMARY));
		textView.setHintTextColor(ResourceUtils.getColor(R.color.grey_500));
		return searchView;
	}

	private void onNavigateUpClicked(View view) {
		this.onBackPressed();
	}

	/**
	 * Called from setupToolbar only in its non-light branch. It does nothing below API 21, and it
	 * only chooses light or dark status bar icons from API 23 up.
	 */
	private void applyStatusBarTheme() {
		if (Build.VERSION.SDK_INT >= 21) {
			this.getWindow().setStatusBarColor(ThemeColors.resolve(ThemeColors.STATUS_BAR));
			this.getWindow().setNavigationBarColor(-16777216);
			if (Build.VERSION.SDK_INT >= 23) {
				if (DataManager.getInstance().isLightThemeEnabled()) {
					WindowUtils.setLightStatusBar(this);
				} else {
					WindowUtils.clearLightStatusBar(this);
				}
			}
		}

	}

	@Override
	public void onContactPicked(Contact contact, boolean flag) {
		Intent intent = new Intent();
		intent.putExtra("user_picker.extra_user_id", contact.userId.asString());
		this.setResult(-1, intent);
		this.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is always built, but the fragment is added only on a fresh start. After a
		// state restore, the fragment field stays null, so the search item is disabled.
		this.restoredState = savedInstanceState != null;
		this.pickerLayout = new UserPickerActivity.PickerLayout(this);
		this.setContentView(this.pickerLayout);
		this.setupToolbar();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The SearchView is the item's action view, so the item collapses into an icon and expands
		// into the search field when tapped.
		MenuItem item = menu.add(R.string.action_search);
		item.setIcon(2131231082);
		SearchView searchView = this.createSearchView();
		// Clears the side margins and the plate background so the search field lines up with the
		// toolbar's own edges.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) searchView.findViewById(R.id.search_edit_frame).getLayoutParams();
		layoutParams.leftMargin = 0;
		layoutParams.rightMargin = 0;
		searchView.findViewById(R.id.search_plate).setBackgroundColor(0);
		item.setActionView(searchView);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		// fragment is the query listener, so typing filters the list only when this activity
		// created the fragment itself.
		if (this.fragment == null) {
			item.setEnabled(false);
		} else {
			searchView.setOnQueryTextListener(this.fragment);
		}

		if (item.getIcon() != null) {
			// mutate() gives this icon its own drawable state, so the tint does not spread to
			// other users of the same drawable.
			item.getIcon().mutate().setColorFilter(new PorterDuffColorFilter(ThemeColors.resolve(ThemeColors.ICON), PorterDuff.Mode.SRC_IN));
		}

		return true;
	}

	protected void setupToolbar() {
		// The toolbar must become the support action bar before the title and subtitle casts
		// below, which read child views by index.
		this.setSupportActionBar(pickerLayout.toolbar);
		pickerLayout.toolbar.setNavigationOnClickListener(view ->
				onNavigateUpClicked(view));
		((TextView) pickerLayout.toolbar.getChildAt(1)).setTypeface(FontUtils.getTitleTypeface());
		// Toolbar creates its subtitle view when a subtitle is first set, so the index-2 casts
		// come after this call.
		pickerLayout.toolbar.setSubtitle(R.string.select_contact);
		((TextView) pickerLayout.toolbar.getChildAt(2)).setTextSize(1, 12.0F);
		((TextView) pickerLayout.toolbar.getChildAt(2)).setTypeface(FontUtils.getBodyTypeface());
		if (!this.restoredState) {
			// The fragment goes into the FrameLayout that PickerLayout gives the
			// R.id.fragment_container id.
			FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().i();
			this.fragment = UserPickerFragment.newInstance(false, false, false);
			fragmentTransaction.b(R.id.fragment_container, this.fragment);
			fragmentTransaction.i();
		}
		// In the light theme the toolbar keeps its light overlay styling, and only the non-light
		// path recolours the window, texts, app bar, navigation icon and status bar.
		if (!DataManager.getInstance().isLightThemeEnabled()) {
			this.getWindow().getDecorView().setBackgroundColor(ThemeColors.resolve(ThemeColors.BACKGROUND));
			((TextView) pickerLayout.toolbar.getChildAt(1)).setTextColor(ThemeColors.resolve(ThemeColors.TEXT_PRIMARY));
			((TextView) pickerLayout.toolbar.getChildAt(2)).setTextColor(ThemeColors.resolve(ThemeColors.TEXT_SECONDARY));
			pickerLayout.appBarLayout.setBackgroundColor(ThemeColors.resolve(ThemeColors.APP_BAR));
			if (pickerLayout.toolbar.getNavigationIcon() != null) {
				pickerLayout.toolbar.getNavigationIcon().mutate().setColorFilter(new PorterDuffColorFilter(ThemeColors.resolve(ThemeColors.ICON), PorterDuff.Mode.SRC_IN));
			}

			this.applyStatusBarTheme();
		}

	}

	/**
	 * Layout built in code: a CoordinatorLayout holding an app bar with the toolbar, and below it
	 * the fragment container.
	 */
	private class PickerLayout extends CoordinatorLayout {
		private final AppBarLayout appBarLayout;
		private final Toolbar toolbar;

		private PickerLayout(Context context) {
			super(context);
			// Returning false from hasOverlappingRendering here and on the other views lets the
			// framework skip an offscreen layer when their alpha changes.
			this.appBarLayout = new AppBarLayout(context) {
				@Override
				public boolean hasOverlappingRendering() {
					return false;
				}
			};
			CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(-1, -2);
			AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
			// The app bar cannot be dragged by touching it directly
			behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
				@Override
				public boolean canDrag(AppBarLayout layout) {
					return false;
				}
			});
			layoutParams.setBehavior(behavior);
			this.addView(this.appBarLayout, layoutParams);
			// The light overlay theme wrapper styles the toolbar's own widgets, and setPopupTheme
			// styles its overflow menu.
			this.toolbar = new Toolbar(new ContextThemeWrapper(context, R.style.ThemeOverlay_AppCompat_Light)) {
				@Override
				public boolean hasOverlappingRendering() {
					return false;
				}
			};
			AppBarLayout.LayoutParams layoutParams1 = new AppBarLayout.LayoutParams(-1, WindowUtils.getActionBarHeight(context));
			this.toolbar.setPopupTheme(R.style.ThemeOverlay_AppCompat_Light);
			this.toolbar.setNavigationIcon(2131230891);
			layoutParams1.setScrollFlags(16);
			this.appBarLayout.addView(this.toolbar, layoutParams1);
			FrameLayout frameLayout = new FrameLayout(context) {
				@Override
				public boolean hasOverlappingRendering() {
					return false;
				}
			};
			frameLayout.setId(R.id.fragment_container);
			CoordinatorLayout.LayoutParams layoutParams2 = new CoordinatorLayout.LayoutParams(-1, -1);
			// ScrollingViewBehavior places the container below the app bar in the coordinator
			// instead of under it.
			layoutParams2.setBehavior(new AppBarLayout.ScrollingViewBehavior());
			this.addView(frameLayout, layoutParams2);
		}

		@Override
		public boolean hasOverlappingRendering() {
			return false;
		}
	}
}
