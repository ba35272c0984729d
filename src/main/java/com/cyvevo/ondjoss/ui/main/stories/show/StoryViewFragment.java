/*
 * Shows a full-screen reply panel over a story message, letting the user answer the story's author
 * with text or a camera photo. onCreateView builds the InputContainer, and every later lifecycle
 * method dereferences it, so it must run first. onViewCreated takes the story from PendingStory or
 * the saved bundle, registers event and layout observers, binds the story to the input panel and
 * pre-fills text from the arguments. onDestroyView saves the draft and undoes those registrations.
 * A photo reply goes from onAttachPhotoClicked to launchCamera and onActivityResult, then through
 * sendReply and the media viewer callback to MessageSender.
 */
package com.cyvevo.ondjoss.ui.main.stories.show;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.core.view.WindowInsetsCompat;

import app.base.ViewerCallbacks;
import app.base2.AnimatorProvider;
import app.base2.ToolbarFragment;
import app.chat.DefaultListCallback;
import app.chat.ListCallback;
import app.chat.MediaViewer;
import app.chat.Suggestion;
import app.chat.message.MessageItem;
import app.dispatch.ChatSyncManager;
import app.permission.RuntimePermissions;
import app.session.MessageSender;
import app.session.ChatManager;
import app.util.FileUris;
import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.MediaFiles;
import app.util.Utils;
import app.wire.core.Variant;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.data.DataManager;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.widget.InputPanel;
import com.cyvevo.ondjoss.widget.KeyboardHeightLayout;
import com.cyvevo.ondjoss.widget.KeyboardInputView;
import com.cyvevo.ondjoss.widget.WidgetHelper;

import media.MediaItem;

import net.tl.FileLocation;

import protocol.Message;

import serialization.BinaryReader;

