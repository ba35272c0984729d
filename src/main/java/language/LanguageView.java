/*
 * Callbacks LanguagePresenter uses to refresh rows, toggle done, and return a result.
 */
package language;

import app.base.BaseView;

interface LanguageView extends BaseView {
    void setLanguagesTitle();

    void setDoneVisible(boolean visible);

    void notifyItemChanged(int position);

    void returnResult(String code, String name);
}
