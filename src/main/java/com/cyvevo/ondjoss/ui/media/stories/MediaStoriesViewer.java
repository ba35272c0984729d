/*
 * Drives a story viewer dialog. It creates the dialog through a StoryViewerPresenter, handles that
 * presenter's page, menu and input callbacks, and turns replies typed, recorded or picked while
 * watching into messages sent to the story's author. The story field holds the story last passed
 * to onStorySelected, and storyIndex holds the index last passed to onStoryChanged; most handlers
 * read these, so a story must be selected before a reply is sent. Each overlay (the comments or
 * views sheet, the options menu, the media editor) triggers a refreshPage call on the current
 * index while it opens and a selectPage call on that index when it closes. The constructor
 * registers two event bus subscriptions, showing and dismissing the dialog start and stop
 * lifecycle observation, and results from capture, picker and location screens return through
 * onActivityResult keyed by request code.
 */
package com.cyvevo.ondjoss.ui.media.stories;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.b;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.p.j_2;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.MenuBottomSheet;
import com.cyvevo.ondjoss.components.ErrorLogger;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.components.Results;
import com.cyvevo.ondjoss.core.activity.BaseActivity;
import com.cyvevo.ondjoss.core.media.editor.listener.MediaEditListener;
import com.cyvevo.ondjoss.data.DataManager;
import com.cyvevo.ondjoss.data.remote.model.Contact;
import com.cyvevo.ondjoss.data.db.AppDatabase;
import com.cyvevo.ondjoss.data.db.model.ChatMessage;
import com.cyvevo.ondjoss.data.db.model.Story;
import com.cyvevo.ondjoss.data.db.model.StoryReadReceipt;
import com.cyvevo.ondjoss.data.db.entity.ChatRecord;
import com.cyvevo.ondjoss.data.db.entity.StoryGroup;
import com.cyvevo.ondjoss.data.db.entity.StoryReply;
import com.cyvevo.ondjoss.data.manager.media.MediaModels.AudioDraft;
import com.cyvevo.ondjoss.data.manager.media.MediaModels.AudioItem;
import com.cyvevo.ondjoss.data.manager.media.MediaModels.MediaItem;
import com.cyvevo.ondjoss.data.network.api.ApiCallback;
import com.cyvevo.ondjoss.data.network.api.error.ApiException;
import com.cyvevo.ondjoss.tasks.MarkStoryReadTask;
import com.cyvevo.ondjoss.tasks.RetryStoryTask;
import com.cyvevo.ondjoss.tasks.SendStoryTask;
import com.cyvevo.ondjoss.ui.chat.ChatActivity;
import com.cyvevo.ondjoss.ui.chat.detail.ChatDetailActivity;
import com.cyvevo.ondjoss.ui.chat.document.DocumentItem;
import com.cyvevo.ondjoss.ui.main.MainNavigator;
import com.cyvevo.ondjoss.ui.media.edit.EditorUtils;
import com.cyvevo.ondjoss.ui.media.edit.MediaEditor;
import com.cyvevo.ondjoss.ui.media.edit.MediaEditor.MediaEditorCallback;
import com.cyvevo.ondjoss.utils.FastLog;
import com.cyvevo.ondjoss.utils.FileFormatter;
import com.cyvevo.ondjoss.utils.FileUris;
import com.cyvevo.ondjoss.utils.FontUtils;
import com.cyvevo.ondjoss.utils.DimenUtils;
import com.cyvevo.ondjoss.utils.SystemServices;
import com.cyvevo.ondjoss.utils.ThemeColors;
import com.cyvevo.ondjoss.utils.TimeFormat;
import com.cyvevo.ondjoss.utils.WindowUtils;
import com.cyvevo.ondjoss.utils.LogUtils;
import com.cyvevo.ondjoss.utils.AvatarUtils;
import com.cyvevo.ondjoss.widget.rows.RowView;
import com.cyvevo.ondjoss.widget.rows.StoryRow;

import compat.java.util.function.Consumer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is the callback target for the pager pages, the presenter, the event bus, the host
 * lifecycle and audio focus all at once. The caller constructs it, calls showViewer, and forwards
 * the host activity's results to onActivityResult.
 */
