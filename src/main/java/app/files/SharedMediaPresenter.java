/*
 * Resolves the target of a shared-media screen from a chat id or, when that is 0, from a user id.
 * Each lookup tries ChatManager first, then ChatStore, and stores a hit back into ChatManager.
 * chatId ends up as the negated chat id or the user id, and the view is told to refresh when a
 * lookup fails or both ids are 0. updateTitle shows the chat's title or else the user's display
 * name.
 */
package app.files;

import app.chat.message.Chat;
import app.chat.message.User;
import app.session.ChatManager;

import com.cyvevo.ondjoss.ui.base.BasePresenter;

import db.cache.ChatStore;

class SharedMediaPresenter<V extends SharedMediaView> extends BasePresenter<V> {
    private Chat mediaMessage;
    private long chatId;
    private User chat;

    SharedMediaPresenter(V view, long targetChatId, int userId) {
        super(view);
        if (targetChatId != 0) {
            mediaMessage = ChatManager.getInstance().findChat(targetChatId);
            if (mediaMessage == null) {
                mediaMessage = ChatStore.getInstance().findChat(targetChatId);
                if (mediaMessage == null) {
                    getView().refresh();
                    return;
                }
                ChatManager.getInstance().storeChat(mediaMessage,
                        true);
            }
            // Chats are keyed by their negated id, users by their own id.
            chatId = -targetChatId;
        } else {
            if (userId != 0) {
                chat = ChatManager.getInstance().findUser(userId);
                if (chat == null) {
                    chat = ChatStore.getInstance().findUser(userId);
                    if (chat == null) {
                        getView().refresh();
                        return;
                    }
                    ChatManager.getInstance().storeUser(chat, true);
                }
                chatId = (long) userId;
            }
        }
        // A failed lookup has already returned with chatId still 0, so this covers both ids being
        // 0.
        if (chatId == 0) {
            getView().refresh();
        }
    }

    public void updateTitle() {
        getView()
                .showTitle(mediaMessage != null ? mediaMessage.title : chat.getDisplayName());
    }

    public long getChatId() {
        return chatId;
    }
}
