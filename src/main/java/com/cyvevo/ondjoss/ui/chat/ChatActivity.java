/*
 * Runs one chat conversation screen. It wires the message list, compose panel, quick camera
 * drawer, search bar and toolbar to a ChatPresenter, and implements ChatView so the presenter can
 * push state back: scrolling, badges, typing and recording indicators, dialogs and pickers. User
 * input travels from listeners and menu callbacks into presenter methods, while EventBus events
 * arrive in onEvent and pass to the presenter unchanged. onCreate builds the presenter, and
 * onNewIntent rebuilds it, before initPresenterViews runs, because that setup reads the
 * presenter's theme and ends with presenter.start(). The listenersAdded flag keeps one-time
 * registrations from repeating, onPause and onDestroy undo the EventBus registrations, and
 * activity results reach an open stories viewer before the presenter.
 */
package com.cyvevo.ondjoss.ui.chat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Browser;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.common.activity.BaseActivity;
import com.cyvevo.ondjoss.common.view.dialog.ConfirmationDialog;
import com.cyvevo.ondjoss.common.view.media.transition.EmptyThumbnailSource;
import com.cyvevo.ondjoss.common.view.media.transition.MediaEditListener;
import com.cyvevo.ondjoss.common.view.media.transition.RowItem;
import com.cyvevo.ondjoss.common.view.media.transition.RowMediaEditListener;
import com.cyvevo.ondjoss.components.AttachmentLauncher;
import com.cyvevo.ondjoss.components.MenuBottomSheet;
import com.cyvevo.ondjoss.components.DialogBuilder;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.components.ODRecyclerView;
import com.cyvevo.ondjoss.components.Pair;
import com.cyvevo.ondjoss.components.TextWatcherAdapter;
import com.cyvevo.ondjoss.components.ViewStubHolder;
import com.cyvevo.ondjoss.components.WaitingDialog;
import com.cyvevo.ondjoss.components.camera.CameraHelper;
import com.cyvevo.ondjoss.components.camera.CameraUtils;
import com.cyvevo.ondjoss.components.camera.QuickAttachmentDrawer;
import com.cyvevo.ondjoss.components.smiley.SmileyPopup;
import com.cyvevo.ondjoss.data.DataManager;
import com.cyvevo.ondjoss.data.db.dto.ChatRecord;
import com.cyvevo.ondjoss.data.db.dto.SearchResult;
import com.cyvevo.ondjoss.data.db.dto.StoryGroup;
import com.cyvevo.ondjoss.data.db.entity.ChatInfo;
import com.cyvevo.ondjoss.data.db.entity.ChatMessage;
import com.cyvevo.ondjoss.data.db.entity.ChatUser;
import com.cyvevo.ondjoss.data.db.entity.Story;
import com.cyvevo.ondjoss.data.manager.media.model.AudioDraft;
import com.cyvevo.ondjoss.data.manager.media.model.MediaItem;
import com.cyvevo.ondjoss.data.remote.model.Contact;
import com.cyvevo.ondjoss.dialogs.KesDialog;
import com.cyvevo.ondjoss.permissions.Permissions;
import com.cyvevo.ondjoss.ui.archive.ArchiveActivity;
import com.cyvevo.ondjoss.ui.chat.detail.ChatDetailActivity;
import com.cyvevo.ondjoss.ui.chat.detail.files.ChatFilesActivity;
import com.cyvevo.ondjoss.ui.chat.draw.DrawActivity;
import com.cyvevo.ondjoss.ui.chat.gallery.GalleryPickerActivity;
import com.cyvevo.ondjoss.ui.contactinfo.ContactInfoActivity;
import com.cyvevo.ondjoss.ui.favorite.FavoriteActivity;
import com.cyvevo.ondjoss.ui.groups.GroupsActivity;
import com.cyvevo.ondjoss.ui.main.MainActivity;
import com.cyvevo.ondjoss.ui.media.edit.MediaEditor;
import com.cyvevo.ondjoss.ui.media.stories.MediaStoriesViewer;
import com.cyvevo.ondjoss.ui.media.viewer.MediaViewer;
import com.cyvevo.ondjoss.ui.share.ShareActivity;
import com.cyvevo.ondjoss.utils.DimenUtils;
import com.cyvevo.ondjoss.utils.FastLog;
import com.cyvevo.ondjoss.utils.FileOpener;
import com.cyvevo.ondjoss.utils.FileUris;
import com.cyvevo.ondjoss.utils.FontUtils;
import com.cyvevo.ondjoss.utils.LogUtils;
import com.cyvevo.ondjoss.utils.ResourceUtils;
import com.cyvevo.ondjoss.utils.ThemeColors;
import com.cyvevo.ondjoss.utils.WindowUtils;
import com.cyvevo.ondjoss.widget.ChatToolbar;
import com.cyvevo.ondjoss.widget.ConversationSearchNav;
import com.cyvevo.ondjoss.widget.InputAwareLayout;
import com.cyvevo.ondjoss.widget.InputPanel;
import com.cyvevo.ondjoss.widget.MessageCell;
import com.cyvevo.ondjoss.widget.MessageHeaderDateView;
import com.cyvevo.ondjoss.widget.rows.MessageRow;
import com.cyvevo.ondjoss.widget.rows.StoryRow;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The activity implements the listener interfaces itself, so InputPanel, QuickAttachmentDrawer,
 * the message cells and the EventBus all call back into this one object. Most of those callbacks
 * only forward to presenter.
 */
