/*
 * Callbacks a StoryItemView uses to run deferred tasks, open or upload stories, follow links and
 * report download results to its host.
 */
package com.cyvevo.ondjoss.ui.main.stories.show;

import app.chat.message.MessageItem;

public interface StoryListener {
    void postTask(Runnable func);

    void onOpen(MessageItem story);

    void onUpload(MessageItem story);

    void onLinkClick(String link);

    void onDownloadComplete(StoryItemView item, MessageItem story, String path);

    void onFailed(StoryItemView item, int errorCode);
}