import sessionmanager.NetworkManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class StoryViewFragment extends ToolbarFragment implements AnimatorProvider, InputPanel.ChatPresenter, ViewTreeObserver.OnGlobalLayoutListener, EventBus.NotificationListener, ViewerCallbacks {
    /**
     * Per-instance id from DataManager; it tags typing notices and lets onDestroyView cancel
     * network requests made under it.
     */
    private final int accountId = DataManager.getInstance().generateClassGuid();
    /**
     * ARGB colour with alpha 0x50, painted behind the tap area above the input bar.
     */
    private final ColorDrawable backgroundDrawable = new ColorDrawable(0x50000000);
    /**
     * Set true in onResume and false in onPause; the keyboard-close check returns early while it
     * is true.
     */
    private boolean isResumed;
    private InputContainer inputContainer;
    private MessageItem story;
    /**
     * Set by onDraftChanged; once true, onDestroyView posts an empty draft instead of the typed
     * text.
     */
    private boolean isSending;
    /**
     * Reused on every layout pass so onGlobalLayout allocates no Rect.
     */
    private final Rect visibleFrame = new Rect();
    /**
     * Height last applied by onGlobalLayout; starting at 0 means the first pass applies any
     * non-zero height.
     */
    private int lastLayoutHeight;
    /**
     * Decor flags captured before hiding the system UI; zero means not yet captured, so a capture
     * happens on each call while it is still zero.
     */
    private int savedSystemUiVisibility;
    /**
     * Temp file the camera writes into; created before the permission request and read back for
     * request code 247.
     */
    private File photoFile;
    /**
     * Filled by applyWindowInsets; onGlobalLayout adds insetTop to both the height and the
     * vertical offset.
     */
    int insetTop;
    int insetBottom;

    @Override
    public boolean shouldTintMenu() {
        return true;
    }

    @Override
    public void onReplyCleared(MessageItem story) {
        WidgetHelper.bindMessage(this, story);
    }

    @Override
    public boolean canSendMoney() {
        return ChatManager.getInstance().profileSharingEnabled;
    }

    @Override
    public void requestForwardPermission(Runnable runnable) {
        // From API 33 storage access is split into media-specific permissions, so images and
        // videos are requested there; older versions ask for READ_EXTERNAL_STORAGE. The runnable
        // is handed only to onGranted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            RuntimePermissions.withFragment(this).permissions(Manifest.permission.READ_MEDIA_IMAGES,Manifest.permission.READ_MEDIA_VIDEO)
                    .rationale(getString(R.string.requires_the_external_storage_permission_in_order_to_attach_photos_videos_or_audio))
                    .onGranted( runnable )
                    .request();
        } else {
            RuntimePermissions.withFragment(this).permissions(Manifest.permission.READ_EXTERNAL_STORAGE)
                    .rationale(getString(R.string.requires_the_external_storage_permission_in_order_to_attach_photos_videos_or_audio))
                    .onGranted(runnable)
                    .request();
        }
    }

    @Override
    public void pickContact(Consumer<Boolean> consumer) {
        // If contacts permission is already held, the consumer gets false at once. Otherwise it
        // gets true only after a grant, and no denial handler is registered.
        if (RuntimePermissions.hasPermissions(requireContext(), "android.permission.READ_CONTACTS")) {
            consumer.accept(false);
            return;
        }

        RuntimePermissions.withFragment(this).permissions(Manifest.permission.READ_CONTACTS)
                .onGranted(() -> acceptTrue(consumer))
                .rationale(getString(R.string.contact_permanent_refuse_desc))
                .request();
    }

    private static void acceptTrue(Consumer<Boolean> consumer) {
        consumer.accept(Boolean.TRUE);
    }

    @Override
    public boolean isBlocked() {
        return true;
    }

    @Override
    public void requestVideoPermission( Runnable runnable) {
        // Only the camera permission is requested here; on denial a long toast explains why it is
        // needed.
        RuntimePermissions.withFragment(this).permissions(Manifest.permission.CAMERA)
                .rationale(getString(R.string.denieded_allow_app_camera_access_desc))
                .onGranted(runnable)
                .onDenied(() -> StoryViewFragment.this.showCameraPermissionToast()).request();
    }

    @Override
    public void onMentionQuery(String query) {
        WidgetHelper.setLabel(this, query);
    }

    @Override
    public void onDraftChanged(final CharSequence draft) {
        // Shows the sending message, then sets isSending so onDestroyView will not save the typed
        // text as a draft.
        showErrorCode(R.string.sending__);
        isSending=true;
        refresh();
    }

    @Override
    public void sendText(final CharSequence text) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate; hideSystemUi returns early when no activity is attached.
        hideSystemUi();
        super.onCreate(savedInstanceState);
    }

    @Override
    public String getChatTitle() {
        // Display name of the story's sender, so story must already be set.
        return ChatManager.getInstance().getUser(story.message.fromId).getDisplayName();
    }

    @Override
    public void onEvent(int eventId, final Object... args) {
        // inputPanelUpdate releases the input bar if the view exists. closeChat is unboxed from
        // args[0] as a long and only acts when it matches the story author; it then behaves like a
        // draft change.
        if (eventId == EventBus.inputPanelUpdate) {
            if (inputContainer != null) {
                inputContainer.inputBar.release();
            }
        } else if (eventId == EventBus.closeChat) {
            if (((long) args[0]) != getRecipientId()) {
                return;
            }
            onDraftChanged(null);
        }
    }

    @Override
    public void sendMedia(final String str, final boolean compressed, final long id, final int captionEnabled, final String text, final ListCallback listCallback) {
        // The id argument is dropped; the sender's display name becomes the recipient label passed
        // to sendReply.
        sendReply(str, compressed, getChatTitle(), captionEnabled, text, listCallback);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Safe to dereference because onCreateView has already built the container.
        inputContainer.inputBar.translateButton.setVisibility(View.GONE);

        // A story handed over through PendingStory takes priority; the saved bundle is only a
        // fallback. One of the two must supply a story, because bindStory, getRecipientId and
        // onSaveInstanceState all dereference it.
        story = PendingStory.hasStory() ? PendingStory.takeStory() : null;
        if (story == null && savedInstanceState != null) {
            // Reads a 32-bit length, then the message, from the bytes stored under the same key by
            // onSaveInstanceState.
            final BinaryReader reader = new BinaryReader(savedInstanceState.getByteArray("srf:message"));
            final int objectLength = reader.readInt32(false);
            story = new MessageItem(Message.read(reader, objectLength, false), false, true);
            reader.close();
        }

        // Both observers are removed again in onDestroyView.
        EventBus.getInstance().addObserver(this, EventBus.inputPanelUpdate);
        EventBus.getInstance().addObserver(this, EventBus.closeChat);

        inputContainer.focusHolder.setBackground(this.backgroundDrawable);

        // Turns a tap on the empty area above the input bar into a keyboard hide or a dismiss.
        // ACTION_DOWN returns true so the listener keeps receiving the gesture. ACTION_UP counts
        // only if movement stays within the slop on both axes. With a slop of 24 px, an up at dx
        // 10, dy 30 exceeds it on y and falls through to return false. Every other action also
        // returns false.
        inputContainer.focusHolder.setOnTouchListener(new View.OnTouchListener() {
            // System touch slop in pixels, already scaled for screen density.
            final float touchSlop = ViewConfiguration.get(requireContext()).getScaledTouchSlop();
            private float downX, downY;
            private boolean downPressed;

            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        this.downPressed = true;
                        downX = event.getX();
                        downY = event.getY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (!downPressed) {
                            break;
                        }
                        downPressed = false;
                        // A drag beyond the slop is not a tap, so it is left unhandled.
                        if (Math.abs(event.getX() - downX) > touchSlop ||
                                Math.abs(event.getY() - downY) > touchSlop) {
                            break;
                        } else if (inputContainer.isOpen()) {
                            inputContainer.hideKeyboardOrDismiss(inputContainer.inputBar.editText);
                            return true;
                        }

                        inputContainer.hideKeyboardOrDismiss(inputContainer.inputBar.editText);
                        refresh();
                        return true;
                }
                return false;
            }

        });

        inputContainer.setFullscreen(true);
        // On the first keyboard open, this listener removes itself and installs a close listener.
        // From then on, each close schedules a check 50 ms later that refreshes only while paused
        // and with the input not shown.
        inputContainer.addOpenListener(new KeyboardHeightLayout.KeyboardOpenListener() {
            @Override
            public void onOpen() {
                inputContainer.removeOpenListener(this);
                inputContainer.addCloseListener(() -> scheduleCheck());
            }

            private void scheduleCheck() {
                inputContainer.postDelayed(() -> checkAndRefresh(), 50);
            }

            private void checkAndRefresh() {
                if (isResumed) {
                    return;
                }
                if (!inputContainer.isInputShown()) {
                    refresh();
                }
            }
        });

        // Drives onGlobalLayout; removed in onDestroyView.
        inputContainer.getViewTreeObserver().addOnGlobalLayoutListener(this);

        bindStory(story);

        // Optional pre-filled text. Its entities are stored as a 32-bit count, then a 32-bit
        // length and a Variant for each entry, so a count of 2 means two length-and-variant reads.
        // Blank text skips the whole block.
        if (getArguments().containsKey("message")) {
            CharSequence message = getArguments().getString("message");
            if (!Utils.isBlank(message)) {
                final ArrayList<Variant> entities = new ArrayList<>();
                if (getArguments().containsKey("entities")) {
                    final byte[] data = getArguments().getByteArray("entities");
                    if (data != null && data.length > 0) {
                        final BinaryReader reader = new BinaryReader(data);
                        final int size = reader.readInt32(false);
                        if (size > 0) {
                            for (int i = 0; i < size; i++) {
                                entities.add(Variant.readVariant(reader, reader.readInt32(false), false));
                            }
                        }
                        reader.close();
                    }
                }
                if (entities.size() != 0) {
                    final SpannableStringBuilder ssb = SpannableStringBuilder.valueOf(message);
                    // Passed as a one-element array so applyEntities can swap in the styled
                    // sequence, which is then read back from slot 0.
                    final CharSequence[] holder = new CharSequence[] { ssb };
                    KeyboardUtils.applyEntities(holder, entities, null);
                    message = (SpannableStringBuilder) holder[0];
                }
                setReplyText(message);
            }
        }
    }

    @Override
    public boolean isSearchEnabled() {
        return true;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Stored in the field because every later lifecycle method works through this container.
        return inputContainer = new InputContainer(requireContext());
    }

    private void bindStory(final MessageItem localStory) {
        // Attaches the panel with this fragment as presenter, shows the story and its sender as
        // the reply target, and routes the camera button to the photo capture flow.
        inputContainer.inputBar.attach(this, inputContainer, this);
        inputContainer.inputBar.setReplyMessage(localStory, ChatManager.getInstance().getUser(localStory.message.fromId), false);
        inputContainer.inputBar.cameraButton.setOnClickListener(v -> onAttachPhotoClicked(v));
    }

    @Override
    public Animator createEnterAnimator(final View reference, final View view) {
        return null;
    }

    @Override
    public Animator createExitAnimator(final View fragmentView, final View overlaySnapshot) {
        // Fades the overlay snapshot from alpha 0 to 1 over 100 ms.
        final ObjectAnimator animator = ObjectAnimator.ofFloat(overlaySnapshot, ViewAnimator.ALPHA, 0f, 1f);
        animator.setDuration(100);
        return animator;
    }

    @Override
    public void onDestroyView() {

        // Save possible draft
        CharSequence draftText;
        String draft;
        ArrayList<Variant> entities;
        // A draft is kept only when nothing was sent and the trimmed input is non-blank.
        // parseMarkdown receives a one-element array, so it can replace the text with its
        // processed form while returning the entities. Otherwise an empty draft with null entities
        // is posted.
        if (!isSending && !Utils.isBlank(draftText = inputContainer.inputBar.editText.getTextTrimmed())) {
            final CharSequence[] mentions = new CharSequence[] { draftText };
            entities = ChatSyncManager.parseMarkdown(mentions);
            draft = mentions[0].toString();
        } else {
            draft = "";
            entities = null;
        }
        // Posted keyed by the story id, together with the sending flag, so a listener can tell a
        // sent reply from an abandoned draft.
        EventBus.getInstance().postNotification(EventBus.replyDraftChanged, story.getId(), isSending, draft, entities);

        inputContainer.inputBar.unregisterEvents();

        EventBus.getInstance().removeObserver(this, EventBus.inputPanelUpdate);
        EventBus.getInstance().removeObserver(this, EventBus.closeChat);

        inputContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        // Cancels any request still tagged with this instance's id, before the base class tears
        // down the view.
        NetworkManager.getInstance().postCancelRequestsForGuid(accountId);

        super.onDestroyView();
    }

    @Override
    public void onActionReady() {
        attachEditText(inputContainer.inputBar.editText);
    }

    @Override
    public void onResume() {
        super.onResume();

        isResumed = true;
        inputContainer.inputBar.setVoiceEnabled(true);
    }

    @Override
    public void onTypingStarted() {
        // Typing notice addressed to the story author and tagged with this instance's id.
        ChatManager.getInstance().sendTyping(getRecipientId(), 0, accountId, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
    }

    @Override
    public void onSaveInstanceState(final Bundle out) {
        // The no-argument BinaryReader is used as a writer. The story must be set here, and its
        // bytes are what onViewCreated restores from the same key.
        final BinaryReader writer = new BinaryReader();
        story.message.writeTo(writer);
        out.putByteArray("srf:message", writer.toBytes());
        writer.close();
        super.onSaveInstanceState(out);
    }

    @Override
    public boolean isStatusBarLight() {
        return false;
    }

    public void sendReply(final String path, final boolean hq, final String recipient, final int captionEnabled, final String caption, final ListCallback listener) {
        // Builds one MediaItem with zero ids. The caption is the explicit caption if non-blank,
        // else the trimmed input if non-blank, else null. So a blank caption with input " hey "
        // uses the value getTextTrimmed returns for " hey ".
        MediaItem item = new MediaItem(0, 0, 0, path, captionEnabled, hq);
        item.caption = !Utils.isBlank(caption) ? caption
                : !Utils.isBlank(inputContainer.inputBar.editText.getTextTrimmed()) ? inputContainer.inputBar.editText.getTextTrimmed().toString() : null;
        // An existing viewer is hidden before being re-attached to this context and opened at
        // index 0 with the listener.
        if (MediaViewer.isInstanceCreated()) {
            MediaViewer.getInstance().hide(false, true);
        }

        MediaViewer.getInstance().attachActivity(requireContext());

        final ArrayList<Suggestion> items = new ArrayList<>();
        items.add(item);
        MediaViewer.getInstance().openAt(items, 0, 0, listener, recipient);
    }

    /**
     * Vertical column anchored to the bottom: focusHolder fills the free space and inputBar wraps
     * its content below it. Clipping is off on both levels so children may draw outside their
     * bounds.
     */
    private static class InputContainer extends KeyboardInputView {
        private final LinearLayout container;
        private final FrameLayout focusHolder;
        private final InputPanel inputBar;

        public InputContainer(Context context) {
            super(context);

            setClipChildren(false);
            setClipToPadding(false);
            setGravity(Gravity.BOTTOM);
            container = new LinearLayout(context);
            // -1 is MATCH_PARENT for both dimensions.
            addView(container, new LinearLayout.LayoutParams(-1, -1));
            container.setOrientation(LinearLayout.VERTICAL);
            container.setGravity(Gravity.BOTTOM);

            container.setClipChildren(false);
            container.setClipToPadding(false);

            focusHolder = new FrameLayout(context);
            // Zero height with weight 1 lets the tap area take all height the input bar leaves.
            container.addView(focusHolder, new LinearLayout.LayoutParams(-1, 0, 1));
            focusHolder.setFocusable(true);
            focusHolder.setFocusableInTouchMode(true);
            focusHolder.setClickable(true);

            inputBar = new InputPanel(context);
            // -2 is WRAP_CONTENT, so the bar takes only its own height at the bottom.
            container.addView(inputBar, LayoutParamsFactory.createLinearParamsWithGravity(-1, -2, Gravity.BOTTOM));
        }
    }

    @Override
    public void onGlobalLayout() {
        // Fit the view to the visible window frame, shifted by the top inset
        final View decorView = inputContainer.getRootView();
        decorView.getWindowVisibleDisplayFrame(visibleFrame);
        // A visible frame from 0 to 1500 with insetTop 60 gives height 1560, laid out from 60 to
        // 1560. The equality check stops the loop, since requestLayout triggers another global
        // layout pass.
        final int newHeight = visibleFrame.height() + insetTop;
        if (newHeight != lastLayoutHeight) {
            inputContainer.getLayoutParams().height = newHeight;
            inputContainer.layout(visibleFrame.left, visibleFrame.top + insetTop, visibleFrame.right, visibleFrame.bottom + insetTop);
            inputContainer.requestLayout();
            lastLayoutHeight = newHeight;
        }
    }

    private void onAttachPhotoClicked(final View v) {
        try {
            // On IOException the stack trace is printed and nothing else happens, so no permission
            // request or camera launch follows.
            photoFile = MediaFiles.createTempMediaFile("capture", ".jpg");
        } catch (final IOException e) {
            e.printStackTrace();
            return;
        }

        // launchCamera runs only from onGranted, after both camera and storage-write permission.
        RuntimePermissions.withFragment(this)
                .permissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .rationale(getString(R.string.requires_the_external_storage_permission_in_order_to_attach_photos_videos_or_audio))
                .onGranted(() -> {
                    launchCamera();})
                .request();
    }

    @Override
    public void applyWindowInsets(WindowInsetsCompat insets) {
        super.applyWindowInsets(insets);
        // Null insets leave the previous inset values in place.
        if (insets == null) {
            return;
        }
        insetTop = insets.getSystemWindowInsetTop();
        insetBottom = insets.getSystemWindowInsetBottom();

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled or failed results are ignored; 247 is the request code launchCamera uses.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
                case 247: {
                    if (photoFile == null) return;

                    // Sends the captured file with the current input as caption. The callback
                    // fires with the items the viewer returns; only the first item is used.
                    sendReply(photoFile.getAbsolutePath(), false, getChatTitle(), 0, String.valueOf(inputContainer.inputBar.editText.getTextTrimmed()), new DefaultListCallback() {
                        @Override
                        public void onItemsReplaced(final List<Suggestion> items) {
                            final MediaItem item = (MediaItem) items.get(0);

                            final FileLocation message = new FileLocation();
                            // The rating arrives through a callback that writes into this same
                            // FileLocation.
                            message.thumbnail = MediaFiles.getThumbnailBytes(item.getPath(), false, rating -> this.setRating(message, rating), false);
                            // The userId field receives the file size in bytes, and caption holds
                            // the MIME type.
                            message.userId  = new File(item.getPath()).length();
                            message.caption = "image/jpeg";

                            // Markdown in the caption is turned into entities, and the processed
                            // text replaces the caption before it is copied into text.
                            final CharSequence[] mentions = {item.caption};
                            final ArrayList<Variant> mentionsObjects = ChatSyncManager.parseMarkdown(mentions);
                            item.caption = mentions[0];

                            message.text = item.caption != null ? item.caption.toString() : null;

                            // The send is posted rather than run inline. The viewer is then hidden
                            // and onDraftChanged marks the reply as sent so no draft is saved.
                            Utils.post(() -> sendMessage(message, mentionsObjects, item));

                            MediaViewer.getInstance().hide(false, false);
                            onDraftChanged(null);
                        }

                        private void setRating(final FileLocation message, final Float rating) {
                            message.rating = rating;
                        }

                        private void sendMessage(final FileLocation message, final ArrayList<Variant> entities, final MediaItem item) {
                            MessageSender.getInstance().sendPhoto(message, getRecipientId(), false, entities, item.getPath(), story,null, null);
                        }
                    });


                }
                break;

        }

    }
    private void hideSystemUi() {
        if (getActivity() == null) {
            return;
        }
        final Window window = getActivity().getWindow();
        final View decorView = window.getDecorView();
        // OR-ing with the saved flags keeps whatever was already set. The new flags lay the
        // content out behind the bars and hide the status bar.
        if (savedSystemUiVisibility == 0) {
            savedSystemUiVisibility = decorView.getSystemUiVisibility();
        }
        // Lays out behind the system bars and hides the status bar
        final int newUiOptions =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(savedSystemUiVisibility | newUiOptions);
    }

    private void launchCamera() {
        try {
            final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The write grant and EXTRA_OUTPUT make the camera app store the full image at
            // photoFile's URI. Request code 247 is matched in onActivityResult.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            final Uri uriForFile;

                uriForFile =
                        FileUris.getFileUri(photoFile);

            intent.putExtra(MediaStore.EXTRA_OUTPUT, uriForFile);
            startActivityForResult(intent, 247);
        } catch (final ActivityNotFoundException e) {
            // Shown when no activity can handle the capture intent.
            showErrorCode(R.string.no_app_found_for_that);
        }
    }
    private void showCameraPermissionToast() {
        Toast.makeText(requireContext(), R.string.ondjoss_needs_camera_permission_to_record_desc, Toast.LENGTH_LONG).show();
    }

    @Override
    public long getRecipientId() {
        // Replies and typing notices go to the story's author.
        return story.message.fromId;
    }

    @Override
    public void onReplyClosed() {
        WidgetHelper.reset(this);

    }

    @Override
    public void onTextEdited(final CharSequence text, final boolean voiceUsed, final boolean isPosting) {
        WidgetHelper.setText(this, text,voiceUsed, isPosting);
    }

    public void setReplyText(final CharSequence text) {
        final CharSequence originalText = inputContainer.inputBar.editText.getText();
        // An empty field is set outright with the cursor placed at the end. A non-empty one has
        // its whole content replaced in place inside the existing Editable.
        if (Utils.isBlank(originalText)) {
            inputContainer.inputBar.editText.setText(text);
            inputContainer.inputBar.editText.setSelection(text.length());
        } else {
            inputContainer.inputBar.editText.getEditableText().replace(0, originalText.length(), text);
        }
    }
}