public class ChatActivity extends BaseActivity implements ChatView, InputPanel.Listener, QuickAttachmentDrawer.Listener,
        InputPanel.MediaListener, MessageCell.Delegate, EventBus.Observer {

    /**
     * These are request codes handed to AttachmentLauncher by the stories viewer's pickers.
     * onActivityResult receives them along with this screen's other codes (1 to 7, 177 and 181 to
     * 183), and the stories viewer is asked about each result first.
     */
    private static final int KES_PREV = 178;
    private static final int STORIE_PREV = 179;
    private static final int CHAT_KES_PREV = 180;

    protected ChatToolbar            toolbar;
    private InputPanel             inputPanel;
    private InputAwareLayout       inputAwareLayout;
    private QuickAttachmentDrawer  quickAttachmentDrawer;
    private ODRecyclerView  messageList;
    private LinearLayoutManager    layoutManager;
    private ChatAdapter     messageAdapter;
    private MessageHeaderDateView  dateHeader;
    private AlertDialog       alertDialog;
    private ImageButton            scrollToBottomButton;
    private TextView               badgeView;
    private MenuItem               searchMenuItem;
    private MenuItem               callMenuItem;
    /**
     * startSelection sets this from da and ActionModeCallback.a sets it back to null.
     * startSelection, onSelectionChanged and finishSelection treat a non-null value as an active
     * selection.
     */
    private d.a.n.b                actionMode;
    /**
     * Both runnables are kept in fields so that removeCallbacks in showRecording and showTyping is
     * given the same instance that was posted. A new method reference on each call would never
     * match a pending one.
     */
    private Runnable               showPendingRunnable  = this::refreshAdapterOnShow;
    private Runnable               hidePendingRunnable  = this::refreshAdapterOnHide;
    /**
     * onNewIntent replaces this field. Every inner class and lambda reads the field at call time,
     * so each one reaches the current presenter.
     */
    private ChatPresenter<ChatView> presenter;
    private ViewStubHolder<ConversationSearchNav> searchStub;
    private EditText               searchEditText;
    private SearchView.OnQueryTextListener searchQueryListener;
    private SmileyPopup smileyPopup;
    private RecyclerView.ItemDecoration  itemDecoration;
    private WaitingDialog                waitingDialog;
    private MediaStoriesViewer storiesViewer;
    /**
     * One callback object lives as long as the activity. It holds the MenuItems created in b,
     * which d compares by reference and which updateItems shows or hides.
     */
    private ChatActivity.ActionModeCallback actionModeCallback = new ChatActivity.ActionModeCallback();
    /**
     * The helper is created on the first media viewer opening. Later openings point it at the
     * tapped row through setRow.
     */
    private RowMediaEditListener               mediaZoomHelper;
    /**
     * The field keeps the current helper so that setupRecycler can detach it before attaching a
     * new one when setup runs again.
     */
    private ItemTouchHelper                    swipeHelper;
    /**
     * The flag stays false until the first initPresenterViews reaches the end of its EventBus
     * block. It guards the add-style registrations (keyboard listener, text watcher, scroll
     * listener, EventBus observers), which would otherwise pile up when onNewIntent runs setup
     * again.
     */
    private boolean                            listenersAdded;

    /**
     * Choice 0 requests microphone and phone-state permissions and then calls videoCall.a(false).
     * Choice 1 also requests the camera and calls videoCall.a(true). Any other id only dismisses
     * the sheet. The callback is registered with onAllGranted, and this method does not dismiss
     * the sheet for choices 0 and 1.
     */
    private void onCallSheetChoice(e.a.a.e.b<Boolean> videoCall, MenuBottomSheet menu, Integer choiceId) {
        Permissions.PermissionRequest request;
        Runnable runnable;
        if (choiceId == 0) {
            request = Permissions.with(this);

            request.withPermanentDenialDialog(getString(R.string.requires_call_permissions));
            request.request(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
            runnable = () -> videoCall.a(false);
        } else if (choiceId == 1) {
            request = Permissions.with(this);

            request.withPermanentDenialDialog(getString(R.string.requires_call_permissions));
            request.request(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
            runnable = () -> videoCall.a(true);
        } else {
            menu.dismiss();
            return;
        }
        request.onAllGranted(runnable);
        request.execute();
    }

    /**
     * This is the callback that startSelection passes to da. b builds the menu and recolors the
     * status bar, d sends taps to presenter, updateItems sets item visibility for the current
     * selection, and a tears everything down.
     */
    private class ActionModeCallback implements d.a.n.b.a {
        private MenuItem reply;
        private MenuItem forward;
        private MenuItem favorite;
        private MenuItem copy;
        private MenuItem delete;
        private MenuItem share;
        private MenuItem edit;
        private MenuItem info;
        private MenuItem retry;
        /**
         * b saves the status bar color here and a restores it, so leaving selection brings back
         * the color that was set before.
         */
        int previousStatusBarColor;

        /**
         * Clears the adapter selection and redraws every row. It calls updateSystemBars before
         * restoring previousStatusBarColor, so on Lollipop and later the saved color overrides the
         * theme color. actionMode is set to null last, which lets a later startSelection open a
         * new mode.
         */
        @Override
        public void a(d.a.n.b mode) {
            messageAdapter.clearSelection();
            messageAdapter.notifyDataSetChanged();

            updateSystemBars();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(previousStatusBarColor);
            }
            presenter.onActionModeFinished();
            actionMode = null;
        }


        /**
         * Creates nine items in a fixed order and stores each in a field, because d identifies
         * taps by reference. It saves the current status bar color before replacing it, tints the
         * items for the theme and then runs updateItems once so the first layout already fits the
         * selection.
         */
        @Override
        public boolean b(d.a.n.b mode, Menu menu) {
            // Screens with density of at most 1.6 get 1, which makes info, share and retry
            // SHOW_AS_ACTION_IF_ROOM. For example, density 1.5 gives 1 and those three may go to
            // overflow. Density 2.0 gives 0, and all three stay SHOW_AS_ACTION_ALWAYS.
            int screenDensity = getResources().getDisplayMetrics().density <= 1.6F ? 1 : 0;
            reply    = menu.add(R.string.action_reply);
            reply.setIcon(R.drawable.action_mode_reply);
            // mutate() gives this item its own drawable state, so the white filter does not carry
            // over to other users of the same icon resource.
            reply.getIcon().mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            reply.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            favorite   = menu.add(R.string.favorite);
            favorite.setIcon(R.drawable.favorite_empity_white_24dp);
            favorite.getIcon().mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            favorite.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            // The favorite item starts hidden. updateItems chooses its visibility and icon once
            // the selection is known.
            favorite.setVisible(false);

            copy   = menu.add(R.string.copy);
            copy.setIcon(com.rockerhieu.emojicon.R.drawable.action_mode_copy);
            copy.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            delete   = menu.add(R.string.delete);
            delete.setIcon(com.rockerhieu.emojicon.R.drawable.action_mode_delete);
            delete.getIcon().mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            delete.setEnabled(true);

            edit   = menu.add(R.string.edit);
            edit.setIcon(R.drawable.action_mode_edit);
            edit.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            info   = menu.add(R.string.info);
            info.setIcon(R.drawable.action_mode_info);
            info.setShowAsAction(screenDensity != 0?MenuItem.SHOW_AS_ACTION_IF_ROOM:MenuItem.SHOW_AS_ACTION_ALWAYS);
            share  = menu.add(R.string.action_share);
            share.setIcon(R.drawable.action_mode_share);
            share.getIcon().mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            share.setShowAsAction(screenDensity != 0?MenuItem.SHOW_AS_ACTION_IF_ROOM:MenuItem.SHOW_AS_ACTION_ALWAYS);
            forward    = menu.add(R.string.forward);
            forward.setIcon(R.drawable.action_mode_forward);
            forward.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            retry  = menu.add(R.string.retry);
            retry.setIcon(R.drawable.action_mode_retry);
            retry.setShowAsAction(screenDensity!=0?MenuItem.SHOW_AS_ACTION_IF_ROOM:MenuItem.SHOW_AS_ACTION_ALWAYS);

            WindowUtils.clearLightStatusBar(ChatActivity.this);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The color is captured before it is overwritten, so a can put it back.
                previousStatusBarColor = getWindow().getStatusBarColor();
                getWindow().setStatusBarColor(ResourceUtils.getResColor(R.color.actionModeColor));
            }

            // All nine items are tinted: white on the light theme and the theme's actionModeIcon
            // color otherwise.
            WindowUtils.tintMenuItems(presenter.isLightTheme() ? Color.WHITE : ThemeColors.getColor(ThemeColors.actionModeIcon), delete, forward, reply, copy, favorite, share, edit, info, retry);
            // mode.r receives "1" here. onSelectionChanged later passes the live selection size to
            // the same call.
            mode.r("1");

            presenter.onActionModeStarted();
            // startSelection toggles the long-pressed message before calling da, so the selection
            // already holds that message on this first pass.
            updateItems(messageAdapter.getSelected());
            return true;
        }

        @Override
        public boolean c(d.a.n.b mode, Menu menu) {
            return false;
        }

        /**
         * The tapped item is matched by reference against the stored fields, and the current
         * selection goes to the matching presenter action. An item not created in b falls through
         * to false.
         */
        @Override
        public boolean d(d.a.n.b mode, MenuItem item){
            if (item == delete) {
                presenter.deleteMessages(messageAdapter.getSelected());
                return true;
            } else if (item == forward) {
                presenter.forwardMessages(messageAdapter.getSelected());
                return true;
            } else if (item == reply) {
                presenter.replyToMessages(messageAdapter.getSelected());
                return true;
            } else if (item == copy) {
                presenter.copyMessages(messageAdapter.getSelected());
                return true;
            } else if (item == favorite) {
                presenter.toggleFavorite(messageAdapter.getSelected());
                return true;
            } else if (item == share) {
                presenter.shareMessages(messageAdapter.getSelected());
                return true;
            } else if (item == edit) {
                presenter.editMessages(messageAdapter.getSelected());
                return true;
            } else if (item == retry) {
                presenter.retryMessages(messageAdapter.getSelected());
                return true;
            } else if (item == info) {
                presenter.showInfoForMessages(messageAdapter.getSelected());
                return true;
            }
            return false;
        }

         /**
          * This runs again on every selection change. A single message is judged on its own flags.
          * Any other size, including an empty set, goes through the aggregate branch.
          */
         void updateItems(Set<ChatMessage> messageRecords) {
            if (messageRecords.size() == 1) {
                ChatMessage messageRecord = messageRecords.iterator().next();
                retry.setVisible(messageRecord.isFailed());
                // Reply, favorite and forward need a sent, non-deleted message. Reply and forward
                // also exclude system messages, and info is only for the user's own sent messages.
                reply.setVisible(!messageRecord.isDeleted() && messageRecord.isSent() && !messageRecord.isSystem());
                // Edit is hidden in both branches.
                edit.setVisible(false);
                info.setVisible(messageRecord.isOutgoing() && messageRecord.isSent() && !messageRecord.isDeleted());
                share.setVisible(!DimenUtils.isEmpty(messageRecord.getFilePath()));
                favorite.setVisible(!messageRecord.isDeleted() && messageRecord.isSent());
                // In Java, && binds tighter than ||. Copy therefore shows for a type-0 message, or
                // for a message that has a caption and non-empty text.
                copy.setVisible((messageRecord.getType() == 0 || messageRecord.hasCaption() && !DimenUtils.isEmpty(messageRecord.getText())));
                forward.setVisible(!messageRecord.isDeleted() && (messageRecord.isSent() && !messageRecord.isSystem()));
                // The icon follows this message's favorite state. It is tinted again after the
                // swap, because setIcon replaces the drawable that was tinted earlier.
                if (favorite.isVisible()) {
                    int favColor = (presenter.isLightTheme() ? Color.WHITE : ThemeColors.getColor(ThemeColors.actionModeIcon));
                    favorite.setIcon((messageRecord.isFavorite() ? R.drawable.ic_heart_24dp2 : R.drawable.favorite_empity_white_24dp));
                    WindowUtils.tintMenuItems(favColor, favorite);
                }
            } else {
                // Each flag summarizes the whole selection. singleForwardable becomes true if any
                // message is deleted. textOnly stays true only if every message is a favorite.
                // mediaPresent becomes true if any message has a file path, and secureText if any
                // has type 0. canReact stays true only if every message failed, and
                // singleDeletable only if every message is sent.
                boolean singleForwardable = false;
                boolean mediaPresent      = false;
                boolean textOnly          = true;
                boolean secureText        = false;
                boolean canReact          = true;
                boolean singleDeletable   = true;
                for (ChatMessage messageRecord : messageRecords) {
                    if (messageRecord.isDeleted()) singleForwardable = true;
                    if (!messageRecord.isFavorite()) textOnly = false;
                    if (!DimenUtils.isEmpty(messageRecord.getFilePath())) mediaPresent = true;
                    if (messageRecord.getType() == 0) secureText = true;
                    if (!messageRecord.isFailed()) canReact = false;
                    if (!messageRecord.isSent()) singleDeletable = false;
                }

                // Retry appears only when every selected message failed. Reply, info, edit and
                // share are never offered in this branch.
                retry.setVisible(canReact);
                reply.setVisible(false);
                info.setVisible(false);
                edit.setVisible(false);
                share.setVisible(false);
                // For example, three sent, non-deleted messages in a private chat show both
                // favorite and forward. One deleted message among them hides both, and so does one
                // unsent message.
                favorite.setVisible(!singleForwardable && singleDeletable);
                // Copy needs no file paths at all, at least one type-0 message and no deleted
                // message.
                copy.setVisible(!mediaPresent && secureText && !singleForwardable);
                forward.setVisible(!singleForwardable && singleDeletable && presenter.isPrivateChat());
                // A filled heart tinted white means every selected message is already a favorite;
                // otherwise the outline icon shows. An empty set never enters the loop, so
                // canReact and textOnly stay true, and retry and the filled heart can both appear.
                if (favorite.isVisible()) {
                    if (!textOnly) {
                        favorite.setIcon(R.drawable.favorite_empity_white_24dp);
                    } else {
                        favorite.setIcon(R.drawable.ic_heart_24dp2);
                        favorite.getIcon().mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                    }
                }
            }
        }
    }

    @Override
    public void resetInput() {
        inputPanel.reset();
    }

    @Override
    public void openFile(ChatMessage messageRecord, File file) {
        FileOpener.open(this, messageRecord, file);
    }

    /**
     * Shows one story in a MediaStoriesViewer, starting at index 0. The listener sends the
     * viewer's camera, gallery, picker and permission needs back through this activity.
     * storiesViewer stays set until onDismiss, so onActivityResult can offer results to the viewer
     * first.
     */
    @Override
    public void showStory(StoryGroup recipient, Story story) {
        List<StoryRow.Item> stories = new ArrayList<>();
        stories.add(story);

        (storiesViewer = new MediaStoriesViewer(ChatActivity.this, stories, 0, new MediaStoriesViewer.Listener() {

            // Starts the system image capture with an output URI from FileUris and a write grant,
            // and the result returns with code 183. A missing camera app surfaces as
            // ActivityNotFoundException and becomes a toast.
            private void capturePhotoForStory(File file) {
                try {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUris.getUri(file));
                    ChatActivity.this.startActivityForResult(intent, 183);
                } catch (ActivityNotFoundException e) {
                    ChatActivity.this.showToast(R.string.no_app_found_for_that);
                }
            }

            // Opens GalleryPickerActivity in multi-select mode, tagged with the story id.
            // recipient_id wins over chat_id, and neither is added when both are zero or less. The
            // text extra is added only when the message is non-empty.
            private void openGalleryForStory(ChatRecord chat, Story story, String message) {
                Intent intent = new Intent(ChatActivity.this, GalleryPickerActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("extra_allow_multiple", true);
                if (chat.recipientId > 0) bundle.putLong("recipient_id", chat.recipientId);
                else if (chat.chatId > 0) bundle.putLong("chat_id", chat.chatId);
                bundle.putLong("extra_story", story.getId());
                if (!DimenUtils.isEmpty(message)) {
                    bundle.putString(Intent.EXTRA_TEXT, message);
                }
                intent.putExtras(bundle);
                ChatActivity.this.startActivity(intent);
            }

            // API 24 and later pass a content URI from FileUris with read and write grants. API 18
            // to 23 pass a plain file URI. Older versions set no EXTRA_OUTPUT at all. The size
            // limit, 1073741824, is 2^30 bytes (1 GiB), and the result returns with code 182.
            private void captureVideoForStory(File file) {
                Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUris.getUri(file));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                }
                intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 1073741824);
                // If no app can record video, a toast says so.
                if (intent.resolveActivity(ChatActivity.this.getPackageManager()) != null) {
                    ChatActivity.this.startActivityForResult(intent, 182);
                } else ChatActivity.this.showToast(R.string.no_app_found_for_that);
            }

            private void onStoryCameraDenied() {
                Toast.makeText(ChatActivity.this, R.string.ondjoss_needs_camera_permission_to_record_desc, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onOpened() {
                ChatActivity.this.onOverlayOpened();
            }

            // Storage permission comes first. openGalleryForStory runs only from the granted
            // callback.
            @Override
            public void replyWithMedia(ChatRecord chat, String message, Story story) {
                Permissions.PermissionRequest request = Permissions.with(ChatActivity.this);
                request.request(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                request.withPermanentDenialDialog(getString(R.string.requires_the_external_storage_permission_in_order_to_attach_photos_videos_or_audio));
                request.onAllGranted(() -> openGalleryForStory(chat, story, message));
                request.execute();
            }

            // Camera and storage permissions are requested together. The photo capture starts only
            // when both are granted.
            @Override
            public void takePhoto(File out) {
                Permissions.PermissionRequest request = Permissions.with(ChatActivity.this);
                request.request(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                request.withPermanentDenialDialog(getString(R.string.requires_the_external_storage_permission_in_order_to_attach_photos_videos_or_audio));
                request.onAllGranted(() -> capturePhotoForStory(out));
                request.execute();
            }

            // Only a microphone request is made. No granted callback is registered, so nothing
            // runs after a grant.
            @Override
            public void requestMicrophone() {
                Permissions.PermissionRequest request = Permissions.with(ChatActivity.this);
                request.request(Manifest.permission.RECORD_AUDIO);
                request.withPermanentDenialDialog(getString(R.string.requires_the_microphone_permission_in_order_to_send_audio_messages));
                request.execute();
            }

            // The camera permission is requested. A grant starts the video capture, and any denial
            // shows the long camera toast.
            @Override
            public void recordVideo(File out) {
                Permissions.PermissionRequest request = Permissions.with(ChatActivity.this);
                request.request(Manifest.permission.CAMERA);
                request.withPermanentDenialDialog(getString(R.string.denieded_allow_app_camera_access_desc));
                request.onAllGranted(() -> captureVideoForStory(out));
                request.onAnyDenied(() -> onStoryCameraDenied());
                request.execute();
            }

            // recipient_id takes precedence over chat_id, as in the other story pickers. The
            // drawing returns with result code 177.
            @Override
            public void openDraw(ChatRecord chat) {
                Intent    intent = new Intent(ChatActivity.this, DrawActivity.class);
                Bundle bundle = new Bundle();
                if (chat.recipientId>0) bundle.putLong("recipient_id", chat.recipientId);
                else if (chat.chatId>0) bundle.putLong("chat_id", chat.chatId);
                intent.putExtras(bundle);
                ChatActivity.this.startActivityForResult(intent, 177);
            }

            @Override
            public void startCamera(boolean onlyFront, int reqCode, int onlyImage, int maxDuration, int maxTextLength, Runnable runnable) {
                ChatActivity.this.launchCamera(onlyFront, reqCode, onlyImage, maxDuration, maxTextLength, runnable);
            }

            // yes.a receives false when READ_CONTACTS is already held and true when it has just
            // been granted. Nothing is called on a denial.
            @Override
            public void requestContacts(e.a.a.e.b<Boolean> yes) {
                if (Permissions.hasPermission(ChatActivity.this, Manifest.permission.READ_CONTACTS)) {
                    yes.a(false);
                } else {
                    Permissions.PermissionRequest request = Permissions.with(ChatActivity.this);
                    request.request(Manifest.permission.READ_CONTACTS);
                    request.onAllGranted(() -> yes.a(true));
                    request.withPermanentDenialDialog(getString(R.string.contact_permanent_refuse_desc));
                    request.execute();
                }
            }

            // pickFile and pickMedia both open the media picker. They differ only in request code,
            // STORIE_PREV versus KES_PREV, so onActivityResult can tell them apart.
            @Override
            public void pickFile(ChatRecord chat) {
                AttachmentLauncher.launchMediaPicker(ChatActivity.this, STORIE_PREV);
            }

            @Override
            public void pickMedia() {
                AttachmentLauncher.launchMediaPicker(ChatActivity.this, KES_PREV);
            }

            @Override
            public void pickContact(ChatRecord chat) {
                AttachmentLauncher.launchContactPicker(ChatActivity.this, 181, chat);
            }

            @Override
            public void openLocationSource() {
                ChatActivity.this.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }

            @Override
            public void pickLocation() {
                AttachmentLauncher.launchLocationPicker(ChatActivity.this, CHAT_KES_PREV);
            }

            // The runnable runs only when both read and write storage permissions are granted.
            @Override
            public void requestMediaPermission(Runnable runnable) {
                Permissions.PermissionRequest request = Permissions.with(ChatActivity.this);
                request.request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                request.withPermanentDenialDialog(getString(R.string.requires_the_external_storage_permission_in_order_to_attach_photos_videos_or_audio));
                request.onAllGranted(runnable);
                request.execute();
            }

            @Override
            public void onClosed() {
                ChatActivity.this.onOverlayClosed();
            }

            @Override
            public void onMessage(ChatMessage messageRecord){
                presenter.onStoryMessage(messageRecord);
            }

            // Clearing the field stops onActivityResult from offering later results to a viewer
            // that is gone.
            @Override
            public void onDismiss() {
                storiesViewer = null;
            }
        }, null)).present();
    }

    /**
     * notifyMessagesChanged posts this to the list, so the full redraw runs after the work already
     * queued.
     */
    private void refreshMessages() {
        messageAdapter.notifyDataSetChanged();
    }

    @Override
    public ChatRecord getChatRecord() {
        return presenter.getChat();
    }

    @Override
    public List<ChatMessage> getContent() {
        return messageAdapter.getMessages();
    }

    /**
     * updateBadge is handed to DimenUtils.postDelayed with defaultValue as the delay. When it
     * runs, updateBadge ignores the count if the scroll button is not visible.
     */
    @Override
    public void setUnreadBadge(int dataSetSize, int defaultValue) {
        DimenUtils.postDelayed(() -> updateBadge(dataSetSize), defaultValue);
    }

    /**
     * The row is looked up through layoutManager.D when the delayed call runs. If D returns null,
     * the flash is skipped.
     */
    private void flashRow(final int pos) {
        final View view = layoutManager.D(pos);
        if (view != null) {
            WindowUtils.flash(view);
        }
    }

    private boolean onScrollLongClick(View v) {
        return presenter.onScrollButtonLongClick();
    }

    private void onEmojiClick(View v) {
        presenter.onEmojiButtonClick();
    }

    private void onGalleryClick(View v) {
        presenter.onGalleryButtonClick();
    }

    private void onFileClick(View v) {
        presenter.onFileButtonClick();
    }

    private void onLocationClick(View v) {
        presenter.onLocationButtonClick();
    }

    private void onDocumentClick(View v) {
        presenter.onDocumentButtonClick();
    }

    private void onSendSearchClick(View v) {
        presenter.onSendSearchButtonClick();
    }

    private void onScaleClick(View v) {
        presenter.onScaleButtonClick();
    }

    private void onBadgeClick(View v) {
        presenter.onScrollButtonClick();
    }
    
    private void onTitleClick(View v) {
        presenter.onTitleClicked();
    }

    private void onScaleChanged(float factor) {
        presenter.onScale(factor);
    }

    private void onDialogOkClick(DialogInterface dialog, int which) {
        returnToListScreen();
    }

    private void onBackClick(View v) {
        returnToListScreen();
    }

    /**
     * Chooses the list screen from the launch extras with this precedence: archive, then favorite,
     * then groups, else the main list. For example, from_groups and from_favorite both true lead
     * to FavoriteActivity. FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance of that screen in
     * the task and drops what sits above it, and finish runs before startActivity.
     */
    private void returnToListScreen() {
        boolean fromArchive = getIntent().getBooleanExtra("from_archive", false);
        boolean fromGroups = getIntent().getBooleanExtra("from_groups", false);
        boolean fromFavorite = getIntent().getBooleanExtra("from_favorite", false);
        Class   target      = fromArchive ? ArchiveActivity.class : (fromFavorite ? FavoriteActivity.class : (fromGroups ? GroupsActivity.class : MainActivity.class));

        Intent listIntent = new Intent(this, target);
        listIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        finish();

        startActivity(listIntent);
    }

    private boolean onCallItemClick(MenuItem menuItem) {
        presenter.onCallSelected();
        return true;
    }

    private boolean onDetailsItemClick(MenuItem menuItem) {
        presenter.onDetailsSelected();
        return true;
    }

    /**
     * chat_id takes precedence over recipient_id here, and from_chat is added only for a greeting.
     * CLEAR_TOP together with SINGLE_TOP brings back an existing detail screen instead of stacking
     * another.
     */
    @Override
    public void openChatDetails(ChatRecord chat, boolean isGreeting) {
        Intent intent = intentFor(ChatDetailActivity.class);
        Bundle bundle = new Bundle();
        if (isGreeting) {
            bundle.putBoolean("from_chat", true);
        }
        if (chat.chatId > 0) {
            bundle.putLong("chat_id", chat.chatId);
        } else if(chat.recipientId > 0) {
            bundle.putLong("recipient_id", chat.recipientId);
        }
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * As in openChatDetails, chat_id wins over recipient_id. A record with neither above zero
     * opens the screen with empty extras.
     */
    @Override
    public void openChatFiles(ChatRecord chat) {
        Intent intent = intentFor(ChatFilesActivity.class);
        Bundle extras = new Bundle();
        if (chat.chatId > 0){
            extras.putLong("chat_id", chat.chatId);
        } else if(chat.recipientId > 0) {
            extras.putLong("recipient_id", chat.recipientId);
        }
        intent.putExtras(extras);
        startActivity(intent);
    }
    
    private boolean onSharedFilesItemClick(MenuItem menuItem) {
        presenter.onSharedFilesSelected();
        return true;
    }

    private boolean onShareContactItemClick(MenuItem menuItem) {
        presenter.onShareContactSelected();
        return true;
    }

    private boolean onAddToHomeItemClick(MenuItem menuItem) {
        presenter.onAddToHomeSelected();
        return true;
    }

    private boolean onImportantItemClick(MenuItem menuItem) {
        presenter.onImportantMessagesSelected();
        return true;
    }

    /**
     * One object serves the compose field as text watcher, key listener, click listener and an
     * empty focus listener. beforeTextChanged stores previousLength, and afterTextChanged uses it
     * to find the moments the field becomes empty or non-empty.
     */
    private class InputWatcher extends TextWatcherAdapter implements View.OnKeyListener, View.OnClickListener, View.OnFocusChangeListener {
        boolean ctrlPressed;
        int previousLength;
        /**
         * A single Runnable instance lets removeCallbacks cancel a pending button update before
         * the next one is posted.
         */
        final Runnable updateButtonsRunnable = ChatActivity.this::updateInputButtons;

        @Override
        public void afterTextChanged(Editable s) {
            // Only edits that leave the field empty, or that start from empty, can switch between
            // media and send buttons, so the refresh is limited to those cases and delayed 50 ms.
            // For example, typing the first letter (length 0 to 1) schedules it, while going from
            // "hi" to "h" does not.
            if (inputPanel.composeText.getTextTrimmed().length() == 0 || previousLength == 0) {
                inputPanel.composeText.removeCallbacks(updateButtonsRunnable);
                inputPanel.composeText.postDelayed(updateButtonsRunnable, 50);
            }

            // Growth of the trimmed text counts as typing. Deletions and same-length replacements
            // do not notify the presenter.
            if (inputPanel.composeText.getTextTrimmed().length() > previousLength) {
                presenter.onTyping();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            previousLength = inputPanel.composeText.getTextTrimmed().length();
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
        }

        /**
         * Enter on key-down sends when a Ctrl key is held or the enter-sends setting is on. Ctrl
         * events are consumed and only set ctrlPressed: true on down, false on up. Every other
         * key, including Enter on key-up, returns false and reaches the field.
         */
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event){
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER && (ctrlPressed || DataManager.getInstance().isEnterSendsEnabled())) {
                presenter.sendMessage(inputPanel.composeText.getTextTrimmed());
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_CTRL_LEFT || keyCode == KeyEvent.KEYCODE_CTRL_RIGHT) {
                ctrlPressed = event.getAction() == KeyEvent.ACTION_DOWN;
                return true;
            }
            return false;
        }

        /**
         * A tap on the compose field closes the smiley popup if it is showing. Otherwise the tap
         * opens the keyboard.
         */
        @Override
        public void onClick(View v) {
            if (smileyPopup.isShowing()) {
                smileyPopup.hide();
            } else {
                showKeyboard(inputPanel.composeText);
            }
        }
    }

    private class SendClickListener implements View.OnClickListener, TextView.OnEditorActionListener {
        @Override
        @SuppressLint("StaticFieldLeak")
        public void onClick(View v) {
            presenter.sendMessage(inputPanel.composeText.getTextTrimmed());
        }

        /**
         * IME_ACTION_SEND always sends. IME_NULL, the action a hardware Enter key produces, sends
         * only when the enter-sends setting is on and the event is a key-down. event is read only
         * after both earlier checks pass.
         */
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEND || (actionId == EditorInfo.IME_NULL && DataManager.getInstance().isEnterSendsEnabled() && event.getAction() == KeyEvent.ACTION_DOWN)) {
                presenter.sendMessage(inputPanel.composeText.getTextTrimmed());
                return true;
            }
            return false;
        }
    }

    /**
     * Tracks two states of the reversed list, scrolled-up and at-bottom, and acts only when they
     * change. The scroll-to-bottom button fades in on leaving the lower area. It fades out on
     * reaching the very bottom, and the badge is then hidden and reset to 0. The listener also
     * drives the floating date header.
     */
    private class ScrollListener extends RecyclerView.OnScrollListener {
        private final Animation fadeIn;
        private final Animation fadeOut;
        private final DateHeaderAnimator dateHeaderAnimator;
        /**
         * The listener starts in the at-bottom state, so a first onScrolled at the bottom does not
         * run a fade-out.
         */
        private boolean     wasAtBottom = true;
        private boolean     wasScrolledUp = false;
        /**
         * This holds the last position the date header was bound for. The initial -1 forces the
         * first bind.
         */
        private long        lastPosition = -1;

        ScrollListener(final Context context) {
            fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_scale_in);
            fadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_scale_out);
            fadeIn.setDuration(100);
            fadeOut.setDuration(50);
            this.dateHeaderAnimator = new DateHeaderAnimator(dateHeader, context);
        }

        /**
         * Uses the value V1 returns. Only values above 1 count as scrolled up, so 0 and 1 never
         * show the button through this test.
         */
        private boolean isScrolledUp() {
            int firstVisiblePosition = layoutManager.V1();
            return firstVisiblePosition > 1;
        }

        /**
         * An empty list counts as at the bottom. Otherwise a2 must return 0 and child 0 must end
         * within the list's height. The reverse layout set up in setupRecycler places adapter
         * position 0 at the bottom.
         */
        private boolean isAtBottom() {
            final int childCount = messageList.getChildCount();
            if (childCount == 0) return true;
            final View bottomView = messageList.getChildAt(0);
            return layoutManager.a2() == 0 && bottomView.getBottom() <= messageList.getHeight();
        }

        /**
         * The header appears only when a drag starts and the list can still scroll toward its top
         * edge. Going idle schedules the header's hide.
         */
        @Override
        public void onScrollStateChanged(RecyclerView view, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING && view.canScrollVertically(-1)) {
                dateHeaderAnimator.show();
            } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                dateHeaderAnimator.scheduleHide();
            }
        }

        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            super.onScrolled(view, dx, dy);
            messageAdapter.onListScrolled();

            final boolean dateAt = isScrolledUp();
            // At-bottom is tested only when the list is not scrolled up, so the two flags are
            // never true together.
            final boolean scrollTo = !dateAt && isAtBottom();
            final int firstVisiblePosition = layoutManager.d2();
            if (scrollTo && !wasAtBottom) {
                LogUtils.fadeOut(scrollToBottomButton, fadeOut, View.INVISIBLE);
                badgeView.setVisibility(View.GONE);
                badgeView.setText(String.valueOf(0));
            }

            if (dateAt && !wasScrolledUp) {
                LogUtils.fadeIn(scrollToBottomButton, fadeIn);
            }

            // The header is rebound only when d2 returns a new value, not on every pixel of
            // movement.
            if (firstVisiblePosition != lastPosition) {
                messageAdapter.bindDateHeader(dateHeader, firstVisiblePosition);
                lastPosition = firstVisiblePosition;
            }

            // Both flags are stored last, so the comparisons above fire once per transition
            // instead of on every scroll event.
            wasAtBottom = scrollTo;
            wasScrolledUp = dateAt;
        }
    }

    private class AttachClickListener implements View.OnClickListener {

        private AttachClickListener() {
        }

        /**
         * Focus leaves the compose field before inputAwareLayout shows the drawer in the input
         * area.
         */
        private void openQuickCamera() {
            inputPanel.composeText.clearFocus();
            inputAwareLayout.showInput(inputPanel.composeText, quickAttachmentDrawer);
        }

        private void onDrawerCameraDenied() {
            // The duration argument 1 is the value of Toast.LENGTH_LONG.
            Toast.makeText(ChatActivity.this, R.string.ondjoss_needs_camera_permission_to_record_desc, 1).show();
        }

        /**
         * There are three cases. A file-sending restriction shows a toast and opens nothing. A
         * closed drawer first needs the camera permission, with a toast on denial. An open drawer
         * is handed to hideAttachedInput(false).
         */
        @Override
        public void onClick(View v) {
            if(presenter.isFileSendingRestricted()) {
                showToast(R.string.the_admins_of_this_group_have_restricted_you_from_sending_files_here);
            } else if (!quickAttachmentDrawer.isShowing()) {
                Permissions.PermissionRequest request = Permissions.with(ChatActivity.this);
                request.request(Manifest.permission.CAMERA);
                request.withPermanentDenialDialog(getString(R.string.denieded_allow_app_camera_access_desc));
                request.onAllGranted(this::openQuickCamera);
                request.onAnyDenied(this::onDrawerCameraDenied);
                request.execute();
            } else {
                inputAwareLayout.hideAttachedInput(false);
            }
        }
    }

    /**
     * Delays hiding the date header. scheduleHide sets pendingHide and posts hide for 400 ms
     * later. A show in between only clears the flag, so the late hide does nothing and the header
     * stays without replaying its slide-in. For example: idle at 0 ms, drag again at 200 ms, and
     * the hide at 400 ms finds the flag false and returns.
     */
    private static class DateHeaderAnimator {
        private MessageHeaderDateView dateView;
        private final Animation  slideIn;
        private final Animation  slideOut;
        private boolean          pendingHide = false;

        DateHeaderAnimator(MessageHeaderDateView dateHeader, Context context) {
            dateView  = dateHeader;
            slideIn = AnimationUtils.loadAnimation(context, R.anim.slide_from_top);
            slideOut = AnimationUtils.loadAnimation(context, R.anim.slide_to_top);
            slideIn.setDuration(100);
            slideOut.setDuration(100);
        }

        /**
         * Acts only while pendingHide is still set. Several hides posted by repeated idle states
         * produce a single fade-out, because the first one to run clears the flag.
         */
        private void hide() {
            if (pendingHide) {
                pendingHide = false;
                LogUtils.fadeOut(dateView, slideOut, View.GONE);
            }
        }

        void scheduleHide() {
            pendingHide = true;
            dateView.postDelayed(() -> hide(), 400);
        }

        /**
         * With a hide pending, the header is still on screen, so only the flag is cleared.
         * Otherwise the header slides in.
         */
        void show() {
            if (pendingHide) {
                pendingHide = false;
            } else {
                LogUtils.fadeIn(dateView, slideIn);
            }
        }
    }

    /**
     * Media actions show while recording or while the trimmed text is empty; send actions show
     * otherwise. If getText() returns null, the else branch runs and the send actions appear.
     */
    private void updateInputButtons() {
        if (inputPanel.isRecording()) {
            inputPanel.mediaActions.show();
            inputPanel.sendActions.hide();
        } else if (inputPanel.composeText.getText()!=null && inputPanel.composeText.getTextTrimmed().length() == 0) {
            inputPanel.mediaActions.show();
            inputPanel.sendActions.hide();
        } else {
            inputPanel.sendActions.show();
            inputPanel.mediaActions.hide();
        }
    }

    @Override
    public void openContactInfo(ChatMessage rec) {
        Intent intent = intentFor(ContactInfoActivity.class);
        intent.putExtra(Intent.EXTRA_TEXT, rec.getText());
        startActivity(intent);
    }
    
    /**
     * Builds a geo URI that uses the point both as position and as query. For example, latitude
     * 48.85 and longitude 2.35 give geo:48.85,2.35?q=48.85,2.35. Any exception from startActivity,
     * not only a missing maps app, is logged and turned into a toast.
     */
    @Override
    public void openLocation(ChatMessage msg) {
        final String longitude = String.valueOf(msg.getLongitude());
        final String latitude  = String.valueOf(msg.getLatitude());
        final Uri    mapsUri   = Uri.parse("geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude);
        final Intent mapsIntent = new Intent(Intent.ACTION_VIEW, mapsUri);
        try {
            startActivity(mapsIntent);
        } catch (Exception e) {
            FastLog.d(e);
            showToast(R.string.no_app_found_for_that);
        }
    }

    /**
     * Runs from onCreate and again from onNewIntent, each time after presenter has been replaced.
     * It returns early on a destroyed activity and throws AssertionError when there is no support
     * action bar. It then installs a new ChatToolbar. setupToolbar must run before setupRecycler,
     * because setupToolbar looks up messageList and the other views used below. presenter.start()
     * is the last step, after every listener is in place.
     */
    protected void initPresenterViews() {
        if (isActivityDestroyed()) return;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) throw new AssertionError();
        actionBar.s(new ColorDrawable(ThemeColors.getColor(ThemeColors.actionBar)));
        actionBar.v(false);
        toolbar = new ChatToolbar(this);
        actionBar.t(toolbar);
        actionBar.w(true);
        actionBar.x(false);

        setupToolbar();
        setupRecycler();

        // The keyboard listener is added only once per activity instance. The background is
        // reapplied on every setup.
        if (!listenersAdded) inputAwareLayout.addOnKeyboardShownListener(this);
        inputAwareLayout.setCustomBackground(ThemeColors.getChatBackground(this));

        inputPanel.setListener(this);
        inputPanel.setMediaListener(this);

        // Listeners installed through set-style methods replace the previous ones on each setup.
        // Only the add-style text watcher needs the listenersAdded guard.
        final SendClickListener        sendListener = new SendClickListener();
        final InputWatcher inputWatcher = new InputWatcher();
        inputPanel.sendButton.setOnClickListener(sendListener);
        inputPanel.sendButton.setEnabled(true);

        inputPanel.composeText.setOnKeyListener(inputWatcher);
        if (!listenersAdded) inputPanel.composeText.addTextChangedListener(inputWatcher);
        inputPanel.composeText.setOnEditorActionListener(sendListener);
        inputPanel.composeText.setOnClickListener(inputWatcher);
        inputPanel.composeText.setOnFocusChangeListener(inputWatcher);
        inputPanel.emojiButton.setOnClickListener(this::onEmojiClick);
        inputPanel.galleryButton.setOnClickListener(this::onGalleryClick);
        inputPanel.fileButton.setOnClickListener(this::onFileClick);
        inputPanel.locationButton.setOnClickListener(this::onLocationClick);
        inputPanel.documentButton.setOnClickListener(this::onDocumentClick);
        inputPanel.sendSearchButton.setOnClickListener(this::onSendSearchClick);
        inputPanel.scaleButton.setOnClickListener(this::onScaleClick);

        // Without a usable camera, the camera button is hidden and disabled, and the drawer never
        // receives this activity as its listener.
        if (CameraUtils.isCameraAvailable(this)) {
            quickAttachmentDrawer.setListener(this);
            inputPanel.cameraButton.setOnClickListener(new AttachClickListener());

        } else {
            inputPanel.cameraButton.setVisibility(View.GONE);
            inputPanel.cameraButton.setEnabled(false);
        }


        // These registrations must mirror the removals in removeObservers. An event added here but
        // not removed there keeps the activity registered after it finishes.
        if (!listenersAdded) {
        EventBus.getInstance().addObserver(this, EventBus.messagesLoaded);
        EventBus.getInstance().addObserver(this, EventBus.messageReceived);
        EventBus.getInstance().addObserver(this, EventBus.messageSent);
        EventBus.getInstance().addObserver(this, EventBus.messageDeleted);
        EventBus.getInstance().addObserver(this, EventBus.messageEdited);
        EventBus.getInstance().addObserver(this, EventBus.messageStatusChanged);
        EventBus.getInstance().addObserver(this, EventBus.reactionsChanged);
        EventBus.getInstance().addObserver(this, EventBus.typingChanged);
        EventBus.getInstance().addObserver(this, EventBus.userStatusChanged);
        EventBus.getInstance().addObserver(this, EventBus.chatUpdated);
        EventBus.getInstance().addObserver(this, EventBus.chatRemoved);
        EventBus.getInstance().addObserver(this, EventBus.membersChanged);
        EventBus.getInstance().addObserver(this, EventBus.mediaDownloaded);
        EventBus.getInstance().addObserver(this, EventBus.uploadProgressChanged);
        EventBus.getInstance().addObserver(this, EventBus.audioStateChanged);
        EventBus.getInstance().addObserver(this, EventBus.contactsChanged);
        EventBus.getInstance().addObserver(this, EventBus.favoritesChanged);
        EventBus.getInstance().addObserver(this, EventBus.connectionChanged);
        EventBus.getInstance().addObserver(this, EventBus.themeChanged);
        EventBus.getInstance().addObserver(this, EventBus.storiesChanged);
        EventBus.getInstance().addObserver(this, EventBus.callStateChanged);
        EventBus.getInstance().addObserver(this, EventBus.pinnedChanged);
        listenersAdded = true;
        }

        scrollToBottomButton.setOnClickListener(this::onBadgeClick);
        scrollToBottomButton.setOnLongClickListener(this::onScrollLongClick);

        // System bar colors depend on presenter.isLightTheme(), so they are applied again for the
        // new presenter before it starts.
        updateSystemBars();
        presenter.start();
    }

    /**
     * Besides wiring the toolbar, this looks up every view from the layout and creates the
     * SmileyPopup bound to the compose field. presenter must already exist, because the theme
     * choices read presenter.isLightTheme().
     */
    private void setupToolbar() {
        toolbar.setOnBackClickListener(this::onBackClick);
        toolbar.setOnClickListener(this::onTitleClick);

        // The parent is adjusted, and given a popup theme matching the light or dark theme, only
        // when the ChatToolbar sits inside an appcompat Toolbar.
        if (toolbar.getParent() instanceof androidx.appcompat.widget.Toolbar) {
            final androidx.appcompat.widget.Toolbar parent = (androidx.appcompat.widget.Toolbar) toolbar.getParent();
            parent.G(0,0);
            parent.setPopupTheme(presenter.isLightTheme() ? R.style.ThemeOverlay_AppCompat_Light : R.style.ThemeOverlay_AppCompat_Dark);

        }

        inputAwareLayout  = findViewById(R.id.layout_container);
        inputPanel        = findViewById(R.id.bottom_panel);
        // The search bar is a ViewStub wrapped in a ViewStubHolder. It is obtained on demand
        // through ensureSearchView and searchStub.get().
        searchStub        = new ViewStubHolder<>((ViewStub) findViewById(R.id.bottom_search_layout_stub));
        quickAttachmentDrawer = findViewById(R.id.quick_attachment_drawer);
        messageList       = findViewById(R.id.list);
        dateHeader        = findViewById(R.id.scroll_date_header);
        scrollToBottomButton = findViewById(R.id.scroll_to_bottom_button);
        badgeView         = findViewById(R.id.badge_tv);

        // The dark theme swaps the scroll button's background and tints a mutated copy of the
        // badge background, so the shared drawable keeps its colors.
        if (!presenter.isLightTheme()) {
            scrollToBottomButton.setBackgroundResource(R.drawable.fast_scroll_btn_dark_background);
            badgeView.getBackground().mutate().setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.badgeBackground), PorterDuff.Mode.SRC_IN));
        }

        // The popup is built on inputAwareLayout and the compose field, and the same instance is
        // kept in smileyPopup for InputWatcher and showSmileyPopup.
        SmileyPopup setup = smileyPopup = new SmileyPopup(inputAwareLayout, this, inputPanel.composeText);

        inputPanel.setSmileyPopup(setup);
    }

    /**
     * Acts only while the scroll-to-bottom button is visible. A count of 0 or less hides the
     * badge, and a positive count shows it as text.
     */
    private void updateBadge(int newMessageCount) {
        if (scrollToBottomButton.getVisibility() != View.VISIBLE) return;
        if (newMessageCount > 0) {
            badgeView.setVisibility(View.VISIBLE);
            badgeView.setText(String.valueOf(newMessageCount));
        } else
            badgeView.setVisibility(View.GONE);
    }

    /**
     * On Lollipop and later, the status bar gets the theme color, and the dark theme also paints
     * the navigation bar opaque black (0xFF000000). From Marshmallow on, the light-status-bar flag
     * follows the theme. Below Lollipop nothing changes.
     */
    private void updateSystemBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeColors.getColor(ThemeColors.statusBar));
        if (!presenter.isLightTheme()) {
            getWindow().setNavigationBarColor(0xFF000000);
        }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (presenter.isLightTheme())
                    WindowUtils.setLightStatusBar(this);
                else WindowUtils.clearLightStatusBar(this);
            }
        }
    }

    /**
     * The recorder is released and the record button is disabled and drawn at half opacity.
     */
    @Override
    public void disableRecording() {
        inputPanel.releaseRecorder(false);
        inputPanel.recordButton.setEnabled(false);
        inputPanel.recordButton.setAlpha(0.5F);
    }

    /**
     * A visible typing indicator is cleared first through showTyping(false, -1, contact). With
     * fail true, the waiting dialog is created on first use and given the timeout, and one timer
     * is armed: removeCallbacks followed by postDelayed restarts it, so only the last call counts.
     * For example, calls at 0 ms and 3000 ms with timeOId 5000 fire showPendingRunnable once, at
     * 8000 ms. With fail false, the timer is cancelled and the dialog stopped.
     */
    @Override
    public void showRecording(boolean fail, long timeOId, ChatUser contact) {
        if (toolbar.isTypingShown()) {
            showTyping(false, -1, contact);
        }
        toolbar.setRecording(fail, contact);
        if (fail) {
            if (waitingDialog == null) {
                waitingDialog = new WaitingDialog(this);
            }
            waitingDialog.setWaiting((int) timeOId);
            AppShell.handler.removeCallbacks(showPendingRunnable);
            AppShell.handler.postDelayed(showPendingRunnable, timeOId);
        } else {
            AppShell.handler.removeCallbacks(showPendingRunnable);
            if (waitingDialog != null) {
                waitingDialog.stopWaiting();
            }
        }
    }

    /**
     * Uses the same single-timer pattern as showRecording, but with hidePendingRunnable. Repeated
     * calls with fail true push the timeout further out.
     */
    @Override
    public void showTyping(boolean fail, long timeOId, ChatUser contact) {
        toolbar.setTyping(fail, contact);
        if (fail) {
            if (waitingDialog == null) {
                waitingDialog = new WaitingDialog(this);
            }
            waitingDialog.setWaiting((int) timeOId);
            AppShell.handler.removeCallbacks(hidePendingRunnable);
            AppShell.handler.postDelayed(hidePendingRunnable, timeOId);
        } else {
            AppShell.handler.removeCallbacks(hidePendingRunnable);
            if (waitingDialog != null) {
                waitingDialog.stopWaiting();
            }
        }
    }

    @Override
    public boolean isDrawerShowing() {
        return quickAttachmentDrawer.isShowing();
    }

    /**
     * hidePendingRunnable points here and showPendingRunnable points at refreshAdapterOnShow. Each
     * only reports its timeout to presenter.
     */
    private void refreshAdapterOnHide() {
        presenter.onTypingTimeout();
    }

    private void refreshAdapterOnShow() {
        presenter.onRecordingTimeout();
    }

    /**
     * Turns a coordinate into an offset: measured height minus d minus the bottom padding. For
     * example, height 1800, d 1500 and padding 60 give 240, which is passed to C2 together with
     * the position.
     */
    @Override
    public void scrollToPositionWithOffset(int msgId, int d) {
        int offset = messageList.getMeasuredHeight() - d - messageList.getPaddingBottom();
        layoutManager.C2(msgId, offset);
    }

    /**
     * recipient_id wins over chat_id here, the reverse of openChatDetails. The drawing returns
     * with result code 6.
     */
    @Override
    public void openDrawing(ChatRecord receivedId) {
        Intent intent = new Intent(this, DrawActivity.class);
        Bundle extras = new Bundle();
        if (receivedId.recipientId>0) extras.putLong("recipient_id", receivedId.recipientId);
        else if (receivedId.chatId>0) extras.putLong("chat_id", receivedId.chatId);
        intent.putExtras(extras);
        startActivityForResult(intent, 6);
    }

    @Override
    public void requestStoragePermission(Runnable runnable) {
        Permissions.PermissionRequest request = Permissions.with(ChatActivity.this);
        request.request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        request.withPermanentDenialDialog(getString(R.string.requires_the_external_storage_permission_in_order_to_attach_photos_videos_or_audio));
        request.onAllGranted(runnable);
        request.execute();
    }

    /**
     * Unlike requestStoragePermission, the runnable is registered through onAnyResult instead of
     * onAllGranted, and no permanent-denial dialog is set.
     */
    @Override
    public void requestStorageReadPermission(Runnable runnable) {
        Permissions.PermissionRequest request = Permissions.with(ChatActivity.this);
        request.request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        request.onAnyResult(runnable);
        request.execute();
    }

    /**
     * Request codes 1 (media), 2 (files), 3 (video), 4 (location), 5 (contacts), 6 (drawing) and 7
     * (forward) all come back through onActivityResult. There they reach
     * presenter.handleActivityResult unless a stories viewer claims them.
     */
    @Override
    public void openMediaPicker() {
        AttachmentLauncher.launchMediaPicker(ChatActivity.this, 1);
    }

    @Override
    public void openContactPicker(ChatRecord chat) {
        AttachmentLauncher.launchContactPicker(ChatActivity.this, 5, chat);
    }

    @Override
    public void openFilePicker(ChatRecord chat) {
        AttachmentLauncher.launchFilePicker(this, 2, chat);
    }

    @Override
    public void closeAttachmentPanel() {
        inputPanel.closePanel();
    }

    /**
     * After the toast, the drawer is hidden and the media actions are disabled.
     */
    @Override
    public void onCameraUnavailable() {
        Toast.makeText(this, R.string.quick_camera_unavailable, Toast.LENGTH_SHORT).show();
        quickAttachmentDrawer.hide(false);
        inputPanel.mediaActions.disable();
    }

    @Override
    public void onMediaButtonClick() {
        presenter.handleMediaButton();
    }

    @Override
    public void openCamera() {
        CameraHelper.launch(this);
    }

    @Override
    public void openCameraForSharing(List list, String query, List users) {
        CameraHelper.openForSharing(this, list, query, users);
    }

    @Override
    public void onAudioCaptured(Uri audioUri, String type) {
        presenter.sendCapturedAudio(audioUri, type);
    }

    /**
     * Storage permission comes first. openGalleryPicker runs only from the granted callback.
     */
    @Override
    public void openGallery(ChatRecord groupRecord, String message) {
        Permissions.PermissionRequest request = Permissions.with(ChatActivity.this);
        request.request(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        request.withPermanentDenialDialog(getString(R.string.requires_the_external_storage_permission_in_order_to_attach_photos_videos_or_audio));
        request.onAllGranted(() -> openGalleryPicker(groupRecord, message));
        request.execute();
    }

    /**
     * The title is built from the toolbar's current title. extra_quoted_uid is always stored, null
     * included. The compose text is passed only when its trimmed form is non-empty, and
     * recipient_id wins over chat_id.
     */
    private void openGalleryPicker(ChatRecord groupRecord, String message) {
        Intent returnHome = new Intent(ChatActivity.this, GalleryPickerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(Intent.EXTRA_TITLE, getString(R.string.send_to__, toolbar.getTitle()));
        bundle.putBoolean("extra_allow_multiple", true);
        if (groupRecord.recipientId>0) bundle.putLong("recipient_id", groupRecord.recipientId);
        else if (groupRecord.chatId>0) bundle.putLong("chat_id", groupRecord.chatId);
        bundle.putString("extra_quoted_uid", message);
        if (!DimenUtils.isEmpty(inputPanel.composeText.getTextTrimmed())) {
            bundle.putString(Intent.EXTRA_TEXT, inputPanel.composeText.getTextTrimmed().toString());
        }
        returnHome.putExtras(bundle);
        startActivity(returnHome);
    }

    @Override
    public void captureVideo(File file) {
        Permissions.PermissionRequest request = Permissions.with(this);
        request.request(Manifest.permission.CAMERA);
        request.withPermanentDenialDialog(getString(R.string.denieded_allow_app_camera_access_desc));
        // A grant starts the capture; any denial shows the long camera-permission toast.
        request.onAllGranted(() -> startVideoCapture(file));
        request.onAnyDenied(() -> onCameraPermissionDenied());
        request.execute();
    }

    /**
     * API 24 and later pass a content URI with read and write grants, API 18 to 23 a plain file
     * URI, and older versions no output extra. resolveActivity is checked before starting, so a
     * missing recorder app becomes a toast instead of an exception. The cap is 2^30 bytes, and the
     * result returns with code 3.
     */
    private void startVideoCapture(File file) {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUris.getUri(file));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        }
        intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 1073741824);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, 3);
        } else showToast(R.string.no_app_found_for_that);
    }

    private void onCameraPermissionDenied() {
        Toast.makeText(this, R.string.ondjoss_needs_camera_permission_to_record_desc, Toast.LENGTH_LONG).show();
    }

    /**
     * API 24 and later share a content URI from FileUris with a read grant, and older versions a
     * file URI. If FileUris.getUri throws, the file URI is used instead. Text is attached only
     * when non-empty, and a missing target app is logged and turned into a toast.
     */
    @Override
    public void shareFile(File file, String string, String mimeType) {
        Intent shareIntent  = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(mimeType);
        Uri fileUri;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fileUri = FileUris.getUri(file);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                fileUri = Uri.fromFile(file);
            }
        } catch (Exception e) {
            fileUri = Uri.fromFile(file);
        }
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        if (!DimenUtils.isEmpty(string)) shareIntent.putExtra(Intent.EXTRA_TEXT, string);
        try {
            startActivity(Intent.createChooser(shareIntent, getString(R.string.action_share)));
        } catch (ActivityNotFoundException ex) {
            FastLog.d(ex);
            showToast(R.string.no_app_found_for_that);
        }
    }

    @Override
    public void refreshItemAndNext(final int groupRecord) {
        messageAdapter.m(groupRecord);
        messageAdapter.l(groupRecord + 1);
    }

    @Override
    public void onMessagesReplaced(final int id, final int type) {
        final RecyclerView.Adapter adapter = messageAdapter;
        if (adapter != null) {
            adapter.q(0, id);
            messageAdapter.p(0, type);
        }
    }

    /**
     * An expanded search action is collapsed first. That runs onMenuItemActionCollapse, which
     * makes the input panel visible again before the reply preview is set and the keyboard opened.
     */
    @Override
    public void replyTo(ChatMessage messageRecord, Contact contact) {
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        inputPanel.setReplyTo(messageRecord, contact);
        inputPanel.composeText.requestFocus();
        showKeyboard(inputPanel.composeText);
    }

    @Override
    public void openLocationPicker() {
        AttachmentLauncher.launchLocationPicker(ChatActivity.this, 4);
    }

    @Override
    public void onAudioAction(ChatMessage messageRecord, AudioDraft mediaUrl) {
        presenter.handleAudioAction(messageRecord, mediaUrl);
    }

    @Override
    public void openFavorites(long chatId) {
        Intent intent = intentFor(FavoriteActivity.class);
        intent.putExtra("favorite_activity.extra_chat_id", chatId);
        startActivity(intent);
    }

    /**
     * The subtitle starts with the plural member count. " • N online" is appended only when more
     * than one member is online. For example, five members with three online get the suffix " • 3
     * online", while one online adds nothing.
     */
    @Override
    public void setMembers(List<ChatUser> contacts, int onlineCount) {
        int groupsSize = contacts.size();
        String subtitle = getResources().getQuantityString(R.plurals.__member_s, groupsSize, groupsSize);
        if (onlineCount > 1) {
            subtitle += " \u2022 " + onlineCount + " " + getString(R.string.online);
        }
        toolbar.setSubtitle(subtitle);
    }

    /**
     * Only one such dialog exists at a time: while the previous one is showing, the call returns.
     * A null contact selects the generic description; otherwise the contact's name is formatted
     * into the second text.
     */
    @Override
    public void showFileNotFound(Contact contact) {
        if ((alertDialog != null) && alertDialog.isShowing()) {
            return;
        }

        AlertDialog.Builder alertDialogBuilder = DialogBuilder.create(this);
        alertDialogBuilder.z(R.string.file_not_found);
        alertDialogBuilder.r((contact == null) ? getString(R.string.file_not_found_download_desc) : getString(R.string.file_not_found_download_desc2, contact.getName()));
        alertDialogBuilder.w("OK", null);
        alertDialogBuilder.k(true);
        alertDialog = alertDialogBuilder.D();
    }

    @Override
    public boolean canRecordAudio() {
        return presenter.isRecordingAllowed();
    }

    /**
     * FULL_EXPANDED switches the window to fullscreen; every other state clears that flag. The
     * presenter receives the state's numeric value in every case, and COLLAPSED also passes true
     * to hideAttachedInput.
     */
    @Override
    public void onDrawerStateChanged(QuickAttachmentDrawer.DrawerState state) {
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar == null) throw new AssertionError();

        if (state == QuickAttachmentDrawer.DrawerState.FULL_EXPANDED) {
            supportActionBar.l();
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            supportActionBar.C();
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        presenter.setDrawerState(state.getValue());

        if(state == QuickAttachmentDrawer.DrawerState.COLLAPSED) {
            inputAwareLayout.hideAttachedInput(true);
        }
    }

    @Override
    public void clearActivatedRows() {
        for (int i = 0; i < messageList.getChildCount(); i++) {
            messageList.getChildAt(i).setActivated(false);
        }
    }

    /**
     * On API 17 and later a destroyed activity skips the update. Earlier versions lack
     * isDestroyed, so they always set the caption.
     */
    @Override
    public void setDrawerCaption(String message) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) return;
        quickAttachmentDrawer.setCaption(message);
    }

    /**
     * The search bar is obtained first. The search field is then disabled for as long as loading
     * is on.
     */
    @Override
    public void setSearchLoading(boolean val) {
        ensureSearchView();
        searchStub.get().setLoading(val);
        if (searchEditText != null) searchEditText.setEnabled(!val);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each result goes to the base class and then to Permissions.onRequestPermissionsResult.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Permissions.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void showMessageInfo(ChatRecord recipient, ChatMessage msg) {
        MessageInfoDialog.newInstance(recipient.getDialogId(), msg).aa(M9(), "MIF");
    }

    /**
     * Reads every launch extra, builds the presenter, then calls initPresenterViews, which depends
     * on it. Missing chat_id and recipient_id default to 0 and start_msg_time to -1. The share
     * flags default to copy true and video false.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        fa(9);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_conversation);

        final String shareText  = getIntent().getStringExtra("compose_text_data");
        final String mediaPath  = getIntent().getStringExtra("share_media_path");
        final String dataType  = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        final boolean shouldCopy = getIntent().getBooleanExtra("share_media_should_copy", true);
        final boolean isVideo    = getIntent().getBooleanExtra("share_media_is_video", false);
        final long    chatId    = getIntent().getLongExtra("chat_id", 0);
        final long    recipientId    = getIntent().getLongExtra("recipient_id", 0);
        final String pinned    = getIntent().getStringExtra("start_msg_uid");
        final long   pinnedTime    = getIntent().getLongExtra("start_msg_time", -1);
        presenter = new ChatPresenter<>(this, shareText, mediaPath, dataType, shouldCopy, isVideo, chatId, pinned, pinnedTime, recipientId);
        initPresenterViews();
        // The query listener is built here but attached only while search is expanded. Its m
        // method sends each query to presenter.search and returns true; i returns false.
        searchQueryListener =
            new SearchView.OnQueryTextListener() {
                @Override
                public boolean i(String query) {
                    return false;
                }

                @Override
                public boolean m(String query) {
                    presenter.search(query);
                    return true;
                }
            };
    }

    /**
     * The delegate is attached only while isInflated() is still false, which is the first time
     * get() is used. Each delegate callback forwards to the matching presenter method.
     */
    private void ensureSearchView() {
        if (!searchStub.isInflated()) {
            searchStub.get().setDelegate(new ConversationSearchNav.Delegate() {
                @Override
                public void onDateSelected(long start) {
                    presenter.onSearchDateSelected(start);
                }

                @Override
                public void onResultSelected(SearchResult searchResult) {
                    presenter.onSearchResultSelected(searchResult);
                }

                @Override
                public void onNavigate(int navigateTo, SearchResult searchResult) {
                    presenter.onSearchNavigate(navigateTo, searchResult);
                }

                @Override
                public void onCalendarClick() {
                    presenter.onSearchCalendarRequested();
                }
            });
        }
    }

    /**
     * R.id.search_src_text is the text field inside appcompat's SearchView. It is styled for the
     * theme and stored in searchEditText, which each menu rebuild replaces with the field of the
     * new SearchView.
     */
    private SearchView createSearchView() {
        final SearchView searchView = new SearchView(this);
        searchView.setSubmitButtonEnabled(false);

        final EditText searchText = (EditText) searchView.findViewById(R.id.search_src_text);
        searchText.setHint(R.string.action_search);
        searchText.setTypeface(FontUtils.getRegular());
        searchText.setPadding(0, 0, 0, 0);
        searchText.setTextColor(ThemeColors.getColor(ThemeColors.searchText));
        searchText.setHintTextColor(ResourceUtils.getResColor(R.color.grey_500));
        searchEditText = searchText;
        return searchView;
    }

    /**
     * The dialog's only action button leads to onDialogOkClick, which returns to the list screen.
     */
    @Override
    public void showConversationUnavailable() {
        AlertDialog.Builder alertDialogBuilder = DialogBuilder.create(this);
        alertDialogBuilder.q(R.string.this_conversation_is_no_longer_available);
        alertDialogBuilder.k(false);
        alertDialogBuilder.v(R.string.understood, (dialog, which) -> onDialogOkClick(dialog, which));
        alertDialogBuilder.D();
    }

    /**
     * The row's activated state is read back from the selection after the toggle, so it matches
     * set membership.
     */
    @Override
    public void toggleSelection(ChatMessage chatRecord, View item) {
        messageAdapter.toggleSelection(chatRecord);
        item.setActivated(messageAdapter.getSelected().contains(chatRecord));
    }

    /**
     * With cleanCache, the list is redrawn at once. Otherwise refreshMessages is posted to the
     * list's queue. A null adapter, before setupRecycler has run, is ignored.
     */
    @Override
    public void notifyMessagesChanged(boolean cleanCache) {
        final RecyclerView.Adapter adapter = messageAdapter;
        if (adapter!=null) {
            if (cleanCache) adapter.notifyDataSetChanged();
            else messageList.post(this::refreshMessages);
        }
    }

    /**
     * a2 and d2 are read once, when the viewer opens. Later page changes judge whether a row is on
     * screen against that saved range, not the live one.
     */
    @Override
    public void openMediaViewer(List<ChatMessage> chatRecords, int pos, MessageRow row) {
        final int    first    = layoutManager.a2();
        final int    last     = layoutManager.d2();
        if (mediaZoomHelper ==null) {
            mediaZoomHelper = new RowMediaEditListener(row);
        } else {
            mediaZoomHelper.setRow(row);
        }
        new MediaViewer(ChatActivity.this, chatRecords, pos,
                new MediaViewer.Callback() {

                    @Override
                    public void requestSavePermission(Runnable runnable) {
                        ChatActivity.this.requestStorageReadPermission(runnable);
                    }

                    // The tapped page reuses mediaZoomHelper. Any other page is looked up in the
                    // adapter's list, falling back to the message's own position when absent, and
                    // then its holder is fetched. No holder gives an EmptyThumbnailSource, and a
                    // MessageRow gives a row listener whose isOnScreen is fixed. Any other view
                    // returns without changing the transition source. For example, a range of 3 to
                    // 10 and position 12 give onScreen false.
                    @Override
                    public void onPageSelected(MediaViewer view, int position, List<ChatMessage> messageRecords) {
                        final ChatMessage messageRecord = messageRecords.get(position);
                        final MediaEditListener editListener;
                        if (position == pos) {
                            editListener = mediaZoomHelper;
                        } else {
                            int recyclerPosition = getContent().indexOf(messageRecord);
                            if (recyclerPosition < 0) {
                                recyclerPosition = messageRecord.position;
                            }
                            final RecyclerView.ViewHolder holder = messageList.a0(recyclerPosition);

                            if (holder == null) {
                                editListener = new EmptyThumbnailSource();
                            } else if (holder.itemView instanceof MessageRow) {
                                final boolean onScreen = first <= recyclerPosition && recyclerPosition <= last;
                                editListener    = new RowMediaEditListener((MessageRow) holder.itemView) {
                                    @Override
                                    public boolean isOnScreen() {
                                        return onScreen;
                                    }
                                };
                            } else {
                                return;
                            }
                        }
                        view.setTransitionSource(editListener, messageRecord);
                    }
                }, mediaZoomHelper, true).open();
    }

    /**
     * Does nothing while a selection is active. The message is toggled before da is called with
     * the callback, so the callback's first updateItems already sees it.
     */
    @Override
    public void startSelection(ChatMessage messageRecord, View view) {
        if (actionMode == null) {
            messageAdapter.toggleSelection(messageRecord);
            actionMode = da(actionModeCallback);
            view.setActivated(messageAdapter.getSelected().contains(messageRecord));
        }
    }

    @Override
    public void confirmLink(MessageRow row, String link, String info) {
        final ConfirmationDialog dialog = new ConfirmationDialog(this, link, info, this::requestStoragePermission, new RowItem(row));
        dialog.showDialog();
    }

    /**
     * Every pause releases the recorder and camera and removes the two observers that onResume
     * adds. Only a pause that finishes the activity also destroys the presenter, removes the 22
     * EventBus registrations and releases resources. An ordinary pause leaves those registrations
     * in place.
     */
    @Override
    protected void onPause() {
        super.onPause();
        inputPanel.releaseRecorder(true);
        quickAttachmentDrawer.releaseCamera();
        presenter.pause();
        EventBus.getInstance().removeObserver(ChatActivity.this, EventBus.appVisibilityChanged);
        EventBus.getInstance().removeObserver(ChatActivity.this, EventBus.keyboardChanged);
        if (isFinishing()) {
            presenter.destroy();
            removeObservers();
            releaseResources();
        }
        if (waitingDialog != null) {
            waitingDialog.stopWaiting();
        }
    }

    private void removeObservers() {
        EventBus.getInstance().removeObserver(this, EventBus.messagesLoaded);
        EventBus.getInstance().removeObserver(this, EventBus.messageReceived);
        EventBus.getInstance().removeObserver(this, EventBus.messageSent);
        EventBus.getInstance().removeObserver(this, EventBus.messageDeleted);
        EventBus.getInstance().removeObserver(this, EventBus.messageEdited);
        EventBus.getInstance().removeObserver(this, EventBus.messageStatusChanged);
        EventBus.getInstance().removeObserver(this, EventBus.reactionsChanged);
        EventBus.getInstance().removeObserver(this, EventBus.typingChanged);
        EventBus.getInstance().removeObserver(this, EventBus.userStatusChanged);
        EventBus.getInstance().removeObserver(this, EventBus.chatUpdated);
        EventBus.getInstance().removeObserver(this, EventBus.chatRemoved);
        EventBus.getInstance().removeObserver(this, EventBus.membersChanged);
        EventBus.getInstance().removeObserver(this, EventBus.mediaDownloaded);
        EventBus.getInstance().removeObserver(this, EventBus.uploadProgressChanged);
        EventBus.getInstance().removeObserver(this, EventBus.audioStateChanged);
        EventBus.getInstance().removeObserver(this, EventBus.contactsChanged);
        EventBus.getInstance().removeObserver(this, EventBus.favoritesChanged);
        EventBus.getInstance().removeObserver(this, EventBus.connectionChanged);
        EventBus.getInstance().removeObserver(this, EventBus.themeChanged);
        EventBus.getInstance().removeObserver(this, EventBus.storiesChanged);
        EventBus.getInstance().removeObserver(this, EventBus.callStateChanged);
        EventBus.getInstance().removeObserver(this, EventBus.pinnedChanged);
    }

    @Override
    protected void onDestroy() {
        // A destroy without finishing, such as a rotation, skipped the removals in onPause.
        if (!isFinishing()) removeObservers();
        super.onDestroy();
    }

    /**
     * Pairs with onPause: the camera resumes, appVisibilityChanged and keyboardChanged are added
     * again, the presenter resumes, and then the whole list is redrawn. Any Throwable from the
     * redraw is printed and swallowed, so onResume always completes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        quickAttachmentDrawer.resumeCamera();
                EventBus.getInstance().addObserver(this, EventBus.appVisibilityChanged);
                EventBus.getInstance().addObserver(this, EventBus.keyboardChanged);
                presenter.resume();
                try {
                    messageAdapter.notifyDataSetChanged();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
    }

    /**
     * The scroll position is stored before the draft.
     */
    @Override
    protected void onStop() {
        super.onStop();
        saveScrollPosition();
        saveDraft();
    }

    @Override
    protected void onNetworkAvailable() {
        presenter.handleNetworkAvailable();
    }

    @Override
    protected void onNetworkLost() {
        presenter.handleNetworkLost();
    }

    /**
     * Builds a vertical LinearLayoutManager with reverseLayout true (the third constructor
     * argument), so adapter position 0 sits at the bottom. onLayoutChildren logs and swallows any
     * exception from a layout pass.
     */
    private void setupRecycler() {
        layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, true) {
            @Override
            public boolean M1() {
                return false;
            }

            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler,
                           RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (Exception e) {
                    FastLog.d(e);
                }
            }
        };
        messageList.setLayoutManager(layoutManager);
        // The item animator and the layout animation are both removed, so adapter changes apply
        // without animation.
        messageList.setItemAnimator(null);
        messageList.setLayoutAnimation(null);
        messageList.setHasFixedSize(false);


        // A new ChatAdapter bound to the current presenter is created on every setup.
        messageList.setAdapter(messageAdapter = new ChatAdapter(presenter));
        // The earlier swipe helper is detached with attachToRecyclerView(null) before a new one,
        // bound to the new presenter, is attached. Without this step, two helpers would both react
        // to the same swipes.
        if (swipeHelper != null) swipeHelper.attachToRecyclerView(null);
        (swipeHelper = new ItemTouchHelper(new ChatSwipeCallback(presenter))).attachToRecyclerView(messageList);
        // The ScrollListener goes to messageList.m only on the first setup. It reads the
        // messageAdapter field at scroll time, so it works with whichever adapter is current.
        if (!listenersAdded) messageList.m(new ScrollListener(this));
    }

    /**
     * Rebuilds the menu from scratch on every call. The call item exists only when presenter
     * reports calls as available, and share-contact only in a private chat.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        menu.clear();

        if (presenter.isCallAvailable()) {
            callMenuItem = menu.add(R.string.call);

            callMenuItem.setIcon(R.drawable.call_svg);
            callMenuItem.getIcon().mutate().setColorFilter(ThemeColors.getColor(ThemeColors.toolbarIcon), PorterDuff.Mode.SRC_IN);
            callMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            callMenuItem.setOnMenuItemClickListener(item -> onCallItemClick(item));

        }

        menu.add(R.string.details).setOnMenuItemClickListener(item -> onDetailsItemClick(item)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        // Each rebuild creates a new SearchView for this item, with a 10 dp left margin on its
        // edit frame and a transparent search plate.
        searchMenuItem = menu.add(R.string.action_search);
        SearchView layout = createSearchView();
        LinearLayout linearLayout = layout.findViewById(R.id.search_edit_frame);
        LinearLayout.LayoutParams params   = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
        params.leftMargin = DimenUtils.dp(10);
        params.rightMargin = 0;

        layout.findViewById(R.id.search_plate).setBackgroundColor(0);
        searchMenuItem.setActionView(layout);
        searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener(){
            // Undoes the expand: detaches the query listener, hides the search bar, shows the
            // input panel, clears the search with presenter.search(null) and re-enables the field.
            // invalidateOptionsMenu then rebuilds the menu, which brings back the items hidden on
            // expand.
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                layout.setOnQueryTextListener(null);
                if (searchStub.isInflated()) {
                    searchStub.get().hide();
                }
                inputPanel.setVisibility(View.VISIBLE);
                presenter.search(null);
                if (searchEditText != null) {
                    searchEditText.setEnabled(true);
                }
                invalidateOptionsMenu();
                return true;
            }

            // Search opens only when the list has items; returning false keeps the action view
            // collapsed. When it opens, the query listener is attached, the input panel is hidden,
            // the search bar is shown and every other menu item is hidden.
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                boolean hasContent = messageAdapter.getItemCount() > 0;
                if (hasContent) {
                    layout.setOnQueryTextListener(searchQueryListener);
                    inputPanel.setVisibility(View.GONE);
                    ensureSearchView();
                    searchStub.get().show();
                    for(int i = 0; i < menu.size(); i++) {
                        if(!menu.getItem(i).equals(searchMenuItem)) {
                            menu.getItem(i).setVisible(false);
                        }
                    }
                }
                return hasContent;
            }
        });
        // The items with fixed ids 99, 100 and 101 also use those numbers as their order. The
        // other items are added without an id.
        menu.add(0, SHARED, SHARED, R.string.shared_files).setOnMenuItemClickListener(item -> onSharedFilesItemClick(item)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        if (presenter.isPrivateChat()) menu.add(0, SHARE, SHARE, R.string.share_my_contact).setOnMenuItemClickListener(item -> onShareContactItemClick(item)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(0, ADD_TO_HOME, ADD_TO_HOME, R.string.add_to_home_screen).setOnMenuItemClickListener(item -> onAddToHomeItemClick(item)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        final MenuItem pinned = menu.add(R.string.important_messages);
        pinned.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        pinned.setOnMenuItemClickListener(item -> onImportantItemClick(item));

        // The overflow icon belongs to the parent Toolbar. It is mutated before tinting, so the
        // filter stays on this copy.
        ViewParent parent             = toolbar.getParent();
        if (parent instanceof Toolbar) {
            Drawable overflow = ((Toolbar) parent).getOverflowIcon();
            if (overflow != null) {
                overflow = overflow.mutate();
                overflow.setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.toolbarIcon), PorterDuff.Mode.SRC_IN));
            }
        }

        return true;
    }

    /**
     * The old presenter receives handleNewIntent first. setIntent then makes the new intent
     * current, so the later getIntent() reads see it too. A new presenter is built from the new
     * extras, where missing ids and start_msg_time default to -1. initPresenterViews rewires the
     * screen, and listenersAdded keeps the add-style registrations from doubling.
     */
    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        presenter.handleNewIntent(intent);
        setIntent(intent);
        final String shareText = intent.getStringExtra("compose_text_data");
        final String mediaPath = intent.getStringExtra("share_media_path");
        final String dataType = intent.getStringExtra(Intent.EXTRA_TEXT);
        final boolean shouldCopy = intent.getBooleanExtra("share_media_should_copy", true);
        final boolean isVideo = intent.getBooleanExtra("share_media_is_video", false);
        final long chatId = getIntent().getLongExtra("chat_id", -1);
        final String pinned = getIntent().getStringExtra("start_msg_uid");
        final long   pinnedTime    = getIntent().getLongExtra("start_msg_time", -1);
        final long recipientId = getIntent().getLongExtra("recipient_id", -1);
        presenter = new ChatPresenter<>(this, shareText, mediaPath, dataType, shouldCopy, isVideo, chatId, pinned, pinnedTime, recipientId);
        initPresenterViews();
    }

    /**
     * Positions of 0 and below are ignored. Without animate, the position goes to messageList.m1.
     * With animate, it goes to C2 with the negative bottom padding as the offset.
     */
    @Override
    public void scrollToPosition(int threadSize, boolean animate) {
        if (threadSize <= 0) return;
        if (!animate) {
            messageList.m1(threadSize);
        } else {
            layoutManager.C2(threadSize, -messageList.getPaddingBottom());
        }
    }

    /**
     * s1(0) is used only when smooth is set and a2 returns less than 50. Otherwise, for example at
     * 120, C2(0, 0) is called.
     */
    @Override
    public void scrollToBottom(boolean smooth) {
        if (smooth && layoutManager.a2() < 50) {
            messageList.s1(0);
        } else {
            layoutManager.C2(0, 0);
        }
    }

    /**
     * A previous decoration is first passed to messageList.a1. A position of 0 or less returns
     * after that step, before any new decoration is built. The new decoration reserves 44 dp above
     * the target row and draws the divider in that space.
     */
    @Override
    public void showUnreadDivider(final int position) {
        final RectF   rect      = new RectF();
        final String  txt       = getString(R.string.unread_messages).toUpperCase();
        final int     textWidth = (int) ThemeColors.textMeasurePaint.measureText(txt);
        final int     padding   = DimenUtils.dp(16);
        final int     padding1   = DimenUtils.dp(6);
        final int     minHeight  = DimenUtils.dp(44);
        // The pill's width is the measured text plus 16 dp on each side. For example, 100 px of
        // text at density 1 gives 132 px, with its left edge at half the list width minus 66.
        final int     width     = textWidth + 2 * padding;

        if (itemDecoration != null) messageList.a1(itemDecoration);

        if (position <= 0) return;

        messageList.i(itemDecoration = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                if (layoutManager.i0(view) == position) {
                    outRect.top = minHeight;
                }
            }

            @Override
            public void k(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
                final int first       = layoutManager.a2();
                final int visibleCount = parent.getChildCount();
                final int last        = first + visibleCount;
                final int padding2   = DimenUtils.dp(34);
                // Drawing is skipped when position lies outside first to first plus the child
                // count. The loop stops at the first child whose position is -1.
                if (position < first || position > last) return;
                for (int i = 0; i < visibleCount; i++) {
                    final View child = parent.getChildAt(i);
                    final int  pos   = layoutManager.i0(child);

                    if (pos == -1) return;
                    if (pos == position) {
                        // Measured from the row's top edge t, the full-width band spans t-40 dp to
                        // t, and the pill spans t-34 dp to t-6 dp, so it is 28 dp tall with a 16
                        // dp corner radius. The text baseline sits at t-16 dp.
                        final float left    = parent.getWidth() / 2.0F - width / 2.0F;
                        final float bottom2 = child.getTop() - padding2;
                        final float bottom3 = child.getTop() - padding1;

                        rect.set(0, bottom2 - padding1, parent.getWidth(), bottom3 + padding1);
                        Paint paint = ThemeColors.fillPaint;
                        paint.setColor(presenter.isLightTheme() ? 0xCCDDDDDD : 0x33000000);
                        canvas.drawRect(rect, paint);

                        rect.set(left, bottom2, left + width, bottom3);
                        paint = ThemeColors.roundRectPaint;
                        paint.setColor(ThemeColors.getColor(ThemeColors.actionBar));
                        canvas.drawRoundRect(rect, padding, padding, paint);
                        paint.setColor(Color.WHITE);
                        canvas.drawText(txt, left + width / 2.0F - textWidth / 2.0F, bottom2 + DimenUtils.dp(18), ThemeColors.whiteTextPaint);
                    }
                }
            }
        });
    }

    /**
     * Stores the position d2 returns together with the bottom edge of that row's view. When a0
     * gives no holder for it, (-1, -1) is stored instead.
     */
    private void saveScrollPosition() {
        int firstVisiblePosition = layoutManager.d2();
        RecyclerView.ViewHolder firstVisibleHolder  = messageList.a0(firstVisiblePosition);
        if (firstVisibleHolder != null) {
            presenter.storeScrollPosition(firstVisiblePosition, firstVisibleHolder.itemView.getBottom());
        } else {
            presenter.storeScrollPosition(-1, -1);
        }
    }

    /**
     * Uses the same lookup as saveScrollPosition but returns the pair. The second value is the
     * view's bottom, or -1 when no holder exists.
     */
    @Override
    public Pair<Integer, Integer> getScrollPosition() {
        final int firstVisiblePosition = layoutManager.d2();
        RecyclerView.ViewHolder firstVisibleHolder  = messageList.a0(firstVisiblePosition);
        final int firstVisibleTop      = (firstVisibleHolder != null) ? firstVisibleHolder.itemView.getBottom() : -1;
        return new Pair<Integer, Integer>(firstVisiblePosition, firstVisibleTop);
    }

    private void saveDraft() {
        presenter.storeDraft(inputPanel.composeText.getTextTrimmed());
    }

    @Override
    public void clearComposeText() {
        inputPanel.composeText.setText("");
    }

    @Override
    public void showKesDialog(String txt, long width) {
        KesDialog.newInstance(txt, width).aa(M9(), txt);
    }

    @Override
    public void hideReplyPreview() {
        inputPanel.clearReply();
    }

    @Override
    public void onSelectionChanged(Set<ChatMessage> messageRecords) {
        if (actionMode == null) return;
        actionMode.r(String.valueOf(messageRecords.size()));
        actionModeCallback.updateItems(messageRecords);
    }

    /**
     * When an Editable exists, its whole content is replaced in place. Only a null Editable falls
     * back to setText.
     */
    @Override
    public void setComposeText(String body) {
        Editable e = inputPanel.composeText.getText();
        if (e==null) {
            inputPanel.composeText.setText(body);
        } else {
        inputPanel.composeText.getEditableText().replace(0, e.length(), body);
    }
    }

    /**
     * EXTRA_APPLICATION_ID gives the browser this app's package name. When no app can open the
     * URI, only a warning is logged, and the user sees nothing.
     */
    @Override
    public void openUrl(String url) {
        Uri webPage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webPage);
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Log.w("URLSpan", "Activity was not found for intent, " + intent.toString());
        }
    }

    @Override
    public void onSendAudio(ChatMessage messageRecord) {
        presenter.sendAudioMessage(messageRecord);
    }

    @Override
    public void onImageCaptured(File file, int frontId) {
        presenter.sendCapturedImage(file, frontId);
        quickAttachmentDrawer.hide(true);
    }

    @Override
    public void onVideoCaptured(String query) {
        presenter.sendCapturedVideo(query);
        quickAttachmentDrawer.hide(true);
    }

    @Override
    public void refreshVisibleRows() {
        messageAdapter.refreshVisible();
    }

    /**
     * Uses the same arithmetic as scrollToPositionWithOffset: measured height minus d minus the
     * bottom padding, passed to C2 with the position.
     */
    @Override
    public void restoreScrollPosition(int msgId, int d) {
        int offset = messageList.getMeasuredHeight() - d - messageList.getPaddingBottom();
        layoutManager.C2(msgId, offset);
    }

    /**
     * Builds parallel lists of labels and initial checks. Each entry's index is its key in
     * checkedItems, which the checkbox listener updates and the delete button hands to age.a. The
     * order is fixed: the optional delete-for-everyone entry, then the delete-file entry, then one
     * remove entry per contact. For example, bach true, isAuthor false, avatar true and two
     * contacts give indices 0 (checked), 1, 2 and 3.
     */
    @Override
    public void showDeleteDialog(String info, int height, boolean bach, boolean avatar, final boolean isWebPageMessage,
                   List<Contact> chatId, boolean isAuthor, e.a.a.e.b<SparseBooleanArray> age) {
        AlertDialog.Builder alertDialogBuilder = DialogBuilder.create(this);
        alertDialogBuilder.k(true);
        // height is the quantity for the plural confirmation text.
        alertDialogBuilder.B(getResources().getQuantityString(R.plurals.delete_message_confirmation_alert, height));

        List<Boolean> checks = new ArrayList<>();
        List<String>  items  = new ArrayList<>();
        // The first entry exists only for a non-author whose bach or isWebPageMessage flag is set.
        // It starts checked exactly when bach is true.
        if ((bach || isWebPageMessage) && !isAuthor) {
            checks.add(bach);
            items.add(DimenUtils.isEmpty(info) ? getString(R.string.delete_for_everyone) : getString(R.string.also_delete_for__, info));
        }
        if (avatar) {
            checks.add(false);
            items.add(getString(R.string.delete_file_from_my_phone));
        }
        // chatId must not be null, since size() is called on it. An empty list adds no entries.
        if (chatId.size() > 0) {
            for (Contact recipient : chatId) {
                checks.add(false);
                items.add(getString(R.string.remove_s_from_group, recipient.getName()));
            }
        }

        final SparseBooleanArray checkedItems = new SparseBooleanArray();
        // checkedItems is filled with the starting states, so boxes the user never touches still
        // report their initial value. With no entries, the empty map goes to age.a.
        if (checks.size() > 0) {
            boolean[] array    = new boolean[checks.size()];
            for (int i    = 0; i < checks.size(); i++)
                checkedItems.put(i, array[i] = checks.get(i));
            alertDialogBuilder.s(items.toArray(new String[items.size()]), array, (d, which, isChecked) -> checkedItems.put(which, isChecked));

        }

        alertDialogBuilder.v(R.string.delete, (d, w)->age.a(checkedItems));

        alertDialogBuilder.t(R.string.cancel, null);
        alertDialogBuilder.D();
    }

    /**
     * Every observed EventBus event goes to the presenter unchanged, with its id and arguments.
     */
    @Override
    public void onEvent(int messageContents, Object... resId) {
        presenter.handleEvent(messageContents, resId);
    }

    /**
     * The sheet's item ids go to onCallSheetChoice, which requests the permissions for an audio or
     * a video call.
     */
    @Override
    public void showCallOptions(e.a.a.e.b<Boolean> videoCall) {
        MenuBottomSheet sheet = new MenuBottomSheet(this, R.menu.menu_chat_call_sheet);
        sheet.setTitle(getString(R.string.call_dialog_question_prompt));
        sheet.setOnItemClickListener(choiceId -> onCallSheetChoice(videoCall, sheet, choiceId));
        sheet.show();
    }

    /**
     * The badge count exists only as the badge's text. With the scroll button visible, a hidden
     * badge is first shown at 0; the number is then read back and incremented, so "3" becomes "4".
     * Otherwise the badge is hidden and reset to 0, and the list is moved to the bottom. Every
     * write to the badge here, in updateBadge and in ScrollListener is String.valueOf of an int,
     * which keeps parseInt valid.
     */
    @Override
    public void onNewMessage() {
        if (scrollToBottomButton.getVisibility() == View.VISIBLE) {
            if (badgeView.getVisibility() != View.VISIBLE) {
                badgeView.setVisibility(View.VISIBLE);
                badgeView.setText(String.valueOf(0));
            }
            int count  = Integer.parseInt(badgeView.getText().toString());
            count      += 1;
            badgeView.setText(String.valueOf(count));
        } else {
            if (badgeView.getVisibility() == View.VISIBLE) {
                badgeView.setVisibility(View.GONE);
                badgeView.setText(String.valueOf(0));
            }
            scrollToBottom(false);
        }
    }

    /**
     * An open stories viewer sees each result first. The presenter gets it only when there is no
     * viewer or the viewer returns false.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (storiesViewer == null || !storiesViewer.handleActivityResult(requestCode, resultCode, data))
            presenter.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setSummary(Contact contact) {

        toolbar.bind(contact.getName(), contact.getStatus(), contact.getAvatar(), contact.getColor(), contact.isVerified());
    }

    /**
     * Group chat info is bound with no status line and the verified flag off.
     */
    @Override
    public void setChatInfo(ChatInfo info) {
        String name = info.getName();
        toolbar.bind(name, null, info.getAvatar(), info.getColor(), false);
    }

    /**
     * Back first closes an open attached input, then sends a recorded audio preview, and only
     * otherwise returns to the list screen through returnToListScreen rather than the default
     * finish.
     */
    @Override
    public void onBackPressed() {
        if (inputAwareLayout.isInputOpen()) {
            inputAwareLayout.hideCurrentInput(inputPanel.composeText);
        } else if (inputPanel.hasRecordedAudio()) {
            presenter.sendAudioMessage(inputPanel.getPreviewAudioMessage());
        } else {
            returnToListScreen();
        }
    }

    private static final int SHARED = 99;
    private static final int SHARE = 100;
    private static final int ADD_TO_HOME = 101;

    @Override
    public void playMessage(ChatMessage messageRecord) {
        presenter.togglePlayback(messageRecord);
    }

    @Override
    public void onRecordStarted() {
        inputAwareLayout.performHapticFeedback(3);
        // FLAG_KEEP_SCREEN_ON stays set from the start of recording until onRecordFinished or
        // onRecordCanceled clears it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        presenter.startRecording();
    }

    @Override
    public void onRecordFinished(boolean staticMode){
        inputAwareLayout.performHapticFeedback(3);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        presenter.finishRecording(staticMode);
    }

    @Override
    public void onRecordCanceled() {
        inputAwareLayout.performHapticFeedback(3);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        presenter.cancelRecording();
    }

    /**
     * The list reports scale factors only after this installs the listener. Each factor then goes
     * to presenter.onScale.
     */
    @Override
    public void enableScaling() {
        messageList.setOnScaleListener(this::onScaleChanged);
    }

    @Override
    public void onAudioProgressChanged(float progress, boolean fromUser, ChatMessage messageRecord) {
        presenter.seekAudio(progress, fromUser, messageRecord);
    }

    /**
     * Subject, title, text and the raw entities bytes are passed in one bundle to
     * MessageFullContentActivity.
     */
    @Override
    public void showFullContent(String subject, String title, String text, byte[] entities) {
        Bundle bundle = new Bundle();
        bundle.putString(Intent.EXTRA_SUBJECT, subject);
        bundle.putString(Intent.EXTRA_TITLE, title);
        bundle.putString(Intent.EXTRA_TEXT, text);
        bundle.putByteArray("entities", entities);
        Intent intent = new Intent(this, MessageFullContentActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * The boolean matches requestContacts in the stories listener: false when the permission is
     * already held, true right after a grant, and no call on denial.
     */
    @Override
    public void requestContactsPermission(e.a.a.e.b<Boolean> yes) {
        if (Permissions.hasPermission(this, Manifest.permission.READ_CONTACTS)) {
            yes.a(false);
            return;
        }
        Permissions.PermissionRequest request = Permissions.with(this);
        request.request(Manifest.permission.READ_CONTACTS);
        request.onAllGranted(() -> yes.a(true));
        request.withPermanentDenialDialog(getString(R.string.contact_permanent_refuse_desc));
        request.execute();
    }

    @Override
    public void onRecordPermissionRequired() {
        requestMicrophonePermission();
    }

    @Override
    public void requestMicrophonePermission() {
        Permissions.PermissionRequest request = Permissions.with(this);
        request.request(Manifest.permission.RECORD_AUDIO);
        request.withPermanentDenialDialog(getString(R.string.requires_the_microphone_permission_in_order_to_send_audio_messages));
        request.execute();
    }

    /**
     * The attachment and input bars are hidden and a fixed notice takes their place.
     */
    @Override
    public void showReadOnlyNotice() {
        inputPanel.attachmentBar.setVisibility(View.GONE);
        inputPanel.inputBar.setVisibility(View.GONE);
        inputPanel.showNotice(R.string.chat_bottom_od_txt);
    }

    @Override
    public void setAudioDraft(AudioDraft draft) {
        inputPanel.showAudioDraft(draft);
    }

    @Override
    public void showSearchResults(List<SearchResult> results) {
        ensureSearchView();
        searchStub.get().setSearchResult(results);
    }

    /**
     * saveDraft runs before clearComposeText, so the stored draft is the text present when this
     * callback started. The scroll position is saved before the adapter learns of the send.
     */
    @Override
    public void onMessageSent() {
        inputPanel.releaseRecorder(false);
        quickAttachmentDrawer.releaseCamera();
        saveDraft();
        saveScrollPosition();
        clearComposeText();
        messageAdapter.handleMessageSent();
    }

    /**
     * The flash waits 50 ms after the m1 call, and flashRow skips it if D still returns nothing.
     */
    @Override
    public void scrollToAndFlash(int position) {
        messageList.m1(position);
        messageList.postDelayed(() -> flashRow(position), 50L);
    }

    /**
     * Walks only the attached rows. With refresh, each row is redrawn first. The highlight is set
     * only when the current query is non-empty and the presenter matches the row's uid, and
     * cleared otherwise.
     */
    @Override
    public void updateHighlights(boolean refresh) {
        for (int i = 0; i < messageList.getChildCount(); i++) {
            View childAt = messageList.getChildAt(i);
            if (childAt instanceof MessageRow) {
                MessageRow row = (MessageRow) childAt;
                if (refresh) {
                    row.refresh(true, false);
                }
                ChatMessage message = row.getMessage();
                String query = presenter.getSearchQuery();
                if (!DimenUtils.isEmpty(query) && presenter.isSearchMatch(message.getUid())) {
                    row.setHighlightedText(query);
                } else {
                    row.setHighlightedText(null);
                }
            }
        }
    }

    @Override
    public void openLocationSettings() {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * ensureSearchView runs first, so searchStub.get() refers to the bar. The calendar is set up
     * only while that bar is visible and the activity is alive.
     */
    @Override
    public void setupSearchCalendar(Pair<SearchResult, SearchResult> range) {
        ensureSearchView();
        if (searchStub != null && !isActivityDestroyed() && searchStub.get().getVisibility() == View.VISIBLE) {
            searchStub.get().setupSearchCalendar(range);
        }
    }

    @Override
    public void onKeyboardShown() {
        presenter.handleKeyboardShown();
    }

    /**
     * The extra button shrinks to zero size and disappears, and the compose field gets an 8 dp
     * left margin in its place.
     */
    protected void hideAttachmentControls() {
        inputPanel.attachmentBar.setVisibility(View.GONE);
        inputPanel.extraButton.setVisibility(View.GONE);
        inputPanel.extraButton.setEnabled(false);
        inputPanel.extraButton.setAlpha(0.0F);
        ((ViewGroup.MarginLayoutParams) inputPanel.extraButton.getLayoutParams()).height = 0;
        ((ViewGroup.MarginLayoutParams) inputPanel.extraButton.getLayoutParams()).width = 0;
        ((ViewGroup.MarginLayoutParams) inputPanel.composeText.getLayoutParams()).leftMargin = DimenUtils.dp(8.0F);
    }

    @Override
    public void onInputStateChanged() {
        updateInputButtons();
    }

    /**
     * The messages go to ShareActivity as a parcelable list with the source id, with result code
     * 7. The keyboard is hidden after the start.
     */
    @Override
    public void forwardMessages(ArrayList<ChatMessage> list, long sourceId) {
        Intent intent = new Intent(this, ShareActivity.class);
        intent.putParcelableArrayListExtra("share_activity.extra_messages", list);
        intent.putExtra("share_activity.extra_source_id", sourceId);
        startActivityForResult(intent, 7);
        hideKeyboard();
    }

    @Override
    public void showSmileyPopup() {
        smileyPopup.show();
    }

    /**
     * Temporarily ANDs the user's permission bits with mask, so the can checks see the restricted
     * set, then restores the original value at the end in both branches. For example, bits 0b111
     * with mask 0b101 are evaluated as 0b101 and left as 0b111. A user who cannot write gets a
     * notice chosen by bit 0 of mask.
     */
    @Override
    public void applyPermissions(ChatUser user, int mask) {
        int permissions = user.getPermissions();
        user.setPermissions(permissions & mask);
        if (user.canWrite()) {
            inputPanel.enableInput();
            inputPanel.inputBar.setVisibility(View.VISIBLE);
            inputPanel.attachmentBar.setVisibility(View.VISIBLE);
            // With writing allowed, every button stays, and those the user may not use are dimmed
            // to 0.3 alpha.
            inputPanel.emojiButton.setAlpha(user.canSendEmoji() ? 1.0F : 0.3F);
            inputPanel.documentButton.setAlpha(user.canSendDocuments() ? 1.0F : 0.3F);
            inputPanel.galleryButton.setAlpha(user.canSendMedia() ? 1.0F : 0.3F);
            inputPanel.fileButton.setAlpha(user.canSendMedia() ? 1.0F : 0.3F);
            inputPanel.locationButton.setAlpha(user.canSendMedia() ? 1.0F : 0.3F);
            inputPanel.sendSearchButton.setAlpha(user.canSendMedia() ? 1.0F : 0.3F);
            inputPanel.scaleButton.setAlpha(user.canSendMedia() ? 1.0F : 0.3F);
            inputPanel.recordButton.setAlpha(user.canSendMedia() ? 1.0F : 0.3F);
            inputPanel.cameraButton.setAlpha(!user.canSendMedia() ? 0.3F : 1.0F);
        } else {
            inputPanel.attachmentBar.setVisibility(View.GONE);
            inputPanel.showNotice((mask & 1) == 0 ? R.string.writing_messages_is_not_allowed_in_this_group
                    : R.string.the_admins_of_this_group_have_restricted_you_from_writing_here);
            inputPanel.inputBar.setVisibility(View.GONE);
            inputPanel.releaseRecorder(false);
        }
        user.setPermissions(permissions);
    }

    /**
     * Does nothing when no selection is active. Otherwise c is called on the stored actionMode.
     */
    @Override
    public void finishSelection() {
        if (actionMode == null) {
            return;
        }
        actionMode.c();
    }

    /**
     * Only sets showCaption, and only on messages of attached rows. A message qualifies when it is
     * not type 0, not revoked, has a caption or is type 10, and carries non-empty text. No redraw
     * is requested here.
     */
    @Override
    public void showCaptions() {
        for (int i = 0; i < messageList.getChildCount(); i++) {
            View childAt = messageList.getChildAt(i);
            if (childAt instanceof MessageRow) {
                ChatMessage message = ((MessageRow) childAt).getMessage();
                if (message.getType() != 0 && !message.isRevoked() && (message.hasCaption() || message.getType() == 10)
                        && !DimenUtils.isEmpty(message.getText())) {
                    message.showCaption = true;
                }
            }
        }
    }

    /**
     * The caption comes first, then the trimmed compose text, and otherwise null. The single item
     * is sent to the single chat in one MediaEditor.
     */
    @Override
    public void openMediaEditor(String path, boolean isVideo, ChatRecord chat, int mediaType, String caption,
            MediaEditor.Listener listener) {
        MediaItem item = new MediaItem(0, 0, 0L, path, mediaType, isVideo);
        String text = !DimenUtils.isEmpty(caption) ? caption
                : !DimenUtils.isEmpty(inputPanel.composeText.getTextTrimmed()) ? inputPanel.composeText.getTextTrimmed().toString() : null;
        new MediaEditor(this, Collections.singletonList(item), text, Collections.singletonList(chat), null, listener, false, true,
                false).start();
    }

    @Override
    public void onFileRequested() {
        presenter.onFileButtonClick();
    }

    /**
     * A position without a holder from a0 is skipped. For a MessageRow, inPlace redraws the row
     * directly with the highlight and animate flags; otherwise the position goes to the adapter's
     * l method.
     */
    @Override
    public void refreshRow(int position, boolean inPlace, boolean highlight, boolean animate) {
        RecyclerView.ViewHolder holder = messageList.a0(position);
        if (holder == null) {
            return;
        }
        View itemView = holder.itemView;
        if (itemView instanceof MessageRow) {
            MessageRow row = (MessageRow) itemView;
            if (inPlace) {
                row.refresh(highlight, animate);
            } else {
                messageAdapter.l(position);
            }
        }
    }

    @Override
    public void onInputReady(){
    }

}
