package app.dispatch;

import androidx.collection.LongSparseArray;

import app.protocol.GroupData;
import app.protocol.ListData;

import java.util.ArrayList;

import rpc.RpcError;
import rpc.RpcObject;

import transport.RequestCallback;

/**
 * Captures the request's arguments so that, when the response arrives, they can be handed back to
 * ChatSyncManager.runStickerFetch together with the result.
 */
public final class ResultDispatcher implements RequestCallback {
    public final ArrayList items;
    public final int count;
    public final LongSparseArray cache;
    public final long timeoutMillis;
    public final ChatSyncManager session;
    public final ListData options;

    public ResultDispatcher(ChatSyncManager chatSyncManager, ArrayList arrayList, int i, LongSparseArray cache, long j, ListData listData) {
        this.session = chatSyncManager;
        this.items = arrayList;
        this.count = i;
        this.cache = cache;
        this.timeoutMillis = j;
        this.options = listData;
    }

    @Override
    public final void onResult(RpcObject rpcObject, RpcError rpcError) {
        // The cast throws ClassCastException if another response type arrives; a null response
        // passes through with the error.
        ChatSyncManager.dispatchStickerFetched(this.session, this.items, this.count, this.cache, this.timeoutMillis, this.options, (GroupData) rpcObject, rpcError);
    }
}
