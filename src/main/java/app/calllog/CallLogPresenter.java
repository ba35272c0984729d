/*
 * Loads call history from the server in pages of 30 and keeps it in memory for the adapter,
 * dropping duplicate call ids and ids recorded as deleted on the device. loadPage sets a loading
 * flag and sends the request. The RPC callback is re-posted through Utils.post, and then
 * onPageLoaded fills the list and asks the view to refresh; page 0 replaces the list and later
 * pages append. EventBus events reset the history, remove single calls, replace the call chat ids
 * and finish call launches that waited for a chat to load. Most observers live from the
 * constructor to onDestroy, but UI_REFRESH is observed only between onResume and onPause.
 */
package app.calllog;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.LongSparseArray;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.service.voip.VoipCallLauncher;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import java.util.ArrayList;

import app.base.BaseActivity;
import calls.CallSnapshot;
import app.chat.message.ActiveCall;
import payload.CallHistoryRequest;
import payload.CallHistoryResponse;
import rpc.RpcError;
import app.session.ChatManager;
import sessionmanager.NetworkManager;
import app.util.Utils;

class CallLogPresenter<V extends CallLogView> extends BasePresenter<V> implements CallListAdapter.CallListSource, EventBus.EventListener {
	/**
	 * Ordered calls given to the adapter plus an index by call id that drops duplicates across
	 * pages; both are cleared together.
	 */
	private final ArrayList<ActiveCall> calls = new ArrayList<>();
	private final LongSparseArray<ActiveCall> callsById = new LongSparseArray<>();
	/**
	 * Replaced on each CALL_CHATS_UPDATED event; null before the first one.
	 */
	private ArrayList<Long> callIds;
	/**
	 * Chat id whose call waits for ChatManager to load the chat; a matching CHAT_LOADED or
	 * CHAT_UPDATED event clears it and launches the call.
	 */
	private Long pendingCallId;
	/**
	 * Set on the first onResume; a reset while visible is true clears it so the next onResume
	 * loads page 0 again.
	 */
	private boolean initialLoadDone = false;
	/**
	 * True from loadPage until onPageLoaded runs; blocks overlapping requests.
	 */
	private boolean loading;
	private boolean hasMore = true;
	/**
	 * Set to false in onResume and true in onPause; onEvent reads it to choose between reloading
	 * at once and waiting for the next resume.
	 */
	private boolean visible = true;

	/** The calls deleted one by one: the server keeps them, so this list leaves them out. */
	private static SharedPreferences deletedCalls() {
		// Keys are call ids as strings; this class checks only whether a key exists.
		return AppShell.context.getSharedPreferences("deleted_calls", Context.MODE_PRIVATE);
	}

	private static void clearCallLog() {
		// Runs only from the confirm action in requestClearAll.
		ChatManager.getInstance().clearCalls();
	}

	private void onPageLoaded(RpcError rpcError, int currentStart, CallHistoryRequest request, final CallHistoryResponse rpcResponse) {
		// Cleared first so later pages can be requested; on an error nothing else changes and the
		// view is not refreshed.
		loading = false;
		if (rpcError == null) {
			// Offset 0 is a fresh load, so the page replaces everything held so far.
			if (currentStart == 0) {
				calls.clear();
				callsById.clear();
			}
			// a page shorter than the requested limit marks the end of the history
			hasMore = request.limit != rpcResponse.calls.size();
			ChatManager.getInstance().putChats(rpcResponse.entities, false);
			ChatManager.getInstance().putUsers(rpcResponse.users, false);
			// Ids already loaded from an earlier page and ids in deletedCalls are skipped. With
			// limit 30, a full page of 30 keeps hasMore true and a page of 12 sets it false.
			for (int i = 0; i < rpcResponse.calls.size(); i++) {
				ActiveCall activeCall = rpcResponse.calls.get(i);
				if (callsById.get(activeCall.id) == null && !deletedCalls().contains(String.valueOf(activeCall.id))) {
					calls.add(activeCall);
					callsById.put(activeCall.id, activeCall);
				}
			}
			getView().notifyDataChanged();
		}
	}

