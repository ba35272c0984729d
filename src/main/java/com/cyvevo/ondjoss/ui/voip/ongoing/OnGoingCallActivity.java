/*
 * Runs the screen of a voice or video call in progress as the view side of CallPresenter.
 * Presenter callbacks become view changes, and button taps go back to the presenter along with the
 * button's current selected state. onCreate reads the call id, contact id and incoming flag from
 * the intent and closes the screen when the contact is not found. Otherwise it builds the
 * presenter, binds the views and calls initCallScreen, which ends with presenter.onViewReady.
 * While resumed, a Timer sends a tick every 500 ms to the presenter on the UI thread, and video
 * views from the Sinch controller are moved into this screen's frames.
 */
package com.cyvevo.ondjoss.ui.voip.ongoing;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sinch.android.rtc.video.VideoController;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.core.base.BaseActivity;
import com.cyvevo.ondjoss.data.DataManager;
import com.cyvevo.ondjoss.data.db.entity.ChatRecord;
import com.cyvevo.ondjoss.data.remote.model.Contact;
import com.cyvevo.ondjoss.ui.chat.ChatActivity;
import com.cyvevo.ondjoss.utils.DimenUtils;
import com.cyvevo.ondjoss.utils.FontUtils;
import com.cyvevo.ondjoss.utils.ResourceUtils;
import com.cyvevo.ondjoss.utils.SystemServices;
import com.cyvevo.ondjoss.utils.TransformUtils;

