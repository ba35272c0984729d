/*
 * Runs a media-picking screen for chat. onCreate turns intent extras into a GalleryPresenter and
 * registers for gallery events. setupCommon adds a grid fragment, and showFolderPreview swaps in a
 * preview fragment for one album. The activity implements the view and fragment callbacks: user
 * actions go to the presenter, and presenter requests go back to whichever fragment, action mode
 * or editor dialog exists. Results go back to the caller through setResult(RESULT_OK, …) followed
 * by finish(). The presenter has to be created before setupCommon runs.
 */
package com.cyvevo.ondjoss.ui.chat.gallery;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.components.DialogBuilder;
import com.cyvevo.ondjoss.data.db.entity.ChatRecord;
import com.cyvevo.ondjoss.data.manager.media.model.MediaAlbum;
import com.cyvevo.ondjoss.data.manager.media.model.MediaItem;
import com.cyvevo.ondjoss.core.activity.BaseActivity;
import com.cyvevo.ondjoss.core.media.image.thumbnail.ThumbnailLoader;
import com.cyvevo.ondjoss.ui.chat.gallery.grid.MediaGridFragment;
import com.cyvevo.ondjoss.ui.chat.gallery.preview.PreviewFragment;
import com.cyvevo.ondjoss.ui.media.edit.EditorUtils;
import com.cyvevo.ondjoss.ui.media.edit.MediaEditor;
import com.cyvevo.ondjoss.utils.ThemeColors;
import com.cyvevo.ondjoss.utils.WindowUtils;
import com.cyvevo.ondjoss.utils.ResourceUtils;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class GalleryPickerActivity extends BaseActivity implements GalleryView, EventBus.EventListener, MediaGridFragment.MediaGridListener, PreviewFragment.PreviewListener {
    private GalleryPresenter presenter;
    private MediaGridFragment mediaGridFragment;
    private PreviewFragment previewFragment;
    private ActionMode actionMode;

    /**
     * Sets the status bar color on API 21+ and picks light or dark status bar styling on API 23+
     * from the presenter's theme; in this file it is only called from setupCommon for a non-light
     * theme.
     */
    private void applyStatusBarColor() {
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(ThemeColors.getColor(ThemeColors.colorStatusBar));

            if (Build.VERSION.SDK_INT >= 23) {
                if (presenter.isLightTheme()) {
                    WindowUtils.setLightStatusBar(this);
                } else {
                    WindowUtils.setDarkStatusBar(this);
                }
            }
        }
    }

    @Override
    public void finishWithUri(Uri uri) {
        Intent intent = new Intent();
        intent.setData(uri);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void startActionMode(MediaItem selectedItem) {
        if (previewFragment == null) {
            return;
        }
        actionMode = previewFragment.startActionMode(new ActionModeCallback(), selectedItem);
    }

    @Override
    public void onSelectedCountChanged(int selectedCount) {
        if (mediaGridFragment != null) {
            mediaGridFragment.updateSelectedCount(selectedCount);
        }
    }

    @Override
    public void reloadMedia() {
        presenter.reload();
    }

    @Override
    public void updateActionModeTitle(int mediaItemsSize) {
        if (actionMode == null) {
            return;
        }
        // The count is passed twice: first to choose the plural form, then as the format argument,
        // so 3 selects the plural form for 3 and puts 3 into the text.
        actionMode.setTitle(getResources().getQuantityString(R.plurals._d_media_selected_s, mediaItemsSize, mediaItemsSize));
    }

    @Override
    public void onMediaClicked(ImageView view, MediaItem mediaItem, int position) {
        presenter.onItemClick(view, mediaItem, position);
    }

    @Override
    public void openMediaEditor(ImageView view, List<MediaItem> mediaItems, ChatRecord chat, String quoteUid, boolean sendCompressed) {
        MediaEditor mediaEditor = new MediaEditor(
                this,
                mediaItems,
                quoteUid,
                Collections.singletonList(chat),
                view == null ? null : new ThumbnailLoader(view, false),
                new MediaEditor.MediaEditorCallback() {
                    @Override
                    public void onMediaSaved(List<MediaItem> mediaItems, AlertDialog alertDialog) {
                        presenter.saveMedia(mediaItems);
                        alertDialog.dismiss();
                    }

                    @Override
                    public void onMediaUpdated(List<MediaItem> mediaItems, AlertDialog dialog) {
                        presenter.updateMedia(mediaItems);
                        dialog.dismiss();
                    }

                    @Override
                    public void onItemRemoved(MediaItem mediaItem) {
                        presenter.removeItem(mediaItem);
                    }

                    @Override
                    public void onVisibilityChanged(boolean visible) {
                        // Inside this anonymous class, this refers to the editor callback, not to
                        // the activity.
                        EditorUtils.notifyVisibilityChanged(this, visible);
                    }
                },
                true,
                false,
                sendCompressed
        );
        mediaEditor.show();
    }

    @Override
    public void finishWithResult(Intent intent) {
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onFolderSelected(MediaAlbum folder) {
        presenter.selectFolder(folder);
    }

    @Override
    public void showFolderPreview(MediaAlbum folder, boolean showCamera) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().i();
        fragmentTransaction.u(
               R.anim.slide_in_left,
                R.anim.slide_out_left,
                R.anim.slide_in_right,
                R.anim.slide_out_right
        );
        fragmentTransaction.r(android.R.id.content, previewFragment = PreviewFragment.newInstance(folder, showCamera));
        fragmentTransaction.g(null);
        fragmentTransaction.i();
    }

    @Override
    public void sendMedia(MediaItem mediaItem, ChatRecord recipient, String quoteUid, boolean isQuotedCompressed) {
        ImageView thumbnailView = previewFragment == null ? null : previewFragment.getThumbnailView(mediaItem);
        openMediaEditor(thumbnailView, Collections.singletonList(mediaItem), recipient, quoteUid, isQuotedCompressed);
    }

    @Override
    public void removeFromSelection(MediaItem mediaItem) {
        if (previewFragment == null) {
            return;
        }
        previewFragment.removeItem(mediaItem);
    }

    @Override
    public void updateMediaList(List<MediaAlbum> mediaAlbums) {
        if (mediaGridFragment != null) {
            mediaGridFragment.setMediaList(mediaAlbums);
        }
    }

    @Override
    public boolean isLoading() {
        return presenter.isLoading();
    }

    @Override
    public void saveSelection(Set<MediaItem> selectedMedia) {
        presenter.persistSelection(selectedMedia);
    }

    @Override
    public void openCamera() {
        presenter.launchCamera();
    }

    @Override
    public void setSearchQuery(String query) {
        if (mediaGridFragment != null) {
            mediaGridFragment.setSearchQuery(query);
        }
    }

    @Override
    public void updateMediaItem(MediaItem mediaItem, int position) {
        if (previewFragment == null) {
            return;
        }
        previewFragment.updateItem(mediaItem, position);
    }

    @Override
    public void onMediaLongClicked(ImageView view, MediaItem mediaItem, int position) {
        presenter.onItemLongClick(view, mediaItem, position);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The presenter tells results apart by requestCode; super runs first so the base class
        // still sees every result.
        presenter.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String folderName = getIntent().getStringExtra(Intent.EXTRA_TITLE);
        boolean onlyPicture = getIntent().getBooleanExtra("extra_only_picture", false);
        boolean allowEdit = getIntent().getBooleanExtra("extra_allow_edit", true);
        String caption = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        boolean allowMultiple = getIntent().getBooleanExtra("extra_allow_multiple", false);
        String toQuote = getIntent().getStringExtra("extra_quoted_uid");
        boolean forStory = getIntent().getBooleanExtra("extra_for_stories", false);
        long story = getIntent().getLongExtra("extra_story", 0);
        long recipientChatId = getIntent().getLongExtra("chat_id", 0);
        long recipientId = getIntent().getLongExtra("recipient_id", 0);

        presenter = new GalleryPresenter(
                this,
                folderName,
                recipientChatId,
                recipientId,
                onlyPicture,
                allowEdit,
                caption,
                allowMultiple,
                toQuote,
                forStory,
                story
        );

        // Each registration here is removed exactly once, in onPause when finishing or in
        // onDestroy otherwise.
        EventBus.getInstance().register(this, EventBus.GALLERY_EVENT);

        if (savedInstanceState == null) {
            setupCommon();
        }
    }

    @Override
    protected void onPause() {
        // Unregistering as soon as a finishing activity pauses stops it from handling gallery
        // events while it closes.
        super.onPause();
        if (isFinishing()) {
            EventBus.getInstance().unregister(this, EventBus.GALLERY_EVENT);
        }
    }

    @Override
    protected void onDestroy() {
        // A destroy without finishing, such as a rotation, skipped the unregister in onPause.
        if (!isFinishing()) EventBus.getInstance().unregister(this, EventBus.GALLERY_EVENT);
        super.onDestroy();
    }

    @Override
    public void confirmSend(int count, boolean compress, ChatRecord recipient, Runnable sendCallback) {
        // The name is HTML-escaped because the message is rendered as HTML below; only the
        // surrounding bold tags stay markup. A name like "A&B" becomes "A&amp;B", and a null name
        // becomes the text "null".
        String recipientName = String.format("<b>%s</b>", TextUtils.htmlEncode(String.valueOf(recipient.name)));
        // The compress flag picks the plural resource; count sets the plural form and the first
        // argument, and the bolded name is the second argument.
        String message = compress ?
                getResources().getQuantityString(
                        R.plurals.send_d_media_to_s_,
                        count,
                        count,
                        recipientName
                ) :
                getResources().getQuantityString(
                        R.plurals.send_d_media_to_s_without_compressing,
                        count,
                        count,
                        recipientName
                );

        AlertDialog.Builder builder = DialogBuilder.create(this);
        builder.r(WindowUtils.fromHtml(message, 2));
        builder.k(true);
        builder.v(R.string.send, (dialog, which) -> sendCallback.run());
        builder.t(R.string.cancel, null);
        builder.D();
    }

    @Override
    public void finishActionMode() {
        // Finishing the mode triggers onDestroyActionMode, which restores the status bar, clears
        // the preview selection and tells the presenter.
        if (actionMode == null) {
            return;
        }
        actionMode.finish();
    }

    @Override
    public void resetPreview() {
        if (previewFragment == null) {
            return;
        }
        previewFragment.reset();
    }

    @Override
    public void goBack() {
        // Takes the same path as the system back key instead of finishing directly.
        onBackPressed();
    }

    @Override
    public void showFormattedToast(int stringResId, Object... formatArgs) {
        presenter.showToast(stringResId, formatArgs);
    }

    @Override
    public void sendSelection(Set<MediaItem> selectedItems) {
        presenter.sendSelected(selectedItems);
    }

    protected void setupCommon() {
        // The navigation bar is set to opaque black on API 21+ regardless of theme; only non-light
        // themes also get the window background and status bar color.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setNavigationBarColor(0xff000000);
        }

        if (!presenter.isLightTheme()) {
            getWindow().getDecorView().setBackgroundColor(ThemeColors.getColor(ThemeColors.colorBackground));

            applyStatusBarColor();
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().i();
        // The grid fragment is added into the content view and its reference kept for the grid
        // update methods.
        fragmentTransaction.b(android.R.id.content, mediaGridFragment = new MediaGridFragment());
        fragmentTransaction.i();
    }

    /**
     * One callback is created for each startActionMode call, so the color saved in
     * onCreateActionMode belongs to that mode and is restored when it ends.
     */
    class ActionModeCallback implements ActionMode.Callback {
        // Status bar color to restore once the action mode ends
        private int savedStatusBarColor;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // On a light theme the status bar styling is switched here and switched back in
            // onDestroyActionMode.
            if (presenter.isLightTheme()) {
                WindowUtils.setDarkStatusBar(GalleryPickerActivity.this);
            }

            if (Build.VERSION.SDK_INT >= 21) {
                savedStatusBarColor = getWindow().getStatusBarColor();
                getWindow().setStatusBarColor(ResourceUtils.getColor(R.color.actionModeColor));
            }

            // The mode starts from the single item passed to startActionMode, so the title starts
            // at one; later counts come through updateActionModeTitle.
            mode.setTitle(getResources().getQuantityString(R.plurals._d_media_selected_s, 1, 1));

            presenter.onActionModeStarted();

            // This is the only menu item added here, and onActionItemClicked sends the preview's
            // selection whichever item is clicked.
            if (presenter.canSendUncompressed()) {
                menu
                        .add(R.string.send_without_compression)
                        .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
            }

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed on prepare.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (previewFragment == null) {
                // Returning false leaves the click unhandled when no preview fragment exists.
                return false;
            }

            presenter.sendItems(previewFragment.getSelectedItems());

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Below API 21 savedStatusBarColor is never set, but it is also never read there. The
            // order is: restore the color, clear the selection, notify the presenter, then restore
            // light styling.
            if (Build.VERSION.SDK_INT >= 21) {
                getWindow().setStatusBarColor(savedStatusBarColor);
            }

            if (previewFragment != null) {
                previewFragment.clearSelection();
            }

            presenter.onActionModeEnded();

            if (presenter.isLightTheme()) {
                WindowUtils.setLightStatusBar(GalleryPickerActivity.this);
            }
        }
    }
}
