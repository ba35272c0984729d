/*
 * Shows a list of chat messages or picked media full screen, in a window of its own that it adds
 * through WindowManager over the current activity. Pages sit in a ViewPager2 and share one
 * VideoPlayer for video and audio. Picked media can also be cropped, trimmed, muted, rotated and
 * given a caption before being handed back. setParentActivity builds the views and window
 * parameters once per activity, and open adds the window, registers EventBus observers, calls
 * setupPager and animates the first page out of the rectangle that ListCallback reports. Swipes,
 * thumbnail taps and removals all go through onPageChanged, which saves the old item's edits
 * before moving currentIndex. close and onDismiss animate out, and onDismissed and destroy remove
 * the window, release the player and clear the static instance.
 */
package app.chat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaCodecInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.exoplayer2.source.UnrecognizedInputFormatException;
import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.DialogBuilder;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.data.DataManager;
import com.cyvevo.ondjoss.ui.RootActivity;
import com.cyvevo.ondjoss.widget.CollapsibleTextView;
import com.cyvevo.ondjoss.widget.ProgressIconView;
import com.cyvevo.ondjoss.widget.RoundedImageDrawable;
import com.cyvevo.ondjoss.widget.VideoTrimBar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;

import anim.Interpolators;
import app.base.Navigator;
import app.chat.message.MessageItem;
import app.chat.message.User;
import app.crop.CropView;
import app.download.DownloadManager2;
import app.io.BinaryWriter;
import media.MediaFrame;
import media.MediaItem;
import app.media.VideoEditInfo;
import app.session.ChatManager;
import sessionmanager.NetworkManager;
import app.permission.RuntimePermissions;
import app.player.VideoPlayer;
import app.settings.AppPreferences;
import app.dispatch.ChatSyncManager;
import app.util.AppLog;
import app.util.AvatarUtils;
import app.util.ColorUtils;
import app.util.FileUris;
import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.MediaFiles;
import app.util.ThemeColors;
import app.util.Utils;
import app.video.VideoPlayerUtils;
import app.wire.core.ExtendedVariant;
import app.wire.core.Variant;

import chat.MessageDetailFragment;
import chat.PendingMessage;

/**
 * Implements EventBus.EventListener to follow file download events for the pages around the
 * current one, and ZoomableImageView.Delegate so each page's zoom view reports taps, drags,
 * dismissal and the end of the open animation back here.
 */
public class MediaViewer implements EventBus.EventListener, ZoomableImageView.Delegate {
    @SuppressLint("StaticFieldLeak")
    private static volatile MediaViewer instance;
    @SuppressLint("StaticFieldLeak")
    private static volatile MediaViewer compatInstance;
    /**
     * Indexed by the saved speed preference. Index 3 is 1.0, which the code uses whenever the
     * stored index is out of range and for which the badge is hidden. onSpeedSelected indexes this
     * array with the position picked in the playback_speed_arr dialog list, so that resource must
     * keep the same order and count.
     */
    public static final float[] PLAYBACK_SPEEDS = {0.25F, 0.5F, 0.75F, 1.0F, 1.25F, 1.5F, 1.75F, 2.0F};
    private MenuItem playbackSpeedItem;
    private MenuItem shareItem;
    private MenuItem showInChatItem;
    private MenuItem deleteItem;
    private MenuItem saveItem;
    private MenuItem cropRotateItem;
    private MenuItem brushItem;
    private MenuItem tuneItem;
    private MenuItem rotateItem;
    private MenuItem volumeItem;
    private TextView speedBadge;
    private Drawable downloadIcon;
    private Drawable playIcon;
    private Drawable pauseIcon;
    private RecyclerView pager;
    /**
     * Fraction of the duration to seek to the next time the player reports state 3 or 1; zero
     * means no seek is waiting, and onStateChanged sets it back to zero after seeking.
     */
    private float pendingSeekFraction;
    private boolean playing;
    private boolean playbackStarted;
    /**
     * True while onStateChanged has added window flag 128, so releasePlayer knows to clear that
     * flag again.
     */
    private boolean keepScreenOn;
    private long loadStartTime;
    /**
     * Reset by every startLoadMedia call so the thumbnail fade-out in onRenderedFirstFrame runs
     * only once per loaded file.
     */
    private boolean firstFrameRendered;
    /**
     * True while the user drags the player seek bar. progressRunnable then stops writing the bar,
     * and reaching state 4 no longer rewinds and pauses.
     */
    private boolean seeking;
    private ThumbnailAdapter thumbnailAdapter;
    /**
     * Set from the probed video info: false when the video track cannot be handled, or when there
     * is an audio track that cannot be. When false, rotate and volume are disabled, the subtitle
     * becomes a not-supported notice, and getCurrentEditInfo returns null.
     */
    private boolean supported;
    private String subtitleText;
    private Activity activity;
    /**
     * Latest background probe posted by loadVideoInfo. A probe whose runnable no longer equals
     * this field drops its result, so only the info for the most recently shown video is applied.
     */
    private Runnable pendingRunnable;
    private Context themedContext;
    /**
     * Makes onSendClicked hand the list back once. Its value is passed to listCallback.setLoading
     * when the viewer is torn down.
     */
    private boolean sendClicked;
    private List<Suggestion> mediaList;
    /**
     * Index in mediaList of the page on screen. onRemove sets it to -1 briefly so that
     * onPageChanged neither skips the change nor reads the removed item as the old one.
     */
    private int currentIndex;
    /**
     * Non-null while switchTool's animation out of a tool runs; switchTool will not start another
     * switch while this or cropAnimator is set.
     */
    private AnimatorSet animatorSet;
    private ListCallback listCallback;
    /**
     * Non-null while the animation into crop mode runs; CropOpenListener clears it at the end.
     */
    private AnimatorSet cropAnimator;
    /**
     * Local copy of the first list item's file, fetched through Glide; share and save in the
     * loading case wait for it through deferUntilLoaded.
     */
    private File cachedImageFile;
    private WindowManager windowManager;
    private WindowManager.LayoutParams windowParams;
    private VideoPlayer player;
    /**
     * Root view added to the WindowManager. destroy sets it to null, and onDismiss and onDismissed
     * check for that.
     */
    private FrameLayout rootLayout;
    private ViewPager2 viewPager;
    private CropView cropView;
    private View currentItemView;
    private MessageComposer controls;
    private boolean shown;
    private long chatId;
    /**
     * Mirrors whether rootLayout is attached to a window, kept by ViewerFrame's attach and detach
     * callbacks. open removes a window that is still attached, and onDismiss updates the layout
     * only while attached.
     */
    private boolean isSurfaceAttached;
    private boolean isEditingVideo;
    /**
     * Class guid taken from DataManager on each open. It marks the chat as visible and is passed
     * to NetworkManager on teardown to cancel requests tied to that guid.
     */
    private int savedConnectionMode;
    /**
     * Drawn behind the pages; setBackgroundAlpha fades it while a page is dragged and open starts
     * it at 0 or 255.
     */
    private final ColorDrawable backgroundColor = new ColorDrawable(-16777216);
    /**
     * Last value applied by setChromeVisible, so repeated calls with the same value return early.
     */
    private boolean systemUiVisible = true;
    private final VideoState videoState = new VideoState();
    private final Runnable hideControlsRunnable;
    private final Runnable progressRunnable;
    /**
     * Tool in use. It changes only when switchTool's animations end, not when a switch starts, so
     * getToolWidth and getToolHeight still describe the old layout while the animation runs.
     */
    private EditMode editMode;

