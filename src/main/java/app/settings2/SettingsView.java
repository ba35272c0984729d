/*
 * Lets the presenter open either picker and redraw one row, or every row when the position is
 * negative.
 */
package app.settings2;

import app.base.BaseView;

public interface SettingsView extends BaseView {

	void openLanguagePicker(String selectedLanguages, int requestCode);
	void openThemePicker(byte[] currentTheme, int requestCode);
	void onPickResult(int updatedPosition);
}
