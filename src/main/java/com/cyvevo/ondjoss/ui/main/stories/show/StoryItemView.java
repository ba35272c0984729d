/*
 * Shows one story as a full-screen frame whose children depend on the story: a zoomable image view
 * for images and videos, an auto-sized text view for type 0, a hidden video surface for active
 * stories, a thumbnail for pinned ones, and a centred overlay with a progress button and size
 * label. bindStory fills the content. refreshFileState uses the story's file and send flags to
 * decide whether the overlay shows and what it offers, and registers the view with DataManager as
 * a file-load observer. DataManager's progress, failure and success callbacks update the overlay
 * or hand results to the StoryListener, and detaching unregisters the observer.
 */
package com.cyvevo.ondjoss.ui.main.stories.show;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.TagColorSpan;
import com.cyvevo.ondjoss.components.emoji.SmileyTextView;
import com.cyvevo.ondjoss.data.DataManager;
import com.cyvevo.ondjoss.widget.ProgressIconView;
import com.cyvevo.ondjoss.widget.RoundedImageDrawable;

import app.chat.message.MessageItem;

import app.stories2.ThumbnailView;

import app.session.MessageSender;

import app.util.AppLog;
import app.util.ColorUtils;
import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.MediaFiles;
import app.util.Utils;

import app.download.DownloadManager2;

import media.MediaFrame;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.bumptech.glide.load.resource.bitmap.FitCenter;

import story.TextStoryFragment;

import zoom.ZoomController;

import app.wire.core.Variant;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

@SuppressLint("ViewConstructor")
class StoryItemView extends FrameLayout implements DataManager.FileLoadProgressListener {
    /**
     * These are shared by every instance and loaded by the first one built. The constructor and
     * onActionClick compare the button's drawable to them by identity, so the button must hold
     * these exact objects for a tap to start a download or upload.
     */
    private static Drawable uploadIcon;
    private static Drawable downloadIcon;

    private final StoryListener listener;
    /**
     * Story text with links and entity spans applied; hitTestSpan looks up TagColorSpan tags in
     * it.
     */
    private Spannable text;
    /**
     * Value returned by KeyboardUtils.addLinks; when it is 0, hitTestSpan skips the span lookup
     * entirely.
     */
    private int textLength;
    private final ProgressIconView actionButton;
    private final TextView sizeLabel;
    /**
     * Reused by hitTestSpan to receive the bounds of the first text line, so no rectangle is
     * allocated per touch.
     */
    private final Rect hitRect = new Rect();
    private SmileyTextView textView;
    private ZoomController zoomView;
    private ThumbnailView mediaView;
    private MessageItem story;
    private final LinearLayout infoBox;
    private MediaFrame mediaContainer;
    private TextureView videoView;
    /**
     * Tag from DataManager.generateObserverTag, reported through getObserverTag as this listener's
     * identity.
     */
    private final int observerTag;

    public StoryItemView(Context context, StoryListener listener, MessageItem story) {
        super(context);
        if (uploadIcon == null) {
            uploadIcon = ContextCompat.getDrawable(context, R.drawable.ic_file_upload_white_24dp);
            downloadIcon = ContextCompat.getDrawable(context, R.drawable.ic_file_download_white_24dp);
        }

        observerTag = DataManager.getInstance().generateObserverTag();
        this.listener = listener;
        this.story = story;
        // Children are created only for the story kinds that need them, so zoomView, textView,
        // mediaContainer, videoView and mediaView may each stay null, and every later use must
        // check for null or depend on the same story condition.
        if(story.isImageOrVideo()){
            zoomView = new ZoomController(context);
            addView(zoomView, LayoutParamsFactory.createFrameParams(-1, -1));
            zoomView.setAllowParentInterceptOnEdge(true);
        }

        if(story.getType() == 0){
            textView = new SmileyTextView(context);
            addView(textView, LayoutParamsFactory.createFrameParams(-1, -1));
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 48.0F);
            textView.setPadding(Utils.dpToPxRounded(16.0F), Utils.dpToPxRounded(64.0F), Utils.dpToPxRounded(16.0F), Utils.dpToPxRounded(64.0F));
            // The text shrinks from 48 dip down to 10 dip in 2 dip steps until it fits inside the
            // padded area.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textView, 10, 48, 2, TypedValue.COMPLEX_UNIT_DIP);
        }

