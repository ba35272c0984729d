/*
 * Shows a recorded voice draft as a horizontal bar of delete, play, seek, duration and send
 * controls, and forwards each user action to an AudioMessageDelegate along with a MessageItem
 * built from the draft. setup must run first: it stores the AudioAttachment and wraps it in a
 * local message, and until then the delegate receives null. While attached to a window, the view
 * listens on the EventBus for playback events. It keeps the seek bar in step with the message's
 * scrollOffset and swaps the play and pause icons. The seeking flag, set while the user drags the
 * thumb, stops progress events from overwriting the drag.
 */
package com.cyvevo.ondjoss.widget;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;

import app.chat.message.MessageItem;
import app.storage2.KeyedDataEntry;
import protocol.FullMessage;
import protocol.Message;

import java.util.concurrent.atomic.AtomicBoolean;

import media.AudioAttachment;

import audio.AudioPlayer;

import app.util.Fonts;
import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;

public class AudioMessageView extends LinearLayout implements EventBus.NotificationListener {

    private final TextView durationText;
    private final SeekBar seekBar;
    private final ImageButton playButton;
    /**
     * The local wrapper built by setup and passed to each delegate callback that takes a message;
     * null before setup and after reset.
     */
    private MessageItem message;
    private AudioMessageDelegate delegate;
    /**
     * True from the start to the end of a touch drag on the seek bar; onEvent reads it so
     * audioProgressChanged leaves the thumb where the user holds it.
     */
    private final AtomicBoolean seeking = new AtomicBoolean(false);
    /**
     * The attachment given to setup, handed to onSend alongside the message.
     */
    private AudioAttachment model;

    public AudioMessageView(Context context) {
        super(context);
        setClickable(true);
        setOrientation(HORIZONTAL);
        setBackgroundColor(ThemeColors.getColor(ThemeColors.audioPanelBackground));
        ImageButton deleteButton = new ImageButton(context);
        addView(deleteButton, LayoutParamsFactory.createLinearParamsFull(dp(44), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.BOTTOM, dp(8), 0, 0, 0));
        deleteButton.setImageResource(R.drawable.ic_delete_red_400_24dp);
        androidx.core.view.ViewCompat.setBackground(deleteButton, KeyboardUtils.createButtonBackground(context));
        deleteButton.setOnClickListener(this::onDeleteClicked);

        playButton = new ImageButton(context);
        addView(playButton, LayoutParamsFactory.createLinearParamsWithGravity(dp(44), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.BOTTOM));
        playButton.setImageResource(R.drawable.round_play_arrow_black_36);
        androidx.core.view.ViewCompat.setBackground(playButton, KeyboardUtils.createButtonBackground(context));
        playButton.setOnClickListener(this::onPlayClicked);

        seekBar = new SeekBar(context);
        // A range of 0 to 1000 gives the playback ratio steps of 0.1 percent. Every conversion in
        // this class divides or multiplies by getMax, so changing the range needs no other edits.
        seekBar.setMax(1000);
        LinearLayout.LayoutParams layoutParams = LayoutParamsFactory.createLinearParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        // Zero width with weight 1 lets the seek bar take whatever width the fixed-size buttons
        // and the duration text leave.
        layoutParams.weight = 1;
        addView(seekBar, layoutParams);
        seekBar.setThumb(ContextCompat.getDrawable(context, R.drawable.music_seekbar_thumb));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (delegate != null) {
                    // Progress becomes a ratio from 0 to 1, so 250 of 1000 gives 0.25. The
                    // SeekBar's fromUser flag is passed on, so the delegate can tell drags apart
                    // from the programmatic setProgress calls in onEvent.
                    delegate.onSeek((float) progress / seekBar.getMax(), fromUser, message);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking.set(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seeking.set(false);
            }
        });

        durationText = new TextView(context);
        addView(durationText, LayoutParamsFactory.createLinearParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        durationText.setTypeface(Fonts.getDefaultTypeface());
        durationText.setGravity(Gravity.CENTER_VERTICAL);
        durationText.setMinWidth(dp(40));

        ImageButton sendButton = new ImageButton(context);
        addView(sendButton, LayoutParamsFactory.createLinearParamsWithGravity(dp(56), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.BOTTOM));
        sendButton.setImageResource(R.drawable.ic_send_24dp);
        androidx.core.view.ViewCompat.setBackground(sendButton, KeyboardUtils.createButtonBackground(context));
        sendButton.setOnClickListener(this::onSendClicked);

        InputPanel.tintDefaultButtons(playButton, sendButton);
        durationText.setTextColor(ThemeColors.getColor(ThemeColors.audioPanelText));
    }

    private int dp(int value) {
        // In the layout editor preview it multiplies by a fixed 3 instead of calling Utils, so 44
        // becomes 132 px.
        return isInEditMode() ? value * 3 : Utils.dpToPxRounded(value);
    }

    private void onDeleteClicked(View view) {
        if (delegate != null) {
            delegate.onDelete(message);
        }
    }

    private void onPlayClicked(View view) {
        if (delegate != null) {
            delegate.onPlay(message);
        }
    }

