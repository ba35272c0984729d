/*
 * Builds a vertical sticker panel with a scrollable tab strip above a pager of sticker grids. The
 * first page shows recently used stickers when there are any, and each following page shows one
 * sticker group from ChatSyncManager. Tapping a sticker raises its use count in recentUsage, saves
 * the counts to preferences and passes the sticker to the listener. loadRecents and setVisibility
 * rebuild recentStickers before populateTabs, and that order is required because the number of
 * tabs and pages depends on whether recentStickers is empty. Tab selection and page swipes keep
 * each other in step, and each selection reports the page's title to the listener.
 */
package com.cyvevo.ondjoss.components.emoji;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.collection.LongSparseArray;
import androidx.viewpager.widget.PagerAdapter;

import app.dispatch.ChatSyncManager;
import app.protocol.GroupData;
import app.session.ChatManager;
import app.settings.AppPreferences;
import app.ui.StickerView;
import app.util.AppLog;
import app.util.ColorUtils;
import app.util.LayoutParamsFactory;
import app.util.Utils;
import app.widget.InviteView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.android.material.tabs.TabLayout;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.widget.SwipeLockViewPager;

import java.util.ArrayList;
import java.util.Collections;

import net.tl.MessageMedia;

@SuppressLint("ViewConstructor")
public class StickerPanelView extends LinearLayout {

    /**
     * Callbacks to the host: the chosen sticker, the current page title as text or as a string
     * resource (0 clears it), and the grid scroll direction.
     */
    public interface StickerPanelListener {
        void onStickerSelected(MessageMedia sticker);
        void onTitleSet(String title);
        void onTitleResSet(int res);
        void onScrollDirection(boolean up, boolean sync);
    }

    /**
     * Stickers shown on the recents page, sorted by descending use count and capped at 20; whether
     * it is empty decides if page 0 is recents.
     */
    private final ArrayList<MessageMedia> recentStickers = new ArrayList<>();
    /**
     * Copy of the synced sticker groups; when recents exist, page n maps to group n - 1.
     */
    private final ArrayList<GroupData> stickerGroups = new ArrayList<>();
    private final StickerPanelListener listener;
    /**
     * Maps a document id to its tap count and is persisted by saveRecents; it is not final because
     * rebuildRecentStickers can replace it.
     */
    private LongSparseArray<Integer> recentUsage = new LongSparseArray<>();
    private final TabLayout tabLayout;
    private StickerPagerAdapter pagerAdapter;
    /**
     * Width at the last layout; when it changes, resetViews runs.
     */
    private int lastWidth;
    /**
     * Posted runnable that is cancelled and cleared before a tap is recorded and again in
     * resetViews.
     */
    private Runnable pendingUpdate;
    private final SwipeLockViewPager viewPager;
    private final InviteView emptyView;
    private final View divider;
    private final AdapterView.OnItemClickListener itemClickListener;
    private final AbsListView.OnScrollListener scrollListener;
    private StickerView scaledView = null;