import d.g.m.u;
import d.t.t;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class OnGoingCallActivity extends BaseActivity implements CallView {

    private static final String TAG = OnGoingCallActivity.class.getSimpleName();

    private ImageButton muteButton;
    private ImageButton videoMuteButton;
    private ImageButton hangupButton;
    private ImageButton messageButton;
    private ImageButton videoMessageButton;
    private ImageButton speakerButton;

    private ImageView backgroundImage;
    private ImageView avatarImage;

    private TextView usernameText;
    private TextView callStateText;
    private TextView titleText;

    private FrameLayout rootFrame;
    private FrameLayout overlayFrame;
    private FrameLayout localVideoContainer;

    private FloatingActionButton switchVideoFab;

    /**
     * Stays null when the contact lookup in onCreate fails, which is why releasePresenter checks
     * it.
     */
    private CallPresenter<CallView> presenter;

    /**
     * Timer and task are made anew in each onResume and cancelled in onPause, because a cancelled
     * java.util.Timer or TimerTask cannot be scheduled again.
     */
    private Timer callTimer;
    private CallTimerTask callTimerTask;

    /**
     * Ignores every focus change; a single instance is kept so the same listener is passed to
     * requestAudioFocus and to abandonAudioFocus.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = e -> {};

    @Override
    public void setMuteSelected(boolean selected) {
        // Both mute buttons are updated because only one of them is visible in each call mode, and
        // each click handler reports its own button's selected state.
        muteButton.setSelected(selected);
        videoMuteButton.setSelected(selected);
    }

    @Override
    public void hideAvatarAndName() {
        avatarImage.setVisibility(View.GONE);
        usernameText.setVisibility(View.GONE);
        titleText.setVisibility(View.GONE);
    }

    @Override
    public void initLocalVideo(View local) {
        // A View can have only one parent, and addView throws IllegalStateException for a view
        // still attached elsewhere, so it is detached first.
        ViewGroup parent = (ViewGroup) local.getParent();
        if (parent != null) {
            parent.removeView(local);
        }
        localVideoContainer.setVisibility(View.VISIBLE);
        localVideoContainer.addView(local);
        backgroundImage.setVisibility(View.GONE);
        overlayFrame.setBackgroundColor(0x20000000);
    }

    @Override
    public void applyCallMode(boolean isVideoCall) {
        // Voice calls keep the audio controls and their labels; this is the only place they are
        // enabled and given listeners after initCallScreen disabled them.
        if (!isVideoCall) {
            muteButton.setEnabled(true);
            messageButton.setEnabled(true);
            speakerButton.setEnabled(true);

            muteButton.setOnClickListener(this::onMuteClicked);
            messageButton.setOnClickListener(this::onMessageClicked);
            speakerButton.setOnClickListener(this::onSpeakerClicked);
        } else {
            // Video calls swap mute and message for their video variants, hide the speaker button
            // and the three labels, and wire the camera switch button.
            titleText.setText(R.string.video_call_od);

            findViewById(R.id.mute_tv).setVisibility(View.GONE);
            findViewById(R.id.message_tv).setVisibility(View.GONE);
            findViewById(R.id.speaker_tv).setVisibility(View.GONE);

            muteButton.setVisibility(View.GONE);
            videoMuteButton.setVisibility(View.VISIBLE);

            messageButton.setVisibility(View.GONE);
            videoMessageButton.setVisibility(View.VISIBLE);

            speakerButton.setVisibility(View.GONE);

            switchVideoFab.r();
            switchVideoFab.setOnClickListener(this::onSwitchVideoClicked);

            videoMuteButton.setOnClickListener(this::onVideoMuteClicked);
            videoMessageButton.setOnClickListener(this::onVideoMessageClicked);
        }

        // Hangup is enabled and wired in either mode.
        hangupButton.setEnabled(true);
        hangupButton.setOnClickListener(this::onHangupClicked);
    }

    @Override
    public void removeVideoViews() {
        VideoController ctrl = getSinchServiceInterface().getVideoController();
        // With no video controller there are no video views to detach.
        if (ctrl == null) {
            return;
        }
        rootFrame.removeView(ctrl.getRemoteView());
        localVideoContainer.removeView(ctrl.getLocalView());
    }

    @Override
    public void setVolumeStream(int streamType) {
        setVolumeControlStream(streamType);
    }

    @Override
    public void showCallState(int resId) {
        callStateText.setText(resId);
    }

    @Override
    public void setSpeakerSelected(boolean selected) {
        speakerButton.setSelected(selected);
    }

    @Override
    public void addRemoteVideo(View remote) {
        ViewGroup parent = (ViewGroup) remote.getParent();
        if (parent != null) {
            parent.removeView(remote);
        }
        u.d0(remote, 0f);
        remote.setBackgroundColor(Color.BLACK);
        // Index 0 makes the remote video the first child drawn, behind the controls and the local
        // preview in the root frame.
        rootFrame.addView(remote, 0);

        t.a(rootFrame);

        // Once remote video shows, the local preview shrinks from its layout size to a 100 by 140
        // dp box in the bottom-end corner, 128 dp above the bottom and 16 dp from the right.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) localVideoContainer.getLayoutParams();
        params.width = DimenUtils.dp(100);
        params.height = DimenUtils.dp(140);
        params.gravity = Gravity.END | Gravity.BOTTOM;
        params.bottomMargin = DimenUtils.dp(128);
        params.rightMargin = DimenUtils.dp(16);
        localVideoContainer.setBackgroundColor(Color.TRANSPARENT);
        localVideoContainer.setLayoutParams(params);
    }

    @Override
    public void openChat(ChatRecord chat) {
        Intent intent = createIntent(ChatActivity.class);
        Bundle data = new Bundle();
        // A positive recipientId wins, then a positive chatId; with neither, ChatActivity gets an
        // empty bundle.
        if (chat.recipientId > 0) {
            data.putLong("recipient_id", chat.recipientId);
        } else if (chat.chatId > 0) {
            data.putLong("chat_id", chat.chatId);
        }
        intent.putExtras(data);
        // Finishing first drops the call screen from the back stack, so going back from the chat
        // does not return here.
        finish();
        startActivity(intent);
    }

    @Override
    public void bindUser(Contact user) {
        usernameText.setText(user.getName());

        String avatarUrl = user.getAvatarUrl();
        // With an avatar URL, Glide loads it as a bitmap into a 128 by 128 dp target. Without one,
        // the background becomes a top-to-bottom gradient from the contact's color to that color
        // darkened by 0.3.
        if (avatarUrl != null) {
            RequestBuilder<Bitmap> request = Glide.with(this).asBitmap();
            request.load(avatarUrl);
            request.diskCacheStrategy(DiskCacheStrategy.a_4).d().l().into(
                    new CustomTarget<Bitmap>(
                            DimenUtils.dp(128),
                            DimenUtils.dp(128)) {

                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            avatarImage.setImageBitmap(resource);
                            // Blurring runs on DimenUtils.backgroundQueue, and only the final
                            // setImageBitmap goes back to the UI thread through runOnUiThread.
                            DimenUtils.backgroundQueue.post(() -> blurAndSetBackground(resource));
                        }

                        private void blurAndSetBackground(Bitmap resource) {
                            Bitmap bitmap = Bitmap.createBitmap(resource);
                            TransformUtils.blur(bitmap, 20);
                            runOnUiThread(() -> setBackground(bitmap));
                        }

                        private void setBackground(Bitmap bitmap) {
                            backgroundImage.setImageBitmap(bitmap);
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {

                        }
                    }
            );
        } else {
            int darkenColor = ResourceUtils.darken(user.getColor(), 0.3);
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{user.getColor(), darkenColor});
            backgroundImage.setImageDrawable(gradientDrawable);
        }
    }

    @Override
    protected void releasePresenter() {
        if (presenter != null) {
            presenter.release();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_ongoing);

        String callId = getIntent().getStringExtra("ongoing.extra.call_id");
        long userId = getIntent().getLongExtra("ongoing.extra.contact", -1L);
        Contact user = DataManager.getInstance().fastGetUser(userId, false);
        if (user == null) {
            closeScreen();
            return;
        }
        boolean fromIncoming = getIntent().getBooleanExtra("ongoing.extra.from_incoming", false);

        presenter = new CallPresenter<>(this, callId, user.id, fromIncoming);

        muteButton = findViewById(R.id.mute_ib);
        videoMuteButton = findViewById(R.id.video_mute_ib);
        hangupButton = findViewById(R.id.hangup_ib);
        messageButton = findViewById(R.id.message_ib);
        videoMessageButton = findViewById(R.id.video_message_ib);
        speakerButton = findViewById(R.id.speaker_ib);

        backgroundImage = findViewById(R.id.image_bg);
        avatarImage = findViewById(R.id.avatar_iv);

        usernameText = findViewById(R.id.username_tv);
        callStateText = findViewById(R.id.call_state_tv);
        titleText = findViewById(R.id.title_tv);

        rootFrame = findViewById(R.id.root_frame);
        overlayFrame = findViewById(R.id.overlay_frame);

        localVideoContainer = findViewById(R.id.local_video_container);
        switchVideoFab = findViewById(R.id.switch_video_fab);

        initCallScreen();
    }

    protected void initCallScreen() {
        // Window.setNavigationBarColor exists only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setNavigationBarColor(Color.BLACK);
        }
        PowerManager.WakeLock wakeLock = SystemServices.powerManager()
                .newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG);
        wakeLock.acquire(1);
        // These flags let the call show over the lock screen. From API 27 setTurnScreenOn replaces
        // FLAG_TURN_SCREEN_ON.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= 27) {
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        // Kept disabled until applyCallMode enables them; the video-mode buttons are not touched
        // here.
        muteButton.setEnabled(false);
        hangupButton.setEnabled(false);
        messageButton.setEnabled(false);
        speakerButton.setEnabled(false);

        AudioManager audioManager = SystemServices.audioManager();
        // Transient focus on the music stream is held for the call and given up in onPause when
        // finishing, and again in onDestroy.
        audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        titleText.setTypeface(FontUtils.labelTypeface());
        usernameText.setTypeface(FontUtils.nameTypeface());
        callStateText.setTypeface(FontUtils.bodyTypeface());

        TextView muteLabel = findViewById(R.id.mute_tv);
        muteLabel.setTypeface(FontUtils.labelTypeface());
        TextView messageLabel = findViewById(R.id.message_tv);
        messageLabel.setTypeface(FontUtils.labelTypeface());

        TextView speakerLabel = findViewById(R.id.speaker_tv);
        speakerLabel.setTypeface(FontUtils.labelTypeface());

        // Called last so the presenter's first callbacks find every view bound and styled.
        presenter.onViewReady();
    }

    private void onSpeakerClicked(View view) {
        // Passes the selected state before the tap; the button changes only when
        // setSpeakerSelected is called.
        presenter.onSpeakerClick(speakerButton.isSelected());
    }

    private void onMessageClicked(View view) {
        presenter.onMessageClick();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Timer threads stop while the screen is not in front; onResume starts new ones.
        callTimerTask.cancel();
        callTimer.cancel();

        // Audio focus and keep-screen-on are dropped only when the activity is closing, not when
        // it merely goes to the background.
        if (isFinishing()) {
            AudioManager audioManager = SystemServices.audioManager();
            audioManager.abandonAudioFocus(audioFocusListener);

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        callTimerTask = new CallTimerTask();
        callTimer = new Timer();
        // A delay of 0 gives an immediate tick, so the display updates at once and then every 500
        // ms.
        callTimer.schedule(callTimerTask, 0, 500);
    }

    private void onMuteClicked(View view) {
        presenter.onMuteClick(muteButton.isSelected());
    }

    private void onVideoMuteClicked(View view) {
        presenter.onMuteClick(videoMuteButton.isSelected());
    }

    private void onVideoMessageClicked(View view) {
        presenter.onMessageClick();
    }

    private void onSwitchVideoClicked(View view) {
        presenter.onSwitchCameraClick();
    }

    private void onHangupClicked(View view) {
        presenter.onHangupClick();
    }

    @Override
    protected void onStart() {
        super.onStart();
        presenter.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        presenter.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The screen can be finished while already paused, when onPause() does not run again.
        SystemServices.audioManager().abandonAudioFocus(audioFocusListener);
    }

    @Override
    public void onBackPressed() {
        //do nothing
    }

    @Override
    public void updateCallDuration(long timerMillis) {
        // The value is split by 60: 125 gives 2 and 5, shown as "02:05". Minutes never wrap into
        // hours, so 3725 gives "62:05". Locale.US keeps the digits ASCII.
        long seconds = timerMillis % 60L;
        long minutes = timerMillis / 60L;
        String str = String.format(Locale.US, "%02d:%02d", minutes, seconds);
        callStateText.setText(str);
    }

    /**
     * TimerTask.run executes on the Timer's own thread, so each tick is moved to the UI thread
     * before it reaches the presenter.
     */
    private class CallTimerTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(OnGoingCallActivity.this::updateCallTimer);
        }
    }

    private void updateCallTimer() {
        presenter.onTimerTick();
    }
}