    private void onSendClicked(View view) {
        // Nothing goes to a blocked chat; the draft stays.
        if (delegate != null && !delegate.isBlocked()) {
            delegate.onSend(message, model);
        }
    }

    @Override
    public void onEvent(int id, Object... args) {
        // The first two events carry the message id as a long in args[0] and are ignored unless it
        // matches this view's message; the started and stopped events carry a MessageItem in
        // args[0] instead.
        if (id == EventBus.audioPlayStateChanged) {
            long msgId = (long) args[0];
            if (message == null || message.getId() != msgId) {
                return;
            }
            // Copies the stored playback ratio onto the bar, so scrollOffset 0.4 gives progress
            // 400 of 1000. It then shows the pause icon only when the player is on this message
            // and not paused.
            seekBar.setProgress((int) (message.scrollOffset * seekBar.getMax()));
            boolean show = AudioPlayer.getInstance().isPlayingMessage(message) && !AudioPlayer.getInstance().isPaused();
            playButton.setImageResource(show ? R.drawable.round_pause_black_36 : R.drawable.round_play_arrow_black_36);
        } else if (id == EventBus.audioProgressChanged) {
            long msgId = (long) args[0];
            if (message == null || message.getId() != msgId) {
                return;
            }
            // Skipped while the user drags the thumb, so playback progress does not pull back the
            // position under the finger.
            if (!seeking.get()) {
                seekBar.setProgress((int) (message.scrollOffset * seekBar.getMax()));
            }
        } else if (id == EventBus.audioPlaybackStarted) {
            MessageItem messageItem = (MessageItem) args[0];
            // Moves the bar only when the event's message has the same id as this view's message;
            // a null on either side skips the update.
            if (messageItem != null && message != null && messageItem.getId() == message.getId()) {
                seekBar.setProgress((int) (messageItem.scrollOffset * seekBar.getMax()));
            }
            playButton.setImageResource(R.drawable.round_pause_black_36);
        } else if (id == EventBus.audioPlaybackStopped) {
            MessageItem messageItem = (MessageItem) args[0];
            if (messageItem != null && message != null && messageItem.getId() == message.getId()) {
                seekBar.setProgress((int) (messageItem.scrollOffset * seekBar.getMax()));
            }
            playButton.setImageResource(R.drawable.round_play_arrow_black_36);
        }
    }

    /**
     * Returns the wrapper built by setup, or null before setup and after reset.
     */
    public MessageItem getAudioMsgToSend() {
        return message;
    }

    /**
     * Clears the draft and hides the panel; delegate callbacks then receive a null message and a
     * null attachment until setup runs again.
     */
    public void reset() {
        message = null;
        model = null;
        setVisibility(GONE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each registration here is paired with a removal in onDetachedFromWindow, so events reach
        // the view only while it is in a window.
        EventBus.getInstance().addListener(this, EventBus.audioProgressChanged);
        EventBus.getInstance().addListener(this, EventBus.audioPlayStateChanged);
        EventBus.getInstance().addListener(this, EventBus.audioPlaybackStarted);
        EventBus.getInstance().addListener(this, EventBus.audioPlaybackStopped);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getInstance().removeListener(this, EventBus.audioProgressChanged);
        EventBus.getInstance().removeListener(this, EventBus.audioPlayStateChanged);
        EventBus.getInstance().removeListener(this, EventBus.audioPlaybackStarted);
        EventBus.getInstance().removeListener(this, EventBus.audioPlaybackStopped);
    }

    /** Sends the draft as the send button does. */
    public void send() {
        onSendClicked(this);
    }

    public void setDelegate(AudioMessageDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Stores the attachment and builds a local message that carries its duration, caption, user
     * id, extra data and file path. Playback events and delegate calls can then refer to the draft
     * as a MessageItem.
     */
    public void setup(AudioAttachment audioAttachment) {
        this.model = audioAttachment;
        // Local placeholder message wrapping the recorded audio for preview playback
        Message message = new FullMessage();
        message.id = Long.MIN_VALUE;
        (message.media = new KeyedDataEntry()).duration = audioAttachment.duration;
        message.media.caption = audioAttachment.caption;
        message.media.userId = audioAttachment.userId;
        message.media.extra = audioAttachment.extra;
        message.attachPath = audioAttachment.path;
        message.flags |= 0x288;
        this.message = new MessageItem(message, false, true);
        // Duration is optional: when it is null, the duration text keeps whatever it showed before
        // and the item gets no media duration. formatElapsedTime takes seconds, so 75 shows as
        // 1:15.
        if(audioAttachment.duration != null) {
            this.message.setMediaDuration(audioAttachment.duration);
            durationText.setText(DateUtils.formatElapsedTime(audioAttachment.duration));
        }
    }

    /**
     * Callbacks for the panel's controls; each message argument is the wrapper from setup, or null
     * before setup and after reset.
     */
    public interface AudioMessageDelegate {
        void onPlay(MessageItem message);
        void onSend(MessageItem message, AudioAttachment audioAttachment);
        /**
         * ratio is the seek bar progress divided by its maximum, from 0 to 1.
         */
        void onSeek(float ratio, boolean b, MessageItem message);
        void onDelete(MessageItem message);
        boolean isBlocked();
    }
}
