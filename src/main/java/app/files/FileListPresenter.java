/*
 * Keeps the list of file messages for one source, identified by a type and an id, and drives a
 * FileListView from it. loadItems asks ChatSyncManager for messages, but this class only adds
 * items in onEvent, when a FILES_LOADED event arrives whose source id and type match its own. Each
 * matching event appends items not seen before, using an id index, and then updates the empty or
 * list state. bindItem records the item the user acted on, and handleForwardResult later forwards
 * it and clears it. The constructor registers with EventBus, so onDestroy must run to unregister.
 */
package app.files;

import android.os.Bundle;
import android.util.LongSparseArray;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import app.chat.message.MessageItem;
import app.dispatch.ChatSyncManager;
import app.session.MessageSender;

import java.io.File;
import java.util.ArrayList;

public class FileListPresenter<V extends FileListView> extends BasePresenter<V> implements EventBus.EventListener {
  private final int sourceType;
  private final long sourceId;
  /**
   * The list keeps arrival order. itemsById indexes the same objects by message id so repeated
   * events never add an item twice. Neither collection is ever trimmed.
   */
  private final ArrayList<MessageItem> items = new ArrayList<>();
  private final LongSparseArray<MessageItem> itemsById = new LongSparseArray<>();
  /**
   * Set by bindItem and consumed by handleForwardResult, which always clears it.
   */
  private MessageItem selectedItem;

  public FileListPresenter(final V view, final int sourceType, final long sourceId) {
    super(view);
    this.sourceType = sourceType;
    this.sourceId = sourceId;
    // This registration is paired with removeObserver in onDestroy. Without that call, the bus
    // keeps delivering events to a dead presenter.
    EventBus.getInstance().addObserver(this, EventBus.FILES_LOADED);
  }

  /**
   * An empty list shows only the empty state. Otherwise the empty state is hidden and the list is
   * shown.
   */
  private void refreshEmptyState() {
    if (this.items.isEmpty()) {
      this.getView().showEmptyState();
    } else {
      this.getView().hideEmptyState();
      this.getView().showList();
    }
  }

  public void openFile(final MessageItem item) {
    File file = new File(item.getFilePath());
    if (file.exists()) {
      // The media MIME type goes in the second MIME slot. The first slot and the suggestions are
      // passed as null.
      this.getView().showFileOpener(file, null, item.message.media.mimeType, null);
    } else {
      this.getView().showErrorCode(R.string.file_not_found);
    }
  }

  public void handleForwardResult(int requestCode, boolean resultOk, Bundle resultData) {
    try {
      // chat picker result: forward the selected item to every picked chat
      if (requestCode == 47 && resultOk && resultData != null && this.selectedItem != null) {
        // The "ids" extra is read as a serializable list of chat ids through an unchecked cast.
        ArrayList<Long> chatIds = (ArrayList) resultData.getSerializable("ids");
        if (chatIds != null) {
          ArrayList<MessageItem> messages = new ArrayList<>();
          // The same one-item list is reused for every chat id in the loop.
          messages.add(this.selectedItem);

          for (int i = 0; i < chatIds.size(); ++i) {
            long chatId = chatIds.get(i);
            MessageSender.getInstance().forwardMessages(messages, chatId);
          }

          this.getView().showErrorCode(R.string.forwarded);
        }
      }
    } finally {
      // Clearing in finally also runs on cancel, on another request code or on a missing extra, so
      // a later result never forwards a stale item.
      this.selectedItem = null;
    }
  }

  public void loadItems() {
    this.getView().showLoading(this.sourceType);
    // Loading is requested with 0L, Integer.MAX_VALUE and 500 as arguments. The items list does
    // not change here; it only grows in onEvent.
    ChatSyncManager.getInstance().loadMessages(this.sourceType, this.sourceId, 0L, 2147483647, 500, this.requestGuid, true);
    this.getView().hideLoading(this.sourceType);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    EventBus.getInstance().removeObserver(this, EventBus.FILES_LOADED);
  }

  public ArrayList<MessageItem> getItems() {
    return this.items;
  }

  @Override
  public void onEvent(int eventType, Object... args) {
    if (eventType == EventBus.FILES_LOADED) {
      // Events carry the source id at index 0, the item list at index 2 and the source type at
      // index 3. Both the id and the type must match.
      long eventSourceId = (Long)args[0];
      if (eventSourceId != this.sourceId) {
        return;
      }

      int eventSourceType = (Integer)args[3];
      if (eventSourceType != this.sourceType) {
        return;
      }

      ArrayList<MessageItem> newItems = (ArrayList)args[2];

      for(int i = 0; i < newItems.size(); ++i) {
        MessageItem item = (MessageItem)newItems.get(i);
        // A negative index means the id is new. For example, if id 5 is already held and an event
        // brings ids 5 and 7, only 7 is added.
        if (this.itemsById.indexOfKey(item.getId()) < 0) {
          this.items.add(item);
          this.itemsById.put(item.getId(), item);
        }
      }

      // This runs even when every item in the event was a duplicate.
      this.refreshEmptyState();
    }

  }

  public void bindItem(MessageItem item) {
    this.selectedItem = item;
    // Sharing is allowed for text, image or video, and pinned items. Any pinned item, text ones
    // included, is then blocked when its rank exceeds 30: rank 31 gives false and rank 30 stays
    // true.
    boolean canShare = item.isTextMessage() || item.isImageOrVideo() || item.isPinned();
    if (canShare && item.isPinned() && item.getRank() > 30) {
      canShare = false;
    }

    this.getView().setShareEnabled(canShare);
  }
}
