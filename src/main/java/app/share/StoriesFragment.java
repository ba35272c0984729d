/*
 * Shows story boxes in a grid whose column count follows the width, and passes taps to
 * StoriesPresenter, which reads ChatManager and calls back through StoriesView to open viewers or
 * switch between the list and an empty state. Bus events refresh either the whole adapter or only
 * the attached cards, through applyPartialUpdate with a flags value. Registrations are paired with
 * lifecycle calls: four events live from onCreate to onDestroy, the unread-count event lives from
 * onViewCreated to onDestroyView, and two more plus the 30-second reload exist only between
 * onResume and onPause. The privacy menu waits for AppDataStore loading, behind a delayed dialog,
 * before navigating.
 */
package app.share;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.components.ODRecyclerView;

import app.base.BaseFragment;
import app.base.FeedView;
import app.base.Navigator;
import app.contacts.AppDataStore;
import app.session.ChatManager;
import app.ui.FeedCardView;
import app.util.AppLog;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;
import app.widget.LoadingView;

import privacy.PrivacySettingsFragment;
import ui.mystory.MyStoryFragment;

import com.cyvevo.ondjoss.ui.main.stories.show.StoryViewerFragment;

import java.util.ArrayList;

/**
 * Serves as the presenter's StoriesView, as a FeedView and as its own bus listener. The parent
 * fragment, when there is one, must implement UnreadCountListener.
 */
public class StoriesFragment extends BaseFragment implements StoriesView, FeedView, EventBus.EventListener {
    /**
     * Posted by onResume and removed with Utils.cancelPosted in onPause. Each run reposts itself,
     * so it keeps repeating until it is removed or stops itself.
     */
    private final Runnable reloadTask;
    private UnreadCountListener unreadListener;
    private StoryListAdapter adapter;
    private StoriesLayout container;
    private StoriesPresenter<StoriesView> presenter;

    public StoriesFragment() {
        // Refreshes the visible cards every 30 seconds while the screen is resumed
        reloadTask = new Runnable() {
            @Override
            public void run() {
                // When isActive() is true, the task returns before reposting, which ends the
                // periodic chain until the next onResume posts it again.
                if (isActive()) {
                    return;
                }
                if (container != null) {
                    updateItems(8);
                }
                Utils.postWithDelay(reloadTask, 30000);
            }
        };
    }

    /**
     * logOnly changes only the log line. In every case, the current ChatManager.unreadCount is
     * pushed to the parent listener, if onCreate found one.
     */
    private void updateUnreadCount(boolean logOnly) {
        AppLog.logMessage("check story unread count " + logOnly);
        int count = ChatManager.getInstance().unreadCount;
        UnreadCountListener listener = unreadListener;
        if (listener != null) {
            listener.onUnreadCountChanged(count);
        }
    }

    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Runs when the dialog is cancelled, by its Cancel button or by back since it is cancelable.
     * It removes the LoadingDialogListener so that a later end of loading does not open the
     * privacy screen.
     */
    private static void onLoadingCancelled(EventBus.EventListener listener, DialogInterface dialog) {
        EventBus.getInstance().unregister(listener, EventBus.LOADING_EVENT);
    }

    /**
     * Rechecks loading when the 500 ms delay ends. If loading finished sooner,
     * LoadingDialogListener has already dismissed and navigated, and this dialog is never shown.
     */
    private static void showLoadingDialog(ProgressDialog dialog) {
        if (AppDataStore.getInstance().isLoading((byte) 0)) {
            dialog.show();
        }
    }

