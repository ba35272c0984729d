/*
 * Loads a paged list of attachments over RPC, groups them by calendar day with one header entry
 * inserted before each new day, and exposes the flat result to the adapter host. requestPage sends
 * a cursor request; onRpcResponse passes a result to the stage queue, where processResponse
 * computes each entry's day key and name fields, then posts applyPage, which merges the page and
 * refreshes the view. The loading flag allows one request at a time, and a reload asked for during
 * a load is held in reloadPending, which makes applyPage drop that page and fetch again from the
 * start. New-message and item-updated events reload the list when they touch an entry already
 * loaded.
 */
package app.ui.payments;

import android.os.Bundle;
import android.util.SparseArray;

import androidx.collection.LongSparseArray;

import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import app.chat.message.MessageItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

import app.session.ChatManager;

import app.rpc.HashValue;
import app.rpc.GeoArea;
import app.rpc.Attachment;
import app.rpc.PersonInfo;

import app.util.Utils;
import app.util.DateFormatter;

import rpc.RpcError;

import actions.ContentInfo;
import actions.MessageAction;

public class StickerListPresenter extends BasePresenter<StickerListView> implements PaymentHistoryAdapter.AdapterHost, EventBus.EventListener {

	/**
	 * Flat list the adapter shows, mixing day header placeholders (height 1) with real entries;
	 * openPayment and loadMore index straight into it.
	 */
	private final ArrayList<Attachment> items = new ArrayList<>();
	/**
	 * Keyed by hash; drops duplicates across pages and lets onEvent tell whether an event concerns
	 * a loaded entry.
	 */
	private final LongSparseArray<Attachment> seenIds = new LongSparseArray<>();

	/**
	 * Keyed by the day key from processResponse; a missing list for a key is what causes a header
	 * to be inserted.
	 */
	private final SparseArray<ArrayList<Attachment>> itemsByDay = new SparseArray<>();

	/**
	 * Set when reload is called while a request is in flight; checked first in applyPage.
	 */
	private boolean reloadPending;
	private boolean loading;
	private boolean allLoaded;
	private boolean dataLoaded;

	public StickerListPresenter(StickerListView view) {
		super(view);
	}

	private void applyPage(long sinceTime, HashValue value, GeoArea res) {
		// Clear loading before calling requestPage, because its guard would otherwise reject the
		// restart.
		if (reloadPending) {
			reloadPending = false;
			loading = false;
			requestPage(0);
			return;
		}

		dataLoaded = true;
		// A zero cursor means the first page, so earlier pages, headers and the duplicate index
		// are dropped.
		if (sinceTime == 0) {
			items.clear();
			seenIds.clear();
			itemsByDay.clear();
		}
		loading = false;
		// The page counts as the last one when its size differs from the requested size, e.g. 12
		// places returned for 30 asked gives true.
		allLoaded = (value.size != res.places.size());
		ChatManager.getInstance().putUsers(res.photos, false);
		for (int i = 0; i < res.places.size(); i++) {
			Attachment mf = res.places.get(i);
			// Entries already seen are skipped, so they add neither a row nor a header.
			if (seenIds.get(mf.hash) == null) {
				ArrayList<Attachment> list = itemsByDay.get(mf.width);
				if (list == null) {
					list = new ArrayList<>();
					itemsByDay.put(mf.width, list);

					// header entry for a new day
					Attachment groupPlaceholder = new Attachment();
					// Height 1 marks the header; its path holds the formatted date of the first
					// entry seen for that day.
					groupPlaceholder.height = 1;
					groupPlaceholder.path = DateFormatter.getInstance().formatDate(mf.order);
					items.add(groupPlaceholder);
				}

				list.add(mf);
				items.add(mf);
				seenIds.put(mf.hash, mf);
			}
		}
		getView().refreshView();
	}

