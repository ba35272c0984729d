/*
 * Loads the user's language and theme selections from the network, holds them for the adapter, and
 * sends new selections back when a picker returns. Each network reply goes through a handle method
 * that switches to the UI thread before an apply method updates state and tells the view which row
 * to redraw. Only the initial loads set bits in loadedFlags, so a row keeps its loading state
 * until its first fetch succeeds. Request code 1 stands for themes and 2 for languages, both when
 * opening pickers and when reading their results.
 */
package app.settings2;

import android.os.Bundle;
import android.text.TextUtils;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;

import app.util.Utils;
import app.wire.LongList;
import app.wire.StringList;
import net.lordatro.schema.CallCountRequest;
import net.lordatro.schema.StringArray;
import theming.Theme;
import theming.ThemeList;
import theming.ThemeRequest;
import rpc.RpcError;
import serialization.BinaryReader;
import sessionmanager.NetworkManager;
import wire2.Envelope;

public class SettingsPresenter extends BasePresenter<SettingsView> implements SettingsAdapter.SettingsSource, SettingsAdapter.ItemClickListener {

	private final boolean checkOnBack;
	private ThemeList themes;

	private StringArray languages;
	// bit 2: languages loaded, bit 1: themes loaded
	private int loadedFlags;

	public SettingsPresenter(SettingsView view, boolean confirmOnBack) {
		super(view);
		this.checkOnBack = confirmOnBack;
	}

	/**
	 * On error the loaded bit stays clear, so the languages row stays disabled with its loading
	 * text while the view shows an error and refreshes.
	 */
	private void applyLanguages(RpcError rpcError, StringArray languages) {
		if (rpcError == null) {
			this.languages = languages;
			loadedFlags |= 2;
			getView().onPickResult(SettingsAdapter.TYPE_LANGUAGES);
			return;
		}
		SettingsView testView = getView();
		testView.showErrorCode(R.string.error_when_process);
		getView().refresh();
	}

	private void handleLanguages(StringArray languages, RpcError rpcError) {
		Utils.runOnUiThread(() -> applyLanguages(rpcError, languages));
	}

	private void applyThemes(RpcError rpcError, ThemeList themeList) {

		if (rpcError == null) {
			this.themes = themeList;
			loadedFlags |= 1;
			getView().onPickResult(SettingsAdapter.TYPE_THEMES);
			return;
		}

		SettingsView view = getView();
		view.showErrorCode(R.string.error_when_process);
		getView().refresh();
	}

	private void handleThemes(ThemeList themeList, RpcError rpcError) {
		Utils.runOnUiThread(() -> applyThemes(rpcError, themeList));
	}

	private void applyLanguageSelection(RpcError rpcError, StringArray languages) {
		if (rpcError == null) {
			this.languages = languages;
			getView().onPickResult(SettingsAdapter.TYPE_LANGUAGES);
		} else {
			getView().setTitleRes(R.string.error_when_process);
		}
	}

	private void handleLanguageSelection(StringArray newLanguages, RpcError rpcError) {
		Utils.runOnUiThread(() -> applyLanguageSelection(rpcError, newLanguages));
	}

	private static Long getThemeId(Theme themeWrapper) {
		return themeWrapper.id;
	}

	private void applyThemeSelection(RpcError rpcError, ThemeList newThemes) {

		if (rpcError == null) {
			this.themes = newThemes;
			getView().onPickResult(SettingsAdapter.TYPE_THEMES);
		} else {
			getView().setTitleRes(R.string.error_when_process);
		}
	}

	private void handleThemeSelection(ThemeList newThemes, final Envelope envelope, RpcError rpcError) {
		Utils.runOnUiThread(() -> applyThemeSelection(rpcError, newThemes));
	}

	private void requestLanguages() {
		CallCountRequest request = new CallCountRequest();
		request.flags |= 1;

		bindRequest(NetworkManager.getInstance().sendRequest(request, (reply, error) -> handleLanguages(reply, error)));
	}

	private void requestThemes() {
		ThemeRequest themeRequest = new ThemeRequest();
		themeRequest.flags |= 1;

		bindRequest(NetworkManager.getInstance().sendRequest(themeRequest, (result, error) -> handleThemes(result, error)));
	}

