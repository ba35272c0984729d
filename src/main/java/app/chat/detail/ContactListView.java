/*
 * Declares what a contact or group-member list screen offers to the code that drives it, on top of
 * BaseView. This covers showing and updating list items, dialogs and prompts, permission requests,
 * search state and loading indicators. Many methods take a Runnable or Consumer, so the caller
 * passes the step to run after a dialog, a permission request or a choice. The interface itself
 * fixes no order of calls.
 */
package app.chat.detail;

import android.app.Activity;
import android.net.Uri;
import android.widget.ImageView;

import app.base.BaseView;
import app.chat.message.Chat;
import app.chat.message.MessageItem;
import app.chat.message.User;

import group.GroupMember;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

interface ContactListView extends BaseView {
    /**
     * Hands callers an Activity for work that needs an Activity context.
     */
    Activity getActivity();

    void updateCount(long uid, int count);

    void updateItemAt(User message, int position);

    void editMemberPermissions(long uid, int start, int count);

    void loadAvatar(ImageView avatarView, MessageItem item, List<MessageItem> previousItems, int offsetAdjust, int width);

    void selectIndices(int[] indices);

    void requestWriteStoragePermission(Runnable task);

    void shareUri(Uri uri);

    void applyItem(GroupMember item, Chat model, Consumer<Integer> idResolver);

    void requestMediaPermissions(Runnable task);

    void showGroupInfo(Chat contact, GroupMember model, long id);

    void openUri(Uri uri);

    void confirmAction(String title, Runnable positiveAction);

    void showAddMembersError(ArrayList<Integer> positions, String uid, boolean deleteLocal, Runnable onSuccess);

    void setMode(int mode, boolean animate);

    void moveItem(User model, Chat chat, boolean animate);

    void showStatus(long uid, int messageType);

    void showMessageThen(String message, Runnable postAction);

    void showItems(List<GroupMember> newItems, boolean hasMore);

    void refreshHeader();

    void awaitChoice(Consumer<Integer> dialog);

    void setContactName(long uid, String name);

    void setProgress(long uid, int progress);

    void requestSelection(Consumer<Integer> callback);

    void showContacts(List<Chat> approved);

    void selectContact(long userId);

    void showResults(ArrayList<MessageItem> results, boolean firstLoad);

    void setSearchEnabled(boolean enabled);

    void closeSearch();

    void openFavorites(long uid);

    void showTitledMessage(String title, String messageRes);

    void showPrompt(String hint, String label, Runnable onConfirm);

    void setSearchActive(boolean active);

    void showAlreadyMember(String message);

    void setRefreshing(boolean refreshing);

    void showConfirm(String message, String title, Runnable onConfirm);

    /**
     * onDone lets the caller chain further work to the change of the loading indicator.
     */
    void toggleLoading(boolean show, Runnable onDone);

    /**
     * Apart from getActivity, this is the only member that returns a value; every other method is
     * a void command.
     */
    boolean canShowInviteOption();
}
