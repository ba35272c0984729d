/*
 * Shows FileItem rows as ChatRowView cells 70dp high, each bound with a formatted date, the
 * current search query and whether it is selected. setItems replaces the list and refreshes every
 * row. toggleSelection flips membership in a synchronized set and reports the whole set to the
 * listener. Stable ids come from FileItem.id.
 */
package documents.picker;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.ChatRowView;
import app.util.Utils;
import com.cyvevo.ondjoss.components.RecyclerAdapters;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class FileListAdapter extends RecyclerAdapters.AdapterDelegate {

	/**
	 * FileItem does not override equals or hashCode, so membership is by object identity. A list
	 * rebuilt with new instances shows nothing selected.
	 */
	final Set<FileItem> selectedItems = Collections.synchronizedSet(new HashSet<FileItem>());
	private final DateFormat dateFormat;
	private final ChatRowView.RowSelectionDelegate listener;
	private List<FileItem> items;
	private String query;

	FileListAdapter(ChatRowView.RowSelectionDelegate listener) {
		setHasStableIds(true);
		this.listener = listener;
		dateFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault());
		this.query = "";
	}

	@Override
	public boolean isSelectable(RecyclerView.ViewHolder holder) {
		return true;
	}

	FileItem getItem(int position) {
		// Returns null instead of throwing when the list is unset or the position is past the end.
		// With three items, position 3 fails 3 >= 4 and gives null.
		return items != null && items.size() >= position + 1 ? items.get(position) : null;
	}

	@Override
	public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		ChatRowView view = new ChatRowView(parent.getContext());
		view.setLayoutParams(new RecyclerView.LayoutParams(
				RecyclerView.LayoutParams.MATCH_PARENT,
				Utils.dpToPxRounded(70.0f)));
		return new ItemViewHolder(view);
	}

	void setItems(List<FileItem> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	/**
	 * Only stores the query, so rows pick it up on their next bind because no refresh is triggered
	 * here.
	 */
	void setQuery(String query) {
		this.query = query;
	}

	void toggleSelection(FileItem item) {
		// remove returns false when the item was absent, so one call either removes it or adds it.
		if (!selectedItems.remove(item)) {
			selectedItems.add(item);
		}
		listener.onSelectionChanged(selectedItems);
	}

	@Override
	public int getItemCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public long getItemId(int position) {
		return items.get(position).id;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		FileItem item = items.get(position);
		((ChatRowView) holder.itemView).bindSearchResult(
				item,
				dateFormat,
				query,
				selectedItems.contains(item));
	}

	class ItemViewHolder extends RecyclerView.ViewHolder {
		private final ChatRowView row;

		ItemViewHolder(View itemView) {
			super(itemView);
			row = (ChatRowView) itemView;
			row.setDelegate(listener);
		}

		public boolean isChecked() {
			return row.isChecked();
		}

		void setChecked(boolean checked) {
			row.setChecked(checked);
		}

		void setHighlighted(boolean highlighted) {
			row.animateSwap(highlighted);
		}
	}
}