	private void submitLanguages(String[] languageArray) {
		StringList languageList = new StringList();
		languageList.items = new ArrayList<>(Arrays.asList(languageArray));

		bindRequest(NetworkManager.getInstance().sendRequest(languageList, (response, error) -> handleLanguageSelection(response, error)));
	}

	/**
	 * Only theme ids are sent; on success the locally parsed list is stored, unlike languages,
	 * where the reply is stored.
	 */
	private void submitThemes(ThemeList themes) {
		LongList request = new LongList();
		ArrayList<Long> themeIds = themes.items.stream()
				.map(theme -> getThemeId(theme))
				.collect(Collectors.toCollection(ArrayList::new));
		request.values = themeIds;

		bindRequest(NetworkManager.getInstance().sendRequest(request, (response, error) -> {
			handleThemeSelection(themes, response, error);
		}));
	}

	/**
	 * Returns true if either selection is missing or empty; languages are checked by their codes,
	 * not their names.
	 */
	public boolean isSelectionEmpty() {
		if (themes == null || languages == null) {
			return true;
		}

		return languages.codes.isEmpty() || themes.items.isEmpty();
	}

	@Override
	public void onResume() {
		super.onResume();
		getView().onPickResult(-1);
	}

	public void onPickerResult(int requestCode, boolean accept, Bundle result) {
		// A cancelled picker or a missing bundle leaves the stored selections unchanged.
		if (!accept || result == null) return;
		BinaryReader reader;
		if (requestCode == 1) {
			byte[] dat = result.getByteArray("themes");

			if (dat == null || dat.length <= 0) return;

			reader = new BinaryReader(dat);
			reader.setStrict(false);
			// The picker writes the list with its constructor id.
			reader.readHeader(false);

			ThemeList selectedThemes = new ThemeList();

			selectedThemes.readFrom(reader, false);
			reader.cleanup();
			submitThemes(selectedThemes);
		} else  if (requestCode == 2) {
			String languages = result.getString("lang_code");

			if (!Utils.isBlank(languages)) {
				// For example, "en,fr" becomes the two codes en and fr; blank input sends no
				// request.
				String[] langs = TextUtils.split(languages, ",");
				submitLanguages(langs);
			}
		}
	}

	public void loadData() {
		requestLanguages();
		requestThemes();
	}

	/**
	 * Confirmation is required only when the fragment asked for it and a selection is still
	 * missing or empty.
	 */
	public boolean isConfirmationNeeded() {
		return checkOnBack && isSelectionEmpty();
	}

	@Override
	public boolean isThemesLoading() {
		return (loadedFlags & 1) == 0;
	}

	@Override
	public String getLanguagesText() {
		// Null, returned here for no names, is shown by the adapter as its undefined label.
		if (languages == null || languages.names.isEmpty())
			return null;

		StringBuilder builder = new StringBuilder();

		// Directly building string from the list

		for (String language : languages.names) {
			if (builder.length() != 0) {
				builder.append(", ");
			}
			builder.append(language);
		}
		return builder.toString();
	}

	@Override
	public boolean isLanguagesLoading() {
		return (loadedFlags & 2) == 0;
	}

	@Override
	public String getThemesText() {
		// Names are joined with commas, for example two themes become "A, B"; no themes returns
		// null.
		if (this.themes == null || this.themes.items.isEmpty()) return null;

		StringBuilder retVal = new StringBuilder();

		for (Theme theme : themes.items) {
			if (retVal.length() != 0) {
				retVal.append(", ");
			}
			retVal.append(theme.name);
		}
		return retVal.toString();
	}

	@Override
	public void onItemClicked(int id) {

		// Any id other than the themes row opens the language picker, which covers the languages
		// row at position 0.
		if (id == SettingsAdapter.TYPE_THEMES) {

			byte[] selectedThemes = null;

			if (this.themes != null && !this.themes.items.isEmpty()) {
				// The current list is serialized for the picker; with no themes, null is passed
				// instead.
				BinaryReader writer = new BinaryReader();
				themes.writeTo(writer);
				selectedThemes = writer.toByteArray();
				writer.cleanup();
			}

			getView().openThemePicker(selectedThemes, 1);
		} else {

			String languages = null;
			if (this.languages != null && !this.languages.codes.isEmpty()) {
				// Codes are joined with commas, the same separator onPickerResult splits on when
				// the picker returns.
				languages = TextUtils.join(",", this.languages.codes);
			}
			getView().openLanguagePicker(languages, 2);
		}
	}
}
