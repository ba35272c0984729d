/*
 * Lets the presenter first show the message itself and then show the record bundle loaded for it.
 */
package chat;

import app.base.BaseView;

import protocol.RecordBundle;

import app.chat.message.MessageItem;

interface MessageDetailView extends BaseView {
    void showAttachment(RecordBundle recordBundle);

    void showMessage(MessageItem messageItem);
}
