/*
 * Renders one document row, filled either from a chat message carrying a file or from a file
 * search result. The constructor builds a hidden checkbox, a 40dp icon button and a vertical
 * column of title, subtitle and progress bar. setupListeners then wires the icon click and theme
 * colors and calls applyStyle for the row background. A message row without a local file registers
 * with DataManager under this view's observer tag, and download callbacks update the bar or
 * rebind. Selection lives in the checkbox and is mirrored into the activated state, which picks
 * the background color.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.widget.TextViewCompat;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.NullSafePair;
import com.cyvevo.ondjoss.data.DataManager;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Set;

import app.chat.message.MessageItem;
import futures.Optional2;
import app.util.ColorUtils;
import documents.picker.FileItem;
import app.util.LayoutParamsFactory;
import app.util.MediaFiles;
import app.util.ThemeColors;
import app.util.Utils;
import app.download.DownloadManager2;

public class ChatRowView extends FrameLayout implements DataManager.FileLoadProgressListener {

    private final ImageButton iconButton;
    private final TextView titleView;
    private final TextView subtitleView;
    private final ProgressBar progressBar;
    private final CheckBox checkBox;

    /**
     * Generated once per instance and returned by getObserverTag to identify this listener to
     * DataManager.
     */
    private final int observerTag;

    /**
     * Set only by bindMessage; download callbacks ignore events while it is null or while the path
     * differs from its file key.
     */
    private MessageItem message;
    /**
     * Must be set through setDelegate before bindSearchResult, which calls it without a null
     * check.
     */
    private RowSelectionDelegate delegate;

    public ChatRowView(Context context) {
        this(context, null);
    }

    public ChatRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        observerTag = DataManager.getInstance().generateObserverTag();

        checkBox = new CheckBox(context);
        addView(checkBox, LayoutParamsFactory.createFrameParamsWithMargins(-2, -2, 16,
                Utils.dpToPxRounded(12), 0, 0, 0));
        // The checkbox takes no touches or focus, so it only displays state set by this class.
        checkBox.setClickable(false);
        checkBox.setFocusable(false);
        checkBox.setVisibility(INVISIBLE);

        iconButton = new ImageButton(context);
        addView(iconButton, LayoutParamsFactory.createFrameParamsWithMargins(Utils.dpToPxRounded(40), Utils.dpToPxRounded(40), 16,
                Utils.dpToPxRounded(16), 0, 0, 0));
        // This background is tinted per file type on every bind. setupListeners mutates it first
        // so the tint stays private to this view.
        iconButton.setBackgroundResource(R.drawable.light_rounded_background);

        LinearLayout container = new LinearLayout(context);
        // The 72dp start margin clears the icon, which sits at 16dp plus 40dp wide, leaving a 16dp
        // gap before the text.
        addView(container, LayoutParamsFactory.createFrameParamsWithMargins(-1, -2, 16,
                Utils.dpToPxRounded(72), 0, Utils.dpToPxRounded(16), 0));
        container.setOrientation(LinearLayout.VERTICAL);

        titleView = new TextView(context);
        TextViewCompat.setTextAppearance(titleView, R.style.TextAppearance_AppCompat_Subhead);
        container.addView(titleView, LayoutParamsFactory.createLinearParams(-2, -2));
        // Middle ellipsizing keeps both ends of a long file name visible.
        titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        titleView.setIncludeFontPadding(false);
        titleView.setSingleLine(true);
        titleView.setTextColor(ColorUtils.getResolvedColor(R.color.primary_text));

        subtitleView = new TextView(context);
        TextViewCompat.setTextAppearance(subtitleView, R.style.TextAppearance_AppCompat_Caption);
        container.addView(subtitleView, LayoutParamsFactory.createLinearParamsFull(-2, -2, 0, 0, Utils.dpToPxRounded(2), 0, 0));
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        subtitleView.setMaxLines(1);
        subtitleView.setTextColor(ColorUtils.getResolvedColor(R.color.secondary_text));

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        container.addView(progressBar, LayoutParamsFactory.createLinearParams(-1, -2));
        progressBar.setIndeterminate(true);
        progressBar.setMax(100);
        progressBar.setVisibility(GONE);

        setupListeners();
    }

    public interface RowSelectionDelegate {
        void onSelectionChanged(Set<FileItem> selectedItems);

        boolean isSelectionMode();
    }

    /**
     * The title is the sticker label for file stickers and the media file name otherwise.
     * MediaFiles.getDocumentIcon returns a pair: the first value is the icon drawable and the
     * second is the color used to tint the icon's background.
     */
    public void bindMessage(MessageItem messageItem, DateFormat dateFormat) {
        this.message = messageItem;
        titleView.setText(messageItem.isFileSticker() ? getResources().getString(R.string.sticker) : messageItem.message.media.fileName);
        subtitleView.setText(MediaFiles.formatSize(messageItem.getTimestamp()).concat(" • ")
                .concat(dateFormat.format(messageItem.message.date * 1000L)));

        // A null MIME type is replaced by an empty string before the icon lookup.
        NullSafePair<Integer, Integer> iconPair = MediaFiles.getDocumentIcon((String) Optional2.fromNullable(messageItem.message.media.mimeType).or2(""));
        iconButton.setImageResource(iconPair.getFirst());
        iconButton.getBackground().setColorFilter(iconPair.getSecond(), PorterDuff.Mode.SRC_IN);

        if (Utils.isBlank(messageItem.getFilePath())) {
            // Registration happens before the downloading check, so later events for this key
            // reach the row. A running download swaps in a close icon and an indeterminate bar,
            // then returns before the final hide.
            DataManager.getInstance().addLoadingFileObserver(messageItem.getFileKey(), this);
            iconButton.setImageResource(R.drawable.ic_file_download_white_24dp);
            if (DownloadManager2.getInstance().isDownloading(messageItem.getFileKey())) {
                iconButton.setImageResource(R.drawable.ic_close_white_24dp);
                progressBar.setVisibility(VISIBLE);
                progressBar.setIndeterminate(true);
                return;
            }
        } else {
            // With the file local, the row stops listening for load events.
            DataManager.getInstance().removeLoadingFileObserver(this);
        }
        // Hides any bar left visible by an earlier bind of this view.
        progressBar.setVisibility(GONE);
    }

    /**
     * The selected state is passed in by the caller. The delegate only reports whether selection
     * mode is on.
     */
    public void bindSearchResult(FileItem fileItem, DateFormat dateFormat, String query, boolean isSelected) {
        if (delegate.isSelectionMode()) {
            checkBox.setVisibility(VISIBLE);
            iconButton.setVisibility(INVISIBLE);
            checkBox.setChecked(isSelected);
        } else {
            checkBox.setVisibility(INVISIBLE);
            iconButton.setVisibility(VISIBLE);
            checkBox.setChecked(false);
        }
        setActivated(checkBox.isChecked());
        titleView.setText(fileItem.path);
        // The subtitle is built from the file extension in upper case, a cached size string and a
        // formatted date, joined by bullets.
        subtitleView.setText(fileItem.getExtension().toUpperCase().concat(" • ")
                .concat(MediaFiles.getCachedSize(fileItem.dateModified)).concat(" • ")
                .concat(dateFormat.format(fileItem.size)));
        // Replaces the plain title with a span on the first case-insensitive match. For example,
        // path "Report.pdf" with query "port" gives start 2 and end 6. The query is dereferenced
        // without a null check.
        if (!Utils.isBlank(fileItem.path) && fileItem.path.toLowerCase().contains(query.toLowerCase())) {
            Spannable spannable = new SpannableString(fileItem.path);
            int start = fileItem.path.toLowerCase().indexOf(query.toLowerCase());
            spannable.setSpan(new ForegroundColorSpan(ThemeColors.HIGHLIGHT_COLOR), start, start + query.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleView.setText(spannable);
        }

        // The MIME type goes to the icon lookup without the empty-string fallback used in
        // bindMessage.
        NullSafePair<Integer, Integer> iconPair = MediaFiles.getDocumentIcon(fileItem.mimeType);
        iconButton.setImageResource(iconPair.getFirst());
        iconButton.getBackground().setColorFilter(iconPair.getSecond(), PorterDuff.Mode.SRC_IN);
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    public boolean isDownloading() {
        return progressBar.getVisibility() == VISIBLE;
    }

    @Override
    public int getObserverTag() {
        return observerTag;
    }

    /**
     * Forwards icon taps to this view's own click listener so the icon and the row share one
     * handler.
     */
    private void onIconClick(View view) {
        callOnClick();
    }

    private void applyStyle() {
        // Entries are matched first to last. Activated therefore wins over pressed, and the
        // catch-all empty state set has to be added last.
        int activeColor = ThemeColors.resolveColor(ThemeColors.ACTIVE_COLOR);
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_activated},
                new ColorDrawable(activeColor));

        // On API 21 and later, the default state is a ripple in the active color over a
        // RIPPLE_COLOR layer, masked by the active-color drawable.
        if (Build.VERSION.SDK_INT >= 21) {
            RippleDrawable rippleDrawable = new RippleDrawable(ColorStateList.valueOf(activeColor),
                    new ColorDrawable(ThemeColors.resolveColor(ThemeColors.RIPPLE_COLOR)),
                    new ColorDrawable(activeColor));
            stateListDrawable.addState(new int[0], rippleDrawable);
        } else {
            // Without ripple support, a pressed entry in the active color gives flat feedback.
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed},
                    new ColorDrawable(activeColor));
            stateListDrawable.addState(new int[0],
                    new ColorDrawable(ThemeColors.resolveColor(ThemeColors.RIPPLE_COLOR)));
        }
        ViewCompat.setBackground(this, stateListDrawable);
    }

    private void setupListeners() {
        // mutate gives this view's background its own drawable state, so the color filters set on
        // each bind do not tint other views built from the same resource.
        iconButton.getBackground().mutate();
        iconButton.setOnClickListener((view) -> {
            onIconClick(view);
        });

        // Colors set in the constructor are replaced by theme colors when the light theme is off.
        if (!DataManager.getInstance().isLightThemeEnabled()) {
            subtitleView.setTextColor(ThemeColors.resolveColor(ThemeColors.SUBTITLE_COLOR));
            titleView.setTextColor(ThemeColors.resolveColor(ThemeColors.TITLE_COLOR));
        }

        applyStyle();
    }

    // Shrinks the currently shown view, then grows the other one in its place.
    public void animateSwap(boolean showIcon) {
        View outView;
        View inView;
        // Returns when the checkbox already matches the request, VISIBLE for true or INVISIBLE for
        // false. True brings the checkbox in and sends the icon out; false does the reverse.
        if (showIcon && checkBox.getVisibility() == VISIBLE || !showIcon && checkBox.getVisibility() == INVISIBLE) {
            return;
        } else if (showIcon) {
            outView = iconButton;
            inView = checkBox;
        } else {
            outView = checkBox;
            inView = iconButton;
        }

        // Two 150 ms phases: the outgoing view shrinks to 0.2, and the incoming view grows to 1.0
        // only after that ends. Visibility flips in the start callback of each phase.
        outView.animate().scaleY(0.2f).scaleX(0.2f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                outView.setVisibility(VISIBLE);
                inView.setVisibility(INVISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                inView.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).setInterpolator(new AccelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation2) {
                        super.onAnimationStart(animation2);
                        // The outgoing view stays hidden at 0.2 scale until a later swap grows it
                        // back.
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
        // Unregisters on detach so download events stop reaching an off-screen row.
        DataManager.getInstance().removeLoadingFileObserver(this);
    }

    @Override
    public void onFailedDownload(String path, int i) {
        if (message != null && path.equals(message.getFileKey())) {
            // Rebinding restores the download icon and hides the bar. The date switches to this
            // fixed pattern instead of the format first passed in.
            bindMessage(message, new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault()));
        }
    }

    @Override
    public void onProgressDownload(String path, float progress) {
        if (message != null && path.equals(message.getFileKey())) {
            // Scales the 0..1 fraction to the bar's 0..100 range: 0.5 gives 50.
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
    public void onSuccessDownload(String fileId, File file) {
        if (message != null && fileId.equals(message.getFileKey())) {
            // checkFiles runs before rebinding so that bindMessage sees the message's refreshed
            // file state.
            message.checkFiles();
            bindMessage(message, new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault()));
        }
    }

    public void setChecked(boolean isSelected) {
        // Skips redundant updates. Otherwise the activated background follows the checkbox.
        if (isSelected == checkBox.isChecked()) {
            return;
        }
        checkBox.setChecked(isSelected);
        setActivated(checkBox.isChecked());
    }

    public void setDelegate(RowSelectionDelegate rowSelectionDelegate) {
        this.delegate = rowSelectionDelegate;
    }
}