        // Active stories get a video surface wrapped in a container that starts hidden;
        // setMediaVisible reveals the container and showMedia hides it again.
        if (story.isActive()){
            mediaContainer = new MediaFrame(context);
            addView(mediaContainer, LayoutParamsFactory.createFrameParamsWithGravity(-1, -1, Gravity.CENTER));
            mediaContainer.setClickable(true);
            mediaContainer.setFocusable(true);
            mediaContainer.setVisibility(View.GONE);
            videoView = new TextureView(context);
            mediaContainer.addView(videoView, LayoutParamsFactory.createFrameParamsWithGravity(-2, -2, Gravity.CENTER));
            // The pivot is set at the top-left corner so any scaling of the surface grows from
            // that corner; alpha 0 keeps it invisible until setMediaVisible(true) raises it.
            videoView.setPivotX(0.0F);
            videoView.setPivotY(0.0F);
            videoView.setOpaque(false);
            videoView.setAlpha(0.0F);
        }

        if(story.isPinned()){
            mediaView = new ThumbnailView(context);
            addView(mediaView, LayoutParamsFactory.createFrameParams(-1, -1));
        }

        // The overlay is added last, so it draws above whichever content view was created.
        infoBox = new LinearLayout(context);
        infoBox.setOrientation(LinearLayout.VERTICAL);
        addView(infoBox, LayoutParamsFactory.createFrameParamsWithGravity(-2, -2, Gravity.CENTER));
        actionButton = new ProgressIconView(context);
        infoBox.addView(actionButton,
                LayoutParamsFactory.createLinearParamsFull(Utils.dpToPxRounded(56.0F), Utils.dpToPxRounded(56.0F), Gravity.CENTER_HORIZONTAL, 0, 0, 0, Utils.dpToPxRounded(4.0F)));
        actionButton.setIconSize(Utils.dpToPxRounded(24.0F));
        Drawable icon = this.story.isSentByMe() ? uploadIcon : downloadIcon;
        actionButton.setDrawable(icon);

        sizeLabel = new TextView(context);
        sizeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
        sizeLabel.setPadding(Utils.dpToPxRounded(4.0F), Utils.dpToPxRounded(2.0F), Utils.dpToPxRounded(4.0F), Utils.dpToPxRounded(2.0F));
        sizeLabel.setTextColor(Color.WHITE);
        sizeLabel.setBackgroundResource(R.drawable.light_rounded_background);
        // mutate gives this label its own copy of the background, so the translucent black filter
        // (alpha 180 of 255) does not tint other views that use the same drawable resource.
        sizeLabel.getBackground().mutate().setColorFilter(ColorUtils.withAlpha(Color.BLACK, 180), PorterDuff.Mode.SRC_IN);
        infoBox.addView(sizeLabel, LayoutParamsFactory.createLinearParamsWithGravity(-2, -2, Gravity.CENTER_HORIZONTAL));
        infoBox.setVisibility(View.GONE);
        infoBox.setClickable(true);
        infoBox.setFocusable(true);

        infoBox.setOnClickListener(view -> onActionClick(listener, view));

