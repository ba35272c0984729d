/*
 * Shows the usage statistics screen as a RecyclerView list whose adapter is fed by
 * UsageStatsPresenter, with this activity as its view. onCreate builds the layout and the
 * presenter before initViews wires them together. Each resume posts an adapter refresh, and
 * cleanUp runs only when the activity is finishing.
 */
package com.cyvevo.ondjoss.ui.settings.stats;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.cyvevo.ondjoss.core.base.BaseActivity;
import com.cyvevo.ondjoss.ui.settings.SettingsLayout;
import com.cyvevo.ondjoss.utils.FontUtils;
import com.cyvevo.ondjoss.utils.ThemeColors;

public class UsageStatsActivity extends BaseActivity implements UsageStatsView {

	private SettingsLayout binding;
	private UsageStatsAdapter adapter;

	private UsageStatsPresenter presenter;

	private void refreshList() {
		adapter.refresh();
	}

	private void onBackClicked(View v) {
		onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(binding = new SettingsLayout(this));
		// Must come before initViews, which passes the presenter to the adapter.
		presenter = new UsageStatsPresenter(this);
		initViews();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (isFinishing()) cleanUp();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Posted so the refresh runs after the view is attached, and repeated on every return to
		// the screen.
		binding.recyclerView.post(() -> refreshList());
	}

	protected void initViews() {
		getWindow().getDecorView().setBackgroundColor(ThemeColors.getColor(ThemeColors.WINDOW_BACKGROUND));

		setupToolbar(binding.toolbar);
		binding.toolbar.setNavigationOnClickListener(v -> onBackClicked(v));
		((TextView) binding.toolbar.getChildAt(1)).setTypeface(FontUtils.getTitleTypeface());

		binding.recyclerView.setLayoutManager(new LinearLayoutManager(this));
		// A fixed light gray on the layout itself, unlike the theme color set on the window above.
		binding.setBackgroundColor(0xfff0f0f0);
		binding.recyclerView.setItemAnimator(null);
		// Declares that adapter changes do not resize the RecyclerView itself.
		binding.recyclerView.setHasFixedSize(true);

		// The presenter fills both adapter constructor roles.
		adapter = new UsageStatsAdapter(presenter, presenter);
		binding.recyclerView.setAdapter(adapter);
	}
}
