package app.dispatch;

import androidx.collection.d_2;

import app.protocol.GroupData;
import app.protocol.ListData;

import java.util.ArrayList;

import rpc.RpcError;
import rpc.RpcObject;

import stream.RequestCallback;

/**
 * Captures the request's arguments so that, when the response arrives, they can be handed back to
 * ChatSyncManager.runStickerFetch together with the result.
 */
public final class ResultDispatcher implements RequestCallback {
    public final ArrayList items;
    public final int count;
    public final d_2 cache;
    public final long timeoutMillis;
    public final ChatSyncManager session;
    public final ListData options;

    public ResultDispatcher(ChatSyncManager chatSyncManager, ArrayList arrayList, int i, d_2 cache, long j, ListData listData) {
        this.session = chatSyncManager;
        this.items = arrayList;
        this.count = i;
        this.cache = cache;
        this.timeoutMillis = j;
        this.options = listData;
    }

    @Override
    public final void dispatch(RpcObject rpcObject, RpcError rpcError) {
        // The cast throws ClassCastException if another response type arrives; a null response
        // passes through with the error.
        ChatSyncManager.runStickerFetch(this.session, this.items, this.count, this.cache, this.timeoutMillis, this.options, (GroupData) rpcObject, rpcError);
    }
}
