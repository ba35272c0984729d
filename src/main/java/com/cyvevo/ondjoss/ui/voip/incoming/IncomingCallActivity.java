/*
 * Incoming call screen: it shows the caller, lets the user answer or reject, and hands off to
 * OnGoingCallActivity once answered. onCreate binds the views, creates a CallPresenter from the
 * call id in the launch intent, then prepares the window, locks both buttons and requests audio
 * focus. The presenter calls back through IncomingCallView: showCaller enables the buttons and
 * fills in the caller, showIncomingVideoCall and hideLocalVideo attach or detach the camera
 * preview, and openOngoingCall moves to the next screen. Lifecycle events are forwarded to the
 * presenter, and audio focus is given up when the screen finishes or is destroyed.
 */
package com.cyvevo.ondjoss.ui.voip.incoming;

import android.Manifest.permission;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.q.l.c;
import com.bumptech.glide.request.transition.Transition;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.video.VideoController;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.core.base.BaseActivity;
import com.cyvevo.ondjoss.data.db.model.Contact;
import com.cyvevo.ondjoss.permissions.PermissionHelper;
import com.cyvevo.ondjoss.permissions.PermissionHelper.PermissionRequest;
import com.cyvevo.ondjoss.ui.voip.ongoing.OnGoingCallActivity;
import com.cyvevo.ondjoss.utils.DimenUtils;
import com.cyvevo.ondjoss.utils.FastLog;
import com.cyvevo.ondjoss.utils.FontUtils;
import com.cyvevo.ondjoss.utils.ResourceUtils;
import com.cyvevo.ondjoss.utils.SystemServices;
import com.cyvevo.ondjoss.utils.TransformUtils;

public class IncomingCallActivity extends BaseActivity implements IncomingCallView {

	private static final String TAG = IncomingCallActivity.class.getSimpleName();
	/**
	 * Created in onCreate and driven by every button and lifecycle callback below.
	 */
	private CallPresenter<IncomingCallView> callPresenter;
	private ImageButton answerButton;
	private ImageButton rejectButton;
	private ImageView backgroundView;
	private ImageView avatarView;
	private TextView titleView;
	private TextView usernameView;
	private FrameLayout rootFrame;
	private FrameLayout overlayFrame;
	/**
	 * The listener ignores focus changes. The same instance is passed to requestAudioFocus and
	 * abandonAudioFocus, because the audio manager matches the release to the request by listener.
	 */
	private AudioManager.OnAudioFocusChangeListener audioFocusListener = focusChange -> {
	};

	private void onRejectClicked(View view) {
		callPresenter.rejectCall();
	}

	private void onAcceptCall() {
		callPresenter.answerCall();
	}

	/**
	 * Runs only after camera permission is granted (see hideLocalVideo).
	 */
	private void removeLocalVideo() {
		VideoController videoController = getCallService().getVideoController();
		View localView = videoController.getLocalView();
		rootFrame.removeView(localView);
	}

	private void onAnswerClicked(View view) {
		// The call is answered only once both microphone and phone-state permissions are granted.
		// If they are refused, onAcceptCall does not run and the screen stays up.
		PermissionRequest permissionRequest = PermissionHelper.with(this);
		permissionRequest.setRationale(getString(R.string.requires_call_permissions));
		permissionRequest.setPermissions(permission.RECORD_AUDIO, permission.READ_PHONE_STATE);
		permissionRequest.onGranted(() -> onAcceptCall());
		permissionRequest.request();
	}

	@Override
	public void openOngoingCall(Call call, Contact contact) {
		// The preview view is detached from this screen before leaving, since a View can have only
		// one parent.
		VideoController videoController = getCallService().getVideoController();
		View localView = videoController.getLocalView();
		rootFrame.removeView(localView);
		Intent intent = new Intent(this, OnGoingCallActivity.class);
		intent.putExtra("ongoing.extra.call_id", call.getCallId());
		intent.putExtra("ongoing.extra.contact", contact.userId.asString());
		intent.putExtra("ongoing.extra.from_incoming", true);
		// Video calls start the next screen with no animation. Audio calls use a shared-element
		// transition whose names must match the ones set on the target screen's views.
		if (call.getDetails().isVideoOffered()) {
			startActivity(intent);
			overridePendingTransition(0, 0);
		} else {
			Pair _pair = Pair.create(this.rejectButton, "reject_tn");
			Pair _pair1 = Pair.create(this.avatarView, "avatar_tn");
			Pair _pair2 = Pair.create(this.usernameView, "username_tn");
			Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(this, _pair, _pair1, _pair2).toBundle();
			startActivity(intent, bundle);
		}

		// This screen is finished in both paths, so it does not stay behind the ongoing call.
		finish();
	}

