/*
 * Screen callbacks the favorites presenter uses to show loading, content, refreshes and opened
 * messages.
 */
package app.favorites;

import app.base.BaseView;
import app.chat.message.MessageItem;

interface FavoritesView extends BaseView {
    void reloadList();

    void showContent();

    void openMessage(MessageItem message);

    void showConversationHeader();

    void showEmpty();
}
