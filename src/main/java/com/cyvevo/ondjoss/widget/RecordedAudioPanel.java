/*
 * Shows a recorded voice draft before it is sent, as a horizontal strip of delete, play, seek bar,
 * duration and send controls, and turns each control into a call on the Delegate. setup wraps the
 * AudioDraft in a ChatMessage that every callback receives, so setup must run before the controls
 * carry a message; reset clears it and hides the panel. While attached, the panel listens to four
 * playback events on the EventBus and keeps the seek bar and play icon in step with playback of
 * that wrapped message. Two of those events are matched by uid and the other two by message id.
 */
package com.cyvevo.ondjoss.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.data.db.entity.ChatMessage;
import com.cyvevo.ondjoss.data.manager.media.MediaManager;
import com.cyvevo.ondjoss.data.manager.media.model.AudioDraft;
import com.cyvevo.ondjoss.utils.DimenUtils;
import com.cyvevo.ondjoss.utils.FontUtils;
import com.cyvevo.ondjoss.utils.LayoutParamsUtils;
import com.cyvevo.ondjoss.utils.ThemeColors;
import com.cyvevo.ondjoss.utils.WindowUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class RecordedAudioPanel extends LinearLayout
        implements EventBus.EventListener {

    private final TextView durationView;
    private final ImageButton playButton;
    private final SeekBar    seekBar;

    /**
     * Both are set by setup and cleared by reset; while they are null, button clicks still reach
     * the delegate but pass null.
     */
    private AudioDraft       currentDraft;
    private ChatMessage      currentMessage;
    /**
     * True only while the user drags the thumb, between onStartTrackingTouch and
     * onStopTrackingTouch; PLAYBACK_SEEK events then leave the bar alone so the thumb does not
     * jump under the finger.
     */
    private AtomicBoolean    seeking = new AtomicBoolean(false);
    /**
     * All four click and seek paths check this for null, so with no delegate set the controls do
     * nothing.
     */
    private Delegate         delegate;

    public RecordedAudioPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecordedAudioPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Being clickable makes the panel consume touches that land between its children, so they
        // do not fall through to views behind it.
        setClickable(true);
        setOrientation(HORIZONTAL);
        setBackgroundColor(ThemeColors.resolve(ThemeColors.PANEL_BACKGROUND));

        ImageButton deleteButton = new ImageButton(context);
        addView(deleteButton, LayoutParamsUtils.withMargins(toPixels(44), LayoutParams.MATCH_PARENT, Gravity.BOTTOM, toPixels(8), 0, 0, 0));
        deleteButton.setImageResource(2131230946);
        ViewCompat.setBackground(deleteButton, WindowUtils.getRippleBackground(context));
        deleteButton.setOnClickListener(this::onDeleteClick);

        playButton = new ImageButton(context);
        addView(playButton, LayoutParamsUtils.withGravity(toPixels(44), LayoutParams.MATCH_PARENT, Gravity.BOTTOM));
        playButton.setImageResource(2131231305);
        ViewCompat.setBackground(playButton, WindowUtils.getRippleBackground(context));
        playButton.setOnClickListener(this::onPlayClick);

        seekBar = new SeekBar(context);
        // A range of 1000 gives steps of 0.1%: every update below maps a 0..1 fraction to max *
        // fraction, e.g. 0.375 becomes 375, and onProgressChanged maps back by dividing by max.
        seekBar.setMax(1000);
        LinearLayout.LayoutParams lp = LayoutParamsUtils.create(0, LayoutParams.MATCH_PARENT);
        lp.weight = 1;
        addView(seekBar, lp);

        Drawable thumb = ContextCompat.getDrawable(context, R.drawable.music_seekbar_thumb);
        seekBar.setThumb(thumb);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean byUser) {
                if (delegate != null) {
                    delegate.onSeek(((float) progress) / sb.getMax(), byUser, currentMessage);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar sb) {
                seeking.set(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar sb) {
                seeking.set(false);
            }
        });

        durationView = new TextView(context);
        addView(durationView, LayoutParamsUtils.create(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        durationView.setTypeface(FontUtils.getDefaultTypeface());
        durationView.setGravity(Gravity.CENTER_VERTICAL);
        durationView.setMinWidth(toPixels(40));

        ImageButton sendButton = new ImageButton(context);
        addView(sendButton, LayoutParamsUtils.withGravity(toPixels(56), LayoutParams.MATCH_PARENT, Gravity.BOTTOM));
        sendButton.setImageResource(2131231086);
        ViewCompat.setBackground(sendButton, WindowUtils.getRippleBackground(context));
        sendButton.setOnClickListener(this::onSendClick);

        InputPanel.styleButtons(playButton, sendButton);

        durationView.setTextColor(ThemeColors.resolve(ThemeColors.TEXT_PRIMARY));
    }

    // The layout preview has no display metrics, so a rough factor is used there
    private int toPixels(int dp) {
        return isInEditMode() ? dp * 3 : DimenUtils.dpToPx(dp);
    }

    private void onDeleteClick(View v) {
        if (delegate != null) {
            delegate.onDelete(currentMessage);
        }
    }

    private void onPlayClick(View v) {
        if (delegate != null) {
            delegate.onPlay(currentMessage);
        }
    }

    /**
     * Send is the only callback that also receives the draft itself, next to the message built
     * from it.
     */
    private void onSendClick(View v) {
        if (delegate != null) {
            delegate.onSend(currentMessage, currentDraft);
        }
    }

    /**
     * After this, every branch of onEvent returns early because each one checks for a null message
     * first.
     */
    public void reset() {
        currentMessage = null;
        currentDraft   = null;
        setVisibility(GONE);
    }

    /**
     * Returns the message built by the last setup, or null before any setup and after reset.
     */
    public ChatMessage getAudioMsgToSend() {
        return currentMessage;
    }

    @Override
    protected void onAttachedToWindow() {
        // Subscriptions exist only while attached, and onDetachedFromWindow drops the same four
        // ids; any new event id must be added in both places.
        super.onAttachedToWindow();
        EventBus eventBus = EventBus.getInstance();
        eventBus.subscribe(this, EventBus.PLAYBACK_SEEK);
        eventBus.subscribe(this, EventBus.PLAYBACK_STATE);
        eventBus.subscribe(this, EventBus.PLAYBACK_ENDED);
        eventBus.subscribe(this, EventBus.PLAYBACK_POSITION);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus eventBus = EventBus.getInstance();
        eventBus.unsubscribe(this, EventBus.PLAYBACK_SEEK);
        eventBus.unsubscribe(this, EventBus.PLAYBACK_STATE);
        eventBus.unsubscribe(this, EventBus.PLAYBACK_ENDED);
        eventBus.unsubscribe(this, EventBus.PLAYBACK_POSITION);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void setup(AudioDraft draft) {
        // draft must be non-null, since its fields are read directly; a new message replaces any
        // earlier one, so events for the old message stop matching.
        currentDraft   = draft;

        currentMessage = new ChatMessage();
        // PLAYBACK_ENDED and PLAYBACK_POSITION are matched against this fixed id, while
        // PLAYBACK_STATE and PLAYBACK_SEEK are matched against the uid set next.
        currentMessage.setId(Long.MAX_VALUE);
        currentMessage.setUid(draft.uid);
        currentMessage.setFilePath(draft.filePath);
        currentMessage.setDurationSeconds(draft.durationSeconds == null ? null : Long.valueOf(draft.durationSeconds));
        currentMessage.setWaveform(draft.waveform);
        currentMessage.setFileSize(draft.fileSize);
        currentMessage.setMimeType(draft.mimeType);
        currentMessage.setDate(draft.timestamp);
        currentMessage.setFileName(draft.fileName);

        if (draft.durationSeconds != null) {
            currentMessage.setDurationSeconds(draft.durationSeconds.longValue());
            // formatElapsedTime renders seconds as minutes and seconds, e.g. 75 becomes 01:15;
            // with no duration the label keeps whatever text it had.
            durationView.setText(DateUtils.formatElapsedTime(draft.durationSeconds));
        }
    }

    @Override
    public void onEvent(int id, Object... args) {
        // The args differ by event: STATE and SEEK carry a uid string first, SEEK adds a float
        // progress and an int position, and ENDED and POSITION carry a ChatMessage.
        if (id == EventBus.PLAYBACK_STATE) {
            String uid = (String) args[0];

            if (currentMessage == null ||
                !currentMessage.getUid().equalsIgnoreCase(uid)) {
                return;
            }

            // Uses the progress stored on the message by the last PLAYBACK_SEEK, since this event
            // carries no progress of its own.
            seekBar.setProgress((int) (seekBar.getMax() * currentMessage.progress));

            // Counts as playing only when the media manager is on this message and not paused;
            // that case gets one icon, and every other case gets the icon set at construction.
            boolean playing = MediaManager.getInstance()
                                          .isPlayingMessage(currentMessage) &&
                              !MediaManager.getInstance().isPaused();

            playButton.setImageResource(playing ? 2131231295 : 2131231305);
        }
        else if (id == EventBus.PLAYBACK_SEEK) {
            String uid = (String) args[0];

            if (currentMessage == null ||
                !currentMessage.getUid().equalsIgnoreCase(uid)) {
                return;
            }

            float progress = (float) args[1];
            int   position = (int) args[2];

            currentMessage.progress = progress;
            currentMessage.position = position;

            // The stored progress and position are updated even during a drag; only the bar is
            // left alone.
            if (!seeking.get()) {
                seekBar.setProgress((int) (seekBar.getMax() * progress));
            }
        }
        else if (id == EventBus.PLAYBACK_ENDED) {
            ChatMessage message = (ChatMessage) args[0];

            // Only the draft's own end resets the button to play.
            if (message != null && currentMessage != null && message.getId() == currentMessage.getId()) {
                // The fraction comes from the event's message rather than from currentMessage.
                seekBar.setProgress((int) (seekBar.getMax() * message.progress));
                playButton.setImageResource(2131231305);
            }
        }
        else if (id == EventBus.PLAYBACK_POSITION) {
            ChatMessage message = (ChatMessage) args[0];

            // Only the draft's own progress shows the pause icon while it plays.
            if (message != null && currentMessage != null && message.getId() == currentMessage.getId()) {
                seekBar.setProgress((int) (seekBar.getMax() * message.progress));
                playButton.setImageResource(2131231295);
            }
        }
    }

    /**
     * onSeek is called for both user drags and programmatic progress changes, with byUser telling
     * them apart.
     */
    public interface Delegate {

        void onPlay(ChatMessage audioMsg);

        void onSeek(float progress, boolean byUser, ChatMessage audioMsg);

        void onSend(ChatMessage messageObject, AudioDraft audioDraft);

        void onDelete(ChatMessage audioMsg);
    }
}
