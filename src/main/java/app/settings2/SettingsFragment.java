/*
 * Hosts the settings list and wires in a SettingsPresenter that acts as both the adapter's data
 * source and its click listener. The presenter asks this view to open a theme or language picker
 * with a request code. Picker results come back through onDataReceived to the presenter, which
 * then calls onPickResult to refresh rows. On back, the screen either asks for confirmation when
 * the selection is incomplete, or closes with a result saying whether both selections are
 * non-empty.
 */
package app.settings2;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.base.BackHandler;
import app.base.Navigator;
import app.base2.RecyclerHostFragment;
import app.themes.ThemesFragment;
import app.util.ThemeColors;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.DialogBuilder;
import language.LanguageFragment;

public class SettingsFragment extends RecyclerHostFragment implements SettingsView, BackHandler {

	private SettingsPresenter presenter;
	private SettingsAdapter adapter;

	/**
	 * Leaving through the dialog always reports failure, whatever is selected.
	 */
	private void onLeaveConfirmed(DialogInterface dialogInterface, int n) {
		dispatchResult(false, null);
		Navigator.close(this);
	}

	@Override
	public boolean isSearchEnabled() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Missing arguments or a missing check_on_back flag mean no confirmation is needed on
		// back.
		boolean isConfirmNeeded = getArguments() != null && getArguments().getBoolean("check_on_back", false);
		presenter = new SettingsPresenter(this, isConfirmNeeded);
		setHasOptionsMenu(true);
		setTitleRes2(R.string.brivovia_settings);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		container.setBackgroundColor(ThemeColors.containerBackground.getColor());
		recyclerView.setBackgroundColor(ThemeColors.color(ThemeColors.listBackground));

		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, and only as tall as the rows.
		recyclerView.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
		recyclerView.setItemAnimator(null);

		// The adapter must exist before loadData, because replies call onPickResult, which
		// notifies it.
		adapter = new SettingsAdapter(presenter, presenter);
		recyclerView.setAdapter(adapter);
		presenter.loadData();
	}

	@Override
	public void openThemePicker(byte[] currentThemeData, int requestCode) {
		Bundle args = new Bundle();
		args.putByteArray("current", currentThemeData);

		Navigator.openForResult(getActivity(), ThemesFragment.class, args, requestCode, this);
	}

	@Override
	public void onDataReceived(int requestCode, boolean success, Bundle data) {
		super.onDataReceived(requestCode, success, data);

		presenter.onPickerResult(requestCode, success, data);
	}

	@Override
	public void openLanguagePicker(String selectedLanguages, int requestCode) {
		final Bundle args = new Bundle();
		args.putString("current", selectedLanguages);
		args.putBoolean("multi", true);

		Navigator.openForResult(getActivity(), LanguageFragment.class, args, requestCode, this);
	}

	@Override
	public boolean onBackPressed() {
		if (presenter.isConfirmationNeeded()) {
			final SettingsFragment fragment = this;

			DialogBuilder.create(getActivity())
					.setMessage(R.string.brivovia_config_not_finished_alert)
					.setPositiveButton(R.string.leave, (dialog, which) -> {
						fragment.onLeaveConfirmed(dialog, which);
					})
					.setNegativeButton(R.string.cancel, null)
					.setCancelable(true)
					.show();
			// Both branches consume the back press; here the dialog's positive button does the
			// leaving.
			return true;
		} else {
			// Success means both languages and themes are loaded and non-empty.
			dispatchResult(!presenter.isSelectionEmpty(), null);
			Navigator.close(this);

			return true;
		}
	}

	@Override
	public void onPickResult(int updatedPosition) {
		// A negative position, such as the -1 sent from the presenter's onResume, redraws every
		// row.
		if (updatedPosition < 0) {
			adapter.notifyDataSetChanged();
		} else {
			adapter.notifyItemChanged(updatedPosition);
		}
	}
}
