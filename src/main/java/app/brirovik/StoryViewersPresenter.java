/*
 * Loads the viewers or the repliers of one story message and hands them to a StoryViewersView.
 * loadViewers first shows the count it was given, then asks ChatManager for the list. The list
 * comes back as a storyViewersLoaded event. The event is dropped unless its message id and mode
 * match this presenter. When the loaded list size differs from the count, the new count goes to
 * the view, to ChatManager and to the view's onSeenChanged. The observer added in the constructor
 * is removed again in onDestroy.
 */
package app.brirovik;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import java.util.ArrayList;

import app.session.ChatManager;
import app.story.StoryEntry;
import app.story.TimedStoryEntry;

class StoryViewersPresenter<V extends StoryViewersView> extends BasePresenter<V> implements EventBus.EventListener {
    private final int mode;
    private final long messageId;
    private int count;
    private ArrayList<StoryEntry> items;

    public StoryViewersPresenter(V view, final long messageId, final int count, final boolean forViews) {
        super(view);
        this.messageId = messageId;
        this.count = count;
        // Mode 1 lists views and mode 2 lists replies. The same value goes out with the request
        // and is checked on each event, so a list loaded for the other mode is ignored.
        this.mode = forViews ? 1 : 2;
        EventBus.getInstance().addObserver(this, EventBus.storyViewersLoaded);
    }

    public void loadViewers() {
        this.getView().showSeenCount(this.count, this.mode, false);
        ChatManager.getInstance().loadStoryViewers(this.messageId, this.requestGuid, this.mode, true);
    }

    @Override
    public void onDestroy() {
        EventBus.getInstance().removeObserver(this, EventBus.storyViewersLoaded);
        super.onDestroy();
    }

    private void onItemsLoaded(final ArrayList<StoryEntry> items) {
        this.items = items;
        this.getView().showViewers(items);

        // Example: opened with count 5, a loaded list of 7 sets count to 7. It then relabels the
        // title with reload true, which keeps the existing list setup.
        if (this.count != items.size()) {
            this.count = items.size();

            this.getView().showSeenCount(this.count, this.mode, true);
            ChatManager.getInstance().setStoryViewersCount(this.messageId, this.count, this.mode == 1);
            this.getView().onSeenChanged(this.count, this.messageId, this.mode == 1);
        }
    }

    @Override
    public void onEvent(int id, Object... args) {
        if (id == EventBus.storyViewersLoaded) {
            if ((long) args[0] != this.messageId) return;

            if ((int) args[2] != this.mode) return;
            this.onItemsLoaded((ArrayList<StoryEntry>) args[1]);
        }
    }

    /**
     * position indexes the list from the last load. A timed entry whose lastMessageId is 0 or less
     * gets a deleted-message error instead of being picked.
     */
    public void onItemTapped(int position) {
        final StoryEntry item = this.items.get(position);

        if (item instanceof TimedStoryEntry) {
            if (((TimedStoryEntry) item).lastMessageId <= 0) {
                this.getView().showErrorCode(R.string.message_deleted);

                return;
            }
        }

        this.getView().onItemSelected(item);
    }
}
