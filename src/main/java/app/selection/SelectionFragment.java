/*
 * Fragment that shows one album in a three-column grid and lets the user pick items. It forwards
 * each click, long click and selection change to a parent fragment, which must implement
 * SelectionCallback. newInstance parks the album's list in SelectionHolder. onViewCreated adds a
 * confirm button and a menu bar to the CoordinatorLayout root, lets the base class set up the
 * toolbar and list, then builds the adapter and takes the list back out of the holder. The confirm
 * button appears only while the selection is non-empty and sends the set to onSelectionUpdated.
 */
package app.selection;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.widget.FAB;
import com.cyvevo.ondjoss.widget.MenuBarView;

import java.util.ArrayList;
import java.util.Set;

import app.base.BaseListFragment;
import app.util.AppLog;
import app.util.Fonts;
import app.util.KeyboardUtils;
import app.util.ThemeColors;
import app.util.Utils;

import media.MediaAlbum;
import media.MediaItem;

public class SelectionFragment extends BaseListFragment {

    public static final String TAG = SelectionFragment.class.getName();

    private SelectionAdapter adapter;
    private boolean allowMultiple;
    private MenuBarView selectionGrid;
    private SelectionCallback callback;
    private FAB fab;

    /**
     * The anonymous adapter listener reaches the callback and button through these accessors.
     */
    static SelectionCallback getCallback(SelectionFragment selectionFragment) {
        return selectionFragment.callback;
    }

    static FAB getFab(SelectionFragment selectionFragment) {
        return selectionFragment.fab;
    }

    private void confirmSelection(View v) {
        // Passes the adapter's live set, not a copy.
        callback.onSelectionUpdated(adapter.getSelectedItems());
    }

    public interface SelectionCallback {

        void onItemClicked(MediaItem item, int position);

        void onItemLongClicked(MediaItem item, int position);

        void onSelectionChanged(Set<MediaItem> selected);

        void onSelectionUpdated(Set<MediaItem> selected);

        boolean isMultiSelect();
    }

    public static SelectionFragment newInstance(MediaAlbum album, boolean multiple) {
        // The list travels through the shared SelectionHolder rather than the Bundle. A second
        // newInstance made before the first view is created replaces the list that the first
        // fragment would take.
        SelectionHolder.setSelected(album.items);
        SelectionFragment selectionFragment = new SelectionFragment();
        Bundle bundle = new Bundle();
        bundle.putString(Intent.EXTRA_TITLE, album.name);
        // onCreate reads this key back, with false as the default.
        bundle.putBoolean("allow_multiple", multiple);
        selectionFragment.setArguments(bundle);
        return selectionFragment;
    }

    private void refreshHolder(RecyclerView.ViewHolder holder) {
        if (holder == null)
            return;

        SelectionAdapter.ViewHolder vh = (SelectionAdapter.ViewHolder) holder;

        // update internal multiselect flag so we can check
        vh.setMultiSelectMode(callback.isMultiSelect());

        // False covers single-select mode and items that are not selected.
        boolean check = false;
        if (callback.isMultiSelect()) {
            MediaItem medium = adapter.getItemAt(vh.getAdapterPosition());
            if (medium == null) {
                return;
            }
            // refresh check
            check = adapter.getSelectedItems().contains(medium);

            // check if we can avoid invalidating
            if (check && vh.isChecked())
                return;
        }

        // update
        vh.setChecked(check);
    }

    private void refreshAllHolders() {
        // Only attached children are visited. Cells scrolled off screen get their check state from
        // bindItem when rebound.
        for (int i = 0; i < listView.getChildCount(); i++) {
            View v = listView.getChildAt(i);
            refreshHolder(listView.getChildViewHolder(v));
        }
    }

    private void refreshItemAt(int position) {
        // A position that is not currently laid out yields null, which refreshHolder ignores.
        refreshHolder(listView.findViewHolderForAdapterPosition(position));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The object returned by getParentFragment() must implement SelectionCallback, so callback is never null
        // once onCreate has run.
        if (!(getParentFragment() instanceof SelectionCallback)) {
            throw new IllegalStateException(getParentFragment() + " must be delegate");
        }
        callback = (SelectionCallback) getParentFragment();
        // callback and allowMultiple are both fixed here, before onViewCreated uses them.
        allowMultiple = getArguments().getBoolean("allow_multiple", false);
    }

    public View getRecyclerView() {
        return listView;
    }

    public SelectionAdapter.ViewHolder getViewHolder(int position) {
        return (SelectionAdapter.ViewHolder) listView.findViewHolderForAdapterPosition(position);
    }

    public Set<MediaItem> getSelectedItems() {
        // Null until onViewCreated has built the adapter.
        if (adapter == null) {
            return null;
        }
        return adapter.getSelectedItems();
    }

    public ImageView getThumbnail(MediaItem item) {
        SelectionAdapter.ViewHolder vh;
        // Relies on the position that onBindViewHolder recorded on the item. Returns null when
        // that row has no holder on screen.
        if (item.position != RecyclerView.NO_POSITION && (vh = getViewHolder(item.position)) != null) {
            return vh.getThumbnailView();
        }
        return null;
    }

    public void hideFab() {
        if (fab == null) {
            return;
        }
        fab.hide(true);
    }

