/*
 * RecyclerView adapter that shows each suggestion in a closable card and marks one position as
 * activated. Each card displays its suggestion cast to MediaItem. The item list and the selected
 * position are replaced as a whole, and each change triggers a full rebind. Close and image taps
 * on a card go to the listener with the item and its current adapter position. Stable ids come
 * from the hash of each item's label.
 */
package app.chat;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import media.MediaItem;
import app.ui.CloseableCardView;

class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final ItemActionListener listener;
    private List<Suggestion> items;
    /**
     * Defaults to 0, so the first item is activated until a selection is set; a negative value
     * activates none.
     */
    private int selectedPosition;

    public interface ItemActionListener {
        void onRemoveClick(Suggestion suggestion, int position);
        void onImageClick(Suggestion suggestion, int position);
    }

    ItemAdapter(ItemActionListener listener) {
        this.listener = listener;

        // Ids come from label hashes, so items with equal labels share an id.
        setHasStableIds(true);
    }

    void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;

        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CloseableCardView itemView = (CloseableCardView) holder.itemView;

        // Every suggestion bound here must be a MediaItem, or this cast throws ClassCastException.
        itemView.setData((MediaItem) items.get(position));
        itemView.setActivated(position == selectedPosition);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(new CloseableCardView(parent.getContext())) {
            {
                CloseableCardView cardView = (CloseableCardView) itemView;

                cardView.getCloseBtn().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final int position = getBindingAdapterPosition();

                        // A holder that is not bound, or has been removed, reports NO_POSITION
                        // (-1), so the tap is dropped.
                        if (position < 0) return;

                        listener.onRemoveClick(items.get(position), position);
                    }
                });

                cardView.getImageView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final int position = getBindingAdapterPosition();

                        if (position < 0) return;

                        listener.onImageClick(items.get(position), position);
                    }
                });
            }
        };
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty until setItems is called.
        return items == null ? 0 : items.size();
    }

    public void setItems(List<Suggestion> items) {
        this.items = items;

        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getLabel().hashCode();
    }
}