        // bindStory runs before the check below because refreshFileState, reached through it for
        // media stories, decides whether the overlay is visible and which icon it holds.
        bindStory();
        // For a received story whose file is missing and not yet being fetched, the overlay holds
        // the download icon, so the fetch begins on its own through a task posted to the listener,
        // without a tap.
        if (this.isInfoVisible() && actionButton.getDrawable() == downloadIcon) {
            listener.postTask(() -> startUpload());
        }
    }

    /**
     * Asks DownloadManager2 to fetch the story's message file and switches the button to an empty
     * progress ring; later progress arrives through onProgressDownload.
     */
    private void startDownload() {
        DownloadManager2.getInstance().download(story.message);
        actionButton.setShowProgress(true);
        actionButton.setProgress(0.0F, false);
        requestLayout();
    }

    /**
     * Chooses the action from the button state. While progress is incomplete, the download icon
     * starts a download on a posted task, and the upload icon passes the story to
     * listener.onUpload and then re-reads the file state. Once progress is complete, a story of
     * ours that is still sending is opened, and any other story has its media download cancelled
     * and the button reset to the download icon.
     */
    private void onActionClick(StoryListener listener, View view) {
        if (!actionButton.isProgressComplete()) {
            if (actionButton.getDrawable() == downloadIcon) {
                listener.postTask(() -> startDownload());
            } else if (actionButton.getDrawable() == uploadIcon) {
                listener.onUpload(story);
                refreshFileState();
            }
        } else if (story.isSentByMe() && story.isSending()) {
            listener.onOpen(story);
        } else {
            DownloadManager2.getInstance().cancel(story.message.media);
            actionButton.setShowProgress(false);
            actionButton.setDrawable(downloadIcon);
            requestLayout();
        }
    }

    /**
     * Requests the same message download as startDownload and resets the button to an empty
     * progress ring.
     */
    private void startUpload() {
        DownloadManager2.getInstance().download(story.message);
        actionButton.setShowProgress(true);
        actionButton.setProgress(0.0F, false);
        requestLayout();
    }

    /**
     * Does nothing for a null story. Text stories need textView, which the constructor creates
     * only when getType() is 0.
     */
    private void bindStory() {
        if (story != null) {
            if (story.type == 0) {
                textView.setId(R.id.top_card);
                textView.setBackgroundColor(story.message.backgroundColor);
                textView.setTypeface(TextStoryFragment.getFontForIndex(story.message.fontIdx));
                text = SpannableStringBuilder.valueOf(story.text);
                // addLinks marks links in the spannable in place, and its result is kept for
                // hitTestSpan.
                textLength = KeyboardUtils.addLinks(text);
                ArrayList<Variant> bitmaps = story.message.entities;

                // applyVariants works on an array so it can replace the sequence; the first
                // element is read back as the new text.
                if (bitmaps != null && bitmaps.size() > 0) {
                    CharSequence[] sequences = new CharSequence[]{text};
                    KeyboardUtils.applyVariants(sequences, story.message.entities, null);
                    text = (SpannableStringBuilder) sequences[0];
                }

                textView.setText(text);
            } else if (story.isPinned() || story.isImageOrVideo()) {
                refreshFileState();
                if(story.isPinned()){
                    mediaView.bind(story);
                }else{
                    // Zooming is allowed only when a full file exists; otherwise only the
                    // thumbnail is loaded.
                    boolean zoomable = story.hasMediaFile || story.hasLocalFile;
                    zoomView.setZoomable(zoomable);
                    showMedia();
                    // The full-file request uses the thumbnail request as its placeholder, so the
                    // blurred thumbnail, or plain black when there is none, stays visible until
                    // the file decodes. Neither request writes to Glide's disk cache.
                    RequestBuilder<Drawable> fileObject =
                            Glide.with(AppShell.applicationContext).load(story.getFilePath()).priority(Priority.IMMEDIATE).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.NONE);
                    RequestBuilder<Drawable> thumbObj =
                            Glide.with(AppShell.applicationContext).load(story.thumbnail != null ? story.thumbnail :
                                    new ColorDrawable(Color.BLACK)).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(false);

                    // Only a real thumbnail is fitted and blurred; the black fallback drawable is
                    // used as it is.
                    if (story.thumbnail != null) {
                        thumbObj = thumbObj.transform(new FitCenter(), RoundedImageDrawable.blurTransform);
                    }

                    if (!zoomable) {
                        thumbObj.into(zoomView);
                    } else {
                        fileObject.thumbnail(thumbObj).into(zoomView);
                    }
                }
            }
        }
    }

    /**
     * Shows the overlay with the size label and turns zooming off while the overlay is visible.
     */
    private void showInfo() {
        if (zoomView != null) {
            zoomView.setZoomable(false);
        }
        infoBox.setVisibility(View.VISIBLE);
        sizeLabel.setText(MediaFiles.getCachedSize(story.getTimestamp()));
    }

    /**
     * First resolves which file to track: the local attachment path when one exists, otherwise the
     * story's file key with hasMediaFile telling whether it is present, and nothing for a failed
     * story. It then picks one of four overlay states: sending, failed, present or missing.
     */
    private void refreshFileState() {
        String fileName;
        boolean exists;

        if (story.hasLocalFile) {
            fileName = story.message.attachPath;
            exists = true;
        } else if (!story.isFailed()) {
            fileName = story.getFileKey();
            exists = story.hasMediaFile;
        } else {
            fileName = null;
            exists =  false;
        }

        // A story still sending whose file exists but has no name yet falls back to the file path
        // derived from its message.
        if (story.isSending() && exists && fileName == null) {
            File file = MediaFiles.getFileForMessage(story.message);
            fileName = file.getAbsolutePath();
        }

        // Sending shows the overlay with a cancel icon and the stored progress. For example, when
        // DataManager has no progress for the file but MessageSender still lists the message,
        // progress is shown as 1.0 with no cancel icon.
        if (story.isSending()) {
            showInfo();
            DataManager.getInstance().addLoadingFileObserver(fileName, this);
            actionButton.setShowCancelIcon(true);
            actionButton.setShowProgress(true);
            Float fileProgress = DataManager.getInstance().getFileProgress(fileName);

            if (fileProgress == null && MessageSender.getInstance().isSendingMessage(story.getId())) {
                fileProgress = 1.0F;
                actionButton.setShowCancelIcon(false);
            }

            actionButton.setProgress(fileProgress == null ? 0.0F : fileProgress, false);
        } else if (story.isFailed()) {
            showInfo();
            actionButton.setDrawable(uploadIcon);
            actionButton.setShowProgress(false);
        }else{
            // File present: stop receiving load events and hide the overlay.
            if (exists) {
                DataManager.getInstance().removeLoadingFileObserver(this);
                infoBox.setVisibility(View.GONE);
            } else {
                showInfo();
                DataManager.getInstance().addLoadingFileObserver(fileName, story, this);
                if(!DownloadManager2.getInstance().isDownloading(fileName)){
                    actionButton.setDrawable(downloadIcon);
                    actionButton.setShowProgress(false);
                    actionButton.setProgress(0.0F, false);
                }else{
                    actionButton.setShowProgress(true);
                    Float fileProgress = DataManager.getInstance().getFileProgress(fileName);
                    actionButton.setProgress(fileProgress == null ? 0.0F : fileProgress, true);
                }
            }
        }
    }

    /**
     * True only while the overlay is shown for a story not sent by this user.
     */
    public boolean isInfoVisible() {
        return infoBox.getVisibility() == View.VISIBLE && story != null && !story.isSentByMe();
    }

    public MessageItem getStory() {
        return story;
    }

    public ZoomController getZoomView() {
        return zoomView;
    }

    public MediaFrame getMediaContainer() {
        return mediaContainer;
    }

    @Override
    public int getObserverTag() {
        return observerTag;
    }

    public TextureView getVideoView() {
        return videoView;
    }

    /**
     * Decides whether a touch belongs to this view's own controls rather than to story gestures. A
     * visible overlay claims any touch inside its bounds, and for text stories a touch on a
     * TagColorSpan is reported to listener.onLinkClick. Event coordinates are compared as this
     * view's coordinates.
     */
    public boolean hitTestSpan(MotionEvent event) {
        if (infoBox.getVisibility() == View.VISIBLE) {
            Rect hitRect = new Rect();
            infoBox.getHitRect(hitRect);
            return hitRect.contains((int) event.getX(), (int) event.getY());
        }else if (story.type == 0 && textLength > 0 && textView != null && text != null) {
            Layout layout = textView.getLayout();

            // Other layout types, such as a single-line boring layout, are not searched for spans.
            if (!(layout instanceof StaticLayout) && !(layout instanceof DynamicLayout)) {
                return false;
            } else {
                int x = (int) event.getX();
                int y = (int) event.getY();
                // The first text line's top includes the text view's top padding, so subtracting
                // it turns the touch y into layout coordinates before the line is chosen.
                textView.getLineBounds(0, this.hitRect);
                int line = layout.getLineForVertical(y - this.hitRect.top);

                int off = layout.getOffsetForHorizontal(line, x);
                float left = layout.getLineLeft(line);
                // getOffsetForHorizontal clamps to the nearest offset, so this bounds check keeps
                // taps beyond the ends of a short line from matching the span of its last
                // character.
                if (left <= x && left + layout.getLineWidth(line) >= x) {
                    TagColorSpan[] link = text.getSpans(off, off, TagColorSpan.class);
                    if (link.length > 0) {
                        listener.onLinkClick(link[0].getTag());
                        return true;
                    }
                }

                return false;
            }
        } else {
            return false;
        }
    }

    public void invalidateText() {
        if (textView != null) {
            textView.invalidate();
        }

    }

    /**
     * Cancels any pending Glide load into the zoom view and releases its image.
     */
    public void releaseZoom() {
        if (zoomView != null) {
            Glide.with(this).clear(zoomView);
        }
    }

    /**
     * Re-registers the file observer that onDetachedFromWindow removed, so a reattached media
     * story shows progress again.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (story != null && (story.isImageOrVideo() || story.isPinned())) {
            refreshFileState();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        DataManager.getInstance().removeLoadingFileObserver(this);
    }

    @Override
    public void onFailedDownload(String fileName, int status) {
        // Status 2 shows the file-not-found message and 0 the generic failure message; any other
        // status shows no toast. The overlay is refreshed in every case.
        if (status == 2) {
            Toast.makeText(getContext(), R.string.file_not_found_download_desc, Toast.LENGTH_SHORT).show();
        } else if (status == 0) {
            Toast.makeText(getContext(), R.string.download_failed_txt, Toast.LENGTH_SHORT).show();
        }

        refreshFileState();
    }

    @Override
    public void onProgressDownload(String fileName, float progress) {
        AppLog.logMessage("OPD " + progress);
        // The downloaded part is getTimestamp() scaled by progress. For example, a value of
        // 2,000,000 at progress 0.25 formats 500,000, and the label shows that over the
        // getCachedSize text.
        String downloadedSize = MediaFiles.formatSize((long) (story.getTimestamp() * progress));
        String cachedSize = MediaFiles.getCachedSize(story.getTimestamp());
        sizeLabel.setText(String.format(Locale.US, "%s/%s", downloadedSize, cachedSize));
        actionButton.setProgress(progress, true);
        // The file state is re-read only while progress is incomplete.
        if (!actionButton.isProgressComplete()) {
            refreshFileState();
        }
    }

    @Override
    public void onProgressUpload(String fileName, float progress) {
        AppLog.logMessage("OPU " + progress);
        // The percentage is truncated, so 0.456 shows as 45%.
        String percentage = (int) (100.0F * progress) + "%";
        sizeLabel.setText(String.format(Locale.US, "%s (%s)", getResources().getString(R.string.sending__), percentage));
        actionButton.setProgress(progress, true);

        if (!actionButton.isProgressComplete()) {
            refreshFileState();
        }

        // At exactly 1.0, while MessageSender still lists the message, the progress ring is hidden
        // even though sending continues.
        if (progress == 1.0F && MessageSender.getInstance().isSendingMessage(story.getId())) {
            actionButton.setShowProgress(false);
        }
    }

    /**
     * Leaves any view update to the listener, which receives this view, the story and the file
     * name.
     */
    @Override
    public void onSuccessDownload(String fileName, File sourceFile) {
        if (listener != null) {
            listener.onDownloadComplete(this, story, fileName);
        }
    }

    public void refresh() {
        refreshFileState();
    }

    /**
     * Replaces the story and rebinds it. The children built in the constructor are kept, so the
     * new story must be of a kind they support.
     */
    public void setStory(MessageItem story) {
        this.story = story;
        bindStory();
    }

    /**
     * Switches back to the still image: hides the video container and shows the zoom view, fitted
     * to the centre.
     */
    void showMedia() {
        if (mediaContainer != null) {
            mediaContainer.setVisibility(View.GONE);
        }

        if (zoomView == null) {
            return;
        }

        zoomView.setBackground(null);
        zoomView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        zoomView.setVisibility(View.VISIBLE);
    }

    /**
     * Swaps the zoom view for the video container only when both exist. The surface is made fully
     * visible only when shouldAnimate is true; otherwise it keeps its current alpha, which starts
     * at 0.
     */
    public void setMediaVisible(boolean shouldAnimate) {
        if (zoomView != null && mediaContainer != null) {
            mediaContainer.setVisibility(View.VISIBLE);
            zoomView.setVisibility(View.GONE);

            if(shouldAnimate){
                videoView.setAlpha(1.0F);
            }
        }
    }
}