public class MediaStoriesViewer implements EventBus.EventListener,
        StoryPagerAdapter.StoryPage.StoryViewerCallbacks, StoryViewerPresenter.StoryPresenterListener, LifecycleObserver, AudioManager.OnAudioFocusChangeListener {

    /**
     * Created by the presenter in the constructor. Its show and dismiss listeners mark the span in
     * which this viewer observes the host lifecycle.
     */
    private final b viewerDialog;
    private StoryViewerListener listener;
    private final StoryViewerPresenter presenter;
    /**
     * Output path picked by onVideoRecordRequest before the recorder opens. The request 182 branch
     * of onActivityResult and that branch's editor callbacks read it again.
     */
    private String videoPath;
    /**
     * Temporary JPEG made by onCaptureRequest for the camera to write into. The request 183 branch
     * edits it and deletes it when the editor hides.
     */
    private File captureFile;
    /**
     * Set while an editor opened by openMediaEditor is showing. onResume checks it so it does not
     * reselect the page under the editor, and clearEditor resets it.
     */
    private MediaEditor mediaEditor;
    /**
     * Stays -1 until the first onStoryChanged call, which lets that method tell the first page
     * apart from later ones.
     */
    private int storyIndex = -1;
    private final BaseActivity activity;
    /**
     * Rows passed in by the caller. Each entry is either a single Story or a StoryGroup holding
     * several stories, and onEvent and onItemVisible handle both shapes.
     */
    private final List<StoryRow.Item> items;
    /**
     * Story of the current page as set by onStorySelected. createMessageParams reads its user id,
     * so it must be non-null before any reply path runs.
     */
    private Story story;
    /**
     * One field serves both the comments sheet and the views sheet, so at most one of them is
     * tracked at a time. onCommentsRequest returns early while it is set.
     */
    private BottomSheetDialog sheetDialog;
    /**
     * These list views belong to the sheet currently held in sheetDialog. Only recyclerView is
     * nulled when the sheet is dismissed, and the one-shot loaders check it to drop a result that
     * arrives too late.
     */
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView emptyView;
    private MenuBottomSheet menuDialog;
    /**
     * True when the start row is a group with a positive count, or once the user has moved past
     * the first page. onItemClick uses it to choose between showing the tapped row and closing the
     * viewer.
     */
    private boolean hasReplyTarget;
    private final int startIndex;

    /**
     * Reads items.get(startIndex) at once, so startIndex must be a valid index into the list. The
     * presenter is built before the dialog because the dialog comes from it. Only the dismiss
     * listener releases the two event subscriptions made here.
     */
    public MediaStoriesViewer(BaseActivity baseActivity, List<StoryRow.Item> items, int startIndex, StoryViewerListener callback, MediaEditListener mediaEditListener) {
        this.activity = baseActivity;
        this.items = items;
        this.startIndex = startIndex;
        this.listener = callback;
        StoryRow.Item startItem = items.get(startIndex);
        hasReplyTarget = startItem instanceof StoryGroup && ((StoryGroup) startItem).count > 0;
        presenter = new StoryViewerPresenter(baseActivity, startIndex, items, this, this);
        viewerDialog = presenter.createDialog();
        EventBus.getInstance().register(this, EventBus.EVENT_MEDIA_SENT);
        EventBus.getInstance().register(this, EventBus.EVENT_STORY_UPDATED);
        // The show handler adds this viewer as a lifecycle observer and sets up the reply editor
        // for the start row. The dismiss handler undoes the observer and the subscriptions.
        viewerDialog.setOnShowListener((dialog) -> onViewerShow(baseActivity, mediaEditListener, items, dialog));
        viewerDialog.setOnDismissListener((dialog) -> onViewerDismiss(baseActivity, callback, dialog));
    }

    /**
     * Runs when the comments sheet appears. If the light theme is off, it tints the sheet
     * background with the sheet color and, from API 21, also colors the navigation bar. It then
     * asks for a page refresh after 100 ms and loads the replies by the story's server id
     * (getSId), not its local id.
     */
    private void onCommentSheetShow(Story story, DialogInterface dialog) {
        if (!getDataManager().isLightThemeEnabled()) {
            View sheetView = sheetDialog.findViewById(R.id.design_bottom_sheet);
            if (sheetView != null) {
                int themeColor = ThemeColors.getColor(ThemeColors.SHEET_BACKGROUND);
                sheetView.getBackground().setColorFilter(new PorterDuffColorFilter(themeColor, PorterDuff.Mode.SRC_IN));
                if (Build.VERSION.SDK_INT >= 21 && sheetDialog.getWindow() != null) {
                    sheetDialog.getWindow().setNavigationBarColor(themeColor);
                    WindowUtils.applyLightNavigation(sheetDialog.getWindow());
                    WindowUtils.applyLightStatus(sheetDialog.getWindow());
                }
            }
        }
        DimenUtils.postDelayed(this::refreshPresenterInternal, 100L);
        LiveData<List<StoryReply>> result = getDataManager().liveGetStoryReplies(story.getSId());
        // The observer is tied to the activity's lifecycle but removes itself on the first value.
        // The list is therefore a one-time snapshot, and later reply changes do not update a sheet
        // that is already open.
        result.observe(activity, new Observer<List<StoryReply>>() {
            @Override
            public void onChanged(List<StoryReply> messages) {
                result.removeObserver(this);
                // onCommentSheetDismiss nulls recyclerView, so a result that arrives after the
                // sheet has closed is dropped here.
                if (recyclerView == null) {
                    return;
                }
                progressBar.setVisibility(View.GONE);
                // An empty result sets the story's comment count to 0 and dismisses the sheet
                // right away. That dismissal runs onCommentSheetDismiss, which reselects the page
                // and clears the sheet fields.
                if (messages.size() == 0) {
                    emptyView.setText(R.string.no_comment);
                    emptyView.setVisibility(View.VISIBLE);
                    story.setCommentCount(0);
                    sheetDialog.dismiss();
                    return;
                }
                // Plain adapter over the snapshot list. Every row inflates the shared card layout
                // and binds through the holder class below.
                recyclerView.setAdapter(new RecyclerView.Adapter() {
                    @Override
                    public int getItemCount() {
                        return messages.size();
                    }

                    @Override
                    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                        ((CommentHolder) holder).bindComment(messages.get(position));
                    }

                    @Override
                    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                        View view = activity.getLayoutInflater().inflate(R.layout.view_common_group_card_item, parent, false);
                        return new CommentHolder(view);
                    }

                    class CommentHolder extends RecyclerView.ViewHolder {
                        private TextView titleView;
                        private TextView subtitleView;
                        private ImageView imageView;

                        CommentHolder(View view) {
                            super(view);
                            imageView = view.findViewById(R.id.image_view);
                            titleView = view.findViewById(R.id.first_tv);
                            subtitleView = view.findViewById(R.id.second_tv);
                            titleView.setTextColor(ThemeColors.getColor(ThemeColors.TITLE_TEXT));
                            subtitleView.setTextColor(ThemeColors.getColor(ThemeColors.SUBTITLE_TEXT));
                            titleView.setTypeface(FontUtils.getRegular());
                            subtitleView.setTypeface(FontUtils.getRegular());
                            // The row position is read with getAdapterPosition when the click
                            // happens, so the chat that opens matches the reply currently bound to
                            // this holder.
                            view.setOnClickListener((clickedView) -> onCommentClick(messages, clickedView));
                        }

                        private void onCommentClick(List messages, View view) {
                            openChat(messages, getAdapterPosition());
                        }

                        public void bindComment(StoryReply message) {
                            // Once the host activity is destroyed, binding stops and the row keeps
                            // whatever it showed before.
                            if (activity.isActivityDestroyed()) {
                                return;
                            }
                            Contact contact = getDataManager().fastGetUser(message.senderId, true);
                            // A reply from an unknown sender clears the avatar and name, so a
                            // reused row does not keep the previous sender's data.
                            if (contact == null) {
                                imageView.setImageDrawable(null);
                                titleView.setText("");
                                subtitleView.setText(TimeFormat.format(message.date.getTime()));
                                return;
                            }
                            // A 40 dp avatar generated from the contact's name and color is shown
                            // first. Only when the contact has an avatar URL is a remote load
                            // started, with that bitmap as its placeholder; otherwise the
                            // generated avatar stays.
                            Bitmap placeholder = AvatarUtils.createAvatar(contact.getName(), contact.getColor(), DimenUtils.dpToPx(40.0F));
                            imageView.setImageBitmap(placeholder);
                            String avatarUrl = contact.getAvatarUrl();
                            if (!DimenUtils.isEmpty(avatarUrl)) {
                                com.bumptech.glide.i_2 request = (com.bumptech.glide.i_2) com.bumptech.glide.b.w(activity).x(avatarUrl).j(j_2.a_4);
                                request.W0(com.bumptech.glide.b.w(activity).u(placeholder));
                                ((com.bumptech.glide.i_2) request.e()).J0(imageView);
                            }
                            titleView.setText(contact.getName());
                            subtitleView.setText(TimeFormat.format(message.date.getTime()));
                        }
                    }
                });
            }
        });
    }

    /**
     * Reselects the current page and drops the sheet references. Nulling recyclerView is what
     * makes a reply load that is still pending ignore its result.
     */
    private void onCommentSheetDismiss(DialogInterface dialog) {
        presenter.selectPage(storyIndex);
        recyclerView = null;
        sheetDialog = null;
    }

    /**
     * Asks for a page refresh 100 ms after the menu shows. It also ORs a system UI visibility flag
     * into the menu window's decor view and keeps any bits already set.
     */
    private void onMenuShow(DialogInterface dialog) {
        DimenUtils.postDelayed(this::refreshPresenter, 100L);
        Window window = menuDialog.getWindow();
        if (window != null) {
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | 1);
        }
    }

    /**
     * Reselects the current page when the menu closes. Clearing the field means onResume and
     * onStoryChanged no longer treat a menu as open.
     */
    private void onMenuDismiss(DialogInterface dialog) {
        presenter.selectPage(storyIndex);
        menuDialog = null;
    }

    /**
     * Handles the item chosen in the story menu. Saving is handed to the listener's media thread,
     * where saveStoryFile copies a file. Copy and share call the static helpers that other screens
     * can also use. Item ids not listed here are ignored.
     */
    private void onMenuItemClick(Story story, MenuItem item) {
        switch (item.getItemId()) {
            // Reply makes the menu's story the current story through onStorySelected, which then
            // updates the presenter.
            case R.id.action_reply:
                onStorySelected(story);
                break;
            case R.id.action_save_to_gallery:
                listener.runOnMediaThread(() -> saveToGallery(story));
                break;
            case R.id.action_copy_label:
                copyStoryText(activity, story);
                break;
            case R.id.action_share:
                shareStory(activity, story);
                break;
            case R.id.action_report:
                reportStory(story);
                break;
            case R.id.action_delete:
                deleteStory(story);
                break;
            case R.id.action_retry:
                retryStory(story);
                break;
        }
    }

    /**
     * Runs each time the viewer dialog shows. It starts lifecycle observation so that onPause and
     * onResume follow the host activity. It then sets up the reply editor for the start row and
     * adds a window flag that onViewerDismiss clears.
     */
    private void onViewerShow(BaseActivity activity, MediaEditListener listener, List items, DialogInterface dialog) {
        LogUtils.logViewerShown();
        activity.getLifecycle().addObserver(this);
        presenter.setupEditor(listener, (StoryRow.Item) items.get(startIndex));
        viewerDialog.getWindow().addFlags(128);
    }

    /**
     * Undoes the setup in reverse order. It stops lifecycle observation, drops the two
     * subscriptions made in the constructor, and calls onPause directly so the media error
     * subscription goes and the page gets its pause refresh. Finally it clears the window flag and
     * notifies the listener, if there is one.
     */
    private void onViewerDismiss(BaseActivity activity, StoryViewerListener listener, DialogInterface dialog) {
        activity.getLifecycle().removeObserver(this);
        EventBus.getInstance().unregister(this, EventBus.EVENT_STORY_UPDATED);
        EventBus.getInstance().unregister(this, EventBus.EVENT_MEDIA_SENT);
        onPause();
        viewerDialog.getWindow().clearFlags(128);
        if (listener != null) {
            listener.onDismiss();
        }
    }

    /**
     * Delayed target of onMenuShow. It makes the same presenter call as refreshPresenterDelayed
     * (used by the views sheet) and refreshPresenterInternal (used by the comments sheet).
     */
    private void refreshPresenter() {
        presenter.refreshPage(storyIndex, false, false);
    }

    /**
     * Called from the capture editor's save callback. Compression and sending run on the
     * background executor through processImageForSend.
     */
    private void onCameraCaptured(MediaItem item) {
        DimenUtils.backgroundExecutor.execute(() -> processImageForSend(item));
    }

    /**
     * Runs on the listener's media thread; saveStoryFile reports the outcome with toasts.
     */
    private void saveToGallery(Story story) {
        saveStoryFile(activity, story);
    }

    /**
     * Opens the chat that holds the tapped reply and positions it at that reply by its uid and
     * timestamp. When the host activity is itself a ChatActivity, the comments sheet and the
     * viewer are closed as well; with any other host they stay open under the new activity.
     */
    private void openChat(List<StoryReply> messages, int index) {
        Intent intent = new Intent(activity, ChatActivity.class);
        Bundle args = new Bundle();
        StoryReply message = messages.get(index);
        if (message == null) {
            return;
        }
        args.putLong("chat_id", message.chatId);
        args.putString("start_msg_uid", message.uid);
        args.putLong("start_msg_time", message.date.getTime());
        intent.putExtras(args);
        activity.startActivity(intent);
        activity.applyTransition();
        if (activity instanceof ChatActivity) {
            if (sheetDialog != null) {
                sheetDialog.dismiss();
            }
            presenter.close();
        }
    }

    /**
     * Opens the editor for a picked image or video and sends the saved result to the story's
     * author. unit is true when handleSharedMedia made its own copy of the content. The editor
     * runs in video mode when mediaType is 9.
     */
    private void sendEditedMedia(File file, int mediaType, ChatRecord chatRecord, boolean unit, String ext) {
        MediaEditorCallback mediaEditorCallback = new MediaEditorCallback() {
            @Override
            public void onItemRemoved(MediaItem item) {
                EditorUtils.onItemRemoved(this, item);
            }

            @Override
            public void onMediaUpdated(List items, b dialog) {
                EditorUtils.onMediaUpdated(this, items, dialog);
            }

            @Override
            public void onMediaSaved(List<MediaItem> items, b dialog) {
                MediaItem mediaItem = items.get(0);
                // A video saved without encode parameters is sent as a document with the original
                // extension and the !unit flag. Anything else goes through sendMediaFile, tagged
                // with the current story's id, or -1 when no story is set; afterwards the input is
                // cleared.
                if (mediaItem.encodeParams == null && mediaItem.isVideo) {
                    getDataManager().sendDocument(mediaItem.path, chatRecord, mediaItem.getName(), !unit, ext, -1L);
                } else {
                    getDataManager().sendMediaFile(mediaItem.path, false, mediaItem.caption, 0, chatRecord, null, mediaItem.encodeParams, false, story == null ? -1 : story.getId());
                }
                dialog.dismiss();
                presenter.clearInput();
            }

            @Override
            public void onVisibilityChanged(boolean visible) {
                // Each time the editor reports it is no longer visible, the file is deleted in the
                // background, but only if this viewer made the copy. A file resolved directly from
                // the picked URI is never deleted here.
                if (unit && !visible) {
                    DimenUtils.backgroundExecutor.execute(() -> FastLog.e("Keyboard file deleted " + file.delete()));
                }
                clearEditor();
            }
        };
        openMediaEditor(file.getAbsolutePath(), mediaType == 9, chatRecord, 0, null, mediaEditorCallback);
    }

    private void showProcessError() {
        Toast.makeText(activity, R.string.error_when_process, Toast.LENGTH_SHORT).show();
    }

    private void refreshPresenterDelayed() {
        presenter.refreshPage(storyIndex, false, false);
    }

    private void refreshPresenterInternal() {
        presenter.refreshPage(storyIndex, false, false);
    }

    /**
     * Runs on the disk executor. If FileFormatter can resolve a local path for the URI, that file
     * is used directly. Otherwise a new media file is created for the author's chat and the
     * content stream is copied into it in 4 KB chunks, and unit is set to true. In both cases the
     * editor is then opened on the UI thread.
     */
    private void handleSharedMedia(Uri path, String mimeType, String ext, ChatRecord msg) {
        boolean unit = false;
        File file = null;
        InputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        try {
            String result = FileFormatter.getLocalPath(path);
            // mediaType is 8 for MIME types that start with image and 9 for everything else.
            // onMediaPicked only passes image and video types, so 9 means video; for example,
            // video/mp4 gives 9.
            int mediaType = mimeType.startsWith("image") ? 8 : 9;
            if (!DimenUtils.isEmpty(result)) {
                file = new File(result);
            } else {
                file = FileFormatter.createMediaFile(ext, msg.type, msg.getChatId(), mediaType, null);
                inputStream = AppShell.getResolver().openInputStream(path);
                if (inputStream != null) {
                    outputStream = new BufferedOutputStream(new FileOutputStream(file));
                    byte[] buffer = new byte[4096];
                    int len;
                    while ((len = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, len);
                    }
                    outputStream.flush();
                    unit = true;
                } else {
                    // A null stream is turned into an IOException so it takes the same cleanup
                    // path as a failed copy: the file is deleted, an error toast is posted, and
                    // the streams are closed.
                    throw new IOException("Can not open stream");
                }
            }
            // Copied into final locals because the lambda posted to the UI thread can only capture
            // effectively final values.
            File finalFile = file;
            int finalMediaType = mediaType;
            boolean finalUnit = unit;
            DimenUtils.runOnUiThread(() -> sendEditedMedia(finalFile, finalMediaType, msg, finalUnit, ext));
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.i("ChatPresenter", "deleted " + file.delete());
            DimenUtils.runOnUiThread(this::showProcessError);
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e4) {
                    e4.printStackTrace();
                }
            }
        } catch (Throwable th) {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e6) {
                    e6.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e7) {
                    e7.printStackTrace();
                }
            }
            throw th;
        }
    }

    /**
     * Same structure as onCommentSheetShow, with two differences: it loads read receipts by the
     * story's local id (getId), and on an empty result it resets the seen count rather than the
     * comment count before dismissing.
     */
    private void onReadReceiptSheetShow(Story story, DialogInterface dialog) {
        if (!getDataManager().isLightThemeEnabled()) {
            View sheetView = sheetDialog.findViewById(R.id.design_bottom_sheet);
            if (sheetView != null) {
                int themeColor = ThemeColors.getColor(ThemeColors.SHEET_BACKGROUND);
                sheetView.getBackground().setColorFilter(new PorterDuffColorFilter(themeColor, PorterDuff.Mode.SRC_IN));
                if (Build.VERSION.SDK_INT >= 21 && sheetDialog.getWindow() != null) {
                    sheetDialog.getWindow().setNavigationBarColor(themeColor);
                    WindowUtils.applyLightNavigation(sheetDialog.getWindow());
                    WindowUtils.applyLightStatus(sheetDialog.getWindow());
                }
            }
        }
        DimenUtils.postDelayed(this::refreshPresenterDelayed, 100L);
        LiveData<List<StoryReadReceipt>> result = getDataManager().liveGetStoryReadReceipts(story.getId());
        // One-shot like the comments loader. Tapping a receipt row opens the reader's detail
        // screen rather than a chat.
        result.observe(activity, new Observer<List<StoryReadReceipt>>() {
            @Override
            public void onChanged(List<StoryReadReceipt> users) {
                result.removeObserver(this);
                if (recyclerView == null) {
                    return;
                }
                progressBar.setVisibility(View.GONE);
                if (users.size() == 0) {
                    emptyView.setText(R.string.no_comment);
                    emptyView.setVisibility(View.VISIBLE);
                    story.setSeenCount(0);
                    sheetDialog.dismiss();
                    return;
                }
                recyclerView.setAdapter(new RecyclerView.Adapter() {
                    @Override
                    public int getItemCount() {
                        return users.size();
                    }

                    @Override
                    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                        ((ReceiptHolder) holder).bindReceipt(users.get(position));
                    }

                    @Override
                    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                        View view = activity.getLayoutInflater().inflate(R.layout.view_common_group_card_item, parent, false);
                        return new ReceiptHolder(view);
                    }

                    class ReceiptHolder extends RecyclerView.ViewHolder {
                        private TextView titleView;
                        private TextView subtitleView;
                        private ImageView imageView;

                        ReceiptHolder(View view) {
                            super(view);
                            imageView = view.findViewById(R.id.image_view);
                            titleView = view.findViewById(R.id.first_tv);
                            subtitleView = view.findViewById(R.id.second_tv);
                            titleView.setTextColor(ThemeColors.getColor(ThemeColors.TITLE_TEXT));
                            subtitleView.setTextColor(ThemeColors.getColor(ThemeColors.SUBTITLE_TEXT));
                            titleView.setTypeface(FontUtils.getRegular());
                            subtitleView.setTypeface(FontUtils.getRegular());
                            view.setOnClickListener((clickedView) -> onReceiptClick(users, clickedView));
                        }

                        private void onReceiptClick(List users, View view) {
                            openRecipientChat(users, getAdapterPosition());
                        }

                        public void bindReceipt(StoryReadReceipt receipt) {
                            if (activity.isActivityDestroyed()) {
                                return;
                            }
                            Contact contact = getDataManager().fastGetUser(receipt.getUserId(), true);
                            if (contact == null) {
                                imageView.setImageDrawable(null);
                                titleView.setText("");
                                subtitleView.setText(TimeFormat.format(receipt.getReadDate().getTime()));
                                return;
                            }
                            Bitmap placeholder = AvatarUtils.createAvatar(contact.getName(), contact.getColor(), DimenUtils.dpToPx(40.0F));
                            imageView.setImageBitmap(placeholder);
                            String avatarUrl = contact.getAvatarUrl();
                            if (!DimenUtils.isEmpty(avatarUrl)) {
                                com.bumptech.glide.i_2 request = (com.bumptech.glide.i_2) com.bumptech.glide.b.w(activity).x(avatarUrl).j(j_2.a_4);
                                request.W0(com.bumptech.glide.b.w(activity).u(placeholder));
                                ((com.bumptech.glide.i_2) request.e()).J0(imageView);
                            }
                            titleView.setText(contact.getName());
                            subtitleView.setText(TimeFormat.format(receipt.getReadDate().getTime()));
                        }
                    }
                });
            }
        });
    }

    /**
     * Opens the detail screen for the user who read the story, passing only the user id. Unlike
     * openChat, it leaves both the sheet and the viewer open.
     */
    private void openRecipientChat(List<StoryReadReceipt> users, int index) {
        StoryReadReceipt receipt = users.get(index);
        if (receipt == null) {
            return;
        }
        Intent intent = new Intent(activity, ChatDetailActivity.class);
        Bundle args = new Bundle();
        args.putLong("recipient_id", receipt.getUserId());
        intent.putExtras(args);
        activity.startActivity(intent);
    }

    /**
     * Looks up the singleton on every call instead of storing it in a field.
     */
    private DataManager getDataManager() {
        return DataManager.getInstance();
    }

    /**
     * Counterpart of onCommentSheetDismiss for the views sheet. Both use the same shared sheet
     * fields.
     */
    private void onSeenSheetDismiss(DialogInterface dialog) {
        presenter.selectPage(storyIndex);
        recyclerView = null;
        sheetDialog = null;
    }

    /**
     * Builds a new ChatRecord for each reply, with type 1 and the current story's author as
     * recipient, so every reply path targets a one-to-one chat with that author. story must be set
     * before this is called.
     */
    private ChatRecord createMessageParams() {
        ChatRecord msg = new ChatRecord();
        msg.type = 1;
        msg.recipientId = story.getUserId();
        return msg;
    }

    private void dismissSeenSheet(View view) {
        if (sheetDialog != null) {
            sheetDialog.dismiss();
        }
    }

    /**
     * Static so other screens can reuse it. A story with empty data does nothing; otherwise the
     * data is copied under the clip label story_text and a toast confirms it.
     */
    public static void copyStoryText(Context context, Story story) {
        if (DimenUtils.isEmpty(story.getData())) {
            return;
        }
        ClipData clipData = ClipData.newPlainText("story_text", story.getData());
        SystemServices.getClipboard().setPrimaryClip(clipData);
        Toast.makeText(context, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
    }

    /**
     * Stories with status 0 or 1 are removed locally only. Any other status is first deleted on
     * the server, and removed locally only after a successful reply. onRequestStart and
     * onRequestDone wrap the network call.
     */
    private void deleteStory(Story story) {
        if (!(story.getStatus() == 0 || story.getStatus() == 1)) {
            this.listener.onRequestStart();
            presenter.refreshPage(storyIndex, false, false);
            // The request uses the story's server id and the current user's id. On every failure
            // path the callback shows a toast and reselects the page, so the viewer stays open.
            getDataManager().remoteDeleteStory(story.getSId(), DataManager.getInstance().getCurrentUser().getId(), new ApiCallback() {
                @Override
                public void onSuccess(String response_body) {
                    listener.onRequestDone();
                    try {
                        JSONObject json = new JSONObject(response_body);
                        // The response is checked in this order: an error flag fails first, then a
                        // no_rights flag, and only after both is the data array read as the
                        // recipients to notify. A missing error or data key throws JSONException
                        // and lands in the generic error branch.
                        if (json.getBoolean("error")) {
                            Toast.makeText(activity, R.string.error_when_process, Toast.LENGTH_SHORT).show();
                            presenter.selectPage(storyIndex);
                        } else if (json.has("no_rights") && json.getBoolean("no_rights")) {
                            Toast.makeText(activity, R.string.you_are_not_allowed_to_perform_this_action, Toast.LENGTH_SHORT).show();
                            presenter.selectPage(storyIndex);
                        } else {
                            JSONArray recipients = json.getJSONArray("data");
                            // The database delete runs on the storage queue. File removal and the
                            // push to recipients then run on the background executor, and the push
                            // is skipped when the client is not connected. The toast and the
                            // viewer close happen at once, without waiting for either.
                            AppDatabase.postToStorage(() -> {
                                DataManager.getInstance().deleteStoryWithId(story.getId());
                                DimenUtils.backgroundExecutor.execute(() -> {
                                    AppShell.getTaskManager().removeTask(story.getIdForTask());
                                    if (!DimenUtils.isEmpty(story.getMediaLocalPath())) {
                                        new File(story.getMediaLocalPath()).delete();
                                    }
                                    try {
                                        JSONObject data = new JSONObject();
                                        data.put("story_id", story.getSId());
                                        data.put("recipients", recipients);
                                        if (DataManager.getInstance().isClientConnected()) {
                                            DataManager.getInstance().pushStoryDeletedNotification(data);
                                        }
                                    } catch (Exception e) {
                                        FastLog.d(e);
                                    }
                                });
                            }, "MSV_^%1");
                            Toast.makeText(activity, R.string.story_deleted, Toast.LENGTH_SHORT).show();
                            presenter.close();
                        }
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                        Toast.makeText(activity, R.string.error_when_process, Toast.LENGTH_SHORT).show();
                        presenter.selectPage(storyIndex);
                    }
                }

                @Override
                public void onError(ApiException error) {
                    listener.onRequestDone();
                    Toast.makeText(activity, R.string.error_occur, Toast.LENGTH_SHORT).show();
                    presenter.selectPage(storyIndex);
                }
            });
            return;
        }
        // Local-only path. It removes the pending task, posts a deleted event on the UI thread,
        // and deletes the row. The media file is removed only when the story needs no encoding and
        // has encode parameters. The viewer closes without waiting.
        AppDatabase.postToStorage(() -> {
            AppShell.getTaskManager().removeTask(story.getIdForTask());
            DimenUtils.runOnUiThread(() -> EventBus.getInstance().post(EventBus.EVENT_STORY_DELETED, story));
            DataManager.getInstance().deleteStoryWithId(story.getId());
            DimenUtils.backgroundExecutor.execute(() -> {
                if (!DimenUtils.isEmpty(story.getMediaLocalPath()) && !story.needMediaEncode() && story.encodeParams != null) {
                    new File(story.getMediaLocalPath()).delete();
                }
            });
        }, "MSV_@!#1");
        presenter.close();
    }

    /**
     * Reports the story by its server id under the current user. Success and failure both end the
     * request, show a toast and reselect the page, so the viewer stays open in either case.
     */
    private void reportStory(Story story) {
        this.listener.onRequestStart();
        presenter.refreshPage(storyIndex, false, false);
        getDataManager().remoteReportStory(story.getSId(), DataManager.getInstance().getCurrentUser().getId(), new ApiCallback() {
            @Override
            public void onSuccess(String response_body) {
                listener.onRequestDone();
                Toast.makeText(activity, R.string.story_reported, Toast.LENGTH_SHORT).show();
                presenter.selectPage(storyIndex);
            }

            @Override
            public void onError(ApiException error) {
                listener.onRequestDone();
                Toast.makeText(activity, R.string.error_occur, Toast.LENGTH_SHORT).show();
                presenter.selectPage(storyIndex);
            }
        });
    }

    /**
     * Every editor callback calls this when the editor hides. Clearing mediaEditor lets onResume
     * reselect pages again, and the page under the editor is reselected now.
     */
    private void clearEditor() {
        mediaEditor = null;
        presenter.selectPage(storyIndex);
    }

    /**
     * Retrying opens the navigator's story details screen; nothing is re-sent from this class.
     */
    private void retryStory(Story story) {
        MainNavigator.openStoryDetails(story);
    }

    /**
     * Shared final step for every sent reply. A non-null message is linked to the current story,
     * while senders that only enqueue a task pass null. It then shows a sending toast with a set
     * gravity, puts the presenter in its sending state, and forwards the message, which may be
     * null, to the listener.
     */
    private synchronized void onMessageSent(ChatMessage message) {
        if (message != null) {
            message.story = story;
        }
        Toast toast = Toast.makeText(activity, R.string.sending__, Toast.LENGTH_SHORT);
        toast.setGravity(17, 0, 0);
        toast.show();
        presenter.showSending();
        listener.sendPendingMessage(message);
    }

    /**
     * Static share helper. A text story goes straight to a plain-text SEND intent without a
     * chooser. A media story needs its local file to exist; it is shared through a chooser with
     * the file as a stream and, when there is one, a caption.
     */
    public static void shareStory(Context context, Story story) {
        if (story.isText()) {
            String data = story.getData();
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", data);
            context.startActivity(shareIntent);
            return;
        }

        File localFile = new File(story.getMediaLocalPath());
        if (!localFile.exists()) {
            Toast.makeText(context, R.string.file_not_found, Toast.LENGTH_SHORT).show();
            return;
        }

        // The MIME type comes from the file's extension when one is found. Otherwise the story
        // type decides: 1 gives image/jpeg, 2 video/mp4, 3 audio/m4a, 4 audio/ogg, and any other
        // type application/octet-stream. For example, a type 2 story whose path has no extension
        // is shared as video/mp4.
        String ex = FileFormatter.getFileExtension(story.getMediaLocalPath(), 4);
        String mimeType = DimenUtils.isEmpty(ex) ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ex);
        String caption = null;
        // Voice stories always get the localized voice note label as caption. Audio and other
        // media stories use their data text as caption only when it is non-empty; other types get
        // none.
        if (story.isVoice()) {
            caption = AppShell.getLocalizedString(R.string.voice_note);
        } else if (story.isAudio()) {
            if (!DimenUtils.isEmpty(story.getData())) {
                caption = story.getData();
            }
        } else if (story.isMedia() && !DimenUtils.isEmpty(story.getData())) {
            caption = story.getData();
        }
        if (mimeType == null) {
            switch (story.getType()) {
                case 1:
                    mimeType = "image/jpeg";
                    break;
                case 2:
                    mimeType = "video/mp4";
                    break;
                case 3:
                    mimeType = "audio/m4a";
                    break;
                case 4:
                    mimeType = "audio/ogg";
                    break;
                default:
                    mimeType = "application/octet-stream";
                    break;
            }
        }
        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType(mimeType);
        Uri shareUri;
        // From API 24 the file is exposed through FileUris and a flag is added to the intent. If
        // that lookup throws, it falls back to a plain file URI, which is also what older releases
        // use.
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                shareUri = FileUris.getUri(localFile);
                shareIntent.addFlags(1);
            } catch (Exception ignored) {
                shareUri = Uri.fromFile(localFile);
            }
        } else {
            shareUri = Uri.fromFile(localFile);
        }
        shareIntent.putExtra("android.intent.extra.STREAM", shareUri);
        if (!DimenUtils.isEmpty(caption)) {
            shareIntent.putExtra("android.intent.extra.TEXT", caption);
        }
        // If no app can handle the chooser intent, the exception is logged and a toast is shown
        // instead of letting it propagate.
        try {
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.action_share)));
        } catch (ActivityNotFoundException e) {
            FastLog.d(e);
            Toast.makeText(context, R.string.no_app_found_for_that, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Refreshes the page, then opens a single-item editor for the path with the given reply target
     * and caption; the callback decides what happens on save and on close. The video branch passes
     * duration in seconds, and every other caller passes 0.
     */
    private void openMediaEditor(String path, boolean isVideo, ChatRecord msg, int duration, String caption, MediaEditorCallback callback) {
        presenter.refreshPage(storyIndex, false, false);
        MediaItem mediaItem = new MediaItem(0, 0, 0L, path, duration, isVideo);
        mediaEditor = new MediaEditor(activity, Collections.singletonList(mediaItem), caption, Collections.singletonList(msg), null, callback, false, true, false);
        mediaEditor.show2();
    }

    /**
     * Runs on the background executor after the camera editor saves. Files over 200 KB (204800
     * bytes) are compressed into a new JPEG; smaller files are moved there by rename, or copied if
     * the rename fails. delete records whether the source is removed afterwards, and tempFile ends
     * up naming the file that is sent.
     */
    private void processImageForSend(MediaItem mediaItem) {
        boolean delete = true;
        File tempFile;
        File file;
        ChatRecord msg = createMessageParams();
        if (msg == null) {
            return;
        }

        tempFile = FileFormatter.createMediaFile("jpg", msg.type, msg.getChatId(), 8, null);
        file = new File(mediaItem.path);

        // Example: a 300 KB capture is compressed into tempFile and the original is deleted. If
        // compressImage returns null, the original is sent itself and kept.
        if (file.length() > 200 * 1024L) {
            if (FileFormatter.compressImage(mediaItem.path, false, tempFile.getAbsolutePath()) != null) {
                delete = true;
            } else {
                delete = false;
                tempFile = file;
            }
        } else {
            try {
                // After a successful rename nothing is left at the old path, so delete becomes
                // false. After a fallback copy, delete stays true and the original is removed.
                // Example: a 150 KB file is renamed when the rename succeeds.
                if (!file.renameTo(tempFile)) {
                    FileFormatter.copyFile(mediaItem.path, tempFile.getAbsolutePath());
                } else {
                    delete = false;
                }
            } catch (IOException e) {
                e.printStackTrace();
                FastLog.d(e);
                ErrorLogger.log(e);
                tempFile.delete();
                delete = false;
                tempFile = file;
            }
        }
        if (delete) {
            file.delete();
        }
        getDataManager().sendMediaFile(tempFile.getAbsolutePath(), mediaItem.isVideo, mediaItem.caption, mediaItem.type, msg, null, mediaItem.encodeParams, false, story == null ? -1 : story.getId());
    }

    /**
     * Copies the story's media into a stories folder, inside a folder named after the app, on
     * external storage. The file name is the story's hash, or the hash of story_ plus the id when
     * there is no hash, followed by the story's extension; for example, id 42 with no hash uses
     * the hash of story_42. An existing target is not copied again but still reports success, and
     * a copy failure shows an error and returns.
     */
    public static void saveStoryFile(Context context, Story story) {
        int messageResId;
        if (FileFormatter.isExternalStorageAvailable()) {
            File exDir = new File(Environment.getExternalStorageDirectory(), AppShell.getLocalizedString(R.string.app_name));
            File file = new File(exDir, "OnDjoss Stories");
            file.mkdirs();
            String name = (story.getHash() == null) ? DimenUtils.hash("story_" + story.getId()) : story.getHash();
            File outFile = new File(file, name + "." + story.getExt());

            if (!outFile.exists()) {
                try {
                    FileFormatter.copyFile(story.getMediaLocalPath(), outFile.getAbsolutePath());
                    // The new file is passed to the media scanner right after the copy; a failed
                    // copy skips this step.
                    FileFormatter.scanMediaFile(Uri.fromFile(outFile));
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(context, R.string.error_when_process, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            messageResId = R.string.saved_to_gallery;
        } else {
            messageResId = R.string.external_storage_not_available;
        }
        Toast.makeText(context, messageResId, Toast.LENGTH_SHORT).show();
    }

    /**
     * The location reply carries the story, and its result goes through onMessageSent once the
     * message is created.
     */
    private void sendLocationMessage(boolean hasPlace, float lat, float lng, String placeName) {
        getDataManager().sendLocation(hasPlace, lat, lng, placeName, createMessageParams(), null, story).setResultCallback(new Results.ResultCallback<ChatMessage>() {
            @Override
            public void onResult(ChatMessage result) {
                onMessageSent(result);
            }
        });
    }

    /**
     * Callback from the recorder. l is compared with 700 and divided by 1000 for the duration:
     * below 700 the file is deleted and a hold-to-record hint is shown. Otherwise an ogg
     * AudioDraft addressed to the story's author is queued as a SendStoryTask, with duration in
     * whole seconds, so 1999 becomes 1.
     */
    private void sendVoiceRecording(ChatRecord msg, long l, File audioFile, byte[] array) {
        if (l < 700) {
            Toast.makeText(activity, R.string.InputPanel_tap_and_hold_to_record_a_voice_message_release_to_send, Toast.LENGTH_SHORT).show();
            audioFile.delete();
            return;
        }
        AudioDraft item = new AudioDraft();
        item.mimeType = "audio/ogg";
        item.chatType = msg.type;
        item.recipientId = msg.recipientId;
        item.type = 13;
        item.uuid = DataManager.getInstance().generateUUID();
        System.currentTimeMillis();
        item.size = audioFile.length();
        item.path = audioFile.getAbsolutePath();
        item.type = 13;
        item.data = array;
        item.storyId = story == null ? -1 : story.getId();
        item.duration = (int) (l / 1000L);
        // No message object exists at this point, so onMessageSent receives null.
        AppShell.getTaskManager().enqueue(new SendStoryTask(item, false));
        onMessageSent(null);
    }

    /**
     * Sends the contact JSON returned by request 178 as a reply linked to the story.
     */
    private void sendContact(String json) {
        getDataManager().sendPhoneBook(json, createMessageParams(), null, story).setResultCallback(new Results.ResultCallback<ChatMessage>() {
            @Override
            public void onResult(ChatMessage result) {
                onMessageSent(result);
            }
        });
    }

    /**
     * Re-checks the phone book only when permission was granted, but asks the listener to refresh
     * the presenter in every case.
     */
    private void onPhoneBookResult(Boolean granted) {
        if (granted) {
            getDataManager().checkPhoneBook();
        }
        listener.onPresenterRefresh();
    }

    /**
     * Builds the views sheet. It uses the same layout and the same shared fields as the comments
     * sheet, and takes the title's plural from the stored seen count. The list itself loads in
     * onReadReceiptSheetShow once the sheet is visible.
     */
    private void showSeenSheet(Story story) {
        sheetDialog = new BottomSheetDialog(activity);
        sheetDialog.setOnShowListener((dialog) -> onReadReceiptSheetShow(story, dialog));
        sheetDialog.setOnDismissListener((dialog) -> onSeenSheetDismiss(dialog));

        View sheetView = View.inflate(activity, R.layout.sheet_story_seen, null);
        sheetView.findViewById(R.id.sheet_close_btn).setOnClickListener((clickedView) -> dismissSeenSheet(clickedView));
        TextView titleView = sheetView.findViewById(R.id.sheet_title);
        titleView.setTextColor(ThemeColors.getColor(ThemeColors.TITLE_TEXT));
        sheetView.findViewById(R.id.shadow_view).setBackgroundColor(ThemeColors.getColor(ThemeColors.SHADOW_COLOR));
        progressBar = sheetView.findViewById(R.id.progress_bar);
        emptyView = sheetView.findViewById(R.id.empty_tv);
        recyclerView = sheetView.findViewById(R.id.sheet_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(null);

        int totalSeen = story.getSeenCount();
        titleView.setTypeface(FontUtils.getTitle());
        titleView.setText(activity.getResources().getQuantityString(R.plurals.d_views, totalSeen, totalSeen));

        sheetDialog.setContentView(sheetView);
        sheetDialog.show();
    }

    private void onLocationDisabledConfirmed() {
        listener.openLocationSettings();
    }

    private void dismissCommentSheet(View view) {
        if (sheetDialog != null) {
            sheetDialog.dismiss();
        }
    }

    @Override
    public void onRefreshRequest() {
        presenter.refreshPage(storyIndex, false, false);
    }

    /**
     * Both this and isInputEnabled always return true, so every page offers replies and input.
     */
    @Override
    public boolean isStoryReplyEnabled() {
        return true;
    }

    /**
     * Tags the prepared draft with the current story's id, or -1 when no story is set, then queues
     * it as a SendStoryTask.
     */
    @Override
    public void sendStoryMedia(ChatMessage msg, AudioDraft draft) {
        draft.storyId = story == null ? -1 : story.getId();
        AppShell.getTaskManager().enqueue(new SendStoryTask(draft, false));
        onMessageSent(null);
    }

    /**
     * Only MIME types that map to a known extension and start with image or video (case ignored)
     * are accepted; anything else is dropped without a message. Example: image/png passes with
     * extension png. The reply target is built on the calling thread before the work moves to the
     * disk executor.
     */
    @Override
    public void onMediaPicked(Uri uri, String mime) {
        String ex = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
        if (DimenUtils.isEmpty(ex)) {
            return;
        }

        String lower = mime.toLowerCase();
        if (!lower.startsWith("image") && !lower.startsWith("video")) {
            return;
        }

        final ChatRecord chatRecord = createMessageParams();

        DimenUtils.diskExecutor.execute(() -> handleSharedMedia(uri, mime, ex, chatRecord));
    }

    @Override
    public void onAudioPickerRequest() {
        // Each attachment request below returns early while audio is recording, so no other input
        // starts during a voice message.
        if (getDataManager().isRecordingAudio()) {
            return;
        }
        listener.startAudioRecording(createMessageParams());
    }

    @Override
    public void onLocationRequest() {
        if (getDataManager().isRecordingAudio()) {
            return;
        }

        // With GPS on, the picker opens directly. Otherwise a confirm dialog is shown, and its yes
        // action opens the location settings through onLocationDisabledConfirmed.
        if (DimenUtils.isGpsEnabled()) {
            listener.openLocationPicker();
        } else {
            listener.showConfirmDialog(true, R.string.location_disabled, R.string.location_disabled_desc, R.string.yes, R.string.cancel,
                    () -> onLocationDisabledConfirmed());
        }
    }

    @Override
    public void onDocumentRequest() {
        if (getDataManager().isRecordingAudio()) {
            return;
        }

        ChatRecord msg = createMessageParams();
        listener.sendMessageParams(msg);
    }

    @Override
    public void onPhoneBookRequest() {
        if (getDataManager().isRecordingAudio()) {
            return;
        }
        listener.checkPhoneBookPermission((granted) -> onPhoneBookResult(granted));
    }

    @Override
    public void onCameraRequest() {
        if (getDataManager().isRecordingAudio()) {
            return;
        }
        ChatRecord msg = createMessageParams();
        // The capture screen receives the reply target, the caption currently typed in the
        // presenter, and the story.
        listener.openCameraCapture(msg, presenter.getCaption().toString(), story);
    }

    /**
     * Creates the temporary file before the camera opens, and the request 183 branch later reads
     * it from captureFile. If the file cannot be created, an error toast is shown and no camera is
     * opened.
     */
    @Override
    public void onCaptureRequest() {
        try {
            captureFile = FileFormatter.createTempFile("capture", ".jpg");
            listener.openCameraFile(captureFile);
        } catch (IOException e) {
            e.printStackTrace();
            showProcessError();
        }
    }

    /**
     * Called on every page change. From the second call on, the page being left is refreshed and
     * hasReplyTarget becomes true. The new index is then stored and selected, and any open sheet
     * or menu is closed and its field cleared.
     */
    @Override
    public void onStoryChanged(int index) {
        if (storyIndex != -1) {
            hasReplyTarget = true;
            presenter.refreshPage(storyIndex, true, false);
        }
        storyIndex = index;
        presenter.selectPage(index);

        if (sheetDialog != null) {
            // Dismissing runs the sheet's own dismiss listener, which calls selectPage with the
            // index that was just stored.
            sheetDialog.dismiss();
            sheetDialog = null;
        }
        if (menuDialog != null) {
            menuDialog.dismiss();
            menuDialog = null;
        }
    }

    @Override
    public void onVoiceRecordStart() {
        ChatRecord msg = createMessageParams();
        // The reply target is built when recording starts, so the finished recording goes to the
        // author of the story shown at that moment, even if the page changes meanwhile.
        getDataManager().startRecording(msg.type, msg.recipientId, (l, audioFile, array) -> sendVoiceRecording(msg, l, audioFile, array));
    }

    /**
     * With retry true, the story's pending task is removed; if the task manager reports it could
     * not remove it, the story gets transfer state 1 and that state is saved on the storage queue.
     * With retry false, the user's own stories open the details screen and other stories get a
     * RetryStoryTask.
     */
    @Override
    public void onStoryTransferRequest(Story story, boolean retry) {
        if (retry) {
            AppShell.getTaskManager().removeTask(story.getIdForTask()).setResultCallback(new Results.ResultCallback<Boolean>() {

                private void updateTransfer(Story story) {
                    getDataManager().updateStoryTransferState(story.getId(), story.getTransferState());
                }

                @Override
                public void onResult(Boolean result) {
                    if (!result) {
                        story.setTransferState(1);
                        AppDatabase.postToStorage(() -> updateTransfer(story), "MSV_7");
                    }
                }
            });
        } else {
            if (story.isFromMe()) {
                retryStory(story);
            } else {
                AppShell.getTaskManager().enqueue(new RetryStoryTask(story));
            }
        }
    }

    @Override
    public void onVideoRequest() {
        if (getDataManager().isRecordingAudio()) {
            return;
        }

        listener.openVideoCapture(createMessageParams());
    }

    /**
     * Pauses the story before requesting transient audio focus on the music stream.
     * onAudioFocusRelease gives the focus up again.
     */
    @Override
    public void onAudioFocusRequest() {
        presenter.pauseStory();
        SystemServices.getAudioManager().requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    /**
     * Cancelling stops a running recording with false as the first argument. onVoiceRecordStop
     * passes true and the caller's unit flag instead.
     */
    @Override
    public void onVoiceRecordCancel() {
        if (getDataManager().isRecordingAudio()) {
            getDataManager().stopRecording(false, true);
        }
    }

    /**
     * Opens the URL with a VIEW intent and puts this app's package name in the browser application
     * id extra. If no app can handle it, the intent is logged and nothing else happens.
     */
    @Override
    public void onLinkClick(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent("android.intent.action.VIEW", uri);
        intent.putExtra("com.android.browser.application_id", activity.getPackageName());
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            Log.w("URLSpan", "Activity was not found for intent, " + intent.toString());
        }
    }

    /**
     * Does nothing for empty text or when no story is selected. The input is cleared before the
     * send starts, the message carries the story's server id, and its result goes through
     * onMessageSent.
     */
    @Override
    public void onTextSend(CharSequence text) {
        if (!TextUtils.isEmpty(text) && story != null) {
            presenter.clearInput();
            getDataManager().sendMessage(text, createMessageParams(), null, story.getSId()).setResultCallback(new Results.ResultCallback<ChatMessage>() {
                @Override
                public void onResult(ChatMessage result) {
                    onMessageSent(result);
                }
            });
        }
    }

    @Override
    public void onAudioFocusRelease() {
        SystemServices.getAudioManager().abandonAudioFocus(this);
    }

    @Override
    public void onPresenterReset() {
        presenter.selectPage(storyIndex);
    }

    /**
     * Builds the output name from VID_, a formatted timestamp, the chat type and the chat id, with
     * an .mp4 extension, inside the video storage directory. The path is kept for request 182.
     * createMessageParams always sets type 1, so the id is the recipient's; for example, author 7
     * gives a name ending _1_7.mp4.
     */
    @Override
    public void onVideoRecordRequest() {
        if (getDataManager().isRecordingAudio()) {
            return;
        }
        ChatRecord msg = createMessageParams();
        File storageDir = FileFormatter.getStorageDir(9, true);
        long chatId = msg.type == 1 ? msg.recipientId : msg.groupId;
        File videoFile = new File(storageDir,
                "VID_" + FileFormatter.dateFormat.format(System.currentTimeMillis()) +
                        "_" + msg.type + "_" + chatId + ".mp4");
        videoPath = videoFile.getAbsolutePath();
        listener.openVideoFile(videoFile);
    }

    @Override
    public void onVoiceRecordStop(boolean unit) {
        if (getDataManager().isRecordingAudio()) {
            getDataManager().stopRecording(true, unit);
        }
    }

    @Override
    public void onPresenterUpdate() {
        presenter.onResume();
    }

    @Override
    public b getDialog() {
        return viewerDialog;
    }

    @Override
    public void onKeyboardHide() {
        listener.hideKeyboard();
    }

    @Override
    public boolean isInputEnabled() {
        return true;
    }

    /**
     * Handles results only when the result code is -1 and the request code is between 177 and 183.
     * It returns true for those codes even when it ignores the data, and false for anything else
     * so the host can handle it. One reply target is built first and shared by the branches,
     * except 183, which builds its own.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == -1) {
            ChatRecord msg = createMessageParams();
            Uri docUri;
            // 177: the path of an edited image arrives in EXTRA_TEXT. The editor opens on it, and
            // saving sends it as media linked to the story.
            if (requestCode == 177) {
                if (data == null) {
                    return true;
                }
                String fullPath = data.getStringExtra("android.intent.extra.TEXT");
                if (DimenUtils.isEmpty(fullPath)) {
                    return true;
                }
                openMediaEditor(fullPath, false, msg, 0, null, new MediaEditorCallback() {
                    private void onEditorClose(boolean b) {
                        // When the editor hides, the returned file is deleted on the background
                        // executor, and clearEditor runs every time.
                        if (!b) {
                            DimenUtils.backgroundExecutor.execute(() -> FastLog.a("Delete after return cancelled " + new File(fullPath).delete()));
                        }
                        clearEditor();
                    }

                    @Override
                    public void onItemRemoved(MediaItem item) {
                        EditorUtils.onItemRemoved(this, item);
                    }

                    @Override
                    public void onVisibilityChanged(boolean b) {
                        onEditorClose(b);
                    }

                    @Override
                    public void onMediaUpdated(List items, b dialog) {
                        EditorUtils.onMediaUpdated(this, items, dialog);
                    }

                    @Override
                    public void onMediaSaved(List<MediaItem> items, b dialog) {
                        MediaItem item = items.get(0);
                        getDataManager().sendMediaFile(item.path, false, item.caption, 0, msg, null, item.encodeParams, false, story == null ? -1 : story.getId());
                        dialog.dismiss();
                    }
                });
                return true;
            } else if (requestCode == 178) {
                String json = data.getStringExtra("android.intent.extra.TEXT");
                if (json == null) {
                    return true;
                }
                sendContact(json);
                return true;
            } else if (requestCode == 179) {
                if (data == null) {
                    return true;
                }
                List<AudioItem> items = data.getParcelableArrayListExtra("extra_selected_music");
                ArrayList<String> pathArr = null;
                ArrayList<String> fileArr = null;
                ArrayList<Uri> fileTagsArr = null;
                for (AudioItem item : items) {
                    if (!DimenUtils.isEmpty(item.filePath)) {
                        getDataManager().sendMusicFile(item, null, null, true, true, msg, story == null ? -1 : story.getId());
                        onMessageSent(null);
                    } else if (item.uri != null) {
                        docUri = item.uri;
                        String fullPath = FileFormatter.getLocalPathOrNull(docUri);
                        String fileTag = docUri.toString();
                        if (fullPath != null) {
                            if (pathArr == null) {
                                pathArr = new ArrayList<>();
                                fileArr = new ArrayList<>();
                            }
                            pathArr.add(fullPath);
                            fileArr.add(fileTag);
                        } else {
                            if (fileTagsArr == null) {
                                fileTagsArr = new ArrayList<>();
                            }
                            fileTagsArr.add(docUri);
                        }
                    }
                }
                // The batch is sent once, with the shared reply target as its only chat item, and
                // only when at least one URI item was collected.
                if (pathArr != null || fileTagsArr != null) {
                    List<RowView.ChatItem> chatRecords = new ArrayList<>();
                    chatRecords.add(msg);
                    getDataManager().sendMultipleFiles(chatRecords, null, pathArr, fileArr, fileTagsArr, null, story);
                }
                return true;
            } else if (requestCode == 180) {
                String locationJson = data.getStringExtra("android.intent.extra.TEXT");
                if (locationJson == null) {
                    Toast.makeText(activity, R.string.error_when_process, Toast.LENGTH_SHORT).show();
                    return true;
                }
                try {
                    String extra = null;
                    float lat = 0.0f;
                    float lng = 0.0f;
                    JSONObject locationObj = new JSONObject(locationJson);
                    boolean isPlace;
                    if (locationObj.getBoolean("from_list")) {
                        String local = locationObj.getString("name");
                        JSONObject locJson = locationObj.getJSONObject("location");
                        String localAddr;
                        try {
                            localAddr = locJson.getString("address");
                        } catch (JSONException e2) {
                            FastLog.d(e2);
                            try {
                                localAddr = locJson.getJSONArray("formattedAddress").getString(0);
                            } catch (JSONException e3) {
                                FastLog.d(e3);
                                if (locJson.isNull("city")) {
                                    localAddr = locJson.getString("country");
                                } else {
                                    localAddr = locJson.getString("city");
                                }
                            }
                        }
                        extra = !DimenUtils.isEmpty(localAddr) ? local + "~~" + localAddr : local;
                        lat = (float) locJson.getDouble("lat");
                        lng = (float) locJson.getDouble("lng");
                        isPlace = false;
                    } else {
                        isPlace = locationObj.getBoolean("my_location_focus");
                        lat = (float) locationObj.getDouble("lat");
                        lng = (float) locationObj.getDouble("lng");
                    }
                    sendLocationMessage(isPlace, lat, lng, extra);
                } catch (JSONException e3) {
                    FastLog.d(e3);
                    Toast.makeText(activity, R.string.error_when_process, Toast.LENGTH_SHORT).show();
                }
                return true;
            } else if (requestCode == 181) {
                List<DocumentItem> items = data.getParcelableArrayListExtra("extra_selected_documents");
                ArrayList<String> pathArr = null;
                ArrayList<String> fileArr = null;
                ArrayList<Uri> uriArr = null;
                for (DocumentItem item : items) {
                    if (!DimenUtils.isEmpty(item.path)) {
                        getDataManager()
                                .sendDocument(Uri.fromFile(new File(item.path)), item.mimeType, null, null, story == null ? -1L : story.getId(), msg)
                                .setResultCallback(
                                        new Results.PendingResult.ErrorCallback<ChatRecord>() {
                                            @Override
                                            public void onError(ExecutionException e) {
                                                FastLog.d(e);
                                                Toast.makeText(activity, R.string.error_when_process, Toast.LENGTH_SHORT).show();
                                            }

                                            @Override
                                            public void onResult(ChatRecord response) {
                                                Log.i("ChatPresenter", "File send Success");
                                            }
                                        }
                                );
                    } else if (item.uri != null) {
                        docUri = item.uri;
                        String fullPath = FileFormatter.getLocalPathOrNull(docUri);
                        String fileTag = docUri.toString();
                        if (fullPath != null) {
                            if (pathArr == null) {
                                pathArr = new ArrayList<>();
                                fileArr = new ArrayList<>();
                            }
                            pathArr.add(fullPath);
                            fileArr.add(fileTag);
                        } else {
                            if (uriArr == null) {
                                uriArr = new ArrayList<>();
                            }
                            uriArr.add(docUri);
                        }
                    }
                }

                if (pathArr != null || uriArr != null) {
                    List<RowView.ChatItem> chatRecords = new ArrayList<>();
                    chatRecords.add(msg);
                    getDataManager().sendMultipleFiles(chatRecords, null, pathArr, fileArr, uriArr, null, story);
                }
                return true;
            } else if (requestCode == 182) {
                if (DimenUtils.isEmpty(videoPath)) {
                    return true;
                }
                File videoFile = new File(videoPath);
                if (!videoFile.canRead()) {
                    Toast.makeText(activity, R.string.error_when_process, Toast.LENGTH_SHORT).show();
                    Log.i("ChatPresenter", "deleted " + videoFile.delete());
                    return true;
                } else if (videoFile.length() > Long.MAX_VALUE) {
                    Toast.makeText(activity, R.string.file_too_large, Toast.LENGTH_SHORT).show();
                    Log.i("ChatPresenter", "deleted " + videoFile.delete());
                    return true;
                }
                MediaEditorCallback mediaEditorCallback = new MediaEditorCallback() {
                    @Override
                    public void onItemRemoved(MediaItem item) {
                        EditorUtils.onItemRemoved(this, item);
                    }

                    @Override
                    public void onMediaUpdated(List items, b dialog) {
                        EditorUtils.onMediaUpdated(this, items, dialog);
                    }

                    @Override
                    public void onVisibilityChanged(boolean b) {
                        // When the editor hides, the recording at videoPath is deleted on the
                        // background executor, and clearEditor runs every time.
                        if (!b) {
                            DimenUtils.backgroundExecutor.execute(() -> cancelVideo());
                        }
                        clearEditor();
                    }

                    private void cancelVideo() {
                        FastLog.a("Delete video after return cancelled " + new File(videoPath).delete());
                    }

                    @Override
                    public void onMediaSaved(List<MediaItem> items, b dialog) {
                        MediaItem item = items.get(0);
                        // A save without encode parameters sends the original mp4 at videoPath as
                        // a document. Otherwise the edited item goes through sendMediaFile, and
                        // the input is cleared afterwards.
                        if (item.encodeParams == null) {
                            getDataManager().sendDocument(videoPath, msg, item.getName(), false, "mp4", story != null ? story.getId() : -1L);
                        } else {
                            getDataManager().sendMediaFile(item.path, true, item.caption, 0, msg, null, item.encodeParams, true, story != null ? story.getId() : -1L);
                        }
                        dialog.dismiss();
                        presenter.clearInput();
                    }
                };
                openMediaEditor(videoPath, true, msg, FileFormatter.getVideoDurationMs(videoPath) / 1000, null, mediaEditorCallback);
                return true;

            } else if (requestCode == 183) {
                if (captureFile == null) {
                    return true;
                }
                openMediaEditor(captureFile.getAbsolutePath(), false, createMessageParams(), 0, presenter.getCaption().toString(), new MediaEditorCallback() {
                    @Override
                    public void onItemRemoved(MediaItem item) {
                        EditorUtils.onItemRemoved(this, item);
                    }

                    @Override
                    public void onMediaUpdated(List items, b dialog) {
                        EditorUtils.onMediaUpdated(this, items, dialog);
                    }

                    @Override
                    public void onVisibilityChanged(boolean b) {
                        if (!b && captureFile != null) {
                            captureFile.delete();
                        }
                        clearEditor();
                    }

                    @Override
                    public void onMediaSaved(List<MediaItem> items, b dialog) {
                        MediaItem item = items.get(0);
                        onCameraCaptured(item);
                        dialog.dismiss();
                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the options menu for one story and hides the items that do not apply before showing
     * it. The user's own stories get delete, plus retry when status is 0; other users' stories get
     * reply and report. Save needs a media story with a local path, share needs a text story or a
     * local path, and copy label needs a non-text story that has data.
     */
    @Override
    public void onStoryMenuRequest(Story story) {
        menuDialog = new MenuBottomSheet(activity, R.menu.story_view_menu);

        if (story.isMedia()) {
            menuDialog.getMenu().findItem(R.id.action_save_to_gallery).setVisible(!DimenUtils.isEmpty(story.getMediaLocalPath()));
        } else {
            menuDialog.getMenu().findItem(R.id.action_save_to_gallery).setVisible(false);
        }

        menuDialog.getMenu().findItem(R.id.action_share).setVisible(story.isText() || !DimenUtils.isEmpty(story.getMediaLocalPath()));
        menuDialog.getMenu().findItem(R.id.action_report).setVisible(!story.isFromMe());
        menuDialog.getMenu().findItem(R.id.action_reply).setVisible(!story.isFromMe());
        menuDialog.getMenu().findItem(R.id.action_retry).setVisible(story.isFromMe() && story.getStatus() == 0);
        menuDialog.getMenu().findItem(R.id.action_delete).setVisible(story.isFromMe());
        menuDialog.getMenu().findItem(R.id.action_copy_label).setVisible(!story.isText() && !DimenUtils.isEmpty(story.getData()));

        // Menu icons are turned on only for the user's own stories.
        if (story.isFromMe()) {
            menuDialog.setIconsVisible(true);
        }
        menuDialog.setOnShowListener((dialog) -> onMenuShow(dialog));
        menuDialog.setOnDismissListener((dialog) -> onMenuDismiss(dialog));
        menuDialog.setOnItemClickListener((item) -> onMenuItemClick(story, item));
        menuDialog.show();
    }

    /**
     * Refuses while any sheet is open, and shows a toast instead of a sheet when the story has no
     * comments. Otherwise the list views are stored in the shared fields before the sheet shows,
     * because onCommentSheetShow fills them when the replies load.
     */
    @Override
    public void onCommentsRequest(Story story) {
        if (sheetDialog != null) {
            return;
        }

        if (story.getCommentCount() == 0) {
            Toast.makeText(activity, R.string.no_comment, Toast.LENGTH_SHORT).show();
            return;
        }

        sheetDialog = new BottomSheetDialog(activity);
        sheetDialog.setOnShowListener((dialog) -> onCommentSheetShow(story, dialog));
        sheetDialog.setOnDismissListener((dialog) -> onCommentSheetDismiss(dialog));

        View sheetView = View.inflate(activity, R.layout.sheet_story_seen, null);
        sheetView.findViewById(R.id.sheet_close_btn).setOnClickListener((clickedView) -> dismissCommentSheet(clickedView));
        TextView titleView = sheetView.findViewById(R.id.sheet_title);
        titleView.setTextColor(ThemeColors.getColor(ThemeColors.TITLE_TEXT));
        sheetView.findViewById(R.id.shadow_view).setBackgroundColor(ThemeColors.getColor(ThemeColors.SHADOW_COLOR));
        progressBar = sheetView.findViewById(R.id.progress_bar);
        emptyView = sheetView.findViewById(R.id.empty_tv);
        recyclerView = sheetView.findViewById(R.id.sheet_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(null);

        int totalComments = story.getCommentCount();
        titleView.setTypeface(FontUtils.getTitle());
        titleView.setText(activity.getResources().getQuantityString(R.plurals.d_reply, totalComments, totalComments));

        sheetDialog.setContentView(sheetView);
        sheetDialog.show();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
    }

    /**
     * Refreshes the current page and then dismisses the viewer dialog, which runs onViewerDismiss
     * and notifies the listener.
     */
    @Override
    public void onDismiss() {
        presenter.refreshPage(storyIndex, true, false);
        viewerDialog.dismiss();
    }

    /**
     * Runs on the host's pause and is also called directly by onViewerDismiss. It drops the media
     * error subscription and refreshes the page with the last flag set to true.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        EventBus.getInstance().unregister(this, EventBus.EVENT_MEDIA_ERROR);
        presenter.refreshPage(storyIndex, false, true);
    }

    /**
     * Re-registers for media errors. It reselects the page only when nothing is on top of it: no
     * sheet, no menu, no pending media in the presenter and no open editor.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        EventBus.getInstance().register(this, EventBus.EVENT_MEDIA_ERROR);
        if (presenter == null) {
            return;
        }
        if (!(sheetDialog != null || menuDialog != null || presenter.hasPendingMedia() || mediaEditor != null)) {
            presenter.selectPage(storyIndex);
        }
    }

    @Override
    public boolean isPresenterActive() {
        return presenter.isInputVisible();
    }

    /**
     * A story with no recorded views gets a toast instead of an empty sheet.
     */
    @Override
    public void onSeenRequest(Story story) {
        if (story.getSeenCount() == 0) {
            Toast.makeText(activity, R.string.no_view, Toast.LENGTH_SHORT).show();
            return;
        }

        showSeenSheet(story);
    }

    public void showViewer() {
        viewerDialog.show();
    }

    /**
     * Sets the story that every reply path uses. If the story has no contact yet, it is filled
     * from the user cache before the presenter updates the current page.
     */
    @Override
    public void onStorySelected(Story story) {
        this.story = story;
        if (story.contact == null) {
            story.contact = DataManager.getInstance().fastGetUser(this.story.getUserId(), false);
        }
        presenter.updateCurrent();
    }

    /**
     * Marks another user's story as read once it becomes visible; the user's own stories are
     * skipped. For a group row, index picks the story inside the group, and a single row is the
     * story itself. The lookup and the read-date check run on the background executor, and a story
     * that already has a read date queues nothing.
     */
    @Override
    public void onItemVisible(final int index, final StoryRow.Item item) {
        if (item.isFromMe()) {
            return;
        }

        DimenUtils.backgroundExecutor.execute(() -> {
            Story story = item instanceof StoryGroup ? ((StoryGroup) item).stories.get(index) : (Story) item;
            if (story.getReadDate() != null) {
                return;
            }
            AppShell.getTaskManager().enqueue(new MarkStoryReadTask(story, false));
        });
    }

    /**
     * Shows the tapped row once hasReplyTarget is set; before that, a tap closes the viewer.
     */
    @Override
    public void onItemClick(StoryRow.Item item) {
        if (hasReplyTarget) {
            presenter.showItem(items, item);
        } else {
            presenter.close();
        }
    }

    /**
     * Handles three events. STORY_UPDATED copies transfer state, edit data, the local media path
     * and, for the user's own story, the status onto the matching entry in this viewer's list,
     * then passes the row and position to the presenter. MEDIA_ERROR reacts only to the
     * presenter's pending story and shows a toast for status 404. MEDIA_SENT passes the draft to
     * the presenter only when both of its boolean arguments are true.
     */
    @Override
    public void onEvent(int sendId, Object... args) {
        if (sendId == EventBus.EVENT_STORY_UPDATED) {
            Story story = (Story) args[0];
            // A standalone match stops the scan; a match inside a group keeps scanning.
            int groupId = -1, groupIndex = -1;
            for (int i = 0; i < items.size(); i++) {
                StoryRow.Item item = items.get(i);
                if (item instanceof StoryGroup) {
                    List<Story> stories = ((StoryGroup) item).stories;

                    for (int k = 0; k < stories.size(); k++) {
                        Story other = stories.get(k);
                        if (other.getId() == story.getId()) {
                            groupId = i;
                            groupIndex = k;
                            break;
                        }
                    }
                } else {
                    Story other = (Story) item;
                    if (story.getId() == other.getId()) {
                        groupId = i;
                        groupIndex = -1;
                        break;
                    }
                }
            }

            // groupId stays -1 when the story is not in this viewer's list, and the update is then
            // ignored.
            if (groupId < 0 || groupId >= items.size()) {
                return;
            }

            Story other;
            // A groupIndex of -1 marks a standalone row; otherwise it is the position inside the
            // group. The same pair is passed to updateStory.
            if (groupIndex == -1) {
                other = (Story) items.get(groupId);
            } else {
                StoryGroup storyGroup = (StoryGroup) items.get(groupId);
                other = storyGroup.stories.get(groupIndex);
            }

            other.setTransferState(story.getTransferState());
            other.setEditData(story.getEditData());
            if (story.isFromMe()) {
                other.setStatus(story.getStatus());
            }
            other.setMediaLocalPath(story.getMediaLocalPath());
            presenter.updateStory(groupId, groupIndex, other);
        } else if (sendId == EventBus.EVENT_MEDIA_ERROR) {
            Story story = (Story) args[0];
            int status = (Integer) args[1];
            Story pendingStory = presenter.getPendingStory();
            if (pendingStory == null || story == null || pendingStory.getId() != story.getId()) {
                return;
            }

            if (status == 404) {
                Toast.makeText(activity, R.string.file_not_found, Toast.LENGTH_SHORT).show();
            }
        } else if (sendId == EventBus.EVENT_MEDIA_SENT) {
            if (!(Boolean) args[1]) {
                return;
            }

            if (!(Boolean) args[2]) {
                return;
            }
            presenter.handleMediaEdit((AudioDraft) args[0]);
        }
    }

    /**
     * Actions the host performs for the viewer: opening capture and picker screens, checking
     * permissions, showing progress around network calls, controlling the keyboard, and being told
     * when the viewer closes.
     */
    public interface StoryViewerListener {
        void onDismiss();

        void checkPhoneBookPermission(Consumer<Boolean> callback);

        void onRequestStart();

        void runOnMediaThread(Runnable runner);

        void onRequestDone();

        void openVideoFile(File file);

        void sendPendingMessage(ChatMessage msg);

        void openLocationSettings();

        void openLocationPicker();

        void openVideoCapture(ChatRecord msg);

        void sendMessageParams(ChatRecord msg);

        void showConfirmDialog(boolean cancelable, int titleRes, int messageRes, int positiveRes, int negativeRes, Runnable yesRunner);

        void onPresenterRefresh();

        void startAudioRecording(ChatRecord msg);

        void openCameraFile(File file);

        void openCameraCapture(ChatRecord msg, String caption, Story story);

        void hideKeyboard();
    }
}