	protected void configureWindowForCall() {
		if (Build.VERSION.SDK_INT >= 21) {
			this.getWindow().setNavigationBarColor(-16777216);
		}
		PowerManager powerManager = SystemServices.getPowerManager();
		// The wake lock is acquired with a 1 ms timeout, so it lapses almost at once. The window
		// flags added next are what keep this screen showing.
		PowerManager.WakeLock mainLock = powerManager.newWakeLock(268435466, TAG);
		mainLock.acquire(1);
		this.getWindow().addFlags(4194304);
		this.getWindow().addFlags(524288);
		this.getWindow().addFlags(128);
		// From API 27 setTurnScreenOn is used, and older versions add a window flag in its place.
		if (Build.VERSION.SDK_INT >= 27) {
			this.setTurnScreenOn(true);
		} else {
			this.getWindow().addFlags(2097152);
		}

		AlphaAnimation animation = new AlphaAnimation(0.1F, 1.0F);
		// Short fade-in then fade-out within the first fifth of each cycle, invisible for the rest
		animation.setInterpolator(interpolation -> {
			// With input t, the curve is 5t for 5t ≤ 1, otherwise 4 − 5t, clamped to [0, 1]. For t
			// = 0.1 this gives 0.5; t = 0.3 gives 2.5 clamped to 1; t = 0.7 gives 0.5; t = 0.9
			// gives 0. The animation maps these to alpha 0.1 through 1.0.
			interpolation *= 5;
			return Math.max(0.0F, Math.min(1.0F, interpolation > 1 ? 4 - interpolation : interpolation));
		});
		animation.setDuration(1000L);
		animation.setRepeatCount(-1);
		animation.setRepeatMode(Animation.RESTART);
		// Both buttons stay disabled, with no click listeners, until the presenter calls
		// showCaller.
		answerButton.setEnabled(false);
		rejectButton.setEnabled(false);
		AudioManager audioManager = SystemServices.getAudioManager();
		audioManager.requestAudioFocus(this.audioFocusListener, 3, 2);
		this.titleView.setAnimation(animation);
		this.titleView.setTypeface(FontUtils.getLabelTypeface());
		((TextView) this.findViewById(R.id.reject_tv)).setTypeface(FontUtils.getLabelTypeface());
		((TextView) this.findViewById(R.id.accept_tv)).setTypeface(FontUtils.getLabelTypeface());
		this.usernameView.setTypeface(FontUtils.getTitleTypeface());
	}