	private void onRpcResult(int currentStart, CallHistoryRequest cell, CallHistoryResponse rpcResponse, RpcError rpcError) {
		// Defers onPageLoaded through Utils.post with the captured start and request, so the
		// handler can compare the page size with request.limit.
		Utils.post(() -> CallLogPresenter.this.onPageLoaded(rpcError, currentStart, cell, rpcResponse));
	}

	private void loadPage(int currentStart) {
		// Drops the call while a page is in flight, since the scroll listener may call loadMore on
		// many scroll events in a row.
		if (loading) {
			return;
		}
		loading = true;
		// Refreshes the view so the new loading state, exposed through hasActiveGroup, can show
		// before the response arrives.
		getView().notifyDataChanged();
		CallHistoryRequest request = new CallHistoryRequest();
		request.offset = currentStart;
		request.limit = 30;
		bindRequest(getDataManager().performRPCRequest(request, (response, error) -> onRpcResult(currentStart, request, response, error)));
	}

	public void requestClearAll() {
		// With nothing loaded, an error message is shown instead of the confirmation.
		if (calls.isEmpty()) {
			getView().showErrorCode(R.string.no_call);
			return;
		}
		// The confirm action clears calls in ChatManager; this method itself does not change the
		// loaded list.
		getView().showConfirm(true, 0, R.string.clear_calls_log_desc, R.string.clear_all, R.string.cancel, () -> CallLogPresenter.clearCallLog());
	}

	public void loadMore() {
		if (!calls.isEmpty()) {
			// The next page starts at the offset carried by the last loaded call, not at the list
			// size, so skipped duplicates or deleted calls do not shift the paging. With no calls
			// loaded nothing is requested.
			loadPage(calls.get(calls.size() - 1).offset);
		}
	}

	@Override
	public boolean hasActiveGroup() {
		// Exposes the loading flag to the adapter through CallListSource.
		return loading;
	}

	@Override
	public void onPause() {
		super.onPause();
		// UI_REFRESH is observed only while resumed; the visible field explains how the flag is
		// used.
		visible = true;
		EventBus.getInstance().removeObserver(this, EventBus.UI_REFRESH);
	}

	@Override
	public void onResume() {
		super.onResume();
		visible = false;
		// Refreshes rows on return, then observes UI_REFRESH until onPause.
		getView().notifyDataChanged();
		EventBus.getInstance().addObserver(this, EventBus.UI_REFRESH);
		// The first resume loads page 0 once. CALL_HISTORY_RESET or a call's end (closeCallScreen)
		// can clear the flag so a later resume loads it again.
		if (!initialLoadDone) {
			initialLoadDone = true;
			loadPage(0);
		}
	}
	
	@Override
	public void onDestroy() {
		// Removes the six observers added in the constructor; UI_REFRESH is removed in onPause
		// instead.
		EventBus.getInstance().removeObserver(this, EventBus.CALL_CHATS_UPDATED);
		EventBus.getInstance().removeObserver(this, EventBus.CALL_HISTORY_RESET);
		EventBus.getInstance().removeObserver(this, EventBus.closeCallScreen);
		EventBus.getInstance().removeObserver(this, EventBus.CALLS_DELETED);
		EventBus.getInstance().removeObserver(this, EventBus.CHAT_LOADED);
		EventBus.getInstance().removeObserver(this, EventBus.CHAT_UPDATED);
		super.onDestroy();
	}

	@Override
	public void onCallClicked(int position) {
		// A position past the end, e.g. position 5 with 5 ids, only refreshes the view.
		if (callIds.size() <= position) {
			getView().notifyDataChanged();
			return;
		}
		Long chatId = callIds.get(position);
		// A chat already in ChatManager starts the call right away.
		if (ChatManager.getInstance().getChat(chatId) != null) {
			final VoipCallLauncher.CallOptions callOptions = new VoipCallLauncher.CallOptions(false);
			VoipCallLauncher.launch(ChatManager.getInstance().getChat(chatId), (BaseActivity) getView().getContext(), callOptions, null);
		} else if (NetworkManager.getInstance().getConnectionState() != 3) {
			getView().showErrorCode(R.string.error_occur);
		} else {
			pendingCallId = chatId;
			ChatManager.getInstance().requestChat(chatId, 0, true);
			getView().notifyDataChanged();
		}
	}

