/*
 * Hosts the media picker: a gallery child fragment is shown first, and choosing an album swaps in
 * a selection child fragment on the back stack. Every user action and every EventBus event goes to
 * a MediaSharePresenter, which drives the screen back through the MediaShareView methods here.
 * After recreation the child fragments are found again by tag rather than created anew. While pick
 * mode is on, a toolbar listener shows the selection count. Previews and sharing go through the
 * shared MediaViewer instance, and a send needs a confirm dialog.
 */
package app.dorbenix;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.base.BackHandler;
import app.base2.ToolbarFragment;
import app.chat.DefaultListCallback;
import app.chat.MediaViewer;
import app.chat.Suggestion;
import app.gallery.GalleryFragment;
import app.selection.SelectionAdapter;
import app.selection.SelectionFragment;
import app.util.KeyboardUtils;

import com.cyvevo.ondjoss.components.DialogBuilder;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.widget.ContainerLayout;
import com.cyvevo.ondjoss.widget.MenuBarView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import media.MediaAlbum;
import media.MediaItem;

public class MediaPickerFragment extends ToolbarFragment implements MediaShareView, GalleryFragment.Callbacks, SelectionFragment.SelectionCallback, EventBus.EventListener, BackHandler {
    private MediaSharePresenter<MediaShareView> presenter;
    /**
     * The gallery child, created on the first onViewCreated and found again by tag after a
     * restore; the view callbacks that use it do nothing while it is null.
     */
    private GalleryFragment captionEditor;
    /**
     * Stays null until an album is shown; most methods that use it return early while it is null.
     */
    private SelectionFragment previewFragment;

    /**
     * Only showSingleItem assigns this; showEmptyState and showSelectionCount do nothing until it
     * is set.
     */
    private MenuBarView.ToolbarListener actionMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is built before registering, so onEvent can always forward to a non-null
        // presenter.
        presenter = new MediaSharePresenter<>(this, getArguments(), savedInstanceState);
        EventBus.getInstance().register(this, EventBus.mediaAlbumsLoaded);