	@Override
	public void showCaller(Contact contact) {
		// Click listeners are attached here, not in onCreate, so no tap reaches the presenter
		// before the caller has been shown.
		this.answerButton.setEnabled(true);
		this.rejectButton.setEnabled(true);
		this.answerButton.setOnClickListener(view ->
				onAnswerClicked(view));
		this.rejectButton.setOnClickListener(view ->
				onRejectClicked(view));
		this.usernameView.setText(contact.getDisplayName());
		String photo = contact.getAvatarUrl();
		if (photo != null) {
			try {
				RequestBuilder requestBuilder = Glide.with(this).asBitmap();
				requestBuilder.load(photo);
				((RequestBuilder) ((RequestBuilder) ((RequestBuilder) requestBuilder
						.diskCacheStrategy(DiskCacheStrategy.a_4))
						.d())
						.l())
						.into(new c<Bitmap>(DimenUtils.dpToPx(128.0F), DimenUtils.dpToPx(128.0F)) {
							// Runs on the UI thread through runOnUiThread in createBlurredCopy.
							private void setBackgroundBitmap(Bitmap bitmap) {
								backgroundView.setImageBitmap(bitmap);
							}

							private void createBlurredCopy(Bitmap bitmap) {
								// The blur runs on DimenUtils.backgroundQueue, away from the UI
								// thread, and only the finished bitmap is posted back.
								Bitmap blurredBitmap = Bitmap.createBitmap(bitmap);
								TransformUtils.blur(blurredBitmap, 20);
								runOnUiThread(() ->
										setBackgroundBitmap(blurredBitmap));
							}

							@Override
							public void k(Drawable placeholder) {
							}

							@Override
							public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
								// The avatar shows the sharp 128 dp bitmap at once, and the
								// blurred copy replaces the background later.
								avatarView.setImageBitmap(resource);
								DimenUtils.backgroundQueue.post(() ->
										createBlurredCopy(resource));
							}
						});
			} catch (Exception ex) {
				FastLog.error(ex);
			}
		} else {
			int color = contact.getColor();
			// Without a photo, the background is a top-to-bottom gradient from the contact colour
			// to a shade of it, computed with factor 0.3.
			int darkened = ResourceUtils.shade(color, 0.3);
			GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color, darkened});
			backgroundView.setImageDrawable(gradientDrawable);
		}
		// Runs on both paths once the views are filled in, without waiting for the image download.
		callPresenter.onCallerShown();
	}

	@Override
	public void showIncomingVideoCall() {
		titleView.setText(R.string.incoming_video_call);
		PermissionRequest permissionRequest = PermissionHelper.with(this);
		permissionRequest.setPermissions(permission.CAMERA);
		// The title changes at once, but the camera preview appears only after camera permission
		// is granted.
		permissionRequest.onGranted(this::showLocalVideo);
		permissionRequest.request();
	}

	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call_incoming);
		// The call id comes from the intent's standard EXTRA_TEXT key. It must be read before
		// configureWindowForCall runs, since later callbacks use the presenter.
		callPresenter = new CallPresenter(this, this.getIntent().getStringExtra("android.intent.extra.TEXT"));
		answerButton = findViewById(R.id.answer_ib);
		// mutate() keeps the green tint from spreading to other users of the same background
		// drawable.
		answerButton.getBackground().mutate().setColorFilter(ResourceUtils.getColor(R.color.green_A400), PorterDuff.Mode.SRC_IN);
		rejectButton = findViewById(R.id.reject_ib);
		backgroundView = findViewById(R.id.image_bg);
		avatarView = findViewById(R.id.avatar_iv);
		titleView = findViewById(R.id.title_tv);
		usernameView = findViewById(R.id.username_tv);
		rootFrame = findViewById(R.id.root_frame);
		overlayFrame = findViewById(R.id.overlay_frame);
		configureWindowForCall();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Focus is released only when the screen is really closing, not on a pause that comes from
		// a dialog or the lock screen.
		if (this.isFinishing()) {
			SystemServices.getAudioManager().abandonAudioFocus(audioFocusListener);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The screen can be finished while already paused, when onPause() does not run again.
		SystemServices.getAudioManager().abandonAudioFocus(audioFocusListener);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		super.onRequestPermissionsResult(requestCode, permissions, results);
		// PermissionHelper gets the results here. The onGranted callbacks registered in this class
		// are run from there.
		PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, results);
	}

	@Override
	protected void onStart() {
		super.onStart();
		callPresenter.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		callPresenter.onStop();
	}

	@Override
	protected void onCleanup() {
		super.onCleanup();
		callPresenter.onCleanup();
	}

	@Override
	public void hideLocalVideo() {
		PermissionRequest request = PermissionHelper.with(this);
		request.setPermissions(permission.CAMERA);
		request.onGranted(() ->
				removeLocalVideo());
		request.request();
	}

	/**
	 * Full-screen camera preview behind the controls: the blurred background is hidden and the
	 * overlay gets a tint so the text stays readable over the video.
	 */
	public void showLocalVideo() {
		VideoController videoController = getCallService().getVideoController();
		View localView = videoController.getLocalView();
		localView.setBackgroundColor(-16777216);
		FastLog.log(localView.toString());
		backgroundView.setVisibility(View.GONE);
		overlayFrame.setBackgroundColor(805306368);
		try {
			// Index 0 puts the preview under the other children of rootFrame. addView throws if
			// the view already has a parent; that is caught and logged, and the presenter is
			// notified only after a successful add.
			rootFrame.addView(localView, 0);
			callPresenter.onLocalVideoAttached();
		} catch (Exception ex) {
			FastLog.error(ex);
		}

	}
}
