/*
 * Shows the user's conversations in a paged list and lays a search results list over it while a
 * menu search field is open. The search field passes each text change to a SearchPresenter, and
 * the presenter drives the overlay list through the SearchView2 methods this class implements.
 * EventBus notifications either rebuild an adapter or refresh only the rows on screen with a bit
 * mask. The parent fragment, as PickerListener, hears when search starts and ends and gets the
 * conversation count. Observers are added in onCreate, onViewCreated and onResume and removed in
 * onDestroy, onDestroyView and onPause.
 */
package app.braritor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseActivity;
import app.base.BaseFragment;
import app.base.FeedView;
import app.base.Navigator;
import app.chat.AvatarHost;
import app.chat.message.MessageItem;
import app.session.ChatManager;
import app.ui.ConversationItemView;
import app.util.ColorUtils;
import app.util.Fonts;
import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;
import app.widget.LoadingView;
import chat.ConversationFragment;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.ODRecyclerView;
import com.cyvevo.ondjoss.components.RecyclerAdapters;
import com.cyvevo.ondjoss.components.EventBus;

/**
 * Chat list with an inline search overlay. The object getParentFragment() returns must implement PickerListener,
 * or the cast in onCreate throws ClassCastException.
 */
public class ChatListFragment extends BaseFragment implements SearchView2, FeedView, EventBus.NotificationListener {
	/**
	 * Main list adapter. It is created in onViewCreated, so getItemCount and the menu's expand
	 * listener need the view to exist first.
	 */
	private ConversationListAdapter resultsAdapter;
	/**
	 * Created in onCreate with this fragment as its view. Text changes call setQuery, and the
	 * overlay's scroll listener reads results and searchDone to decide on loadMore.
	 */
	private SearchPresenter<SearchView2> chatPresenter;
	private ConversationMenu selectionController;
	/**
	 * Read from the "only_groups" argument. When true there is no search menu, the adapter is
	 * built in group mode, and paging measures against groupDialogs instead of dialogs.
	 */
	private boolean onlyGroups;
	/**
	 * Built again on every onCreateView and null before that, so several methods check it first.
	 */
	private PickerContentView contentView;
	/**
	 * Adapter of the search overlay list; refreshList and DIALOGS_RESET refresh it.
	 */
	private SearchAdapter contactsAdapter;
	private PickerListener listener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The click handlers use selectionController, and onDetach sets it back to null, so they rely on
		// running between the two.
		this.selectionController = new ConversationMenu((BaseActivity) activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On API 24 and above, creation fails unless getParentFragment().getRetainInstance() returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			setRetainInstance(true);
			if (!getParentFragment().getRetainInstance()) {
				throw new IllegalArgumentException("Parent should keep instance");
			}
		}
		// Without arguments onlyGroups stays false.
		if (this.getArguments() != null) {
			this.onlyGroups = getArguments().getBoolean("only_groups", false);
		}
		// Observers registered below are removed again in onDestroy.
		this.listener = (PickerListener) getParentFragment();
		this.chatPresenter = new SearchPresenter<>(this);
		EventBus.getInstance().addObserver(this, EventBus.DIALOGS_LOADED);
		EventBus.getInstance().addObserver(this, EventBus.DIALOG_STATUS_CHANGED);
		EventBus.getInstance().addObserver(this, EventBus.DIALOG_UPDATED);
		// The search menu item exists only when the list is not limited to groups.
		setHasOptionsMenu(!onlyGroups);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem item = menu.add(R.string.action_search);
		item.setIcon(R.drawable.ic_search_black_24dp);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		SearchView searchView = createSearchView();
		// Changes the SearchView's own children: 10dp left margin and no right margin on the edit
		// frame, and a transparent plate background.
		LinearLayout parent = searchView.findViewById(R.id.search_edit_frame);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) parent.getLayoutParams();
		lp.leftMargin = Utils.dp(10);
		lp.rightMargin = 0;
		searchView.findViewById(R.id.search_plate).setBackgroundColor(Color.TRANSPARENT);
		item.setActionView(searchView);
		// COLLAPSE_ACTION_VIEW makes the item expand into the search field and collapse back,
		// which fires the expand listener below.
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String query) {
				// Every change, including clearing the text, goes to the presenter.
				ChatListFragment.this.chatPresenter.setQuery(query);
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String newText) {
				// Returning false leaves submit to the SearchView's default handling; the submit
				// button is disabled in createSearchView.
				return false;
			}
		});
		item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand (MenuItem item) {
				// Returning false vetoes the expansion, so with an empty main list the search
				// field never opens and the parent is never told that search started.
				boolean hasItems = ChatListFragment.this.resultsAdapter.getItemCount() > 0;
				if (hasItems) {
					ChatListFragment.this.chatPresenter.showProgress();
					ChatListFragment.this.listener.onSearchStarted();
					Utils.post(() -> hideKeyboard(searchView));
				}
				return hasItems;
			}

			private static void hideKeyboard (SearchView view) {
				KeyboardUtils.hideKeyboard(view);
			}

			@Override
			public boolean onMenuItemActionCollapse (MenuItem item) {
				// Collapsing is always allowed and undoes what a successful expand did.
				ChatListFragment.this.chatPresenter.hideProgress();
				ChatListFragment.this.listener.onSearchEnded();
				return true;
			}
		});
		Drawable icon = item.getIcon();
		if (icon != null) {
			// mutate() lets the tint change only this item's drawable and not other users of the
			// same resource; SRC_IN recolors its opaque pixels with the theme icon color.
			icon.mutate().setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.iconColor), PorterDuff.Mode.SRC_IN));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inInflater, ViewGroup in, Bundle opts) {
		this.contentView = new PickerContentView(getContext());
		return contentView;
	}

	@Override
	public void onDestroy() {
		// These three removals pair with the registrations in onCreate.
		EventBus.getInstance().removeObserver(this, EventBus.DIALOGS_LOADED);
		EventBus.getInstance().removeObserver(this, EventBus.DIALOG_STATUS_CHANGED);
		EventBus.getInstance().removeObserver(this, EventBus.DIALOG_UPDATED);
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// DIALOGS_RESET is registered per view in onViewCreated, so it is removed with the view.
		EventBus.getInstance().removeObserver(this, EventBus.DIALOGS_RESET);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.selectionController = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registrations made at the end of onResume.
		EventBus.getInstance().removeObserver(this, EventBus.DIALOGS_CHANGED);
		EventBus.getInstance().removeObserver(this, EventBus.DIALOGS_REDRAW);
	}

	private SearchView createSearchView () {
		// requireContext throws if the fragment is not attached.
		SearchView searchView = new SearchView(requireContext());
		searchView.setSubmitButtonEnabled(false);
		EditText editText = searchView.findViewById(R.id.search_src_text);
		editText.setHint(R.string.action_search);
		editText.setTypeface(Fonts.getTypeface());
		editText.setPadding(0, 0, 0, 0);
		editText.setTextColor(ThemeColors.getColor(ThemeColors.textColor));
		editText.setHintTextColor(ColorUtils.getColor(R.color.grey_500));
		return searchView;
	}

	@Override
	public void setProgressVisible (boolean show) {
		// Despite the name, this shows or hides the search overlay and not progressView. The
		// background is set again on every call so the current theme color applies.
		this.contentView.searchContainer.setVisibility(show ? View.VISIBLE : View.GONE);
		this.contentView.searchContainer.setBackgroundColor(ThemeColors.getColor(ThemeColors.backgroundColor));
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// Either return exits onResume before the two observers below are added.
			if (contentView == null) {
				return;
			}
			if (resultsAdapter == null) {
				return;
			}
			resultsAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
		EventBus.getInstance().addObserver(this, EventBus.DIALOGS_CHANGED);
		EventBus.getInstance().addObserver(this, EventBus.DIALOGS_REDRAW);
	}

	@Override
	public void onEvent(int id, Object... args) {
		// A reset refreshes both adapters and closes the search overlay, telling the parent that
		// search ended.
		if (id == EventBus.DIALOGS_RESET) {
			if (resultsAdapter != null) {
				resultsAdapter.notifyDataSetChanged();
			}
			if (this.contactsAdapter != null) {
				this.contactsAdapter.notifyDataSetChanged();
			}
			this.chatPresenter.hideProgress();
			this.listener.onSearchEnded();
		} else if (id == EventBus.DIALOGS_LOADED) {
			updateToolbarState(true);
			if (this.resultsAdapter != null) {
				// With no arguments and no pending refresh, only visible rows are updated with
				// mask 2; otherwise the whole adapter is rebuilt.
				if (!resultsAdapter.needsRefresh() && args.length <= 0) {
					updateChildrenState(2);
				} else {
					resultsAdapter.notifyDataSetChanged();
				}
			}
			if (this.contentView != null && contentView.recyclerView != null) {
				// Shows the list when it has rows and the loading view when it is empty.
				if (getItemCount() == 0) {
					showEmptyState();
				} else {
					showResults();
				}
			}
		} else if (id == EventBus.DIALOGS_CHANGED) {
			if (this.resultsAdapter != null) {
				resultsAdapter.notifyDataSetChanged();
			}
		} else if (id == EventBus.DIALOGS_REDRAW) {
			updateChildrenState(0);
		} else if (id == EventBus.DIALOG_STATUS_CHANGED ||
				id == EventBus.DIALOG_STATUS_CLEARED ||
				id == EventBus.DIALOG_STATUS_SYNCED) {
			// Status events refresh visible rows with mask 8.
			updateChildrenState(8);
		} else if (id == EventBus.DIALOG_UPDATED) {
			// args[0] must be an Integer mask. A missing value throws
			// ArrayIndexOutOfBoundsException. Mask 6 refreshes rows and the count, while mask 1
			// refreshes rows only.
			int mask = (Integer) args[0];
			updateChildrenState(mask);
			if ((mask & 2) != 0 || (mask & 4) != 0) {
				updateToolbarState(true);
			}
		}
	}

	private void updateToolbarState (boolean searchActivated) {
		// Reads the shared ChatManager count directly. The flag is false at view creation and true
		// after loads.
		int dialogsCount = ChatManager.getInstance().dialogCount;
		if (this.listener != null) {
			this.listener.onCountChanged(dialogsCount, searchActivated);
		}
	}

	/**
	 * Touches only rows attached to the RecyclerView, so off-screen rows pick up changes when
	 * rebound; other child types are skipped.
	 */
	private void updateChildrenState (int updates) {
		if (contentView.recyclerView == null) {
			return;
		}
		int count = contentView.recyclerView.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = contentView.recyclerView.getChildAt(i);
			if (child instanceof ConversationItemView) {
				((ConversationItemView) child).refreshIfChanged(updates);
			}
		}
	}

	private void onChatItemClick (View view, int position, float x, float y) {
		if (view instanceof ConversationItemView) {
			ConversationItemView itemView = (ConversationItemView) view;
			// An avatar hit opens the avatar action against the main list; anywhere else opens the
			// conversation. Other view types are ignored.
			if (itemView.isPointInAvatar(x, y)) {
				selectionController.onAvatarClick(itemView, contentView.recyclerView);
			} else {
				selectionController.openDialog(itemView);
			}
		}
	}

	/**
	 * Consumes the long press only for conversation rows, whose data is passed to the item menu.
	 */
	private boolean onChatItemLongClick (View view, int position) {
		if (view instanceof ConversationItemView) {
			selectionController.showItemMenu(((ConversationItemView) view).getData());
			return true;
		}
		return false;
	}

	private void onContactItemClick (View view, int position, float x, float y) {
		if (view instanceof ConversationItemView) {
			ConversationItemView itemView = (ConversationItemView) view;
			if (itemView.isPointInAvatar(x, y)) {
				// Same split as the main list, but the avatar action is anchored to the overlay
				// list.
				selectionController.onAvatarClick((AvatarHost) view, contentView.searchRecycler);
			} else {
				selectionController.openDialog(itemView);
			}
		} else if (view instanceof SearchAdapter.ResultRowView) {
			// Message rows open ConversationFragment at that message. A dialogId of 42 sends
			// recipient_id 42, and -7 sends chat_id 7.
			MessageItem messageItem = ((SearchAdapter.ResultRowView) view).getMessage();
			Bundle bundle = new Bundle();
			long dialogId = messageItem.getDialogId();
			// positive ids are users, negative ones are group chats
			if (dialogId > 0) {
				bundle.putInt("recipient_id", (int) dialogId);
			} else {
				bundle.putLong("chat_id", -dialogId);
			}
			bundle.putLong("start_msg_id", messageItem.getId());
			Navigator.open(requireContext(), new ConversationFragment(), bundle);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle bundle) {
		super.onViewCreated(view, bundle);
		// Each RecyclerView needs its own layout manager.
		final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
		this.contentView.recyclerView.setLayoutManager(layoutManager);
		this.contentView.recyclerView.setHasFixedSize(true);
		this.contentView.recyclerView.setLayoutAnimation(null);
		this.contentView.recyclerView.setItemAnimator(null);
		this.contentView.recyclerView.setInstantClick(true);
		this.resultsAdapter = new ConversationListAdapter(onlyGroups);
		this.contentView.recyclerView.setAdapter(resultsAdapter);
		this.contentView.recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
			// Line thickness is density times 0.4, capped at 1px. At density 2 that is 0.8px drawn
			// but (int) 0 offset; at density 3 it is 1px for both.
			private final float dividerHeight = Math.min(1.0f, getResources().getDisplayMetrics().density * 0.4f);
			// Divider lines start 82dp from the left edge.
			final int inset = Utils.dp(82);

			@Override
			public void getItemOffsets (Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
				outRect.set(0, (int) dividerHeight, 0, 0);
			}

			@Override
			public void onDrawOver (Canvas c, RecyclerView parent, RecyclerView.State state) {
				int measuredWidth = parent.getWidth();

				int count = parent.getChildCount();
				// Starting at 1 draws a line above every visible row except the first.
				for (int i = 1; i < count; i++) {
					View child = parent.getChildAt(i);
					float y = child.getTop();
					c.drawRect(inset, y, measuredWidth, y + dividerHeight, ThemeColors.dividerPaint);
				}
			}
		});
		this.contentView.recyclerView.setOnItemClickListener((view1, position, x, y) -> onChatItemClick(view1, position, x, y));
		this.contentView.recyclerView.setOnItemLongClickListener((view1, position) -> onChatItemLongClick(view1, position));
		this.contentView.recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled (RecyclerView recyclerView, int dx, int dy) {
				int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
				// Loads more once the last visible row is within 10 of the list size and no load
				// is running. With 120 dialogs, reaching position 110 triggers it.
				if (lastVisibleItem >= (onlyGroups ? ChatManager.getInstance().groupDialogs.size() : ChatManager.getInstance().dialogs.size()) - 10 && !ChatManager.getInstance().loadingDialogs) {
					ChatManager.getInstance().loadDialogs(false, -1, 100, true);
				}
			}
		});

		final LinearLayoutManager searchLayoutManager = new LinearLayoutManager(getContext());
		this.contentView.searchRecycler.setLayoutManager(searchLayoutManager);
		this.contentView.searchRecycler.setAdapter(contactsAdapter = new SearchAdapter(chatPresenter));
		this.contentView.searchRecycler.setInstantClick(true);
		this.contentView.searchRecycler.setOnItemClickListener((view1, position, x, y) -> onContactItemClick(view1, position, x, y));
		this.contentView.searchRecycler.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled (RecyclerView recyclerView, int dx, int dy) {
				int firstVisibleItem = searchLayoutManager.findFirstVisibleItemPosition();
				int lastVisibleItem = searchLayoutManager.findLastVisibleItemPosition();
				// Loads the next page when the last visible row is within 5 of the adapter count,
				// there is at least one result, and the presenter is not done. With 30 rows,
				// reaching position 25 triggers it.
				int visibleItemCount = Math.abs(lastVisibleItem - firstVisibleItem) + 1;
				int totalItemCount = contactsAdapter.getItemCount();
				if (chatPresenter.results.size() > 0 && visibleItemCount > 0) {
					if (lastVisibleItem >= totalItemCount - 5 && !chatPresenter.searchDone) {
						chatPresenter.loadMore();
					}
				}
			}
		});
		EventBus.getInstance().addObserver(this, EventBus.DIALOGS_RESET);
		// Sets up the initial empty state and reports the count with search inactive.
		this.chatPresenter.updateEmptyState();
		updateToolbarState(false);
	}

	@Override
	public void showResults () {
		// Does nothing before onCreateView.
		if (this.contentView == null) {
			return;
		}
		this.contentView.recyclerView.setVisibility(View.VISIBLE);
		// The list and the loading view swap places: here the list shows, and in showEmptyState
		// the loading view shows.
		this.contentView.progressView.setVisibility(View.GONE);
	}

	@Override
	public int getItemCount () {
		// Throws NullPointerException if called before onViewCreated creates the adapter.
		return  resultsAdapter.getItemCount();
	}

	@Override
	public void refreshList () {
		// Refreshes the search overlay's adapter, not the main list.
		contactsAdapter.notifyDataSetChanged();
	}

	@Override
	public void showEmptyState () {
		if (this.contentView == null) {
			return;
		}
		this.contentView.recyclerView.setVisibility(View.GONE);
		this.contentView.progressView.setVisibility(View.VISIBLE);
	}

	@Override
	public void scrollToTop () {
		// A missing listener also blocks scrolling.
		if (this.contentView == null || this.contentView.recyclerView == null ||
				this.listener == null) {
			return;
		}
		LinearLayoutManager layoutManager = (LinearLayoutManager) this.contentView.recyclerView.getLayoutManager();
		// Scrolls smoothly from near the top; from position 50 or beyond it jumps to the top at
		// once.
		if (layoutManager != null && layoutManager.findFirstVisibleItemPosition() < 50) {
			this.contentView.recyclerView.smoothScrollToPosition(0);
		} else {
			this.contentView.recyclerView.scrollToPosition(0);
		}
	}

	public static ChatListFragment newInstance (boolean onlyGroups) {
		Bundle bundle = new Bundle();
		// This key must match the one onCreate reads, which defaults to false.
		bundle.putBoolean("only_groups", onlyGroups);
		ChatListFragment fragment = new ChatListFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * onSearchStarted follows a permitted expand; onSearchEnded follows a collapse or
	 * DIALOGS_RESET; onCountChanged carries the ChatManager count.
	 */
	public interface PickerListener {
		void onSearchStarted ();

		void onSearchEnded ();

		void onCountChanged (int dialogCount, boolean searchActive);
	}

	/**
	 * Stacks three children in the order they are added: the list, the search overlay over it, and
	 * the loading view on top. The list and overlay are sized to full bounds, while the loading
	 * view is centered.
	 */
	private static class PickerContentView extends ViewGroup {
		private final ODRecyclerView recyclerView;
		private final LoadingView progressView;
		private final FrameLayout searchContainer;
		private final RecyclerAdapters searchRecycler;

		PickerContentView (Context context) {
			super(context);
			// Returning false lets alpha changes draw without an offscreen layer.
			this.recyclerView = new ODRecyclerView(context) {
				@Override
				public boolean hasOverlappingRendering () {
					return false;
				}
			};
			this.addView(recyclerView);
			this.searchContainer = new FrameLayout(context);
			this.searchContainer.setVisibility(View.GONE);
			this.addView(searchContainer);
			// A clickable, focusable overlay takes touches, so they do not reach the list
			// underneath.
			this.searchContainer.setFocusable(true);
			this.searchContainer.setClickable(true);
			this.searchContainer.setFocusableInTouchMode(true);
			this.searchContainer.setLongClickable(true);
			this.searchRecycler = new ODRecyclerView(context);
			// -1 is MATCH_PARENT for width and height.
			this.searchContainer.addView(searchRecycler, -1, -1);
			this.searchRecycler.setHasFixedSize(false);
			this.progressView = new LoadingView(context);
			this.addView(progressView);
			this.progressView.hide();
			applyBackground();
		}

		private void applyBackground () {
			searchContainer.setBackgroundColor(ThemeColors.getColor(ThemeColors.backgroundColor));
		}

		@Override
		protected void onLayout (boolean changed, int l, int t, int r, int b) {
			this.recyclerView.layout(getPaddingLeft(), getPaddingTop(), this.recyclerView.getMeasuredWidth(), this.recyclerView.getMeasuredHeight());
			int centerX = (r - l) / 2;
			// For a 1080x1920 view and a 100x100 loading view, the loading view is placed at
			// 490,910.
			int centerY = (b - t) / 2;
			if (progressView.getVisibility() == VISIBLE) {
				int progressWidth = this.progressView.getMeasuredWidth();
				int progressHeight = this.progressView.getMeasuredHeight();
				this.progressView.layout(centerX - progressWidth / 2, centerY - progressHeight / 2, centerX - progressWidth / 2 + progressWidth, centerY - progressHeight / 2 + progressHeight);
			}
			if (searchContainer.getVisibility() != GONE) {
				searchContainer.layout(0, 0, r - l, b - t);
			}
		}

		@Override
		protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
			// Takes the offered sizes whatever the spec mode is, so the view always fills what its
			// parent gives it.
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			this.recyclerView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			if (progressView.getVisibility() == VISIBLE) {
				// The loading view is measured unconstrained, at its own preferred size.
				this.progressView.measure(LayoutParamsFactory.unspecifiedMeasureSpec, LayoutParamsFactory.unspecifiedMeasureSpec);
			}
			if (searchContainer.getVisibility() != GONE) {
				searchContainer.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			}
			setMeasuredDimension(width, height);
		}
	}
}
