/*
 * Hosts the user's own story grid and forwards every click, long click and menu action to a
 * MyStoryPresenter, which calls back through MyStoryView to refresh the list, update cards, open
 * viewers or composers and drive a contextual action mode. populateLayout builds the RecyclerView
 * and its column-fitting grid, and onViewCreated then attaches the adapter, listeners and spacing
 * and registers the presenter for events, so populateLayout must have run first. The selection
 * itself lives in the presenter; the action mode here only mirrors its count and chooses which
 * actions are offered.
 */
package ui.mystory;

import android.Manifest;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.collection.LongSparseArray;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.FragmentHost;
import app.base2.ContainerBaseFragment;
import app.chat.message.MessageItem;
import app.permission.RuntimePermissions;
import app.privolor.StoryComposerFragment;
import app.ui.FeedCardView;
import app.util.ColorUtils;
import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.MenuBottomSheet;
import com.cyvevo.ondjoss.components.ODRecyclerView;
import com.cyvevo.ondjoss.ui.main.stories.show.PendingStory;
import com.cyvevo.ondjoss.ui.main.stories.show.StoryViewerFragment;

import java.util.ArrayList;
import java.util.function.Consumer;

public class MyStoryFragment extends ContainerBaseFragment implements MyStoryView {

    /**
     * Created in onCreate and also passed to the adapter as its SelectionSource.
     */
    private MyStoryPresenter<MyStoryView> presenter;
    public ODRecyclerView recyclerView;

    /**
     * Replaced with a fresh instance by each startSelection, so its menu item fields always point
     * into the menu of the action mode that is currently open.
     */
    private ActionCallback actionCallback = new ActionCallback();
    /**
     * Non-null only while the contextual action mode is open; updateSelection and finishActionMode
     * do nothing when it is null.
     */
    private ActionMode actionMode;

    /**
     * Drives the contextual action mode: builds its menu, forwards action clicks to the presenter
     * and ends selection mode when the mode closes.
     */
    class ActionCallback implements ActionMode.Callback {

        private MenuItem copyItem;
        private MenuItem saveItem;
        private MenuItem shareItem;
        private MenuItem retryItem;

