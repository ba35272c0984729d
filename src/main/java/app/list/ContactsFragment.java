/*
 * Shows the contact list in a pull-to-refresh recycler with a search action, and lets
 * ContactsPresenter decide which of four panes is visible: the list, a loading view, an
 * empty/error view or a permission view. onCreate builds the presenter, onCreateView builds
 * ContentLayout and subscribes to three EventBus ids, and onViewCreated wires the adapter,
 * decorations and buttons before asking the presenter to load. Bus events, search text and button
 * taps go to the presenter, which calls back through the ContactsView methods here. Each adapter
 * onChanged notification also goes back to the presenter, which picks a pane from the item count.
 * Row taps are forwarded to the parent fragment's Listener.
 */
package app.list;

import android.Manifest;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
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
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.components.ODRecyclerView;
import com.cyvevo.ondjoss.widget.ElidedTextView;

import app.base.BaseFragment;
import app.base.FeedView;
import app.chat.AvatarHost;
import app.permission.RuntimePermissions;
import app.serial2.ContactListItem;
import app.ui.ListRowView;
import app.util.ColorUtils;
import app.util.Fonts;
import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;
import app.widget.InviteView;
import app.widget.LoadingView;

import java.util.List;

/**
 * Acts as the presenter's view and as an EventBus subscriber, so the presenter's decisions and bus
 * traffic both end up in the show and refresh methods below.
 */
public class ContactsFragment extends BaseFragment implements ContactsView, FeedView, EventBus.EventListener {

    /**
     * Set once in onCreate from the parent fragment; all row clicks and long clicks are sent to
     * it.
     */
    private Listener listener;
    /**
     * Null until onViewCreated assigns it, which is why showList and refreshContacts check it
     * first.
     */
    private ItemAdapter adapter;
    private ContactsPresenter<ContactsView> presenter;
    /**
     * Null until onCreateView; most show methods return early while it is null.
     */
    private ContentLayout layout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // From API 24 the same instance, with its presenter, query and adapter, survives
        // configuration changes; below that a new fragment and presenter are created.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            setRetainInstance(true);

        // The cast throws ClassCastException unless the object from getParentFragment() implements Listener, and
        // every row click goes through this reference.
        listener = (Listener) getParentFragment();

        presenter = new ContactsPresenter<>(this);

        // Without this flag onCreateOptionsMenu is never called and no search action appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {

