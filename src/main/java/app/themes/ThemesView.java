/*
 * Callbacks the themes presenter uses to update the fragment's FAB, chips, checkboxes and list,
 * and to return the chosen themes.
 */
package app.themes;

import app.base.BaseView;

interface ThemesView extends BaseView {
    void setFabVisible(boolean visible, boolean animate);

    void returnThemes(byte[] serialized);

    void updateChip(boolean selected, long themeId);

    void syncCheckStates();

    void notifyAdapter(int position);
}
