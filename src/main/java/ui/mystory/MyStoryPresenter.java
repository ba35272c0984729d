/*
 * Holds the signed-in user's stories and the selection state behind the My Story grid. Stories
 * live in an ordered list that the adapter reads directly, mirrored by an id-keyed map for event
 * lookups, and the two are changed together. Event bus notifications fill, extend, re-key, count
 * and delete entries and then ask the view to refresh, while click handlers either route into
 * selection mode or open viewers and the composer. The selection is a separate id-keyed set that
 * the action-mode handlers read before the mode is finished and the set is cleared.
 */
package ui.mystory;

import androidx.collection.LongSparseArray;

import app.chat.message.MessageItem;
import app.session.ChatManager;
import app.session.MessageSender;
import app.settings.AppPreferences;
import app.share.ShareHelper;
import app.util.AppLog;
import app.util.Utils;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import java.util.ArrayList;

import protocol.Message;

public class MyStoryPresenter<V extends MyStoryView> extends BasePresenter<V>
        implements EventBus.NotificationListener, MyStoryAdapter.SelectionSource {

    /**
     * Display order; index i is adapter position i + 1.
     */
    private final ArrayList<MessageItem> stories = new ArrayList<>();
    /**
     * Same items keyed by story id, so events can find an item without scanning the list.
     */
    private final LongSparseArray<MessageItem> storyMap = new LongSparseArray<>();
    /**
     * Current selection, keyed by story id; emptied by endSelectionMode.
     */
    private final LongSparseArray<MessageItem> selectedStories = new LongSparseArray<>();
    private final int userId;
    /**
     * True while the action mode is open; clicks then toggle selection and the add card ignores
     * taps.
     */
    private boolean selectionMode;

    /**
     * Started by onResume: while a view exists and does not report itself active, it applies
     * partial update flag 8 to the visible cards and reposts itself every 30 seconds. Once the
     * view is gone or active it stops without reposting, and onPause cancels any pending run.
     */
    private final Runnable autoHideRunnable = new Runnable() {
        @Override
        public void run() {
            if (getView() == null) {
                return;
            }
            if (getView().isActive()) {
                return;
            }
            getView().updateItemState(8);
            Utils.postWithDelay(this, 30_000);
        }
    };

    /**
     * Only the first userStoriesLoaded for this user is taken; later ones are ignored.
     */
    private boolean firstLoad = true;

    public MyStoryPresenter(V view) {
        super(view);

        ChatManager mgr = ChatManager.getInstance();
        userId = AppPreferences.getInstance().getCurrentUser().id;
        // The load is only requested here; the stories are taken from the userStoriesLoaded event
        // in onEvent.
        mgr.loadUserStories(userId, false);
    }

    public boolean toggleSelection(MessageItem item) {
        // A story with a negative id that is not failed cannot be selected; the method returns
        // false and nothing changes.
        if (item.getId() < 0 && !item.isFailed()) {
            return false;
        }
        if (!selectedStories.containsKey(item.getId())) {
            selectedStories.put(item.getId(), item);
        } else {
            selectedStories.remove(item.getId());
        }
        notifySelectionChanged();
        return true;
    }

    private void notifySelectionChanged() {
        // Deselecting the last story finishes the action mode, whose teardown ends selection mode;
        // otherwise the title, actions and checkmarks are refreshed.
        if (selectedStories.size() == 0) {
            getView().finishActionMode();
        } else {
            getView().updateSelection(selectedStories);
            getView().refreshList();
        }
    }

    public boolean handleItemLongClick(int position) {
        // Position 0 is the add card and never starts selection.
        int storyPos = position - 1;
        if (position == 0) {
            return false;
        }
        // While selecting, a long click acts like a click and toggles the story.
        if (selectionMode) {
            handleItemClick(position);
        } else {
            MessageItem item = stories.get(storyPos);
            if (item.getId() < 0 && !item.isFailed()) {
                return false;
            }
            // The view opens the action mode and then toggles this story in, so it becomes the
            // first selection.
            getView().startSelection(item);
        }
        return true;
    }

    /**
     * Copy, save and share act on the first selected entry; the menu offers copy and share only
     * with exactly one selection. Retry resends each selected story.
     */
    public void onActionItemSelected(int itemId) {
        if (itemId == R.id.action_copy_label) {
            ShareHelper.copyToClipboard(getView().getHostContext(), selectedStories.valueAt(0));
        } else if (itemId == R.id.action_save_to_gallery) {
            MessageItem item = selectedStories.valueAt(0);
            // The story is read out now, since the finishActionMode call below clears the
            // selection while the permission request may still be pending.
            getView().requestStoragePermission(() -> saveToGallery(item));
        } else if (itemId == R.id.action_share) {
            ShareHelper.shareStory(getView().getHostContext(), selectedStories.valueAt(0));
        } else if (itemId == R.id.action_retry) {
            for (int a = 0; a < selectedStories.size(); a++) {
                MessageItem item = selectedStories.valueAt(a);
                MessageSender.getInstance().resendStory(item, true);
            }
        } else if (itemId == R.id.action_delete) {
            // Ids are copied out for the same reason: the confirmation callback runs after the
            // selection has been cleared.
            ArrayList<Long> ids = new ArrayList<>();
            for (int a = 0; a < selectedStories.size(); a++) {
                ids.add(selectedStories.keyAt(a));
            }
            getView().showDialog(true,
                    ids.size(),
                    0,
                    R.plurals.do_you_want_to_remove_d_item,
                    R.string.remove,
                    R.string.cancel,
                    () -> deleteStories(ids),
                    ids.size());
        }
        // Every action ends the mode, which clears the selection through endSelectionMode.
        getView().finishActionMode();
    }

    private void saveToGallery(MessageItem item) {
        ShareHelper.saveToGallery(getView().getHostContext(), item);
    }

    private static void deleteStories(ArrayList<Long> ids) {
        ChatManager.getInstance().deleteStories(ids);
    }

    public void onSeeAll() {
        // Nothing to show when no story is loaded.
        if (stories.isEmpty()) {
            return;
        }
        getView().openStories(userId, null);
    }

    public void handleItemClick(int position) {
        // Position 0 is the add card: ignored while selecting, otherwise the add menu's chosen tab
        // is passed on to onStoryTabSelected.
        if (position == 0) {
            if (selectionMode) {
                return;
            }
            getView().showAddMenu(this::addToMyStory);
        } else {
            MessageItem item = stories.get(position - 1);
            if (selectionMode) {
                toggleSelection(item);
            } else {
                Message message = item.message;
                serialization.BinaryReader reader = new serialization.BinaryReader();
                message.writeTo(reader);
                // Opens the viewer on just this story for the current user.
                getView().openStories(AppPreferences.getInstance().getCurrentUser().id, item);
            }
        }
    }

    private void addToMyStory(Integer tab) {
        getView().onStoryTabSelected(tab);
    }

    /**
     * Returns the live set, which later toggles and clears keep changing.
     */
    public LongSparseArray<MessageItem> getSelectedStories() {
        return selectedStories;
    }

    public void startSelectionMode() {
        selectionMode = true;
        getView().refreshList();
    }

    public void endSelectionMode() {
        selectionMode = false;
        selectedStories.clear();
        getView().refreshList();
    }

    public void registerEvents() {
        EventBus.getInstance().addObserver(this, EventBus.storiesUpdated);
        EventBus.getInstance().addObserver(this, EventBus.userStoriesLoaded);
        EventBus.getInstance().addObserver(this, EventBus.newStoriesLoaded);
        EventBus.getInstance().addObserver(this, EventBus.storyListChanged);
        EventBus.getInstance().addObserver(this, EventBus.storySendStateReset);
        EventBus.getInstance().addObserver(this, EventBus.storyIdChanged);
        EventBus.getInstance().addObserver(this, EventBus.scrollToTopRequested);
        EventBus.getInstance().addObserver(this, EventBus.itemStateChanged);
        EventBus.getInstance().addObserver(this, EventBus.storiesViewed);
        EventBus.getInstance().addObserver(this, EventBus.storiesCommented);
        EventBus.getInstance().addObserver(this, EventBus.storiesDeleted);
        EventBus.getInstance().addObserver(this, EventBus.storyCountersUpdated);

        getDataManager().cleanupPlayer(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs the loop once right away on each resume.
        Utils.post(autoHideRunnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        Utils.cancelPosted(autoHideRunnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().removeObserver(this, EventBus.storiesUpdated);
        EventBus.getInstance().removeObserver(this, EventBus.userStoriesLoaded);
        EventBus.getInstance().removeObserver(this, EventBus.newStoriesLoaded);
        EventBus.getInstance().removeObserver(this, EventBus.storyListChanged);
        EventBus.getInstance().removeObserver(this, EventBus.storySendStateReset);
        EventBus.getInstance().removeObserver(this, EventBus.storyIdChanged);
        EventBus.getInstance().removeObserver(this, EventBus.scrollToTopRequested);
        EventBus.getInstance().removeObserver(this, EventBus.itemStateChanged);
        EventBus.getInstance().removeObserver(this, EventBus.storiesViewed);
        EventBus.getInstance().removeObserver(this, EventBus.storiesCommented);
        EventBus.getInstance().removeObserver(this, EventBus.storiesDeleted);
        EventBus.getInstance().removeObserver(this, EventBus.storyCountersUpdated);

        // The list is emptied after the observers are removed, so no event can refill it.
        stories.clear();
    }

    @Override
    public void onEvent(int id, Object... args) {
        boolean refresh = false;
        // storiesUpdated and storyListChanged change no state here and fall through to the full
        // refresh at the end.
        if (id == EventBus.storiesUpdated) {

        } else if (id == EventBus.userStoriesLoaded) {
            if (!firstLoad) {
                return;
            }
            // Loads for other users are ignored.
            int userId = (int) args[0];
            if (userId != this.userId) {
                return;
            }
            ArrayList<MessageItem> res = (ArrayList<MessageItem>) args[1];
            for (MessageItem item : res) {
                stories.add(item);
                storyMap.put(item.getId(), item);
            }
            firstLoad = false;
            refresh = true;
        } else if (id == EventBus.newStoriesLoaded) {
            int userId = (int) args[0];
            if (userId != this.userId) {
                return;
            }
            ArrayList<MessageItem> res = (ArrayList<MessageItem>) args[1];
            // Items already in the map are skipped and each new one goes to index 0, so a batch
            // lands reversed: [B, A] plus [C, D, B] becomes [D, C, B, A].
            for (MessageItem item : res) {
                if (storyMap.containsKey(item.getId())) {
                    continue;
                }
                refresh = true;
                stories.add(0, item);
                storyMap.put(item.getId(), item);
            }
        } else if (id == EventBus.storyListChanged) {

        } else if (id == EventBus.storySendStateReset) {
            long storyId = (long) args[0];
            MessageItem item = storyMap.get(storyId);
            if (item != null) {
                // Marks the item and resets its send state, updates the visible cards with flag 8
                // and returns without a full refresh; unknown ids change nothing.
                item.selected = true;
                item.message.sendState = 0;
                getView().updateItemState(8);
            }
            return;
        } else if (id == EventBus.storyIdChanged) {
            Long oldId = (Long)args[0];
            MessageItem item = storyMap.get(oldId);
            if (item == null) {
                return;
            }

            Long newId = (Long)args[1];
            AppLog.logMessage("Old " + oldId + "... new " + newId);

            Message updatedMessage = (Message)args[2];
            AppLog.logMessage("Message " + updatedMessage);

            // When a replacement message comes with the event its media is taken over, and the
            // item's copied media bytes and type are rebuilt from it.
            if (updatedMessage != null) {
                item.message.media = updatedMessage.media;
                item.copyMediaBytes();
                item.updateType();
            }

            // Re-keys the map; the list holds the same object, so its position stays. The map
            // shrinks only when newId was already a key and its entry is replaced; only then does
            // control fall through to the full refresh, otherwise visible cards get just the
            // partial update.
            int size = storyMap.size();
            MessageItem aux = storyMap.get(oldId);
            storyMap.remove(oldId);
            storyMap.put(newId, item);

            item.message.id = newId;
            item.message.sendState = 0;

            getView().updateItemState(8);

            if (size == storyMap.size() || aux == null) {
                return;
            }

        } else if (id == EventBus.scrollToTopRequested) {
            long userId = (Long) args[0];
            // Only a request carrying 0 scrolls this list.
            if (userId != 0) {
                return;
            }
            getView().scrollToTop();
            return;
        } else if (id == EventBus.itemStateChanged) {
            getView().updateItemState((int) args[0]);
            return;
        } else if (id == EventBus.storiesViewed) {
            // Each id found adds one view, so a duplicated id counts twice; unknown ids are
            // skipped, and with no match there is no refresh.
            ArrayList<Long> ids = (ArrayList<Long>) args[0];
            refresh = false;
            for (int a = 0; a < ids.size(); a++) {
                MessageItem item = storyMap.get(ids.get(a));
                if (item == null) {
                    continue;
                }
                item.message.views++;
                refresh = true;
            }
            if (!refresh) {
                return;
            }
        } else if (id == EventBus.storiesCommented) {
            // Same rules as for views, applied to the comment counter.
            ArrayList<Long> ids = (ArrayList<Long>) args[0];
            refresh = false;
            for (int a = 0; a < ids.size(); a++) {
                MessageItem item = storyMap.get(ids.get(a));
                if (item == null) {
                    continue;
                }
                item.message.comments++;
                refresh = true;
            }
            if (!refresh) {
                return;
            }
        } else if (id == EventBus.storiesDeleted) {
            ArrayList<Long> ids = (ArrayList<Long>) args[0];
            refresh = false;
            // Each id must be in both the map and the list. A selected story is toggled out first,
            // which finishes the action mode if it was the last selection, and then it is removed
            // from the list and the map together.
            for (Long massIds : ids) {
                MessageItem item = storyMap.get(massIds);

                if (item == null) {
                    continue;
                }

                int pos = stories.indexOf(item);
                if (pos == -1) {
                    continue;
                }

                // Liberar si estaba seleccionada
                int mapPos = selectedStories.indexOfKey(massIds);
                if (mapPos >= 0) {
                    toggleSelection(item);
                }

                // Eliminar de listas
                stories.remove(pos);
                storyMap.remove(massIds);

                refresh = true;
            }

            // When the list ends up empty the view's refresh is called as well as the refreshList
            // below.
            if (stories.isEmpty()) {
                getView().refresh();
            }

            if (!refresh) {
                return;
            }
        } else if (id == EventBus.storyCountersUpdated) {
            // Sets a counter to an absolute value; args[2] true picks views, false picks comments.
            // Unknown ids return without a refresh.
            long storyId = (long) args[0];
            MessageItem item = storyMap.get(storyId);
            if (item == null) {
                return;
            }
            int value = (int) args[1];
            boolean views = (boolean) args[2];
            Message message = item.message;
            if (views) {
                message.views = value;
            } else {
                message.comments = value;
            }
        } else {
            // Unhandled event ids cause no refresh.
            return;
        }
        // Every branch that has not returned ends here with a full refresh, including load events
        // whose items were all already known.
        getView().refreshList();
    }

    @Override
    public boolean isSelected(long id) {
        // A non-negative index means the id is a key in the selection.
        return selectedStories.indexOfKey(id) >= 0;
    }

    @Override
    public ArrayList<MessageItem> getStories() {
        // The live list is returned; the adapter takes its size and indexes into it directly.
        return stories;
    }

    @Override
    public int getUserId() {
        return userId;
    }
}