	@Override
	public ArrayList<Long> getCallIds() {
		// Returns the list held here, which each CALL_CHATS_UPDATED event replaces.
		return callIds;
	}

	@Override
	public void onEvent(final int id, final Object... args) {
		if (id == EventBus.UI_REFRESH) {
			getView().notifyDataChanged();
		} else if (id == EventBus.CALL_CHATS_UPDATED) {
			callIds = ChatManager.getInstance().getCallChatIds();
			getView().getCallbacks().onCallCountChanged(callIds.size());
		} else if (id == EventBus.CHAT_LOADED) {
			// Acts only when args[0] is a snapshot for the pending chat and ChatManager now holds
			// that chat; otherwise the wait goes on.
			if (pendingCallId == null || ((CallSnapshot) args[0]).chatId != pendingCallId || ChatManager.getInstance().getChat(pendingCallId) == null) {
				return;
			}
			// Clearing pendingCallId before launching keeps a later event for the same chat from
			// starting a second call.
			pendingCallId = null;
			getView().notifyDataChanged();
			VoipCallLauncher.CallOptions callOptions = new VoipCallLauncher.CallOptions(false);
			VoipCallLauncher.launch(ChatManager.getInstance().getChat(((CallSnapshot) args[0]).chatId), (BaseActivity) getView().getContext(), callOptions, null);
		} else if (id == EventBus.CHAT_UPDATED) {
			// Here args[0] is the updated chat id itself.
			if (pendingCallId == null || !pendingCallId.equals((Long) args[0])) {
				return;
			}
			pendingCallId = null;
			getView().notifyDataChanged();
			VoipCallLauncher.CallOptions callOptions = new VoipCallLauncher.CallOptions(false);
			VoipCallLauncher.launch(ChatManager.getInstance().getChat((Long) args[0]), (BaseActivity) getView().getContext(), callOptions, null);
		} else if (id == EventBus.CALL_HISTORY_RESET || id == EventBus.closeCallScreen) {
			// Both events drop the loaded history. When visible is false, as after onResume, page
			// 0 is fetched at once; when it is true, as after onPause, initialLoadDone is cleared
			// so the next onResume fetches it.
			calls.clear();
			callsById.clear();
			if (!visible) {
				getView().notifyDataChanged();
				loadPage(0);
			} else {
				if (initialLoadDone) {
					initialLoadDone = false;
				}
			}
		} else if (id == EventBus.CALLS_DELETED) {
			// A true args[1] clears every call. Otherwise args[0] is one call id: it is recorded
			// in deletedCalls so later pages skip it, and it is removed from the shown list.
			if ((Boolean) args[1]) {
				calls.clear();
				callsById.clear();
			} else {
				deletedCalls().edit().putBoolean(String.valueOf(args[0]), true).apply();
				ActiveCall activeCall = callsById.get((Long) args[0]);
				if (activeCall != null) {
					calls.remove(activeCall);
				}
			}
			getView().notifyDataChanged();
		}
	}

	@Override
	public boolean isHistoryComplete() {
		return hasMore;
	}


	CallLogPresenter(V view) {
		super(view);
		// These observers stay through pause and resume and are removed in onDestroy.
		EventBus.getInstance().addObserver(this, EventBus.CALL_CHATS_UPDATED);
		EventBus.getInstance().addObserver(this, EventBus.CALL_HISTORY_RESET);
		EventBus.getInstance().addObserver(this, EventBus.closeCallScreen);
		EventBus.getInstance().addObserver(this, EventBus.CALLS_DELETED);
		EventBus.getInstance().addObserver(this, EventBus.CHAT_LOADED);
		EventBus.getInstance().addObserver(this, EventBus.CHAT_UPDATED);
	}

	@Override
	public ArrayList<ActiveCall> getActiveCalls() {
		// Returns the live list rather than a copy, so the adapter reads each change after
		// notifyDataChanged.
		return calls;
	}
}
