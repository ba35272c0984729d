/*
 * Shows an ongoing, incoming or outgoing voice or video call, and drives everything from the
 * shared VoIPService instance. Service callbacks, EventBus events, lifecycle methods and user taps
 * update a few shared fields, mainly callState, previousCallState, the two video flags and
 * uiVisible, and then call updateUi. updateUi re-reads the service, picks header text per state,
 * shows or hides the avatar background and the previews, schedules auto-hiding, restyles buttons
 * through updateControls and routes video frames to renderers with setSinks. CallLayout is the
 * root view holding those pieces, while CallActionsView and CallHeaderView are the bottom button
 * bar and the top title bar. onCreate must read the user and state from the service before
 * initViews, because initViews uses the user for the avatar and title.
 */
package com.cyvevo.ondjoss.ui.voip;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Rational;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;

import anim.Interpolators;

import app.base.BaseActivity;

import app.telecom.VoIPServiceControls;

import app.chat.message.User;

import app.permission.RuntimePermissions;

import app.settings.AppPreferences;

import transition.DefaultTransition;
import transition.Transitions;
import transition.ViewTransition;

import app.util.AppLog;
import app.util.ColorUtils;
import app.util.Fonts;
import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;

import widgets.CallNotificationsLayout;
import widgets.MainContract;
import widgets.VoIPTextureView;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.AnimationListenerAdapter;
import com.cyvevo.ondjoss.components.DialogBuilder;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.components.ttv.TapTarget;
import com.cyvevo.ondjoss.components.ttv.TapTargetView;
import com.cyvevo.ondjoss.service.voip.VoIPService;
import com.cyvevo.ondjoss.ui.RootActivity;
import com.cyvevo.ondjoss.voip.VideoCapturerDevice;

import org.webrtc.EglBase;
import org.webrtc.GlRectDrawer;
import org.webrtc.RendererCommon;
import org.webrtc.TextureViewRenderer;

/**
 * Every service callback and subscribed event ends in a call to updateUi or updateControls.
 * Callbacks that do not change the call state copy callState into previousCallState first, so
 * updateUi animates but does not treat the refresh as a state change.
 */
public class VoIPActivity extends BaseActivity implements VoIPService.CallSession, EventBus.EventListener {
    private CallLayout callLayout;
    private User user;
    private boolean localVideoOn = false;
    private boolean remoteVideoOn = false;
    /**
     * Service call-state code. It is first read in onCreate and then changed only by
     * onStateChanged, which ignores repeated values.
     */
    private int callState;
    /**
     * The state before the last change, used to detect entry into a state. The value -1 marks the
     * first pass, which updateUi renders without animation.
     */
    private int previousCallState;
    /**
     * Recomputed on each updateUi pass: true only in state 3 with local or remote video on. It
     * gates auto-hiding, tap-to-toggle of the controls and entry into picture-in-picture.
     */
    private boolean connected;
    private boolean recordingEnabled;
    /**
     * Shared by CallLayout's tap detection (300 ms guard) and the preview swaps (500 ms guard). A
     * swap therefore also suppresses an immediate toggle of the controls, and the reverse also
     * holds.
     */
    private long lastTapTime;
    private boolean uiVisible = true;
    /**
     * Posted with a 5 s delay by updateUi and also run directly on entering picture-in-picture. It
     * clears hidePending first so later passes may post it again. It hides only if the call is
     * still connected and the controls are still shown.
     */
    private final Runnable hideUiRunnable = new Runnable() {
        @Override
        public void run() {
            hidePending = false;
            if (connected && uiVisible) {
                updateUiVisibility(false);
                previousCallState = callState;
                updateUi();
            }
        }
    };
    /**
     * True while hideUiRunnable is posted, so repeated updateUi passes do not stack several
     * delayed hides. Every cancel path resets it to false.
     */
    private boolean hidePending;
    /**
     * Set at the end of updateUi. Back, home and the header's left button may enter
     * picture-in-picture only when it is true.
     */
    private boolean pipEligible;
    private boolean inPip;
    private final int accentColor = 0xffe57373;
    private boolean keyguardLocked;
    /**
     * Set in onStop and cleared in onResume. When picture-in-picture ends while it is set, the
     * activity finishes unless a screencast is running.
     */
    private boolean stopped;
    /**
     * True after the user taps the small local preview so the local video fills the screen and the
     * remote video moves into remotePreview. updateUi forces it false whenever either side has no
     * video.
     */
    private boolean localPreviewLarge;
    /**
     * Reset to false at the start of each updateUi pass and set again only for state 15.
     * Picture-in-picture is refused while it is true.
     */
    private boolean incoming;
    /**
     * Remembers that local video was on when the activity stopped, so that onStart can turn it
     * back on.
     */
    private boolean stoppedWhileSharing = false;
    /**
     * Latches to true the first time any local or remote video is seen, whether from call info, a
     * media update, availability or local state. Nothing resets it.
     */
    private boolean everConnected;

