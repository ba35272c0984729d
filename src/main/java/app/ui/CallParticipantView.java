/*
 * Renders one call participant as a rounded tile: a dark backdrop, an optional blurred copy of
 * their picture, a centered avatar with an amplitude ring, a name label, a mic indicator, a
 * raised-hand indicator and a menu button. bind has to run first, because it stores the
 * participant and the listener whose chat id and participant map each later state update reads.
 * Mic state flows from refresh and setAmplitude into updateState, which picks the mic tint, the
 * animation frame and hand visibility. A posted 500 ms reset clears the speaking outline once loud
 * audio stops. Clicks surface through two empty hooks that subclasses override.
 */
package app.ui;

import group.AudioTrack2;
import group.GroupMember;
import group.PendingMember;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.chat.message.Chat;
import app.chat.message.User;
import app.session.ChatManager;
import app.util.AvatarUtils;
import app.util.ColorUtils;
import app.util.Fonts;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.service.voip.VoIPService;
import com.cyvevo.ondjoss.ui.voip.VoIPBackground;
import com.cyvevo.ondjoss.utils.TransformUtils;
import com.cyvevo.ondjoss.widget.CircleImageView;
import com.cyvevo.ondjoss.widget.RawAnimation;
import com.cyvevo.ondjoss.widget.RoundedFrameLayout;
import com.cyvevo.ondjoss.widget.AnimationImageView;
import com.cyvevo.ondjoss.components.CallWaveDrawable;

import net.lordatro.schema.Participant;

import calls.CallSnapshot;

@SuppressLint("ViewConstructor")
public class CallParticipantView extends RoundedFrameLayout
{
    /**
     * Semi-transparent layer over the blurred picture, shown and hidden together with
     * blurredAvatar.
     */
    private final View blurOverlay;
    /**
     * Full-size, center-cropped blurred copy of the loaded picture; stays GONE until a remote
     * image loads and blurs without error.
     */
    private final ImageView blurredAvatar;
    private final CircleImageView avatarView;
    private final TextView nameLabel;
    private final ImageButton moreButton;
    private final AnimationImageView micButton, raiseHandButton;
    /**
     * Covers the whole view and is resized in onSizeChanged; the speaking outline is drawn into
     * it.
     */
    private final RectF clipRect;
    /**
     * Corner radius of the speaking outline, 8 dp.
     */
    private final int cornerRadius2;

    /**
     * Last color filter applied to the mic, so amplitude-driven updates can skip reapplying an
     * unchanged tint.
     */
    private int tint;
    /**
     * speaking caches the last mic animation choice; active marks audio heard within the last 500
     * ms and controls the outline; showGlow enables the wave drawable; hasPendingReset records
     * whether resetRunnable is posted so it can be cancelled.
     */
    private boolean speaking, active, showGlow, hasPendingReset;
    private final RawAnimation micAnimation;
    private Participant participant;
    private User user;
    /**
     * Supplies the chat id and the latest participant map; null until bind, and updateState does
     * nothing while it is null.
     */
    private Chat.CallStateListener listener;

    private VoIPBackground.RecordCircle amplitudeCircle;
    private final CallWaveDrawable waveDrawable;

    /**
     * Kept as one instance so the same runnable can be both posted and cancelled.
     */
    private final Runnable resetRunnable = this::onAmplitudeTimeout;

    public CallParticipantView(Context context, boolean useSmallSize)
    {
        super(context);

        showGlow = false;
        clipRect = new RectF();
        cornerRadius2 = Utils.dpToPxRounded(8);

        // Opaque base color behind everything, visible whenever no blurred picture is shown.
        View colorView = new View(context);
        addView(colorView, LayoutParamsFactory.createFrameParams(-1, -1));
        colorView.setBackgroundColor(ColorUtils.getColor(R.color.blue_grey_900));

        blurredAvatar = new ImageView(context);
        addView(blurredAvatar, LayoutParamsFactory.createFrameParams(-1, -1));
        blurredAvatar.setVisibility(View.GONE);
        blurredAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);