        // After recreation the FragmentManager has already restored the children, so the fields
        // are pointed at those live instances.
        if (savedInstanceState != null) {
            captionEditor = (GalleryFragment) getChildFragmentManager().findFragmentByTag(GalleryFragment.TAG);
            previewFragment = (SelectionFragment) getChildFragmentManager().findFragmentByTag(SelectionFragment.TAG);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only on first creation; on a restore the gallery is already in the container, and adding
        // it again would stack a second copy.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .add(com.cyvevo.ondjoss.R.id.fragment_container, captionEditor = new GalleryFragment(), GalleryFragment.TAG)
                    .commit();

        }
        this.applyNavigationBarColor(Color.BLACK);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The id must match the container id used by the child transactions, or they could not
        // find this view.
        View containerView = new ContainerLayout(getActivity());
        containerView.setId(com.cyvevo.ondjoss.R.id.fragment_container);
        return containerView;
    }

    @Override
    public void onDestroy() {
        // Matches the register call in onCreate, so no events reach a destroyed fragment.
        EventBus.getInstance().unregister(this, EventBus.mediaAlbumsLoaded);
        super.onDestroy();
    }

    @Override
    public boolean useMenuNavigationIcon() {
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // Back first ends pick mode, then pops the selection screen, and only then lets the host
        // handle it. In pick mode the press is consumed even when actionMode is still null.
        if (presenter.isPickMode()) {
            showEmptyState();
            return true;
        }
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            getChildFragmentManager().popBackStack();
            return true;
        }
        return false;
    }


    @Override
    public void showItemAt(MediaItem mediaItem, int pos) {
        if (previewFragment == null) return;
        previewFragment.toggleItemAt(mediaItem, pos);
    }


    @Override
    public void showAlbumItem(MediaAlbum mediaAlbums, boolean isSingleSelect) {
        // With addToBackStack, back brings the gallery back, and the slide animations play in
        // reverse on the pop. previewFragment is set inline to the new instance.
        getChildFragmentManager().beginTransaction()
                .setCustomAnimations(com.cyvevo.ondjoss.R.anim.slide_in_left, com.cyvevo.ondjoss.R.anim.slide_out_left,
                        com.cyvevo.ondjoss.R.anim.slide_in_right, com.cyvevo.ondjoss.R.anim.slide_out_right)
                .replace(com.cyvevo.ondjoss.R.id.fragment_container,
                        previewFragment = SelectionFragment.newInstance(mediaAlbums, isSingleSelect),
                        SelectionFragment.TAG)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void showSingleItem(MediaItem mi) {
        if (previewFragment == null) return;
        // The returned toolbar listener is kept so the title and collapse calls can reach it
        // later.
        actionMode = previewFragment.toggleItemWithHolder(new ActionModeCallback(), mi);
    }


    /**
     * Opening the menu turns pick mode on and closing it turns pick mode off, so the presenter's
     * pick state follows the toolbar's lifetime.
     */
    class ActionModeCallback implements MenuBarView.MenuCallback {

        @Override
        public boolean onCreateMenu(MenuBarView.ToolbarListener toolbar, Menu menu) {
            // The toolbar opens with the one item that started selection, so both the plural
            // quantity and the format argument are 1; later counts come through
            // showSelectionCount.
            toolbar.setTitle(getResources().getQuantityString(com.cyvevo.ondjoss.R.plurals._d_media_selected_s, 1, 1));
            presenter.enterPickMode();
            if (presenter.hasTargetChat())
                menu.add(com.cyvevo.ondjoss.R.string.send_without_compression)
                        .setShowAsActionFlags(0);
            return true;
        }

        @Override
        public boolean onMenuItemSelected(MenuItem item) {
            // Any menu item sends the current selection, since this menu adds at most one item.
            if (previewFragment == null) return false;
            presenter.onSendSelected(previewFragment.getSelectedItems());
            return true;
        }

        @Override
        public void onClose() {
            if (previewFragment != null) previewFragment.showFab();
            presenter.exitPickMode();
        }

    }

    @Override
    public boolean isMultiSelect() {
        // Multi-select is reported exactly while the presenter is in pick mode.
        return presenter.isPickMode();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The presenter writes its state into the bundle before the superclass saves.
        presenter.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void showItemsToShare(ArrayList<MediaItem> chatItemList, String description, String target, boolean isSecret) {
        // A viewer that is already showing is hidden before the shared instance is attached to
        // this context and reused.
        if (MediaViewer.isInstanceCreated()) MediaViewer.getInstance().hide(true, false);
        MediaViewer.getInstance().attachActivity(requireContext());
        // The viewer opens at index 0 on a copy, so it cannot change the caller's list.
        MediaViewer.getInstance().openAt(new ArrayList(chatItemList), 0, 0, new DefaultListCallback() {
            @Override
            public boolean isEmpty() {
                return true;
            }

            @Override
            public boolean isDismissible() {
                return false;
            }

            @Override
            public boolean hasPrevious() {
                return isSecret;
            }

            @Override
            public void onItemSelected(Suggestion suggestion) {
                presenter.onMediaPreview(asMediaItem(suggestion));
            }

            @Override
            public void onItemsRangeChanged(int i, List<Suggestion> list) {
                // Suggestions are cast back to MediaItem and passed on as one list, and then the
                // viewer is hidden.
                presenter.onSingleSelected(list.stream().map(suggestion -> asMediaItem(suggestion)).collect(Collectors.toList()));
                MediaViewer.getInstance().hide(false, false);
            }

            @Override
            public void onItemsReplaced(List<Suggestion> list) {
                presenter.shareItems(list.stream().map(suggestion -> toMediaItem(suggestion)).collect(Collectors.toList()));
                MediaViewer.getInstance().hide(false, false);
            }


            @androidx.annotation.Nullable
            private ImageView findThumbnail(Suggestion suggestion) {
                // Returns null when no selection screen exists or the item has no visible
                // thumbnail.
                return previewFragment != null ? previewFragment.getThumbnail(toMediaItem(suggestion)) : null;
            }

            @Override
            public void onItemChanged(Suggestion suggestion, int pos, boolean visible) {
                View thumb = findThumbnail(suggestion);
                if (thumb != null) {
                    // Alpha is 1 when visible is true and 0 otherwise.
                    thumb.setAlpha(visible ? 1f : 0);
                }
            }

            @Override
            public void onItemRemoved(Suggestion suggestion, int i) {
                if (suggestion instanceof MediaItem) {
                    MediaItem chatItem = (MediaItem) suggestion;
                    // The item's view holder is rebound by id, so its cell shows the item's
                    // current state.
                    SelectionAdapter.ViewHolder holder = previewFragment.getViewHolder(chatItem.id);
                    if (holder != null)
                        holder.bindItem(chatItem);
                }
            }

            @Override
            public boolean onTouchTarget(Suggestion suggestion, int i, Rect animateFrom, int[] ints,
                                         Rect intArray1) {
                // Only a one-item list animates from a thumbnail, which is the case for
                // showSingleItemWithTitle. Both rects are screen rects: a thumbnail container at
                // (100, 200) that is 50 by 50 gives animateFrom (100, 200, 150, 250), and
                // intArray1 covers the whole recycler view.
                if (chatItemList.size() > 1) return false;
                final ImageView thumb = findThumbnail(suggestion);
                if (thumb != null) {
                    // This cast assumes the thumbnail sits directly inside a FrameLayout.
                    FrameLayout thumbContainer = (FrameLayout) thumb.getParent();
                    final int[] startPos = new int[2];
                    thumbContainer.getLocationOnScreen(startPos);
                    animateFrom.set(startPos[0], startPos[1], startPos[0] + thumbContainer.getWidth(), startPos[1] + thumbContainer.getHeight());
                    View parent = previewFragment.getRecyclerView();
                    final int[] finalPos = new int[2];
                    parent.getLocationOnScreen(finalPos);
                    intArray1.set(finalPos[0], finalPos[1], finalPos[0] + parent.getWidth(), finalPos[1] + parent.getHeight());
                    return true;
                }

                return false;
            }

            @androidx.annotation.Nullable
            @Override
            public Drawable getIcon(Suggestion suggestion, int i) {
                ImageView thumb = findThumbnail(suggestion);
                // The thumbnail's current drawable, or null when there is no thumbnail.
                if (thumb != null) return thumb.getDrawable();
                return null;
            }

            // Both helpers are plain casts, so a Suggestion that is not a MediaItem throws
            // ClassCastException.
            private static MediaItem asMediaItem(Suggestion sugg) {
                return (MediaItem) sugg;
            }

            private static MediaItem toMediaItem(Suggestion sugg) {
                return (MediaItem) sugg;
            }

        }, description);
    }

    @Override
    public void showConfirm(int count, boolean compress, String description, Runnable callback) {
        // The description is wrapped in a bold tag and put into a plural string chosen by
        // compress. count picks the plural form and also fills the number in the text.
        String template = String.format("<b>%s</b>", description);
        final String message = compress ?
                getResources().getQuantityString(com.cyvevo.ondjoss.R.plurals.send_d_media_to_s_,
                        count,
                        count,
                        template) :
                getResources().getQuantityString(com.cyvevo.ondjoss.R.plurals.send_d_media_to_s_without_compressing,
                        count,
                        count,
                        template);
        // fromHtml renders the bold tag. Send runs the callback, and Cancel only dismisses the
        // dialog.
        DialogBuilder.create(requireContext())
                .setMessage(KeyboardUtils.fromHtml(message, 2))
                .setCancelable(true)
                .setPositiveButton(com.cyvevo.ondjoss.R.string.send, (dialog, id) -> runOnConfirm(callback, dialog, id))
                .setNegativeButton(com.cyvevo.ondjoss.R.string.cancel, null)
                .show();
    }

    private static void runOnConfirm(Runnable callback, DialogInterface dialog, int id) {
        // The dialog and the button id are ignored; only the callback matters.
        callback.run();
    }


    @Override
    public void showEmptyState() {
        if (actionMode == null) return;
        // Collapsing the toolbar is the only way pick mode is ended from here.
        actionMode.collapse();
    }

    @Override
    public void setPickerTitle(String title) {
        if (captionEditor != null) captionEditor.setTitle(title);
    }

    @Override
    public void showMessage(int message) {
        if (captionEditor != null) captionEditor.showEmptyMessage(message);
    }

    @Override
    public void showMediaList(List<MediaAlbum> mediaAlbums) {
        if (captionEditor != null) captionEditor.showAlbums(mediaAlbums);
    }

    @Override
    public void finishWithResult(Uri uri) {
        // The Uri goes under the key "uri", and the result is dispatched as successful before
        // refresh.
        Bundle result = new Bundle();
        result.putParcelable("uri", uri);
        dispatchResult(true, result);
        refresh();
    }

    @Override
    public void onEvent(int ev_id, Object... args) {
        // Only mediaAlbumsLoaded is registered, so that is the only event forwarded here.
        presenter.onEvent(ev_id, args);
    }


    @Override
    public void onReady() {
        // Media loading starts only once the gallery child reports it is ready.
        presenter.loadMedia();
    }


    @Override
    public void onAlbumSelected(MediaAlbum album) {
        presenter.onAlbumSelected(album);
    }

    @Override
    public void onItemClicked(MediaItem media, int position) {
        presenter.onFileClick(media, position);
    }

    @Override
    public void onItemLongClicked(MediaItem media, int position) {
        // A long press goes to onMediaClick, while a plain click goes to onFileClick.
        presenter.onMediaClick(media, position);
    }

    @Override
    public void refreshMenu() {
        if (previewFragment == null) return;
        previewFragment.resetSelection();
    }

    @Override
    public void showPreview(MediaItem mc) {
        if (previewFragment == null) return;
        previewFragment.removeItem(mc);
    }

    @Override
    public void showSingleItemWithTitle(MediaItem mc, String description, String contact, boolean hasColor) {
        // A one-element list makes onTouchTarget allow the thumbnail animation.
        final ArrayList<MediaItem> list = new ArrayList<>();
        list.add(mc);
        showItemsToShare(list, description, contact, hasColor);
    }

    @Override
    public void onSelectionChanged(Set<MediaItem> items) {
        presenter.onSelectionChanged(items);
    }

    @Override
    public void onSelectionUpdated(Set<MediaItem> items) {
        presenter.onOpenSelected(items);
    }

    @Override
    public void showSelectionCount(int count) {
        if (actionMode == null) return;
        // count both chooses the plural form and fills the number in the title.
        actionMode.setTitle(getResources().getQuantityString(com.cyvevo.ondjoss.R.plurals._d_media_selected_s, count, count));
    }
}
