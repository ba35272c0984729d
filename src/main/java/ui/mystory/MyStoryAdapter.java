/*
 * Feeds a grid of story cards from a SelectionSource. Position 0 is always an add card showing the
 * signed-in user's avatar, and each later position shows one story with its checked state. The
 * source is read on every count and bind, so any change to its list or selection needs only a
 * data-set refresh to show.
 */
package ui.mystory;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.message.MessageItem;
import app.settings.AppPreferences;
import app.share.StoryListAdapter;
import app.ui.FeedCardView;

import com.cyvevo.ondjoss.components.RecyclerAdapters;

import java.util.ArrayList;

class MyStoryAdapter extends RecyclerAdapters.AdapterDelegate {

    /**
     * Supplies the story list, the owning user id and the selection test; MyStoryPresenter
     * implements it.
     */
    public interface SelectionSource {
        int getUserId();
        ArrayList<MessageItem> getStories();
        boolean isSelected(long id);
    }

    private final SelectionSource source;

    MyStoryAdapter(SelectionSource source) {
        this.source = source;
    }

    @Override
    public boolean isEnabled(RecyclerView.ViewHolder holder) {
        return true;
    }

    @Override
    public int getItemCount() {
        // The extra 1 is the add card, so an empty list still yields one item; three stories give
        // four.
        return 1 + source.getStories().size();
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 1 : 2;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FeedCardView cardView = (FeedCardView) holder.itemView;

        if (holder.getItemViewType() == 1) {
            // Header item
            cardView.setAvatarUrl(AppPreferences.getInstance().getCurrentUser().getAvatarUrl());
        } else {
            // Shifts past the add card: position 2 reads story index 1.
            MessageItem item = source.getStories().get(position - 1);
            cardView.bind(new StoryListAdapter.StoryItemModel(source.getUserId(), item), null);
            cardView.setChecked(source.isSelected(item.getId()));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        boolean isAdd = viewType == 1;
        FeedCardView cardView = new FeedCardView(parent.getContext(), isAdd, true);
        return new RecyclerAdapters.SectionViewHolder(cardView);
    }
}
