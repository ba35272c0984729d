/*
 * Binds ChatManager's story boxes to FeedCardView rows, or to one InviteView placeholder while no
 * boxes exist and loading has not finished. getItemCount records its result in lastCount, and
 * hasCountChanged compares against it so StoriesFragment can decide between a full refresh and a
 * partial one.
 */
package app.share;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.RecyclerAdapters;

import app.chat.message.MessageItem;
import app.session.ChatManager;
import app.story.StoryBox;
import app.ui.FeedCardView;
import app.util.ColorUtils;
import app.util.LayoutParamsFactory;
import app.util.Utils;
import app.widget.InviteView;

import java.util.ArrayList;

/**
 * Lists the story boxes held by ChatManager, with one placeholder row while none are known
 * and loading has not finished.
 */
public class StoryListAdapter extends RecyclerAdapters.AdapterDelegate {

    private String label;
    /**
     * Last non-zero result of getItemCount; the zero return leaves it unchanged.
     */
    private int lastCount;

    @Override
    public boolean isEnabled(RecyclerView.ViewHolder holder) {
        // Only story cards (type 0) take clicks; the placeholder does not.
        return holder.getItemViewType() == 0;
    }

    public StoryBox getStory(int index) {
        ArrayList<StoryBox> boxes = ChatManager.getInstance().storyBoxes;
        if (index >= 0 && index < boxes.size()) {
            return boxes.get(index);
        }
        return null;
    }

    public boolean hasCountChanged() {
        int lc = lastCount;
        // Calling getItemCount here also overwrites lastCount, so an immediate second call returns
        // false unless the count is 1. A count of 1 always reports a change, which covers the
        // placeholder row.
        return lc != getItemCount() || lc == 1;
    }

    @Override
    public int getItemCount() {
        int size = ChatManager.getInstance().storyBoxes.size();
        // Loaded with no boxes means no rows at all; not yet loaded with no boxes means one
        // placeholder row.
        if (size == 0 && ChatManager.getInstance().storiesLoaded) {
            return 0;
        }
        // Reserve one row for the "no recent story" placeholder
        if (size == 0) {
            ++size;
        }
        return lastCount = size;
    }

    @Override
    public int getItemViewType(int position) {
        // Reachable only when the box list is empty, where position 0 is the placeholder.
        if (position == ChatManager.getInstance().storyBoxes.size()) {
            return 1;
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.itemView instanceof FeedCardView) {
            StoryBox box = getStory(position);
            // Out-of-range positions bind nothing.
            if (box == null) {
                return;
            }
            ((FeedCardView) holder.itemView).bind(new StoryItemModel(box.userId, null), label);
        } else if (holder.getItemViewType() == 1) {
            ((InviteView) ((FrameLayout) holder.itemView).getChildAt(0)).applyLightTheme();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View result;
        if (viewType == 0) {
            result = new FeedCardView(parent.getContext(), false, false);
        } else if (viewType == 1) {
            InviteView inviteView = new InviteView(parent.getContext());
            inviteView.getTitle().setText(R.string.no_recent_story);
            inviteView.getSubtitle().setText(R.string.no_recent_story_desc);
            inviteView.getImage().setImageResource(R.drawable.round_history_toggle_off_white_48);
            inviteView.getImage().setColorFilter(ColorUtils.getColor(R.color.blue_grey_400));
            inviteView.getButton().setVisibility(View.GONE);
            FrameLayout inviteHolder = new FrameLayout(parent.getContext());
            // -2 is WRAP_CONTENT; the InviteView is centered with a 24 dp bottom margin.
            inviteHolder.addView(inviteView, LayoutParamsFactory.createFrameParamsWithMargins(-2, -2, Gravity.CENTER, 0, 0, 0, Utils.dpToPxRounded(24)));
            result = inviteHolder;
        } else {
            throw new IllegalStateException("Unknown view type " + viewType);
        }
        // Cards fill the width and wrap their height; the placeholder frame fills both, so its
        // InviteView is centered in the whole grid area.
        result.setLayoutParams(new RecyclerView.LayoutParams(-1, (viewType != 1) ? -2 : -1));
        return new RecyclerAdapters.SectionViewHolder(result);
    }

    public static class StoryItemModel implements FeedCardView.FeedItemSource {
        private final int position;
        private final MessageItem story;

        /**
         * onBindViewHolder passes the user id as position and null as story, so the lookups below
         * are keyed by user id.
         */
        public StoryItemModel(int position, MessageItem story) {
            this.position = position;
            this.story = story;
        }

        @Override
        public MessageItem getItem() {
            MessageItem msg = story;
            // Falls back to ChatManager.messageItems when no item was given.
            return msg == null ? ChatManager.getInstance().messageItems.get(position) : msg;
        }

        @Override
        public int getProgress() {
            // Reads unreadCount from the storyBoxesById entry under this key.
            return ChatManager.getInstance().storyBoxesById.get(position).unreadCount;
        }
    }
}
