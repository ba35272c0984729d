/*
 * Calls the presenter makes on the picker screen: show the list or a message, switch selection
 * mode, update the count and rows, and return the chosen documents.
 */
package documents.picker;

import java.util.ArrayList;
import java.util.List;

import app.base.BaseView;

interface DocumentPickerView extends BaseView {
	void showSelectedCount(int size);

	void showDocuments(List<FileItem> filteredGifs);

	void refreshAll();

	void showEmptyMessage(int id, String query);

	void setSelectionMode(boolean selectionMode, FileItem initiatedSelectionItem);

	void refreshItem(FileItem file, int position);

	void onDocumentsSelected(ArrayList<FileItem> items);

	androidx.lifecycle.LifecycleOwner getViewLifecycleOwner();
}
