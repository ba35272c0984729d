/*
 * Shows call history in a list: the fragment wraps an ODRecyclerView in RecyclerContainer, feeds
 * it a CallListAdapter backed by a CallLogPresenter, and turns taps, long presses and the menu's
 * clear-all item into calls on the parent fragment's CallActionListener or the presenter. The
 * presenter is created in onCreate, before any view exists, and pushes refreshes back through
 * notifyDataChanged. That method does nothing until onCreateView and onViewCreated have built the
 * container and adapter. Scrolling near the end of the list asks the presenter for another page.
 */
package app.calllog;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.ODRecyclerView;

import app.base.BaseFragment;
import app.base.FeedView;
import app.chat.AvatarHost;
import app.chat.message.ActiveCall;
import app.ui.ContactRowView;
import app.util.ThemeColors;

public class CallLogFragment extends BaseFragment implements FeedView, CallLogView {
	private CallLogPresenter<CallLogView> presenter;
	private CallListAdapter adapter;
	private RecyclerContainer recyclerContainer;
	/**
	 * Taken from the parent fragment in onCreate; scrollToTop returns early while it is null.
	 */
	private CallActionListener callbacks;

	/**
	 * Bound as the clear-all item's click listener; returning true marks the click as handled.
	 */
	private boolean onClearAllClicked(MenuItem menuItem) {
		presenter.requestClearAll();
		return true;
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Keeps this fragment instance, and with it the presenter and its loaded calls, across
		// configuration changes, but only on API 24 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			setRetainInstance(true);
		}
		// Throws ClassCastException if the parent fragment does not implement CallActionListener;
		// with no parent fragment the field stays null.
		callbacks = (CallActionListener) getParentFragment();
		// The presenter's constructor registers its event observers, so events can reach it from
		// here on, before any view exists.
		presenter = new CallLogPresenter<>(this);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		MenuItem item = menu.add(R.string.clear_all);
		item.setIcon(R.drawable.ic_delete_sweep_black_24dp);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item.setOnMenuItemClickListener(menuItem -> CallLogFragment.this.onClearAllClicked(menuItem));
		// mutate gives this item its own drawable state, so the tint does not spread to other
		// users of the same icon resource.
		if (item.getIcon() != null) {
			item.getIcon().mutate().setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.ACTION_BAR_ICON), PorterDuff.Mode.SRC_IN));
		}
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
		recyclerContainer = new RecyclerContainer(getContext());
		return recyclerContainer;
	}

	/**
	 * Only contact rows handle a long press; returning false leaves the gesture unhandled for
	 * other rows.
	 */
	private boolean onItemLongClick(View view, int position) {
		if (view instanceof ContactRowView) {
			// Adapter positions include rows before the history, so getHistoryStart is subtracted
			// to get the presenter's call index, e.g. start 2 and position 5 give index 3.
			this.callbacks.onCallLongClicked(this.adapter.getItem(position - this.adapter.getHistoryStart()), position - this.adapter.getHistoryStart());
			return true;
		}
		return false;
	}

	private void onItemClick(View view, int position, float x, float y) {
		if (view instanceof ContactRowView) {
			ContactRowView contactRowView = (ContactRowView) view;
			int callIndex = position - adapter.getHistoryStart();
			// The touch point picks the action: the avatar is tested first, then the detail area,
			// and any other point counts as a tap on the row.
			if (contactRowView.hitAvatar(x, y)) {
				callbacks.onCallInfoClicked(contactRowView, adapter.getItem(callIndex), callIndex);
			} else if (contactRowView.hitDetail(x, y)) {
				callbacks.onCallActionClicked(adapter.getItem(callIndex), callIndex);
			} else {
				callbacks.onCallItemClicked(adapter.getItem(callIndex), callIndex);
			}
		} else if (view instanceof CallListAdapter.CallItemView) {
			callbacks.onChatSelected(((CallListAdapter.CallItemView) view).getChatId());
		}
	}

	@Override
	public CallActionListener getCallbacks() {
		return callbacks;
	}

	@Override
	public void notifyDataChanged() {
		RecyclerContainer recyclerContainer = this.recyclerContainer;
		// Refreshes that arrive before onCreateView and onViewCreated have run are dropped.
		if (recyclerContainer == null || adapter == null) {
			return;
		}
		// Posting runs the adapter refresh later from the recycler view's queue, not inside the
		// caller's own call.
		RecyclerContainer.getRecyclerView(recyclerContainer).post(() -> CallLogFragment.this.reloadAdapter());
	}

	private void reloadAdapter() {
		this.adapter.notifyDataSetChanged();
	}

	@Override
	public void onViewCreated(View view, Bundle bundle) {
		super.onViewCreated(view, bundle);
		// The adapter is created only here, so notifyDataChanged stays a no-op until this point.
		this.adapter = new CallListAdapter(presenter);
		final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
		RecyclerContainer.getRecyclerView(recyclerContainer).setLayoutManager(layoutManager);
		RecyclerContainer.getRecyclerView(recyclerContainer).setAdapter(this.adapter);
		RecyclerContainer.getRecyclerView(recyclerContainer).setInstantClick(true);
		RecyclerContainer.getRecyclerView(recyclerContainer).setOnItemLongClickListener((itemView, position) -> CallLogFragment.this.onItemLongClick(itemView, position));
		RecyclerContainer.getRecyclerView(recyclerContainer).setOnItemClickListener(((itemView, position, x, y) -> onItemClick(itemView, position, x, y)));
		RecyclerContainer.getRecyclerView(recyclerContainer).addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// Checked on every scroll: with a total count of 40, loadMore is requested once
				// the last visible position reaches 30 and isHistoryComplete returns false.
				// loadPage's loading flag drops repeats while a page is in flight.
				if (!CallLogFragment.getPresenter(CallLogFragment.this).isHistoryComplete() && layoutManager.findLastVisibleItemPosition() >= CallLogFragment.getAdapter(CallLogFragment.this).getTotalCount() - 10 && !CallLogFragment.getPresenter(CallLogFragment.this).isHistoryComplete()) {
					CallLogFragment.getPresenter(CallLogFragment.this).loadMore();
				}
			}
		});
	}

	@Override
	public void scrollToTop() {
		RecyclerContainer recyclerContainer = this.recyclerContainer;
		if (recyclerContainer == null || RecyclerContainer.getRecyclerView(recyclerContainer) == null || callbacks == null) {
			return;
		}
		LinearLayoutManager layoutManager = (LinearLayoutManager) RecyclerContainer.getRecyclerView(recyclerContainer).getLayoutManager();
		// Within the first 50 rows the list animates back to the top; farther down it jumps, so
		// the animation does not run through every row.
		if (layoutManager != null && layoutManager.findFirstVisibleItemPosition() < 50) {
			RecyclerContainer.getRecyclerView(recyclerContainer).smoothScrollToPosition(0);
		} else {
			RecyclerContainer.getRecyclerView(recyclerContainer).scrollToPosition(0);
		}
	}

	/**
	 * Parent that gives its single recycler view the whole size offered to it.
	 */
	private static class RecyclerContainer extends ViewGroup {
		private final ODRecyclerView recyclerView;

		RecyclerContainer(Context context) {
			super(context);
			recyclerView = new ODRecyclerView(context);
			addView(recyclerView);
			// Fixed size and no animators make notifyDataSetChanged redraw rows in place without
			// animation.
			recyclerView.setHasFixedSize(true);
			recyclerView.setLayoutAnimation(null);
			recyclerView.setItemAnimator(null);
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			recyclerView.layout(getPaddingLeft(), getPaddingTop(), recyclerView.getMeasuredWidth(), recyclerView.getMeasuredHeight());
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Takes the spec sizes whatever their mode and passes them to the child as EXACTLY, so
			// the list always fills the space it is given.
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			recyclerView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			setMeasuredDimension(width, height);
		}

		static ODRecyclerView getRecyclerView(RecyclerContainer recyclerContainer) {
			return recyclerContainer.recyclerView;
		}
	}

	/**
	 * Implemented by the parent fragment; each index argument is a position in the presenter's
	 * call list, not an adapter position.
	 */
	public interface CallActionListener {
		void onCallActionClicked(ActiveCall activeCall, int index);

		void onCallInfoClicked(AvatarHost avatarHost, ActiveCall activeCall, int index);

		void onCallItemClicked(ActiveCall activeCall, int index);

		void onCallLongClicked(ActiveCall activeCall, int index);

		/**
		 * Called with the number of call chat ids each time the presenter handles
		 * CALL_CHATS_UPDATED.
		 */
		void onCallCountChanged(int count);

		void onChatSelected(long chatId);
	}

	/**
	 * Static accessors used by the anonymous scroll listener in onViewCreated.
	 */
	static CallListAdapter getAdapter(CallLogFragment callLogFragment) {
		return callLogFragment.adapter;
	}

	static CallLogPresenter getPresenter(CallLogFragment callLogFragment) {
		return callLogFragment.presenter;
	}
}