	private void processResponse(GeoArea res, long sinceTime, HashValue value) {
		if (res != null) {
			HashMap<Object, PersonInfo> users = new HashMap<>(); //process profiles
			for (PersonInfo p : res.contacts) {
				users.put(p.email, p);
			}
			Calendar calendar = new GregorianCalendar();
			for (Attachment mf : res.places) {
				// order is in seconds and is turned into milliseconds for the calendar.
				calendar.setTimeInMillis(mf.order * 1000L);
				// Day key, e.g. day 45 of 2024 gives 45 * 10000 + 2024 = 452024; the four-digit
				// year fits below 10000, so each day gets its own key.
				mf.width = calendar.get(Calendar.DAY_OF_YEAR) * 10000 + calendar.get(Calendar.YEAR);
				mf.url = users.get(mf.code).name;

				// Only entries with flag bit 2 or 4 set also get mime from the person looked up by
				// lang.
				if ((mf.flags & 2) != 0 || (mf.flags & 4) != 0) {
					mf.mime = users.get(mf.lang).name;
				}
			}
			Utils.post(() -> applyPage(sinceTime, value, res));
		}
	}

	/**
	 * Only a null result is handled here; the loading flags are reset so a later request can
	 * start.
	 */
	private void onRpcResponse(long sinceTime, HashValue value, GeoArea res, RpcError error) {
		if (res == null) {
			Utils.post(() -> {
				loading = false;
				reloadPending = false;
				getView().refreshView();
			});
			return;
		}
		// Profile mapping and date work run on the stage queue, not in the callback.
		Utils.stageQueue.postRunnable(() -> processResponse(res, sinceTime, value));
	}

	private void requestPage(long sinceTime) {
		// At most one request is in flight; a call during a load does nothing.
		if (loading) {
			return;
		}

		loading = true;
		// Refreshes before sending so the view can show the loading state read through isLoading.
		getView().refreshView();
		HashValue value = new HashValue();
		value.hash = sinceTime;
		// hash carries the cursor and size asks for 30 entries; applyPage compares the returned
		// count with this size.
		value.size = 30;
		bindRequest(getDataManager().performRPCRequest(value, (res, error) -> onRpcResponse(sinceTime, value, res, error)));
	}

	private void reload() {
		// A reload is already queued behind the running request.
		if (loading && reloadPending) {
			return;
		}
		if (!loading) {
			requestPage(0);
		} else {
			reloadPending = true;
		}
	}

	/**
	 * position counts header rows as well, since it indexes the same list the adapter reads.
	 */
	public void openPayment(int position) {
		getView().showPaymentDetail(items.get(position).hash);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Both observers are removed again in onDestroy.
		EventBus.getInstance().addObserver(this, EventBus.NEW_MESSAGES);
		EventBus.getInstance().addObserver(this, EventBus.ITEM_UPDATED);
	}

	public void loadMore() {
		if (items.isEmpty()) {
			return;
		}
		// The cursor is the hash of the last list entry, which is always a real entry because
		// every header is followed by its entry in the same step.
		requestPage(items.get(items.size() - 1).hash);
	}

	public void onPageResult(int page, boolean add, Bundle result) {
		// Only page 1 with add set triggers a reload.
		if (page == 1 && add) {
			reload();
		}
	}

	@Override
	public boolean isLoading() {
		return loading;
	}

	public void refresh() {
		requestPage(0);
	}

	@Override
	public void onDestroy() {
		EventBus.getInstance().removeObserver(this, EventBus.NEW_MESSAGES);
		EventBus.getInstance().removeObserver(this, EventBus.ITEM_UPDATED);
		super.onDestroy();
	}

	@Override
	public boolean isAllLoaded() {
		return allLoaded;
	}

	@Override
	public ArrayList<Attachment> getPayments() {
		return items;
	}

	@Override
	public void onEvent(int id, Object... args) {
		if (id == EventBus.NEW_MESSAGES) {
			// Events for negative channel ids are ignored.
			long channelId = (long) args[0];
			if (channelId < 0) {
				return;
			}
			ArrayList<MessageItem> mesageList = (ArrayList<MessageItem>) args[1];
			for (int i = 0; i < mesageList.size(); i++) {
				MessageAction action = mesageList.get(i).message.action;
				if (action instanceof ContentInfo) {
					ContentInfo curr = (ContentInfo) action;
					// The first message whose ContentInfo action names a loaded item triggers one
					// reload, and the scan stops.
					if (seenIds.containsKey(curr.itemId)) {
						reload();
						return;
					}
				}
			}
		} else if (id == EventBus.ITEM_UPDATED) {
			long contentId = (Long) args[0];
			// Updates for items not on screen are ignored.
			if (seenIds.containsKey(contentId)) {
				reload();
			}
		}
	}

	@Override
	public void retry() {
		requestPage(0);
	}
}