        // The item is added in code with no id, so the listeners below are the only place its
        // expand and collapse are handled.
        final MenuItem searchItem = menu.add(R.string.action_search);
        searchItem.setIcon(R.drawable.ic_search_black_24dp);
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        final SearchView searchView = createSearchView();
        final LinearLayout l = searchView.findViewById(R.id.search_edit_frame);
        final LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) l.getLayoutParams();
        // Sets a 10 dp left margin on the search edit frame and removes its right margin.
        p.leftMargin = Utils.dpToPxRounded(10);
        p.rightMargin = 0;
        // Clearing the search plate background removes the default plate drawn behind the input.
        searchView.findViewById(R.id.search_plate).setBackgroundColor(Color.TRANSPARENT);

        searchItem.setActionView(searchView);
        // COLLAPSE_ACTION_VIEW makes a tap expand the item into the SearchView and lets it
        // collapse back, which fires the OnActionExpandListener below.
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {

                // Text can arrive before onCreateView has built layout. Returning false then leaves the list
                // unfiltered.
                if(layout == null) {
                    return false;
                }

                // The adapter is read from the recycler, not the field, and is null if
                // onViewCreated has not set it yet.
                ItemAdapter adapter = (ItemAdapter) ContentLayout.getRecycler(layout).getAdapter();
                if(adapter != null)
                    adapter.setQuery(query);

                // Both receive the query: the adapter keeps it for its rows and the presenter
                // picks the list to show, or the no-result error.
                presenter.filterContacts(query);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Filtering already runs on each change, so submit is left to the SearchView's
                // default handling.
                return false;
            }
        });

        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            private void hideKeyboard(SearchView searchView) {
                KeyboardUtils.hide(searchView);
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {

                // Search can open only when the adapter has rows; returning false keeps the item
                // collapsed, for example on the empty or permission pane.
                boolean valid = adapter.getItemCount() > 0;
                if(valid) {
                    // Posted so the keyboard is hidden after the expand has been handled, not
                    // during it.
                    Utils.post(() -> hideKeyboard(searchView));
                }

                return valid;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {

                // Collapsing resets the query to empty, which makes the presenter show the full
                // list again.
                ItemAdapter adapter = (ItemAdapter) ContentLayout.getRecycler(layout).getAdapter();
                if(adapter != null)
                    adapter.setQuery("");

                presenter.filterContacts("");
                return true;
            }
        });

        // mutate() gives this item its own drawable state, so the tint does not spread to other
        // users of the same icon resource.
        if(searchItem.getIcon() != null)
            searchItem.getIcon().mutate().setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.ACTION_BAR_ICON), PorterDuff.Mode.SRC_IN));
    }

    private SearchView createSearchView() {

        final SearchView view = new SearchView(requireContext());
        view.setSubmitButtonEnabled(false);

        // configure edit text
        final EditText editText = view.findViewById(R.id.search_src_text);
        editText.setHint(R.string.action_search);
        editText.setTypeface(Fonts.getDefault());
        // With zero padding the hint and text line up with the 10 dp margin set on the edit frame.
        editText.setPadding(0, 0, 0, 0);

        editText.setTextColor(ThemeColors.getColor(ThemeColors.ACTION_BAR_TEXT));
        editText.setHintTextColor(ColorUtils.getResolvedColor(R.color.grey_500));

        return view;
    }

    @Override
    public void clearSearchQuery() {
        ItemAdapter adapter = (ItemAdapter) ContentLayout.getRecycler(layout).getAdapter();
        if(adapter != null)
            adapter.setQuery("");

        presenter.filterContacts("");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Each id added here must also be removed in onDestroyView(). Otherwise this fragment stays
        // registered on the shared EventBus.
        layout = new ContentLayout(getContext());
        EventBus.getInstance().addListener(this, EventBus.CONTACTS_RESET);
        EventBus.getInstance().addListener(this, EventBus.CONTACTS_LOADED);
        EventBus.getInstance().addListener(this, EventBus.ITEM_PADDING_CHANGED);
        return layout;
    }

    @Override
    public void onDestroyView() {
        // Removes the same three ids onCreateView added, before super.onDestroyView() runs.
        EventBus.getInstance().removeListener(this, EventBus.CONTACTS_RESET);
        EventBus.getInstance().removeListener(this, EventBus.CONTACTS_LOADED);
        EventBus.getInstance().removeListener(this, EventBus.ITEM_PADDING_CHANGED);
        super.onDestroyView();
    }

    @Override
    public void setItemPadding(int padding) {

        if(ContentLayout.getRecycler(layout) == null)
            return ;

        int count = ContentLayout.getRecycler(layout).getChildCount();
        for(int i = 0 ; i < count ; i++) {

            View view = ContentLayout.getRecycler(layout).getChildAt(i);
            if(view instanceof ListRowView)
                ((ListRowView) view).refresh(padding);
        }
    }

    @Override
    public void onEvent(int id, Object... args) {
        // Every subscribed id is forwarded unchanged; the presenter decides what each one means
        // for the view.
        presenter.handleEvent(id, args);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The permission pane's button starts a permission request, and the empty pane's button
        // asks the presenter to sync.
        ContentLayout.getPermissionView(layout).getButton().setOnClickListener(this::onPermissionClick);
        ContentLayout.getEmptyView(layout).getButton().setOnClickListener(this::onSyncClick);

        // This one adapter feeds the list and is also passed to StickyHeaderDecoration below as
        // its section callback.
        ContentLayout.getRecycler(layout).setAdapter(adapter = new ItemAdapter());
        // Only onChanged is overridden, so only full notifications such as notifyDataSetChanged
        // reach updateSyncState. With 0 items and READ_CONTACTS not granted, for example, the
        // permission pane is shown.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                presenter.updateSyncState(adapter.getItemCount());
            }
        });

        ContentLayout.getSwipeRefresh(layout).setOnRefreshListener(this::onSwipeRefresh);
        ContentLayout.getSwipeRefresh(layout).setEnabled(true);

        ContentLayout.getRecycler(layout).setOnItemClickListener(this::onItemClick);
        ContentLayout.getRecycler(layout).setOnItemLongClickListener(this::onItemLongClick);

        // add item separator
        ContentLayout.getRecycler(layout).addItemDecoration(
            new RecyclerView.ItemDecoration() {

                // Separators start 82 dp from the left edge and run to the recycler's full width.
                final int left = Utils.dpToPxRounded(82);
                // The height is capped at 1 px. At density 2 it is 0.8, which the int cast in
                // getItemOffsets turns into 0, so no space is reserved. At density 3 it is capped
                // to 1, which reserves 1 px.
                private final float separatorHeight = Math.min(1f, getResources().getDisplayMetrics().density * 0.4f);

                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    // Section header rows, the ElidedTextView children, get no top offset; every
                    // other row gets one.
                    if (!(view instanceof ElidedTextView)) {
                        outRect.set(0, (int)separatorHeight, 0,0);
                    }
                }

                @Override
                public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {

                    final int width = parent.getWidth();
                    final int childCount = parent.getChildCount();
                    // Starting at 1 means no line is drawn above the first visible child. A line
                    // is also skipped when the child or the one above it is a header.
                    for (int i = 1; i < childCount; i++) {

                        final View child = parent.getChildAt(i);
                        final float top = child.getTop();
                        final float bot = top + separatorHeight;
                        if (!(child instanceof ElidedTextView) && !(parent.getChildAt(i - 1) instanceof ElidedTextView)) {
                            c.drawRect(left, top, width, bot, ThemeColors.dividerPaint);
                        }
                    }
                }
            }
        );

        ContentLayout.getEmptyView(layout).applyLightTheme();
        // Added after the separator decoration, so its onDrawOver runs later and paints the pinned
        // header over the separators.
        ContentLayout.getRecycler(layout).addItemDecoration(new StickyHeaderDecoration(ContentLayout.getRecycler(layout), adapter));

        // Called last, after the adapter, observer and listeners exist, so the presenter's first
        // result has somewhere to land.
        presenter.loadContacts();
    }

    private void onPermissionClick(View v) {
        presenter.requestPermission();
    }

    private void onSyncClick(View v) {
        presenter.syncContacts();
    }

    private void onSwipeRefresh() {
        presenter.syncFromServer();
    }

    private void onItemClick(View view, int position, float x, float y) {

        final ListRowView row = (ListRowView) view;
        if(row.isHit(x, y)) {
            listener.onContactAvatarClick(row, (ListRowView.RowData) row.getData().get(), position);
        } else {
            listener.onContactClick((ListRowView.RowData) row.getData().get(), position);
        }
    }

    private boolean onItemLongClick(View view, int position) {

        final ListRowView row = (ListRowView) view;
        listener.onContactLongClick((ListRowView.RowData) row.getData().get(), position);
        // Returning true consumes the long press, so no normal click follows it.
        return true;
    }

    @Override
    public void showPermissionDenied() {

        if(layout == null)
            return ;

        ContentLayout.getSwipeRefresh(layout).setVisibility(View.GONE);
        ContentLayout.getLoadingView(layout).setVisibility(View.GONE);
        ContentLayout.getEmptyView(layout).setVisibility(View.GONE);
        ContentLayout.getPermissionView(layout).setVisibility(View.VISIBLE);
    }

    @Override
    public void showLoading() {

        if(layout == null)
            return ;

        // The swipe layout holds the recycler, so hiding it hides the list behind the loading
        // view.
        ContentLayout.getSwipeRefresh(layout).setVisibility(View.GONE);
        ContentLayout.getLoadingView(layout).show();
        ContentLayout.getEmptyView(layout).hide();
        ContentLayout.getPermissionView(layout).hide();
    }

    @Override
    public void showEmptyState() {

        if(layout == null)
            return ;

        ContentLayout.getSwipeRefresh(layout).setVisibility(View.GONE);
        ContentLayout.getLoadingView(layout).hide();
        // showError reuses this same empty view: it hides the title, swaps the image and hides the
        // button. So the title, texts, image and button are all set again here.
        ContentLayout.getEmptyView(layout).getTitle().setVisibility(View.VISIBLE);
        ContentLayout.getEmptyView(layout).getTitle().setText(R.string.empty_app_user);
        ContentLayout.getEmptyView(layout).getSubtitle().setText(R.string.empty_app_user_desc);
        ContentLayout.getEmptyView(layout).getImage().setImageResource(R.drawable.outline_contacts_black_48);
        ContentLayout.getEmptyView(layout).getImage().setColorFilter(ColorUtils.getResolvedColor(R.color.blue_grey_400), PorterDuff.Mode.SRC_IN);
        ContentLayout.getEmptyView(layout).getButton().setVisibility(View.VISIBLE);
        ContentLayout.getEmptyView(layout).getButton().setText(R.string.refresh);
        ContentLayout.getEmptyView(layout).show();
        ContentLayout.getPermissionView(layout).hide();
    }

    @Override
    public void showError(final int code, final String extra) {

        ContentLayout.getSwipeRefresh(layout).setVisibility(View.GONE);
        ContentLayout.getLoadingView(layout).hide();
        ContentLayout.getEmptyView(layout).getTitle().setVisibility(View.GONE);
        // The code resource is formatted with extra. The presenter passes R.string.no_result_for
        // and the typed query.
        ContentLayout.getEmptyView(layout).getSubtitle().setText(getString(code, extra));
        ContentLayout.getEmptyView(layout).getImage().setImageResource(R.drawable.ic_search_black_24dp);
        ContentLayout.getEmptyView(layout).getImage().setColorFilter(ColorUtils.getResolvedColor(R.color.blue_grey_400), PorterDuff.Mode.SRC_IN);
        ContentLayout.getEmptyView(layout).getButton().setVisibility(View.GONE);
        ContentLayout.getEmptyView(layout).show();
        ContentLayout.getPermissionView(layout).hide();
    }

    @Override
    public void showList(List<ContactListItem> contacts) {

        // Returns without effect before onViewCreated has created the adapter.
        if(adapter == null)
            return ;

        adapter.setItems(contacts);
    }

    @Override
    public void showContent() {

        if(layout == null)
            return ;

        // Shows the swipe layout, and with it the recycler, and hides the three overlay panes.
        ContentLayout.getSwipeRefresh(layout).setVisibility(View.VISIBLE);
        ContentLayout.getLoadingView(layout).setVisibility(View.GONE);
        ContentLayout.getEmptyView(layout).setVisibility(View.GONE);
        ContentLayout.getPermissionView(layout).setVisibility(View.GONE);
    }

    @Override
    public void refreshContacts() {
        if(adapter != null) {
            // This notification also reaches the AdapterDataObserver from onViewCreated, so the
            // presenter re-runs updateSyncState with the current item count.
            adapter.notifyDataSetChanged();
            ContentLayout.getEmptyView(layout).applyLightTheme();
        }
    }

    @Override
    public void requestContactsPermission(final Runnable granted) {

        // Asks for both read and write access. granted runs only through onGranted; denial is
        // handled only by the message passed here.
        RuntimePermissions.withFragment(this)
                          .setPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
                          .setDeniedMessage(getString(R.string.contact_permanent_refuse_desc))
                          .onGranted(granted)
                          .request();
    }

    @Override
    public void hideRefreshing() {

        if(layout == null)
            return ;

        // Stops the pull-to-refresh spinner only if it is currently running.
        if(ContentLayout.getSwipeRefresh(layout).isRefreshing())
            ContentLayout.getSwipeRefresh(layout).setRefreshing(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            if(layout != null && adapter != null) {
                // The full notification also triggers updateSyncState through the adapter
                // observer. Any exception here is printed and swallowed, so onResume still
                // completes.
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void scrollToTop() {

        if(layout != null && ContentLayout.getRecycler(layout) != null && listener != null) {

            // smooth scroll only when close to the top, otherwise jump
            final LinearLayoutManager m = (LinearLayoutManager) ContentLayout.getRecycler(layout).getLayoutManager();
            // With 30 as the first visible position the list scrolls smoothly to 0, but at 120 it
            // jumps straight there.
            if(m != null && m.findFirstVisibleItemPosition() < 50) {
                ContentLayout.getRecycler(layout).smoothScrollToPosition(0);
            } else {
                ContentLayout.getRecycler(layout).scrollToPosition(0);
            }
        }
    }

    /**
     * Implemented by the object getParentFragment() returns. position is the one the recycler reports for the
     * clicked row.
     */
    public interface Listener {
        void onContactClick(ListRowView.RowData data, int position);
        void onContactLongClick(ListRowView.RowData data, int position);
        /**
         * hostView is the clicked row itself.
         */
        void onContactAvatarClick(AvatarHost hostView, ListRowView.RowData data, int position);
    }

    /**
     * Stacks a SwipeRefreshLayout, which holds the recycler and fills the area, with three
     * overlays centered above it. Overlays are measured and laid out only while visible, and
     * children added later draw on top, so the loading view sits above the other panes.
     */
    private static class ContentLayout extends ViewGroup {

        private final LoadingView loadingView;
        private final InviteView emptyView;
        private final InviteView permissionView;
        private final SwipeRefreshLayout swipeRefresh;
        private final ODRecyclerView recycler;

        ContentLayout(Context ctx) {
            super(ctx);

            swipeRefresh = new SwipeRefreshLayout(ctx);
            addView(swipeRefresh);
            swipeRefresh.setColorSchemeColors(ThemeColors.accentColor);

            recycler = new ODRecyclerView(ctx);
            swipeRefresh.addView(recycler, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            recycler.setLayoutManager(new LinearLayoutManager(ctx));
            // Fixed size means adapter changes do not make the recycler resize itself.
            recycler.setHasFixedSize(true);
            recycler.setLayoutAnimation(null);
            // Without a layout animation or item animator, notifyDataSetChanged and filter results
            // show at once.
            recycler.setItemAnimator(null);
            recycler.setInstantClick(true);

            // invite view
            emptyView = new InviteView(ctx);
            addView(emptyView);

            emptyView.getTitle().setText(R.string.empty_app_user);
            emptyView.getSubtitle().setText(R.string.empty_app_user_desc);
            emptyView.getImage().setImageResource(R.drawable.outline_contacts_black_48);
            emptyView.getImage().setColorFilter(ColorUtils.getResolvedColor(R.color.blue_grey_400), PorterDuff.Mode.SRC_IN);
            emptyView.getButton().setText(R.string.refresh);
            // Both overlays start hidden and stay so until the fragment's show methods reveal
            // them.
            emptyView.hide();

            // invite view
            permissionView = new InviteView(ctx);
            addView(permissionView);

            permissionView.getTitle().setText(R.string.permission_required);
            permissionView.getTitle().setTextColor(ColorUtils.getResolvedColor(R.color.deep_orange_400));
            permissionView.getSubtitle().setText(R.string.permission_contact_sync_desc);
            permissionView.getImage().setImageResource(R.drawable.ic_warning_deep_orange_400_48dp);
            permissionView.getButton().setText(R.string.allow);
            permissionView.hide();

            loadingView = new LoadingView(ctx);
            addView(loadingView);
            loadingView.hide();
        }

        /**
         * These static accessors read the fields directly, so each throws NullPointerException
         * when layout is null.
         */
        static InviteView getEmptyView(ContentLayout layout) {
            return layout.emptyView;
        }

        static ODRecyclerView getRecycler(ContentLayout layout) {
            return layout.recycler;
        }

        static LoadingView getLoadingView(ContentLayout layout) {
            return layout.loadingView;
        }

        static InviteView getPermissionView(ContentLayout layout) {
            return layout.permissionView;
        }

        static SwipeRefreshLayout getSwipeRefresh(ContentLayout layout) {
            return layout.swipeRefresh;
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {

            // The swipe layout runs from the top-left padding to its measured width and the full
            // measured height.
            swipeRefresh.layout(getPaddingLeft(), getPaddingTop(), swipeRefresh.getMeasuredWidth(), getMeasuredHeight());

            // width and height start as the container size only to compute the center; each
            // overlay block then overwrites them with its own size.
            int width = r - l;
            int height = b - t;
            int halfWidth = width / 2;
            int halfHeight = height / 2;
            int left;
            int top;

            if(emptyView.getVisibility() == VISIBLE) {
                width = emptyView.getMeasuredWidth();
                height = emptyView.getMeasuredHeight();
                // For a 1080 by 1920 container and an 800 by 600 empty view, left is 540 - 400 =
                // 140 and top is 960 - 300 = 660.
                left = halfWidth - (width / 2);
                top = halfHeight - (height / 2);
                emptyView.layout(left, top, left + width, top + height);
            }

            if(loadingView.getVisibility() == VISIBLE) {
                width = loadingView.getMeasuredWidth();
                height = loadingView.getMeasuredHeight();
                left = halfWidth - (width / 2);
                top = halfHeight - (height / 2);
                loadingView.layout(left, top, left + width, top + height);
            }

            if(permissionView.getVisibility() == VISIBLE) {
                width = permissionView.getMeasuredWidth();
                height = permissionView.getMeasuredHeight();
                left = halfWidth - (width / 2);
                top = halfHeight - (height / 2);
                permissionView.layout(left, top, left + width, top + height);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            final int width = MeasureSpec.getSize(widthMeasureSpec);
            final int height = MeasureSpec.getSize(heightMeasureSpec);

            // The swipe layout, and the recycler inside it, always gets exactly the spec sizes.
            swipeRefresh.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

            if(emptyView.getVisibility() == VISIBLE) {
                // Visible overlays get the parent's specs, so they can size up to the container.
                // The loading view gets unspecified specs, so it takes its natural size.
                emptyView.measure(widthMeasureSpec, heightMeasureSpec);
            }

            if(permissionView.getVisibility() == VISIBLE) {
                permissionView.measure(widthMeasureSpec, heightMeasureSpec);
            }

            if(loadingView.getVisibility() == VISIBLE) {
                loadingView.measure(LayoutParamsFactory.unspecifiedMeasureSpec, LayoutParamsFactory.unspecifiedMeasureSpec);
            }

            // The layout always reports the sizes carried by the specs, whatever its children
            // measured.
            setMeasuredDimension(width, height);
        }


    }

}
