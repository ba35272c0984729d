/*
 * The view contract FileListPresenter calls to open files, toggle sharing, and switch between
 * loading, empty and list states.
 */
package app.files;

import java.io.File;
import java.util.ArrayList;

import app.base.BaseView;
import app.wire.core.Variant;

interface FileListView extends BaseView {
  void showFileOpener(File file, String mime1, String mime2, ArrayList<Variant> suggestions);
  void setShareEnabled(boolean enabled);
  void hideEmptyState();
  void showEmptyState();
  void hideLoading(int sourceType);
  void showLoading(int sourceType);
  void showList();
}
