/*
 * Request callback that captures eleven values when it is constructed. When the request completes,
 * onResult hands all eleven to AppDataStore.onDispatch together with the response and the error.
 * The response is cast to ImportedContacts, so a reply of another non-null type raises
 * ClassCastException.
 */
package app.contacts;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;

import app.serial2.ContactGroup;
import app.serial2.ImportedContacts;

import rpc.RpcError;
import rpc.RpcObject;

import transport.RequestCallback;

public final class EventDispatcher implements RequestCallback {

	public final AppDataStore owner;
	public final SparseArray sparseTags;
	public final HashMap tagMap;
	public final ContactGroup taskRunner;
	public final int flags;
	public final HashMap stateMap;
	public final HashMap keyMap;
	public final boolean enabled;
	public final HashMap valueMap;
	public final ArrayList itemList;
	public final HashMap extraMap;

	public EventDispatcher(AppDataStore owner, SparseArray sparseTags, HashMap tagMap, ContactGroup taskRunner, int flags, HashMap stateMap, HashMap keyMap, boolean enabled, HashMap valueMap, ArrayList itemList, HashMap extraMap) {
		this.owner = owner;
		this.sparseTags = sparseTags;
		this.tagMap = tagMap;
		this.taskRunner = taskRunner;
		this.flags = flags;
		this.stateMap = stateMap;
		this.keyMap = keyMap;
		this.enabled = enabled;
		this.valueMap = valueMap;
		this.itemList = itemList;
		this.extraMap = extraMap;
	}

	@Override
	public final void onResult(RpcObject response, RpcError error) {
		AppDataStore.onDispatch(this.owner, this.sparseTags, this.tagMap, this.taskRunner, this.flags, this.stateMap, this.keyMap, this.enabled, this.valueMap, this.itemList, this.extraMap, (ImportedContacts) response, error);
	}
}