        blurOverlay = new View(context);
        addView(blurOverlay, LayoutParamsFactory.createFrameParams(-1, -1));
        blurOverlay.setBackgroundColor(0xA0101D24);
        blurOverlay.setVisibility(View.GONE);

        nameLabel = new TextView(context);
        // The end margin of 38 or 42 dp is slightly wider than the 36 or 40 dp menu button in the
        // bottom-end corner, so long names ellipsize before reaching it.
        addView(nameLabel, LayoutParamsFactory.createFrameParamsWithMargins(-1, Utils.dpToPxRounded(useSmallSize ? 36f : 40f), Gravity.START | Gravity.BOTTOM
            , Utils.dpToPxRounded(12), 0, Utils.dpToPxRounded(useSmallSize ? 38f : 42f), 0));
        nameLabel.setSingleLine();
        nameLabel.setEllipsize(TextUtils.TruncateAt.END);
        nameLabel.setTextColor(0xFFD4D6D8);
        nameLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        nameLabel.setTypeface(Fonts.getMedium());
        nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, useSmallSize ? 12 : 13);

        amplitudeCircle = new VoIPBackground.RecordCircle(context)
        {
            @Override
            protected void onDraw(Canvas canvas)
            {

            }
        };

        addView(amplitudeCircle, LayoutParamsFactory.createFrameParamsWithGravity(Utils.dpToPxRounded(useSmallSize ? 68 : 120),
                Utils.dpToPxRounded(useSmallSize ? 68 : 120), Gravity.CENTER));

        // Ring sizes scale with the tile: a static radius of 23 or 39 dp plus a dynamic edge of 10
        // or 20 dp, inside a 68 or 120 dp box around the 48 or 80 dp avatar.
        amplitudeCircle.setStaticEdgeRadius(Utils.dpToPxRounded(useSmallSize ? 23 : 39));
        amplitudeCircle.setDynamicEdgeSize(Utils.dpToPxRounded(useSmallSize ? 10 : 20));

        avatarView = new CircleImageView(context);
        addView(avatarView, LayoutParamsFactory.createFrameParamsWithGravity(Utils.dpToPxRounded(useSmallSize ? 48 : 80),
                Utils.dpToPxRounded(useSmallSize ? 48 : 80), Gravity.CENTER));
        avatarView.setBorderWidth(Utils.dpToPxRounded(2));
        avatarView.setBorderColor(0xFFFFFFFF);

        micAnimation = new RawAnimation(R.raw.voice_outlined, "2131755053", Utils.dpToPxRounded(19), Utils.dpToPxRounded(24));
        micButton = new AnimationImageView(context)
        {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev)
            {
                // Touches are dropped unless a listener is bound and the chat's canManageCall
                // check passes. clickMic reaches the handler through callOnClick, which skips
                // touch dispatch, and is gated by the enabled state instead.
                if (listener == null) return false;
                if (!ChatManager.getInstance().getChat(listener.chatId).canManageCall()) return false;
                return super.dispatchTouchEvent(ev);
            }
        };
        micButton.setScaleType(ImageView.ScaleType.CENTER);
        micButton.setAnimation(micAnimation);
        addView(micButton, LayoutParamsFactory.createFrameParamsWithMargins(Utils.dpToPxRounded(24), Utils.dpToPxRounded(24),
                Gravity.TOP | Gravity.END, Utils.dpToPxRounded(6), Utils.dpToPxRounded(useSmallSize ? 8 : 10), Utils.dpToPxRounded(useSmallSize ? 8 : 10), 0));

        // Ripple only on 21+.
        if (Build.VERSION.SDK_INT >= 21)
        {
            RippleDrawable bg = (RippleDrawable)ThemeColors.createSelector(0x24FFFFFF);
            ThemeColors.applyRippleStyle(bg);
            micButton.setBackground(bg);
        }

        // The hand animation loops from construction and stays hidden until updateState finds a
        // raised hand on a muted participant who cannot unmute.
        raiseHandButton = new AnimationImageView(context);
        addView(raiseHandButton, LayoutParamsFactory.createFrameParamsWithMargins(Utils.dpToPxRounded(24), Utils.dpToPxRounded(24),
                Gravity.TOP | Gravity.START, Utils.dpToPxRounded(6), Utils.dpToPxRounded(useSmallSize ? 8 : 10), Utils.dpToPxRounded(useSmallSize ? 8 : 10), 0));
        raiseHandButton.setScaleType(ImageView.ScaleType.CENTER);
        raiseHandButton.setAutoRepeat(true);
        raiseHandButton.setAnimation(new RawAnimation(R.raw.hand_waving, "2131755030", Utils.dpToPxRounded(19), Utils.dpToPxRounded(24)));
        raiseHandButton.playAnimation();
        raiseHandButton.setVisibility(View.GONE);

        micButton.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        raiseHandButton.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);

        // Mic and hand clicks both route to the same onActivated hook.
        micButton.setOnClickListener(this::onMicClick);
        raiseHandButton.setOnClickListener(this::onHandClick);

        moreButton = new ImageButton(context);
        addView(moreButton, LayoutParamsFactory.createFrameParamsWithMargins(Utils.dpToPxRounded(useSmallSize ? 36 : 40),
                Utils.dpToPxRounded(useSmallSize ? 36 : 40), Gravity.END | Gravity.BOTTOM,
                0, 0, Utils.dpToPxRounded(useSmallSize ? 0 : 2), Utils.dpToPxRounded(useSmallSize ? 0 : 2)));
        moreButton.setImageResource(R.drawable.ic_more_shadow);
        moreButton.setColorFilter(ColorUtils.getColor(R.color.grey_50));
        moreButton.setBackground(ThemeColors.createCircleDrawable(Utils.dpToPxRounded(useSmallSize ? 36 : 40), 0, ThemeColors.getColor(ThemeColors.listSelectorKey)));
        moreButton.setOnClickListener(this::onMoreClick);

        // Invalidations from the wave drawable come back to this view, and verifyDrawable accepts
        // it so they trigger a redraw.
        waveDrawable = new CallWaveDrawable(this);
        waveDrawable.setCallback(this);

        setWillNotDraw(false);
    }

    /**
     * Hook for subclasses, called when the mic or raised-hand indicator is clicked; does nothing
     * here.
     */
    protected void onActivated(CallParticipantView view)
    {

    }

    /**
     * Hook for subclasses, called from the menu button; does nothing here.
     */
    protected void onMoreRequested(CallParticipantView view)
    {

    }

    /**
     * Recomputes mic enablement, tint, animation and hand visibility. With byAmplitude true, only
     * a changed tint or animation state is reapplied, and the animation plays instead of jumping.
     * With byStateEvent true, the step that re-derives active from the participant's last speak
     * time is skipped.
     */
    private void updateState(boolean byAmplitude, boolean byStateEvent)
    {
        if (listener == null) return;

        boolean micEnabled;

        // The mic is enabled only for other participants in a chat whose canManageCall check
        // passes; the local user's own tile never gets an enabled mic here.
        if (ChatManager.getInstance().getChat(listener.chatId).canManageCall() && !isLocalUser())
        {
            micEnabled = true;
        }
        else
        {
            micEnabled = false;
        }

        if (micEnabled)
        {
            boolean facilitator = false;
            // The control is still withdrawn when the participant is a PendingMember of the
            // current call group, or is an AudioTrack2 member who is muted. A participant not
            // found in the group keeps it.
            CallSnapshot call = ChatManager.getInstance().getGroupCall(listener.chatId);
            if (call != null && call.group != null)
            {
                for (int i = 0; i < call.group.members.size(); i++)
                {
                    GroupMember member = call.group.members.get(i);
                    if (member.userId == participant.userId)
                    {
                        if (member instanceof PendingMember)
                        {
                            micEnabled = false;
                            facilitator = true;
                            break;
                        }
                        else
                        {
                            facilitator = member instanceof AudioTrack2;
                            break;
                        }
                    }
                }
            }

            if (micEnabled && facilitator && participant.muted)
            {
                micEnabled = false;
            }
        }

        micButton.setEnabled(micEnabled);

        // Any positive glowLevel turns on the wave drawn in dispatchDraw.
        showGlow = participant.glowLevel > 0;

        if (!byStateEvent)
        {
            // The tile counts as active when the participant spoke less than 500 ms ago. The block
            // runs only when the tile is not yet active or that speech is stale, so an ongoing
            // active period keeps its timer. Example: speech 200 ms ago gives callTime 200, active
            // true and a reset posted after 300 ms.
            long callTime = SystemClock.uptimeMillis() - participant.lastSpeakTime;
            boolean callActiveNow = callTime < 500;

            if (!active || !callActiveNow)
            {
                active = callActiveNow;
                // Any earlier timer is cancelled before a new one may be posted, so this path
                // leaves at most one reset pending.
                if (hasPendingReset)
                {
                    Utils.cancelPosted(resetRunnable);
                    hasPendingReset = false;
                }

                if (active)
                {
                    long delay = 500 - callTime;
                    Utils.postWithDelay(resetRunnable, delay);
                    hasPendingReset = true;
                }
            }
        }

        // Picks up the newest participant object from the listener map; when the id is missing,
        // the bound one is kept.
        Participant latest = listener.participants.get(participant.userId);
        if (latest != null) participant = latest;

        // Muting overrides audio activity: voiceActive is cleared on the participant object itself
        // and the outline is switched off.
        if (participant.muted)
        {
            participant.voiceActive = false;
            active = false;
        }

        // Drives the mic end frame below. For the local user it follows the service's mic mute
        // state, and is false when no VoIPService is running. For others it follows the
        // participant's muted flag. In both cases it is false while the tile is active with voice.
        boolean speaking;
        if (isLocalUser())
        {
            speaking = VoIPService.getSharedInstance() != null && VoIPService.getSharedInstance().isMicMuted() && !(active && participant.voiceActive);
        }
        else
        {
            speaking = participant.muted && !(active && participant.voiceActive);
        }

        int newTint;

        // When muted and silent, participants who cannot unmute get the muted color and show the
        // hand if it is raised, while those who can unmute get translucent white. Otherwise the
        // hand is hidden, and the tint is the voice color when speaking now, or a translucent
        // version of it.
        if (participant.muted && !active)
        {
            if (!participant.canUnmute)
            {
                if (participant.handRaised)
                {
                    raiseHandButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    raiseHandButton.setVisibility(View.GONE);
                }

                newTint = ThemeColors.mutedColor;
            }
            else
            {
                raiseHandButton.setVisibility(View.GONE);
                newTint = 0x40FFFFFF;
            }
        }
        else
        {
            raiseHandButton.setVisibility(View.GONE);

            if (active && participant.voiceActive)
            {
                newTint = ThemeColors.voiceActiveColor;
            }
            else
            {
                // The AND keeps the RGB channels and masks alpha with 0x40; for example, opaque
                // 0xFFFFFFFF becomes 0x40FFFFFF.
                newTint = (participant.voiceActive ? ThemeColors.voiceActiveColor : 0xFFFFFFFF) & 0x40FFFFFF;
            }
        }

        if (!byAmplitude || tint != newTint)
        {
            tint = newTint;
            micButton.setColorFilter(new PorterDuffColorFilter(newTint, PorterDuff.Mode.MULTIPLY));
            // The selector behind the mic gets the same color with alpha masked the same way.
            ThemeColors.setSelectorColor(micButton.getDrawable(), newTint & 0x40FFFFFF, true);
        }

        if (!byAmplitude || this.speaking != speaking)
        {
            // The end frame is 13 when the local speaking flag is true and 24 otherwise. On
            // amplitude updates, a changed end frame first rewinds to frame 0 or 12 and then
            // plays. Full refreshes jump straight to the end frame without animating.
            int from = speaking ? 13 : 24;
            boolean different = micAnimation.setEndFrame(from);

            if (byAmplitude)
            {
                if (different)
                {
                    if (speaking)
                    {
                        micAnimation.setCurrentFrame(0);
                    }
                    else
                    {
                        micAnimation.setCurrentFrame(12);
                    }
                }

                micButton.playAnimation();
            }
            else
            {
                micAnimation.jumpToFrame(from, false, true);
                micButton.invalidate();
            }

            this.speaking = speaking;
        }

        // Reset the amplitude to default state.
        if (!active)
        {
            amplitudeCircle.setAmplitude(0);
        }

        invalidate();
    }

    /**
     * Runs 500 ms after the last loud sample or recent speech. active is cleared before
     * updateState is called with byStateEvent true, so the timing branch cannot turn it back on;
     * the ring is then zeroed.
     */
    private void onAmplitudeTimeout()
    {
        active = false;
        updateState(true, true);
        amplitudeCircle.setAmplitude(0);
        hasPendingReset = false;
    }

    private void onMicClick(View view)
    {
        onActivated(CallParticipantView.this);
    }

    private void onHandClick(View view)
    {
        onActivated(CallParticipantView.this);
    }

    private void onMoreClick(View v)
    {
        onMoreRequested(CallParticipantView.this);
    }

    /**
     * Shows a letter avatar at once and hides the blurred background. Then, when a picture URL
     * exists, loads it into avatarView through Glide with full disk caching.
     */
    private void loadAvatar()
    {
        Bitmap avatarBitmap = AvatarUtils.createLetterAvatar(user.getDisplayName(), user.color, Utils.dpToPxRounded(80));
        avatarView.setImageBitmap(avatarBitmap);
        blurredAvatar.setVisibility(View.GONE);
        blurOverlay.setVisibility(View.GONE);

        if (Utils.isBlank(user.getPictureUrl()))
        {
            blurredAvatar.setVisibility(View.GONE);
            blurOverlay.setVisibility(View.GONE);
        }
        else
        {
            Glide.with(this).load(user.getPictureUrl())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .listener(new RequestListener<Drawable>()
                {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource)
                    {
                        avatarView.setImageBitmap(avatarBitmap);
                        // Returning true stops Glide from setting its error drawable, so the
                        // letter avatar stays on avatarView.
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
                    {
                        // The drawable is converted, copied and blurred with radius 25 to fill the
                        // background. Returning false lets Glide still place the sharp image in
                        // avatarView. A failure while blurring is printed and leaves the
                        // background hidden.
                        Bitmap bitmap = AvatarUtils.toBitmap(resource);

                        if (bitmap != null)
                        {
                            try
                            {
                                Bitmap src = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());
                                Bitmap blurred = TransformUtils.blur(src, 25);
                                blurredAvatar.setImageBitmap(blurred);
                                blurredAvatar.setVisibility(View.VISIBLE);
                                blurOverlay.setVisibility(View.VISIBLE);
                            }
                            catch (Throwable ignored)
                            {
                                ignored.printStackTrace();
                            }
                        }

                        return false;
                    }
                }).into(avatarView);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        // Drawn after the children, so the speaking outline and the glow sit on top of the avatar
        // and buttons.
        super.dispatchDraw(canvas);

        if (active)
        {
            canvas.drawRoundRect(clipRect, cornerRadius2, cornerRadius2, ThemeColors.speakingPaint);
        }

        if (showGlow)
        {
            // The wave is drawn at its intrinsic size, offset 6 dp right and 4 dp down from the
            // top-left corner.
            canvas.translate(Utils.dpToPxRounded(6f), Utils.dpToPxRounded(4f));
            waveDrawable.draw(canvas);
        }
    }

    public User getCurrentUser()
    {
        return user;
    }

    public Participant getParticipant()
    {
        return participant;
    }

    /**
     * A tile with no participant bound yet.
     */
    public boolean isPlaceholder()
    {
        return participant == null || user == null;
    }

    @Override
    public boolean hasOverlappingRendering()
    {
        return false;
    }

    /**
     * Passing true behaves like an amplitude update, reapplying only what changed. Passing false
     * forces the tint and a jump to the final animation frame. The last-speak-time check runs in
     * both cases.
     */
    public void refresh(boolean stateUpdate)
    {
        updateState(stateUpdate, false);
    }

    /**
     * Runs the mic click handler only while updateState has left the mic enabled, and reports
     * whether it ran.
     */
    public boolean clickMic()
    {
        if (micButton.isEnabled())
        {
            micButton.callOnClick();
            return true;
        }

        return false;
    }

    public boolean isMoreHidden()
    {
        return moreButton == null || moreButton.getVisibility() != View.VISIBLE;
    }

    public boolean isLocalUser()
    {
        return user != null && user.isSelf();
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // A newly attached tile redraws its full mic state.
        refresh(false);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // A posted reset is cancelled so it does not run against a detached view.
        if (hasPendingReset)
        {
            Utils.cancelPosted(resetRunnable);
            hasPendingReset = false;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // A zero width spec is replaced by the height spec, and the width spec is then passed for
        // both dimensions. For example, an exact 120 dp width also yields an exact 120 dp height.
        if (widthMeasureSpec == 0)
        {
            widthMeasureSpec = heightMeasureSpec;
        }

        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // The outline rectangle tracks the full size, while the wave keeps its intrinsic size
        // whatever the tile size.
        clipRect.set(0, 0, w, h);

        waveDrawable.setBounds(0, 0, waveDrawable.getIntrinsicWidth(), waveDrawable.getIntrinsicHeight());
    }

    /**
     * A sample counts as speech when amplitude / 7 exceeds 1.5, that is, amplitude above 10.5. For
     * example, 14 gives 2.0 and lights the tile, while 7 gives 1.0 and only zeroes the ring. Each
     * loud sample restarts the 500 ms reset, so the tile stays active until samples stay quiet
     * that long.
     */
    public void setAmplitude(double amplitude, boolean layoutUpdate)
    {

        double amp = amplitude / 7;

        if (amp > 1.5)
        {
            // Reset any existing timeout.
            if (hasPendingReset)
            {
                Utils.cancelPosted(resetRunnable);
            }

            if (!active)
            {
                active = true;

                // On the first loud sample, layoutUpdate is passed as byStateEvent. With false,
                // updateState re-derives active from lastSpeakTime and may clear it again.
                updateState(true, layoutUpdate);
            }

            // The ring receives the raw amplitude, not the scaled value.
            amplitudeCircle.setAmplitude(amplitude);

            Utils.postWithDelay(resetRunnable, 500);
            hasPendingReset = true;
        }
        else
        {
            amplitudeCircle.setAmplitude(0);
        }
    }

    /**
     * Needs to run before any refresh. Stores the listener and participant, resolves the user by
     * id and starts the avatar load. The local user gets the localized "you" label and no menu
     * button.
     */
    public void bind(Participant user, Chat.CallStateListener listener)
    {
        this.listener = listener;
        this.participant = user;

        this.user = ChatManager.getInstance().getUser(participant.userId);
        loadAvatar();
        nameLabel.setText(isLocalUser() ? getResources().getString(R.string.you) : this.user.getDisplayName());
        moreButton.setVisibility(isLocalUser() ? View.GONE : View.VISIBLE);
    }

    @Override
    protected boolean verifyDrawable(Drawable who)
    {
        // Lets wave drawable invalidations redraw this view.
        return who == waveDrawable || super.verifyDrawable(who);
    }
}
