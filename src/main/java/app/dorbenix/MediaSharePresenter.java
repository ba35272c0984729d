/*
 * Runs a gallery picker that shares media into a chat, a user conversation or a story. The
 * constructor reads options from the launch extras and resolves the target: chat_id becomes a
 * negative targetId, recipient_id a positive one. A chat or user missing from ChatManager is
 * loaded from ChatStore and registered back into it. loadMedia shows albums at once or starts a
 * gallery load whose result returns through onEvent. Selections then flow either to
 * sendSelectedFiles, after a confirmation, or to shareItems. Both send to targetId with the reply
 * message taken from ReplyMessageHolder or from saved state.
 */
package app.dorbenix;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import db.cache.ChatStore;

import app.chat.message.Chat;
import app.chat.message.MessageItem;
import app.chat.message.User;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import media.MediaAlbum;
import media.MediaItem;

import app.session.MessageSender;
import app.session.ChatManager;

import app.util.Utils;

import protocol.Message;

import serialization.BinaryReader;

class MediaSharePresenter<V extends MediaShareView> extends BasePresenter<V> {

    /**
     * Options read from the launch extras. With no extras keys present, allowEdit defaults to true
     * and the other flags to false.
     */
    private final boolean allowEdit;
    private final boolean allowMultiple;
    private final String title;
    private final String sharedText;
    private final boolean forStories;
    private final String replyTo;
    private final boolean onlyPictures;

    /**
     * Changes how onMediaClick, onSingleSelected and onFileClick respond. It is toggled only by
     * enterPickMode and exitPickMode.
     */
    private boolean pickMode;
    private MessageItem replyMessage;
    private User recipient;
    private Chat chatDialog;
    /**
     * Negative for chats and positive for users. It stays 0 when neither id was given or the
     * target could not be found, which hasTargetChat reports.
     */
    private long targetId;
    private long storyId;

    MediaSharePresenter(V view, Bundle extras, Bundle savedInstanceState) {
        super(view);
        title = extras.getString(Intent.EXTRA_TITLE);
        onlyPictures = extras.getBoolean("extra_only_picture", false);
        allowEdit = extras.getBoolean("extra_allow_edit", true);
        sharedText = extras.getString(Intent.EXTRA_TEXT);
        allowMultiple = extras.getBoolean("extra_allow_multiple", false);
        replyTo = extras.getString("extra_reply_to");
        forStories = extras.getBoolean("extra_for_stories", false);
        storyId = extras.getLong("extra_story", 0);

        var chat_id = extras.getLong("chat_id", 0);
        var recipient_id = extras.getInt("recipient_id", 0);
        var hasReply = extras.getBoolean("has_reply", false);

        if (chat_id != 0) {
            chatDialog = ChatManager.getInstance().getChat(chat_id);
            if (chatDialog == null) {
                chatDialog = ChatStore.getInstance().loadChat(chat_id);
                if (chatDialog == null) {
                    // If neither the cache nor the store has the chat, the view is refreshed and
                    // the constructor returns. The reply message and the multi-select check are
                    // then skipped.
                    getView().refresh();
                    return;
                } else {
                    ChatManager.getInstance().putChat(chatDialog, true);
                }
            }
            // chat_id 42 gives targetId -42, the same sign rule ConversationMenu.openDialog uses
            // when building these extras.
            targetId = -chat_id;
        } else if (recipient_id != 0) {
            recipient = ChatManager.getInstance().getUser(recipient_id);
            if (recipient == null) {
                recipient = ChatStore.getInstance().loadUser(recipient_id);
                if (recipient == null) {
                    getView().refresh();
                    return;
                } else {
                    ChatManager.getInstance().putUser(recipient, true);
                }
            }
            targetId = recipient_id;
        }

        if (hasReply) {
            // The in-memory pending reply wins over saved state, and takePending clears it so no
            // later picker receives it.
            if (ReplyMessageHolder.hasPending())
                this.replyMessage = ReplyMessageHolder.takePending();
            // restore the reply message saved before the picker was recreated
            if (this.replyMessage == null && savedInstanceState != null) {
                var data = savedInstanceState.getByteArray("gpf:reply_message");
                var reader = new BinaryReader(data);
                // This expects the bytes saveState stored under the same key. A leading int32 is
                // read first and handed to Message.read along with the reader.
                var message = Message.read(reader, reader.readInt32(false), false);
                this.replyMessage = new MessageItem(message, false, true);
                reader.cleanup();
            }
        }

        // A multi-select picker with no target, outside story mode, refreshes the view right after
        // construction.
        if (allowMultiple && targetId == 0 && !forStories)
            getView().refresh();
    }

    /**
     * Story mode always uses the localized "my story" string. Otherwise the recipient's display
     * name is used, or the chat title when there is no recipient.
     */
    private String chatTitle() {
        String title;
        if (forStories)
            title = AppShell.getLocalizedString(R.string.my_story);
        else
            title = recipient != null ? recipient.getDisplayName() : chatDialog.title;
        return title;
    }

    private void showMediaList(List<MediaAlbum> albums) {
        // An empty album list shows the empty_media message instead of an empty list.
        if (albums.size() == 0) {
            getView().showMessage(R.string.empty_media);
        } else {
            getView().showMediaList(albums);
        }
    }

    private void sendSelectedFiles(Set checkedData) {
        ArrayList<String> items = new ArrayList<>();
        // The raw Set is cast element by element, so anything other than MediaItem would throw
        // ClassCastException here.
        for (MediaItem item : ((Set<MediaItem>) checkedData)) {
            items.add(item.getSendPath());
        }

        // All selected paths are sent as files to targetId with the current reply message, then
        // the view is refreshed.
        MessageSender.sendFiles(items, items, null, null, null, null, targetId, true, this.replyMessage);
        getView().refresh();
    }

