/*
 * List row for an audio entry, with two ways to fill it. bind shows a chat audio message: its
 * title from the sender or from JSON metadata, its date, its duration and its download progress.
 * bindWithQuery shows an AudioItem with a selection checkbox and the search query highlighted. In
 * selection mode the checkbox takes the icon's place, and animateSelection animates that swap
 * through SwapAnimatorListener and FadeInListener. The checked state drives setActivated, which
 * picks the activated entry of the selector background. While attached, the row listens for
 * DOWNLOAD_PROGRESS and turns its indeterminate bar into a percentage.
 */
package com.cyvevo.ondjoss.widget.rows;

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
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.data.DataManager;
import com.cyvevo.ondjoss.data.db.entities.ChatMessage;
import com.cyvevo.ondjoss.data.manager.media.audio.AudioItem;
import com.cyvevo.ondjoss.utils.ThemeColors;
import com.cyvevo.ondjoss.utils.FontUtils;
import com.cyvevo.ondjoss.utils.DimenUtils;
import com.cyvevo.ondjoss.utils.ResourceUtils;

import java.text.DateFormat;

import org.json.JSONObject;

public class SoundPickerItem extends FrameLayout implements EventBus.EventListener {

    /**
     * Supplied by the owner through setDelegate. bindWithQuery calls it every time, so it must be
     * set before that method is used.
     */
    public interface SelectionDelegate {
        boolean isSelectionMode();
        boolean isSelected(AudioItem item);
    }

    private TextView artistTv;
    private TextView titleTv;
    private TextView durationTv;
    private ImageView iconIv;
    private CheckBox checkBox;
    private ProgressBar progressBar;

    private SelectionDelegate delegate;
    private ChatMessage item;

    public SoundPickerItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Clicks on the icon are forwarded to the row's own click listener, so tapping the icon acts
     * like tapping the row.
     */
    private void onIconClicked(View view) {
        callOnClick();
    }

