/*
 * Lets the presenter refresh the list, toggle progress and switch between empty and result states.
 */
package app.braritor;

import app.base.BaseView;

interface SearchView2 extends BaseView {
    int getItemCount();

    void refreshList();

    void setProgressVisible(boolean visible);

    void showEmptyState();

    void showResults();
}
