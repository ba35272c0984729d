/*
 * Screen operations that BackgroundPresenter calls to show options, previews, permissions and
 * results.
 */
package app.chat.background;

import java.util.List;

import app.base.BaseView;

interface BackgroundView extends BaseView {

    void showEmptyState();

    void requestPermission();

    void returnResult(int type, String value);

    void showItems(List<BackgroundAdapter.Option> options);

    void openPreview(int type, String value);

  void enableMenu();
}
