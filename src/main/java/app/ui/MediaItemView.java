/*
 * Builds a square cell in code: a clickable content frame holding a center-cropped thumbnail, a
 * video duration strip, a play badge and a download progress block, with a select checkbox outside
 * the frame. bindMessage drives it for chat messages. It loads the file through Glide with a
 * blurred thumbnail preview and, while the message has no file path, registers with DataManager
 * for progress callbacks that update the text and progress view and rebind on success or failure.
 * bindMedia drives it for gallery items, where setChecked animates the frame's scale to mark
 * selection. The observer is dropped once bindMessage sees a path or the view detaches.
 */
package app.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static app.util.Utils.dpToPxRounded;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.data.DataManager;
import com.cyvevo.ondjoss.utils.TransformUtils;
import com.cyvevo.ondjoss.widget.ProgressIconView;
import com.cyvevo.ondjoss.widget.SquareFrameLayout;

import app.download.DownloadManager2;
import media.MediaItem;
import app.chat.message.MessageItem;
import app.util.ColorUtils;
import app.util.Fonts;
import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.MediaFiles;
import app.util.ThemeColors;
import app.util.Utils;

import java.io.File;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Square grid cell for a chat media message or a gallery item; for undownloaded messages it
 * observes DataManager download progress keyed by getFileKey().
 */
public class MediaItemView extends SquareFrameLayout implements DataManager.FileLoadProgressListener
{
    /**
     * Obtained from DataManager.generateObserverTag() once per view in the constructor and exposed
     * read-only through getObserverTag.
     */
    private final int observerTag;

    /**
     * Last message given to bindMessage; it stays null when only bindMedia is used, which makes
     * every download callback a no-op.
     */
    private MessageItem message;

    private final FrameLayout contentFrame;

    private final ImageView thumbnail;
    private final TextView durationText;
    private final ImageButton playButton;

    private final LinearLayout progressContainer;

    private final ProgressIconView progressView;
    private final TextView progressText;

    private final CheckBox selectCheckBox;

    /**
     * Path and thumbnail bytes of the last Glide load; bindMessage compares against them to skip
     * reloading an unchanged message when the view is rebound.
     */
    private String loadedUrl;
    private byte[] loadedKey;
    /**
     * Current selection scale animator; it is cancelled before a new selection animation starts or
     * bindMedia sets the scale directly.
     */
    private ObjectAnimator selectAnimator;

    public MediaItemView(Context context)
    {
        this(context, null);
    }

    public MediaItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        observerTag = DataManager.getInstance().generateObserverTag();

        setBackgroundColor(ColorUtils.getResolvedColor(R.color.blue_grey_50));

        contentFrame = new FrameLayout(context);
        addView(contentFrame, LayoutParamsFactory.createFrameParams(MATCH_PARENT, MATCH_PARENT));
        // The frame takes clicks and focus, while the play button and checkbox are made
        // non-clickable so taps on them fall through to the frame.
        contentFrame.setClickable(true);
        contentFrame.setFocusable(true);

        thumbnail = new ImageView(context);
        contentFrame.addView(thumbnail, LayoutParamsFactory.createFrameParamsWithGravity(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);

        durationText = new TextView(context);
        contentFrame.addView(durationText, LayoutParamsFactory.createFrameParamsWithGravity(MATCH_PARENT, dpToPxRounded(26), Gravity.BOTTOM));
        // A semi-transparent black strip keeps the white duration text readable over any
        // thumbnail.
        durationText.setBackgroundColor(0x7f000000);
        durationText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_videocam_white_18dp, 0, 0, 0);
        durationText.setCompoundDrawablePadding(dpToPxRounded(4));
        durationText.setEllipsize(TextUtils.TruncateAt.END);
        durationText.setGravity(Gravity.CENTER_VERTICAL);
        durationText.setMaxLines(1);
        durationText.setPadding(dpToPxRounded(8), 0, dpToPxRounded(8), 0);
        durationText.setSingleLine();
        durationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        durationText.setTextColor(Color.WHITE);
        durationText.setTypeface(Fonts.getDefault());

        playButton = new ImageButton(context);
        contentFrame.addView(playButton, LayoutParamsFactory.createFrameParamsWithMargins(dpToPxRounded(40), dpToPxRounded(40), Gravity.CENTER, 0, 0, 0, dpToPxRounded(8)));
        playButton.setAlpha(0.8f);
        playButton.setBackgroundResource(R.drawable.circle_tintable_background);
        playButton.setClickable(false);
        playButton.setFocusable(false);
        playButton.setFocusableInTouchMode(false);
        playButton.setImageResource(R.drawable.round_play_arrow_white_24);

        progressContainer = new LinearLayout(context);
        contentFrame.addView(progressContainer, LayoutParamsFactory.createFrameParamsWithMargins(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER, 0, 0, 0, dpToPxRounded(8)));
        progressContainer.setOrientation(LinearLayout.VERTICAL);
        progressContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        // Hidden until bindMessage finds a message without a file path.
        progressContainer.setVisibility(GONE);