    public MediaViewer() {
        hideControlsRunnable = () -> hideSystemUi();
        // Reposts itself every 17 ms while a player exists, the viewer is shown and playing is
        // true; the first run that fails that check cancels itself. onStateChanged starts it when
        // playback begins.
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (player != null && shown && playing) {
                    // Position over duration, for example 15000 of 60000 ms gives 0.25.
                    float progress = (float) player.getCurrentPosition() / player.getDuration();
                    // While trimming, progress is shown relative to the selected window. Example:
                    // left 0.2, right 0.6 and progress 0.4 give (0.4 - 0.2) / (0.6 - 0.2) = 0.5 on
                    // the trim bar.
                    if (isEditingVideo) {
                        // While a trim handle is being dragged, the bar is left as it is and the
                        // runnable returns without reposting itself.
                        if (controls.trimBar.isDragging()) {
                            return;
                        }
                        float progressRight = controls.trimBar.getProgressRight();
                        float zero = 0.0F;
                        // Reaching the right handle rewinds to the left handle and pauses, so the
                        // preview never plays past the trimmed end.
                        if (progress >= progressRight) {
                            controls.trimBar.setProgress(0.0F);
                            player.seekTo((long) (player.getDuration() * controls.trimBar.getProgressLeft()));
                            player.pause();
                        } else {
                            float offset = progress - controls.trimBar.getProgressLeft();
                            // A position still before the left handle counts as 0, and the result
                            // is capped at 1.
                            float clamped = !(offset < 0.0F) ? offset : zero;
                            float progressLeft = controls.trimBar.getProgressLeft();
                            float fraction = clamped / (controls.trimBar.getProgressRight() - progressLeft);
                            float limited = fraction > 1.0F ? 1.0F : fraction;
                            controls.trimBar.setProgress(limited);
                        }
                    } else if (!seeking) {
                        // Outside trimming, the seek bar follows the position unless the user is
                        // dragging it; for example 0.25 on a bar whose max is 100 gives 25.
                        controls.playerControls.seekBar.setProgress((int) (progress * controls.playerControls.seekBar.getMax()));
                    }
                    updateTimeLabels();
                    Utils.runOnUiThread(MediaViewer.this.progressRunnable, 17L);
                    return;
                }
                Utils.cancelRunOnUiThread(MediaViewer.this.progressRunnable);
            }
        };
        editMode = EditMode.NONE;
    }

    private void switchToCropRotate() {
        switchTool(EditMode.CROP_ROTATE);
    }

    /**
     * Shows the speed on the menu item's action view unless it is 1.0. An out-of-range stored
     * index is read as 3 here without being written back; startLoadMedia is where it is written
     * back.
     */
    private void updateSpeedBadge() {
        if (speedBadge == null) {
            return;
        }
        // Index into PLAYBACK_SPEEDS, the same preference that onSpeedSelected writes.
        int speedIndex = AppPreferences.getInstance().getMediaPbSpeedIdx();
        if (speedIndex < 0 || speedIndex >= PLAYBACK_SPEEDS.length) {
            speedIndex = 3;
        }
        if (speedIndex == 3) {
            speedBadge.setVisibility(View.GONE);
        } else {
            float speed = PLAYBACK_SPEEDS[speedIndex];
            speedBadge.setText(String.valueOf(speed));
            speedBadge.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refused while the mention input carries a tag; onPaintClicked and onTuneClicked make the
     * same check. A zoomed picture is zoomed back out first, and the switch to crop runs from
     * resetZoom's callback, after that reset.
     */
    private boolean onCropClicked(MenuItem menuItem) {
        if (controls.mentionInput.getTag() != null) {
            return false;
        }
        ZoomableImageView zoomView = getPageHolderAt(currentIndex).zoomView;
        if (zoomView.isZoomed()) {
            zoomView.resetZoom(() -> switchToCropRotate());
        } else {
            switchTool(EditMode.CROP_ROTATE);
        }
        return true;
    }

    /**
     * Fills the toolbar and info text for message items only. The title is the sender's name, or
     * the localized "you" string for outgoing messages, and the subtitle is a relative time.
     */
    private void updateInfoHeader() {
        Suggestion item = mediaList.get(currentIndex);
        if (item instanceof MessageItem) {
            MessageItem messageItem = (MessageItem) item;
            User user;
            if (messageItem.isOut()) {
                user = null;
            } else {
                user = ChatManager.getInstance().getUser(messageItem.message.fromId);
            }
            // The message date is in seconds, so it is multiplied by 1000 for the millisecond API;
            // the last argument sets the resolution to one second.
            CharSequence timeStamp = DateUtils.getRelativeTimeSpanString(messageItem.message.date * 1000L,
                    System.currentTimeMillis(), 1000L);
            controls.toolbar.setTitle(user == null ? activity.getString(R.string.you) : user.getName());
            controls.toolbar.setSubtitle(timeStamp);
            String caption;
            // Voice messages have no caption, so the info text shows the sender's name, or "you",
            // instead.
            if (messageItem.isAudio() && messageItem.isVoice()) {
                if (user == null) {
                    caption = AppShell.getLocalizedString(R.string.you);
                } else {
                    caption = user.getName();
                }
            } else {
                caption = messageItem.message.media.caption;
            }
            if (!Utils.isEmpty(caption)) {
                controls.infoText.setText(caption);
                controls.infoText.setVisibility(View.VISIBLE);
            } else {
                controls.infoText.setVisibility(View.GONE);
            }
        }
    }

    private boolean onPaintClicked(MenuItem menuItem) {
        if (controls.mentionInput.getTag() != null) {
            return false;
        }
        switchTool(EditMode.PAINT);
        return true;
    }

    /**
     * Recomputes the trim window in videoState: its length, estimated file size, and start and end
     * times, and writes "duration | ~size" as the toolbar subtitle. It does nothing without a
     * player and shows only the not-supported text for unsupported videos. onVolumeClicked, the
     * trim handles, rotate and the end of the video probe all call it, so each change updates the
     * estimate at once.
     */
    private void updateSubtitle() {
        if (player == null) {
            return;
        }
        if (!supported) {
            controls.toolbar.setSubtitle(subtitleText = activity.getString(R.string.media_not_supported));
            return;
        }
        videoState.startFraction = controls.trimBar.getProgressLeft();
        videoState.endFraction = controls.trimBar.getProgressRight();
        // Trimmed length in milliseconds. Example: left 0.25, right 0.75 on a 60000 ms video gives
        // 30000.
        videoState.estimatedDuration = (long) Math.ceil((videoState.endFraction - videoState.startFraction) * videoState.duration);
        int width;
        int height;
        int size;
        if (!supported) {
            int rotationValue = videoState.rotationValue;
            width = rotationValue != 90 && rotationValue != 270 ? videoState.originalWidth : videoState.originalHeight;
            height = rotationValue != 90 && rotationValue != 270 ? videoState.originalHeight : videoState.originalWidth;
            size = (int) (videoState.originalSize * (videoState.estimatedDuration / videoState.duration));
        } else {
            int rotationValue = videoState.rotationValue;
            // Output width and height swap when rotationValue is 90 or 270; they are only logged
            // here.
            width = rotationValue != 90 && rotationValue != 270 ? videoState.resultWidth : videoState.resultHeight;
            height = rotationValue != 90 && rotationValue != 270 ? videoState.resultHeight : videoState.resultWidth;
            // Size share for the window: audio bytes, or none when muted, plus video bytes, scaled
            // by trimmed length over full length.
            int estimated = (int) (((videoState.muted ? 0L : videoState.audioSize) + videoState.videoSize)
                    * (videoState.estimatedDuration / videoState.duration));
            videoState.estimatedSize = estimated;
            // Adds 16 bytes for each full 32768 bytes of estimate. Example: 1,000,000 holds 30
            // such blocks, so 480 is added, giving 1,000,480.
            size = estimated + estimated / 32768 * 16;
        }
        videoState.estimatedSize = size;
        float startFraction = videoState.startFraction;
        // -1 marks an edge left at the very start of the video. Otherwise the millisecond position
        // times 1000 is stored: 0.25 of 60000 ms gives 15,000,000.
        if (startFraction == 0.0F) {
            videoState.startTime = -1L;
        } else {
            videoState.startTime = (long) (startFraction * videoState.duration) * 1000L;
        }
        float endFraction = videoState.endFraction;
        if (endFraction == 1.0F) {
            videoState.endTime = -1L;
        } else {
            videoState.endTime = (long) (endFraction * videoState.duration) * 1000L;
        }
        Locale locale = Locale.US;
        AppLog.info(String.format(locale, "%dx%d", width, height));
        String sizeText = String.format(locale, "~%s", MediaFiles.formatSize(videoState.estimatedSize));
        controls.toolbar.setSubtitle(subtitleText = String.format(locale, "%s | %s",
                DateUtils.formatElapsedTime(videoState.estimatedDuration / 1000L), sizeText));
    }

    private boolean onTuneClicked(MenuItem menuItem) {
        if (controls.mentionInput.getTag() != null) {
            return false;
        }
        switchTool(EditMode.TUNE);
        return true;
    }

    /**
     * Writes mm:ss pairs to the footer while trimming, or to the player controls otherwise, with
     * 00:00 for both when there is no player. Minutes are not wrapped into hours, so 3725 s shows
     * as 62:05.
     */
    private void updateTimeLabels() {
        String[] times = new String[2];
        VideoPlayer videoPlayer = player;
        if (videoPlayer == null) {
            times[0] = times[1] = String.format(Locale.US, "%02d:%02d", 0, 0);
        } else {
            long currentPosition = videoPlayer.getCurrentPosition();
            long startOffset = 0L;
            // The player can report negative values before it knows the media, so both are clamped
            // to zero.
            if (currentPosition < 0L) {
                currentPosition = 0L;
            }
            long duration = player.getDuration();
            if (duration < 0L) {
                duration = 0L;
            }
            // Trimming shows time inside the window. Example: 60000 ms, handles at 0.25 and 0.75,
            // position 20000 gives elapsed 20000 - 15000 = 5000 and total 30000, so "00:05" and
            // "00:30". A position before the left handle shows 00:00.
            if (isEditingVideo) {
                float progressLeft = controls.trimBar.getProgressLeft();
                float durationValue = duration;
                long position = (long) (currentPosition - progressLeft * durationValue);
                if (position >= 0L) {
                    startOffset = position;
                }
                currentPosition = (long) (durationValue * (controls.trimBar.getProgressRight() - controls.trimBar.getProgressLeft()));
                duration = currentPosition;
                if (startOffset <= currentPosition) {
                    currentPosition = startOffset;
                }
            }
            long currentSeconds = currentPosition / 1000L;
            long durationSeconds = duration / 1000L;
            Locale locale = Locale.US;
            times[0] = String.format(locale, "%02d:%02d", currentSeconds / 60L, currentSeconds % 60L);
            times[1] = String.format(locale, "%02d:%02d", durationSeconds / 60L, durationSeconds % 60L);
        }
        if (isEditingVideo) {
            controls.footer.setTimes(times[0], times[1]);
        } else {
            controls.playerControls.currentTime.setText(times[0]);
            controls.playerControls.totalTime.setText(times[1]);
        }
    }

    /**
     * Toggles mute for the edit. updateVolumeMenu applies it to the player and the icon, and
     * updateSubtitle drops or restores the audio bytes in the size estimate.
     */
    private boolean onVolumeClicked(MenuItem menuItem) {
        videoState.muted ^= true;
        updateVolumeMenu();
        updateSubtitle();
        return true;
    }

    /**
     * Scales the output so its shorter side fits MediaFiles.getVideoMaxHeight(), rounding each
     * side to an even number. If that limit were 720, 1920x1080 gives scale 0.6667, so 1920
     * becomes round(640) * 2 = 1280 and 1080 becomes 720. A scale of 1 or more keeps the original
     * size.
     */
    private void adjustVideoSize() {
        float maxSize = MediaFiles.getVideoMaxHeight();
        float scale = maxSize / Math.min(videoState.originalWidth, videoState.originalHeight);
        if (scale >= 1.0F) {
            videoState.resultHeight = videoState.originalHeight;
            videoState.resultWidth = videoState.originalWidth;
        } else {
            videoState.resultWidth = Math.round(videoState.originalWidth * scale / 2.0F) * 2;
            videoState.resultHeight = Math.round(videoState.originalHeight * scale / 2.0F) * 2;
        }
        // A bitrate of zero is left alone. Otherwise the original bitrate is kept when the size is
        // unchanged, or recomputed by VideoPlayerUtils for the new size, and the video byte
        // estimate becomes bitrate / 8 bytes per second times the duration in seconds.
        if (videoState.bitrate != 0) {
            videoState.bitrate = videoState.resultWidth == videoState.originalWidth && videoState.resultHeight == videoState.originalHeight
                    ? videoState.originalBitrate
                    : VideoPlayerUtils.computeBitrate(videoState.originalHeight, videoState.originalWidth,
                    videoState.originalBitrate, videoState.resultHeight, videoState.resultWidth);
            videoState.videoSize = (long) (videoState.bitrate / 8 * videoState.duration / 1000.0F);
        }
        AppLog.info("Updated for compression " + videoState.resultWidth + "x" + videoState.resultHeight);
    }

    private boolean onRotateClicked(MenuItem menuItem) {
        ((VideoPageHolder) getPageHolderAt(currentIndex)).rotate(true);
        return true;
    }

    /**
     * which is the position picked in the dialog list. It is saved as the preference index,
     * applied to a live player and shown on the badge.
     */
    private void onSpeedSelected(DialogInterface dialog, int which) {
        float speed = PLAYBACK_SPEEDS[which];
        AppPreferences.getInstance().setMediaPbSpeedIdx(which);
        VideoPlayer videoPlayer = player;
        if (videoPlayer != null) {
            videoPlayer.setPlaybackSpeed(speed);
        }
        updateSpeedBadge();
        dialog.dismiss();
    }

    /**
     * Opens the message detail screen only when the caption is shown truncated. The toolbar title
     * and subtitle go as extras, and with_pic is true only for a photo or GIF whose file exists.
     * The message is handed over through PendingMessage before navigating, and the viewer then
     * closes without the drag-back animation.
     */
    private void onCaptionClicked(List<Suggestion> list, View view) {
        if (!controls.infoText.isTruncated()) {
            return;
        }
        MessageItem messageItem = (MessageItem) list.get(currentIndex);
        Bundle bundle = new Bundle();
        bundle.putString("android.intent.extra.SUBJECT", String.valueOf(controls.toolbar.getSubtitle()));
        bundle.putString("android.intent.extra.TITLE", String.valueOf(controls.toolbar.getTitle()));
        bundle.putBoolean("with_pic", (messageItem.isPhoto() || messageItem.isGif()) && messageItem.getFilePath() != null
                && new File(messageItem.getFilePath()).exists());
        PendingMessage.setMessage(messageItem);
        Navigator.open(activity, new MessageDetailFragment(), bundle, false);
        close(false, false);
    }

    /**
     * For picked media only, and only once per opening: the current item gets its edit info and
     * trimmed caption, with an empty caption stored as null, and the whole list goes back through
     * onItemsReplaced.
     */
    private void onSendClicked(List<Suggestion> list, ListCallback callback, View view) {
        Object item = list.get(currentIndex);
        if (item instanceof MediaItem) {
            MediaItem mediaItem = (MediaItem) item;
            if (!sendClicked) {
                mediaItem.editInfo = getCurrentEditInfo();
                sendClicked = true;
                CharSequence captionText = controls.mentionInput.getTrimmedText();
                mediaItem.caption = Utils.isEmpty(captionText) ? null : Utils.toSpannable(captionText);
                callback.onItemsReplaced(list);
            }
        }
    }

    /**
     * Wired to addButton; passes the current index and the list to onItemsRangeChanged.
     */
    private void onRemoveClicked(ListCallback callback, List<Suggestion> list, View view) {
        callback.onItemsRangeChanged(currentIndex, list);
    }

    private void onCropResetClicked(View view) {
        cropView.reset();
    }

    private void onCropRotateClicked(View view) {
        cropView.rotate();
    }

    private void onCropFlipClicked(View view) {
        cropView.flip();
    }

    /**
     * Crop changes are thrown away before leaving the tool.
     */
    private void onCropCancelClicked(View view) {
        cropView.reset();
        switchTool(EditMode.NONE);
    }

    private void onCropApplyClicked(View view) {
        // In crop mode a crop that the view will not accept keeps the tool open; otherwise edits
        // are saved and the tool closed, in that order, since applyCropEdits reads editMode.
        if (editMode == EditMode.CROP_ROTATE && !cropView.canApply()) {
            return;
        }
        applyCropEdits();
        switchTool(EditMode.NONE);
    }

    /**
     * Runs on the UI thread once downloadThenRun has the file, and re-enables the two actions that
     * deferUntilLoaded disabled.
     */
    private void runAndEnableActions(Runnable postLoadAction) {
        postLoadAction.run();
        saveItem.setEnabled(true);
        shareItem.setEnabled(true);
    }

    private void showErrorToast() {
        Toast.makeText(activity, R.string.error_when_process, Toast.LENGTH_SHORT).show();
    }

    /**
     * Posted to Utils.globalQueue by deferUntilLoaded because submit().get() blocks until Glide
     * has the file. It always fetches the first list item, not the current one. Finishing of the
     * activity is checked before and after the blocking call, and any exception shows an error
     * toast and re-enables save and share.
     */
    private void downloadThenRun(Runnable postLoadAction) {
        try {
            if (!activity.isFinishing()) {
                cachedImageFile = Glide.with(themedContext).asFile().load(mediaList.get(0).getPath()).submit().get();
                if (activity.isFinishing()) {
                    return;
                }
                activity.runOnUiThread(() -> runAndEnableActions(postLoadAction));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.runOnUiThread(() -> {
                showErrorToast();
                saveItem.setEnabled(true);
                shareItem.setEnabled(true);
            });
        }
    }

    private void hideSystemUi() {
        setChromeVisible(false);
    }

    /**
     * Final step of closing: tears everything down, then tells the callback whether send was
     * pressed.
     */
    private void closeAndNotify() {
        destroy();
        listCallback.setLoading(sendClicked);
    }

    /**
     * Called from the first pre-draw pass, when the pager has laid out and getPageHolderAt can
     * return a holder. It records the page overlay for the system UI fades. For video and audio, a
     * message plays its local file with autoplay if there is one and downloads nothing; a picked
     * file is prepared paused.
     */
    private PageHolder bindPage(Integer position) {
        PageHolder holder = getPageHolderAt(position);
        currentItemView = holder.overlay;
        if (holder.item.isVideo() || holder.item.isAudio()) {
            Suggestion item = holder.item;
            if (item instanceof MessageItem) {
                holder.loadFile(false);
            } else if (item instanceof MediaItem) {
                holder.playUri(Uri.fromFile(new File(holder.item.getPath())), false);
            }
        }
        return holder;
    }

    /**
     * Keeps the dialog's checkbox state, keyed by option position, for performDelete.
     */
    private static void onDeleteOptionToggled(SparseBooleanArray selection, DialogInterface dialog, int which, boolean isChecked) {
        selection.put(which, isChecked);
    }

    private static void onDeleteConfirmed(Consumer<SparseBooleanArray> onConfirm, SparseBooleanArray selection,
                                          DialogInterface dialog, int which) {
        onConfirm.accept(selection);
    }

    private void onBackClicked(View view) {
        handleBack(true);
    }

    /**
     * Disables save and share until the file is fetched, so the action is not started again
     * meanwhile; both success and failure paths in downloadThenRun enable them again.
     */
    private void deferUntilLoaded(Runnable action) {
        saveItem.setEnabled(false);
        shareItem.setEnabled(false);
        Utils.globalQueue.post(() -> downloadThenRun(action));
    }

    /**
     * Takes the crop view's bitmap only in crop mode, or in no-tool mode when
     * listCallback.hasNext() is true. It saves two copies through MediaFiles.saveScaledBitmap, one
     * with 1280 limits and a thumbnail with 120 dp limits. A null path means the save failed, and
     * nothing changes.
     */
    private void applyCropEdits() {
        EditMode mode = this.editMode;
        Bitmap outputBitmap;
        if (mode != EditMode.CROP_ROTATE && (mode != EditMode.NONE || !listCallback.hasNext())) {
            outputBitmap = null;
        } else {
            outputBitmap = cropView.getBitmap();
        }
        if (outputBitmap != null) {
            String editedPath = MediaFiles.saveScaledBitmap(outputBitmap, 1280, 1280, 80, false, 101, 101);
            if (editedPath != null) {
                Object item = mediaList.get(currentIndex);
                if (item instanceof MediaItem) {
                    MediaItem mediaItem = (MediaItem) item;
                    mediaItem.editedPath = editedPath;
                    // Width and height come from the saved bitmap, so after a crop they describe
                    // the cropped picture.
                    mediaItem.width = outputBitmap.getWidth();
                    mediaItem.height = outputBitmap.getHeight();
                    String thumbPath = MediaFiles.saveScaledBitmap(outputBitmap, Utils.dp(120.0F), Utils.dp(120.0F), 70, false, 101, 101);
                    if (thumbPath != null) {
                        mediaItem.editedThumbPath = thumbPath;
                    }
                    // Only crop edits tint the crop icon and mark the item edited;
                    // updateMenuVisibility reapplies this tint from mediaItem.edited when pages
                    // change.
                    if (this.editMode == EditMode.CROP_ROTATE) {
                        cropRotateItem.getIcon().mutate()
                                .setColorFilter(new PorterDuffColorFilter(-1739917, PorterDuff.Mode.MULTIPLY));
                        mediaItem.edited = true;
                    }
                }
                // The callback is told first, then the crop view is marked applied, and the page
                // is rebound with the same item to redraw it.
                listCallback.onItemUpdated(currentIndex, mediaList.get(currentIndex));
                if (this.editMode == EditMode.CROP_ROTATE) {
                    cropView.onApplied();
                }
                ((ImagePageHolder) getPageHolderAt(currentIndex)).bind(mediaList.get(currentIndex));
            }
        }
    }

    /**
     * Back first closes the mention popup or keyboard, and only when neither is showing does it
     * close the viewer. Either way it returns true, so the key is always consumed.
     */
    private boolean handleBack(boolean animated) {
        if (!controls.mentionInput.isPopupShowing() && !controls.mentionInput.isKeyboardVisible()) {
            close(true, false);
            return true;
        }
        controls.dismissMentions(!animated);
        return true;
    }

    /**
     * Runs when a swipe settles, when a thumbnail is removed, and from the page callback after
     * thumbnail taps; the same index is ignored. The old item's player is released and its page
     * reset to show the still image with the texture hidden, so coming back starts from the
     * thumbnail.
     */
    private void onPageChanged(int newIndex) {
        AppLog.debug("ON PAGE CHANGED " + newIndex);
        int oldIndex = currentIndex;
        if (oldIndex == newIndex) {
            return;
        }
        Suggestion oldItem;
        // After a removal currentIndex is -1, so there is no old item, and only the new one is
        // shown.
        if (oldIndex >= 0 && oldIndex < mediaList.size()) {
            oldItem = mediaList.get(currentIndex);
        } else {
            oldItem = null;
        }
        if (oldItem instanceof MessageItem) {
            MessageItem messageItem = (MessageItem) oldItem;
            releasePlayer(false);
            // Leaving a message page also stops any download still running for it.
            DownloadManager2.getInstance().cancel(messageItem.message.media);
            PageHolder holder = getPageHolderAt(currentIndex);
            if (holder != null) {
                holder.updateOverlay(false);
                if (holder instanceof VideoPageHolder) {
                    holder.imageView.setVisibility(View.VISIBLE);
                    holder.imageView.setAlpha(1.0F);
                    VideoPageHolder videoHolder = (VideoPageHolder) holder;
                    videoHolder.textureView.setAlpha(0.0F);
                    videoHolder.textureContainer.setVisibility(View.GONE);
                }
            }
        } else if (oldItem instanceof MediaItem) {
            MediaItem mediaItem = (MediaItem) oldItem;
            // Edits and caption are saved before currentIndex moves, because getCurrentEditInfo
            // reads the item at currentIndex together with videoState, which still describes the
            // old video.
            mediaItem.editInfo = getCurrentEditInfo();
            mediaItem.caption = getCaption();
            releasePlayer(false);
            PageHolder holder = getPageHolderAt(currentIndex);
            if (holder != null) {
                holder.updateOverlay(false);
                if (holder instanceof VideoPageHolder) {
                    holder.imageView.setVisibility(View.VISIBLE);
                    holder.imageView.setAlpha(1.0F);
                    VideoPageHolder videoHolder = (VideoPageHolder) holder;
                    videoHolder.textureView.setAlpha(0.0F);
                    videoHolder.textureContainer.setVisibility(View.GONE);
                }
            }
            controls.setCaption(null);
            thumbnailAdapter.setSelected(newIndex);
        }
        // Updated before showItem, since updateMenuVisibility, loadVideoInfo and the player
        // callbacks read currentIndex.
        currentIndex = newIndex;
        Suggestion newItem = mediaList.get(newIndex);
        listCallback.onItemSelected(newItem);
        PageHolder newHolder = getPageHolderAt(currentIndex);
        currentItemView = newHolder != null ? newHolder.overlay : null;
        showItem(newHolder, newItem);
        if (newHolder != null) {
            newHolder.updateOverlay(false);
        }
    }

    /**
     * Creates the crop view lazily, once. It is placed among the controls' children before the
     * send button, so the send button draws over it, and starts hidden.
     */
    private void ensureCropView() {
        if (cropView != null) {
            return;
        }
        CropView view = new CropView(themedContext);
        cropView = view;
        controls.cropView = view;
        view.setVisibility(View.GONE);
        int indexOfChild = controls.indexOfChild(controls.sendButton);
        controls.addView(cropView, indexOfChild - 1, LayoutParamsFactory.createFrame(-1, -1, 51, 0, 0, 0, Utils.dp(48.0F)));
        cropView.setDelegate(new CropView.Delegate() {
            @Override
            public void onFlipChanged(boolean flipped) {
                // The flip button is tinted while the picture is flipped and untinted otherwise.
                controls.flipButton
                        .setColorFilter(flipped ? new PorterDuffColorFilter(-1739917, PorterDuff.Mode.MULTIPLY) : null);
            }

            @Override
            public void onChange(boolean unchanged) {
                // Reset is dimmed to 0.4 and disabled while the crop is unchanged.
                controls.resetButton.setAlpha(unchanged ? 0.4F : 1.0F);
                controls.resetButton.setEnabled(!unchanged);
            }
        });
    }

    /**
     * Adds every toolbar action once per setParentActivity; most start hidden and
     * updateMenuVisibility decides per page. Each icon is mutated before its colour filter, so the
     * tint does not spread to other users of the same drawable resource.
     */
    private void createMenu(Menu menu) {
        (cropRotateItem = menu.add(R.string.crop_rotate)).setIcon(R.drawable.outline_crop_rotate_white_24);
        cropRotateItem.setShowAsAction(2);
        cropRotateItem.setVisible(false);
        cropRotateItem.setOnMenuItemClickListener(item -> onCropClicked(item));
        (brushItem = menu.add(R.string.brush)).setIcon(R.drawable.round_brush_white_24);
        brushItem.setShowAsAction(2);
        brushItem.setVisible(false);
        brushItem.setOnMenuItemClickListener(item -> onPaintClicked(item));
        (tuneItem = menu.add(R.string.tune)).setIcon(R.drawable.round_tune_white_24);
        tuneItem.setShowAsAction(2);
        tuneItem.setVisible(false);
        tuneItem.setOnMenuItemClickListener(item -> onTuneClicked(item));
        (volumeItem = menu.add(R.string.volume_on_off)).setIcon(R.drawable.ic_volume_up_white_24dp);
        volumeItem.getIcon().mutate().setColorFilter(-1, PorterDuff.Mode.SRC_IN);
        volumeItem.setShowAsAction(2);
        volumeItem.setOnMenuItemClickListener(item -> onVolumeClicked(item));
        (rotateItem = menu.add(R.string.rotate)).setIcon(R.drawable.ic_rotate_90_degrees_ccw_white_24dp);
        rotateItem.setShowAsAction(2);
        rotateItem.setVisible(false);
        rotateItem.setOnMenuItemClickListener(item -> onRotateClicked(item));
        (playbackSpeedItem = menu.add(R.string.playback_speed).setShowAsActionFlags(2))
                .setActionView(R.layout.player_speed_mi);
        View actionView = playbackSpeedItem.getActionView();
        speedBadge = actionView.findViewById(R.id.badge_tv);
        updateSpeedBadge();
        actionView.setOnClickListener(view -> onPlaybackSpeedClicked(view));
        MenuItem transferItem = menu.add(R.string.transfer);
        transferItem.setIcon(R.drawable.ic_action_forward);
        transferItem.setShowAsAction(2);
        transferItem.setVisible(false);
        transferItem.setOnMenuItemClickListener(item -> onTransferClicked(item));
        (shareItem = menu.add(R.string.action_share)).setIcon(R.drawable.ic_share_black_24dp);
        shareItem.getIcon().mutate().setColorFilter(-1, PorterDuff.Mode.SRC_IN);
        shareItem.setShowAsAction(1);
        shareItem.setOnMenuItemClickListener(item -> onShareClicked(item));
        (saveItem = menu.add(R.string.save_to_gallery)).setIcon(R.drawable.ic_file_download_white_24dp);
        saveItem.getIcon().mutate().setColorFilter(-1, PorterDuff.Mode.SRC_IN);
        saveItem.setShowAsAction(0);
        saveItem.setOnMenuItemClickListener(item -> onSaveToGallery(item));
        (showInChatItem = menu.add(R.string.show_in_chat)).setShowAsAction(0);
        showInChatItem.setOnMenuItemClickListener(item -> onShowInChat(item));
        (deleteItem = menu.add(R.string.delete)).setIcon(R.drawable.ic_delete_red_400_24dp);
        deleteItem.getIcon().mutate().setColorFilter(-1, PorterDuff.Mode.SRC_IN);
        deleteItem.setShowAsAction(0);
        deleteItem.setOnMenuItemClickListener(item -> onDeleteClicked(item));
    }

    /**
     * Dims the seek bar and both time labels to 0.4 when disabled.
     */
    private void setSeekBarEnabled(boolean enabled) {
        controls.playerControls.seekBar.setEnabled(enabled);
        controls.playerControls.seekBar.setAlpha(enabled ? 1.0F : 0.4F);
        controls.playerControls.currentTime.setAlpha(enabled ? 1.0F : 0.4F);
        controls.playerControls.totalTime.setAlpha(!enabled ? 0.4F : 1.0F);
    }

    private int getAvailableHeight() {
        return getToolHeight(editMode);
    }

    /**
     * Every load releases the previous player, which sets player to null, so each call builds a
     * new VideoPlayer and delegate bound to the given texture view; audio pages pass null.
     * thumbView is the still image that fades out once the first frame renders.
     */
    private void startLoadMedia(Uri uri, boolean autoplay, TextureView textureView, ImageView thumbView) {
        if (this.activity == null) {
            return;
        }
        loadStartTime = SystemClock.elapsedRealtime();
        releasePlayer(false);
        firstFrameRendered = false;
        playbackStarted = false;
        if (player == null) {
            (player = new VideoPlayer()).setTextureView(textureView);
            player.setDelegate(new VideoPlayer.Delegate() {
                @Override
                public void onVideoSizeChanged(int width, int height, int rotation, float pixelRatio) {
                    View view = textureView;
                    if (view != null) {
                        MediaFrame parent = (MediaFrame) view.getParent();
                        if (parent != null) {
                            if (rotation != 90 && rotation != 270) {
                                int temp = height;
                                height = width;
                                width = temp;
                            }
                            parent.setScale(width == 0 ? 1.0F : height * pixelRatio / width, rotation);
                        }
                    }
                }

                @Override
                public boolean onSurfaceDestroyed(SurfaceTexture texture) {
                    return false;
                }

                @Override
                public void onRenderedFirstFrame() {
                    // Runs once per load: the texture becomes opaque and the thumbnail springs to
                    // transparent and is then made invisible.
                    if (!firstFrameRendered) {
                        firstFrameRendered = true;
                        if (thumbView != null) {
                            View view = textureView;
                            if (view != null) {
                                view.setAlpha(1.0F);
                                SpringAnimation fadeOut = new SpringAnimation(thumbView, DynamicAnimation.ALPHA, 0.0F);
                                fadeOut.getSpring().setStiffness(1500.0F);
                                fadeOut.getSpring().setDampingRatio(1.0F);
                                fadeOut.addEndListener((animation, canceled, value, velocity) -> thumbView.setVisibility(View.INVISIBLE));
                                fadeOut.start();
                            }
                        }
                    }
                }

                @Override
                public void onStateChanged(boolean playWhenReady, int playbackState) {
                    if (player == null) {
                        return;
                    }
                    // Action state 4 shows pauseIcon on the overlay.
                    int idleState = 4;
                    try {
                        if (playWhenReady && playbackState != 4 && playbackState != 1) {
                            activity.getWindow().addFlags(128);
                            keepScreenOn = true;
                        } else {
                            activity.getWindow().clearFlags(128);
                            keepScreenOn = false;
                        }
                    } catch (Exception e) {
                        AppLog.error(e);
                    }
                    // A waiting seek is applied once, in state 3 or 1, and then cleared.
                    if (pendingSeekFraction != 0.0F && (playbackState == 3 || playbackState == 1)) {
                        int position = (int) (player.getDuration() * pendingSeekFraction);
                        player.seekTo(position);
                        pendingSeekFraction = 0.0F;
                    }
                    if (playbackState == 3) {
                        View view = textureView;
                        // The texture view sits in the VideoPageHolder's MediaFrame, which bind
                        // and onPageChanged hide; state 3 shows it again.
                        if (view != null) {
                            View parent = (MediaFrame) view.getParent();
                            if (parent.getVisibility() != View.VISIBLE) {
                                parent.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    // Reacts only to changes of the playing flag. When playback starts, the
                    // overlay switches to pause (or is hidden, -1, while trimming),
                    // playbackStarted is set and progressRunnable starts. When playback stops, or
                    // on any state 4, the overlay switches to play (3) and the runnable stops.
                    if (player.isPlaying() && playbackState != 4) {
                        if (!playing) {
                            playing = true;
                            getPageHolderAt(currentIndex).setActionState(isEditingVideo ? -1 : idleState, false, true);
                            playbackStarted = true;
                            Utils.runOnUiThread(progressRunnable);
                        }
                    } else if (playing || playbackState == 4) {
                        playing = false;
                        getPageHolderAt(currentIndex).setActionState(3, false, true);
                        Utils.cancelRunOnUiThread(progressRunnable);
                        // At state 4, trimming rewinds to the left handle and pauses unless a
                        // handle is being dragged. Plain viewing shows the chrome and, unless the
                        // user is seeking, resets the bar and rewinds to 0, paused.
                        if (playbackState == 4) {
                            if (isEditingVideo) {
                                if (!controls.trimBar.isDragging()) {
                                    controls.trimBar.setProgress(0.0F);
                                    player.seekTo((long) (controls.trimBar.getProgressLeft() * player.getDuration()));
                                    controls.footer.setProgressTime(DateUtils.formatElapsedTime(0L));
                                    player.pause();
                                }
                            } else {
                                setChromeVisible(true);
                                if (!seeking) {
                                    controls.playerControls.seekBar.setProgress(0);
                                    player.seekTo(0L);
                                    player.pause();
                                }
                            }
                        }
                    }
                    updateTimeLabels();
                }

                @Override
                public void onError(VideoPlayer videoPlayer, Exception e) {
                    AppLog.error(e);
                    int message;
                    if (!(e instanceof UnrecognizedInputFormatException) && (e.getMessage() == null
                            || !e.getMessage().contains("UnrecognizedInputFormatException"))) {
                        message = R.string.error_when_process;
                    } else {
                        message = R.string.media_not_supported;
                    }
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture texture) {}
            });
        }
        player.preparePlayer(uri, "other");
        controls.playerControls.seekBar.setProgress(0);
        // Autoplay hides the chrome after 2 s, but not while trimming and not for audio pages,
        // which pass a null texture view.
        player.setPlayWhenReady(autoplay);
        if (autoplay && !isEditingVideo && textureView != null) {
            scheduleHideControls();
        }
        // The saved speed applies to viewing only. An out-of-range index is repaired to 3 and
        // written back. Trimming sets no speed and moves the trim bar back to the start.
        if (!isEditingVideo) {
            int speedIndex = AppPreferences.getInstance().getMediaPbSpeedIdx();
            if (speedIndex < 0 || speedIndex >= PLAYBACK_SPEEDS.length) {
                speedIndex = 3;
                AppPreferences.getInstance().setMediaPbSpeedIdx(3);
            }
            float speed = PLAYBACK_SPEEDS[speedIndex];
            player.setPlaybackSpeed(speed);
        } else {
            controls.trimBar.setProgress(0.0F);
        }
        // Player controls show for viewing and hide while trimming, when the trim bar and footer
        // are on screen instead.
        setPlayerControlsVisible(!isEditingVideo, true);
    }

    /**
     * Height available to the picture under a tool: the display height, plus the status bar height
     * on API 21 and above when no tool is open, less the tool's panel: 144 dp for crop, 214 dp for
     * tune, 48 dp plus the navigation bar for paint. Example at density 3 with a 2000 px display:
     * crop leaves 2000 - 432 = 1568.
     */
    private int getToolHeight(EditMode mode) {
        int height = Utils.displaySize.y;
        if (mode == EditMode.NONE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            height += KeyboardUtils.getStatusBarHeight(activity);
        }
        int toolHeight;
        if (mode == EditMode.CROP_ROTATE) {
            toolHeight = Utils.dp(144.0F);
        } else if (mode != EditMode.TUNE) {
            if (mode != EditMode.PAINT) {
                return height;
            }
            toolHeight = Utils.dp(48.0F) + KeyboardUtils.getNavigationBarHeight(activity);
        } else {
            toolHeight = Utils.dp(214.0F);
        }
        height -= toolHeight;
        return height;
    }

    /**
     * Hides rotate and volume until the probe ends (updateVolumeMenu shows them again), cancels an
     * earlier probe, resets videoState and records the file size, then probes the bitrate and an
     * 11-int info array on globalQueue. Meanwhile the page, if any, starts preparing paused and
     * shows the saved rotation at once.
     */
    private void loadVideoInfo(String filePath, boolean muted, int rotation, VideoPageHolder holder) {
        rotateItem.setVisible(false);
        volumeItem.setVisible(false);
        Runnable previousRunnable = this.pendingRunnable;
        if (previousRunnable != null) {
            Utils.globalQueue.cancel(previousRunnable);
            this.pendingRunnable = null;
        }
        videoState.rotationValue = 0;
        videoState.frameRate = 25;
        videoState.muted = muted;
        videoState.rotation = rotation;
        File file = new File(filePath);
        videoState.originalSize = file.length();
        Utils.globalQueue.post(this.pendingRunnable = new Runnable() {
            private void applyVideoInfo(int[] info, int bitrate, int initialRotation, VideoPageHolder pageHolder) {
                if (activity == null) {
                    return;
                }
                // As read here: index 0 must be nonzero for the video to be handled, and when
                // index 10 reports audio, index 9 must be nonzero too. Index 4 is the duration, 5
                // the audio size, 7 the frame rate, 1 and 2 the size and 8 the rotation.
                boolean hasAudio = info[10] != 0;
                videoState.audioSize = info[5];
                supported = info[0] != 0 && (!hasAudio || info[9] != 0);
                videoState.duration = info[4];
                // The trim window is at least one second: 1000 / 60000 = 0.0167 of a one-minute
                // video. A negative duration sets the minimum to the whole video.
                controls.trimBar.setMinProgressDiff(1000.0F / videoState.duration);
                if (videoState.duration < 0.0F) {
                    controls.trimBar.setMinProgressDiff(1.0F);
                }
                // When listCallback.hasPrevious() is true, videos over 30 s are capped at a 30 s
                // window, for example 30000 / 120000 = 0.25.
                if (listCallback.hasPrevious() && videoState.duration > 30000.0F) {
                    controls.trimBar.setMaxProgressDiff(30000.0F / videoState.duration);
                }
                AppLog.info("Video duration 1: " + videoState.duration);
                videoState.bitrate = bitrate;
                videoState.originalBitrate = bitrate;
                videoState.frameRate = info[7];
                // Video bytes: bits per second / 8 times seconds; 800,000 bps for 10,000 ms gives
                // 1,000,000.
                videoState.videoSize = (long) (videoState.bitrate / 8 * videoState.duration / 1000.0F);
                if (supported) {
                    videoState.rotationValue = info[8];
                    videoState.resultWidth = videoState.originalWidth = info[1];
                    videoState.resultHeight = videoState.originalHeight = info[2];
                    int rotationValue = videoState.rotationValue;
                    if (rotationValue == 90 || rotationValue == 270) {
                        // Sideways videos swap width and height
                        int temp = videoState.resultHeight;
                        videoState.resultHeight = videoState.originalHeight = videoState.resultWidth;
                        videoState.originalWidth = temp;
                        videoState.resultWidth = temp;
                        // After the swap the rotation is cleared, and it is for 180 too, so
                        // updateSubtitle uses these sizes as they stand.
                        videoState.rotationValue = 0;
                    } else if (rotationValue == 180) {
                        videoState.rotationValue = 0;
                    }
                    AppLog.info("rw " + videoState.resultWidth + ";;;ow" + videoState.originalWidth + ";;; rh"
                            + videoState.resultHeight + ";;oh " + videoState.originalHeight + ";;;rv" + videoState.rotationValue);
                    adjustVideoSize();
                    // Before API 18 only: having no AVC encoder, or having one from a fixed list
                    // of names, marks the video unsupported. Any exception in this check is logged
                    // and leaves supported as it was.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        try {
                            MediaCodecInfo info1 = VideoPlayerUtils.selectCodec("video/avc");
                            if (info1 == null) {
                                supported = false;
                            } else {
                                String name = info1.getName();
                                if (!name.equals("OMX.google.h264.encoder") && !name.equals("OMX.ST.VFM.H264Enc")
                                        && !name.equals("OMX.Exynos.avc.enc")
                                        && !name.equals("OMX.MARVELL.VIDEO.HW.CODA7542ENCODER")
                                        && !name.equals("OMX.MARVELL.VIDEO.H264ENCODER")
                                        && !name.equals("OMX.k3.video.encoder.avc")
                                        && !name.equals("OMX.TI.DUCATI1.VIDEO.H264E")) {
                                    if (VideoPlayerUtils.selectColorFormat(info1, "video/avc") == 0) {
                                        AppLog.info("OnDjoss");
                                    }
                                } else {
                                    AppLog.info("unsupported encoder = " + name);
                                    supported = false;
                                }
                            }
                        } catch (Exception e) {
                            AppLog.error(e);
                        }
                    }
                }
                if (!supported) {
                    // Without usable probe info, the duration falls back to the player's.
                    videoState.duration = player.getDuration();
                }
                controls.trimBar.setCanTouchEdges(supported);
                updateSubtitle();
                updateVolumeMenu();
                // The +90 here and the -90 in rotate cancel out, so the visible angle stays the
                // same while rotate redoes its size and subtitle bookkeeping. Example: saved -90
                // gives 0, then -90 again, so rotationValue becomes 270.
                if (initialRotation != 0) {
                    videoState.rotation += 90;
                    if (pageHolder != null) {
                        pageHolder.rotate(false);
                    }
                }
            }

            @Override
            public void run() {
                // Checked before and after the slow probe and once more on the UI thread, where
                // the field is also cleared, so a probe replaced by a newer video is dropped.
                if (pendingRunnable != this) {
                    AppLog.warn("OOKOOOOOOOOOOOOOOOOO not the same 1");
                    return;
                }
                int bitrate = VideoPlayerUtils.getVideoBitrate(filePath);
                int[] info = new int[11];
                VideoPlayerUtils.getVideoInfo(filePath, info);
                if (pendingRunnable != this) {
                    AppLog.warn("OOKOOOOOOOOOOOOOOOOO not the same 2");
                    return;
                }
                Utils.runOnUiThread(() -> {
                    if (pendingRunnable == this) {
                        pendingRunnable = null;
                        applyVideoInfo(info, bitrate, rotation, holder);
                    }
                });
            }
        });
        // The holder is null when showItem runs from setupPager before layout; bindPage starts
        // playback once the page exists.
        if (holder != null) {
            holder.playUri(Uri.fromFile(new File(filePath)), false);
            holder.applyRotation(rotation, false, false);
        }
    }

    private int getAvailableWidth() {
        return getToolWidth(editMode);
    }

    /**
     * Crop and tune take 28 dp off the controls' width; no tool and paint use the full width.
     */
    private int getToolWidth(EditMode mode) {
        int width = controls.getWidth();
        return mode != EditMode.NONE && mode != EditMode.PAINT ? width - Utils.dp(28.0F) : width;
    }

    /**
     * Detaches the texture, cancels a pending chrome hide, releases the player and sets it to
     * null. It also clears the trim bar's frames, clears flag 128 if it was added, and stops the
     * progress loop. destroy passes true so the player controls are left as they are; every other
     * caller hides them.
     */
    private void releasePlayer(boolean keepControls) {
        VideoPlayer videoPlayer = player;
        if (videoPlayer != null) {
            videoPlayer.setTextureView(null);
            Utils.cancelRunOnUiThread(hideControlsRunnable);
            player.releasePlayer(true);
            player = null;
        } else {
            playbackStarted = false;
        }
        VideoTrimBar trimBar = controls.trimBar;
        if (trimBar != null) {
            trimBar.clearFrames();
        }
        if (keepScreenOn) {
            try {
                activity.getWindow().clearFlags(128);
                keepScreenOn = false;
            } catch (Exception e) {
                AppLog.error(e);
            }
        }
        if (playing) {
            playing = false;
            Utils.cancelRunOnUiThread(progressRunnable);
        }
        if (!keepControls) {
            setPlayerControlsVisible(false, true);
        }
    }

    /**
     * Null for non-videos and unsupported videos. It reads videoState, so it must run while
     * currentIndex still points at the video that videoState was built for.
     */
    private VideoEditInfo getCurrentEditInfo() {
        if (mediaList.get(currentIndex).isVideo() && supported) {
            return videoState.createEditInfo(mediaList.get(currentIndex).getPath(), true);
        }
        return null;
    }

    /**
     * Removes the seven observers that open registers, then cancels requests tied to this
     * opening's guid.
     */
    private void unregisterObservers() {
        EventBus.getInstance().removeObserver(this, EventBus.emojiLoaded);
        EventBus.getInstance().removeObserver(this, EventBus.messagesChanged);
        EventBus.getInstance().removeObserver(this, EventBus.chatUpdated);
        EventBus.getInstance().removeObserver(this, EventBus.mediaUpdated);
        EventBus.getInstance().removeObserver(this, EventBus.fileLoaded);
        EventBus.getInstance().removeObserver(this, EventBus.fileLoadFailed);
        EventBus.getInstance().removeObserver(this, EventBus.fileLoadProgress);
        NetworkManager.getInstance().postCancelRequestsForGuid(savedConnectionMode);
    }

    /**
     * Double-checked locking: the volatile field lets the unlocked first read see a fully built
     * viewer, and the lock stops two threads from both creating one.
     */
    public static MediaViewer getInstance() {
        MediaViewer mediaViewer = instance;
        if (mediaViewer == null) {
            synchronized (MediaViewer.class) {
                mediaViewer = instance;
                if (mediaViewer == null) {
                    mediaViewer = new MediaViewer();
                    instance = mediaViewer;
                }
            }
        }
        return mediaViewer;
    }

    private void askPermissions(Runnable onGranted, String... permissions) {
        RuntimePermissions.with(activity).permissions(permissions).onGranted(onGranted).request();
    }

    public static boolean isInstanceCreated() {
        return instance != null;
    }

    private void askAllPermissions(Runnable onGranted, String... permissions) {
        RuntimePermissions.with(activity).permissions(permissions).onAllGranted(onGranted).request();
    }

    /**
     * Null when the position has no holder laid out, for example before the first layout, or
     * beyond the pager's offscreen limit of 1.
     */
    private PageHolder getPageHolderAt(int position) {
        return (PageHolder) pager.findViewHolderForAdapterPosition(position);
    }

    /**
     * Without the fetched file, it reruns itself once deferUntilLoaded has the file, then saves
     * after storage permission is granted.
     */
    private void saveWithPermission() {
        if (cachedImageFile == null) {
            deferUntilLoaded(() -> saveWithPermission());
            return;
        }
        askAllPermissions(() -> saveImageToGallery(), "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /**
     * Installs the adapter, the page callback and the seek bar listeners, and, for picked media,
     * the editing controls and the thumbnail strip, then shows the first item. open calls it after
     * adding the window and before the first pre-draw pass.
     */
    private void setupPager(List<Suggestion> list, int initialIndex, ListCallback callback, String title) {
        isEditingVideo = false;
        playing = false;
        keepScreenOn = false;
        viewPager.setAdapter(new PageAdapter());
        // Jumping to the start page before registering the callback keeps this first move from
        // reaching onPageChanged.
        viewPager.setCurrentItem(initialIndex, false);
        // onPageSelected only remembers the page, and onPageChanged runs when scrolling reaches
        // idle state 0, so a fling across several pages produces one change, for the final page.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            private int selectedPage = -1;

            @Override
            public void onPageScrollStateChanged(int state) {
                int page = this.selectedPage;
                if (page == -1) {
                    return;
                }
                if (state == 0) {
                    onPageChanged(page);
                    this.selectedPage = -1;
                }
            }

            @Override
            public void onPageSelected(int position) {
                this.selectedPage = position;
            }
        });
        controls.playerControls.seekBar.getProgressDrawable().mutate()
                .setColorFilter(ColorUtils.getColor(R.color.grey_200), PorterDuff.Mode.SRC_IN);
        controls.playerControls.seekBar.getThumb().mutate().setColorFilter(-1, PorterDuff.Mode.SRC_IN);
        // Pauses while the thumb is held if it was playing, seeks on release, and then resumes.
        controls.playerControls.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private boolean wasPlaying;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Only the label follows the finger; the player seeks on release. Example:
                    // 90000 ms and progress 50 of 100 give 45 s, "00:45".
                    long seconds = (long) (player.getDuration() * ((float) progress / seekBar.getMax())) / 1000L;
                    controls.playerControls.currentTime
                            .setText(String.format(Locale.US, "%02d:%02d", seconds / 60L, seconds % 60L));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
                if (playing) {
                    this.wasPlaying = true;
                    togglePlayPause();
                    setChromeVisible(true);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seeking = false;
                if (player != null) {
                    player.seekTo((long) (player.getDuration() * ((float) seekBar.getProgress() / seekBar.getMax())));
                }
                if (this.wasPlaying) {
                    togglePlayPause();
                    this.wasPlaying = false;
                }
            }
        });
        Suggestion item = list.get(initialIndex);
        if (item instanceof MessageItem) {
            controls.infoBar.setVisibility(View.VISIBLE);
            controls.infoText.setOnClickListener(view -> onCaptionClicked(list, view));
        } else if (item instanceof MediaItem) {
            controls.sendButton.setOnClickListener(view -> onSendClicked(list, callback, view));
            controls.sendButton.setVisibility(View.VISIBLE);
            controls.addButton.setOnClickListener(view -> onRemoveClicked(callback, list, view));
            controls.resetButton.setOnClickListener(view -> onCropResetClicked(view));
            controls.rotateButton.setOnClickListener(view -> onCropRotateClicked(view));
            controls.flipButton.setOnClickListener(view -> onCropFlipClicked(view));
            controls.formatBar.cancelButton.setOnClickListener(view -> onCropCancelClicked(view));
            controls.formatBar.doneButton.setOnClickListener(view -> onCropApplyClicked(view));
            // Touch start remembers whether the video was playing and pauses; touch end restores
            // that. Each handle move seeks the player and recomputes the subtitle.
            controls.trimBar.setDelegate(new VideoTrimBar.Delegate() {
                private boolean wasPlaying;

                @Override
                public void onTouchEnd(boolean dragging) {
                    player.setPlayWhenReady(this.wasPlaying);
                    if (!dragging) {
                        updateTimeLabels();
                        controls.footer.setShowDragTime(false);
                    }
                }

                @Override
                public void onProgressChanged(float progress) {
                    if (player == null) {
                        return;
                    }
                    long position = (long) (player.getDuration() * progress);
                    player.seekTo(position);
                    float current = controls.trimBar.getProgress();
                    float progressLeft = controls.trimBar.getProgressLeft();
                    float progressRight = controls.trimBar.getProgressRight();
                    // Trimmed length in whole seconds; integer division comes first, so 60000 ms
                    // with handles 0.2 and 0.7 gives 60 × 0.5 = 30, and a progress of 0.5 shows 15
                    // seconds.
                    long trimmedDuration = (long) (player.getDuration() / 1000L * (progressRight - progressLeft));
                    controls.footer.setProgressTime(DateUtils.formatElapsedTime((long) (trimmedDuration * current)));
                }

                @Override
                public void onRightChanged(float progress) {
                    if (player == null) {
                        return;
                    }
                    if (player.isPlaying()) {
                        player.pause();
                    }
                    long position = (long) (player.getDuration() * progress);
                    player.seekTo(position);
                    // Moving the right handle parks the progress at the end of the window, and
                    // moving the left handle parks it at the start.
                    controls.trimBar.setProgress(1.0F);
                    controls.footer.setDragTime(DateUtils.formatElapsedTime(position / 1000L), progress);
                    updateSubtitle();
                }

                @Override
                public void onLeftChanged(float progress) {
                    if (player == null) {
                        return;
                    }
                    if (player.isPlaying()) {
                        player.pause();
                    }
                    long position = (long) (player.getDuration() * progress);
                    player.seekTo(position);
                    controls.trimBar.setProgress(0.0F);
                    controls.footer.setDragTime(DateUtils.formatElapsedTime(position / 1000L), progress);
                    updateSubtitle();
                }

                @Override
                public void onTouchStart(boolean dragging) {
                    this.wasPlaying = player.isPlaying();
                    player.pause();
                    controls.footer.setShowDragTime(!dragging);
                }
            });
            // Removing the current item saves its edits and releases the player first, then both
            // adapters are told and the strip is hidden once one item remains. Example with four
            // items and current 2: removing 2 sets -1, then shows page 1; removing 0 shifts
            // current to 1. The callback is told even when position is -1.
            thumbnailAdapter = new ThumbnailAdapter(new ThumbnailAdapter.Callback() {
                @Override
                public void onRemove(Suggestion removedItem, int position) {
                    if (position != -1) {
                        Suggestion listItem = list.get(position);
                        if (listItem instanceof MediaItem) {
                            MediaItem mediaItem = (MediaItem) listItem;
                            if (currentIndex == position) {
                                mediaItem.editInfo = getCurrentEditInfo();
                                mediaItem.caption = getCaption();
                                releasePlayer(false);
                            }
                            list.remove(mediaItem);
                            thumbnailAdapter.notifyItemRemoved(position);
                            pager.getAdapter().notifyItemRemoved(position);
                            if (list.size() == 1) {
                                controls.suggestionList.setVisibility(View.GONE);
                            }
                            if (currentIndex == position) {
                                currentIndex = -1;
                                onPageChanged(Math.max(0, position - 1));
                            } else if (currentIndex > position) {
                                currentIndex = currentIndex - 1;
                            }
                        }
                    }
                    callback.onItemRemoved(removedItem, position);
                }

                @Override
                public void onClick(Suggestion clickedItem, int position) {
                    // The pager scrolls to the page, and the change is handled by the page
                    // callback when scrolling settles.
                    if (position == viewPager.getCurrentItem()) {
                        return;
                    }
                    viewPager.setCurrentItem(position, true);
                }
            });
            controls.mentionInput.onShow();
            controls.suggestionList.setAdapter(thumbnailAdapter);
            controls.infoBar.setVisibility(View.GONE);
            controls.addBar.setVisibility(View.VISIBLE);
            controls.setShowAddOption(callback.isEmpty());
            controls.setCaption(callback.getTitle());
            thumbnailAdapter.setItems(list);
            if (list.size() > 1) {
                controls.suggestionList.setVisibility(View.VISIBLE);
            }
        }
        // No holder exists yet; playback for the first page starts from the pre-draw pass in open.
        showItem(null, item);
        if (title != null) {
            controls.toolbar.setTitle(title);
        }
        // In the loading case share and save stay disabled and dimmed to 80 until the image loads;
        // onResourceReady enables them again.
        if (callback.isLoading()) {
            shareItem.setEnabled(false);
            saveItem.setEnabled(false);
            shareItem.getIcon().setAlpha(80);
            saveItem.getIcon().setAlpha(80);
        }
        if (chatId != 0L) {
            ChatSyncManager.getInstance().onChatVisible(chatId, savedConnectionMode, true);
        }
    }

    /**
     * Copies the fetched file into a folder under the pictures directory, named by a hash of the
     * first item's path plus .jpg. A file already there is not copied again, but the saved toast
     * still shows.
     */
    private void saveImageToGallery() {
        int message;
        if (MediaFiles.isExternalStorageMounted()) {
            File directory = new File(MediaFiles.getPicturesDir(), "OnDjoss Avatars");
            directory.mkdirs();
            String baseFileName = Utils.hash(mediaList.get(0).getPath());
            File file = new File(directory, baseFileName + ".jpg");
            if (!file.exists()) {
                try {
                    MediaFiles.copyFile(cachedImageFile, file);
                    MediaFiles.scanMediaFile(Uri.fromFile(file));
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(activity, R.string.error_when_process, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            message = R.string.saved_to_gallery;
        } else {
            message = R.string.external_storage_not_available;
        }
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Only when listCallback.hasNext() is true: makes sure the crop view exists, prepares it with
     * no bitmap and shows it fully opaque.
     */
    private void showCropViewNow() {
        if (!listCallback.hasNext()) {
            return;
        }
        ensureCropView();
        cropView.setBitmap(null, 0, false, false);
        cropView.prepare();
        cropView.setVisibility(View.VISIBLE);
        cropView.setAlpha(1.0F);
        cropView.show();
    }

    /**
     * Cancels before posting, so every call restarts the full 2 s delay.
     */
    private void scheduleHideControls() {
        Utils.cancelRunOnUiThread(hideControlsRunnable);
        Utils.runOnUiThread(hideControlsRunnable, 2000L);
    }

    /**
     * Picked media shows crop for images, and rotate and volume for video, and hides share and
     * save. Messages show speed for video and audio, show-in-chat and delete only with a chat id,
     * and save only without one; share is disabled and dimmed when a message has no path.
     */
    private void updateMenuVisibility() {
        Suggestion item = mediaList.get(currentIndex);
        boolean isMediaItem = item instanceof MediaItem;
        cropRotateItem.setVisible(isMediaItem && !item.isVideo());
        brushItem.setVisible(false);
        tuneItem.setVisible(false);
        boolean isMessageItem = item instanceof MessageItem;
        playbackSpeedItem.setVisible(isMessageItem && (item.isVideo() || item.isAudio()));
        shareItem.setVisible(!isMediaItem);
        showInChatItem.setVisible(isMessageItem && chatId != 0L);
        deleteItem.setVisible(isMessageItem && chatId != 0L);
        saveItem.setVisible(!isMediaItem && chatId == 0L);
        rotateItem.setVisible(isMediaItem && item.isVideo());
        volumeItem.setVisible(isMediaItem && item.isVideo());
        if (isMediaItem) {
            MediaItem mediaItem = (MediaItem) item;
            if (cropRotateItem.isVisible()) {
                cropRotateItem.getIcon().mutate()
                        .setColorFilter(new PorterDuffColorFilter(mediaItem.edited ? -1739917 : -1, PorterDuff.Mode.MULTIPLY));
            }
        } else {
            shareItem.setEnabled(!(isMessageItem && Utils.isEmpty(item.getPath())));
            shareItem.getIcon().setAlpha(shareItem.isEnabled() ? 255 : 80);
        }
    }

    /**
     * Marks the saved speed, or 1.0 when the index is out of range, as the current choice.
     */
    private void onPlaybackSpeedClicked(View view) {
        int speedIndex = AppPreferences.getInstance().getMediaPbSpeedIdx();
        int selected = speedIndex < 0 || speedIndex >= PLAYBACK_SPEEDS.length ? 3 : speedIndex;
        AlertDialog.Builder builder = DialogBuilder.create(activity).setTitle(R.string.playback_speed);
        builder.setSingleChoiceItems(R.array.playback_speed_arr, selected, (dialog, which) -> onSpeedSelected(dialog, which));
        builder.setCancelable(true);
        builder.show();
    }

    private static boolean onTransferClicked(MenuItem menuItem) {
        throw new UnsupportedOperationException();
    }

    private void setPlayerControlsVisible(boolean visible, boolean animated) {
        controls.playerControls.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private static User getUser(Integer userId) {
        return ChatManager.getInstance().getUser(userId);
    }

    /**
     * Sets isEditingVideo before anything else, because the player load started by loadVideoInfo
     * reads it. Picked videos get the trim bar, footer and a probe; picked images clear the
     * subtitle. Message video or audio without a local file gets a disabled seek bar and the
     * item's length.
     */
    private void showItem(PageHolder holder, Suggestion item) {
        boolean isVideo = item.isVideo();
        boolean muted = false;
        isEditingVideo = isVideo && item instanceof MediaItem;
        updateMenuVisibility();
        setChromeVisible(true);
        if (item instanceof MediaItem) {
            MediaItem mediaItem = (MediaItem) item;
            controls.setCaption(Utils.isEmpty(mediaItem.caption) ? null : mediaItem.caption);
            if (isEditingVideo) {
                controls.trimBar.setVisibility(View.VISIBLE);
                controls.footer.setVisibility(View.VISIBLE);
                VideoEditInfo editInfo = mediaItem.editInfo;
                int rotation;
                if (editInfo != null) {
                    muted = editInfo.muted;
                    rotation = editInfo.rotation;
                } else {
                    rotation = 0;
                }
                loadVideoInfo(mediaItem.path, muted, rotation, (VideoPageHolder) holder);
            } else {
                controls.trimBar.setVisibility(View.GONE);
                controls.footer.setVisibility(View.GONE);
                controls.toolbar.setSubtitle("");
            }
        } else {
            updateInfoHeader();
            if (item.isVideo() || item.isAudio()) {
                String path = item.getPath();
                if (!Utils.isEmpty(path)) {
                    setSeekBarEnabled(true);
                    if (holder != null) {
                        holder.playUri(Uri.fromFile(new File(path)), false);
                    }
                } else {
                    setSeekBarEnabled(false);
                    setPlayerControlsVisible(true, true);
                    int duration = item.getDuration();
                    Locale locale = Locale.US;
                    controls.playerControls.currentTime.setText(String.format(locale, "%02d:%02d", 0, 0));
                    // Duration here is whole seconds: 125 shows as "02:05".
                    controls.playerControls.totalTime.setText(String.format(locale, "%02d:%02d", duration / 60, duration % 60));
                }
            }
        }
    }

    /**
     * The loading case shares the fetched image. Otherwise the message file is shared through a
     * chooser after pausing playback; a missing file only shows a toast and returns false.
     */
    private boolean onShareClicked(MenuItem menuItem) {
        if (listCallback.isLoading()) {
            shareImage();
        } else {
            Object item = mediaList.get(currentIndex);
            if (item instanceof MessageItem) {
                MessageItem messageItem = (MessageItem) item;
                File file = new File(messageItem.getFilePath());
                if (!file.exists()) {
                    Toast.makeText(activity, R.string.file_not_found, Toast.LENGTH_SHORT).show();
                    return false;
                }
                if (playing) {
                    togglePlayPause();
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType(messageItem.getMimeType());
                Uri uri;
                // On API 24 and above, a content URI from FileUris is used with flag 1 set; if
                // FileUris throws, or on older releases, the block ends with a plain file URI.
                fileUri: {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        try {
                            uri = FileUris.getFileUri(file);
                            intent.addFlags(1);
                            break fileUri;
                        } catch (Exception ignored) {
                        }
                    }
                    uri = Uri.fromFile(file);
                }
                intent.putExtra("android.intent.extra.STREAM", uri);
                if (!Utils.isEmpty(messageItem.message.media.caption)) {
                    ArrayList<Variant> entities = null;
                    String text = messageItem.message.media.caption;
                    // Mentions are first replaced by user names, and entities are then parsed from
                    // the text, dropping ExtendedVariant ones. Without mentions, the message's own
                    // entities are used as they are.
                    if (messageItem.hasMentions()) {
                        CharSequence[] sequences = {SpannableStringBuilder.valueOf(text)};
                        KeyboardUtils.replaceMentions(sequences, messageItem.message.entities, userId -> getUser(userId));
                        ArrayList<Variant> extracted = ChatSyncManager.parseMarkdown(sequences);
                        text = String.valueOf(sequences[0]);
                        if (extracted != null && !extracted.isEmpty()) {
                            for (Variant entity : extracted) {
                                if (entities == null) {
                                    entities = new ArrayList<>();
                                }
                                if (!(entity instanceof ExtendedVariant)) {
                                    entities.add(entity);
                                }
                            }
                        }
                    } else if (!messageItem.message.entities.isEmpty()) {
                        entities = messageItem.message.entities;
                    }
                    intent.putExtra("android.intent.extra.TEXT", text);
                    // Entities travel in the od_fmt extra: their count, then each entity written
                    // in turn.
                    if (entities != null) {
                        BinaryWriter writer = new BinaryWriter();
                        writer.writeInt(entities.size());
                        for (Variant entity : entities) {
                            entity.writeTo(writer);
                        }
                        intent.putExtra("od_fmt", writer.toByteArray());
                        writer.release();
                    } else {
                        intent.removeExtra("od_fmt");
                    }
                }
                try {
                    activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.action_share)));
                } catch (ActivityNotFoundException e) {
                    AppLog.error(e);
                    Toast.makeText(activity, R.string.no_app_found_for_that, Toast.LENGTH_SHORT).show();
                }
            }
        }
        return true;
    }

    /**
     * Copies the fetched file to a new temp file named tmp_share with a .jpg suffix and shares it
     * as image/jpeg, choosing the URI the same way as onShareClicked.
     */
    private void shareImage() {
        if (cachedImageFile == null) {
            deferUntilLoaded(() -> shareImage());
            return;
        }
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("image/jpeg");
        File tempFile;
        try {
            tempFile = File.createTempFile("tmp_share", ".jpg");
            MediaFiles.copyFile(cachedImageFile, tempFile);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(activity, R.string.error_when_process, Toast.LENGTH_SHORT).show();
            return;
        }
        Uri uri;
        fileUri: {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    uri = FileUris.getFileUri(tempFile);
                    intent.addFlags(1);
                    break fileUri;
                } catch (Exception ignored) {
                }
            }
            uri = Uri.fromFile(tempFile);
        }
        intent.putExtra("android.intent.extra.STREAM", uri);
        try {
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.action_share)));
        } catch (ActivityNotFoundException e) {
            AppLog.error(e);
            Toast.makeText(activity, R.string.no_app_found_for_that, Toast.LENGTH_SHORT).show();
        }
    }

    private boolean onSaveToGallery(MenuItem menuItem) {
        if (!listCallback.isLoading()) {
            throw new UnsupportedOperationException();
        }
        // Goes through saveWithPermission, which first waits for the fetched file.
        saveWithPermission();
        return true;
    }

    /**
     * Closes the viewer without the drag-back animation, then opens RootActivity at the message. A
     * positive dialog id is sent as user_id; any other is negated into chat_id, so -42 becomes 42.
     */
    private boolean onShowInChat(MenuItem menuItem) {
        Object item = mediaList.get(currentIndex);
        if (item instanceof MessageItem) {
            MessageItem messageItem = (MessageItem) item;
            close(false, false);
            Intent intent = new Intent(activity, RootActivity.class);
            intent.setAction("com.example.ondjoss.openchat" + messageItem.getDialogId());
            long dialogId = messageItem.getDialogId();
            long targetId = messageItem.getDialogId();
            if (dialogId > 0L) {
                intent.putExtra("user_id", (int) targetId);
            } else {
                intent.putExtra("chat_id", -targetId);
            }
            intent.putExtra("message_id", messageItem.getId());
            activity.startActivity(intent);
        }
        return true;
    }

    /**
     * Acts only on an image page with a bitmap, no tool animation running, no mention tag and the
     * overlay hidden (state -1), and only when the mode changes. Leaving a tool returns early when
     * listCallback.hasNext() is true. Entering supports only crop and rotate; other modes return
     * with no change.
     */
    private void switchTool(EditMode mode) {
        if (this.editMode != mode) {
            PageHolder holder = getPageHolderAt(currentIndex);
            if (holder instanceof ImagePageHolder) {
                ImagePageHolder imageHolder = (ImagePageHolder) holder;
                Bitmap bitmap = imageHolder.getBitmap();
                if (bitmap != null && cropAnimator == null && this.animatorSet == null
                        && controls.mentionInput.getTag() == null && imageHolder.actionState == -1) {
                    int bmWidth = bitmap.getWidth();
                    int bmHeight = bitmap.getHeight();
                    AnimatorSet animator;
                    if (mode == EditMode.NONE) {
                        float availableWidth = getAvailableWidth();
                        float bitmapWidth = bmWidth;
                        float availableHeight = getAvailableHeight();
                        float bitmapHeight = bmHeight;
                        float toolScaleX = getToolWidth(EditMode.NONE) / bitmapWidth;
                        float toolScaleY = getToolHeight(EditMode.NONE) / bitmapHeight;
                        float currentScale = Math.min(availableWidth / bitmapWidth, availableHeight / bitmapHeight);
                        float toolScale = Math.min(toolScaleX, toolScaleY);
                        if (listCallback.hasNext()) {
                            return;
                        }
                        // Lets the crop view grow or shrink to meet the picture's normal size as
                        // it fades. Example: if the picture fits at 0.996 in the crop layout and
                        // 1.08 without a tool, the scale is 1.08 / 0.996 ≈ 1.084.
                        float animScale = toolScale / currentScale;
                        // Vertical shift per tool being left: 80 dp for crop, 92 dp for tune, 44
                        // dp for paint and 0 otherwise, less half the status bar on API 21 and
                        // above.
                        float translateY;
                        if (this.editMode == EditMode.CROP_ROTATE) {
                            translateY = Utils.dp(80.0F);
                        } else if (this.editMode == EditMode.TUNE) {
                            translateY = Utils.dp(92.0F);
                        } else if (this.editMode != EditMode.PAINT) {
                            translateY = 0.0F;
                        } else {
                            translateY = Utils.dp(44.0F);
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            translateY -= KeyboardUtils.getStatusBarHeight(this.activity) / 2.0F;
                        }
                        this.animatorSet = new AnimatorSet();
                        ArrayList<Animator> animators = new ArrayList<>(4);
                        // Only leaving crop adds animators; for other modes an empty set plays, so
                        // only the end listener has an effect.
                        if (this.editMode == EditMode.CROP_ROTATE) {
                            animators.add(ObjectAnimator.ofFloat(controls.formatBar, View.TRANSLATION_Y, Utils.dp(48.0F)));
                            animators.add(ObjectAnimator.ofFloat(viewPager, View.SCALE_X, 1.0F));
                            animators.add(ObjectAnimator.ofFloat(viewPager, View.SCALE_Y, 1.0F));
                            animators.add(ObjectAnimator.ofFloat(viewPager, View.X, 0.0F));
                            animators.add(ObjectAnimator.ofFloat(viewPager, View.Y, 0.0F));
                            animators.add(ObjectAnimator.ofFloat(cropView, View.ALPHA, 0.0F));
                            animators.add(ObjectAnimator.ofFloat(cropView, View.TRANSLATION_X, 0.0F));
                            animators.add(ObjectAnimator.ofFloat(cropView, View.TRANSLATION_Y, translateY));
                            animators.add(ObjectAnimator.ofFloat(cropView, View.SCALE_X, animScale));
                            animators.add(ObjectAnimator.ofFloat(cropView, View.SCALE_Y, animScale));
                        }
                        this.animatorSet.playTogether(animators);
                        this.animatorSet.setDuration(200L);
                        this.animatorSet.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (editMode == EditMode.CROP_ROTATE) {
                                    controls.formatBar.setVisibility(View.GONE);
                                    cropView.setVisibility(View.GONE);
                                    cropView.setTranslationX(0.0F);
                                    cropView.setTranslationY(0.0F);
                                    cropView.setScaleX(1.0F);
                                    cropView.setScaleY(1.0F);
                                }
                                // Cleared before editMode changes, so a new switch can start once
                                // the controls begin sliding back.
                                animatorSet = null;
                                editMode = mode;
                                listCallback.hasNext();
                                AnimatorSet showAnimator = new AnimatorSet();
                                ArrayList<Animator> showAnimators = new ArrayList<>();
                                showAnimators.add(ObjectAnimator.ofFloat(controls.addBar, View.TRANSLATION_Y, 0.0F));
                                showAnimators.add(ObjectAnimator.ofFloat(controls.sendButton, View.TRANSLATION_Y, 0.0F));
                                if (controls.suggestionList.getVisibility() == View.VISIBLE) {
                                    showAnimators.add(ObjectAnimator.ofFloat(controls.suggestionList, View.TRANSLATION_Y, 0.0F));
                                }
                                if (!listCallback.hasNext()) {
                                    showAnimators.add(ObjectAnimator.ofFloat(controls.topBar, View.TRANSLATION_Y, 0.0F));
                                }
                                if (listCallback.hasNext()) {
                                    showAnimators.add(ObjectAnimator.ofFloat(cropView, View.ALPHA, 1.0F));
                                }
                                showAnimator.playTogether(showAnimators);
                                showAnimator.setDuration(200L);
                                showAnimator.addListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        controls.addBar.setVisibility(View.VISIBLE);
                                        controls.sendButton.setVisibility(View.VISIBLE);
                                        controls.topBar.setVisibility(View.VISIBLE);
                                        listCallback.hasNext();
                                        if (controls.suggestionList.getVisibility() == View.VISIBLE) {
                                            controls.suggestionList.setEnabled(true);
                                        }
                                    }
                                });
                                showAnimator.start();
                            }
                        });
                        animator = this.animatorSet;
                    } else {
                        if (mode != EditMode.CROP_ROTATE) {
                            return;
                        }
                        // Entering crop slides the bottom bar and send button down by their
                        // heights plus the thumbnail strip's, the top bar up by its height and the
                        // strip down by its own; CropOpenListener then sets the mode and brings in
                        // the crop view.
                        ensureCropView();
                        cropView.prepare();
                        cropAnimator = new AnimatorSet();
                        ArrayList<Animator> animators = new ArrayList<>();
                        int thumbnailsHeight;
                        if (controls.suggestionList.getVisibility() == View.VISIBLE) {
                            thumbnailsHeight = controls.suggestionList.getHeight();
                        } else {
                            thumbnailsHeight = 0;
                        }
                        View bottomPanel = controls.addBar;
                        animators.add(ObjectAnimator.ofFloat(bottomPanel, View.TRANSLATION_Y,
                                0.0F, bottomPanel.getLayoutParams().height + thumbnailsHeight));
                        View sendButton = controls.sendButton;
                        animators.add(ObjectAnimator.ofFloat(sendButton, View.TRANSLATION_Y,
                                0.0F, thumbnailsHeight + sendButton.getLayoutParams().height));
                        View topBar = controls.topBar;
                        animators.add(ObjectAnimator.ofFloat(topBar, View.TRANSLATION_Y, 0.0F, -topBar.getHeight()));
                        if (controls.suggestionList.getVisibility() == View.VISIBLE) {
                            View thumbnailList = controls.suggestionList;
                            animators.add(ObjectAnimator.ofFloat(thumbnailList, View.TRANSLATION_Y, thumbnailList.getHeight()));
                        }
                        cropAnimator.playTogether(animators);
                        cropAnimator.setDuration(200L);
                        cropAnimator.addListener(new CropOpenListener(this, bitmap, bmWidth, bmHeight, mode));
                        animator = cropAnimator;
                    }
                    animator.start();
                }
            }
        }
    }

    /**
     * Runs on globalQueue; deletes the file, logs the result and rescans the path through
     * MediaFiles.
     */
    private static void deleteFile(MessageItem messageItem) {
        AppLog.debug("Deleted " + new File(messageItem.getFilePath()).delete());
        MediaFiles.scanMediaFile(Uri.fromFile(new File(messageItem.getFilePath())));
    }

    /**
     * Checkbox positions depend on whether the delete-from-phone option was shown, matching
     * showDeleteDialog's order. With a file in public storage, 0 is delete file (true by default)
     * and 1 is for everyone; otherwise 0 is for everyone. Only outgoing messages can be deleted
     * for everyone.
     */
    private void performDelete(MessageItem messageItem, SparseBooleanArray selection) {
        boolean hasLocalFile = MediaFiles.isInPublicStorage(messageItem.getFilePath());
        boolean deleteLocalFile;
        int forEveryoneIndex;
        if (hasLocalFile) {
            deleteLocalFile = selection.get(0, true);
            forEveryoneIndex = 1;
        } else {
            deleteLocalFile = false;
            forEveryoneIndex = 0;
        }
        boolean forEveryone = messageItem.isOut() && selection.get(forEveryoneIndex, false);
        ArrayList<Long> ids = new ArrayList<>();
        ids.add(messageItem.getId());
        ChatManager.getInstance().deleteMessages(messageItem.getDialogId(), ids, forEveryone);
        if (deleteLocalFile) {
            Utils.globalQueue.post(() -> deleteFile(messageItem));
        }
        close(false, false);
    }

    /**
     * Chooses pause or play from the playing flag that onStateChanged keeps. Starting play
     * schedules the chrome to hide, except while trimming.
     */
    private void togglePlayPause() {
        if (player == null) {
            return;
        }
        Utils.cancelRunOnUiThread(hideControlsRunnable);
        if (playing) {
            player.pause();
        } else {
            if (!isEditingVideo) {
                scheduleHideControls();
            }
            player.play();
        }
    }

    private boolean onDeleteClicked(MenuItem menuItem) {
        Object item = mediaList.get(currentIndex);
        if (item instanceof MessageItem) {
            MessageItem messageItem = (MessageItem) item;
            // The delete-for-everyone option is offered only for outgoing messages.
            showDeleteDialog(activity, messageItem.isOut(), selection -> performDelete(messageItem, selection), messageItem);
            return true;
        }
        return false;
    }

    /**
     * Shows rotate and volume, applies mute to a live player and swaps the icon, tinting it with
     * the accent colour while muted. Unsupported videos get both items disabled with alpha 100 and
     * the overflow icon at 120.
     */
    private void updateVolumeMenu() {
        rotateItem.setVisible(true);
        volumeItem.setVisible(true);
        VideoPlayer videoPlayer = player;
        if (videoPlayer != null) {
            videoPlayer.setMute(videoState.muted);
        }
        if (videoState.muted) {
            volumeItem.setIcon(R.drawable.ic_volume_off_black_24dp);
            volumeItem.getIcon().setColorFilter(ThemeColors.accentColor, PorterDuff.Mode.SRC_IN);
        } else {
            volumeItem.setIcon(R.drawable.ic_volume_up_white_24dp);
            volumeItem.getIcon().setColorFilter(-1, PorterDuff.Mode.SRC_IN);
        }
        int overflowAlpha;
        if (!supported) {
            rotateItem.setEnabled(false);
            volumeItem.setEnabled(false);
            volumeItem.getIcon().setAlpha(100);
            rotateItem.getIcon().setAlpha(100);
            overflowAlpha = 120;
        } else {
            rotateItem.setEnabled(true);
            volumeItem.setEnabled(true);
            volumeItem.getIcon().setAlpha(255);
            rotateItem.getIcon().setAlpha(255);
            overflowAlpha = 255;
        }
        if (controls.toolbar.getOverflowIcon() == null) {
            return;
        }
        controls.toolbar.getOverflowIcon().setAlpha(overflowAlpha);
    }

    @Override
    public void onDismiss(float velocity) {
        // Called when a page is dragged away, from close(true), and when a picked image fails to
        // load.
        if (rootLayout == null) {
            // Already taken down: a page whose picture failed to load after the viewer closed.
            return;
        }
        rootLayout.setOnSystemUiVisibilityChangeListener(null);
        if (playing) {
            togglePlayPause();
        }
        if (isSurfaceAttached) {
            WindowManager.LayoutParams params = windowParams;
            // Window flag 8 is added to the attached window's parameters while it closes.
            params.flags |= 8;
            windowManager.updateViewLayout(rootLayout, params);
        }
        Rect rect = new Rect();
        Rect scaleRect = new Rect();
        int[] radii = new int[4];
        PageHolder holder = getPageHolderAt(currentIndex);
        // When the callback gives a target rectangle for the item, the page animates back into it;
        // otherwise the whole window fades out over 300 ms and then runs onDismissed.
        if (holder != null && listCallback.onTouchTarget(mediaList.get(currentIndex), currentIndex, rect, radii, scaleRect)) {
            listCallback.onItemChanged(mediaList.get(currentIndex), currentIndex, false);
            holder.animateClose(rect, radii, velocity, scaleRect);
        } else {
            rootLayout.animate().alpha(0.0F).setDuration(300L).setInterpolator(Interpolators.EASE_OUT)
                    .withEndAction(this::onDismissed).start();
        }
    }

    /**
     * Unless forced, an open tool is closed first (crop changes are reset) and the viewer stays
     * open; a later call then closes it. animated uses onDismiss; otherwise the window fades out
     * over 200 ms.
     */
    public void close(boolean animated, boolean force) {
        if (!force) {
            EditMode mode = this.editMode;
            if (mode != EditMode.NONE) {
                if (mode == EditMode.CROP_ROTATE) {
                    cropView.reset();
                }
                switchTool(EditMode.NONE);
                return;
            }
        }
        if (animated) {
            onDismiss(0.0F);
        } else {
            rootLayout.animate().alpha(0.0F).setDuration(200L).setInterpolator(Interpolators.EASE_OUT)
                    .withEndAction(this::onDismissed).start();
        }
    }

    @Override
    public void onTap() {
        // With the mention popup or keyboard up, a tap only dismisses them. Otherwise it toggles
        // the chrome, or play and pause while trimming.
        if (!controls.mentionInput.isPopupShowing() && !controls.mentionInput.isKeyboardVisible()) {
            if (!isEditingVideo) {
                toggleChrome();
            } else {
                togglePlayPause();
            }
            return;
        }
        controls.dismissMentions(true);
    }

    public void pause() {
        if (playing) {
            togglePlayPause();
        }
    }

    /**
     * Each download event checks the current page, then the previous one, then the next, matching
     * the pager's offscreen limit of 1, and stops at the first holder showing that file.
     */
    @Override
    public void onEvent(int id, Object... args) {
        if (id == EventBus.emojiLoaded) {
            controls.toolbar.invalidate();
            CollapsibleTextView captionView = controls.infoText;
            if (captionView != null) {
                captionView.setText(captionView.getText());
            }
        } else if (id == EventBus.fileLoaded) {
            String fileKey = (String) args[0];
            for (int i = 0; i < 3; i++) {
                int index = currentIndex;
                if (i != 0) {
                    if (i == 1) {
                        index--;
                    } else {
                        index++;
                    }
                }
                if (index >= 0 && index < mediaList.size()) {
                    Suggestion item = mediaList.get(index);
                    // The message is marked downloaded even when its page has no holder, so a
                    // later bind sees the file as present.
                    if (item instanceof MessageItem && fileKey.equals(((MessageItem) item).getFileKey())) {
                        ((MessageItem) item).downloaded = true;
                    }
                    PageHolder holder = (PageHolder) pager.findViewHolderForAdapterPosition(index);
                    if (holder != null && holder.isForFile(fileKey)) {
                        holder.progressButton.setProgress(1.0F, true);
                        holder.bind(item);
                        // On the current page the menu is refreshed and a video is prepared paused
                        // from the new file.
                        if (i == 0) {
                            updateMenuVisibility();
                            if (item.isVideo()) {
                                holder.playUri(Uri.fromFile(new File(holder.item.getPath())), false);
                                return;
                            }
                        }
                        return;
                    }
                }
            }
        } else if (id == EventBus.fileLoadFailed) {
            String fileKey = (String) args[0];
            int reason = (Integer) args[1];
            for (int i = 0; i < 3; i++) {
                int index = currentIndex;
                if (i != 0) {
                    if (i == 1) {
                        index--;
                    } else {
                        index++;
                    }
                }
                if (index >= 0 && index < mediaList.size()) {
                    PageHolder holder = (PageHolder) pager.findViewHolderForAdapterPosition(index);
                    if (holder != null && holder.isForFile(fileKey)) {
                        holder.progressButton.setProgress(1.0F, false);
                        Suggestion item = holder.item;
                        if (item instanceof MessageItem) {
                            ((MessageItem) item).resetDownload();
                            holder.bind(holder.item);
                        }
                        holder.updateOverlay(true);
                        if (i == 0) {
                            int message;
                            // Only the current page gets a toast, and only for reasons 2 and 0;
                            // any other reason is silent.
                            if (reason == 2) {
                                message = R.string.file_not_found_download_desc;
                            } else {
                                if (reason != 0) {
                                    return;
                                }
                                message = R.string.download_failed_txt;
                            }
                            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }
                }
            }
        } else if (id == EventBus.fileLoadProgress) {
            String fileKey = (String) args[0];
            for (int i = 0; i < 3; i++) {
                int index = currentIndex;
                if (i != 0) {
                    if (i == 1) {
                        index--;
                    } else {
                        index++;
                    }
                }
                if (index >= 0 && index < mediaList.size()) {
                    PageHolder holder = (PageHolder) pager.findViewHolderForAdapterPosition(index);
                    if (holder != null && holder.isForFile(fileKey)) {
                        // args[1] is the progress as a Float, from 0 to 1.
                        Float progress = (Float) args[1];
                        holder.progressButton.setProgress(progress, true);
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void onDragStart() {
        // While dragging, the chrome is shown.
        listCallback.onItemChanged(mediaList.get(currentIndex), currentIndex, false);
        setChromeVisible(true);
    }

    public void noOpHook() {}

    /**
     * Without a callback it only tears down. Without a root view it tears down and reports
     * sendClicked at once. Otherwise the teardown waits for the next animation frame through
     * postOnAnimation.
     */
    @Override
    public void onDismissed() {
        ListCallback callback = listCallback;
        if (callback == null) {
            destroy();
            return;
        }
        callback.onItemChanged(mediaList.get(currentIndex), currentIndex, true);
        FrameLayout root = rootLayout;
        if (root == null) {
            destroy();
            listCallback.setLoading(sendClicked);
            return;
        }
        ViewCompat.postOnAnimation(root, () -> closeAndNotify());
    }

    /**
     * Runs only when both the activity and rootLayout are set; after a successful run rootLayout
     * is null, so a second call does nothing. Removal uses removeViewImmediate, and the matching
     * static field is cleared.
     */
    public void destroy() {
        if (activity != null && rootLayout != null) {
            controls.mentionInput.onDestroy();
            unregisterObservers();
            releasePlayer(true);
            try {
                if (rootLayout.getParent() != null) {
                    ((WindowManager) activity.getSystemService("window")).removeViewImmediate(rootLayout);
                }
                rootLayout = null;
            } catch (Exception e) {
                AppLog.error(e);
            }
            if (this == compatInstance) {
                compatInstance = null;
            } else {
                instance = null;
            }
        }
    }

    /**
     * Opens without a title.
     */
    public boolean open(List<Suggestion> items, int index, long chatId, ListCallback callback) {
        return open(items, index, chatId, callback, null);
    }

    /**
     * Opens on a copy of items, which may be messages or picked media.
     */
    public boolean openAt(List<? extends Suggestion> items, int index, long chatId, ListCallback callback, String title) {
        // The copy is a mutable ArrayList, which the thumbnail strip's onRemove removes items
        // from.
        return open(new ArrayList<>(items), index, chatId, callback, title);
    }

    /**
     * Builds the viewer for the activity behind context, unless it is already built for it.
     */
    public void attachActivity(Context context) {
        // Unwraps ContextWrappers until it reaches an Activity; the views are rebuilt only for a
        // different activity.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity && context != activity) {
            setParentActivity((Activity) context);
        }
    }

    public void hide(boolean animated, boolean force) {
        close(animated, force);
    }

    public void pauseIfNeeded() {
        pause();
    }

    /** The hosting activity is going away: the window is taken down at once. */
    public void hideViewer() {
        destroy();
    }

    @Override
    public void setBackgroundAlpha(float alpha) {
        // The background follows alpha linearly, while the controls use 2 × alpha - 1 floored at
        // 0. Example: 0.75 gives 191 and 0.5, and any alpha of 0.5 or less hides the controls.
        backgroundColor.setAlpha(Math.round(255.0F * alpha));
        controls.setAlpha(Math.max(0.0F, alpha * 2.0F - 1.0F));
    }

    /**
     * Refused without an activity, while shown, or without a callback; a refusal, or a failure to
     * add the window, returns false. A window left attached is removed, and rootLayout is added
     * again, not focusable. Picked media later gets a focusable window with softInputMode 272, at
     * once when there is no source rectangle, otherwise in onShown.
     */
    public boolean open(List<Suggestion> items, int index, long chatId, ListCallback callback, String title) {
        if (this.activity != null && !shown && callback != null) {
            if (isSurfaceAttached) {
                try {
                    this.windowManager.removeView(rootLayout);
                } catch (Throwable e) {
                    AppLog.error(e);
                }
            }
            int sdkInt;
            try {
                WindowManager.LayoutParams params = this.windowParams;
                params.flags = 196864;
                sdkInt = Build.VERSION.SDK_INT;
                if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
                    params.flags = 0x30100 | 0x80000000;
                }
                this.windowManager.addView(rootLayout, params);
                rootLayout.setFocusable(false);
                viewPager.setFocusable(false);
            } catch (Throwable e) {
                AppLog.error(e);
                return false;
            }
            EventBus.getInstance().addObserver(this, EventBus.emojiLoaded);
            EventBus.getInstance().addObserver(this, EventBus.messagesChanged);
            EventBus.getInstance().addObserver(this, EventBus.chatUpdated);
            EventBus.getInstance().addObserver(this, EventBus.mediaUpdated);
            EventBus.getInstance().addObserver(this, EventBus.fileLoaded);
            EventBus.getInstance().addObserver(this, EventBus.fileLoadFailed);
            EventBus.getInstance().addObserver(this, EventBus.fileLoadProgress);
            this.mediaList = items;
            this.currentIndex = index;
            this.listCallback = callback;
            this.chatId = chatId;
            shown = true;
            // A new guid for each opening, used for the chat visibility call and for cancelling
            // requests.
            savedConnectionMode = DataManager.getInstance().generateClassGuid();
            Function<Integer, PageHolder> holderFor = position -> bindPage(position);
            Rect scaleRect = new Rect();
            Rect sourceRect = new Rect();
            int[] radii = new int[4];
            Suggestion item = items.get(index);
            // With a source rectangle, the background and controls start transparent and the page
            // animates out of it on the first pre-draw, once the holder exists; the callback hears
            // about the item 50 ms later.
            if (callback.onTouchTarget(item, index, sourceRect, radii, scaleRect)) {
                backgroundColor.setAlpha(0);
                controls.setAlpha(0.0F);
                setupPager(items, index, callback, title);
                rootLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        rootLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                        showCropViewNow();
                        // When listCallback.hasNext() is true, the crop view is locked to a
                        // square.
                        if (callback.hasNext()) {
                            cropView.lockAspectRatio();
                            cropView.setAspectRatio(1.0F);
                        }
                        PageHolder holder = holderFor.apply(index);
                        Suggestion currentItem = items.get(index);
                        Utils.runOnUiThread(() -> callback.onItemChanged(currentItem, index, false), 50L);
                        holder.animateOpen(sourceRect, radii, null, scaleRect);
                        return true;
                    }
                });
            } else {
                if (items.get(0) instanceof MediaItem) {
                    WindowManager.LayoutParams params = this.windowParams;
                    params.flags = 65792;
                    if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
                        params.flags = 0x10100 | 0x80000000;
                    }
                    params.softInputMode = 272;
                    this.windowManager.updateViewLayout(rootLayout, params);
                    rootLayout.setFocusable(true);
                    viewPager.setFocusable(true);
                }
                backgroundColor.setAlpha(255);
                controls.setAlpha(1.0F);
                setupPager(items, index, callback, title);
                rootLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        rootLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                        // Without a source rectangle the page is only bound.
                        holderFor.apply(index);
                        return true;
                    }
                });
                showCropViewNow();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onDragCancel() {
        // Restores the chrome state from before the drag: it hides again if it was hidden, and a
        // playing video viewed outside trimming schedules the hide again.
        listCallback.onItemChanged(mediaList.get(currentIndex), currentIndex, true);
        if (!systemUiVisible) {
            setChromeVisible(false);
        } else if (mediaList.get(currentIndex).isVideo() && !isEditingVideo && playing) {
            scheduleHideControls();
        }
    }

    /**
     * Null for empty text, otherwise a spannable of the input.
     */
    CharSequence getCaption() {
        Editable text = controls.mentionInput.input.getText();
        return Utils.isEmpty(text) ? null : Utils.toSpannable(text);
    }

    /**
     * Chat id 0 hides show-in-chat and delete and leaves save visible for messages.
     */
    public boolean openSingle(Suggestion item, ListCallback callback, String title) {
        return open(Collections.singletonList(item), 0, 0L, callback, title);
    }

    /**
     * Makes a picked-media window focusable once the open animation has shown it, so the caption
     * input can take the keyboard; then tells the callback about the item and calls onClear.
     */
    @Override
    public void onShown() {
        View root = rootLayout;
        if (root != null && !root.isFocusable() && mediaList.get(0) instanceof MediaItem) {
            WindowManager.LayoutParams params = windowParams;
            params.flags = 65792;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                params.flags = 0x10100 | 0x80000000;
            }
            params.softInputMode = 272;
            windowManager.updateViewLayout(rootLayout, params);
            rootLayout.setFocusable(true);
            viewPager.setFocusable(true);
        }
        ListCallback callback = listCallback;
        if (callback != null) {
            callback.onItemChanged(mediaList.get(currentIndex), currentIndex, true);
            listCallback.onClear();
        }
    }

    /**
     * Builds the option list and seeds selection with the same defaults as the checkboxes, so
     * confirming without touching them uses those defaults. The confirmed selection goes to
     * onConfirm.
     */
    void showDeleteDialog(Context context, boolean canDeleteForEveryone, Consumer<SparseBooleanArray> onConfirm,
                          MessageItem messageItem) {
        SparseBooleanArray selection = new SparseBooleanArray();
        List<String> options = new ArrayList<>();
        List<Boolean> checked = new ArrayList<>();
        int index;
        if (MediaFiles.isInPublicStorage(messageItem.getFilePath())) {
            selection.put(0, true);
            options.add(activity.getString(R.string.delete_file_from_my_phone));
            checked.add(Boolean.TRUE);
            index = 1;
        } else {
            index = 0;
        }
        if (canDeleteForEveryone) {
            selection.put(index, false);
            options.add(activity.getString(R.string.delete_for_everyone));
            checked.add(Boolean.FALSE);
        }
        boolean[] checkedItems = new boolean[checked.size()];
        for (int i = 0; i < checked.size(); i++) {
            checkedItems[i] = checked.get(i);
        }
        DialogBuilder.create(context)
                .setTitle(context.getResources()
                        .getQuantityString(R.plurals.delete_message_confirmation_alert, 1))
                .setNegativeButton(R.string.cancel, null)
                .setMultiChoiceItems(options.toArray(new String[0]), checkedItems,
                        (dialog, which, isChecked) -> onDeleteOptionToggled(selection, dialog, which, isChecked))
                .setPositiveButton(R.string.remove, (dialog, which) -> onDeleteConfirmed(onConfirm, selection, dialog, which)).show();
    }

    public boolean isAttached() {
        return shown;
    }

    /**
     * Builds everything for one activity: icons, the root frame (the insets-aware one on API 21
     * and above), the pager, the controls, the menu and window parameters for a full-screen
     * translucent application window.
     */
    public void setParentActivity(Activity activity) {
        this.activity = activity;
        themedContext = new ContextThemeWrapper(activity, R.style.Theme_OnDjoss);
        downloadIcon = ContextCompat.getDrawable(activity, R.drawable.ic_file_download_white_24dp);
        playIcon = ContextCompat.getDrawable(activity, R.drawable.round_play_arrow_white_24);
        pauseIcon = ContextCompat.getDrawable(activity, R.drawable.round_pause_white_24);
        windowManager = activity.getWindowManager();
        int sdkInt = Build.VERSION.SDK_INT;
        ViewerFrame frame;
        if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
            frame = new InsetsViewerFrame(this, activity);
        } else {
            frame = new ViewerFrame(activity);
        }
        rootLayout = frame;
        frame.setBackground(backgroundColor);
        // The topBar tag records the fullscreen state already animated, so repeated callbacks with
        // the same state return. Running springs are cancelled and the controls and current page
        // overlay fade together, with stiffness 200 when hiding and 1500 when showing.
        rootLayout.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            private final SpringAnimation[] animations = new SpringAnimation[2];

            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                boolean fullscreen = (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
                if (fullscreen) {
                    if (controls.topBar.getTag() != null) {
                        return;
                    }
                    controls.topBar.setTag(1);
                } else {
                    if (controls.topBar.getTag() == null) {
                        return;
                    }
                    controls.topBar.setTag(null);
                }
                for (SpringAnimation animation : animations) {
                    if (animation != null) {
                        animation.cancel();
                    }
                }
                for (int i = 0; i < 2; i++) {
                    View view;
                    if (i == 0) {
                        view = controls;
                    } else {
                        view = currentItemView;
                    }
                    if (view != null) {
                        SpringAnimation animation = new SpringAnimation(view, DynamicAnimation.ALPHA, fullscreen ? 0.0F : 1.0F);
                        animation.getSpring().setDampingRatio(1.0F);
                        animation.getSpring().setStiffness(fullscreen ? 200.0F : 1500.0F);
                        animations[i] = animation;
                        animation.start();
                    }
                }
            }
        });
        viewPager = new ViewPager2(activity);
        rootLayout.addView(viewPager, LayoutParamsFactory.createFrame(-1, -1));
        viewPager.setMotionEventSplittingEnabled(false);
        // Keeps one page each side bound, which onEvent relies on when it looks one page either
        // way.
        viewPager.setOffscreenPageLimit(1);
        // ViewPager2's first child is its RecyclerView; getPageHolderAt finds holders through it.
        pager = (RecyclerView) viewPager.getChildAt(0);
        controls = new MessageComposer(themedContext, rootLayout);
        rootLayout.addView(controls, LayoutParamsFactory.createFrame(-1, -1));
        controls.setStatusBarColor(-1728053248);
        controls.setNavigationBarColor(-1308622848);
        controls.toolbar.setNavigationOnClickListener(view -> onBackClicked(view));
        createMenu(controls.toolbar.getMenu());
        Drawable overflowIcon = controls.toolbar.getOverflowIcon();
        if (overflowIcon != null) {
            overflowIcon.mutate().setColorFilter(-1, PorterDuff.Mode.SRC_IN);
        }
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        windowParams = params;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        params.format = PixelFormat.TRANSLUCENT;
        params.setTitle(activity.getString(R.string.media_viewer));
        if (sdkInt >= Build.VERSION_CODES.P) {
            // Pages may draw into the cutout area: every edge from API 30, short edges on API 28
            // and 29.
            windowParams.layoutInDisplayCutoutMode = sdkInt >= Build.VERSION_CODES.R ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Showing always cancels a pending hide, even when the chrome is already visible. The
     * visibility listener on rootLayout then runs the fades.
     */
    void setChromeVisible(boolean visible) {
        if (visible) {
            Utils.cancelRunOnUiThread(hideControlsRunnable);
        }
        if (systemUiVisible == visible) {
            return;
        }
        systemUiVisible = visible;
        // The fullscreen flag is the one the visibility listener and toggleChrome read.
        int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : 0) | View.SYSTEM_UI_FLAG_FULLSCREEN;
        View root = rootLayout;
        root.setSystemUiVisibility(visible ? root.getSystemUiVisibility() & ~flags : root.getSystemUiVisibility() | flags);
    }

    /**
     * Shows the chrome when the fullscreen flag is set, and hides it otherwise.
     */
    public void toggleChrome() {
        setChromeVisible((rootLayout.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
    }

    enum EditMode {
        NONE,
        CROP_ROTATE,
        TUNE,
        PAINT
    }

    /**
     * Takes back key presses while the viewer window has focus, and keeps isSurfaceAttached in
     * step with attachment.
     */
    class ViewerFrame extends FrameLayout {
        public ViewerFrame(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                return handleBack(false);
            }
            return super.dispatchKeyEvent(event);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            isSurfaceAttached = true;
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            isSurfaceAttached = false;
        }
    }

    /**
     * Each page's itemView is a ZoomableImageView wrapping a container with the image and a
     * centred overlay. actionState picks the overlay: -1 hidden, 0 and 1 progress (1 with a cancel
     * icon and size text), 2 the download icon with size text, 3 play, anything else pause.
     */
    private abstract class PageHolder extends RecyclerView.ViewHolder {
        protected boolean loaded;
        protected Runnable pendingCallback;
        protected Suggestion item;
        protected int actionState = -1;
        private final ZoomableImageView zoomView = (ZoomableImageView) this.itemView;
        public final FrameLayout container;
        public final ImageView imageView;
        protected final LinearLayout overlay;
        private final ProgressIconView progressButton;
        private final TextView timeLabel;

        public PageHolder() {
            super(new ZoomableImageView(activity));
            zoomView.setDelegate(MediaViewer.this);
            zoomView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
            // Whether pages can be dragged to dismiss comes from the callback when the holder is
            // created.
            zoomView.setCanDragToDismiss(listCallback.isDismissible());
            container = new FrameLayout(activity) {
                @Override
                protected void onAttachedToWindow() {
                    super.onAttachedToWindow();
                    PageHolder.this.onAttached();
                }

                @Override
                protected void onDetachedFromWindow() {
                    PageHolder.this.onDetached();
                    super.onDetachedFromWindow();
                }
            };
            zoomView.addView(container, new ViewGroup.MarginLayoutParams(-1, -1));
            imageView = new ImageView(activity);
            container.addView(imageView, LayoutParamsFactory.createFrame(-1, -1, 17));
            Context context = themedContext;
            // The overlay ignores touches unless fully opaque, so a half-faded button cannot be
            // pressed.
            overlay = new LinearLayout(context) {
                @Override
                public boolean dispatchTouchEvent(MotionEvent event) {
                    if (getAlpha() != 1.0F) {
                        return false;
                    }
                    return super.dispatchTouchEvent(event);
                }
            };
            overlay.setOrientation(LinearLayout.VERTICAL);
            container.addView(overlay, LayoutParamsFactory.createFrame(-2, -2, 17));
            progressButton = new ProgressIconView(context) {
                @Override
                public void setProgress(float progress, boolean animated) {
                    super.setProgress(progress, animated);
                    String totalSize = MediaFiles.formatSize(PageHolder.this.item.getSize());
                    int state = PageHolder.this.actionState;
                    if (state == 2) {
                        PageHolder.this.timeLabel.setText(totalSize);
                    } else if (state == 1) {
                        String loadedSize = MediaFiles.formatSize((long) (PageHolder.this.item.getSize() * progress), true);
                        PageHolder.this.timeLabel.setText(String.format(Locale.US, "%s/%s", loadedSize, totalSize));
                    }
                }
            };
            overlay.addView(progressButton, LayoutParamsFactory.createLinear(Utils.dp(64.0F), Utils.dp(64.0F), 1, 0, 0, 0, Utils.dp(4.0F)));
            progressButton.setIconSize(Utils.dp(24.0F));
            timeLabel = new TextView(context);
            timeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
            timeLabel.setPadding(Utils.dp(4.0F), Utils.dp(2.0F), Utils.dp(4.0F), Utils.dp(2.0F));
            timeLabel.setTextColor(-1);
            timeLabel.setBackground(ThemeColors.createRoundRect(Utils.dp(8.0F), ColorUtils.withAlpha(-16777216, 180)));
            overlay.addView(timeLabel, LayoutParamsFactory.createLinear(-2, -2, 1));
            overlay.setVisibility(View.GONE);
            overlay.setClickable(true);
            overlay.setFocusable(true);
            overlay.setOnClickListener(view -> onOverlayClicked(view));
        }

        /**
         * In the loading case the overlay is hidden with animation. For messages, file existence
         * is checked on globalQueue and applied on the UI thread. Picked video shows play, and
         * anything else hides the overlay.
         */
        private void updateOverlay(boolean animated) {
            if (listCallback.isLoading()) {
                animated = true;
            } else {
                Suggestion currentItem = this.item;
                if (currentItem instanceof MessageItem) {
                    MessageItem messageItem = (MessageItem) currentItem;
                    File savedFile = !TextUtils.isEmpty(messageItem.message.attachPath) ? new File(messageItem.message.attachPath) : null;
                    File cachedFile = MediaFiles.getFileForMessage(messageItem.message);
                    boolean isVideo = messageItem.isVideo();
                    boolean animate = animated;
                    Utils.globalQueue.post(() -> checkFilesExist(savedFile, cachedFile, isVideo, animate));
                    return;
                }
                if (!(currentItem instanceof MediaItem)) {
                    return;
                }
                if (currentItem.isVideo()) {
                    setActionState(3, animated, false);
                    return;
                }
            }
            setActionState(-1, animated, false);
        }

        /**
         * With the file present, the overlay shows play for video, or is hidden, unless playback
         * is running. Without it, download or progress shows, always unanimated for video, with
         * progress from DataManager, 0 when unknown.
         */
        private void applyFileState(boolean exists, boolean isVideo, boolean animated) {
            if (exists) {
                if (!playing) {
                    setActionState(isVideo ? 3 : -1, animated, false);
                }
            } else {
                if (isVideo) {
                    if (!DownloadManager2.getInstance().isDownloading(((MessageItem) this.item).getFileKey())) {
                        setActionState(2, false, false);
                    } else {
                        setActionState(1, false, false);
                    }
                } else if (!DownloadManager2.getInstance().isDownloading(((MessageItem) this.item).getFileKey())) {
                    setActionState(2, animated, false);
                } else {
                    setActionState(1, animated, false);
                }
                Float fileProgress = DataManager.getInstance().getFileProgress(((MessageItem) this.item).getFileKey());
                Float progress = fileProgress == null ? Float.valueOf(0.0F) : fileProgress;
                progressButton.setProgress(progress, false);
            }
        }

        /**
         * Checks the attach path first and the cached file only when the attach path has none.
         */
        private void checkFilesExist(File savedFile, File cachedFile, boolean isVideo, boolean animated) {
            boolean exists;
            if (savedFile != null) {
                exists = savedFile.exists();
            } else {
                exists = false;
            }
            boolean found = !exists ? cachedFile.exists() : exists;
            Utils.runOnUiThread(() -> applyFileState(found, isVideo, animated));
        }

        /**
         * States 1 and 2 start or cancel the download and redraw the overlay; 3 and 4 toggle
         * playback; 0 and -1 do nothing.
         */
        private void onOverlayClicked(View view) {
            int state = actionState;
            if (state != 1 && state != 2) {
                if (state == 3 || state == 4) {
                    togglePlayPause();
                }
            } else {
                loadFile(true);
                updateOverlay(true);
            }
        }

        /**
         * A repeat of the same state returns early only when animated, so unanimated calls always
         * reapply the icons. -1 fades out over a spring of stiffness 200, then goes GONE; other
         * states fade in from 0 if hidden.
         */
        private void setActionState(int state, boolean animated, boolean fromPlayer) {
            if (actionState == state && animated) {
                return;
            }
            actionState = state;
            SpringAnimation animation;
            if (state == -1) {
                if (!animated) {
                    overlay.setVisibility(View.GONE);
                    return;
                }
                animation = new SpringAnimation(overlay, DynamicAnimation.ALPHA, 0.0F);
                animation.getSpring().setDampingRatio(1.0F);
                animation.getSpring().setStiffness(200.0F);
                animation.addEndListener((anim, canceled, value, velocity) -> overlay.setVisibility(View.GONE));
            } else {
                boolean showTimeLabel = state == 1 || state == 2;
                if (overlay.getVisibility() != View.VISIBLE) {
                    overlay.setAlpha(0.0F);
                    overlay.setVisibility(View.VISIBLE);
                }
                if (!showTimeLabel) {
                    timeLabel.setVisibility(View.INVISIBLE);
                } else {
                    timeLabel.setVisibility(View.VISIBLE);
                }
                if (state != 0 && state != 1) {
                    progressButton.setShowProgress(false);
                    progressButton.setDrawable(state == 2 ? downloadIcon : state == 3 ? playIcon : pauseIcon);
                } else {
                    progressButton.setDrawable(null);
                    progressButton.setShowProgress(true);
                    progressButton.setShowCancelIcon(state == 1);
                }
                if (!animated) {
                    overlay.setAlpha(1.0F);
                    return;
                }
                animation = new SpringAnimation(overlay, DynamicAnimation.ALPHA, 1.0F);
                animation.getSpring().setDampingRatio(1.0F);
                animation.getSpring().setStiffness(200.0F);
            }
            animation.start();
        }

        /**
         * onReady runs on the next animation frame once the image is loaded, or is kept until it
         * is; only image pages set loaded, in onResourceReady.
         */
        public void animateOpen(Rect fromRect, int[] cornerRadii, Runnable onReady, Rect scaleRect) {
            zoomView.animateOpen(fromRect, cornerRadii, scaleRect);
            if (onReady != null) {
                if (loaded) {
                    ViewCompat.postOnAnimation(imageView, onReady);
                } else {
                    pendingCallback = onReady;
                }
            }
        }

        public void animateClose(Rect toRect, int[] cornerRadii, float velocity, Rect scaleRect) {
            zoomView.animateClose(toRect, cornerRadii, velocity, scaleRect);
        }

        /**
         * Tells the zoom view whether pages exist on either side.
         */
        protected void bind(Suggestion item) {
            this.item = item;
            zoomView.setNeighbours(getBindingAdapterPosition() > 0, getBindingAdapterPosition() < mediaList.size() - 1);
            if (item == null) {
                return;
            }
            updateOverlay(false);
        }

        public boolean isForFile(String fileKey) {
            Suggestion currentItem = this.item;
            return currentItem instanceof MessageItem && fileKey != null
                    && fileKey.equals(((MessageItem) currentItem).getFileKey());
        }

        /**
         * Shows a blurred, fit-centred thumbnail, neither memory- nor disk-cached, until the full
         * file loads; the full image is disk-cached and not transformed.
         */
        protected void loadMessageImage(MessageItem messageItem, Drawable placeholder) {
            Glide.with(imageView)
                    .load(messageItem.getFilePath()).priority(Priority.IMMEDIATE).placeholder(placeholder).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).dontTransform()
                    .thumbnail(Glide.with(imageView)
                            .load(messageItem.getThumbnail()).skipMemoryCache(true).transform(new FitCenter(), RoundedImageDrawable.blurTransform).diskCacheStrategy(DiskCacheStrategy.NONE))
                    .into(imageView);
        }

        /**
         * Reads the message at currentIndex. It tries the attach path, then the cached file; a
         * local file plays with autoplay. Without one, only a user action does anything: it starts
         * a download after storage permission, or cancels one already running.
         */
        protected void loadFile(boolean userAction) {
            MessageItem messageItem = (MessageItem) mediaList.get(currentIndex);
            String localPath = messageItem.message.attachPath;
            Uri fileUri = null;
            File file;
            if (localPath == null || localPath.length() == 0 || !(file = new File(messageItem.message.attachPath)).exists()) {
                file = null;
            }
            if (file == null) {
                file = MediaFiles.getFileForMessage(messageItem.message);
                if (!file.exists()) {
                    file = null;
                }
            }
            if (file != null) {
                fileUri = Uri.fromFile(file);
            }
            if (fileUri == null) {
                if (userAction) {
                    if (!DownloadManager2.getInstance().isDownloading(messageItem.getFileKey())) {
                        askPermissions(() -> DownloadManager2.getInstance().download(messageItem.message),
                                "android.permission.WRITE_EXTERNAL_STORAGE");
                    } else {
                        DownloadManager2.getInstance().cancel(messageItem.message.media);
                    }
                }
            } else {
                playUri(fileUri, true);
            }
        }

        protected void playUri(Uri fileUri, boolean autoplay) {
            throw new IllegalArgumentException("Not impl");
        }

        protected void lockZoom() {
            zoomView.setZoomLocked(true);
        }

        protected void onAttached() {}

        protected void onDetached() {}
    }

    private class ImagePageHolder extends PageHolder {
        public ImagePageHolder() {
            super();
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        /**
         * Fits the container to the aspect ratio inside the parent. Example with 1080x1920: 0.75
         * gives 1080x1440, and 0.5 would need 2160 high, so it becomes 960x1920.
         */
        private void fitToRatio(int width, int height, double aspectRatio) {
            double widthValue = width;
            int fittedHeight = (int) (widthValue / aspectRatio);
            if (fittedHeight > height) {
                double heightValue = height;
                width = (int) (heightValue * aspectRatio);
            } else {
                height = fittedHeight;
            }
            ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = height;
        }

        @Override
        protected void bind(Suggestion item) {
            super.bind(item);
            if (item == null) {
                Glide.with(imageView).clear(imageView);
                return;
            }
            // Before layout the pager reports 0, so the display size is used.
            int width = pager.getWidth();
            int height = pager.getHeight();
            int parentWidth = width == 0 ? Utils.displaySize.x : width;
            int parentHeight = height == 0 ? Utils.displaySize.y : height;
            if (parentWidth != 0 && parentHeight != 0 && item.getAspectRatio() > 0.0) {
                fitToRatio(parentWidth, parentHeight, item.getAspectRatio());
            }
            if (item instanceof MessageItem) {
                loadMessageImage((MessageItem) item, listCallback.getIcon(item, getBindingAdapterPosition()));
            } else {
                String path = item.getPath();
                double aspectRatio = item.getAspectRatio();
                Glide.with(imageView)
                        .load(path).placeholder(listCallback.getIcon(item, getBindingAdapterPosition())).diskCacheStrategy(DiskCacheStrategy.ALL).priority(Priority.IMMEDIATE).dontTransform()
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                if (item instanceof MediaItem) {
                                    MediaItem mediaItem = (MediaItem) item;
                                    if (mediaItem.drawable == null) {
                                        mediaItem.drawable = resource;
                                    }
                                }
                                if (aspectRatio <= 0.0) {
                                    Bitmap bitmap = AvatarUtils.toBitmap(resource);
                                    fitToRatio(parentWidth, parentHeight, (float) bitmap.getWidth() / bitmap.getHeight());
                                }
                                if (listCallback.isLoading()) {
                                    shareItem.setEnabled(true);
                                    saveItem.setEnabled(true);
                                    shareItem.getIcon().setAlpha(255);
                                    saveItem.getIcon().setAlpha(255);
                                }
                                ImagePageHolder.this.loaded = true;
                                Runnable runnable = ImagePageHolder.this.pendingCallback;
                                if (runnable != null) {
                                    ViewCompat.postOnAnimation(ImagePageHolder.this.imageView, runnable);
                                }
                                return false;
                            }

                            @Override
                            public boolean onLoadFailed(GlideException exception, Object model, Target<Drawable> target, boolean isFirstResource) {
                                if (exception != null) {
                                    exception.printStackTrace();
                                }
                                // A failed load dismisses the viewer.
                                MediaViewer.this.onDismiss(0.0F);
                                return false;
                            }
                        }).into(imageView);
            }
        }

        /**
         * Prefers the drawable kept on a picked item and falls back to the one the image view
         * shows.
         */
        public Bitmap getBitmap() {
            Suggestion currentItem = this.item;
            if (currentItem instanceof MediaItem) {
                Drawable drawable = ((MediaItem) currentItem).drawable;
                if (drawable != null) {
                    try {
                        return AvatarUtils.toBitmap(drawable);
                    } catch (Throwable e) {
                        AppLog.error(e);
                    }
                }
            }
            return AvatarUtils.toBitmap(imageView.getDrawable());
        }
    }

    private class PageAdapter extends RecyclerView.Adapter<PageHolder> {
        @Override
        public void onBindViewHolder(PageHolder holder, int position) {
            holder.bind(mediaList.get(position));
        }

        @Override
        public PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            PageHolder holder;
            if (viewType != 0) {
                if (viewType != 1) {
                    if (viewType != 2) {
                        throw new IllegalArgumentException("Unknown viewType " + viewType);
                    }
                    holder = new AudioPageHolder();
                } else {
                    holder = new VideoPageHolder();
                }
            } else {
                holder = new ImagePageHolder();
            }
            return holder;
        }

        @Override
        public int getItemCount() {
            return mediaList.size();
        }

        /**
         * Photos and GIFs use type 0, video 1 and audio 2; anything else throws, as does an
         * unknown type in onCreateViewHolder.
         */
        @Override
        public int getItemViewType(int position) {
            Suggestion item = mediaList.get(position);
            if (!item.isPhoto() && !item.isGif()) {
                if (item.isVideo()) {
                    return 1;
                }
                if (!item.isAudio()) {
                    throw new IllegalArgumentException("Unknown viewType for position " + position);
                }
                return 2;
            }
            return 0;
        }
    }

    /**
     * The texture sits in a MediaFrame added under the image view, with its pivot at the top-left,
     * and stays transparent until the first frame.
     */
    private class VideoPageHolder extends PageHolder {
        public FrameLayout textureContainer = new MediaFrame(themedContext);
        public TextureView textureView;

        public VideoPageHolder() {
            super();
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            container.addView(textureContainer, 0, LayoutParamsFactory.createFrame(-1, -1, 17));
            textureContainer.setVisibility(View.GONE);
            TextureView view = textureView = new TextureView(activity);
            textureContainer.addView(view, LayoutParamsFactory.createFrame(-2, -2, 17));
            textureView.setPivotX(0.0F);
            textureView.setPivotY(0.0F);
            textureView.setOpaque(false);
            textureView.setAlpha(0.0F);
        }

        /**
         * After a full turn the view is set back to 0 without animation, so angles do not keep
         * growing: -360 becomes 0.
         */
        private void onRotationEnd(int rotation, boolean manual) {
            if (rotation % 360 == 0) {
                applyRotation(0, false, manual);
            }
        }

        @Override
        public void animateClose(Rect toRect, int[] cornerRadii, float velocity, Rect scaleRect) {
            if (overlay.getVisibility() == View.VISIBLE) {
                overlay.setAlpha(0.0F);
            }
            if (imageView.getVisibility() == View.INVISIBLE) {
                imageView.setAlpha(0.0F);
                imageView.setVisibility(View.VISIBLE);
                SpringAnimation fadeIn = new SpringAnimation(imageView, DynamicAnimation.ALPHA, 1.0F);
                fadeIn.getSpring().setStiffness(1200.0F);
                fadeIn.getSpring().setDampingRatio(1.0F);
                fadeIn.start();
            }
            super.animateClose(toRect, cornerRadii, velocity, scaleRect);
        }

        /**
         * Shows the thumbnail and hides the texture until playback starts again. Picked media is
         * not disk-cached here.
         */
        @Override
        protected void bind(Suggestion item) {
            super.bind(item);
            if (item == null) {
                Glide.with(imageView).clear(imageView);
                return;
            }
            imageView.setVisibility(View.VISIBLE);
            textureContainer.setVisibility(View.GONE);
            if (item instanceof MessageItem) {
                loadMessageImage((MessageItem) item, listCallback.getIcon(item, getBindingAdapterPosition()));
            } else {
                Glide.with(imageView)
                        .load(item.getPath()).priority(Priority.IMMEDIATE).placeholder(listCallback.getIcon(item, getBindingAdapterPosition())).skipMemoryCache(false)
                        .dontTransform().diskCacheStrategy(DiskCacheStrategy.NONE).into(imageView);
            }
        }

        @Override
        protected void playUri(Uri fileUri, boolean autoplay) {
            startLoadMedia(fileUri, autoplay, textureView, imageView);
            Suggestion currentItem = this.item;
            if (currentItem instanceof MediaItem) {
                MediaItem mediaItem = (MediaItem) currentItem;
                float clipLeft = 0.0F;
                float clipRight = 1.0F;
                VideoEditInfo editInfo = mediaItem.editInfo;
                if (editInfo != null) {
                    clipLeft = editInfo.startFraction;
                    clipRight = editInfo.endFraction;
                }
                controls.trimBar.setVideo(mediaItem.path, clipLeft, clipRight);
            }
        }

        /**
         * Scales the view so the turned picture still fits. Example: a 1080x1920 container with a
         * 16:9 image fits 1080x607.5; at -90 the scale is min(1080 / 607.5, 1920 / 1080) = 1.78.
         * Only -90 and -270 count as sideways. Video turns the texture container unless manual is
         * true.
         */
        public void applyRotation(int rotation, boolean animated, boolean manual) {
            if (imageView.getDrawable() == null) {
                return;
            }
            Suggestion currentItem = this.item;
            if (currentItem == null) {
                return;
            }
            View view;
            if (currentItem.isVideo() && !manual) {
                view = textureContainer;
            } else {
                view = imageView;
            }
            float containerWidth = container.getMeasuredWidth();
            float containerHeight = container.getMeasuredHeight();
            float imageAspect = (float) imageView.getDrawable().getIntrinsicWidth() / imageView.getDrawable().getIntrinsicHeight();
            float fitHeight = containerWidth / imageAspect;
            float fitWidth;
            if (fitHeight > containerHeight) {
                fitWidth = imageAspect * containerHeight;
                fitHeight = containerHeight;
            } else {
                fitWidth = containerWidth;
            }
            float scale = Math.min(containerWidth / (rotation != -90 && rotation != -270 ? fitWidth : fitHeight),
                    containerHeight / (rotation != -90 && rotation != -270 ? fitHeight : fitWidth));
            if (animated) {
                view.animate().rotation(rotation).scaleX(scale).scaleY(scale).setDuration(180L)
                        .withEndAction(() -> onRotationEnd(rotation, manual)).start();
            } else {
                view.setScaleY(scale);
                view.setScaleX(scale);
                view.setRotation(rotation);
            }
        }

        /**
         * Example: 0 becomes -90, is shown, and leaves rotationValue 270; from -270 it goes to
         * -360, shown then reduced to 0, leaving rotationValue 360, which updateSubtitle treats as
         * unrotated.
         */
        public void rotate(boolean animated) {
            videoState.rotation -= 90;
            applyRotation(videoState.rotation, animated, false);
            videoState.rotation %= 360;
            videoState.rotationValue = videoState.rotation + 360;
            if (isEditingVideo) {
                adjustVideoSize();
                updateSubtitle();
            }
        }
    }

    /**
     * Zoom is locked; voice messages show a microphone icon, other audio a note. Playback has no
     * texture view.
     */
    private class AudioPageHolder extends PageHolder {
        public AudioPageHolder() {
            super();
            imageView.setBackgroundColor(-21217);
            lockZoom();
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setColorFilter(-1, PorterDuff.Mode.SRC_IN);
        }

        @Override
        protected void bind(Suggestion item) {
            super.bind(item);
            if (item == null) {
                Glide.with(imageView).clear(imageView);
                return;
            }
            imageView.setImageResource(item instanceof MessageItem && ((MessageItem) item).isVoice()
                    ? R.drawable.ic_mic_black_36dp
                    : R.drawable.ic_music_note_white_36dp);
        }

        @Override
        protected void playUri(Uri fileUri, boolean autoplay) {
            startLoadMedia(fileUri, autoplay, null, imageView);
        }
    }

    /**
     * From API 21 the window lays out under the system bars: the insets are handed to every
     * child, so the controls pad themselves.
     */
    static class InsetsViewerFrame extends ViewerFrame {
        /**
         * A static class extending the inner ViewerFrame, so the enclosing viewer is passed
         * explicitly through viewer.super.
         */
        InsetsViewerFrame(MediaViewer viewer, Context context) {
            viewer.super(context);
        }

        @Override
        public WindowInsets onApplyWindowInsets(WindowInsets insets) {
            // Each child gets its own copy of the insets.
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).dispatchApplyWindowInsets(new WindowInsets(insets));
            }
            return insets.consumeSystemWindowInsets();
        }
    }

    /**
     * Ends the move into a tool: once the controls are out of the way the crop view takes the
     * page's picture and the tool's bar comes up.
     */
    static class CropOpenListener extends AnimatorListenerAdapter {
        private final MediaViewer viewer;
        private final Bitmap bitmap;
        private final int width, height;
        private final EditMode mode;

        CropOpenListener(MediaViewer viewer, Bitmap bitmap, int width, int height, EditMode mode) {
            this.viewer = viewer;
            this.bitmap = bitmap;
            this.width = width;
            this.height = height;
            this.mode = mode;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // The mode is set, the bars hidden and the thumbnail strip disabled even when there is
            // no usable bitmap; only the crop view and format bar need one.
            viewer.cropAnimator = null;
            viewer.editMode = mode;
            viewer.controls.addBar.setVisibility(View.GONE);
            viewer.controls.sendButton.setVisibility(View.GONE);
            viewer.controls.topBar.setVisibility(View.GONE);
            viewer.controls.suggestionList.setEnabled(false);
            CropView cropView = viewer.cropView;
            if (bitmap == null || width == 0 || height == 0) {
                return;
            }
            cropView.setBitmap(bitmap, 0, false, false);
            cropView.setAlpha(0.0F);
            cropView.show();
            cropView.animate().alpha(1.0F).setDuration(150L).start();
            viewer.controls.formatBar.setTranslationY(Utils.dp(48.0F));
            viewer.controls.formatBar.setVisibility(View.VISIBLE);
            viewer.controls.formatBar.animate().translationY(0.0F).setDuration(150L).start();
        }
    }
}
