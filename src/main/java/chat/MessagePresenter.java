/*
 * Drives a single message's detail view. The message comes from PendingMessage if one was handed
 * over, otherwise from the bundle written by saveState. startLoading shows the message, registers
 * for four clear events and requests the message by id; the answer returns through Utils.post and
 * goes to showAttachment or to an error. Events that match this message clear a flag on it and
 * trigger requestRefresh, which drops its own errors silently. onDestroy cancels any outstanding
 * request and removes the observers, and the loading flag backs showsNotice.
 */
package chat;

import android.os.Bundle;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import protocol.Message;
import protocol.RecordBundle;
import protocol.StoredId;

import app.chat.message.MessageItem;

import java.util.ArrayList;

import sessionmanager.NetworkManager;

import rpc.RpcError;

import serialization.BinaryReader;

import app.util.Utils;

class MessagePresenter<V extends MessageDetailView> extends BasePresenter<V> implements ConversationFragment2.MessageAdapter.HeaderSource, EventBus.EventListener {
    /**
     * True while a load or refresh request is in flight; it blocks requestRefresh and is what
     * showsNotice reports.
     */
    private boolean loading;
    /**
     * Id of the outstanding request, or 0 when there is none; a nonzero id is cancelled before a
     * refresh and on destroy.
     */
    private int requestId;
    /**
     * Null only when nothing was pending and no bundle was given, in which case startLoading just
     * refreshes the view.
     */
    private MessageItem message;

    public MessagePresenter(V view, Bundle bundle) {
        super(view);
        // A pending message wins over saved state, so the bundle is read only when nothing was
        // handed over.
        MessageItem takeMessage = PendingMessage.takeMessage();
        this.message = takeMessage;
        if (takeMessage == null && bundle != null) {
            // restore the message written by saveState
            BinaryReader reader = new BinaryReader(bundle.getByteArray("mdf:message"));
            // The leading int is read before Message.read runs and is passed to it together with
            // the reader, and the two MessageItem flags are fixed for every restored message.
            this.message = new MessageItem(Message.read(reader, reader.readInt32(false), false), false, true);
            reader.recycle();
        }
    }

    private void handleLoadResult(RpcError rpcError, RecordBundle recordBundle) {
        // Clearing both fields before calling the view lets showsNotice report false and lets a
        // later refresh go ahead.
        this.requestId = 0;
        this.loading = false;
        if (rpcError != null) {
            // A failed first load shows a generic error string and then refreshes the view.
            getView().showErrorCode(R.string.error_when_process);
            getView().refresh();
        } else {
            getView().showAttachment(recordBundle);
        }
    }

    private void postLoadResult(RecordBundle recordBundle, RpcError rpcError) {
        // The network callback only forwards the result; state and view changes happen inside the
        // runnable given to Utils.post.
        Utils.post(() -> handleLoadResult(rpcError, recordBundle));
    }

    private void handleRefreshResult(RpcError rpcError, RecordBundle recordBundle) {
        this.requestId = 0;
        this.loading = false;
        // Refresh errors are dropped with no view call, unlike errors on the first load.
        if (rpcError == null) {
            getView().showAttachment(recordBundle);
        }
    }

    private void postRefreshResult(RecordBundle recordBundle, RpcError rpcError) {
        Utils.post(() -> handleRefreshResult(rpcError, recordBundle));
    }

    private void requestRefresh() {
        // A refresh asked for while any request is in flight, the first load included, is dropped
        // rather than queued.
        if (this.loading) {
            return;
        }
        // Cancels any request still recorded before its id is replaced.
        if (this.requestId != 0) {
            NetworkManager.getInstance().postCancelRequest(this.requestId, false);
        }
        this.loading = true;
        StoredId request = new StoredId();
        request.value = this.message.getId();
        // Unlike startLoading, the new id is not passed to bindRequest.
        this.requestId = NetworkManager.getInstance().sendRequest(request, (recordBundle, rpcError) -> postRefreshResult(recordBundle, rpcError));
    }

    public void startLoading() {
        // Without a message nothing is registered or requested; onDestroy still calls
        // removeObserver for observers that were never added.
        if (this.message == null) {
            getView().refresh();
            return;
        }
        // The observers are added before the request is sent, so events that arrive during the
        // first load still reach onEvent.
        EventBus.getInstance().addObserver(this, EventBus.archiveCleared);
        EventBus.getInstance().addObserver(this, EventBus.unreadCleared);
        EventBus.getInstance().addObserver(this, EventBus.silentCleared);
        EventBus.getInstance().addObserver(this, EventBus.dialogArchiveCleared);
        getView().showMessage(this.message);
        this.loading = true;
        StoredId request = new StoredId();
        request.value = this.message.getId();
        // The id is kept so that onDestroy can cancel the request, and the result arrives through
        // postLoadResult.
        this.requestId = NetworkManager.getInstance().sendRequest(request, (recordBundle, rpcError) -> postLoadResult(recordBundle, rpcError));
        bindRequest(this.requestId);
    }

