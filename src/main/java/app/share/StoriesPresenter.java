package app.share;

import com.cyvevo.ondjoss.ui.base.BasePresenter;

import app.session.ChatManager;
import app.settings.AppPreferences;
import app.story.StoryBox;
import app.util.AppLog;
import app.util.Utils;

import java.util.ArrayList;

/**
 * preloaded is static, so presenters created after one preload has completed skip it, unless the
 * stories were cleared since (a logout: ChatManager.clearAll).
 */
class StoriesPresenter<V extends StoriesView> extends BasePresenter<V> {
    private static boolean preloaded;

    StoriesPresenter(V view) {
        super(view);
        if (!preloaded || !ChatManager.getInstance().storiesLoaded) {
            Utils.globalQueue.execute(() -> preloadStories());
        }
    }

    /**
     * Runs through Utils.post. preloaded turns true only here, after stories are marked synced.
     */
    private static void syncStoriesNow() {
        ChatManager.getInstance().setStoriesSynced(true);
        preloaded = true;
    }

    private static void scheduleSync() {
        Utils.post(() -> syncStoriesNow());
    }

    /**
     * Hops from globalQueue to stageQueue and then to Utils.post before marking stories synced.
     */
    private static void preloadStories() {
        Utils.stageQueue.execute(() -> scheduleSync());
    }

    /**
     * An unread box opens the viewer over all unread boxes, positioned at the
     * tapped one. A read box opens alone.
     */
    private void openStory(StoryBox box) {
        if (box.unreadCount != 0) {
            // Collect the unread stories, skipping the current user
            ArrayList<Integer> ids = new ArrayList<>();
            ArrayList<StoryBox> boxes = ChatManager.getInstance().storyBoxes;
            int index = 0;
            for (int i = 0; i < boxes.size(); ++i) {
                StoryBox b = boxes.get(i);
                if (b.userId == AppPreferences.getInstance().getCurrentUser().id) {
                    continue;
                }
                // Skips read boxes, so unread boxes after them are still included.
                if (b.unreadCount == 0) {
                    continue;
                }
                AppLog.logMessage(b.userId + ";;" + b.unreadCount + ";;" + box.userId);
                ids.add(b.userId);
                if (b.userId == box.userId) {
                    // index stays 0 if the tapped box is not in the collected run.
                    index = ids.size() - 1;
                }
            }
            // Empty when no box other than the current user's is unread; then nothing
            // opens.
            if (ids.isEmpty()) {
                return;
            }
            getView().openStoryViewer(ids, index);
        } else {
            getView().openSingleStory(box.userId);
        }
    }

    /**
     * Acts only on the current user's box, opening it as a story rather than in the editor.
     */
    public boolean onItemLongClick(int position) {
        // position must index a real box; the placeholder row's index equals the list size.
        StoryBox box = ChatManager.getInstance().storyBoxes.get(position);
        if (box == null || box.userId != AppPreferences.getInstance().getCurrentUser().id) {
            return false;
        }
        openStory(box);
        return true;
    }

    /**
     * A tap on the current user's box opens the editor; any other box goes through openStory.
     */
    public void onItemClick(int position) {
        StoryBox box = ChatManager.getInstance().storyBoxes.get(position);
        if (box == null) {
            return;
        }
        if (box.userId == AppPreferences.getInstance().getCurrentUser().id) {
            getView().openMyStories();
        } else {
            openStory(box);
        }
    }

    public void updateView() {
        if (getView().getStoryCount() == 0) {
            getView().showEmptyView();
        } else {
            getView().showStoriesList();
        }
    }
}
