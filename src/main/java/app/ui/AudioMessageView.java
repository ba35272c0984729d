/*
 * Renders one audio row in a list, filled either from a chat message through bindMessage or from
 * an audio search result through bindSearchItem. The constructor builds the view tree in code: a
 * hidden checkbox sits under a horizontal row made of a thumbnail, a column holding title,
 * subtitle and progress bar, and a duration column. applyStyle then sets theme colors and the
 * selectable background. For a message whose file is not yet local, the view registers itself with
 * DataManager as a file-load listener on the message's file key, and download callbacks update the
 * bar or rebind. Selection lives in the checkbox and is mirrored into the view's activated state,
 * which the background reacts to.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.data.DataManager;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import app.chat.message.MessageItem;
import app.session.ChatManager;
import app.util.Fonts;
import app.util.LayoutParamsFactory;
import app.util.MediaFiles;
import app.util.ThemeColors;
import app.util.ColorUtils;
import app.util.Utils;
import app.download.DownloadManager2;
import media.AudioItem;

public class AudioMessageView extends FrameLayout implements DataManager.FileLoadProgressListener {

    private final ImageView thumbnail;
    private final TextView title;
    private final TextView subtitle;
    private final ProgressBar progressBar;
    private final TextView duration;
    private final CheckBox checkBox;

    /**
     * Generated once per instance in the constructor and returned by getObserverTag, so
     * DataManager can tell this listener apart from other rows.
     */
    private final int observerTag;

    /**
     * Message last passed to bindMessage. Download callbacks compare its file key with the
     * callback path before acting. It stays null for rows bound only through bindSearchItem, so
     * those callbacks do nothing.
     */
    private MessageItem message;
    /**
     * Must be set through setDelegate before bindSearchItem, which calls it without a null check.
     */
    private AudioSelectionDelegate delegate;

    public AudioMessageView(Context context) {
        this(context, null);
    }

    public AudioMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        observerTag = DataManager.getInstance().generateObserverTag();

        checkBox = new CheckBox(context);
        addView(checkBox, LayoutParamsFactory.createFrameParamsWithMargins(-2, -2, 16,
                Utils.dpToPxRounded(12), 0, 0, 0));
        // The checkbox never takes touches or focus itself. It only shows state set by setChecked
        // or bindSearchItem, so taps reach the row.
        checkBox.setClickable(false);
        checkBox.setFocusable(false);
        // Starts INVISIBLE rather than GONE, which matches the INVISIBLE comparison animateSwap
        // uses to detect the unchecked-mode state.
        checkBox.setVisibility(INVISIBLE);

        LinearLayout contentContainer = new LinearLayout(context);
        addView(contentContainer, LayoutParamsFactory.createFrameParams(-1, -1));
        contentContainer.setOrientation(LinearLayout.HORIZONTAL);

        // Built as an ImageButton but kept in an ImageView field. Its default button background is
        // removed two lines below.
        thumbnail = new ImageButton(context);
        contentContainer.addView(thumbnail, LayoutParamsFactory.createLinearParams(Utils.dpToPxRounded(56), -1));
        thumbnail.setBackground(null);
        thumbnail.setImageResource(R.drawable.outline_headset_black_24);
        thumbnail.setColorFilter(ColorUtils.getResolvedColor(R.color.deep_orange_A200));

        LinearLayout textContainer = new LinearLayout(context);
        // Zero width plus weight 1 makes the text column take whatever width is left between the
        // 56dp thumbnail and the 56dp duration column.
        LinearLayout.LayoutParams layoutParams = LayoutParamsFactory.createLinearParamsFull(0, -1, 0, Utils.dpToPxRounded(16), 0,
                Utils.dpToPxRounded(16), 0);
        layoutParams.weight = 1.0f;
        contentContainer.addView(textContainer, layoutParams);
        textContainer.setOrientation(LinearLayout.VERTICAL);
        textContainer.setGravity(Gravity.CENTER_VERTICAL);

        title = new TextView(context);
        textContainer.addView(title, LayoutParamsFactory.createLinearParams(-1, -2));
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setMaxLines(1);
        title.setTypeface(Fonts.getMediumTypeface());
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        title.setTextColor(ColorUtils.getResolvedColor(R.color.blue_grey_700));

        subtitle = new TextView(context);
        textContainer.addView(subtitle, LayoutParamsFactory.createLinearParams(-1, -2));
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        subtitle.setMaxLines(1);
        subtitle.setTypeface(Fonts.getRegularTypeface());
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        subtitle.setTextColor(ColorUtils.getResolvedColor(R.color.blue_grey_300));

        // Hidden until bindMessage finds a running download. It starts indeterminate, and
        // onProgressDownload switches it to determinate. A max of 100 matches the progress * 100
        // scaling there.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        textContainer.addView(progressBar, LayoutParamsFactory.createLinearParams(-1, -2));
        progressBar.setIndeterminate(true);
        progressBar.setMax(100);
        progressBar.setVisibility(GONE);

        duration = new TextView(context);
        contentContainer.addView(duration, LayoutParamsFactory.createLinearParams(Utils.dpToPxRounded(56), -1));
        duration.setGravity(Gravity.CENTER_VERTICAL);
        duration.setTypeface(Fonts.getRegularTypeface());
        duration.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

        // Runs last because it restyles the child views created above and installs the row
        // background.
        applyStyle();
    }

    /**
     * Supplied by the list holding these rows, so bindSearchItem can ask whether selection mode is
     * on and whether a given item is selected.
     */
    public interface AudioSelectionDelegate {
        boolean isSelectionMode();

        boolean isSelected(AudioItem item);
    }

    /**
     * Fills the row from a chat message and syncs the download state. A voice note gets a mic
     * icon, and its title is the "you" string for the user's own messages or else the sender's
     * display name. Other audio uses the media title, then the file name, then a generic label.
     */
    public void bindMessage(MessageItem messageItem, DateFormat dateFormat) {
        this.message = messageItem;

        String titleText;
        if (messageItem.isVoiceNote()) {
            thumbnail.setImageResource(R.drawable.ic_mic_black_36dp);
            titleText = messageItem.isSentByMe()
                    ? getContext().getString(R.string.you)
                    : ChatManager.getInstance().getUser(messageItem.message.fromId).getDisplayName();
            title.setText(titleText);
        } else {
            // Any exception while reading the media title falls back to the file name. A blank
            // result from either path falls back to the generic label below.
            try {
                titleText = messageItem.message.media.title;
                if (Utils.isBlank(titleText)) {
                    titleText = messageItem.message.media.fileName;
                }
            } catch (Exception e) {
                titleText = messageItem.message.media.fileName;
            }
            if (Utils.isBlank(titleText)) {
                titleText = getResources().getString(R.string.audio_file);
            }
            title.setText(titleText);
            thumbnail.setImageResource(R.drawable.ic_music_note_white_36dp);
        }

        // The message date is multiplied by 1000L, which treats it as seconds and makes the
        // product a long. With an int multiplier, any value above 2,147,483 would overflow.
        subtitle.setText(MediaFiles.formatSize(messageItem.getTimestamp()).concat(" • ")
                .concat(dateFormat.format(messageItem.message.date * 1000L)));
        duration.setText(DateUtils.formatElapsedTime(messageItem.getRank()));

        if (Utils.isBlank(messageItem.getFilePath())) {
            thumbnail.setImageResource(R.drawable.ic_file_download_black_36dp);
            // Registration happens before the downloading check, so the row hears later progress
            // and success events for this key even when no download is running yet.
            DataManager.getInstance().addLoadingFileObserver(messageItem.getFileKey(), this);
            if (DownloadManager2.getInstance().isDownloading(messageItem.getFileKey())) {
                // A running download shows a close icon and an indeterminate bar, then returns
                // early so the hide at the end of the method is skipped.
                thumbnail.setImageResource(R.drawable.ic_close_blue_grey_700_36dp);
                progressBar.setVisibility(VISIBLE);
                progressBar.setIndeterminate(true);
                return;
            }
        } else {
            // Once the file is local, the row stops listening, so later callbacks for its key no
            // longer rebind it.
            DataManager.getInstance().removeLoadingFileObserver(this);
        }
        // Reached when the file is local or no download is running. It hides any bar left visible
        // by an earlier bind of this view.
        progressBar.setVisibility(GONE);
    }

    /**
     * Fills the row from a search result. In selection mode the checkbox replaces the thumbnail
     * and shows the delegate's answer; otherwise the checkbox is hidden and unchecked.
     * setActivated then copies the checked state so the background paints the active color.
     */
    public void bindSearchItem(AudioItem audioItem, String query) {
        if (delegate.isSelectionMode()) {
            checkBox.setVisibility(VISIBLE);
            thumbnail.setVisibility(INVISIBLE);
            checkBox.setChecked(delegate.isSelected(audioItem));
        } else {
            checkBox.setVisibility(INVISIBLE);
            thumbnail.setVisibility(VISIBLE);
            checkBox.setChecked(false);
        }
        setActivated(checkBox.isChecked());

        // Highlighting runs only for a non-blank query and a non-null title. The match is
        // case-insensitive and marks only the first occurrence. For example, title "Blue Moon"
        // with query "moon" lowercases to "blue moon", indexOf gives 5, and the span covers 5 to
        // 9.
        if (!Utils.isBlank(query) && audioItem.title != null) {
            String lowerQuery = query.toLowerCase();
            if (audioItem.title.toLowerCase().contains(lowerQuery)) {
                Spannable spannable = new SpannableString(audioItem.title);
                int start = audioItem.title.toLowerCase().indexOf(lowerQuery);
                spannable.setSpan(new ForegroundColorSpan(ThemeColors.HIGHLIGHT_COLOR), start, start + lowerQuery.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                title.setText(spannable);
            } else {
                title.setText(audioItem.title);
            }
            // The artist is tested for blank before it is lowercased. A blank or non-matching
            // artist is set as plain text.
            if (!Utils.isBlank(audioItem.artist) && audioItem.artist.toLowerCase().contains(lowerQuery)) {
                Spannable spannable = new SpannableString(audioItem.artist);
                int start = audioItem.artist.toLowerCase().indexOf(lowerQuery);
                spannable.setSpan(new ForegroundColorSpan(ThemeColors.HIGHLIGHT_COLOR), start, start + lowerQuery.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                subtitle.setText(spannable);
            } else {
                subtitle.setText(audioItem.artist);
            }
        } else {
            title.setText(audioItem.title);
            subtitle.setText(audioItem.artist);
        }

        // A blank artist hides the subtitle entirely, leaving the title alone in the vertically
        // centered column.
        subtitle.setVisibility(Utils.isBlank(audioItem.artist) ? GONE : VISIBLE);
        duration.setText(DateUtils.formatElapsedTime(audioItem.duration));
    }

    public ImageView getIv() {
        return thumbnail;
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    public boolean isDownloading() {
        // Derived from the progress bar, not from the download manager, so it reflects the state
        // left by the last bind or callback.
        return progressBar.getVisibility() == VISIBLE;
    }

    public MessageItem getMessage() {
        return message;
    }

    @Override
    public int getObserverTag() {
        return observerTag;
    }

    public ImageView getThumbnailIv() {
        return thumbnail;
    }

    /**
     * Forwards thumbnail taps to this view's own click listener, so tapping the icon and tapping
     * the row run the same handler.
     */
    private void onThumbnailClick(View view) {
        callOnClick();
    }

    public void setDelegate(AudioSelectionDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Reapplies the fonts already set in the constructor and wires the thumbnail click. It
     * overrides text and icon colors when the light theme is off, and installs the selectable
     * background.
     */
    private void applyStyle() {
        subtitle.setTypeface(Fonts.getRegularTypeface());
        title.setTypeface(Fonts.getMediumTypeface());
        duration.setTypeface(Fonts.getRegularTypeface());

        thumbnail.setOnClickListener((view) -> {
            onThumbnailClick(view);
        });

        if (!DataManager.getInstance().isLightThemeEnabled()) {
            title.setTextColor(ThemeColors.resolveColor(ThemeColors.TITLE_COLOR));
            subtitle.setTextColor(ThemeColors.resolveColor(ThemeColors.SUBTITLE_COLOR));
            duration.setTextColor(ThemeColors.PRIMARY_COLOR.getColor());
            // SRC_IN paints every opaque pixel of the icon in orange_300, replacing the filter set
            // in the constructor.
            thumbnail.setColorFilter(new PorterDuffColorFilter(ColorUtils.getResolvedColor(R.color.orange_300),
                    PorterDuff.Mode.SRC_IN));
        }

        int activeColor = ThemeColors.resolveColor(ThemeColors.ACTIVE_COLOR);
        // A StateListDrawable uses the first entry whose states match. The activated entry
        // therefore comes first, which keeps selected rows in the active color even while pressed.
        // The empty state set matches anything, so it must be added last.
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_activated},
                new ColorDrawable(activeColor));

        if (Build.VERSION.SDK_INT >= 21) {
            // On API 21 and later, the default state is a ripple in the active color over a
            // RIPPLE_COLOR layer. The active-color drawable serves as the ripple's mask.
            RippleDrawable rippleDrawable = new RippleDrawable(ColorStateList.valueOf(activeColor),
                    new ColorDrawable(ThemeColors.resolveColor(ThemeColors.RIPPLE_COLOR)),
                    new ColorDrawable(activeColor));
            stateListDrawable.addState(new int[0], rippleDrawable);
        } else {
            // Older versions have no ripple, so a pressed entry in the active color gives flat
            // touch feedback instead.
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed},
                    new ColorDrawable(activeColor));
            stateListDrawable.addState(new int[0],
                    new ColorDrawable(ThemeColors.resolveColor(ThemeColors.RIPPLE_COLOR)));
        }
        ViewCompat.setBackground(this, stateListDrawable);
    }

    // Shrinks the currently shown view, then grows the other one in its place.
    public void animateSwap(boolean showIcon) {
        View outView;
        View inView;
        // Returns without animating when the checkbox is already in the requested state: VISIBLE
        // for true, INVISIBLE for false. True brings the checkbox in and sends the thumbnail out;
        // false does the reverse.
        if (showIcon && checkBox.getVisibility() == VISIBLE
                || !showIcon && checkBox.getVisibility() == INVISIBLE) {
            return;
        } else if (showIcon) {
            outView = thumbnail;
            inView = checkBox;
        } else {
            outView = checkBox;
            inView = thumbnail;
        }

        // The outgoing view shrinks to 0.2 scale over 150 ms. Only when that ends does the second
        // phase start, so the two views never show at full size together.
        outView.animate().scaleX(0.2f).scaleY(0.2f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                outView.setVisibility(VISIBLE);
                inView.setVisibility(INVISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Grows the incoming view to scale 1.0. A view that was never shrunk is already at
                // 1.0, so it simply appears when its visibility flips.
                inView.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).setInterpolator(new AccelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation2) {
                        super.onAnimationStart(animation2);
                        // The outgoing view is left hidden at 0.2 scale until a later swap grows
                        // it back.
                        outView.setVisibility(INVISIBLE);
                        inView.setVisibility(VISIBLE);
                    }
                }).start();
            }
        }).setInterpolator(new DecelerateInterpolator()).setDuration(150).start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregisters on detach so that download events stop reaching a view that is off screen.
        DataManager.getInstance().removeLoadingFileObserver(this);
    }

    @Override
    public void onFailedDownload(String path, int i) {
        // Rebinding runs bindMessage's normal path again to reset the icon and the bar. The date
        // is then formatted with this fixed pattern, not with the format first passed to
        // bindMessage.
        if (message != null && path.equals(message.getFileKey())) {
            bindMessage(message, new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault()));
        }
    }

    @Override
    public void onProgressDownload(String path, float progress) {
        // Turns the bar determinate and scales the fraction to 0..100. For example, 0.427 becomes
        // 42.7, and the int cast truncates it to 42.
        if (message != null && path.equals(message.getFileKey())) {
            progressBar.setIndeterminate(false);
            progressBar.setProgress((int) (progress * 100.0f));
        }
    }

    /**
     * Upload progress is not shown in this row.
     */
    @Override
    public void onProgressUpload(String path, float progress) {
    }

    @Override
    public void onSuccessDownload(String path, File file) {
        if (message != null && path.equals(message.getFileKey())) {
            // checkFiles is called before rebinding so that bindMessage sees the message's
            // refreshed file state.
            message.checkFiles();
            bindMessage(message, new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault()));
        }
    }

    public void setChecked(boolean checked) {
        // Does nothing when the state is unchanged. Otherwise it keeps the activated background in
        // step with the checkbox.
        if (checked == checkBox.isChecked()) {
            return;
        }
        checkBox.setChecked(checked);
        setActivated(checkBox.isChecked());
    }
}
