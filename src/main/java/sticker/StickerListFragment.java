/*
 * Lists the installed sticker sets from ChatSyncManager in a recycler view, showing one loading
 * row while syncing or one empty-state row when there are none. The parent fragment must implement
 * StickerActionListener; row clicks and the remove and forward buttons call it with the set bound
 * to the row. STICKERS_UPDATED events redraw the whole list; the observer is added in
 * onViewCreated and onResume and removed in onPause.
 */
package sticker;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.ODRecyclerView;
import com.cyvevo.ondjoss.components.RecyclerAdapters;
import com.cyvevo.ondjoss.components.EventBus;

import java.util.ArrayList;

import app.dispatch.ChatSyncManager;

import app.base.BaseFragment;

import app.protocol.GroupData;

import app.util.Utils;
import app.util.LayoutParamsFactory;

import app.widget.LoadingView;
import app.widget.InviteView;

import sticker.StickerSetListFragment.StickerSetItemView;

public class StickerListFragment extends BaseFragment implements EventBus.EventListener {

	private ODRecyclerView recyclerView;
	private StickerListAdapter adapter;
	private StickerActionListener listener;

	public static StickerListFragment newInstance() {
		Bundle args = new Bundle();
		StickerListFragment fragment = new StickerListFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Fails at once when the parent lacks the contract, so later code can treat listener as
		// set until onDetach clears it.
		if (!(getParentFragment() instanceof StickerActionListener)) {
			throw new AssertionError(getParentFragment() + " must implements contract " + StickerActionListener.class.getSimpleName());
		}
		listener = (StickerActionListener) getParentFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The recycler view is the whole layout; onViewCreated casts it back.
		return new ODRecyclerView(container == null ? getContext() : container.getContext());
	}

	@Override
	public void onDetach() {
		listener = null;
		super.onDetach();
	}

	// ================> Override Methods <================

	@Override
	public void onResume() {
		super.onResume();
		// Both fields are set only after onViewCreated, so the first resume after creation also
		// passes; the redraw picks up changes made while paused.
		if (adapter != null && recyclerView != null) {
			EventBus.getInstance().addObserver(this, EventBus.STICKERS_UPDATED);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onEvent(int event, Object... args) {
		// The event id is not checked, so every event delivered here redraws the list.
		if (adapter != null && recyclerView != null) adapter.notifyDataSetChanged();
	}

	private void onItemClicked(View view, int position) {
		// Only set rows hold a set; loading and empty rows are ignored.
		if (view instanceof StickerSetItemView) {
			StickerSetItemView itemView = (StickerSetItemView) view;
			listener.onSetClick(itemView.getSet());
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		recyclerView = (ODRecyclerView) view;
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.setAdapter(adapter = new StickerListAdapter());
		recyclerView.setInstantClick(true);
		recyclerView.setOnItemClickListener(this::onItemClicked);

		EventBus.getInstance().addObserver(this, EventBus.STICKERS_UPDATED);
	}

	@Override
	public void onPause() {
		EventBus.getInstance().removeObserver(this, EventBus.STICKERS_UPDATED);
		super.onPause();
	}

	public interface StickerActionListener {
		void onForwardClick(GroupData group);

		void onRemoveClick(GroupData group);

		void onSetClick(GroupData group);
	}

	private class StickerListAdapter extends RecyclerAdapters.AdapterDelegate {

		/**
		 * Row positions of the loading and empty rows, or -1 when absent; set fresh on every
		 * getItemCount call.
		 */
		private int loadingPosition;
		private int emptyPosition;

		// only sticker set rows react to clicks
		@Override
		public boolean isEnabled(RecyclerView.ViewHolder holder) {
			return holder.getItemViewType() == 3;
		}

		@Override
		public int getItemCount() {
			// Reset first so a position left from an earlier call cannot survive once sets exist.
			loadingPosition = -1;
			emptyPosition = -1;

			int count = ChatSyncManager.getInstance().getStickers().size();
			// With no sets one extra row is shown, e.g. zero sets while syncing gives count 1 with
			// loadingPosition 0, so that row gets type 1.
			if (count == 0) {
				if (ChatSyncManager.getInstance().isSyncing()) {
					loadingPosition = 0;
				} else {
					emptyPosition = 0;
				}
				count++;
			}
			return count;
		}

		@Override
		public int getItemViewType(int position) {
			// Depends on getItemCount having set the positions first; with sets present both are
			// -1 and every row is type 3.
			if (position == loadingPosition) {
				return 1;
			} else if (position == emptyPosition) {
				return 2;
			}
			return 3;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			if (holder.itemView instanceof StickerSetItemView) {
				ArrayList<GroupData> sets = ChatSyncManager.getInstance().getStickers();
				StickerSetItemView view = (StickerSetItemView) holder.itemView;
				// The second argument is true for every row except the last, e.g. with 5 sets only
				// position 4 gets false.
				view.bind(sets.get(position), sets.size() - 1 != position);
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Loading row: a spinner centered in a full-size frame with a 24dp bottom margin.
			if (viewType == 1) {
				LoadingView loadingView = new LoadingView(parent.getContext());
				FrameLayout container = new FrameLayout(parent.getContext());
				container.addView(loadingView, LayoutParamsFactory.createFrameParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER, 0, 0, 0, Utils.dpToPxRounded(24.0F)));
				container.setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				return new RecyclerAdapters.SectionViewHolder(container);
			} else if (viewType == 2) {
				// Empty row reuses InviteView with only its title and subtitle shown.
				InviteView inviteView = new InviteView(parent.getContext());
				inviteView.getTitle().setText(R.string.no_sticker);
				inviteView.getSubtitle().setText(R.string.no_sticker_desc);
				inviteView.getImage().setVisibility(View.GONE);
				inviteView.getButton().setVisibility(View.GONE);

				FrameLayout container = new FrameLayout(parent.getContext());
				container.addView(inviteView, LayoutParamsFactory.createFrameParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER, 0, 0, 0, Utils.dpToPxRounded(24.0F)));
				container.setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				return new RecyclerAdapters.SectionViewHolder(container);
			} else {
				StickerSetItemView setView = new StickerSetItemView(parent.getContext(), false);
				setView.setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				return new RecyclerAdapters.SectionViewHolder(setView) {
					{
						// Listeners are set once per holder and read the set at click time, so a
						// recycled holder reports the set it currently shows.
						setView.removeButton.setOnClickListener((v) -> onRemoveClicked(setView, v));
						setView.forwardButton.setOnClickListener((v) -> onForwardClicked(setView, v));
					}

					private void onRemoveClicked(StickerSetItemView itemView, View v) {
						listener.onRemoveClick(itemView.getSet());
					}

					private void onForwardClicked(StickerSetItemView itemView, View v) {
						listener.onForwardClick(itemView.getSet());
					}
				};
			}
		}
	}
}