    public void loadMedia() {
        if (title != null) {
            getView().setPickerTitle(title);
        }

        var manager = getDataManager();
        // There are three states. A loaded gallery is shown now. One that is still loading only
        // shows the loading text, and the albums arrive later through onEvent. Otherwise the
        // loading text is shown and the load is started.
        if (manager.isGalleryLoaded()) {
            var albums = onlyPictures ? manager.getPhotoAlbumSorted() : manager.getMediaAlbumSorted();
            showMediaList(albums);
        } else if ((manager.isLoadingGallery())) {
            getView().showMessage(R.string.loading);
        } else {
            getView().showMessage(R.string.loading);
            manager.loadGallery();
        }
    }

    public void onMediaClick(MediaItem item, int position) {
        // Taps are ignored unless multiple selection is allowed.
        if (!allowMultiple)
            return;
        if (pickMode) {
            getView().showItemAt(item, position);
        } else {
            getView().showSingleItem(item);
        }
    }

    public void onMediaPreview(MediaItem item) {
        getView().showPreview(item);
    }

    public void onSendSelected(Set<MediaItem> checkedData) {
        if (checkedData == null) return;
        // Nothing is sent until the user confirms. The dialog gets the selection count and the
        // target title, and the Runnable then calls sendSelectedFiles.
        getView().showConfirm(checkedData.size(), false, chatTitle(), () -> sendSelectedFiles(checkedData));
    }

    public void onAlbumSelected(MediaAlbum item) {
        getView().showAlbumItem(item, allowMultiple);
    }

    public void onSingleSelected(List<MediaItem> items) {
        // Ignored in pick mode. Outside it, items must be non-empty, since only the first element
        // is used.
        if (pickMode)
            return;
        getView().showSingleItem(items.get(0));
    }

    public void shareItems(List<MediaItem> items) {
        // Each MediaItem becomes a SendingMedia with its send path, video flag, duration, edit
        // info and a caption trimmed of newlines.
        ArrayList<MessageSender.SendingMedia> myItems = new ArrayList<>();
        for (int a = 0; a < items.size(); a++) {
            MediaItem f = items.get(a);
            MessageSender.SendingMedia item = new MessageSender.SendingMedia();
            item.path = f.getSendPath();
            item.isVideo = f.isVideo;
            item.caption = Utils.trimNewlines(f.caption);
            item.duration = f.duration;
            item.editInfo = f.editInfo;
            myItems.add(item);
        }

        MessageSender.sendMedia(myItems, targetId, true, replyMessage, null);
        // Story mode finishes with a null result; other targets only refresh the view.
        if (forStories)
            getView().finishWithResult(null);
        else
            getView().refresh();
    }

    public void onOpenSelected(Set<MediaItem> checkedData) {
        if (checkedData == null) return;
        // A single selection opens the single-item editor. Two or more open the multi-item share
        // screen.
        if (checkedData.size() == 1) {
            getView().showSingleItemWithTitle((MediaItem) checkedData.iterator().next(),
                    chatTitle(), sharedText, forStories);
        } else {
            ArrayList<MediaItem> items = new ArrayList<>(checkedData);
            getView().showItemsToShare(items, chatTitle(), sharedText, forStories);
        }
    }

    public void onFileClick(MediaItem item, int position) {
        var file = new File(item.path);
        // A missing file shows file_not_found and stops before any view change.
        if (!file.exists()) {
            getView().showErrorCode(R.string.file_not_found);
            return;
        }
        if (file.length() > Long.MAX_VALUE) {
            getView().showErrorCode(R.string.file_too_large);
            return;
        }

        if (pickMode) {
            getView().showItemAt(item, position);
        } else {
            // With editing allowed, the file opens in the share screen as a one-item list.
            // Otherwise the picker finishes with a file Uri for the path.
            if (allowEdit) {
                ArrayList<MediaItem> items = new ArrayList<>();
                items.add(item);
                getView().showItemsToShare(items, chatTitle(), sharedText, forStories);
            } else {
                Uri uri = Uri.fromFile(new File(item.path));
                getView().finishWithResult(uri);
            }
        }
    }

    public void enterPickMode() {
        pickMode = true;
        getView().refreshMenu();
    }

    public void exitPickMode() {
        pickMode = false;
        getView().refreshMenu();
    }

    public void saveState(Bundle bundle) {
        // Saves only when a reply exists, under the key the constructor reads back.
        if (replyMessage != null) {
            var writer = new BinaryReader();
            replyMessage.message.writeTo(writer);
            bundle.putByteArray("gpf:reply_message", writer.toByteArray());
            writer.cleanup();
        }
    }

    public void onSelectionChanged(Set<MediaItem> checked) {
        // An empty selection switches to the empty state instead of showing a count of zero.
        if (checked.size() == 0) {
            getView().showEmptyState();
        } else {
            getView().showSelectionCount(checked.size());
        }
    }

    public boolean hasTargetChat() {
        return targetId != 0;
    }

    public void onEvent(int id, Object... args) {
        if (id == EventBus.mediaAlbumsLoaded) {
            // The event carries two album lists; pictures-only pickers take args[1], others
            // args[0].
            List<MediaAlbum> albums = (List<MediaAlbum>) args[onlyPictures ? 1 : 0];
            showMediaList(albums);
        }
    }

    public boolean isPickMode() {
        return pickMode;
    }
}