    /**
     * Writes under the same key the constructor reads back, and it dereferences the message, so a
     * message must be present.
     */
    public void saveState(Bundle bundle) {
        BinaryReader buffer = new BinaryReader();
        this.message.message.writeTo(buffer);
        bundle.putByteArray("mdf:message", buffer.toByteArray());
        buffer.recycle();
    }

    @Override
    public void onDestroy() {
        // Cancels whichever request is outstanding, first load or refresh, and zeroes the id.
        if (this.requestId != 0) {
            NetworkManager.getInstance().postCancelRequest(this.requestId, false);
            this.requestId = 0;
        }
        EventBus.getInstance().removeObserver(this, EventBus.archiveCleared);
        EventBus.getInstance().removeObserver(this, EventBus.unreadCleared);
        EventBus.getInstance().removeObserver(this, EventBus.silentCleared);
        EventBus.getInstance().removeObserver(this, EventBus.dialogArchiveCleared);
        super.onDestroy();
    }

    @Override
    public void onEvent(int eventId, Object... args) {
        if (eventId == EventBus.silentCleared) {
            // Entries whose key equals the message's dialog id carry either one max id or a list
            // of them. The message qualifies when its id is at or below a max id. For example, id
            // 120 qualifies for max 150 but not for max 100.
            androidx.collection.LongSparseArray<?> maxIdsByDialog = (androidx.collection.LongSparseArray<?>) args[0];
            // Stays false unless a flag was cleared, and in that case no refresh is sent.
            boolean changed = false;
            if (maxIdsByDialog != null) {
                for (int i = 0; i < maxIdsByDialog.size(); i++) {
                    if (maxIdsByDialog.keyAt(i) == this.message.getDialogId()) {
                        Object value = maxIdsByDialog.valueAt(i);
                        // a value is either a single max id or a list of ids
                        if (!(value instanceof Long)) {
                            ArrayList list = (ArrayList) value;
                            for (int j = 0; j < list.size(); j++) {
                                Long maxId = (Long) list.get(j);
                                if (this.message.getId() <= maxId) {
                                    this.message.clearSilent();
                                    changed = true;
                                    break;
                                }
                            }
                            // After a list is scanned, the loop moves on to the next entry even
                            // when the list matched, whereas a single-id match leaves the outer
                            // loop through the break below.
                            continue;
                        }
                        long maxId = (Long) value;
                        if (this.message.getId() <= maxId) {
                            this.message.clearSilent();
                            changed = true;
                            break;
                        }
                    }
                }
            }
            if (!changed) {
                return;
            }
        } else if (eventId == EventBus.unreadCleared) {
            // Uses the same matching as silentCleared, but the map comes as the second argument
            // and a match clears unread instead.
            androidx.collection.LongSparseArray<?> maxIdsByDialog = (androidx.collection.LongSparseArray<?>) args[1];
            boolean changed = false;
            if (maxIdsByDialog != null) {
                for (int i = 0; i < maxIdsByDialog.size(); i++) {
                    if (maxIdsByDialog.keyAt(i) == this.message.getDialogId()) {
                        Object value = maxIdsByDialog.valueAt(i);
                        if (!(value instanceof Long)) {
                            ArrayList list = (ArrayList) value;
                            for (int j = 0; j < list.size(); j++) {
                                Long maxId = (Long) list.get(j);
                                if (this.message.getId() <= maxId) {
                                    this.message.clearUnread();
                                    changed = true;
                                    break;
                                }
                            }
                            continue;
                        }
                        long maxId = (Long) value;
                        if (this.message.getId() <= maxId) {
                            this.message.clearUnread();
                            changed = true;
                            break;
                        }
                    }
                }
            }
            if (!changed) {
                return;
            }
        } else {
            if (eventId == EventBus.archiveCleared) {
                // This event carries only an id list with no dialog id, so any list that contains
                // this message's id matches.
                if (!((ArrayList) args[0]).contains(this.message.getId())) {
                    return;
                }
            } else {
                // Any other event id is ignored.
                if (eventId != EventBus.dialogArchiveCleared) {
                    return;
                }
                // The event must target this message's dialog and list its id.
                if ((Long) args[0] != this.message.getDialogId()) {
                    return;
                }
                if (!((ArrayList) args[1]).contains(this.message.getId())) {
                    return;
                }
            }
            // Both archive events reach this point only on a match, and the refresh below follows
            // the clear.
            this.message.clearArchived();
        }
        // Every path that cleared a flag ends here and asks for the message again; the call does
        // nothing if a request is still in flight.
        requestRefresh();
    }

    @Override
    public boolean showsNotice() {
        // True during both the first load and any refresh.
        return this.loading;
    }
}
