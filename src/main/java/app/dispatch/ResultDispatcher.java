/*
 * A RequestCallback that keeps the values given to its constructor and, when the transport reports
 * back, passes them, together with the response and error, to the static
 * ChatSyncManager.dispatchStickerFetched.
 */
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
 * ChatSyncManager.dispatchStickerFetched together with the result.
 */
public final class ResultDispatcher implements RequestCallback {
    public final ArrayList items;
    public final int index;
    public final LongSparseArray cache;
    public final long groupId;
    public final ChatSyncManager manager;
    public final ListData list;

    public ResultDispatcher(ChatSyncManager manager, ArrayList items, int index, LongSparseArray cache, long groupId, ListData list) {
        this.manager = manager;
        this.items = items;
        this.index = index;
        this.cache = cache;
        this.groupId = groupId;
        this.list = list;
    }

    @Override
    public final void onResult(RpcObject rpcObject, RpcError rpcError) {
        // The response is cast to GroupData before dispatch. A null response passes the cast, but
        // a response of any other type throws ClassCastException here.
        ChatSyncManager.dispatchStickerFetched(this.manager, this.items, this.index, this.cache, this.groupId, this.list, (GroupData) rpcObject, rpcError);
    }
}
