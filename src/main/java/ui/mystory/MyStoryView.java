/*
 * Lists the callbacks MyStoryPresenter makes on its screen: list refreshes and partial card
 * updates, selection and action mode control, opening viewers and the composer, and permission
 * requests that run a supplied action.
 */
package ui.mystory;

import android.content.Context;

import androidx.collection.LongSparseArray;

import app.base.BaseView;
import app.chat.message.MessageItem;

import java.util.function.Consumer;

interface MyStoryView extends BaseView {
    Context getHostContext();

    void onStoryTabSelected(Integer tabIndex);

    void refreshList();

    void scrollToTop();

    void finishActionMode();

    void showAddMenu(Consumer<Integer> onTabSelected);

    void updateItemState(int flags);

    void updateSelection(LongSparseArray<MessageItem> selectedStories);

    void openStories(int userId, MessageItem story);

    void startSelection(MessageItem story);

    void requestStoragePermission(Runnable action);
}