    private boolean onPrivacyMenuClick(MenuItem item) {
        // Resets the store, then branches on whether it reports loading. While loading, the screen
        // waits for LOADING_EVENT through LoadingDialogListener; otherwise privacy opens at once.
        AppDataStore.getInstance().reset();
        if (AppDataStore.getInstance().isLoading((byte) 0)) {
            ProgressDialog pd = new ProgressDialog(getContext());
            pd.setMessage(getString(R.string.loading));
            pd.setCancelable(true);
            pd.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                    (dialog, which) -> cancelDialog(dialog, which));
            EventBus.EventListener listener = new LoadingDialogListener(this, pd);
            pd.setOnCancelListener(dialog -> onLoadingCancelled(listener, dialog));
            // Registered before the delayed show, so an end of loading within the 500 ms still
            // reaches the listener.
            EventBus.getInstance().register(listener, EventBus.LOADING_EVENT);
            // Only show the dialog if loading takes noticeably long
            Utils.postWithDelay(() -> showLoadingDialog(pd), 500);
        } else {
            openStoryPrivacy();
        }
        // Returns true so the menu click counts as handled in both branches.
        return true;
    }

    private void onItemClick(View view, int position) {
        presenter.onItemClick(position);
    }

    private boolean onItemLongClick(View view, int position) {
        return presenter.onItemLongClick(position);
    }

    /**
     * Package-private so that LoadingDialogListener can call it once loading ends. It passes byte
     * 0 under "type" to PrivacySettingsFragment.
     */
    void openStoryPrivacy() {
        Bundle args = new Bundle();
        args.putByte("type", (byte) 0);
        Navigator.navigateTo(getActivity(), new PrivacySettingsFragment(), args);
    }

    /**
     * Does nothing while container or its recycler is missing. Only attached FeedCardView
     * children get the partial update, so the placeholder row is skipped.
     */
    private void updateItems(int flags) {
        ODRecyclerView recycler;
        // The assignment inside the condition caches container.recycler for the loop; the method
        // returns early before onCreateView has built the layout.
        if (container == null || (recycler = container.recycler) == null) {
            return;
        }
        // Only the children currently attached to the recycler are visited; rows outside the view
        // are not touched here.
        int count = recycler.getChildCount();
        for (int i = 0; i < count; ++i) {
            View child = container.recycler.getChildAt(i);
            if (child instanceof FeedCardView) {
                ((FeedCardView) child).applyPartialUpdate(flags);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Instance retention is requested only on API 24 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            setRetainInstance(true);
        }
        // The cast throws ClassCastException if the parent fragment does not implement
        // UnreadCountListener. With no parent, the field is null, so unread updates and
        // scrollToTop do nothing.
        unreadListener = (UnreadCountListener) getParentFragment();
        // Creating the presenter may start the shared story preload that StoriesPresenter guards
        // with its static flag.
        presenter = new StoriesPresenter<>(this);
        setHasOptionsMenu(true);
        // These four stay registered until onDestroy, so they can arrive while paused or before a
        // view exists. Their handlers check adapter and container before using them.
        EventBus.getInstance().register(this, EventBus.STORIES_UPDATED);
        EventBus.getInstance().register(this, EventBus.STORY_HIDDEN);
        EventBus.getInstance().register(this, EventBus.STORY_ARCHIVED);
        EventBus.getInstance().register(this, EventBus.UNREAD_FLAGS_CHANGED);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem item = menu.add(R.string.story_privacy)
                .setIcon(R.drawable.ic_security_black_24dp);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item.getIcon() != null) {
            // mutate() gives this item its own drawable state, so the accent tint does not carry
            // over to other uses of the same icon resource.
            item.getIcon().mutate().setColorFilter(new PorterDuffColorFilter(ThemeColors.resolveColor(ThemeColors.ACCENT), PorterDuff.Mode.SRC_IN));
        }
        item.setOnMenuItemClickListener(menuItem -> onPrivacyMenuClick(menuItem));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in container, which updateItems, showStoriesList, showEmptyView and scrollToTop
        // check for null before use.
        return this.container = new StoriesLayout(getContext());
    }

    @Override
    public void onDestroy() {
        EventBus.getInstance().unregister(this, EventBus.STORIES_UPDATED);
        EventBus.getInstance().unregister(this, EventBus.STORY_HIDDEN);
        EventBus.getInstance().unregister(this, EventBus.STORY_ARCHIVED);
        EventBus.getInstance().unregister(this, EventBus.UNREAD_FLAGS_CHANGED);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onViewCreated, so this event is heard only while a view
        // exists.
        EventBus.getInstance().unregister(this, EventBus.UNREAD_COUNT_CHANGED);
    }

    @Override
    public void openStoryViewer(ArrayList<Integer> uids, int current) {
        Bundle args = new Bundle();
        // StoryViewerFragment receives the ordered user ids and, under uid_idx, the index to start
        // at.
        args.putIntegerArrayList("uid_list", uids);
        args.putInt("uid_idx", current);
        Navigator.navigateTo(getActivity(), new StoryViewerFragment(), args);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with onResume: story additions and resets are handled only while resumed, and the
        // periodic refresh is removed here.
        EventBus.getInstance().unregister(this, EventBus.STORY_ADDED);
        EventBus.getInstance().unregister(this, EventBus.STORIES_RESET);
        Utils.cancelPosted(reloadTask);
    }

    @Override
    public void openMyStories() {
        Navigator.navigateTo(getActivity(), new MyStoryFragment());
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (container == null) {
                return;
            }
            if (adapter == null) {
                return;
            }
            // A full rebind on resume picks up box changes made while STORY_ADDED was not being
            // listened to.
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
        EventBus.getInstance().register(this, EventBus.STORY_ADDED);
        EventBus.getInstance().register(this, EventBus.STORIES_RESET);
        // Runs reloadTask through a post rather than directly; it then repeats every 30 seconds.
        Utils.post(reloadTask);
    }

    @Override
    public void onEvent(int type, Object... args) {
        // Registered in onViewCreated; a full rebind keeps the cards' unread state current.
        if (type == EventBus.UNREAD_COUNT_CHANGED) {
            if (adapter == null) {
                return;
            }
            adapter.notifyDataSetChanged();
        } else if (type == EventBus.STORIES_UPDATED) {
            updateUnreadCount(true);
            if (adapter != null) {
                // A full rebind happens when the row count moved, when the last count was 1, or
                // when the event carried any argument; otherwise only attached cards get partial
                // update flag 2. Example: if lastCount is 4 and there are now 5 boxes,
                // hasCountChanged is true and the whole list rebinds.
                if (adapter.hasCountChanged() || args.length > 0) {
                    adapter.notifyDataSetChanged();
                } else {
                    updateItems(2);
                }
            }
            if (container != null && container.recycler != null) {
                // Chooses between list and empty state from the adapter count. That count is 1
                // while the placeholder is shown, so the empty view appears only once loading has
                // finished with no boxes.
                if (getStoryCount() == 0) {
                    showEmptyView();
                } else {
                    showStoriesList();
                }
            }
        } else if (type == EventBus.STORY_ADDED) {
            if (adapter == null) {
                return;
            }
            adapter.notifyDataSetChanged();
        } else if (type == EventBus.STORIES_RESET) {
            updateItems(0);
        } else if (type == EventBus.STORY_HIDDEN || type == EventBus.STORY_DELETED || type == EventBus.STORY_ARCHIVED) {
            // Hidden, deleted and archived stories all refresh the attached cards with flags 8.
            updateItems(8);
        } else if (type == EventBus.UNREAD_FLAGS_CHANGED) {
            // The first argument must be a boxed int. The cast unboxes it, so a missing, null or
            // non-Integer argument throws.
            int flags = (int) args[0];
            updateItems(flags);
            // Recounts unread stories when bit 2 or bit 2048 is set. For example, flags 2050 has
            // both bits, while flags 8 has neither and only updates the cards.
            if ((flags & 2) != 0 || (flags & 2048) != 0) {
                updateUnreadCount(true);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fixed size with no layout animation or item animator, so changed rows redraw in place
        // without default change animations.
        container.recycler.setHasFixedSize(true);
        container.recycler.setLayoutAnimation(null);
        container.recycler.setItemAnimator(null);
        container.recycler.setInstantClick(true);
        // The adapter is created here, so it stays null until the view exists; the event handlers
        // check for that.
        container.recycler.setAdapter(adapter = new StoryListAdapter());
        container.recycler.setOnItemClickListener((view1, position) -> onItemClick(view1, position));
        container.recycler.setOnItemLongClickListener((view1, position) -> onItemLongClick(view1, position));
        GridLayoutManager lm = (GridLayoutManager) container.recycler.getLayoutManager();
        if (lm != null) {
            // Only the placeholder position takes every span. When boxes exist, position == size
            // is never reached, because getItemCount then returns exactly the box count.
            lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // The placeholder row spans the full width
                    if (position == ChatManager.getInstance().storyBoxes.size()) {
                        return lm.getSpanCount();
                    }
                    // Each story card takes one column.
                    return 1;
                }
            });
        }
        container.recycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            // Each side of every item gets 7 dp of horizontal and 6 dp of vertical spacing, so
            // neighbours sit 14 dp apart across and 12 dp apart down. The 14 dp matches margin * 2
            // in StoriesLayout's column math.
            final int horizontalSpacing = Utils.dpToPxRounded(7);
            final int verticalSpacing = Utils.dpToPxRounded(6);

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(horizontalSpacing, verticalSpacing, horizontalSpacing, verticalSpacing);
            }
        });
        // Registered here rather than in onCreate, and removed in onDestroyView, so
        // UNREAD_COUNT_CHANGED only reaches a fragment that has a view.
        EventBus.getInstance().register(this, EventBus.UNREAD_COUNT_CHANGED);
        // Chooses list or empty state right after the adapter is set, then pushes the initial
        // unread count to the parent.
        presenter.updateView();
        updateUnreadCount(false);
    }

    @Override
    public void showStoriesList() {
        if (container == null) {
            return;
        }
        container.recycler.setVisibility(View.VISIBLE);
        container.loadingView.setVisibility(View.GONE);
    }

    @Override
    public void openSingleStory(int uid) {
        ArrayList<Integer> ids = new ArrayList<>();
        ids.add(uid);
        Bundle args = new Bundle();
        args.putIntegerArrayList("uid_list", ids);
        Navigator.navigateTo(getActivity(), new StoryViewerFragment(), args);
    }

    @Override
    public int getStoryCount() {
        // Counts adapter rows, placeholder included; the adapter must already have been set in
        // onViewCreated.
        return adapter.getItemCount();
    }

    @Override
    public void showEmptyView() {
        if (container == null) {
            return;
        }
        // The loading view fills the empty state here. StoriesLayout measures and positions it
        // only while it is VISIBLE.
        container.recycler.setVisibility(View.GONE);
        container.loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void scrollToTop() {
        if(container == null || container.recycler == null || unreadListener == null) {
            return;
        }
        // The cast works because the recycler's GridLayoutManager extends LinearLayoutManager.
        LinearLayoutManager layoutManager = (LinearLayoutManager) container.recycler.getLayoutManager();
        // Smooth scroll only when close to the top, otherwise jump
        if (layoutManager == null || layoutManager.findFirstVisibleItemPosition() >= 60) {
            container.recycler.scrollToPosition(0);
        } else {
            container.recycler.smoothScrollToPosition(0);
        }
    }

    /**
     * Implemented by the parent fragment, which receives ChatManager.unreadCount each time
     * updateUnreadCount runs.
     */
    public interface UnreadCountListener {
        void onUnreadCountChanged(int count);
    }

    /**
     * Fills its given size with the recycler and centers the loading view over it when visible;
     * the recycler recomputes its span count from the width on each measure.
     */
    private static class StoriesLayout extends ViewGroup {
        private final ODRecyclerView recycler;
        private final LoadingView loadingView;

        StoriesLayout(Context context) {
            super(context);
            // Clipping is off here and on the recycler, so children may draw outside their
            // parents' bounds and into the side padding.
            setClipChildren(false);
            setClipToPadding(false);
            // The column math uses a 105 dp card plus 7 dp on each side, inside 11 dp of side
            // padding.
            int itemSize = Utils.dpToPxRounded(105);
            int margin = Utils.dpToPxRounded(7);
            int padding = Utils.dpToPxRounded(11);
            GridLayoutManager lm = new GridLayoutManager(getContext(), 3);
            recycler = new ODRecyclerView(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    // Returning false lets alpha changes draw without an offscreen buffer.
                    return false;
                }

                @Override
                protected void onMeasure(int widthSpec, int heightSpec) {
                    super.onMeasure(widthSpec, heightSpec);
                    // Fit as many columns as the available width allows
                    int width = View.MeasureSpec.getSize(widthSpec) - padding * 2;
                    // Example: a 360 dp wide screen gives (360 - 22) / (105 + 14) = 2 columns, and
                    // a 600 dp one gives 578 / 119 = 4.
                    int spans = width / (itemSize + margin * 2);
                    // Keeps at least one column even when the width is smaller than one card; the
                    // 3 passed to GridLayoutManager is replaced on the first measure.
                    lm.setSpanCount(Math.max(1, spans));
                }
            };
            recycler.setLayoutManager(lm);
            addView(recycler);
            recycler.setPadding(padding, 0, padding, 0);
            recycler.setClipToPadding(false);
            recycler.setClipChildren(false);
            loadingView = new LoadingView(context);
            addView(loadingView);
            // Starts hidden, so by default only the recycler is measured and laid out.
            loadingView.hide();
            setupViews();
        }

        private void setupViews() {
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // The recycler spans from the padding origin to its measured size; with no padding,
            // this covers the full layout.
            recycler.layout(getPaddingLeft(), getPaddingTop(), recycler.getMeasuredWidth(), recycler.getMeasuredHeight());
            int cx = (r - l) / 2, cy = (b - t) / 2;
            if (loadingView.getVisibility() == VISIBLE) {
                // Centers the loading view: in a 1080 x 1920 layout, a 200 x 100 view is placed
                // from (440, 910) to (640, 1010).
                int lw = loadingView.getMeasuredWidth(), lh = loadingView.getMeasuredHeight(), lx = cx - lw / 2;
                int ly = cy - lh / 2;
                loadingView.layout(lx, ly, lx + lw, ly + lh);
            }
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec), height = MeasureSpec.getSize(heightSpec);
            // Takes the spec's full size whatever its mode, and gives exactly that size to the
            // recycler.
            recycler.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            if (loadingView.getVisibility() == VISIBLE) {
                // An unspecified spec lets the loading view take its natural size, which onLayout
                // uses for centering.
                loadingView.measure(LayoutParamsFactory.unspecifiedMeasureSpec, LayoutParamsFactory.unspecifiedMeasureSpec);
            }
            setMeasuredDimension(width, height);
        }
    }
}
