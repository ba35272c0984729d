/*
 * Loads the starred messages for one conversation, or for none in particular when the chat id is
 * 0, and serves them to the adapter as its FavoriteSource. Results arrive through EventBus. start
 * registers for loaded and changed events and requests up to 200 messages from ChatManager.
 * onEvent merges loaded messages or drops unstarred ones, then asks the view to refresh. The
 * ArrayList gives the adapter order and positions, while the LongSparseArray keyed by message id
 * blocks duplicates and finds removed items; both are updated together. onDestroy unregisters both
 * listeners.
 */
package app.favorites;

import androidx.collection.LongSparseArray;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import app.chat.message.MessageItem;
import app.session.ChatManager;

import java.util.ArrayList;

class FavoritesPresenter<V extends FavoritesView> extends BasePresenter<V> implements FavoritesAdapter.FavoriteSource, EventBus.EventListener {

    private final long chatId;
    private final ArrayList<MessageItem> favorites = new ArrayList<>();
    private final LongSparseArray<MessageItem> favoriteIds = new LongSparseArray<>();
    private boolean hasMore = false;

    FavoritesPresenter(V view, long chatId) {
        super(view);
        this.chatId = chatId;
    }

    /**
     * Unstars the given ids in one dialog; the list itself changes only when a favorites-changed
     * event arrives in onEvent.
     */
    private static void removeFavorites(ArrayList<Long> msgIds, long peerId) {
        ChatManager.instance().setFavorites(msgIds, false, peerId, 0);
    }

    private void unstarAllMessages() {
        // Groups ids by dialog so ChatManager gets one call per conversation. For example,
        // messages 5 and 6 in dialog 12 plus message 7 in dialog -3 give two calls: [5, 6] for 12
        // and [7] for -3.
        LongSparseArray<ArrayList<Long>> tmp = new LongSparseArray<>();
        for (int i = 0; i < favorites.size(); i++) {
            long msgId = favorites.get(i).getId();
            long eventId = favorites.get(i).getDialogId();
            ArrayList<Long> msgIds = tmp.get(eventId);
            if (msgIds == null) {
                msgIds = new ArrayList<>();
                tmp.put(eventId, msgIds);
            }
            msgIds.add(msgId);
        }

        for (int i=0; i < tmp.size(); i++) {
            long eventId = tmp.keyAt(i);
            ArrayList<Long> msgIds = tmp.valueAt(i);
            ChatManager.instance().setFavorites(msgIds, false, eventId, 0);
        }
    }

    /**
     * The id and dialog are captured now, so the confirmed action still targets this message if
     * the list shifts before the user answers; pos must be a valid index.
     */
    public void confirmUnstar(final int pos) {
        final MessageItem message = favorites.get(pos);
        ArrayList<Long> msgIds = new ArrayList<>();
        msgIds.add(message.getId());
        long peerId = message.getDialogId();
        getView().showConfirm(true, R.string.unstar, R.string.unstar_this_message, R.string.remove, R.string.no, () -> removeFavorites(msgIds, peerId));
    }

    public void confirmUnstarAll() {
        getView().showConfirm(true, R.string.unstar_all, R.string.unstar_all_messages, R.string.unstar, R.string.no, this::unstarAllMessages);
    }

    public void start() {
        // The loading view stays up until the first loaded event calls showContent.
        this.getView().showEmpty();
        if (chatId != 0)
            getView().showConversationHeader();
        // Listeners are registered before the request is sent, so the reply can be received.
        EventBus.getInstance().register(this, EventBus.EVENT_FAVORITES_LOADED);
        EventBus.getInstance().register(this, EventBus.EVENT_FAVORITES_CHANGED);
        // Requests up to 200 messages from offset 0; the third argument is true only for a single
        // conversation.
        ChatManager.instance().loadMessages(this.chatId, 0, chatId != 0, requestGuid, 200);
    }

    @Override
    public void onDestroy() {
        EventBus.getInstance().unregister(this, EventBus.EVENT_FAVORITES_LOADED);
        EventBus.getInstance().unregister(this, EventBus.EVENT_FAVORITES_CHANGED);
        super.onDestroy();
    }

    @Override
    public ArrayList<MessageItem> getFavorites() {
        return favorites;
    }

    @Override
    public void onEvent(int eventCode, Object... args) {
        if (eventCode == EventBus.EVENT_FAVORITES_LOADED) {
            // Replies for any other chat id are ignored.
            long chatId = (long) args[0];
            if (chatId != this.chatId)
                return;
            ArrayList<MessageItem> result = (ArrayList<MessageItem>) args[1];
            if (getView().isHostFinishing()) {
                return;
            }
            for (int i = 0; i < result.size(); i++) {
                MessageItem item = result.get(i);
                // Already indexed messages are skipped, so a repeated load only appends new ones.
                if (!favoriteIds.containsKey(item.getId())) {
                    favorites.add(item);
                    favoriteIds.put(item.getId(), item);
                }
            }
            // A full page of exactly 200 means more may exist.
            this.hasMore = result.size() == 200;
            getView().showContent();
        } else if (eventCode == EventBus.EVENT_FAVORITES_CHANGED) {
            ArrayList<Long> msgIds = (ArrayList<Long>) args[0];
            boolean reload = (boolean) args[1];
            // A reload refetches from offset 0; duplicates are filtered when the loaded event
            // arrives, so no refresh happens here.
            if (reload) {
                ChatManager.instance().loadMessages(this.chatId, 0, this.chatId != 0, requestGuid, 200);
                return;
            }
            boolean changed = false;
            // Each id found in the index has its mark cleared and is removed from both
            // collections; unknown ids are ignored.
            for (int i = 0; i < msgIds.size(); i++) {
                long msgId = msgIds.get(i);
                MessageItem item = favoriteIds.get(msgId);
                if (item != null) {
                    item.clearMarked();
                    this.favorites.remove(item);
                    this.favoriteIds.remove(msgId);
                    changed = true;
                }
            }
            // No refresh is needed when none of the ids were in the list.
            if (!changed)
                return;
        } else {
            return;
        }

        // Reached only after a load or after an actual removal.
        getView().reloadList();
    }

    @Override
    public boolean isLightTheme() {
        return isDarkTheme();
    }

    public void onItemClicked(int pos) {
        // pos comes from the list click and indexes favorites directly.
        getView().openMessage(favorites.get(pos));
    }
}
