/*
 * Runs the sound settings screen, a RecyclerView list whose adapter and row actions are driven by
 * SoundSettingPresenter, with this activity acting as its view. The presenter calls back here to
 * show a color choice dialog, open the system ringtone picker, scroll, refresh rows, or start and
 * stop ReliableNotificationService. Picker results and SOUND_SETTINGS bus events are routed back
 * into the presenter. The presenter must exist before initViews runs. The bus registration made
 * there is dropped in onPause when finishing, otherwise in onDestroy.
 */
package com.cyvevo.ondjoss.ui.settings.sound;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.DialogBuilder;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.core.base.BaseActivity;
import com.cyvevo.ondjoss.service.ReliableNotificationService;
import com.cyvevo.ondjoss.ui.settings.SettingsLayout;
import com.cyvevo.ondjoss.utils.FontUtils;
import com.cyvevo.ondjoss.utils.ThemeColors;
import com.cyvevo.ondjoss.utils.WindowUtils;

public class SoundSettingActivity extends BaseActivity implements SoundSettingView, EventBus.EventListener {

	private SettingsLayout binding;
	private SoundAdapter adapter;

	/**
	 * Built in onCreate before initViews, which reads it for the adapter, the style check and
	 * start().
	 */
	private SoundSettingPresenter presenter;

	private void onBackClicked(View v) {
		onBackPressed();
	}

	// Colors the status and navigation bars to match the theme
	private void applySystemBars() {
		// Both bar colors need API 21, and the WindowUtils status bar calls are further limited to
		// API 23 and up.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(ThemeColors.getColor(ThemeColors.STATUS_BAR));
			getWindow().setNavigationBarColor(Color.BLACK);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (presenter.isDarkStyle()) {
					WindowUtils.applyAlternateStatusBar(this);
				} else WindowUtils.applyDefaultStatusBar(this);
			}
		}
	}

	private void refreshList() {
		adapter.refresh();
	}

	private void refreshItem(int index) {
		adapter.refreshItem(index);
	}

	private void scrollToPosition(final int position) {
		binding.recyclerView.scrollToItem(position);
	}

	protected void initViews() {
		setupToolbar(binding.toolbar);
		binding.toolbar.setNavigationOnClickListener(v -> onBackClicked(v));
		((TextView) binding.toolbar.getChildAt(1)).setTypeface(FontUtils.getTitleTypeface());

		binding.recyclerView.setLayoutManager(new LinearLayoutManager(this));
		// With no item animator, refreshItem rebinds rows in place without the default change
		// animation.
		binding.recyclerView.setItemAnimator(null);

		// The presenter fills both adapter constructor roles.
		adapter = new SoundAdapter(presenter, presenter);
		binding.recyclerView.setAdapter(adapter);

		// Lets presenter.handleEvent see SOUND_SETTINGS events; it must be paired with the
		// unregister in onPause or onDestroy.
		EventBus.getInstance().register(this, EventBus.SOUND_SETTINGS);

		// Light style only: window, title, header and back icon take their colors from
		// ThemeColors, while dark style keeps the layout's own colors.
		if (!presenter.isDarkStyle()) {
			getWindow().getDecorView().setBackgroundColor(ThemeColors.getColor(ThemeColors.WINDOW_BACKGROUND));
			((TextView) binding.toolbar.getChildAt(1)).setTextColor(ThemeColors.getColor(ThemeColors.TITLE_TEXT));
			binding.header.setBackgroundColor(ThemeColors.getColor(ThemeColors.HEADER_BACKGROUND));
			// mutate() keeps the tint from reaching other users of the same icon drawable.
			if (binding.toolbar.getNavigationIcon() != null)
				binding.toolbar.getNavigationIcon().mutate().setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.NAV_ICON), PorterDuff.Mode.SRC_IN));

			applySystemBars();
		}
		// Started last, so any view callbacks it makes find the adapter and the bus registration
		// already in place.
		presenter.start();
	}

	@Override
	public void showColorPicker(String[] colors, int selectedIndex, final e.a.a.e.b<Integer> emitter) {
		AlertDialog.Builder builder = DialogBuilder.create(this);
		builder.z(R.string.led_color);
		// Picking a row closes the dialog and hands the chosen index, such as 2 for the third
		// color, to the emitter.
		builder.setSingleChoiceItems(colors, selectedIndex, (dialog, which) -> {
			dialog.dismiss();
			emitter.a(which);
		});
		builder.t(R.string.cancel, null);
		builder.D();
	}

	@Override
	public void scrollTo(int position) {
		// The 50 ms delay gives the list time to lay out pending changes before the scroll runs.
		binding.recyclerView.postDelayed(() -> scrollToPosition(position), 50);
	}

	@Override
	public void pickRingtone(Uri existing, int reqCode, Uri defaultUri) {
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		// Request code 2 asks for ringtones, and any other code, such as 1, asks for notification
		// sounds. The same code comes back in onActivityResult so the presenter can tell the
		// requests apart.
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, reqCode == 2 ? RingtoneManager.TYPE_RINGTONE : RingtoneManager.TYPE_NOTIFICATION);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, defaultUri);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existing);
		startActivityForResult(intent, reqCode);
	}

	@Override
	public void refreshItems(int... indexes) {
		// Each index is posted on its own, so indexes 1 and 4 queue two separate refreshes that
		// run later on the UI thread.
		for (final int i : indexes) binding.recyclerView.post(() -> refreshItem(i));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to the presenter, including cancelled ones, so it must check
		// requestCode and resultCode itself.
		presenter.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(binding = new SettingsLayout(this));
		// A missing extra counts as false.
		boolean fromReliableService = getIntent().getBooleanExtra("from_reliable", false);
		presenter = new SoundSettingPresenter(this, fromReliableService);
		initViews();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering and cleanUp happen only when the activity is finishing; in other cases
		// onDestroy does the unregister.
		if (isFinishing()) {
			EventBus.getInstance().unregister(this, EventBus.SOUND_SETTINGS);
			cleanUp();
		}
	}

	@Override
	protected void onDestroy() {
		// A destroy without finishing (such as a configuration change) skipped the unregister in onPause.
		if (!isFinishing()) EventBus.getInstance().unregister(this, EventBus.SOUND_SETTINGS);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Posted so the refresh runs after the view is attached. It repeats on every resume, so
		// rows can reflect changes made while away, such as a sound chosen in the picker.
		binding.recyclerView.post(() -> refreshList());
	}

	@Override
	public void setReliableService(boolean isChecked) {
		if (isChecked) {
			ReliableNotificationService.start(this);
		} else ReliableNotificationService.stop(this);
	}

	@Override
	public void onEvent(int eventType, Object... data) {
		// Only the event type is passed on; any data payload is dropped.
		presenter.handleEvent(eventType);
	}
}