        progressView = new ProgressIconView(context);
        progressContainer.addView(progressView, LayoutParamsFactory.createLinearParams(dpToPxRounded(48), dpToPxRounded(48)));

        progressText = new TextView(context, null, 0, R.style.TextAppearance_MaterialComponents_Caption);
        progressContainer.addView(progressText, LayoutParamsFactory.createLinearParamsFull(WRAP_CONTENT, WRAP_CONTENT, 0, 0, dpToPxRounded(2), 0, 0));
        progressText.setBackgroundResource(R.drawable.light_rounded_background);
        progressText.setEllipsize(TextUtils.TruncateAt.END);
        progressText.setMaxLines(1);
        progressText.setPadding(dpToPxRounded(4), 0, dpToPxRounded(4), 0);
        progressText.setTextColor(Color.WHITE);
        progressText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

        selectCheckBox = new AppCompatCheckBox(context);
        addView(selectCheckBox, LayoutParamsFactory.createFrameParamsWithGravity(dpToPxRounded(32), dpToPxRounded(32), Gravity.TOP | Gravity.END));
        selectCheckBox.setBackground(KeyboardUtils.createCheckBackground(context));
        // With no button drawable, the checkbox is drawn only by the background from
        // createCheckBackground.
        selectCheckBox.setButtonDrawable(null);
        selectCheckBox.setClickable(false);
        selectCheckBox.setFocusable(false);
        selectCheckBox.setVisibility(GONE);

