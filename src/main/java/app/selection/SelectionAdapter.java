/*
 * Grid adapter that shows MediaItems in MediaItemView cells and keeps the picked items in an
 * insertion-ordered set. Every cell reports clicks to the Listener with its item and position.
 * Long clicks are wired only when multi-select was enabled at construction. toggleItem and
 * deselectItem change the set and then report the whole set through onSelectionChanged. bindItem
 * reads the set and the listener's current multi-select mode to draw each cell's check state.
 */
package app.selection;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvevo.ondjoss.components.RecyclerAdapters;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import media.MediaItem;

import app.ui.MediaItemView;

public class SelectionAdapter extends RecyclerAdapters.AdapterDelegate {

    public interface Listener {
        void onItemClicked(ImageView thumbnailIv, MediaItem medium, int position);

        void onItemLongClicked(ImageView thumbnailIv, MediaItem medium, int position);

        void onSelectionChanged(Set<MediaItem> selectedItems);

        boolean isMultiSelect();
    }

    private final boolean multiSelect;
    private Listener listener;
    private List<MediaItem> items;
    /**
     * LinkedHashSet keeps selections in the order they were picked. The wrapper synchronizes each
     * single call, but iterating the set is not covered by the wrapper.
     */
    private final Set<MediaItem> selected = Collections.synchronizedSet(new LinkedHashSet<MediaItem>());

    SelectionAdapter(Listener listener, boolean multiSelect) {
        this.listener = listener;
        this.multiSelect = multiSelect;
    }

    /**
     * These static accessors expose private state to the inner ViewHolder, which reads the flag,
     * listener, list and set through them.
     */
    static boolean isMultiSelectEnabled(SelectionAdapter selectionAdapter) {
        return selectionAdapter.multiSelect;
    }

    static Listener getListener(SelectionAdapter selectionAdapter) {
        return selectionAdapter.listener;
    }

    static List getItems(SelectionAdapter selectionAdapter) {
        return selectionAdapter.items;
    }

    static Set getSelected(SelectionAdapter selectionAdapter) {
        return selectionAdapter.selected;
    }

    @Override
    public boolean isEnabled(RecyclerView.ViewHolder vh) {
        return true;
    }

    void clearSelection() {
        selected.clear();
    }

    MediaItem getItemAt(int position) {
        // Returns null when items is unset or the position is past the end. For example, with 5
        // items, position 5 fails 5 >= 6 and gives null.
        if (items != null && items.size() >= position + 1) {
            return items.get(position);
        }
        return null;
    }

    Set<MediaItem> getSelectedItems() {
        // Returns the live set rather than a copy, so callers see later toggles and clears.
        return selected;
    }

    public int indexOfItem(MediaItem item) {
        // Uses equals on the list and gives -1 when the item is absent.
        return items.indexOf(item);
    }

    void deselectItem(MediaItem item) {
        selected.remove(item);
        // The listener is notified even when the item was not selected, and it receives the live
        // set.
        listener.onSelectionChanged(selected);
    }

    void setItems(List<MediaItem> items) {
        this.items = items;
        // The list is kept by reference and every row is rebound.
        notifyDataSetChanged();
    }

    void toggleItem(MediaItem item) {
        // remove returns false only when the item was absent, so one call either deselects or
        // selects. Toggling the same item twice leaves the set as it was.
        if (!selected.remove(item))
            selected.add(item);

        // notify
        listener.onSelectionChanged(selected);
    }

    @Override
    public int getItemCount() {
        // Zero until setItems supplies a list.
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        MediaItem medium = items.get(position);

        // remember where the item is shown
        medium.position = viewHolder.getAdapterPosition();

        ViewHolder vh = (ViewHolder) viewHolder;
        vh.bindItem(medium);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MediaItemView view = new MediaItemView(parent.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private MediaItemView content;

        ViewHolder(View itemView) {
            super(itemView);
            this.content = (MediaItemView) itemView;

            // Click is always wired. Long click depends on the flag fixed when the adapter was
            // built.
            this.content.getContentFl().setOnClickListener(this::onContentClicked);

            if (SelectionAdapter.isMultiSelectEnabled(SelectionAdapter.this)) {
                this.content.getContentFl().setOnLongClickListener(this::onContentLongClicked);
            }
        }

        private void onContentClicked(View view) {
            final int position = getAdapterPosition();
            // A negative position means the holder is no longer bound to a row, so the click is
            // ignored.
            if (position < 0) {
                return;
            }
            final MediaItem medium = (MediaItem) SelectionAdapter.getItems(SelectionAdapter.this).get(position);
            SelectionAdapter.getListener(SelectionAdapter.this).onItemClicked(content.getThumbnailIv(), medium, position);
        }

        private boolean onContentLongClicked(View view) {
            final int position = getAdapterPosition();
            if (position < 0) {
                // Returning false leaves the long press unconsumed.
                return false;
            }
            final MediaItem medium = (MediaItem) SelectionAdapter.getItems(SelectionAdapter.this).get(position);
            SelectionAdapter.getListener(SelectionAdapter.this).onItemLongClicked(content.getThumbnailIv(), medium, position);
            return true;
        }

        public void bindItem(MediaItem item) {
            // The multi-select mode is asked of the listener at every bind, so the mode can change
            // without a new adapter. The check state comes from the set at that moment.
            content.bindMedia(item, SelectionAdapter.getListener(SelectionAdapter.this).isMultiSelect(),
                    SelectionAdapter.getSelected(SelectionAdapter.this).contains(item));
        }

        public ImageView getThumbnailView() {
            return content.getThumbnailIv();
        }

        public boolean isChecked() {
            return content.isChecked();
        }

        public void setChecked(boolean checked) {
            content.setChecked(checked);
        }

        /**
         * Shows or hides the cell's check mark without changing whether it is checked.
         */
        void setMultiSelectMode(boolean active) {
            content.setCheckVisible(active);
        }

    }
}