        /**
         * Returns early until onCreateActionMode has created the items. Copy needs exactly one
         * selected image or video with non-blank text, save needs every selected story to be an
         * image or video, retry needs every one to be failed, and share needs exactly one
         * selection. Example: a captioned photo plus a story that is not an image or video hides
         * copy, save and share, while retry shows only if both are failed.
         */
        private void updateItemVisibility(LongSparseArray<MessageItem> stories) {
            if (saveItem == null) {
                return;
            }

            boolean copyVisible = false;
            boolean saveVisible = true;
            boolean retryVisible = true;
            for (int a = 0; a < stories.size(); a++) {
                MessageItem item = stories.valueAt(a);
                if (item.isImageOrVideo() && !Utils.isBlank(item.text)) {
                    copyVisible = true;
                }
                if (!item.isImageOrVideo()) {
                    saveVisible = false;
                }
                if (!item.isFailed()) {
                    retryVisible = false;
                }
            }
            copyVisible = copyVisible && stories.size() == 1;
            saveItem.setVisible(saveVisible);
            copyItem.setVisible(copyVisible);
            shareItem.setVisible(stories.size() == 1);
            retryItem.setVisible(retryVisible);
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            if (presenter.isDarkTheme()) {
                KeyboardUtils.prepareActionMode(getActivity());
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                applyStatusBarColor(ColorUtils.getResolvedColor(R.color.blue_grey_900));
            }
            // Save, copy, share and retry start hidden and delete is always shown;
            // updateItemVisibility decides the others once the selection is known.
            saveItem = menu.add(0, R.id.action_save_to_gallery, 1, R.string.save_to_gallery)
                    .setIcon(R.drawable.outline_save_black_24).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
                    .setVisible(false);
            copyItem = menu.add(0, R.id.action_copy_label, 2, R.string.copy_label)
                    .setIcon(R.drawable.ic_content_copy_white_24dp).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
                    .setVisible(false);
            shareItem = menu.add(0, R.id.action_share, 3, R.string.action_share)
                    .setIcon(R.drawable.ic_share_black_24dp).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
                    .setVisible(false);
            MenuItem ttl = menu.add(0, R.id.action_delete, 4, R.string.delete)
                    .setIcon(R.drawable.outline_delete_black_24).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
                    .setVisible(true);
            retryItem = menu.add(0, R.id.action_retry, 5, R.string.retry)
                    .setIcon(R.drawable.ic_refresh_white_24dp).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
                    .setVisible(false);

            // Icons are white on the dark theme and take the theme icon color otherwise.
            KeyboardUtils.tintMenuItems(presenter.isDarkTheme() ? Color.WHITE : ThemeColors.getColor(ThemeColors.iconColor), saveItem, copyItem, shareItem, ttl, retryItem);

            // The selection is still empty here; the title anticipates the story that
            // startSelection adds right after the mode opens, and updateSelection then sets the
            // real count.
            mode.setTitle("1");
            // From now on item clicks toggle selection instead of opening stories.
            presenter.startSelectionMode();
            updateItemVisibility(presenter.getSelectedStories());
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false reports the menu as unchanged; visibility changes go through
            // updateItemVisibility instead.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The presenter runs the action and then finishes the mode itself.
            presenter.onActionItemSelected(item.getItemId());
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Teardown order: the status bar gets the toolbar color back, the presenter leaves
            // selection mode and clears the selection, the host is told, and the field is cleared
            // so later updateSelection calls are ignored.
            applyStatusBarColor(getToolbarColors()[0]);
            presenter.endSelectionMode();
            ((FragmentHost) getActivity()).onActionModeFinished(MyStoryFragment.this);
            actionMode = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter exists from onCreate on, before onViewCreated hands it to the adapter and
        // registers it for events.
        presenter = new MyStoryPresenter<>(this);
        setHasOptionsMenu(true);
        setTitleRes2(R.string.my_story);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds an action that opens the viewer on all of the user's stories; the presenter ignores
        // it while the list is empty.
        MenuItem seeAll = menu.add(R.string.see_all);
        seeAll.setIcon(R.drawable.round_play_arrow_black_36);
        if (!presenter.isDarkTheme()) {
            // mutate gives this icon its own drawable state, so the color filter does not spread
            // to other uses of the same drawable; the dark theme keeps the icon as drawn.
            seeAll.getIcon().mutate().setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.iconColor), PorterDuff.Mode.SRC_IN));
        }
        seeAll.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        seeAll.setOnMenuItemClickListener(this::onSeeAllClicked);
    }

    private boolean onSeeAllClicked(MenuItem item) {
        presenter.onSeeAll();
        return true;
    }

    @Override
    public void openStories(int userId, MessageItem story) {
        // The viewer gets a one-user list. With a story, the single flag is set and the story is
        // handed over through PendingStory rather than the bundle; with null, no flag is set and
        // the viewer starts on the user's stories as a whole.
        ArrayList<Integer> uidList = new ArrayList<Integer>();

        uidList.add(userId);

        Bundle args = new Bundle();
        args.putIntegerArrayList("uid_list", uidList);
        if (story != null) {
            args.putBoolean("single", true);
            PendingStory.setStory(story);
        }
        openFragmentWithArgs(new StoryViewerFragment(), args);
    }

    @Override
    public void updateItemState(int flags) {
        if (recyclerView == null) {
            return;
        }
        // Only attached children are touched, and each gets the flags as a partial update without
        // a rebind.
        int count = recyclerView.getChildCount();
        for (int a = 0; a < count; a++) {
            View child = recyclerView.getChildAt(a);
            if (child instanceof FeedCardView) {
                ((FeedCardView) child).applyPartialUpdate(flags);
            }
        }
    }

    @Override
    public void updateSelection(LongSparseArray<MessageItem> stories) {
        // Selection changes that arrive while no action mode is open are ignored.
        if (actionMode == null) {
            return;
        }
        // The title is the live selection count, for example 3 after three stories are picked.
        actionMode.setTitle(String.valueOf(stories.size()));
        actionCallback.updateItemVisibility(stories);
    }

    @Override
    public void onStoryTabSelected(Integer tab) {
        Bundle bundle = new Bundle();
        bundle.putInt("story_add_activity.extra_tab", tab);
        // Tab 1 opens the composer only after the camera permission is granted, with a message if
        // it was permanently denied; any other tab opens it at once. Both pass the tab under the
        // same key.
        if (tab.intValue() == 1) {
            RuntimePermissions.withFragment(this)
                    .permission(Manifest.permission.CAMERA)
                    .onGranted(() -> openAddStory(bundle))
                    .deniedMessage(getString(R.string.requires_the_camera_permission_in_order_to_take_photos_but_it_has_been_permanently_denied))
                    .request();
        } else {
            openFragmentWithArgs(new StoryComposerFragment(), bundle);
        }
    }

    private void openAddStory(Bundle bundle) {
        openFragmentWithArgs(new StoryComposerFragment(), bundle);
    }

    @Override
    public void refreshList() {
        // Calls can come from presenter events before the view exists or before the adapter is
        // attached.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            return;
        }
        // RecyclerView rejects notifyDataSetChanged while it is computing a layout, so in that
        // case the call is posted to run after the current pass.
        if (!recyclerView.isComputingLayout()) {
            recyclerView.getAdapter().notifyDataSetChanged();
        } else {
            recyclerView.post(this::notifyDataChanged);
        }
    }

    /**
     * Runs from the posted message and relies on the adapter still being set then.
     */
    private void notifyDataChanged() {
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Lets cards and their spacing draw past the container's bounds.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            group.setClipToPadding(false);
            group.setClipChildren(false);
        }

        recyclerView.setBackgroundColor(ThemeColors.getColor(ThemeColors.backgroundColor));
        // With no item animator the frequent full refreshes redraw in place without change
        // animations.
        recyclerView.setItemAnimator(null);
        // The presenter is the SelectionSource, so the adapter reads its live list and selection.
        recyclerView.setAdapter(new MyStoryAdapter(presenter));

        recyclerView.setOnItemClickListener((view1, position) -> onItemClicked(view1, position));

        recyclerView.setOnItemLongClickListener((view1, position) -> onItemLongClicked(view1, position));

        // Every card gets 7dp on each side and 6dp above and below, whatever its position.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

            final int sidePadding = Utils.dpToPxRounded(7.0F);
            final int verticalPadding = Utils.dpToPxRounded(6.0F);

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(sidePadding, verticalPadding, sidePadding, verticalPadding);
            }
        });

        // Registered last, once the adapter is in place to take the refreshes that events trigger.
        presenter.registerEvents();
    }

    /**
     * Position 0 is the add card; the presenter returns false for it, so that long click is not
     * consumed.
     */
    private boolean onItemLongClicked(View view, int position) {
        return presenter.handleItemLongClick(position);
    }

    private void onItemClicked(View view, int position) {
        presenter.handleItemClick(position);
    }

    @Override
    protected void populateLayout(FrameLayout layout, Bundle savedInstanceState, LayoutInflater inflater) {
        layout.setClipToPadding(false);
        layout.setClipChildren(false);

        // Each column needs imageWidth plus horizontalPadding on both sides, 119dp in all.
        final int imageWidth = Utils.dpToPxRounded(105.0F);
        final int horizontalPadding = Utils.dpToPxRounded(7.0F);
        final int sidePadding = Utils.dpToPxRounded(11.0F);

        // Three columns only until the first measure replaces the count.
        final GridLayoutManager layoutManager = new GridLayoutManager(layout.getContext(), 3);
        recyclerView = new ODRecyclerView(layout.getContext()) {
            // Declaring no overlapping rendering lets the framework apply alpha to the list
            // without an offscreen buffer.
            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }

            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                super.onMeasure(widthSpec, heightSpec);
                int available = MeasureSpec.getSize(widthSpec) - sidePadding * 2;
                // Refits the span count on every measure from the width inside the side padding.
                // Example at 360dp, ignoring rounding: 360 − 22 = 338 and 338 / 119 = 2 columns;
                // very narrow widths still get one column.
                layoutManager.setSpanCount(Math.max(1, available / (imageWidth + horizontalPadding * 2)));
            }
        };
        layout.addView(recyclerView, LayoutParamsFactory.createFrameParamsWithMargins(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                0, 0, Utils.dpToPxRounded(10.0F), 0, 0
        ));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setVerticalScrollBarEnabled(true);
        recyclerView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
        // The side padding matches the one subtracted in onMeasure; with clipToPadding off, cards
        // scroll through the padding instead of being cut at it.
        recyclerView.setPadding(sidePadding, 0, sidePadding, 0);
        recyclerView.setClipChildren(false);
        recyclerView.setClipToPadding(false);

    }

    @Override
    public void scrollToTop() {
        recyclerView.scrollToPosition(0);
    }

    @Override
    public void startSelection(MessageItem item) {
        // The mode must be open and actionMode assigned before toggleSelection, because its
        // notifySelectionChanged calls updateSelection, which ignores calls while actionMode is
        // null.
        actionCallback = new ActionCallback();
        actionMode = requireView().startActionMode(actionCallback);
        presenter.toggleSelection(item);
    }

    @Override
    public void finishActionMode() {
        if (actionMode == null) {
            return;
        }
        // Finishing runs onDestroyActionMode, which ends selection mode in the presenter and
        // clears the field.
        actionMode.finish();
    }

    @Override
    public void showAddMenu(Consumer<Integer> onTabSelected) {
        MenuBottomSheet menuBottomSheet = new MenuBottomSheet(getActivity(), R.menu.main_storie_add_menu);
        // The chosen menu position reaches the consumer as the tab index.
        menuBottomSheet.setOnPositionSelected(onTabSelected);
        menuBottomSheet.setTitle(R.string.add_to_my_story);
        menuBottomSheet.show();
    }

    @Override
    public void requestStoragePermission(Runnable action) {
        RuntimePermissions.PermissionBuilder permissions;
        // On API 23 to 29 write storage is requested and the action runs on grant, with a message
        // for permanent denial; other versions attach the action through onResult with no denied
        // message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            permissions = RuntimePermissions.withFragment(this)
                    .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .deniedMessage(getString(R.string.requires_the_external_storage_permission_in_order_to_attach_photos_videos_or_audio))
                    .onGranted(action);
        } else {
            permissions = RuntimePermissions.withFragment(this)
                    .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .onResult(action);
        }
        permissions.request();
    }

    @Override
    public Context getHostContext() {
        // requireContext throws if the fragment is not attached to a context.
        return requireContext();
    }
}