    /**
     * StateListDrawable uses the first entry that matches. The activated entry must come before
     * the empty state set, which matches every state.
     */
    private void applySelectorBackground() {

        int selectedColor = ThemeColors.getColor(ThemeColors.accentColor);

        StateListDrawable listDrawable = new StateListDrawable();
        listDrawable.addState(new int[] {android.R.attr.state_activated}, new ColorDrawable(selectedColor));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ColorStateList rippleState = ColorStateList.valueOf(selectedColor);
            // From Lollipop the default state is a ripple in the accent colour over rippleColor
            // content, masked by an accent drawable. Older versions use plain pressed and default
            // colours instead.
            RippleDrawable rippleDrawable = new RippleDrawable(rippleState, new ColorDrawable(ThemeColors.getColor(ThemeColors.rippleColor)), new ColorDrawable(selectedColor));

            listDrawable.addState(new int[] {}, rippleDrawable);
        } else {
            listDrawable.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(selectedColor));
            listDrawable.addState(new int[] {}, new ColorDrawable(ThemeColors.getColor(ThemeColors.rippleColor)));
        }

        ViewCompat.setBackground(this, listDrawable);
    }

    public void bind(ChatMessage message, DateFormat dateFormat) {
        item = message;

        // Messages with a sender show "you" for the user's own messages and the sender's name
        // otherwise.
        if (message.hasSender()) {
            iconIv.setImageResource(2131231030);
            titleTv.setText(message.isSentByMe() ? getContext().getString(R.string.you) : message.sender.getName());
        } else {
            String title;
            // Uses "title" from the metadata JSON, falling back to "display_name". Any exception,
            // such as bad JSON, null metadata or a missing key, falls back to the file name.
            try {
                JSONObject object = new JSONObject(message.getMetadata());
                title = object.has("title") ? object.getString("title") : object.getString("display_name");
            } catch (Exception e) {
                title = message.getFileName();
            }
            titleTv.setText(title);
            iconIv.setImageResource(2131231041);
        }
        // On this path artistTv shows the message date instead of an artist.
        artistTv.setText(dateFormat.format(message.getDate()));
        durationTv.setText(DateUtils.formatElapsedTime(message.getDuration()));

        // Without a thumbnail URL the icon is set first and replaced if a download is running. The
        // progress bar starts indeterminate until the first progress event arrives.
        if (DimenUtils.isEmpty(message.getThumbUrl())) {
            iconIv.setImageResource(2131230986);

            if (message.isDownloadInProgress()) {
                iconIv.setImageResource(2131230932);

                progressBar.setVisibility(View.VISIBLE);
                progressBar.setIndeterminate(true);
            } else {
                progressBar.setVisibility(View.GONE);
            }

        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    public void bindWithQuery(AudioItem track, String query) {
        // In selection mode the checkbox replaces the icon but keeps its layout space through
        // INVISIBLE. Outside selection mode the check is cleared, so the row is never activated
        // there.
        if (delegate.isSelectionMode()) {
            checkBox.setVisibility(View.VISIBLE);
            iconIv.setVisibility(View.INVISIBLE);
            checkBox.setChecked(delegate.isSelected(track));
        } else {
            checkBox.setVisibility(View.INVISIBLE);
            iconIv.setVisibility(View.VISIBLE);
            checkBox.setChecked(false);
        }

        // Ties the activated background to the checkbox, as setChecked does.
        setActivated(checkBox.isChecked());

        // The match ignores case and highlights only the first occurrence. Example: title "Blue
        // Monday" with query "MON" becomes "mon", found at index 5, and the span 5..8 colours
        // "Mon".
        if (!DimenUtils.isEmpty(query) && track.title != null) {
            query = query.toLowerCase();

            if (track.title.toLowerCase().contains(query)) {
                SpannableString title = new SpannableString(track.title);

                int start = track.title.toLowerCase().indexOf(query);

                title.setSpan(new ForegroundColorSpan(ThemeColors.highlightColor), start, start + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                titleTv.setText(title);
            } else {
                titleTv.setText(track.title);
            }

            // The artist is highlighted the same way, but only inside this branch, so a null title
            // also skips artist highlighting.
            if (!DimenUtils.isEmpty(track.artist) && track.artist.toLowerCase().contains(query)) {
                SpannableString artist = new SpannableString(track.artist);

                int start = track.artist.toLowerCase().indexOf(query);

                artist.setSpan(new ForegroundColorSpan(ThemeColors.highlightColor), start, start + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                artistTv.setText(artist);
            } else {
                artistTv.setText(track.artist);
            }
        } else {
            titleTv.setText(track.title);
            artistTv.setText(track.artist);
        }

        // An empty artist collapses its line.
        artistTv.setVisibility(DimenUtils.isEmpty(track.artist) ? GONE : VISIBLE);
        durationTv.setText(DateUtils.formatElapsedTime(track.duration));
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    public boolean isProgressVisible() {
        return progressBar.getVisibility() == View.VISIBLE;
    }

    public ImageView getIv() {
        return iconIv;
    }

    /**
     * Returns early when the checkbox already has the visibility the target state needs. Otherwise
     * the outgoing view shrinks to 0.2 scale over 150 ms, and the listener then grows and reveals
     * the other view.
     */
    public void animateSelection(boolean selected) {
        if (!selected && checkBox.getVisibility() == INVISIBLE || selected && checkBox.getVisibility() == VISIBLE)
            return;

        View fromView = selected ? iconIv : checkBox;
        View toView = selected ? checkBox : iconIv;
        fromView.animate()
                .scaleX(0.2f)
                .scaleY(0.2f)
                .setListener(new SwapAnimatorListener(this, fromView, toView))
                .setInterpolator(new DecelerateInterpolator())
                .setDuration(150)
                .start();

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getInstance().register(this, EventBus.DOWNLOAD_PROGRESS);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getInstance().unregister(this, EventBus.DOWNLOAD_PROGRESS);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        artistTv = (TextView) findViewById(R.id.artist_tv);
        artistTv.setTypeface(FontUtils.getRegularFont());
        titleTv = (TextView) findViewById(R.id.title_tv);
        titleTv.setTypeface(FontUtils.getBoldFont());
        durationTv = (TextView) findViewById(R.id.duration_tv);
        durationTv.setTypeface(FontUtils.getRegularFont());
        checkBox = (CheckBox) findViewById(R.id.check_box);
        iconIv = (ImageView) findViewById(R.id.icon_iv);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        iconIv.setOnClickListener(view -> SoundPickerItem.this.onIconClicked(view));

        // Theme colours and the icon tint are applied only when the light theme is off. Otherwise
        // the colours from the layout stay.
        if (!DataManager.getInstance().isLightThemeEnabled()) {
            titleTv.setTextColor(ThemeColors.getColor(ThemeColors.titleColor));
            artistTv.setTextColor(ThemeColors.getColor(ThemeColors.artistColor));
            durationTv.setTextColor(ThemeColors.durationColor.getColor());
            iconIv.setColorFilter(new PorterDuffColorFilter(ResourceUtils.getColor(R.color.orange_300), PorterDuff.Mode.SRC_IN));

        }

        applySelectorBackground();
    }

    /**
     * Does nothing when the state is unchanged, which avoids a redundant setActivated.
     */
    public void setChecked(boolean checked) {
        if (checked == checkBox.isChecked())
            return;

        checkBox.setChecked(checked);
        setActivated(checkBox.isChecked());
    }

    public void setDelegate(SelectionDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onEvent(int type, Object... params) {
        if (type == EventBus.DOWNLOAD_PROGRESS) {
            ChatMessage msg = (ChatMessage) params[0];

            if (item != null)
                if (msg.getId() == item.getId() && item.isDownloadInProgress()) {
                    // The float fraction becomes a whole percent by truncation, so 0.987 gives 98.
                    // The bar also switches from indeterminate to determinate.
                    int progress = (int) ((float) params[1] * 100);

                    progressBar.setIndeterminate(false);
                    progressBar.setProgress(progress);
                }
        }
    }
}
