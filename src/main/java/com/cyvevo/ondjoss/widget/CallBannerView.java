/*
 * Shows a 40 dp banner strip in one of two modes: an ongoing VoIP call with a status or timer
 * label, mute and end buttons, or a playing audio message with avatar, sender name, play/pause,
 * speed badge, close button and a progress line along the bottom. refreshMode decides whether to
 * show call mode, show audio mode, hide, or just refresh. Call mode wins whenever a call exists
 * and is not ending. switchMode swaps the views and background through applyMode, then refresh
 * fills in the content and registerListeners subscribes to call state and audio progress. Call
 * callbacks re-run refresh, progress events trigger a redraw, and a self-posting 300 ms runnable
 * keeps the call timer current while the banner is visible.
 */
package com.cyvevo.ondjoss.widget;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.service.voip.VoIPService;
import com.cyvevo.ondjoss.ui.voip.VoIPActivity;

import app.chat.message.MessageItem;
import app.chat.message.User;
import app.session.ChatManager;
import app.telecom.VoIPServiceControls;
import app.voip.group.GroupCallFragment;

import audio.AudioPlayer;

import app.util.AvatarUtils;
import app.util.ColorUtils;
import app.util.Fonts;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;

import java.util.function.Consumer;

import static app.util.Utils.dpToPxRounded;

public class CallBannerView extends FrameLayout implements VoIPService.CallSession, EventBus.EventListener {

    private final ImageButton muteButton;
    private final Paint fillPaint, strokePaint;
    private final TextPaint speedTextPaint;
    /**
     * Filled by updateSpeedBadge and read by the badge's onDraw to centre the label, so it must be
     * updated before the badge first draws.
     */
    private final Rect speedTextBounds = new Rect();
    /**
     * Held as one instance so that removeCallbacks removes exactly the tick that postDelayed
     * queued, leaving at most one pending tick.
     */
    private final Runnable updateRunnable = this::onTick;
    private final ImageButton endCallButton;
    private final TextView callLabel;
    /**
     * Starts as CALL, so the first switchMode(CALL) returns early in applyMode and keeps the views
     * and background set up in the constructor.
     */
    private BannerMode mode = BannerMode.CALL;
    /**
     * The audio-mode views are created only by ensureAudioViews on the first switch to AUDIO;
     * until then they are null, which setAudioViewsVisible checks through avatarView.
     */
    private CircleImageView avatarView;
    private ImageButton speedButton;
    private TextView titleView;
    private View speedBadgeView;
    /**
     * Last timer string written to the label, so the label is only reset when the formatted
     * seconds actually change rather than on every 300 ms tick.
     */
    private String lastElapsedText;
    /**
     * Last call state received from the service, read by refresh's switch; the numeric values are
     * used as they stand.
     */
    private int callState;
    private ImageButton closeButton;
    /**
     * attached makes refresh do nothing while detached. timerStarted is cleared by refresh for any
     * state other than connected or reconnecting, so the timer starts again on the next connection.
     */
    private boolean reconnecting, timerStarted, attached;
    /**
     * Receives the playing message when the banner itself is tapped in audio mode; if it was never
     * set, such taps do nothing.
     */
    private Consumer<MessageItem> audioClickConsumer;
    /**
     * Set by updateSpeedBadge when playback speed is above 1; the badge's onDraw then tints its
     * outline and text with the accent colour.
     */
    private boolean fastPlayback;

    public CallBannerView(Context context) {
        super(context);

        callLabel = new TextView(context);
        // The 88 dp end margin keeps the label clear of both buttons: end call spans 10 to 46 dp
        // from the right edge and mute spans 50 to 86 dp.
        addView(callLabel, LayoutParamsFactory.createFrameParamsWithMargins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL, dpToPxRounded(16), 0, dpToPxRounded(88), 0));
        callLabel.setTypeface(Fonts.getMedium());
        callLabel.setTextColor(0xffffffff);
        callLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        callLabel.setText(R.string.return_to_call);
        callLabel.setMaxLines(1);
        callLabel.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        callLabel.setMarqueeRepeatLimit(-1);
        // A marquee only scrolls while the TextView is selected; the -1 repeat limit keeps it
        // scrolling without end.
        callLabel.setSelected(true);
        callLabel.setHorizontalFadingEdgeEnabled(true);
        callLabel.setSingleLine();