    /**
     * Wires listeners, sets the avatar and title, then does the first layout pass without
     * animation. Renderers are initialised only when a service exists; otherwise they stay
     * uninitialised.
     */
    protected void initViews() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The insets listener is set only on Lollipop and newer. On older releases the margins
            // keep their construction values.
            callLayout.setOnApplyWindowInsetsListener(this::onApplyInsets);
        }
        callLayout.backgroundView.loadAvatar(user);

        callLayout.headerView.titleView.setText(user.getDisplayName());

        // The two previews form a pair. A tap on the small local preview enlarges it, and a tap on
        // the remote preview swaps back. Both handlers ignore taps that do not apply.
        callLayout.localPreview.setOnTapListener(this::swapPreviewsForward);
        // Forwards the floating layout's scale progress to the local renderer so the video follows
        // the preview's resize animation.
        callLayout.localPreview.setDelegate(new VoIPFloatingLayout.Delegate() {

            @Override
            public void onProgressChanged(float scale, boolean animated) {
                callLayout.localRenderer.setProgress(scale, animated);
            }
        });
        callLayout.remotePreview.setOnTapListener(this::swapPreviewsBack);
        callLayout.remotePreview.setVisibility(View.GONE);

        // The left header button declines the call before the action bar appears and minimises the
        // screen after it appears (see onHangupClick).
        callLayout.headerView.leftButton.setOnClickListener(this::onHangupClick);
        // Slot 3 of the action bar always ends the call; updateControls restyles only slots 0 to
        // 2.
        callLayout.actionsView.buttons[3].setOnClickListener(this::onEndCallClick);
        // The right header button accepts the call before the action bar appears and handles
        // screen sharing after it appears (see onScreenShareClick).
        callLayout.headerView.rightButton.setOnClickListener(this::onScreenShareClick);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(0xff000000);
        }

        // Forces the first updateUi pass to apply layout without animating from a previous state.
        previousCallState = -1;
        updateUi();
        VoIPService service = VoIPService.getSharedInstance();

        if (service != null) {
            // everConnected is only ever raised here, so a value already latched is not
            // overwritten by the call info.
            if (!everConnected) {
                everConnected = service.callInfo != null && service.callInfo.video;
            }
            initRenderers();
        }
    }

    /**
     * Ends the call in the service when one exists, then always closes the screen.
     */
    private void onEndCallClick(View view) {
        if (VoIPService.getSharedInstance() != null) {
            VoIPService.getSharedInstance().hangUp();
        }
        finish();
    }

    /**
     * The window is laid out fullscreen, so system bar insets are turned into margins. The header
     * and action bar keep an extra 8 dp or 12 dp gap. Example: a 48 px bottom inset at density 2
     * gives the action bar a bottom margin of 48 + 24 = 72 px. The previews and the remote view
     * get the bare insets, and controlsView gets only the bottom one.
     */
    private WindowInsets onApplyInsets(View view, WindowInsets windowInsets) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) callLayout.headerView.getLayoutParams();
        params.bottomMargin = windowInsets.getSystemWindowInsetBottom() + Utils.dpToPxRounded(8);
        params.topMargin = windowInsets.getSystemWindowInsetTop() + Utils.dpToPxRounded(8);
        callLayout.headerView.setLayoutParams(params);
        params = (FrameLayout.LayoutParams) callLayout.actionsView.getLayoutParams();
        params.bottomMargin = windowInsets.getSystemWindowInsetBottom() + Utils.dpToPxRounded(12);
        params.topMargin = windowInsets.getSystemWindowInsetTop() + Utils.dpToPxRounded(8);
        callLayout.actionsView.setLayoutParams(params);

        params = (FrameLayout.LayoutParams) callLayout.localPreview.getLayoutParams();
        params.bottomMargin = windowInsets.getSystemWindowInsetBottom();
        params.topMargin = windowInsets.getSystemWindowInsetTop();
        callLayout.localPreview.setLayoutParams(params);

        params = (FrameLayout.LayoutParams) callLayout.remotePreview.getLayoutParams();
        params.bottomMargin = windowInsets.getSystemWindowInsetBottom();
        params.topMargin = windowInsets.getSystemWindowInsetTop();
        callLayout.remotePreview.setLayoutParams(params);

        params = (FrameLayout.LayoutParams) callLayout.remoteView.getLayoutParams();
        params.bottomMargin = windowInsets.getSystemWindowInsetBottom();
        params.topMargin = windowInsets.getSystemWindowInsetTop();
        callLayout.remoteView.setLayoutParams(params);


        params = (FrameLayout.LayoutParams) callLayout.controlsView.getLayoutParams();
        params.bottomMargin = windowInsets.getSystemWindowInsetBottom();
        callLayout.controlsView.setLayoutParams(params);

        // The floating previews also receive the insets, so their drag and snap area stays clear
        // of the bars.
        callLayout.localPreview.setInsets(windowInsets);
        callLayout.remotePreview.setInsets(windowInsets);

        // The insets are returned unchanged rather than consumed.
        return windowInsets;
    }


    /**
     * The window flags are set before super.onCreate, so the window is configured before any
     * content is attached. If no service exists or the activity is finishing, it finishes at once,
     * and the early return skips all observer and listener registration.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keeps the screen on, shows the call over the lock screen and lets the window use the
        // full screen area.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // Translucent status and navigation bars exist from KitKat on, so this block is skipped on
        // older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            KeyboardUtils.applyWindowFlags(getWindow());
        }
        super.onCreate(savedInstanceState);

        // Stable fullscreen layout lets content draw under the system bars, which is why
        // onApplyInsets pushes the header and buttons inward.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        callLayout = new CallLayout(this);
        setContentView(callLayout);

        // Reads the user, recording flag and call state before any view is built, because
        // initViews and updateUi use the user and callState.
        if (!isFinishing() && VoIPService.getSharedInstance() != null) {
            user = VoIPService.getSharedInstance().getUser();
            recordingEnabled = VoIPService.getSharedInstance().isRecordingEnabled();
            callState = VoIPService.getSharedInstance().getCallState();
        } else {
            finish();
            return;
        }

        // These four events stay subscribed for the whole activity lifetime. Audio amplitude is
        // subscribed only between onResume and onPause.
        EventBus.getInstance().addObserver(this, EventBus.callStateEvent);
        EventBus.getInstance().addObserver(this, EventBus.closeCallScreen);
        EventBus.getInstance().addObserver(this, EventBus.invalidateCallScreen);
        EventBus.getInstance().addObserver(this, EventBus.localVideoEnabled);

        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        keyguardLocked = km.inKeyguardRestrictedInputMode();

        initViews();

        // Registered last, after callLayout exists, because every CallSession callback touches the
        // layout through updateUi.
        VoIPService.getSharedInstance().registerStateListener(this);
    }

    /**
     * Clears stopped and subscribes to amplitude updates. If onPause had moved local video to
     * state 1, it raises it back to 2. A missing service finishes the screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        stopped = false;
        EventBus.getInstance().addObserver(this, EventBus.audioAmplitudeUpdated);
        VoIPService service = VoIPService.getSharedInstance();
        if (service != null) {
            if (service.getVideoState(false) == 1) {
                service.setVideoState(false, 2);
            }
            updateUi();
        } else {
            finish();
        }
        // Re-read on each resume, since the lock state can change while the activity is in the
        // background.
        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        keyguardLocked = km.inKeyguardRestrictedInputMode();
    }

    /**
     * The three dismiss handlers below serve the non-cancelable failure dialogs in updateUi. Each
     * closes the dialog and the call screen.
     */
    private void onPrivacyDismissed(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    private void onBlockedDismissed(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    private void onNotSupportedDismissed(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    /**
     * Click handler of the video button: onCameraClick runs only after CAMERA is granted, and a
     * rationale string is shown as needed.
     */
    private void requestCameraPermission(View view) {
        RuntimePermissions.withActivity(this).setPermissions(Manifest.permission.CAMERA)
                .onGranted(this::onCameraClick)
                .setRationale(getString(R.string.video_call_permission_denial_desc))
                .request();
    }

    /**
     * Request code 1 is the screen capture consent launched by startScreenCapture. On RESULT_OK
     * the returned Intent is stored on VideoCapturerDevice before service.startScreenCapture(true)
     * is called. Any other result, or a missing service, does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                VoIPService service = VoIPService.getSharedInstance();
                if (service != null) {
                    VideoCapturerDevice.mediaProjectionPermissionResultData = data;
                    service.startScreenCapture(true);
                }
            }
        }
    }

    /**
     * Stops amplitude updates. When local video is on and the activity is not in
     * picture-in-picture, it moves local video to state 1, and onResume moves it back to 2.
     */
    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getInstance().removeObserver(this, EventBus.audioAmplitudeUpdated);

        // isInPictureInPictureMode is checked only on Oreo and newer, where this class enters
        // picture-in-picture. In picture-in-picture the video keeps running.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isInPictureInPictureMode()) || !localVideoOn) {
            return;
        }
        VoIPService service = VoIPService.getSharedInstance();
        if (service != null) {
            service.setVideoState(false, 1);
        }
    }

    /**
     * Undoes onCreate's registrations and releases the two texture views' renderers and the
     * preview renderer before super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        VoIPService service = VoIPService.getSharedInstance();
        if (service != null) {
            service.unregisterStateListener(this);
        }
        EventBus.getInstance().removeObserver(this, EventBus.callStateEvent);
        EventBus.getInstance().removeObserver(this, EventBus.closeCallScreen);
        EventBus.getInstance().removeObserver(this, EventBus.invalidateCallScreen);
        EventBus.getInstance().removeObserver(this, EventBus.localVideoEnabled);

        callLayout.remoteView.renderer.release();
        callLayout.localRenderer.renderer.release();
        callLayout.remoteRenderer.release();
        super.onDestroy();

    }

    private void refreshOverlay() {
    }

    /**
     * Positive button of the screen-sharing dialog. It starts the system capture consent screen
     * with request code 1, and onActivityResult handles the answer.
     */
    private void startScreenCapture(DialogInterface dialog, int which) {
        MediaProjectionManager mediaProjectionManager =
                (MediaProjectionManager) getSystemService(
                        Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(
                mediaProjectionManager.createScreenCaptureIntent(), 1);
    }

    /**
     * During state 15 either volume key stops ringing and consumes the key. Without a service, or
     * in any other state, the key gets default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) && callState == 15) {
            VoIPService service = VoIPService.getSharedInstance();
            if (service != null) {
                service.stopRinging();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * If picture-in-picture ends while the activity is stopped, the screen finishes, unless a
     * screencast is running. inPip is set before updateUi runs, because updateUi returns at once
     * while inPip is true.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);

        if (!isInPictureInPictureMode && stopped && VoIPService.getSharedInstance() != null
                && !VoIPService.getSharedInstance().isScreencast()) {
            finish();
            return;
        }
        inPip = isInPictureInPictureMode;

        // Entering picture-in-picture hides the header and buttons through hideUiRunnable, hides
        // the notification stack and forces the local renderer's progress to 1.
        if (inPip) {
            hideUiRunnable.run();
            callLayout.controlsView.setVisibility(View.INVISIBLE);
            callLayout.localRenderer.setProgress(1f, callLayout.localPreview.floating);
        } else {
            updateUiVisibility(true);
            previousCallState = callState;
            updateUi();
        }
    }

    /**
     * When local video is on, it remembers this and turns local video off (state 0) while the
     * activity is not visible. A screencast is left running.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
        if (localVideoOn) {
            stoppedWhileSharing = true;
            VoIPService service = VoIPService.getSharedInstance();
            if (service != null && !service.isScreencast()) {
                service.setVideoState(false, 0);
            }
        } else {
            stoppedWhileSharing = false;
        }
    }

    /**
     * Turns local video back on at state 1 after onStop had turned it off. onResume, which
     * follows, raises it to 2. Without a service the screen finishes instead.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (stoppedWhileSharing) {
            VoIPService service = VoIPService.getSharedInstance();
            if (service != null) {
                service.setVideoState(false, 1);
            } else {
                finish();
            }
        }
    }

    /**
     * Back is ignored in picture-in-picture. Otherwise the first back with an enlarged local
     * preview swaps the previews back. Later presses enter picture-in-picture at a 3:5 aspect
     * ratio when allowed, or close the screen.
     */
    @Override
    public void onBackPressed() {
        if (inPip) {
            return;
        }

        if (remoteVideoOn && localVideoOn && localPreviewLarge) {
            localPreviewLarge = false;
            callLayout.localPreview.setRelativePosition(callLayout.remotePreview);
            previousCallState = callState;
            updateUi();
        } else {
            // The same five conditions guard picture-in-picture entry in onUserLeaveHint and
            // onHangupClick.
            if (pipEligible && !incoming && isPipSupported() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && connected) {
                PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
                builder.setAspectRatio(new Rational(3, 5));
                enterPictureInPictureMode(builder.build());
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Remote video state 2 latches everConnected. The refresh is animated but not counted as a
     * state change.
     */
    @Override
    public void onMediaStateUpdated(int audioState, int videoState) {
        previousCallState = callState;
        if (videoState == 2 && !everConnected) {
            everConnected = true;
        }
        updateUi();
    }

    /**
     * Leaving the app with the home button enters picture-in-picture under the same conditions as
     * back. Any throwable from the attempt is swallowed, and the method falls through to
     * super.onUserLeaveHint.
     */
    @Override
    protected void onUserLeaveHint() {
        try {
            if (pipEligible && !incoming && isPipSupported() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && connected) {
                PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
                builder.setAspectRatio(new Rational(3, 5));
                enterPictureInPictureMode(builder.build());
                return;
            }
        } catch (Throwable e) {
        }
        super.onUserLeaveHint();
    }

    /**
     * Runs after RECORD_AUDIO is granted from the accept button. It slides the action bar in and
     * accepts the call, or finishes if the service is gone.
     */
    private void acceptCall() {
        if (VoIPService.getSharedInstance() != null) {
            callLayout.showActions(true);
            VoIPService.getSharedInstance().acceptIncomingCall();
        } else {
            finish();
        }
    }
    /**
     * Runs when RECORD_AUDIO is denied: it declines the call when a service exists and always
     * finishes.
     */
    private void rejectCall() {
        if (VoIPService.getSharedInstance() != null) {
            VoIPService.getSharedInstance().declineIncomingCall();
        }
        finish();
    }

    /**
     * Root view of the call screen. Child order sets drawing order: avatar background, full-screen
     * remote video, local preview, small remote preview, header, notifications and action bar on
     * top. It also turns taps on empty areas into a show/hide toggle of the controls.
     */
    private class CallLayout extends FrameLayout {
        private final VoIPBackground backgroundView;
        private final VoIPFloatingLayout localPreview;
        private final TextureViewRenderer remoteRenderer;
        private final CallHeaderView headerView;
        private final CallActionsView actionsView;
        private final VoIPTextureView localRenderer;
        private final CallNotificationsLayout controlsView;
        private final VoIPTextureView remoteView;
        private final VoIPFloatingLayout remotePreview;

        /**
         * downX, downY and downTime record the ACTION_DOWN point and time, so ACTION_UP can decide
         * whether the gesture was a tap.
         */
        private float downX;
        private float downY;
        private boolean tracking;
        private long downTime;
        private final int touchSlop;
        /**
         * Becomes true once, in showActions. It never goes back, and it switches the meaning of
         * both header buttons.
         */
        private boolean actionsShown;

        public CallLayout(Context context) {
            super(context);

            // Clipping is off, so children that are translated or scaled past their bounds still
            // draw. Examples are the action bar started below the screen and the scaled previews.
            setClipToPadding(false);
            setClipChildren(false);
            setBackgroundColor(0xff101d24);

            ViewConfiguration vc = ViewConfiguration.get(context);
            touchSlop = vc.getScaledTouchSlop();

            backgroundView = new VoIPBackground(context);
            // The full-screen remote video uses aspect-fit scaling, so the whole frame stays
            // visible.
            remoteView = new VoIPTextureView(context, false);
            remoteView.renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            remoteView.renderer.setEnableHardwareScaler(true);

            addView(backgroundView, LayoutParamsFactory.createFrameParams(-1, -1));
            addView(remoteView);

            // The local preview floats over the remote video, and its delegate (set in initViews)
            // mirrors its scale into localRenderer.
            localPreview = new VoIPFloatingLayout(context);
            localPreview.setFloatingPosition(1.0f, 1.0f);
            localRenderer = new VoIPTextureView(context, true);
            // Mirrored at first; updateUi later sets mirroring from the front-camera state on each
            // pass.
            localRenderer.renderer.setMirror(true);
            localPreview.addView(localRenderer);

            remotePreview = new VoIPFloatingLayout(context);
            // The small remote preview always floats. Its renderer receives remote frames only
            // while the local preview is enlarged (see setSinks in updateUi).
            remotePreview.alwaysFloating = true;
            remotePreview.setFloatingMode(true, false);
            remoteRenderer = new TextureViewRenderer(context);
            remoteRenderer.setEnableHardwareScaler(true);
            remoteRenderer.setIsCamera(false);
            remoteRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            View bgView = new View(context);
            bgView.setBackgroundColor(0xff1b1f23);
            remotePreview.addView(bgView, LayoutParamsFactory.createFrameParams(-1, -1));
            // The renderer has wrap-content height and is centered over a full-size fill view, so
            // letterboxed frames show that fill behind them.
            remotePreview.addView(remoteRenderer, LayoutParamsFactory.createFrameParamsWithGravity(-1, -2, Gravity.CENTER));

            addView(localPreview, LayoutParamsFactory.createFrameParams(-2, -2));
            addView(remotePreview);

            headerView = new CallHeaderView(context);
            int padding = Utils.dpToPxRounded(8);
            // The header starts at the bottom gravity. setOngoing later moves it to the top.
            addView(headerView, LayoutParamsFactory.createFrameParamsWithMargins(-1, -2, Gravity.BOTTOM ,
                     padding, padding, padding, padding));

            controlsView = new CallNotificationsLayout(context);
            controlsView.setGravity(Gravity.BOTTOM);
            controlsView.setOnViewsUpdated(this::onLayoutChanged);
            // Starts 96 dp up. updateUiVisibility later animates it to 12 dp up (controls hidden)
            // or 96 dp up (controls shown).
            controlsView.setTranslationY(-Utils.dpToPxRounded(96));
            addView(controlsView, LayoutParamsFactory.createFrameParamsWithMargins(-1, Utils.dpToPxRounded(200), Gravity.BOTTOM,
                    Utils.dpToPxRounded(16), 0, Utils.dpToPxRounded(16), 0));

            actionsView = new CallActionsView(context);
            addView(actionsView, LayoutParamsFactory.createFrameParamsWithMargins(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                    padding, padding, padding, Utils.dpToPxRounded(12)));

            // The action bar starts pushed below the screen by the navigation bar height plus 92
            // dp, and showActions animates it up to 0.
            actionsView.setTranslationY(KeyboardUtils.getNavigationBarHeight(context) + Utils.dpToPxRounded(92));
        }

        /**
         * Called when the notification stack changes, so the preview bottom offsets follow its new
         * height.
         */
        private void onLayoutChanged() {
            previousCallState = callState;
            updateUi();
        }

        public void showDetails() {
            headerView.showEncryptionInfo();
        }

        /**
         * One-shot: later calls return early. Animated mode slides the bar up after 200 ms over
         * 300 ms with an overshoot. The header is switched to its ongoing style in the same call.
         */
        public void showActions(boolean animated) {
            if (actionsShown) {
                return;
            }

            actionsShown = true;

            if (animated) {
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(actionsView, View.TRANSLATION_Y, actionsView.getTranslationY(), 0);
                objectAnimator.setStartDelay(200);
                objectAnimator.setDuration(300);
                objectAnimator.setInterpolator(new OvershootInterpolator());
                objectAnimator.start();
            } else {
                actionsView.setTranslationY(0);
            }
            headerView.setOngoing(animated);
        }

        /**
         * A tap is an ACTION_UP closer to the down point than touchSlop, compared squared to avoid
         * a square root. It must also end under 300 ms after the down and more than 300 ms after
         * the previous tap. Example: touchSlop 16 px and a move of (10, 10) gives 200 < 256, so it
         * counts.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    tracking = true;
                    downTime = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    tracking = false;
                    break;
                case MotionEvent.ACTION_UP: {
                    if (!tracking) {
                        break;
                    }
                    float moveX = event.getX() - downX;
                    float moveY = event.getY() - downY;
                    long time = System.currentTimeMillis();
                    if (moveX * moveX + moveY * moveY < touchSlop * touchSlop && time - downTime < 300 && time - lastTapTime > 300) {
                        lastTapTime = System.currentTimeMillis();
                        // Before the call is connected the controls cannot be hidden by tapping.
                        if (connected) {
                            updateUiVisibility(!uiVisible);
                            previousCallState = callState;
                            updateUi();
                        }
                    }
                    tracking = false;
                    break;
                }
            }
            // Returns true after ACTION_DOWN, so the rest of the gesture is delivered here. It
            // returns false after up or cancel.
            return tracking;
        }
    }

    /**
     * Four equal round buttons in a row on a translucent pill. It measures its own spacing and
     * lays children out by hand. An optional ProgressBar overlays the third button.
     */
    public static class CallActionsView extends ViewGroup {
        /**
         * Slots used by updateControls: 0 speaker or camera flip, 1 video, 2 microphone, 3 end
         * call.
         */
        public final ImageButton[] buttons = new ImageButton[4];
        private final int buttonSize;
        /**
         * spacing and horizontalPadding are set in onMeasure and read in onLayout, so layout
         * depends on a prior measure pass.
         */
        private int spacing ;
        private int horizontalPadding;
        private ProgressBar progressBar;
        /**
         * Set when children are added or replaced, so onLayout repositions them even if the bounds
         * did not change.
         */
        private boolean childrenChanged;

        public CallActionsView(Context context) {
            super(context);
            buttonSize = Utils.dpToPxRounded(48);
            spacing = 0;
            // The corner radius equals the button size, which gives the pill fully rounded ends at
            // this height.
            Drawable drawable = ThemeColors.createRoundRectDrawable(buttonSize, 0xff1f2a33);
            drawable.setAlpha(220);
            setBackground(drawable);

            // Initial icons and colors. updateControls overwrites slots 0 to 2 once a call leaves
            // state 15.
            for (int a = 0; a < buttons.length; a++) {
                int iconRes;
                Drawable bg;
                int color;
                if (a == 0) {
                    iconRes = R.drawable.ic_volume_off_black_24dp;
                    bg = ThemeColors.createCircleSelectorDrawable(buttonSize, 0x20ffffff, 0xffe57373);
                    color = 0xfffefefe;
                } else if (a == 1) {
                    iconRes = R.drawable.round_videocam_off_black_24dp;
                    bg = ThemeColors.createCircleSelectorDrawable(buttonSize, 0x20ffffff, 0xffe57373);
                    color = 0xfffefefe;
                } else if (a == 2) {
                    iconRes = R.drawable.round_mic_black_24;
                    bg = ThemeColors.createCircleSelectorDrawable(buttonSize, 0xffe57373, 0x20ffffff);
                    color = 0xfffefefe;
                } else {
                    iconRes = R.drawable.baseline_call_end_black_24dp;
                    bg = ThemeColors.createCircleSelectorDrawable(buttonSize, 0x40ffebee, ColorUtils.getResolvedColor(R.color.red_A100));
                    color = 0xffff0000;
                }
                buttons[a] = createButton(iconRes, bg, color);
                addView(buttons[a]);
            }
        }

        private ImageButton createButton(int icon, Drawable bg, int color) {
            ImageButton button = new ImageButton(getContext());
            button.setImageResource(icon);
            button.setColorFilter(color);
            button.setBackground(bg);
            return button;
        }

        /**
         * One button plus 32 dp, the two 16 dp side paddings.
         */
        public int getPreferredWidth() {
            return buttonSize + Utils.dpToPxRounded(32);
        }

        public void hideProgress() {
            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
        }

        /**
         * Clears all children and re-adds the buttons in slot order, so the new button sits in its
         * slot. This also removes the ProgressBar, so its reference is dropped and showProgress
         * will create a new one.
         */
        public void replaceButton(int slot, AppCompatImageButton button) {
            removeAllViews();
            progressBar = null;
            childrenChanged = true;
            buttons[slot] = button;
            for (ImageButton item : buttons) {
                addView(item);
            }
        }

        /**
         * Creates the ProgressBar lazily and only once, then makes it visible. The layout places
         * it over slot 2.
         */
        public void showProgress() {
            if (progressBar == null) {
                progressBar = new ProgressBar(getContext());
                childrenChanged = true;
                addView(progressBar);
            }
            progressBar.setVisibility(View.VISIBLE);
        }

        public int getActionSize() {
            return buttonSize;
        }

        /**
         * Skips work unless the bounds or children changed. Buttons go left to right from
         * horizontalPadding, which is also the top offset. Example with 16 dp padding, 48 dp
         * buttons and 24 dp spacing: left edges at 16, 88, 160 and 232 dp.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            if (!changed && !childrenChanged) {
                return;
            }
            childrenChanged = false;

            int startX = horizontalPadding;

            for (int i = 0, count = this.buttons.length; i < count; i++) {
                View child = this.buttons[i];
                child.layout(startX, horizontalPadding, startX + buttonSize, horizontalPadding + buttonSize);
                // The ProgressBar sits inside slot 2, inset by 8 dp on each side, so it is 16 dp
                // smaller than the button.
                if (i == 2 && progressBar != null) {
                    int progressX = startX + Utils.dpToPxRounded(8);
                    int progressY = horizontalPadding + Utils.dpToPxRounded(8);
                    progressBar.layout(progressX, progressY, progressX + buttonSize - Utils.dpToPxRounded(16), progressY + buttonSize - Utils.dpToPxRounded(16));
                }
                startX += buttonSize + spacing;
            }
        }

        /**
         * Sets spacing and padding from the width it is offered. The measured height is one button
         * plus padding above and below.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);

            for (View child : this.buttons) {
                child.measure(buttonSize, buttonSize);
            }

            if (progressBar != null) {
                progressBar.measure(buttonSize, buttonSize);
            }

            // Example: 4 buttons of 48 dp leave width − 192 dp free. The comfortable layout needs
            // 2 × 16 + 3 × 24 = 104 dp, so a width of 296 dp or more uses it.
            int freeSpace = width - buttonSize * buttons.length;
            int requiredSpace = Utils.dpToPxRounded(16) * 2 + Utils.dpToPxRounded(24) * (buttons.length - 1);

            // When space allows, spacing and padding are fixed at 24 dp and 16 dp, and the width
            // is exactly 192 + 104 = 296 dp, whatever was offered.
            if (requiredSpace <= freeSpace) {
                spacing = Utils.dpToPxRounded(24);
                horizontalPadding = Utils.dpToPxRounded(16);
                setMeasuredDimension(buttons.length * buttonSize + requiredSpace, buttonSize + horizontalPadding * 2);
            } else {
                // Otherwise the free space is split evenly into five gaps: the two sides and three
                // between buttons. Example: 260 dp offered leaves 68 dp, so each gap and the top
                // and bottom padding become about 13.6 dp (integer division on pixels).
                spacing = horizontalPadding = freeSpace / (buttons.length + 1);
                setMeasuredDimension(buttons.length * buttonSize + freeSpace, buttonSize + horizontalPadding * 2);
            }
        }
    }

    /**
     * Translucent rounded bar with two 56 dp round buttons and a centered column of title, timer
     * or status view, and a hidden encryption row. It starts with decline and accept styling;
     * setOngoing restyles the buttons and moves the bar to the top.
     */
    public static class CallHeaderView extends FrameLayout {
        public final ImageButton leftButton, rightButton;
        private TextView[] subtitleViews;
        /**
         * Set to true by the first setOngoing call, after which setOngoing does nothing and
         * setForGroup throws.
         */
        private boolean groupMode;
        /**
         * Set only through setForGroup. It makes the right button show the tune icon and skips the
         * screen-sharing tutorial.
         */
        private boolean ongoingMode;
        private final LinearLayout detailsLayout;
        private final TextView titleView;
        private final LinearLayout encryptedRow;
        private final MainContract timerView;

        public CallHeaderView(Context context) {
            super(context);

            groupMode = false;

            Drawable drawable = ThemeColors.createRoundRectDrawable(Utils.dpToPxRounded(24), 0xff1f2a33);
            drawable.setAlpha(220);
            setBackground(drawable);

            leftButton = new ImageButton(context);
            int dp = Utils.dpToPxRounded(56);
            // The left button is vertically centered with 12 dp outer margins; its red circle has
            // a darker pressed color.
            addView(leftButton, LayoutParamsFactory.createFrameParamsWithMargins(dp, dp, Gravity.START | Gravity.CENTER_VERTICAL, Utils.dpToPxRounded(12), Utils.dpToPxRounded(12), 0, Utils.dpToPxRounded(12)));
            leftButton.setImageResource(R.drawable.baseline_call_end_black_24dp);
            leftButton.setColorFilter(new PorterDuffColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN));
            leftButton.setBackground(ThemeColors.createCircleSelectorDrawable(dp, ThemeColors.declineColor, ThemeColors.declinePressedColor));


            // Mirror of the left button on the end side, styled green.
            rightButton = new ImageButton(context);
            addView(rightButton, LayoutParamsFactory.createFrameParamsWithMargins(dp, dp, Gravity.END | Gravity.CENTER_VERTICAL, 0, Utils.dpToPxRounded(12), Utils.dpToPxRounded(12), Utils.dpToPxRounded(12)));
            rightButton.setImageResource(R.drawable.round_call_white_24dp);
            rightButton.setColorFilter(new PorterDuffColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN));
            rightButton.setBackground(ThemeColors.createCircleSelectorDrawable(dp, ThemeColors.acceptColor, ColorUtils.getResolvedColor(R.color.light_green_800)));

            detailsLayout = new LinearLayout(context);
            // The 80 dp side margins equal a 56 dp button plus its margins with room to spare, so
            // the text column never overlaps the buttons.
            addView(detailsLayout, LayoutParamsFactory.createFrameParamsWithMargins(-1, -1, Gravity.CENTER_VERTICAL, Utils.dpToPxRounded(80), 0, Utils.dpToPxRounded(80), 0));
            detailsLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            detailsLayout.setOrientation(LinearLayout.VERTICAL);

            titleView = new TextView(context);
            detailsLayout.addView(titleView, LayoutParamsFactory.createLinearParams(-2, -2));
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            titleView.setTypeface(Fonts.getMedium());
            titleView.setTextColor(0xffffffff);
            titleView.setSingleLine();
            // Marquee scrolling runs only while the TextView is selected, hence setSelected(true).
            // A repeat limit of -1 scrolls without end.
            titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            titleView.setMarqueeRepeatLimit(-1);
            titleView.setSelected(true);
            titleView.setHorizontalFadingEdgeEnabled(true);

            // Shows status text or a running timer, and signal bars from onSignalBarsCountChanged.
            timerView = new MainContract(context);
            detailsLayout.addView(timerView, LayoutParamsFactory.createLinearParams(-2, -2));

            encryptedRow = new LinearLayout(context);
            detailsLayout.addView(encryptedRow, LayoutParamsFactory.createLinearParamsFull(-2, -2, Gravity.CENTER_HORIZONTAL, 0, Utils.dpToPxRounded(3), 0, 0));
            encryptedRow.setOrientation(LinearLayout.HORIZONTAL);
            encryptedRow.setGravity(Gravity.CENTER_VERTICAL);
            // Hidden until showEncryptionInfo is called on entry into states 3 or 5.
            encryptedRow.setVisibility(GONE);

            ImageView imageView = new ImageView(context);
            encryptedRow.addView(imageView, LayoutParamsFactory.createLinearParamsFull(Utils.dpToPxRounded(12), Utils.dpToPxRounded(12), Gravity.CENTER_VERTICAL, 0, 0, Utils.dpToPxRounded(3), 0));
            imageView.setImageResource(R.drawable.ic_lock_outline_black_24dp);
            imageView.setColorFilter(ColorUtils.getResolvedColor(R.color.confirmed_color));

            TextView textView = new TextView(context);
            encryptedRow.addView(textView, LayoutParamsFactory.createLinearParams(-2, -2));
            textView.setText(R.string.e_to_e_encrypted);
            textView.setTypeface(Fonts.getRegular());
            textView.setTextColor(ColorUtils.getResolvedColor( R.color.confirmed_color));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        }

        /**
         * One-time tutorial pointing at the right button, on Lollipop and newer only. The
         * preference is set before showing, so it appears at most once even if the tutorial is
         * dismissed early. The context is cast to BaseActivity.
         */
        private void showScreenShareShowcase() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !AppPreferences.getInstance().isScreencastShowcaseOk()) {
                AppPreferences.getInstance().setScreencastShowcaseOk();

                TapTargetView.showFor((BaseActivity) getContext(),
                        TapTarget.forView(this.rightButton,
                                getResources().getString(R.string.screen_sharing),
                                getResources().getString(R.string.screen_sharing_show_case_desc)
                        ).transparentTarget(true)
                        .outerCircleColor(R.color.colorAccent)
                        .outerCircleAlpha(.9f)
                        .targetCircleColor(R.color.white)
                        .titleTextColor(R.color.white)
                        .drawShadow(true).titleTypeface(Fonts.getBold()).descriptionTextSize(15)
                        .descriptionTextColor(R.color.white).descriptionTextAlpha(.9f)
                        .descriptionTypeface(Fonts.getRegular()), new TapTargetView.Listener() {
                    @Override
                    public void onTargetClick(TapTargetView view) {
                        super.onTargetClick(view);
                    }
                });
            }
        }

        /**
         * Ongoing-call button style: white icon on a transparent 56 dp circle with a grey pressed
         * state.
         */
        private void applyButtonStyle(ImageButton button, int iconRes) {
            button.setImageDrawable(ContextCompat.getDrawable(getContext(), iconRes));
            button.setColorFilter(ColorUtils.getResolvedColor(R.color.white));
            button.setBackground(ThemeColors.createCircleSelectorDrawable(Utils.dpToPxRounded(56), 0, ColorUtils.getResolvedColor(R.color.grey_400)));
        }

        /**
         * Starts a 300 ms delayed transition before making the row visible, so its appearance and
         * the shift of the column are animated.
         */
        public void showEncryptionInfo() {
            ViewTransition transition = new DefaultTransition();
            transition.setDuration(300);
            transition.setInterpolator(Interpolators.DEFAULT);
            Transitions.beginDelayed(this, transition);
            encryptedRow.setVisibility(VISIBLE);
        }

        /**
         * subtitleViews exists only after setForGroup, so calling this earlier throws a
         * NullPointerException. true shows the second subtitle, false the first.
         */
        public void selectSubtitle(boolean sub) {
            subtitleViews[sub ? 0 : 1].setVisibility(View.GONE);
            subtitleViews[sub ? 1 : 0].setVisibility(View.VISIBLE);
        }

        /**
         * Runs at most once because of groupMode. With ongoing true, each button shrinks to 20%
         * over 150 ms, swaps its icon, then grows back over 100 ms. With false, icons change at
         * once. The header then moves to the top.
         */
        public void setOngoing(boolean ongoing) {
            if (groupMode) {
                return;
            }

            groupMode = true;
            // In animated mode with ongoingMode set, the method returns here, after groupMode is
            // set and before the header is moved.
            if (ongoing) {
                if (ongoingMode) {
                    return;
                }
                // Scales around the button's center (pivot 0.5, 0.5 relative to itself) from full
                // size to 20%.
                ScaleAnimation out1 = new ScaleAnimation(1, 0.2f, 1, 0.2f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f , ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                out1.setDuration(150);
                out1.setInterpolator(new DecelerateInterpolator());

                out1.setAnimationListener(new AnimationListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The listener is cleared after its single run, so a restart of the same
                        // animation cannot trigger the swap again.
                        out1.setAnimationListener(null);
                        // On Lollipop and newer the right button becomes screen share; older
                        // releases get a message icon, matching onScreenShareClick's fallback of
                        // opening the chat.
                        applyButtonStyle(rightButton, Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.outline_screen_share_black_24 : R.drawable.ic_message_white_24dp );
                        ScaleAnimation in1 = new ScaleAnimation(0.2f, 1, 0.2f, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f , ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                        in1.setDuration(100);
                        in1.setInterpolator(new AccelerateInterpolator());

                        in1.setAnimationListener(new AnimationListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                in1.setAnimationListener(null);
                                showScreenShareShowcase();
                            }
                        });

                        rightButton.startAnimation(in1);
                    }
                });

                // Both buttons animate at the same time, each with its own shrink and grow pair.
                rightButton.startAnimation(out1);


                ScaleAnimation out2 = new ScaleAnimation(1, 0.2f, 1, 0.2f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f , ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                out2.setDuration(150);
                out2.setInterpolator(new DecelerateInterpolator());

                out2.setAnimationListener(new AnimationListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        out2.setAnimationListener(null);
                        applyButtonStyle(leftButton, R.drawable.ic_keyboard_arrow_down_white_36dp);
                        ScaleAnimation in2 = new ScaleAnimation(0.2f, 1, 0.2f, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f , ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                        in2.setDuration(100);
                        in2.setInterpolator(new AccelerateInterpolator());

                        leftButton.startAnimation(in2);
                    }
                });

                leftButton.startAnimation(out2);
            } else {
                // ongoingMode picks the tune icon; otherwise the icon follows the same release
                // split as the animated path.
                applyButtonStyle(rightButton, ongoingMode ? R.drawable.baseline_tune_black_24 : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.outline_screen_share_black_24 : R.drawable.ic_message_white_24dp));
                applyButtonStyle(leftButton, R.drawable.ic_keyboard_arrow_down_white_36dp);
                // The tutorial is shown only when ongoingMode is false, as in the animated path,
                // where it runs after the grow animation ends.
                if (!ongoingMode) {
                    showScreenShareShowcase();
                }
            }
            // The transition is started on the parent, so the gravity change below, from bottom to
            // top, animates over 300 ms.
            if (ongoing) {
                ViewTransition transition = new DefaultTransition();
                transition.setDuration(300);
                transition.setInterpolator(Interpolators.DEFAULT);
                Transitions.beginDelayed((ViewGroup) getParent(), transition);
            }
            LayoutParams params = (LayoutParams) getLayoutParams();
            params.gravity = Gravity.TOP;
            setLayoutParams(params);
        }

        /**
         * Must be called before setOngoing. It hides the timer and adds two 13 dp subtitle lines
         * with 8 dp top margins: the first in the secondary text color, the second in the dark
         * accent color.
         */
        public void setForGroup(boolean chat) {
            if (groupMode) {
                throw new AssertionError("Must be called before setting ongoing mode");
            }

            ongoingMode = chat;
            timerView.setVisibility(GONE);

            subtitleViews = new TextView[2];
            for (int a = 0; a < 2; a++) {
                subtitleViews[a] = new TextView(getContext());
                detailsLayout.addView(subtitleViews[a], LayoutParamsFactory.createLinearParamsFull(-2, -2, Gravity.CENTER_HORIZONTAL, 0, Utils.dpToPxRounded(8), 0, 0));
                subtitleViews[a].setTextColor(ColorUtils.getResolvedColor(a == 1 ? R.color.colorAccentDark : R.color.secondary_text));
                subtitleViews[a].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                subtitleViews[a].setTypeface(Fonts.getLight());
                subtitleViews[a].setText(a == 0 ? R.string.brivovia : R.string.connecting__);
            }
        }

        /**
         * Writes into the first subtitle line, so setForGroup must have been called.
         */
        public void setSubtitle(String subtitle) {
            subtitleViews[0].setText(subtitle);
        }

        public void setTitle(String title) {
            titleView.setText(title);
        }

        /** Shows or hides the title, status and subtitle rows. */
        public void setDetailsVisible(boolean visible) {
            detailsLayout.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    /**
     * Availability of video latches everConnected and refreshes without counting a state change.
     */
    @Override
    public void onVideoAvailabilityChanged(boolean available) {
        previousCallState = callState;
        if (available && !everConnected) {
            everConnected = true;
        }
        updateUi();
    }

    /**
     * Refreshes the layout so updateSpeakerButton can show the bluetooth styling.
     */
    @Override
    public void onBluetoothStateChanged(boolean bluetooth) {
        previousCallState = callState;
        updateUi();
    }

    @Override
    public void onMuteChanged(boolean muted) {

    }

    /**
     * Opens the service controls UI on request of the service.
     */
    @Override
    public void onRequestControls() {
        VoIPServiceControls.show(VoIPActivity.this);
    }

    /**
     * Only the buttons need restyling for an audio change, so the full updateUi pass is skipped.
     */
    @Override
    public void onAudioSettingsChanged() {
        updateControls(true);
    }

    @Override
    public void onCameraSwitched(boolean frontFacing) {
        previousCallState = callState;
        updateUi();
    }

    @Override
    public void onSignalBarsCountChanged(int signalBarCount) {
        // Signal strength goes straight to the timer view and needs no layout pass.
        if (callLayout != null) {
            callLayout.headerView.timerView.setSignalBarsCount(signalBarCount);
        }
    }

    /**
     * Duplicate state reports are ignored. On a real change the old value stays in
     * previousCallState, which lets updateUi detect entry into states 3 or 5.
     */
    @Override
    public void onStateChanged(int state) {
        AppLog.logMessage("ON state changed. ns " + state);
        if (callState != state) {
            previousCallState = callState;
            callState = state;
            updateUi();
        }
    }

    /**
     * The invalidate event only redraws; the close event finishes; amplitude drives the avatar
     * background.
     */
    @Override
    public void onEvent(int id, Object... args) {
        if (id == EventBus.invalidateCallScreen) {
            callLayout.invalidate();
        } else if (id == EventBus.closeCallScreen) {
            finish();
        } else if (id == EventBus.audioAmplitudeUpdated) {
            // The first argument must be a boxed Float; anything else throws a ClassCastException
            // at this cast.
            float amplitude = (Float) args[0];
            if (callLayout.backgroundView != null) {
                callLayout.backgroundView.updateAmplitude(amplitude);
            }
        } else if (id == EventBus.localVideoEnabled) {
            localVideoOn = true;
            previousCallState = callState;
            updateUi();
        }
    }

    /**
     * Initialises the three renderers on the shared EGL context from VideoCapturerDevice. The
     * first-frame callbacks matter because updateUi treats remote video as off until remoteView
     * has rendered a frame.
     */
    private void initRenderers() {
        callLayout.localRenderer.renderer.init(VideoCapturerDevice.getEglBase().getEglBaseContext(), new RendererCommon.RendererEvents() {

            @Override
            public void onFirstFrameRendered() {
                // The refresh is posted through Utils.post instead of calling updateUi inside the
                // renderer callback.
                Utils.post(this::refresh);
            }

            private void refresh() {
                updateUi();
            }

            @Override
            public void onFrameResolutionChanged(int width, int height, int rotation) {

            }
        });
        // The full-screen remote renderer uses the plain EGL config and a GlRectDrawer. Its first
        // frame triggers the refresh that finally shows remote video.
        callLayout.remoteView.renderer.init(VideoCapturerDevice.getEglBase().getEglBaseContext(), new RendererCommon.RendererEvents() {

            @Override
            public void onFirstFrameRendered() {
                Utils.post(this::refresh);
            }

            private void refresh() {
                updateUi();
            }

            @Override
            public void onFrameResolutionChanged(int width, int height, int rotation) {

            }
        }, EglBase.CONFIG_PLAIN, new GlRectDrawer());

        // The small remote preview renderer registers no events, so its first frame triggers no
        // refresh.
        callLayout.remoteRenderer.init(VideoCapturerDevice.getEglBase().getEglBaseContext(), null);
    }

    /**
     * Before the action bar is shown, the left button hangs up and closes. Afterwards it only
     * minimises: it enters picture-in-picture when allowed, or else finishes the activity without
     * hanging up. A second tap while finishing is ignored.
     */
    private void onHangupClick(View view) {
        if (isFinishing()) {
            return;
        }

        if (!callLayout.actionsShown) {
            if (VoIPService.getSharedInstance() != null) {
                VoIPService.getSharedInstance().hangUp();
            }
        } else {
            if (pipEligible && !incoming && isPipSupported() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && connected) {
                PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
                builder.setAspectRatio(new Rational(3, 5));
                enterPictureInPictureMode(builder.build());
                return;
            }
        }

        finish();
    }

    /**
     * Before the action bar is shown, the right button accepts: it needs RECORD_AUDIO, then calls
     * acceptCall, or rejectCall on denial. Afterwards, on Lollipop and newer, it stops an active
     * screencast or asks before starting one. Older releases open the chat with the user in
     * RootActivity.
     */
    private void onScreenShareClick(View view) {
        if (!callLayout.actionsShown) {
            RuntimePermissions.withActivity(this).setPermissions(Manifest.permission.RECORD_AUDIO)
                    .setRationale(getString(R.string.video_call_permission_denial_desc))
                    .onGranted(this::acceptCall)
                    .setOnDenied(this::rejectCall)
                    .request();

        } else {
            VoIPService service = VoIPService.getSharedInstance();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (service == null) {
                    return;
                }
                // A running screencast with local video on is stopped by toggleLocalVideo, which
                // also stops screen capture.
                if (service.isScreencast() && localVideoOn) {
                    toggleLocalVideo();
                } else {
                    DialogBuilder.create(this).setTitle(R.string.screen_sharing)
                            .setMessage(getString(R.string.share_screen_alert, user.getDisplayName()))
                            .setPositiveButton(R.string.share_my_screen, this::startScreenCapture)
                            .setNegativeButton(R.string.cancel, null).show();
                }
            } else {
                // The action string includes the user id, so intents for different users are not
                // treated as equal. CLEAR_TOP reuses an existing RootActivity.
                Intent intent = new Intent(this, RootActivity.class);
                intent.setAction("com.example.ondjoss.openchat" + user.id);
                intent.putExtra("user_id", user.id);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The call screen finishes before the chat opens, so back from the chat does not
                // return here.
                finish();
                startActivity(intent);
            }
        }
    }

    /**
     * Turning video on sets localVideoOn at once, forces speakerphone on and calls
     * setFrontCamera(false) before setting video state 2. Turning it off clears the last local
     * frame, sets state 0 and stops screen capture on Lollipop and newer.
     */
    private void toggleLocalVideo() {
        VoIPService service = VoIPService.getSharedInstance();
        if (service == null) {
            return;
        }

        if (!localVideoOn) {
            localVideoOn = true;
            if (!service.isSpeakerphoneOn()) {
                service.toggleSpeakerphone(this, false);
            }
            service.setFrontCamera(false);
            service.setVideoState(false, 2);
        } else {
            // Clears the last local frame so a stale image is not shown when the preview appears
            // again.
            callLayout.localRenderer.clearImage();
            service.setVideoState(false, 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                service.stopScreenCapture();
            }
        }

        previousCallState = callState;
        updateUi();
    }

    private void onOverlayChanged(boolean visible, boolean animated) {
    }

    /**
     * Inverts the mute state in the service, then refreshes. updateMicButton also updates the
     * local preview's muted badge.
     */
    private void onMicClick(View view) {
        VoIPService service = VoIPService.getSharedInstance();
        if (service == null) {
            return;
        }

        // Muting also cancels the pending auto-hide in updateUi, because the branch there cancels
        // when the microphone is muted.
        service.setMicMute(!service.isMicMute(), false, false);
        previousCallState = callState;
        updateUi();
    }

    private void onSpeakerClick(View view) {
        if (VoIPService.getSharedInstance() != null) {
            VoIPService.getSharedInstance().toggleSpeakerphone(this, false);
        }
    }

    /**
     * Runs after the camera permission. It refuses while a screencast is on and shows a dialog
     * whose neutral button stops sharing. For an audio-only call with no remote video it marks
     * video as requested once, then toggles local video.
     */
    private void onCameraClick() {
        VoIPService service = VoIPService.getSharedInstance();
        if (service == null) {
            return;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && service.isScreencast() && localVideoOn) {
            DialogBuilder.create(this).setMessage(R.string.you_cant_use_camera_during_ss).setPositiveButton("OK", null)
                    .setNeutralButton(R.string.stop_sharing, this::onStopShareConfirmed).show();
            return;
        }
        // The flag is set only when it is still false, so repeated clicks do not reset it.
        if (service.callInfo != null && !service.callInfo.video && !remoteVideoOn && !service.videoFlags.videoRequested) {
            service.videoFlags.videoRequested = true;
        }

        toggleLocalVideo();
    }

    private void onStopShareConfirmed(DialogInterface dialog, int which) {
        toggleLocalVideo();
    }

    /**
     * Needs the system picture-in-picture feature and, on Oreo and newer, an allowed app-op for
     * this uid and package. Older releases always return false.
     */
    private boolean isPipSupported() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
            return appOps.checkOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, android.os.Process.myUid(), getPackageName()) == AppOpsManager.MODE_ALLOWED;
        } else {
            return false;
        }
    }

    /**
     * Static because it only uses the service singleton; it is bound as
     * VoIPActivity::onFlipCameraClick.
     */
    private static void onFlipCameraClick(View view) {
        if (VoIPService.getSharedInstance() != null) {
            VoIPService.getSharedInstance().switchCamera();
        }
    }

    /**
     * Requires both videos and more than 500 ms since the last tap. The pending auto-hide is
     * cancelled, so the controls stay while the user interacts. remotePreview takes the local
     * preview's place before localPreviewLarge is set.
     */
    private void swapPreviewsForward(View view) {
        if (!localVideoOn || !remoteVideoOn || System.currentTimeMillis() - lastTapTime <= 500) {
            return;
        }
        Utils.cancelPosted(hideUiRunnable);
        hidePending = false;

        lastTapTime = System.currentTimeMillis();
        callLayout.remotePreview.setRelativePosition(callLayout.localPreview);
        localPreviewLarge = true;
        previousCallState = callState;
        updateUi();
    }

    /**
     * The reverse of swapPreviewsForward. It needs an enlarged local preview and the same 500 ms
     * guard, and it returns the local preview to the remote preview's position.
     */
    private void swapPreviewsBack(View view) {
        if (!localPreviewLarge || System.currentTimeMillis() - lastTapTime <= 500) {
            return;
        }

        Utils.cancelPosted(hideUiRunnable);
        hidePending = false;

        lastTapTime = System.currentTimeMillis();
        callLayout.localPreview.setRelativePosition(callLayout.remotePreview);
        localPreviewLarge = false;
        previousCallState = callState;
        updateUi();
    }

    /**
     * Posted 2 s after the busy state (17): it hangs up when a service exists and closes the
     * screen.
     */
    private void finishCall() {
        if (VoIPService.getSharedInstance() != null) {
            VoIPService.getSharedInstance().hangUp();
        }
        finish();
    }

    /**
     * Hiding slides the header up and the action bar down by 200 dp while fading them over 150 ms.
     * Both are disabled and any pending hide is dropped. Showing reverses this, except in
     * picture-in-picture, where a show request is ignored.
     */
    private void updateUiVisibility(boolean visible) {
        if (visible && inPip) {
            return;
        }

        if (!visible && uiVisible) {
            callLayout.headerView.animate().alpha(0).translationY(-Utils.dpToPxRounded(200)).setDuration(150).
                    setInterpolator(Interpolators.DEFAULT).start();
            callLayout.actionsView.animate().alpha(0).translationY(Utils.dpToPxRounded(200)).setDuration(150).
                    setInterpolator(Interpolators.DEFAULT).start();
            callLayout.actionsView.setEnabled(false);
            callLayout.headerView.setEnabled(false);
            Utils.cancelPosted(hideUiRunnable);
            hidePending = false;
        } else if (visible && !uiVisible) {
            callLayout.headerView.animate().alpha(1).translationY(0).setDuration(150).
                    setInterpolator(Interpolators.DEFAULT).start();
            callLayout.actionsView.animate().alpha(1).translationY(0).setDuration(150).
                    setInterpolator(Interpolators.DEFAULT).start();
            callLayout.actionsView.setEnabled(true);
            callLayout.headerView.setEnabled(true);
        }
        uiVisible = visible;
        // The notification stack sits 96 dp up (12 + 84) while the controls are shown and 12 dp up
        // when they are hidden. It is always animated, even when uiVisible did not change.
        callLayout.controlsView.animate().translationY(-Utils.dpToPxRounded(12) - (uiVisible ? Utils.dpToPxRounded(84) : 0)).setDuration(150).
                setInterpolator(Interpolators.DEFAULT).start();
        // The notification stack is hidden in picture-in-picture and shown otherwise.
        callLayout.controlsView.setVisibility(inPip ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Central refresh. It does nothing in picture-in-picture. Otherwise it re-reads video state
     * from the service, applies state-specific header text and exits, and toggles the background
     * and remote view. It then schedules auto-hide, updates buttons, routes video sinks and
     * notifications, and finally sets preview modes.
     */
    private void updateUi() {
        if (inPip) {
            return;
        }
        // incoming is recomputed on every pass; only state 15 sets it again.
        incoming = false;
        // Only the first pass after initViews, where previousCallState is -1, runs without
        // animation.
        boolean animated = previousCallState != -1;
        VoIPService service = VoIPService.getSharedInstance();
        if (service != null) {
            remoteVideoOn = service.getRemoteVideoState() == 2;
            // Local video counts as on in state 1 or 2, remote video only in state 2.
            localVideoOn = service.getVideoState(false) == 2 || service.getVideoState(false) == 1;

            if (localVideoOn && !everConnected) {
                everConnected = true;
            }
        }

        // The previews record their current layout before anything changes, so refreshLayout can
        // animate from it.
        if (animated) {
            callLayout.localPreview.saveState();
            callLayout.remotePreview.saveState();
        }

        boolean oldOverlay;
        boolean incomingLayout;
        boolean showTimer = false;
        boolean resetTimer = false;


        // Each state sets the header text, whether the incoming layout applies, and whether the
        // timer starts or shows reconnecting. States not listed take the default branch and change
        // only those flags.
        switch (callState) {
            case 15: {
                incoming = true;
                // For state 15, callInfo is read without a null check, unlike elsewhere in this
                // class.
                if (service != null && service.callInfo.video) {
                    callLayout.headerView.timerView.setText("OnDjoss \u2022 " + getString(R.string.incoming_video_call));
                    oldOverlay = true;
                } else {
                    callLayout.headerView.timerView.setText("OnDjoss \u2022 " + getString(R.string.incoming_call));
                    oldOverlay = false;
                }
                incomingLayout = true;

                break;
            }

            case 12:
                callLayout.headerView.timerView.setText(getString(R.string.connecting__));
                oldOverlay = false;
                incomingLayout = false;

                break;

            case 3:
            case 5: {
                // The encryption row appears only on entry into 3 or 5 from another state, not on
                // refreshes within them.
                if (previousCallState != 3 && previousCallState != 5) {
                    callLayout.showDetails();
                }
                // State 5 sets showTimer, which is later passed to setReconnecting(true). State 3
                // sets resetTimer, which starts the timer.
                if (callState == 5) {
                    showTimer = true;
                } else {
                    resetTimer = true;
                }
                oldOverlay = false;
                incomingLayout = false;

                break;
            }
            case 13:
            case 14: {
                callLayout.headerView.timerView.setText(getString(R.string.waiting___));
                oldOverlay = false;
                incomingLayout = false;
                break;
            }
            case 16: {
                callLayout.headerView.timerView.setText(getString(R.string.ringing__));
                oldOverlay = false;
                incomingLayout = false;
                break;
            }
            case 17: {
                callLayout.headerView.timerView.setText(getString(R.string.busy_line));
                // The busy state clears both video flags and closes the screen through finishCall
                // after 2 s.
                localVideoOn = remoteVideoOn = false;
                Utils.postWithDelay(this::finishCall, 2000);
                oldOverlay = false;
                incomingLayout = false;
                break;
            }
            case 4 : {
                callLayout.headerView.timerView.setText(getString(R.string.failed));
                VoIPService currentService = VoIPService.getSharedInstance();
                // The error code comes from the service, or the literal ERROR_UNKNOWN when the
                // service is gone. Each code either finishes (some after a snackbar) or shows a
                // non-cancelable dialog whose button finishes. ERROR_UNKNOWN and unmatched codes
                // finish after 1 s.
                String errorCode = currentService != null ? currentService.getLastError() : "ERROR_UNKNOWN";

                if (TextUtils.equals(errorCode, "ERROR_UNKNOWN")) {
                    Utils.postWithDelay(this::finish, 1000);
                } else if (TextUtils.equals(errorCode, "ERROR_INCOMPATIBLE")) {
                    showSnackbar("Incompatible");
                    finish();
                } else if (TextUtils.equals(errorCode, "ERROR_AUDIO_IO")) {
                    showSnackbar("Fail to initialize audio device");
                    finish();
                } else if (TextUtils.equals(errorCode, "ERROR_PEER_OUTDATED")) {
                    DialogBuilder.create(this).setTitle(R.string.unable_to_make_this_call).setMessage(user.getDisplayName() + " utilise une version obsolète de l'application")
                            .setPositiveButton("OK", this::onNotSupportedDismissed).setCancelable(false).show();
                } else if (TextUtils.equals(errorCode, "ERROR_PRIVACY")) {
                    DialogBuilder.create(this).setMessage(R.string.call_can_not_reach_desc)
                            .setPositiveButton(R.string.understood, this::onPrivacyDismissed).setCancelable(false).show();
                } else if (TextUtils.equals(errorCode, "ERROR_BLOCKED")) {
                    DialogBuilder.create(this).setTitle(R.string.unable_to_make_this_call)
                            .setMessage(R.string.user_blocked_call_desc)
                            .setPositiveButton(R.string.understood, this::onBlockedDismissed).setCancelable(false).show();
                } else if (TextUtils.equals(errorCode, "ERROR_LOCALIZED"))  {
                    finish();
                } else if (TextUtils.equals(errorCode, "ERROR_UNKNOWN")) {
                    showToast(getString(R.string.error_when_process));
                    finish();
                } else {
                    Utils.postWithDelay(this::finish, 1000);
                }

                oldOverlay = false;
                incomingLayout = false;

                break;
            }
            // State 11 closes the screen after 200 ms and skips control updates below.
            case 11: {
                Utils.postWithDelay(this::finish, 200);
                oldOverlay = false;
                incomingLayout = false;

                break;
            }
            default: {
                oldOverlay = false;
                incomingLayout = false;

                break;
            }
        }



        // Remote video fades the full-screen view in. remoteVideoOn is then cleared until
        // remoteView has rendered its first frame, so the avatar stays visible in the meantime.
        // The first-frame callback calls updateUi again.
        if (remoteVideoOn) {

            if (!inPip) {
                callLayout.backgroundView.setAlpha(1f);
            }
            ViewPropertyAnimator animator = callLayout.remoteView.animate();

            if (animated) {
                animator.alpha(1f).setDuration(250).start();
            } else {
                animator.cancel();
                callLayout.remoteView.setAlpha(1f);
            }

            if (!callLayout.remoteView.renderer.isFirstFrameRendered() && !inPip) {
                remoteVideoOn = false;
            }
        }

        // With no video on either side, the avatar background shows and the remote view fades out;
        // with any video it is hidden.
        if (!remoteVideoOn && !localVideoOn) {
            callLayout.backgroundView.setVisibility(View.VISIBLE);
            ViewPropertyAnimator animator = callLayout.remoteView.animate();

            if (animated) {
                animator.alpha(0).setDuration(250).start();
            } else {
                animator.cancel();
                callLayout.remoteView.setAlpha(0);
            }
        } else {
            callLayout.backgroundView.setVisibility(View.GONE);
        }

        // An enlarged local preview needs both videos, so the layout falls back when either side
        // stops.
        if (!localVideoOn || !remoteVideoOn) {
            localPreviewLarge = false;
        }
        onOverlayChanged(oldOverlay, animated);

        // True only while the local video fills the screen, which puts remote frames into the
        // small remote preview.
        boolean localPreviewShown = localVideoOn && localPreviewLarge;
        updateIncomingUi(incomingLayout, animated);
        // Uses remoteVideoOn after the first-frame check, so the call counts as connected only
        // once remote video is actually visible.
        connected = callState == 3 && (localVideoOn || remoteVideoOn);
        // When the call is not connected, the controls are forced back on screen, so they cannot
        // stay hidden.
        if (!connected && !uiVisible && !inPip) {
            updateUiVisibility(true);
        }

        // Schedules a single auto-hide 5 s after a connected pass with the controls shown, the
        // microphone live and no screencast. Example: connect, then mute after 3 s: the next pass
        // cancels the hide, so the controls stay until toggled by a tap.
        if (uiVisible && connected && !hidePending && service != null && !service.isMicMute() && !service.isScreencast()) {
            Utils.postWithDelay(hideUiRunnable, 5000);
            hidePending = true;
        } else if (service != null && (service.isMicMute() || service.isScreencast() && remoteVideoOn)) {
            // The pending hide is cancelled when the microphone is muted, or when a screencast
            // runs while remote video is on.
            Utils.cancelPosted(hideUiRunnable);
            hidePending = false;
        }
        // Once the action bar is shown and the call is not incoming, the left button is kept
        // visible.
        if (!incoming && callLayout.actionsShown) {
            callLayout.headerView.leftButton.setVisibility(View.VISIBLE);
        }

        // States 10 and 11 skip button restyling.
        if (callState !=  10 && callState != 11) {
            updateControls(animated);
        }

        // State 3 starts the timer on every pass.
        if (resetTimer) {
            callLayout.headerView.timerView.startTimer();
        }

        // setReconnecting is called every pass: with true in state 5 and with false otherwise.
        callLayout.headerView.timerView.setReconnecting(showTimer);
        // Picture-in-picture needs some video and a state other than 11 or 17.
        pipEligible = callState != 11 && callState != 17 && (localVideoOn || remoteVideoOn);
        if (service != null) {
            // Latches the service's localVideoUsed flag, which this code never clears.
            if (localVideoOn) {
                service.videoFlags.localVideoUsed = true;
            }
            // The renderer is told about screencasts, and mirroring follows the front camera, each
            // pass.
            callLayout.localRenderer.setIsScreenCast(service.isScreencast());
            callLayout.localRenderer.renderer.setMirror(service.isFrontFaceCamera());
            // The local sink is the camera preview renderer only for camera video, and null during
            // a screencast or with local video off. Remote frames go to the small preview renderer
            // when the local preview is enlarged, else to the full-screen remoteView.
            final TextureViewRenderer local = localVideoOn && !service.isScreencast() ? callLayout.localRenderer.renderer : null;
            service.setSinks(local, localPreviewShown  ? callLayout.remoteRenderer : callLayout.remoteView.renderer);

            // Notifications use string tags: muted, video, battery. A later pass removes an entry
            // by the same tag.
            if (service.getRemoteAudioState() == 0) {
                callLayout.controlsView.addNotification(R.drawable.ic_mic_off_white_24dp, getString(R.string._s_muted_the_sound, user.getShortName()), "muted", animated);
            } else {
                callLayout.controlsView.removeNotification("muted");
            }

            // The remote video notice is updated only with some video on, in states 3 or 5, and
            // after getCallDuration() exceeds 500. Outside those conditions it is neither added
            // nor removed.
            if ((localVideoOn || remoteVideoOn) && (callState == 3 || callState == 5) && service.getCallDuration() > 500) {
                if (service.getRemoteVideoState() == 0 || service.getRemoteVideoState() == 1) {
                    callLayout.controlsView.addNotification(R.drawable.baseline_videocam_off_black_24dp, getString(service.getRemoteVideoState() == 1 ? R.string._s_video_paused : R.string._s_video_inactive, user.getShortName()), "video", animated);
                } else {
                    callLayout.controlsView.removeNotification("video");
                }
            }

            // The low-battery notice follows the service's flag on every pass.
            if (service.isRemoteBatteryLow()) {
                callLayout.controlsView.addNotification(R.drawable.baseline_battery_alert_black_24, getString(R.string._s_battery_is_low, user.getShortName()), "battery", animated);
            } else {
                callLayout.controlsView.removeNotification("battery");
            }
        } else if (uiVisible) {
            // Without a service, a visible UI is hidden through hideUiRunnable, which acts only if
            // the call is still connected.
            hideUiRunnable.run();
        }


        // Both previews keep clear of the notification stack by its current height.
        int heightWithoutControls = callLayout.controlsView.getChildsHight();
        callLayout.remotePreview.setBottomOffset(heightWithoutControls, animated);
        callLayout.localPreview.setBottomOffset(heightWithoutControls, animated);

        callLayout.remotePreview.setUiVisible(uiVisible);
        callLayout.localPreview.setUiVisible(uiVisible);
        // Mode 2 floats the local preview small over remote video. Mode 1 shows it full size,
        // because remote video is off or the user enlarged it. Mode 0 hides it.
        if (localVideoOn) {
            if (remoteVideoOn && !localPreviewLarge) {
                updateCallViewsVisibility(2, animated);
            } else {
                updateCallViewsVisibility(1, animated);
            }
        } else {
            updateCallViewsVisibility(0, animated);
        }

        // The tag on remotePreview marks it as shown (1) or hidden (null). Showing makes it
        // visible and scales it from 0.5 to 1 and from transparent to opaque over 150 ms after a
        // 150 ms delay, but only if the tag was null.
        if (localPreviewShown && callLayout.remotePreview.getTag() == null) {
            callLayout.remotePreview.setIsActive(true);
            if (callLayout.remotePreview.getVisibility() != View.VISIBLE) {
                callLayout.remotePreview.setVisibility(View.VISIBLE);
                callLayout.remotePreview.setAlpha(0f);
                callLayout.remotePreview.setScaleX(0.5f);
                callLayout.remotePreview.setScaleY(0.5f);
            }

            // The previous animation's listener is cleared first, so a hide animation still
            // running cannot set the view to GONE after it is shown again.
            callLayout.remotePreview.animate().setListener(null).cancel();
            callLayout.remotePreview.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(150).
                    setInterpolator(Interpolators.DEFAULT).setStartDelay(150).start();
            callLayout.remotePreview.setTag(1);
        } else if (!localPreviewShown) {
            // Hiding runs on every pass without an enlarged local preview, not only on the change.
            callLayout.remotePreview.setIsActive(false);

            callLayout.remotePreview.animate().alpha(0).scaleY(0.5f).scaleX(0.5f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The view becomes GONE only if the tag is still null when the fade ends, so a
                    // show that began during the fade keeps it visible.
                    if (callLayout.remotePreview.getTag() == null) {
                        callLayout.remotePreview.setVisibility(View.GONE);
                    }
                }
            }).setDuration(150).
                    setInterpolator(Interpolators.DEFAULT).start();
            callLayout.remotePreview.setTag(null);
        }

        // Applies the final layout, animating from the state saved at the start when animated is
        // true.
        callLayout.localPreview.refreshLayout();
        callLayout.remotePreview.refreshLayout();
        refreshOverlay();
    }


    /**
     * Outside the incoming layout the action bar is shown once. If the incoming layout returns
     * after the bar was shown, the screen closes.
     */
    private void updateIncomingUi(boolean incoming, boolean animated) {
        if (!incoming) {
            if (!callLayout.actionsShown) {
                callLayout.showActions(animated);
            }
        } else {
            if (callLayout.actionsShown) {
                finish();
            }
        }
    }

    /**
     * The preview's tag stores the mode of the previous call. setUiVisible is skipped when that
     * mode was 2.
     */
    private void updateCallViewsVisibility(int mode, boolean animated) {
        if (callLayout.localPreview.getTag() == null || (int) callLayout.localPreview.getTag() != 2) {
            callLayout.localPreview.setUiVisible(uiVisible);
        }

        if (mode == 0) {
            callLayout.localPreview.setVisibility(View.GONE);
        } else {
            callLayout.localPreview.setVisibility(View.VISIBLE);
            // && binds tighter than ||, so the position resets to (1, 1) when there is no previous
            // mode, or when the previous mode was not 2 and relativePositionX is negative.
            if (callLayout.localPreview.getTag() == null || (int) callLayout.localPreview.getTag() != 2 && callLayout.localPreview.relativePositionX < 0) {
                callLayout.localPreview.setFloatingPosition(1f, 1f);
            }
            callLayout.localPreview.setFloatingMode(mode == 2, animated);
        }

        // The mode is saved for the next call's checks.
        callLayout.localPreview.setTag(mode);
    }

    /**
     * The button is enabled when any video is on, or when the service reports video available. An
     * enabled button shows the on style only for camera video, and a screencast shows the off
     * style. A disabled button is greyed and keeps whatever click listener it had.
     */
    private void updateVideoButton(ImageButton btn, VoIPService service, boolean animated) {
        boolean usb;
        if (!localVideoOn && !remoteVideoOn) {
            usb = service.isVideoAvailable();
        } else  {
            usb = true;
        }
        int icon;
        Drawable bg;
        if (usb) {
            btn.setEnabled(true);
            if (localVideoOn && !service.isScreencast()) {
                icon = R.drawable.round_videocam_black_24dp;
                bg = ThemeColors.createCircleSelectorDrawable(Utils.dpToPxRounded(48), 0xffe57373, 0x20ffffff);
            } else {
                icon = R.drawable.round_videocam_off_black_24dp;
                bg = ThemeColors.createCircleSelectorDrawable(Utils.dpToPxRounded(48), 0x20ffffff, 0xffe57373);
            }
            btn.setImageResource(icon);
            btn.setColorFilter(-65794);
            btn.setBackground(bg);
            // Each click goes through the camera permission request before onCameraClick.
            btn.setOnClickListener(this::requestCameraPermission);
            btn.setEnabled(true);
        } else {
            bg = ThemeColors.createCircleDrawable(Utils.dpToPxRounded(48), 0x20ffffff);
            btn.setEnabled(false);
            btn.setImageResource(R.drawable.round_videocam_off_black_24dp);
            btn.setColorFilter(0xffcccccc);
            btn.setBackground(bg);
        }

    }

    /**
     * Bluetooth takes priority and shows a blue style. Otherwise speakerphone shows the
     * highlighted style, and the plain style shows a headset icon when one is plugged in. Every
     * click toggles speakerphone.
     */
    private void updateSpeakerButton(ImageButton btn, VoIPService service, boolean animated) {
        boolean bluetoothAvailable = service.isBluetoothOn();
        btn.setEnabled(true);

        int iconRes = R.drawable.ic_volume_up_white_24dp;
        int color = -65794;
        Drawable background;
        if (bluetoothAvailable) {
            iconRes = R.drawable.round_bluetooth_black_24dp;
            color = 0xffffffff;
            background = ThemeColors.createCircleSelectorDrawable(Utils.dpToPxRounded(48), ColorUtils.getResolvedColor(R.color.blue_500), ColorUtils.getResolvedColor(R.color.blue_A200));
        } else if (service.isSpeakerphoneOn()) {
            background = ThemeColors.createCircleSelectorDrawable(Utils.dpToPxRounded(48), 0xffe57373, 0x20ffffff);
        } else {
            if (service.isHeadsetPlugged()) {
                iconRes = R.drawable.outline_headset_black_24;
            }
            background = ThemeColors.createCircleSelectorDrawable(Utils.dpToPxRounded(48), 0x20ffffff, 0xffe57373);
        }

        btn.setImageResource(iconRes);
        btn.setColorFilter(color);
        btn.setBackground(background);

        btn.setOnClickListener(this::onSpeakerClick);
    }

    /**
     * The highlighted style means the microphone is live. The muted badge on the local preview is
     * updated from the same flag.
     */
    private void updateMicButton(ImageButton btn, VoIPService service, boolean animated) {
        Drawable bg;
        int icon;
        if (service.isMicMute()) {
            icon = R.drawable.ic_mic_off_white_24dp;
            bg = ThemeColors.createCircleSelectorDrawable(Utils.dpToPxRounded(48), 0x20ffffff, 0xffe57373);
        } else {
            icon = R.drawable.round_mic_black_24;
            bg = ThemeColors.createCircleSelectorDrawable(Utils.dpToPxRounded(48), 0xffe57373, 0x20ffffff);
        }
        btn.setImageResource(icon);
        btn.setColorFilter(-65794);
        btn.setBackground(bg);

        callLayout.localPreview.setMuted(service.isMicMute(), animated);

        btn.setOnClickListener(this::onMicClick);
    }

    /**
     * Lollipop and newer only. It is highlighted while a screencast with local video is on;
     * otherwise it uses the transparent ongoing style from applyButtonStyle.
     */
    private void updateScreenShareButton(VoIPService service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int color;
            Drawable bg;
            if (service.isScreencast() && localVideoOn) {
                bg = ThemeColors.createCircleSelectorDrawable(Utils.dpToPxRounded(48), 0xffe57373, 0x20ffffff);
                color = -65794;
            } else {
                bg = ThemeColors.createCircleSelectorDrawable(Utils.dpToPxRounded(56), 0, ColorUtils.getResolvedColor(R.color.grey_400));
                color = 0xffffffff;
            }
            callLayout.headerView.rightButton.setImageResource(R.drawable.outline_screen_share_black_24);
            callLayout.headerView.rightButton.setColorFilter(color);
            callLayout.headerView.rightButton.setBackground(bg);
        }
    }

    /**
     * Does nothing without a service, and in state 15 the action buttons are left untouched. Slot
     * 0 becomes a speaker button during screencasts or audio-only calls, and a camera flip button
     * while camera video is on.
     */
    public void updateControls(boolean animated) {
        VoIPService service = VoIPService.getSharedInstance();
        if (service == null) {
            return;
        }
        if (callState != 15) {
            if (service.isScreencast() || (!localVideoOn && !remoteVideoOn)) {
                updateSpeakerButton(callLayout.actionsView.buttons[0], service, animated);
            } else {
                updateCameraButton(callLayout.actionsView.buttons[0], animated);
            }
            updateVideoButton(callLayout.actionsView.buttons[1], service, animated);
            updateMicButton(callLayout.actionsView.buttons[2], service, animated);
            updateScreenShareButton(service);
        }

        refreshOverlay();
    }


    /**
     * Always shows the flip icon. Without local video the button is disabled and greyed. With
     * local video it is enabled and flips the camera through the service.
     */
    private void updateCameraButton(ImageButton btn, boolean animated) {
        Drawable bg;
        int icon;
        icon = R.drawable.ic_camera_flip;
        int color;
        if (!localVideoOn) {
            bg = ThemeColors.createCircleDrawable(Utils.dpToPxRounded(48), 0x20ffffff);
            btn.setEnabled(false);
            color = 0xffcccccc;
        } else {
            bg = ThemeColors.createCircleSelectorDrawable(Utils.dpToPxRounded(48), 0x40ffebee, ColorUtils.getResolvedColor(R.color.red_A100));
            btn.setEnabled(true);
            // The listener is set only while enabled; a disabled button keeps whatever listener it
            // had.
            btn.setOnClickListener(VoIPActivity::onFlipCameraClick);
            color = 0xffe57373;
        }
        btn.setImageResource(icon);
        btn.setColorFilter(color);
        btn.setBackground(bg);
    }
}