    /**
     * Brings the confirm button back, as onSelectionChanged would: only while something is picked.
     */
    public void showFab() {
        if (fab == null || adapter == null || adapter.getSelectedItems().isEmpty()) {
            return;
        }
        fab.show(true);
    }

    public void resetSelection() {
        if (adapter == null)
            return;

        // Single-select mode drops the selection. Multi-select keeps it and only redraws the
        // visible cells to match the current mode.
        if (!callback.isMultiSelect()) {
            adapter.clearSelection();
        }
        refreshAllHolders();
    }

    public void removeItem(MediaItem item) {
        int position = adapter.indexOfItem(item);
        // deselectItem also fires onSelectionChanged, which hides the button when the set becomes
        // empty.
        adapter.deselectItem(item);
        refreshItemAt(position);
    }

    public MenuBarView.ToolbarListener toggleItemWithHolder(MenuBarView.MenuCallback callback, MediaItem item) {
        if (adapter == null) {
            return null;
        }
        // Unlike toggleItemAt, no cell is redrawn here. The menu bar gets the given callback, and
        // its listener is returned.
        adapter.toggleItem(item);
        return selectionGrid.attachCallback(callback);
    }

    public void toggleItemAt(MediaItem item, int position) {
        if (adapter == null)
            return;

        adapter.toggleItem(item);
        refreshItemAt(position);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Context ctx = view.getContext();

        fab = new FAB(ctx);
        fab.setImageResource(R.drawable.ic_done_white_24dp);
        // Starts hidden without animation. onSelectionChanged shows it once something is picked.
        fab.hide(false);
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.END;
        // 16dp on every side keeps the button off the bottom-end corner.
        int margin = Utils.dpToPxRounded(16);
        params.setMargins(margin, margin, margin, margin);
        ((CoordinatorLayout) view).addView(fab, params);

        selectionGrid = new MenuBarView(ctx);
        CoordinatorLayout.LayoutParams gridParams = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, KeyboardUtils.getBarHeight(ctx));
        ((CoordinatorLayout) view).addView(selectionGrid, gridParams);
        // The bar starts fully transparent.
        selectionGrid.setAlpha(0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            selectionGrid.setElevation(Float.MAX_VALUE);

        // The button and bar are added before this call. toolbar and listView are used only
        // after it.
        super.onViewCreated(view, savedInstanceState);

        getToolbar().setTitle(getArguments().getString(Intent.EXTRA_TITLE));

        if (allowMultiple) {
            // sub title for hint only if enabled
            try {
                getToolbar().setSubtitle(getString(R.string.hold_for_multi_selection));
                // Assumes the toolbar's third child is the subtitle TextView. A different layout
                // throws and is only logged, or yields null and the subtitle is left unstyled.
                TextView sub = (TextView) getToolbar().getChildAt(2);
                if (sub != null) {
                    // style the subtitle text
                    sub.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
                    sub.setTextColor(ThemeColors.getColor(ThemeColors.TOOLBAR_SUBTITLE));
                    sub.setTypeface(Fonts.getRegular());
                }
            } catch (Throwable ignored) {
                AppLog.d(ignored);
            }
        }
        // Three columns.
        listView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        // Each cell gets 2dp on all sides, so neighbouring cells sit 4dp apart and the outer edges
        // get 2dp.
        int space = Utils.dpToPxRounded(2);
        listView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.left = space;
                outRect.right = space;
                outRect.bottom = space;
                outRect.top = space;
            }
        });
        // No animator, so check changes and rebinds appear at once.
        listView.setItemAnimator(null);
        listView.setHasFixedSize(true);
        adapter = new SelectionAdapter(new SelectionAdapter.Listener() {
            @Override
            public void onItemClicked(ImageView thumbnailIv, MediaItem medium, int position) {
                SelectionFragment.getCallback(SelectionFragment.this).onItemClicked(medium, position);
            }

            @Override
            public void onItemLongClicked(ImageView thumbnailIv, MediaItem medium, int position) {
                SelectionFragment.getCallback(SelectionFragment.this).onItemLongClicked(medium, position);
            }

            @Override
            public void onSelectionChanged(Set<MediaItem> items) {
                // Keeps the button visible exactly while the set is non-empty, then passes the set
                // on to the parent.
                if (items.size() == 0)
                    SelectionFragment.getFab(SelectionFragment.this).hide(true);
                else {
                    SelectionFragment.getFab(SelectionFragment.this).show(true);
                }
                SelectionFragment.getCallback(SelectionFragment.this).onSelectionChanged(items);
            }

            @Override
            public boolean isMultiSelect() {
                return SelectionFragment.getCallback(SelectionFragment.this).isMultiSelect();
            }
        }, allowMultiple);
        listView.setAdapter(adapter);

        fab.setOnClickListener(this::confirmSelection);

        // An empty holder, such as on recreation after the list was already taken, leaves the
        // screen. takeSelected then returns null, and getItemCount treats that as zero rows.
        if (!SelectionHolder.hasSelected())
            getActivity().onBackPressed();

        // Taking the list clears the holder, so it is consumed only once.
        ArrayList<MediaItem> items = SelectionHolder.takeSelected();
        adapter.setItems(items);
    }

}