        endCallButton = new ImageButton(context);
        addView(endCallButton, LayoutParamsFactory.createFrameParamsWithMargins(dpToPxRounded(36), dpToPxRounded(40), Gravity.END | Gravity.CENTER_VERTICAL, 0, 0, dpToPxRounded(10), 0));
        endCallButton.setImageResource(R.drawable.baseline_call_end_black_24dp);
        endCallButton.setColorFilter(Color.WHITE);
        endCallButton.setBackground(ThemeColors.createRippleDrawable(dpToPxRounded(36), 0, Color.LTGRAY));

        muteButton = new ImageButton(context);
        addView(muteButton, LayoutParamsFactory.createFrameParamsWithMargins(dpToPxRounded(36), dpToPxRounded(40), Gravity.END | Gravity.CENTER_VERTICAL, 0, 0, dpToPxRounded(50), 0));
        muteButton.setImageResource(R.drawable.ic_mic_off_white_24dp);
        muteButton.setColorFilter(Color.WHITE);
        muteButton.setBackground(ThemeColors.createRippleDrawable(dpToPxRounded(36), 0, Color.LTGRAY));

        // Tapping the banner outside the buttons opens the call screen in call mode, or hands the
        // playing message to audioClickConsumer in audio mode.
        setClickable(true);
        setFocusable(true);
        setOnClickListener(v -> onBannerClick(context, v));

        muteButton.setOnClickListener(this::onMuteClick);
        endCallButton.setOnClickListener(this::onEndCallClick);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
        fillPaint.setStrokeWidth(dpToPxRounded(2));

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeWidth(dpToPxRounded(1.5f));

        speedTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        speedTextPaint.setColor(Color.WHITE);
        speedTextPaint.setTextSize(dpToPxRounded(11));
        speedTextPaint.setTypeface(Fonts.getMedium());
    }

    /**
     * Callers must make sure the mode is valid before calling: refreshMode only passes CALL when
     * the shared service is non-null, because the call branch reads its state directly.
     */
    private void switchMode(BannerMode newMode) {
        // Only audio mode draws anything of its own (the progress line), so call mode skips onDraw
        // entirely.
        setWillNotDraw(newMode != BannerMode.AUDIO);

        if (newMode == BannerMode.CALL) {
            VoIPService call = VoIPService.getSharedInstance();
            applyMode(newMode);
            setVisibility(VISIBLE);
            callState = call.getCallState();
        } else {
            AudioPlayer.getInstance().getPlayingMessage();
            applyMode(newMode);
            setVisibility(VISIBLE);
        }

        // refresh runs after the views and mode are in place, because it fills whichever set of
        // views the new mode shows.
        refresh();
        registerListeners();
    }

    private void setAudioViewsVisible(boolean visible) {
        if (avatarView == null) return;

        avatarView.setVisibility(visible ? VISIBLE : GONE);
        speedButton.setVisibility(visible ? VISIBLE : GONE);
        titleView.setVisibility(visible ? VISIBLE : GONE);
        closeButton.setVisibility(visible ? VISIBLE : GONE);
        speedBadgeView.setVisibility(visible ? VISIBLE : GONE);
    }

    private void setCallViewsVisible(boolean visible) {
        callLabel.setVisibility(visible ? VISIBLE : GONE);
        muteButton.setVisibility(visible ? VISIBLE : GONE);
        endCallButton.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Coming out of reconnecting with the timer already started redraws the elapsed time at once
     * and restarts the tick that updateElapsedTime cancelled.
     */
    private void setReconnecting(boolean isReconnecting) {
        reconnecting = isReconnecting;

        if (isReconnecting) {
            callLabel.setText(R.string.reconnecting___);
        } else if (timerStarted) {
            updateElapsedTime();
        }
    }

    /**
     * Repeated calls while the timer runs are ignored, so a second state-3 update does not reset
     * anything; refresh clears timerStarted when the state leaves states 3 and 5.
     */
    private void startTimer() {
        if (timerStarted) return;

        timerStarted = true;
        updateElapsedTime();
    }

    /**
     * Returns early when the mode is unchanged, so backgrounds and view visibility are only
     * rebuilt on a real switch.
     */
    private void applyMode(BannerMode newMode) {
        if (newMode == mode) return;

        mode = newMode;

        if (newMode == BannerMode.AUDIO) {
            // Audio mode gets a fixed dark colour blended with the themed audio-banner colour,
            // replacing the call gradient.
            setBackground(ThemeColors.createGradient(0, 0xff222d36, ThemeColors.getColor(ThemeColors.KEY_AUDIO_BANNER)));

            ensureAudioViews();
            setCallViewsVisible(false);
            setAudioViewsVisible(true);
        } else {
            setBackground(ThemeColors.createGradient(0, ThemeColors.getColor(ThemeColors.KEY_ACCENT), ColorUtils.getResolvedColor(R.color.colorAccentDark)));

            setCallViewsVisible(true);
            setAudioViewsVisible(false);
        }
    }

    private void unregisterListeners() {
        if (VoIPService.getSharedInstance() != null) {
            VoIPService.getSharedInstance().removeStateListener(this);
        }
        EventBus.getInstance().removeListener(this, EventBus.AUDIO_PROGRESS_CHANGED);
    }

    /**
     * The label text is measured here rather than in onDraw, so the bounds and the fastPlayback
     * tint are ready for the badge's next draw.
     */
    private void updateSpeedBadge() {
        String label = getPlaybackSpeedText();

        speedTextPaint.getTextBounds(label, 0, label.length(), speedTextBounds);

        fastPlayback = AudioPlayer.getInstance().getPlaybackSpeed() > 1f;

        speedBadgeView.invalidate();
    }

    /**
     * Any queued tick is removed first, so each call leaves exactly one tick pending; while
     * reconnecting or with no service, no new tick is posted and the chain stops.
     */
    private void updateElapsedTime() {
        removeCallbacks(updateRunnable);

        if (reconnecting) return;

        VoIPService call = VoIPService.getSharedInstance();
        if (call == null) return;

        // The call duration is in milliseconds and is turned into whole seconds for formatting;
        // for example, 75400 ms becomes 75 s and is shown as 01:15.
        String timerStr = DateUtils.formatElapsedTime(call.getCallDuration() / 1000);
        if (lastElapsedText == null || !lastElapsedText.equals(timerStr)) {
            lastElapsedText = timerStr;
            callLabel.setText(getResources().getString(R.string.ongoing_call).concat(" ").concat(timerStr));
        }

        // The tick reposts every 300 ms, but because of lastElapsedText the label only changes
        // about once per second.
        postDelayed(updateRunnable, 300);
        invalidate();
    }

    private void refresh() {
        // While detached nothing is updated; onAttachedToWindow calls refresh again once the view
        // is back.
        if (!attached) return;

        if (mode == BannerMode.AUDIO) {
            MessageItem current = AudioPlayer.getInstance().getPlayingMessage();
            if (current == null) return;

            User user = ChatManager.getInstance().getUser(current.message.fromId);
            if (user == null) return;

            // A generated avatar sized to the avatar view's 24 dp height is shown first. It then
            // serves as Glide's placeholder while any picture URL loads, so the avatar is never
            // blank.
            Bitmap bitmap = AvatarUtils.createAvatar(user.getDisplayName(), user.color, avatarView.getLayoutParams().height);

            avatarView.setImageBitmap(bitmap);

            String avatarUrl = user.getPictureUrl();

            if (avatarUrl != null) {
                Glide.with(this)
                    .load(avatarUrl)
                    .centerCrop()
                    .placeholder(avatarView.getDrawable())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(avatarView);
            }

            titleView.setText(user.isSelf() ? getResources().getString(R.string.you) : user.getDisplayName());

            // The button shows play while the player is paused and pause while it is playing, so
            // it always shows the action a tap will take.
            this.speedButton.setImageResource(AudioPlayer.getInstance().isPaused() ? R.drawable.round_play_arrow_white_24 : R.drawable.round_pause_white_24);

            updateSpeedBadge();

            return;
        }

        VoIPService call = VoIPService.getSharedInstance();
        if (call == null) return;

        boolean willReconnect = false;
        boolean beginTimer = false;

        // A muted mic turns the whole banner grey and shows the mic-off icon; unmuted restores the
        // accent gradient.
        if (call.isMicMute()) {
            setBackground(ThemeColors.createGradient(0, 0xff888888, ColorUtils.getResolvedColor(R.color.grey_900)));
            muteButton.setImageResource(R.drawable.ic_mic_off_white_24dp);
        } else {
            setBackground(ThemeColors.createGradient(0, ThemeColors.getColor(ThemeColors.KEY_ACCENT), ColorUtils.getResolvedColor(R.color.colorAccentDark)));
            muteButton.setImageResource(R.drawable.round_mic_black_24);
        }

        // For a group call the label is the group's title, and the state switch is skipped.
        // Neither flag is set, so the timer below is always reset for group calls.
        if (call.groupCall != null) {
            String text = call.groupCall.getTitle();
            callLabel.setText(text);
        } else {
            // Only states 5 and 3 set a flag; each other listed state writes its own label, and
            // unlisted states leave the label unchanged.
            switch (callState) {
                case 5: {
                    willReconnect = true;
                    break;
                }

                case 3: {
                    beginTimer = true;
                    break;
                }

                case 15:
                    callLabel.setText(R.string.return_to_call);
                    break;

                case 1:
                case 2:
                case 12: {
                    callLabel.setText(getResources().getString(R.string.connecting__));
                    break;
                }

                case 13:
                case 14: {
                    callLabel.setText(getResources().getString(R.string.waiting___));
                    break;
                }

                case 16: {
                    callLabel.setText(getResources().getString(R.string.ringing__));
                    break;
                }

                case 4: {
                    callLabel.setText(getResources().getString(R.string.failed));
                    break;
                }

                case 17: {
                    callLabel.setText(getResources().getString(R.string.busy_line));
                    // The busy label stays visible for 2 seconds before endCall hangs up and hides
                    // the banner.
                    Utils.postWithDelay(this::endCall, 2000L);
                    break;
                }

                case 11: {
                    // The banner is hidden after 200 ms, and hiding also unregisters the
                    // listeners.
                    Utils.postWithDelay(this::hideBanner, 200);
                    break;
                }
            }
        }

        // In any state other than 3 or 5 the timer is fully reset: a later state 3 shows the timer
        // again from a fresh string, and no stale tick keeps firing.
        if (!beginTimer && !willReconnect) {
            timerStarted = false;
            lastElapsedText = null;
            removeCallbacks(updateRunnable);
        }

        if (beginTimer) startTimer();

        // This always runs last. In state 3, setReconnecting(false) runs updateElapsedTime a
        // second time; the removeCallbacks at its start keeps only one tick queued. In state 5 it
        // puts up the reconnecting text.
        setReconnecting(willReconnect);
    }

    /**
     * Maps any speed to one of three labels: up to 1 gives "1X", below 1.8 gives "1.5X", and
     * anything else gives "2X". For example, the 1.4 set by onSpeedClick is shown as "1.5X".
     */
    private static String getPlaybackSpeedText() {
        float speed = AudioPlayer.getInstance().getPlaybackSpeed();
        return speed <= 1f ? "1X" : speed < 1.8f ? "1.5X" : "2X";
    }

    private void ensureAudioViews() {
        // The audio views are built once and then only shown or hidden, so a later switch back to
        // audio mode reuses them.
        if (avatarView != null) return;

        Context context = getContext();

        closeButton = new ImageButton(getContext());
        // With no gravity the close button sits at the top-left corner; the avatar starts 40 dp
        // in, just past its 36 dp width.
        addView(closeButton, LayoutParamsFactory.createFrameParams(dpToPxRounded(36), dpToPxRounded(40)));
        closeButton.setImageResource(R.drawable.ic_close_white_24dp);
        closeButton.setBackground(ThemeColors.createRippleDrawable(dpToPxRounded(36), 0, Color.LTGRAY));
        closeButton.setOnClickListener(CallBannerView::onCloseClick);

        avatarView = new CircleImageView(getContext());
        addView(avatarView, LayoutParamsFactory.createFrameParamsWithMargins(dpToPxRounded(24), dpToPxRounded(24), Gravity.CENTER_VERTICAL | Gravity.LEFT, dpToPxRounded(40), 0, 0, 0));
        avatarView.setBorderWidth(dpToPxRounded(1));
        avatarView.setBorderColor(Color.WHITE);
        avatarView.setClickable(false);

        titleView = new TextView(getContext());
        // The 72 dp margins keep the title clear of the close button and avatar on the left, and
        // of the play/pause button (0 to 36 dp) and speed badge (36 to 72 dp) on the right.
        addView(titleView, LayoutParamsFactory.createFrameParamsWithMargins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT, dpToPxRounded(72), 0, dpToPxRounded(72), 0));
        titleView.setTextColor(Color.WHITE);
        titleView.setTypeface(Fonts.getRegular());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        titleView.setText(R.string.return_to_call);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        titleView.setMarqueeRepeatLimit(-1);
        titleView.setSelected(true);
        titleView.setHorizontalFadingEdgeEnabled(true);
        titleView.setSingleLine();

        speedBadgeView = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);

                // The text and outline colours are reset on every draw, because the shared paints
                // have no fixed colour and fastPlayback can change between draws.
                speedTextPaint.setColor(fastPlayback ? ThemeColors.getColor(ThemeColors.KEY_ACCENT) : Color.WHITE);
                strokePaint.setColor(fastPlayback ? ThemeColors.getColor(ThemeColors.KEY_ACCENT) : Color.WHITE);
                float cx = getWidth() / 2f;
                float top = dpToPxRounded(2);

                RectF rectf = Utils.tmpRectF;

                // Builds a 28 by 16 dp rounded outline centred on cx. Its vertical centre is also
                // taken from cx (half the view's width) and moved down by the 2 dp top offset.
                rectf.set(cx - dpToPxRounded(14),
                    cx - dpToPxRounded(8) + top,
                    cx + dpToPxRounded(14),
                    cx + dpToPxRounded(8) + top);

                canvas.drawRoundRect(rectf, dpToPxRounded(4), dpToPxRounded(4), strokePaint);

                // Subtracting the measured bounds' left and bottom from the half-size offsets
                // lines the glyphs up in the middle of the outline rather than at their baseline.
                canvas.drawText(getPlaybackSpeedText(), cx - speedTextBounds.width() / 2f - speedTextBounds.left,
                    cx + speedTextBounds.height() / 2f - speedTextBounds.bottom + top, speedTextPaint);
            }
        };

        addView(speedBadgeView, LayoutParamsFactory.createFrameParamsWithMargins(dpToPxRounded(36), dpToPxRounded(40), Gravity.RIGHT, 0, 0, dpToPxRounded(36), 0));
        speedBadgeView.setBackground(ThemeColors.createRippleDrawable(dpToPxRounded(36), 0, Color.LTGRAY));
        speedBadgeView.setClickable(true);
        speedBadgeView.setFocusable(true);
        speedBadgeView.setOnClickListener(this::onSpeedClick);
        // Measured here so speedTextBounds is filled before the badge is first drawn.
        updateSpeedBadge();

        speedButton = new ImageButton(getContext());
        addView(speedButton, LayoutParamsFactory.createFrameParamsWithGravity(dpToPxRounded(36), dpToPxRounded(40), Gravity.RIGHT));
        speedButton.setImageResource(R.drawable.round_play_arrow_white_24);
        speedButton.setBackground(ThemeColors.createRippleDrawable(dpToPxRounded(36), 0, Color.LTGRAY));
        // speedButton is the play/pause control; speed changes come from tapping speedBadgeView.
        speedButton.setOnClickListener(this::onPlayPauseClick);
    }

    /**
     * Hiding also drops the call and audio listeners, so a hidden banner stops receiving updates
     * until switchMode or reattachment registers them again.
     */
    private void hideBanner() {
        setVisibility(GONE);
        unregisterListeners();
    }

    /**
     * This and the other one-line callbacks hand the event, with this banner, to
     * VoIPServiceControls; the banner adds no handling of its own.
     */
    @Override
    public void onBluetoothScoChanged(boolean bluetoothSCOOn) {
        VoIPServiceControls.onBluetoothScoChanged(this, bluetoothSCOOn);
    }

    @Override
    public void onCallStateChanged(int callState) {
        // The state is stored before refresh, because refresh reads callState rather than taking
        // it as an argument.
        this.callState = callState;

        refresh();
    }

    @Override
    public void onCallUpdated() {
        refresh();
    }

    @Override
    public void onConnectionResult(boolean success) {
        VoIPServiceControls.onConnectionResult(this, success);
    }

    @Override
    public void onModeChanged(int mode) {
        VoIPServiceControls.onModeChanged(this, mode);
    }

    /**
     * The checks run in order, so a live call takes priority over audio. For example, with a call
     * active and a message playing, the first branch is taken, and the audio branch only applies
     * once the call is gone or ending.
     */
    public void refreshMode() {
        VoIPService call = VoIPService.getSharedInstance();

        // show call banner?
        if ((getVisibility() != View.VISIBLE || mode != BannerMode.CALL)
            && call != null && !call.isCallEnding()) {

            switchMode(BannerMode.CALL);
        } else
            // show audio banner?
            if ((getVisibility() != View.VISIBLE || mode != BannerMode.AUDIO)
                && AudioPlayer.getInstance().getPlayingMessage() != null
                && (call == null || call.isCallEnding())) {

                switchMode(BannerMode.AUDIO);
            } else
                // hide banner?
                if (getVisibility() == View.VISIBLE && (call == null || call.isCallEnding())
                    && AudioPlayer.getInstance().getPlayingMessage() == null) {

                    // Hides only when the banner is visible and there is neither a live call nor a
                    // playing message; any other case just refreshes the current mode.
                    hideBanner();
                } else {
                    refresh();
                }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The flag is set before refresh, which does nothing while detached.
        attached = true;

        refresh();
        registerListeners();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        attached = false;

        unregisterListeners();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is always fixed at 40 dp, whatever the parent offers; the width follows the
        // parent's spec.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(dpToPxRounded(40), MeasureSpec.EXACTLY));
    }

    @Override
    public void onMediaStateUpdated(int audioState, int micState) {
        VoIPServiceControls.onMediaStateUpdated(this, audioState, micState);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Only audio mode gets here in practice, since setWillNotDraw skips drawing in call mode;
        // the check guards draws requested another way.
        if (mode != BannerMode.AUDIO) return;

        MessageItem currentPlaying = AudioPlayer.getInstance().getPlayingMessage();
        if (currentPlaying == null) return;

        // scrollOffset is used as the share of the width to fill; for example, 0.25 on a 1080 px
        // wide banner draws the line to 270 px.
        float fillRatio = currentPlaying.scrollOffset;
        // The line runs 1 dp above the bottom edge, so the 2 dp stroke stays within the banner.
        float top = getHeight() - dpToPxRounded(1);

        canvas.drawLine(0, top, getWidth() * fillRatio, top, fillPaint);
    }

    public void setAudioBannerClickConsumer(Consumer<MessageItem> consumer) {
        this.audioClickConsumer = consumer;
    }

    private void onTick() {
        // A tick that fires while the banner is hidden does not repost itself, so the timer loop
        // ends once the banner is gone.
        if (getVisibility() == View.VISIBLE) updateElapsedTime();
    }

    private void onBannerClick(Context context, View v) {
        if (mode == BannerMode.CALL) {
            VoIPService call = VoIPService.getSharedInstance();
            // If the call has already ended, a tap just hides the stale banner.
            if (call == null) {
                hideBanner();
                return;
            }

            if (call.groupCall != null) {
                // The cast requires the banner's context to be an Activity whenever a group call
                // is open from it.
                GroupCallFragment.launch((Activity) context);
            } else {
                context.startActivity(new Intent(context, VoIPActivity.class));
            }
        } else {
            MessageItem current = AudioPlayer.getInstance().getPlayingMessage();
            if (current != null && audioClickConsumer != null) {
                audioClickConsumer.accept(current);
            }
        }
    }

    private static void onCloseClick(View view) {
        // Stopping the player clears the playing message; the banner itself is hidden later, when
        // refreshMode runs and finds no message and no call.
        AudioPlayer.getInstance().cleanupPlayer(true);
    }

    private void onSpeedClick(View view) {
        float speed = AudioPlayer.getInstance().getPlaybackSpeed();

        // Cycles the speed 1 to 1.4 to 1.8 and back to 1. Any speed above 1.8 also returns to 1,
        // and any speed below 1 goes to 1.4.
        AudioPlayer.getInstance().setPlaybackSpeed(speed <= 1f ? 1.4f : speed < 1.8f ? 1.8f : 1f);
        updateSpeedBadge();
    }

    private void onPlayPauseClick(View view) {
        MessageItem song = AudioPlayer.getInstance().getPlayingMessage();
        // With nothing playing, refreshMode is left to decide whether to switch back to the call
        // or hide the banner.
        if (song == null) {
            refreshMode();
            return;
        }

        if (AudioPlayer.getInstance().isPaused())
            AudioPlayer.getInstance().playMessage(song);
        else
            AudioPlayer.getInstance().pauseMessage(song);
    }

    private void onMuteClick(View v) {
        VoIPService call = VoIPService.getSharedInstance();
        if (call == null) return;

        if (call.isMicMute()) {
            // Unmuting in a group call is allowed only when the group call permits it; otherwise a
            // short "forbidden" toast is shown and the mic stays muted.
            if (call.groupCall == null || call.groupCall.canUnmute()) {
                call.setMicMute(false, false, false);
            } else {
                Toast.makeText(getContext(), R.string.forbidden, Toast.LENGTH_SHORT).show();
            }
        } else {
            call.setMicMute(true, false, false);
        }
    }

    private void onEndCallClick(View v) {
        VoIPService call = VoIPService.getSharedInstance();
        if (call == null) return;

        // A one-to-one call is hung up at once; a group call first asks for confirmation and hides
        // the banner through the dialog's callback.
        if (call.groupCall == null) {
            call.hangUp();
        } else {
            GroupCallFragment.showLeaveDialog(getContext(), this::hideBanner, false);
        }
    }

    private void endCall() {
        if (VoIPService.getSharedInstance() != null) {
            VoIPService.getSharedInstance().hangUp();
        }
        // The banner is hidden even when the service is already gone.
        hideBanner();
    }

    private void registerListeners() {
        // The state listener is only added to a call that is not already ending, while the audio
        // progress listener is always added.
        if (VoIPService.getSharedInstance() != null && !VoIPService.getSharedInstance().isCallEnding()) {
            VoIPService.getSharedInstance().addStateListener(this);
        }
        EventBus.getInstance().addListener(this, EventBus.AUDIO_PROGRESS_CHANGED);
    }

    @Override
    public void onAudioStateChanged(boolean currentAudioState) {
        VoIPServiceControls.onAudioStateChanged(this, currentAudioState);
    }

    @Override
    public void onCallReady() {
        VoIPServiceControls.onCallReady(this);
    }

    @Override
    public void onActiveInCallChanged(boolean isActiveInCall) {
        VoIPServiceControls.onActiveInCallChanged(this, isActiveInCall);
    }

    @Override
    public void onEvent(int notificationCode, Object...args) {
        // Progress events only redraw the bottom progress line, so they are ignored in call mode.
        if (notificationCode == EventBus.AUDIO_PROGRESS_CHANGED && mode == BannerMode.AUDIO) {
            invalidate();
        }
    }

    private enum BannerMode {
        CALL,
        AUDIO
    }
}