    public StickerPanelView(Context context, StickerPanelListener listener, boolean light) {
        super(context);

        setOrientation(LinearLayout.VERTICAL);

        this.listener = listener;
        tabLayout = new TabLayout(context);
        addView(tabLayout, LayoutParamsFactory.createLinearParams(LayoutParams.MATCH_PARENT, Utils.dpToPxRounded(32)));
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        // Colors for unselected and selected tab text and icon tints, chosen by the light flag.
        int unselectedColor = light ? 0xFF929DAA : 0xFF979D9F;
        int selectedColor = light ? ColorUtils.getResolvedColor(R.color.colorAccent) : 0xFFE57373;
        tabLayout.setTabTextColors(unselectedColor, selectedColor);
        tabLayout.setBackgroundColor(Color.TRANSPARENT);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab1) {
                int position = tab1.getPosition();
                Drawable icon = tab1.getIcon();
                if (icon != null) {
                    // mutate() gives this icon its own drawable state, so the tint does not spread
                    // to other drawables that share it.
                    icon.mutate().setColorFilter(new PorterDuffColorFilter(selectedColor, PorterDuff.Mode.SRC_IN));
                }
                // viewPager is assigned later in this constructor, so the callback guards against
                // null.
                if (viewPager != null) {
                    viewPager.setCurrentItem(position);
                }
                // Page 0 is recents when any exist, otherwise the first group; a group's title is
                // its host, or its path when host is blank.
                if (position == 0) {
                    if (recentStickers.isEmpty()) {
                        if (StickerPanelView.this.listener != null) {
                            String group = stickerGroups.get(position).host;
                            StickerPanelView.this.listener.onTitleSet(Utils.isBlank(group) ? stickerGroups.get(position).path : group);
                        }
                    } else if (StickerPanelView.this.listener != null) {
                        StickerPanelView.this.listener.onTitleResSet(R.string.emoji_recents);
                    }
                } else if (StickerPanelView.this.listener != null) {
                    // Removes the recents offset; for example, with recents present, tab 3 maps to
                    // stickerGroups index 2.
                    int stickerIndex = position - (recentStickers.isEmpty() ? 0 : 1);
                    String group = stickerGroups.get(stickerIndex).host;
                    group = Utils.isBlank(group) ? stickerGroups.get(stickerIndex).path : group;
                    StickerPanelView.this.listener.onTitleSet(group);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab1) {
                Drawable icon = tab1.getIcon();
                if (icon != null) {
                    icon.mutate().setColorFilter(new PorterDuffColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN));
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab1) {
                Drawable icon = tab1.getIcon();
                if (icon != null) {
                    icon.mutate().setColorFilter(new PorterDuffColorFilter(selectedColor, PorterDuff.Mode.SRC_IN));
                }
            }
        });

        FrameLayout container = new FrameLayout(context);
        addView(container, LayoutParamsFactory.createLinearParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        divider = new View(context) {
            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }
        };
        // Hairline divider, 0.5dp tall, along the top of the pager area: black in the light theme,
        // white otherwise, drawn at 10% alpha.
        container.addView(divider, LayoutParamsFactory.createFrameParams(LayoutParams.MATCH_PARENT, Utils.dpToPxRounded(0.5f)));
        divider.setBackgroundColor(AppPreferences.getInstance().isUseLightTheme() ? Color.BLACK : Color.WHITE);
        divider.setAlpha(0.1f);

        viewPager = new SwipeLockViewPager(context);
        // Swiping pages selects the matching tab, and the tab listener above moves the pager when
        // a tab is tapped, so the two stay in step.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        container.addView(viewPager, LayoutParamsFactory.createLinearParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // One click listener is shared by every grid page.
        itemClickListener = (parent, view, position, id) -> onStickerClick(listener, parent, view, position, id);

        // One scroll listener is shared by all grids, so lastFirstVisibleItem carries over between
        // pages.
        scrollListener = new AbsListView.OnScrollListener() {
            private int lastFirstVisibleItem = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Reports only when the first visible item changes; "up" is true when the index
                // went down, so a move from 4 to 2 reports up = true.
                if (firstVisibleItem == lastFirstVisibleItem) {
                    return;
                }
                listener.onScrollDirection(firstVisibleItem <= lastFirstVisibleItem, true);
                lastFirstVisibleItem = firstVisibleItem;
            }
        };

        emptyView = new InviteView(context);
        // Placeholder centered in the pager area with a 71dp bottom margin; it is visible until
        // populateTabs finds stickers.
        container.addView(emptyView, LayoutParamsFactory.createFrameParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0, 0, Utils.dpToPxRounded(71)));
        emptyView.getTitle().setText(R.string.no_sticker);
        emptyView.getSubtitle().setText(R.string.no_sticker_desc);
        emptyView.getImage().setVisibility(GONE);
        emptyView.getButton().setVisibility(GONE);
        emptyView.applyLightTheme();
        emptyView.show();
    }

    private void onStickerClick(StickerPanelListener listener, AdapterView<?> parent, View view, int position, long id) {
        // Ignores clicks on any cell that is not a StickerView.
        if (!(view instanceof StickerView)) {
            return;
        }

        if (pendingUpdate != null) {
            Utils.cancelPosted(pendingUpdate);
            pendingUpdate = null;
        }

        MessageMedia sticker = ((StickerView) view).getSticker();
        Integer count = recentUsage.get(sticker.getDocumentId());
        if (count == null) {
            count = 0;
        }
        // Before a new id is added while 20 or more ids are tracked, ids are removed from the tail
        // of recentStickers (the least used after sorting) until at most 19 remain. For example,
        // 20 tracked ids lose one and become 21 minus... 19, and then the put brings the count
        // back to 20. If the list runs out first, the loop stops while the map still holds more
        // than 19.
        if (count == 0 && recentUsage.size() > 19) {
            for (int a = recentStickers.size() - 1; a >= 0; a--) {
                MessageMedia old = recentStickers.get(a);
                recentUsage.remove(old.getDocumentId());
                recentStickers.remove(a);
                if (recentUsage.size() <= 19) {
                    break;
                }
            }
        }
        // Only the count changes here; recentStickers is re-sorted and refilled the next time
        // rebuildRecentStickers runs.
        recentUsage.put(sticker.getDocumentId(), count + 1);
        saveRecents();
        listener.onStickerSelected(sticker);
    }

    /**
     * Sorts by descending use count, treating a missing id as 0; with counts 5 and 2, the sticker
     * with 5 comes first.
     */
    private int compareByUsage(MessageMedia mediaLeft, MessageMedia mediaRight) {
        Integer leftCount = recentUsage.get(mediaLeft.getDocumentId());
        Integer rightCount = recentUsage.get(mediaRight.getDocumentId());
        if (leftCount == null) {
            leftCount = 0;
        }
        if (rightCount == null) {
            rightCount = 0;
        }
        return rightCount.compareTo(leftCount);
    }

    private void saveRecents() {
        SharedPreferences.Editor editor = EmojiFormatter.getPreferences().edit();
        // Stored as comma-separated "id=count" pairs
        StringBuilder builder = new StringBuilder();
        // LongSparseArray iterates in ascending key order, so {7:3, 12:1} is written as "7=3,12=1"
        // under the "stickers" key.
        for (int a = 0; a < recentUsage.size(); a++) {
            long id = recentUsage.keyAt(a);
            int count = recentUsage.valueAt(a);
            if (builder.length() != 0) {
                builder.append(",");
            }
            builder.append(id).append("=").append(count);
        }
        // apply() writes to disk in the background without blocking the tap.
        editor.putString("stickers", builder.toString()).apply();
    }

    private void rebuildRecentStickers() {
        recentStickers.clear();
        // When no groups are synced, the list stays empty and the stored counts are left as they
        // are, so usage history is not lost.
        if (ChatSyncManager.getInstance().getStickers().isEmpty()) {
            return;
        }

        LongSparseArray<Integer> newRecent = new LongSparseArray<>();
        for (int a = 0; a < recentUsage.size(); a++) {
            long id = recentUsage.keyAt(a);
            // Ids whose document no longer resolves are dropped; if any were dropped, the smaller
            // map replaces recentUsage and is saved.
            MessageMedia media = ChatSyncManager.getInstance().getStickerDocument(id);
            if (media != null) {
                recentStickers.add(media);
                newRecent.put(id, recentUsage.valueAt(a));
            }
        }

        if (recentUsage.size() != newRecent.size()) {
            recentUsage = newRecent;
            saveRecents();
        }

        // Collections.sort is stable, so stickers with equal counts keep ascending id order; only
        // the 20 most used are kept.
        Collections.sort(recentStickers, (m1, m2) -> compareByUsage(m1, m2));
        while (recentStickers.size() > 20) {
            recentStickers.remove(recentStickers.size() - 1);
        }
    }

    /**
     * Refreshes every live grid and clears transient state: the open sticker preview, the pending
     * update and the scaled preview.
     */
    public void resetViews() {
        if (pagerAdapter != null) {
            // Calls notifyDataSetChanged on the adapter of every page that is currently
            // instantiated, as listed in viewsByPosition.
            for (int a = 0; a < pagerAdapter.viewsByPosition.size(); a++) {
                StickerGridAdapter adapter = pagerAdapter.viewsByPosition.valueAt(a);
                adapter.notifyDataSetChanged();
            }
        }

        if (ScreenMetrics.getInstance().isOpen()) {
            ScreenMetrics.getInstance().close();
        }

        if (pendingUpdate != null) {
            Utils.cancelPosted(pendingUpdate);
            pendingUpdate = null;
        }

        if (scaledView != null) {
            scaledView.setScaled(false);
            scaledView = null;
        }
    }

    public void loadRecents() {
        // A pair without "=" or with a non-numeric part throws. The catch logs it, keeps whatever
        // pairs were already parsed, and skips the rebuild and tab refresh.
        try {
            recentUsage.clear();
            String saved = EmojiFormatter.getPreferences().getString("stickers", null);
            if (!Utils.isBlank(saved)) {
                String[] pairs = saved.split(",");
                for (String pair : pairs) {
                    String[] kv = pair.split("=");
                    long docId = Long.parseLong(kv[0]);
                    int count = Integer.parseInt(kv[1]);
                    recentUsage.put(docId, count);
                }
            }
            rebuildRecentStickers();
            populateTabs();
        } catch (Throwable e) {
            AppLog.logException(e);
        }
    }

    public void populateTabs() {
        tabLayout.removeAllTabs();
        // The recents tab, shown as a clock icon, always comes first when present.
        if (!recentStickers.isEmpty()) {
            tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_access_time_grey_700_24dp));
        }
        stickerGroups.clear();
        stickerGroups.addAll(ChatSyncManager.getInstance().getStickers());
        // The old adapter holds these same list objects, so it is told of the change before being
        // replaced below.
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
        for (int a = 0; a < stickerGroups.size(); a++) {
            StickerImageView image = new StickerImageView(getContext());
            GroupData set = stickerGroups.get(a);
            // Each group's tab shows an image loaded from the URL that ChatManager builds from the
            // group's height and title fields.
            image.loadImage(ChatManager.getInstance().getImageUrl(set.height, set.title));
            tabLayout.addTab(tabLayout.newTab().setCustomView(image));
        }

        // Each call installs a new adapter, then selects the tab at the pager's current item so
        // the tab and the page agree.
        viewPager.setAdapter(pagerAdapter = new StickerPagerAdapter(recentStickers, stickerGroups));
        TabLayout.Tab tab = tabLayout.getTabAt(viewPager.getCurrentItem());
        if (tab != null) {
            tab.select();
        }

        // INVISIBLE keeps the tab strip's and divider's space, and title resource 0 clears the
        // host's title.
        boolean empty = recentStickers.isEmpty() && stickerGroups.isEmpty();
        tabLayout.setVisibility(empty ? INVISIBLE : VISIBLE);
        divider.setVisibility(empty ? INVISIBLE : VISIBLE);

        if (empty) {
            emptyView.show();
            listener.onTitleResSet(0);
        } else {
            emptyView.hide();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // lastWidth starts at 0, so the first layout with a non-zero width also runs resetViews;
        // grids then refresh for the new width, which sets the auto-fit column count.
        if (lastWidth != r - l) {
            resetViews();
            lastWidth = r - l;
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Every time the panel is shown, it rebuilds from the current sync state, so taps recorded
        // since the last showing appear in recents.
        if (visibility != GONE) {
            rebuildRecentStickers();
            populateTabs();
            resetViews();
            listener.onTitleResSet(0);
            int position = viewPager.getCurrentItem();
            boolean empty = recentStickers.isEmpty();
            if (position == 0) {
                if (empty) {
                    // With no recents and no groups, the title falls back to "Stickers".
                    String group = stickerGroups.size() > 0 ? stickerGroups.get(position).host : "Stickers";
                    listener.onTitleSet(Utils.isBlank(group) ? stickerGroups.get(position).path : group);
                } else {
                    listener.onTitleResSet(R.string.emoji_recents);
                }
            } else {
                int stickerIndex = position - (empty ? 0 : 1);
                String group = stickerGroups.get(stickerIndex).host;
                listener.onTitleSet(Utils.isBlank(group) ? stickerGroups.get(stickerIndex).path : group);
            }
        }
    }

    private class StickerPagerAdapter extends PagerAdapter {
        private final ArrayList<MessageMedia> recentStickers;
        private final ArrayList<GroupData> stickerGroups;
        /**
         * Grid adapters of the pages currently instantiated, keyed by page position; entries are
         * added in instantiateItem and removed in destroyItem.
         */
        private final SparseArray<StickerGridAdapter> viewsByPosition = new SparseArray<>();

        public StickerPagerAdapter(ArrayList<MessageMedia> recentStickers, ArrayList<GroupData> stickerGroups) {
            this.recentStickers = recentStickers;
            this.stickerGroups = stickerGroups;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            // For example, 3 groups plus recents gives 4 pages.
            return stickerGroups.size() + (recentStickers.isEmpty() ? 0 : 1);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            GridView view = new GridView(container.getContext()) {
            };

            view.setSelector(R.drawable.transparent);
            view.setColumnWidth(Utils.dpToPxRounded(72));
            view.setNumColumns(GridView.AUTO_FIT);
            view.setPadding(0, Utils.dpToPxRounded(4), 0, 0);
            view.setClipToPadding(false);
            // The final padding is 4dp at the top and 48dp at the bottom; with clipToPadding off,
            // grid content scrolls into the padding and the last row stops 48dp above the bottom
            // edge.
            view.setPadding(0, Utils.dpToPxRounded(4), 0, Utils.dpToPxRounded(48));

            ArrayList<MessageMedia> ids;
            if (recentStickers.isEmpty()) {
                ids = stickerGroups.get(position).items;
            } else {
                ids = position == 0 ? recentStickers : stickerGroups.get(position - 1).items;
            }
            // The adapter wraps the list object itself, so changes to recentStickers or to a
            // group's items show up on the next notifyDataSetChanged.
            StickerGridAdapter adapter = new StickerGridAdapter(container.getContext(), ids);
            view.setAdapter(adapter);
            view.setOnItemClickListener(itemClickListener);
            view.setOnScrollListener(scrollListener);
            container.addView(view);
            viewsByPosition.put(position, adapter);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Detaches the shared listeners and forgets the page's adapter so resetViews skips it.
            if (!(object instanceof GridView)) {
                return;
            }
            GridView view = (GridView) object;
            view.setOnItemClickListener(null);
            view.setOnScrollListener(null);
            viewsByPosition.remove(position);
            container.removeView(view);
        }
    }

    /**
     * Supplies one StickerView cell per sticker in the given list.
     */
    private static class StickerGridAdapter extends BaseAdapter {

        private final Context context;
        private final ArrayList<MessageMedia> stickers;

        private StickerGridAdapter(Context context, ArrayList<MessageMedia> stickers) {
            this.context = context;
            this.stickers = stickers;
        }

        /**
         * A null entry is disabled; areAllItemsEnabled returning false makes the grid check each
         * item with this method.
         */
        @Override
        public boolean isEnabled(int position) {
            return getItem(position) != null;
        }

        @Override
        public int getCount() {
            return stickers.size();
        }

        @Override
        public Object getItem(int position) {
            return stickers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item gets id -1, so the adapter provides no stable ids.
            return -1;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MessageMedia sticker = stickers.get(position);
            // Reuses recycled cells; a new cell is always measured at exactly 80dp tall, while its
            // width comes from the grid.
            if (convertView == null) {
                convertView = new StickerView(context) {
                    @Override
                    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Utils.dpToPxRounded(80), MeasureSpec.EXACTLY));
                    }
                };
            }
            ((StickerView)convertView).bindSticker(sticker, null);
            return convertView;
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
            // Skips a null observer, which the base observable rejects with an exception.
            if (dataSetObserver != null) {
                super.unregisterDataSetObserver(dataSetObserver);
            }
        }
    }

    /**
     * Image view used as a tab icon for a sticker group.
     */
    private static class StickerImageView extends AppCompatImageView {
        public StickerImageView(Context context) {
            super(context);
        }

        public void loadImage(String uri) {
            // Loads the icon with Glide, caches it on disk in all forms, decodes it at 24dp square
            // and scales it with fitCenter.
            RequestBuilder<?> request = Glide.with(this).load(uri);
            request = request.diskCacheStrategy(DiskCacheStrategy.ALL);
            request = request.override(Utils.dpToPxRounded(24), Utils.dpToPxRounded(24));
            request = request.fitCenter();
            request.into(this);
        }
    }
}
