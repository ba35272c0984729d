/*
 * Hosts the feed screen: a swipe-to-refresh vertical list backed by FeedAdapter, whose host is the
 * presenter. The presenter drives the screen through the view callbacks here, which rebuild the
 * adapter, toggle the refresh spinner, open screens or forward to the parent FeedController. User
 * input flows the other way: pull-to-refresh, the settings menu item and scrolling to the loading
 * slot each call into the presenter. onCreate must run before onViewCreated, because the adapter
 * is built from the presenter created there.
 */
package app.voip.ui;

import android.content.Context;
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

import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cyvevo.ondjoss.R;

import app.base.BaseFragment;
import app.base.FeedView;
import app.base.Navigator;
import app.room.RoomSheetFragment;
import app.settings2.SettingsFragment;
import app.util.ThemeColors;
import app.util.Utils;
import app.voip.group.GroupCallFragment;

public class FeedFragment extends BaseFragment implements FeedView, CallListView {

    private FeedRefreshView refreshView;
    private FeedController controller;
    private FeedAdapter feedAdapter;

    /**
     * Created in onCreate with this fragment as its view. onViewCreated also hands it to the
     * adapter as the FeedHost.
     */
    private CallListPresenter<CallListView> presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Instance retention is requested only on API 24 (N) and later, and older versions skip
        // the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            setRetainInstance(true);
        }
        // The cast throws ClassCastException unless getParentFragment() returns a FeedController.
        controller = (FeedController) getParentFragment();
        presenter = new CallListPresenter<>(this);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds a single action that always shows as an icon in the toolbar.
        MenuItem item = menu.add(R.string.brivovia_settings).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS).setIcon(R.drawable.baseline_tune_black_24);
        if (item.getIcon() != null) {
            // mutate() gives this item its own drawable state, so the colour filter does not
            // spread to other users of the same icon resource.
            item.getIcon().mutate().setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.TOOLBAR_ICON), PorterDuff.Mode.SRC_IN));
        }

        item.setOnMenuItemClickListener(this::onSettingsClick);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        refreshView = new FeedRefreshView(getContext());
        return refreshView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new adapter is made for each created view, and it reads all its data through the
        // presenter.
        feedAdapter = new FeedAdapter(presenter);
        refreshView.swipeLayout.setOnRefreshListener(this::onRefresh);

        final LinearLayoutManager verticalLayoutManager = new LinearLayoutManager(getContext());
        refreshView.list.setLayoutManager(verticalLayoutManager);
        refreshView.list.addItemDecoration(new RecyclerView.ItemDecoration() {
            private final int horizontalSpacing = Utils.dpToPxRounded(13);
            private final int verticalSpacing = Utils.dpToPxRounded(4);

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Cards and section rows get 13 dp side gaps and 4 dp vertical gaps, and headers
                // get an 18 dp indent with 8 dp above. The empty and loading FrameLayouts get no
                // offset.
                if ((view instanceof CardView) || (view instanceof RecyclerView)) {
                    outRect.set(horizontalSpacing, verticalSpacing, horizontalSpacing, verticalSpacing);
                } else if (view instanceof AppCompatTextView) {
                    outRect.set(Utils.dpToPxRounded(18), Utils.dpToPxRounded(8), 0, 0);
                }
            }
        });
        // With clipToPadding off, the 8 dp top and bottom padding spaces the list ends while items
        // still draw through it as they scroll.
        refreshView.list.setPadding(0, Utils.dpToPxRounded(8), 0, Utils.dpToPxRounded(8));
        refreshView.list.setClipToPadding(false);
        refreshView.list.setClipChildren(false);
        refreshView.list.setAdapter(feedAdapter);
        refreshView.list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // getItemCount() counts the loading slot, so reaching getItemCount() - 1 means reaching that slot.
                // Nothing loads once isEndReached is true.
                if (!presenter.isEndReached() && verticalLayoutManager.findLastVisibleItemPosition() >= feedAdapter.getItemCount() - 1 && !presenter.isEndReached()) {
                    presenter.loadMore();
                }
            }
        });
    }

    @Override
    public void openRoomSettings() {
        Navigator.open(getActivity(), new SettingsFragment(), null);
    }

    @Override
    public void showSetupRequired() {
        controller.onRoomSetupNeeded();
    }

    @Override
    public void openActiveCall() {
        GroupCallFragment.launch(getActivity());
    }

    @Override
    public void refreshFeed() {
        // Rebuilds every slot, since the feed may have changed size anywhere.
        feedAdapter.rebuildAndNotifyDataSetChanged();
    }

    @Override
    public void openRoomSheet(long roomId, boolean autoJoin) {
        RoomSheetFragment.showForRoom(getActivity(), roomId, autoJoin);
    }

    @Override
    public void refreshSection(int section) {
        // The section is a row view type, 5, 6 or 7. The adapter notifies only if that row is
        // present.
        feedAdapter.refreshSection(section);
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        refreshView.swipeLayout.setRefreshing(refreshing);
    }

    @Override
    public void onFirstPageLoaded() {
        controller.onFeedFirstPageLoaded();
    }

    @Override
    public void scrollToTop() {
        // Does nothing before the view exists or when no controller is set. Within 50 positions of
        // the top it scrolls smoothly, and further down, for example with first visible 120, it
        // jumps straight to 0.
        if ((refreshView != null) && (refreshView.list != null) && (controller != null)) {
            final LinearLayoutManager verticalLayoutManager = (LinearLayoutManager) refreshView.list.getLayoutManager();
            if ((verticalLayoutManager != null) && (verticalLayoutManager.findFirstVisibleItemPosition() < 50)) {
                refreshView.list.smoothScrollToPosition(0);
            } else {
                refreshView.list.scrollToPosition(0);
            }
        }
    }

    public void reloadFeed() {
        presenter.reload();
    }

    private void onRefresh() {
        presenter.requestRefresh();
    }

    private boolean onSettingsClick(MenuItem item) {
        presenter.openRoomSettings();
        // Returning true consumes the menu click.
        return true;
    }

    /**
     * A ViewGroup with one child, the SwipeRefreshLayout, which in turn holds the list.
     */
    private static class FeedRefreshView extends ViewGroup {
        private final SwipeRefreshLayout swipeLayout;
        private final RecyclerView list;

        FeedRefreshView(Context context) {
            super(context);

            swipeLayout = new SwipeRefreshLayout(context);
            addView(swipeLayout);
            swipeLayout.setColorSchemeColors(ThemeColors.REFRESH_INDICATOR);

            list = new RecyclerView(context);
            swipeLayout.addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            list.setLayoutAnimation(null);
            list.setItemAnimator(null);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Places the refresh layout from the padding origin to the list's measured width and
            // height.
            swipeLayout.layout(getPaddingLeft(), getPaddingTop(), list.getMeasuredWidth(), list.getMeasuredHeight());
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Both sizes are taken from the specs whatever their mode and passed down EXACTLY, so
            // the refresh layout is given the whole size the parent offers.
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            final int height = MeasureSpec.getSize(heightMeasureSpec);
            swipeLayout.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
        }
    }

    /**
     * The parent fragment implements this, as the cast in onCreate requires.
     */
    public interface FeedController {
        void onFeedFirstPageLoaded();

        void onRoomSetupNeeded();
    }
}