        applyTints();
    }

    private void applyTints()
    {
        progressView.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_file_download_white_24dp));
        progressView.setIconSize(dpToPxRounded(24));

        // mutate() gives this view its own background drawable state, so the colour filter does
        // not spill onto other views that load the same resource.
        progressText.getBackground().mutate().setColorFilter(ColorUtils.withAlpha(Color.BLACK, 180), PorterDuff.Mode.SRC_IN);
        thumbnail.setBackgroundColor(ThemeColors.getColor(ThemeColors.KEY_THUMBNAIL_BACKGROUND));
        playButton.getBackground().setColorFilter(ColorUtils.getResolvedColor(R.color.grey_800), PorterDuff.Mode.SRC_IN);
    }

    public void bindMessage(MessageItem message)
    {
        this.message = message;

        // Type 9 messages get the duration strip and play badge. getRank() supplies the seconds
        // passed to formatElapsedTime, e.g. 75 becomes 01:15.
        if (message.getType() == 9)
        {
            durationText.setVisibility(VISIBLE);
            playButton.setVisibility(VISIBLE);
            durationText.setText(DateUtils.formatElapsedTime(message.getRank()));
        }
        else
        {
            durationText.setVisibility(GONE);
            playButton.setVisibility(GONE);
        }

        // Glide is restarted only when the path or thumbnail bytes differ from the last load, so
        // rebinding the same message keeps the image already shown.
        if (!Utils.equalsNullSafe(loadedUrl, message.getFilePath()) || !Utils.equalsNullSafe(loadedKey, message.getThumbnail()))
        {
            loadedUrl = message.getFilePath();

            // The blurred thumbnail is shown until the full image has loaded
            com.bumptech.glide.Glide.with(this).load(loadedUrl).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .thumbnail(com.bumptech.glide.Glide.with(getContext())
                            .asDrawable()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .transform(new com.bumptech.glide.load.resource.bitmap.CenterCrop(), new com.bumptech.glide.load.resource.bitmap.BitmapTransformation()
                            {
                                @Override
                                protected Bitmap transform(BitmapPool pool, Bitmap bitmap, int outWidth, int outHeight)
                                {
                                    // The transform runs after CenterCrop in the same transform
                                    // list, so the blur works on the already cropped preview.
                                    bitmap = Bitmap.createBitmap(bitmap);
                                    TransformUtils.blur(bitmap, 20);
                                    return bitmap;
                                }

                                @Override
                                public void updateDiskCacheKey(MessageDigest messageDigest)
                                {
                                    // Adds a fixed tag so cache keys for blurred results differ
                                    // from unblurred ones of the same source.
                                    messageDigest.update("custom.blur".getBytes());
                                }
                            })
                            .load(loadedKey = message.getThumbnail()))
                    .into(thumbnail);
        }

        // A blank path switches the cell to download mode: the play badge gives way to the
        // progress block, which first shows the expected size.
        if (Utils.isBlank(message.getFilePath()))
        {
            playButton.setVisibility(GONE);
            progressContainer.setVisibility(VISIBLE);

            progressText.setText(MediaFiles.getCachedSize(message.getTimestamp()));

            // Callbacks match their filePath against getFileKey(), the same key used here.
            DataManager.getInstance().addLoadingFileObserver(message.getFileKey(), this);

            // The progress indicator is shown only while DownloadManager2 reports this key as
            // downloading.
            progressView.setShowProgress(DownloadManager2.getInstance().isDownloading(message.getFileKey()));

            // When isProgressComplete() then reports true, the stored progress is restored without
            // animation; a key with no stored value starts at 0.
            if (progressView.isProgressComplete())
            {
                Float progress = DataManager.getInstance().getFileProgress(message.getFileKey());

                if (progress == null)
                    progress = 0f;

                progressView.setProgress(progress, false);
            }
        }
        else
        {
            // With a path present, this cell no longer needs download callbacks.
            DataManager.getInstance().removeLoadingFileObserver(this);

            progressView.setShowProgress(false);
            progressContainer.setVisibility(GONE);
        }
    }

    /**
     * Sets the selection state outright on each bind rather than animating it, so the cell starts
     * from the right scale for the new item: 0.8 only when selectMode and selected are both true,
     * otherwise 1.
     */
    public void bindMedia(MediaItem item, boolean selectMode, boolean selected)
    {
        if (selectMode)
        {
            selectCheckBox.setVisibility(VISIBLE);
            selectCheckBox.setChecked(selected);
        }
        else
        {
            selectCheckBox.setVisibility(GONE);
        }

        if (selectAnimator != null)
            selectAnimator.cancel();

        float contentScale = selectMode && selected ? 0.8f : 1f;
        contentFrame.setScaleX(contentScale);
        contentFrame.setScaleY(contentScale);

        if (item.isVideo)
        {
            durationText.setVisibility(VISIBLE);
            playButton.setVisibility(VISIBLE);
            durationText.setText(DateUtils.formatElapsedTime(item.duration));
        }
        else
        {
            durationText.setVisibility(GONE);
            playButton.setVisibility(GONE);
        }

        thumbnail.setTag(item.getId());

        // Memory and disk caches are both bypassed, so each bind decodes the file from its path
        // again.
        com.bumptech.glide.Glide.with(getContext()).load(item.getPath())
                .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(thumbnail);
    }

    public boolean isChecked()
    {
        return selectCheckBox.isChecked();
    }

    /**
     * Returns isProgressComplete() of the progress view, the same check bindMessage uses before
     * restoring stored progress.
     */
    public boolean isProgressShowing()
    {
        return progressView.isProgressComplete();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Unregistering on detach keeps DataManager from holding this view after it leaves the
        // window.
        DataManager.getInstance().removeLoadingFileObserver(this);
    }

    @Override
    public void onFailedDownload(String filePath, int messageId)
    {
        // Callbacks for other files are ignored by comparing filePath with getFileKey(); rebinding
        // re-reads the download state for this key from DownloadManager2 and DataManager.
        if (message != null && filePath.equals(message.getFileKey()))
            bindMessage(message);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onProgressDownload(String filePath, float progress)
    {
        if (message != null && filePath.equals(message.getFileKey()))
        {
            // Downloaded bytes are estimated from getTimestamp() scaled by progress: with
            // 2,000,000 and 0.25, this formats 500000 and shows it as downloaded/total.
            String downloaded = MediaFiles.formatSize((long) (message.getTimestamp() * progress));

            String total = MediaFiles.getCachedSize(message.getTimestamp());

            progressText.setText(String.format(Locale.US, "%s/%s", downloaded, total));

            progressView.setProgress(progress, true);
        }
    }

    @Override
    public void onProgressUpload(String s, float v)
    {

    }

    @Override
    public void onSuccessDownload(String filePath, File file)
    {
        if (message != null && filePath.equals(message.getFileKey()))
        {
            // checkFiles runs before rebinding so bindMessage sees whatever file state it sets.
            // Once getFilePath() is non-blank, the observer is removed and the progress block
            // hidden.
            message.checkFiles();
            bindMessage(message);
        }
    }

    public int getObserverTag()
    {
        return observerTag;
    }

    public FrameLayout getContentFl()
    {
        return contentFrame;
    }

    public ImageView getThumbnailIv()
    {
        return thumbnail;
    }

    public MessageItem getMessage()
    {
        return message;
    }

    public void setCheckVisible(boolean visible)
    {
        selectCheckBox.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setChecked(boolean checked)
    {
        // Skips when the state already matches, so the animation does not replay.
        if (isChecked() == checked)
            return;

        selectCheckBox.setChecked(checked);

        if (selectAnimator != null)
            selectAnimator.cancel();

        // Checking animates the frame from 1 to 0.8 over 220 ms; unchecking goes from 0.8 back to
        // 1 over 180 ms.
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, checked ? 1f : 0.8f, checked ? 0.8f : 1f);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, checked ? 1f : 0.8f, checked ? 0.8f : 1f);

        selectAnimator = ObjectAnimator.ofPropertyValuesHolder(contentFrame, scaleX, scaleY);

        AnimatorSet set = new AnimatorSet();
        set.setDuration(checked ? 220 : 180);
        set.playTogether(selectAnimator);
        set.start();
    }
}
