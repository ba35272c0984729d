/*
 * Builds a lock screen in code and acts as the LockView that LockPresenter drives. onCreate passes
 * the request type, lock type and follow-up intent from the fragment arguments to a new presenter.
 * onCreateView stacks a hidden toolbar, a logo, an instruction line, hidden PIN and pattern
 * inputs, and a hidden fingerprint hint, separated by weighted spacers. onViewCreated wires the
 * input delegates and toolbar menu items and only then asks the presenter to choose the start
 * screen. Entered codes go to the presenter, which answers through returnResult for a newly set
 * code or onUnlocked after a successful check.
 */
package app.lock;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.widget.InsetsAwareLinearLayout;
import com.cyvevo.ondjoss.widget.PatternLockView;
import com.cyvevo.ondjoss.widget.PinView;

import app.base.BackHandler;
import app.base.Navigator;
import app.base2.ToolbarFragment;

import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;

import java.util.Optional;

public class LockActivity extends ToolbarFragment implements
	LockView, BackHandler,
	PinView.PinListener,
	PatternLockView.PatternListener
{
	/**
	 * Created in onCreate. Every input callback and menu click is forwarded to it.
	 */
	private LockPresenter presenter;
	/**
	 * Both menu items stay null until onViewCreated, so the presenter must not toggle them
	 * earlier.
	 */
	private MenuItem patternMenuItem;
	private MenuItem pinMenuItem;
	private ImageView logoView;
	private Toolbar toolbar;
	private PatternLockView patternView;
	private LinearLayout contentLayout;
	private TextView fingerprintHintView;
	private TextView instructionView;
	private PinView pinView;
	
	/**
	 * Set only when the host context implements LockListener. Otherwise it stays null and
	 * onUnlocked takes one of its other paths.
	 */
	private LockListener listener;
	
	/**
	 * Run with a delay by onUnlocked after the next activity has been started.
	 */
	private void finishLock() {
		Navigator.finish(this);
	}
	
	/**
	 * Returning true consumes the click. The presenter switches the lock type and rebuilds the
	 * input area.
	 */
	private boolean onPinMenuClick(MenuItem menuItem) {
		this.presenter.switchToPin();
		return true;
	}
	
	private boolean onPatternMenuClick(MenuItem menuItem) {
		this.presenter.switchToPattern();
		return true;
	}
	
	/**
	 * The second half of setTitleAnimated. The text is swapped while the view is fully
	 * transparent, then faded back in over 120 ms.
	 */
	private void animateTitleChange(int stringResId) {
		this.instructionView.setText(stringResId);
		this.instructionView.animate().alpha(1.0F).setDuration(120L).setInterpolator(
			new AccelerateInterpolator()).start();
	}
	
	@Override
	public void showFingerprintHint() {
		this.fingerprintHintView.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected int getNavIconColor() {
		return 0xFFFFFFFF;
	}
	
	public boolean isSwipeBackEnabled() {
		return false;
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof LockActivity.LockListener) {
			this.listener = (LockListener) context;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra becomes -1. In mode 1, a lock type of -1 makes the presenter call
		// refresh instead of showing an input.
		int mode = this.getArguments().getInt("lock_activity.extra_request_type", -1);
		int lockType = this.getArguments().getInt("lock_activity.lock_type", -1);
		Intent nextIntent = this.getArguments().getParcelable("lock_activity.next_intent");
		this.presenter = new LockPresenter(this, mode, lockType, nextIntent);
	}
	
	@Override
	public void returnResult(int lockType, String code) {
		Bundle data = new Bundle();
		data.putInt("lock_activity.lock_type", lockType);
		data.putString("android.intent.extra.TEXT", code);
		this.dispatchResult(true, data);
		Navigator.finish(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Falls back to the host activity when getContext() returns null.
		Context ctx = (Context) Optional.ofNullable(getContext()).orElse(this.getHostActivity());
		this.contentLayout = new InsetsAwareLinearLayout(ctx);
		this.contentLayout.setBackgroundColor(ThemeColors.getColor(ThemeColors.KEY_LOCK_BACKGROUND));
		this.contentLayout.setOrientation(LinearLayout.VERTICAL);
		// The dark overlay makes the toolbar's title and icons render light.
		this.toolbar = new Toolbar(new ContextThemeWrapper(ctx,  R.style.ThemeOverlay_AppCompat_Dark));
		this.contentLayout.addView(this.toolbar, LayoutParamsFactory.createLinearParams(
			LayoutParams.MATCH_PARENT, KeyboardUtils.getToolbarHeight(ctx)));
		// The toolbar starts hidden and only showToolbar reveals it. Its visibility also decides
		// what onBackPressed does.
		this.toolbar.setVisibility(View.GONE);
		this.toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
		this.toolbar.setId(R.id.toolbar);
		// Spacer weights 1, 0.2, 1 and 0.2 share the leftover height, 2.4 in total. The two large
		// spacers each get about 42 percent of the free space and the two small ones about 8
		// percent.
		final View spacer1 = new View(ctx);
		this.contentLayout.addView(spacer1, LayoutParamsFactory.createLinearParamsWithWeight(0, 0,
			1.0F));
		this.logoView = new ImageView(ctx);
		this.contentLayout.addView(this.logoView, LayoutParamsFactory.createLinearParamsWithGravity(
			Utils.dpToPxRounded(64.0F), Utils.dpToPxRounded(64.0F), Gravity.CENTER_HORIZONTAL));
		this.logoView.setImageResource(R.drawable.splash_logo);
		final View spacer2 = new View(ctx);
		this.contentLayout.addView(spacer2, LayoutParamsFactory.createLinearParamsWithWeight(0, 0,
			0.2F));
		this.instructionView = new TextView(ctx, null, 0, R.style.TextAppearance_AppCompat_Subhead);
		this.contentLayout.addView(this.instructionView, LayoutParamsFactory.createLinearParamsFull(
			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL,
			0, Utils.dpToPxRounded(16.0F), 0, 0));
		this.instructionView.setText(R.string.enter_your_access_code);
		this.instructionView.setTextColor(0xFFFFFFFF);
		final View spacer3 = new View(ctx);
		this.contentLayout.addView(spacer3, LayoutParamsFactory.createLinearParamsWithWeight(0, 0,
			1.0F));
		this.patternView = new PatternLockView(ctx);
		this.contentLayout.addView(this.patternView, LayoutParamsFactory.createLinearParamsWithGravity(
			LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
		// Both inputs start hidden. The presenter reveals exactly one of them through showPinInput
		// or showPatternInput.
		this.patternView.setVisibility(View.GONE);
		this.pinView = new PinView(ctx);
		this.contentLayout.addView(this.pinView, LayoutParamsFactory.createLinearParamsWithGravity(
			LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
		this.pinView.setVisibility(View.GONE);
		final View spacer4 = new View(ctx);
		this.contentLayout.addView(spacer4, LayoutParamsFactory.createLinearParamsWithWeight(0, 0,
			0.2F));
		this.fingerprintHintView = new TextView(ctx, null,
			R.style.TextAppearance_MaterialComponents_Caption);
		this.contentLayout.addView(this.fingerprintHintView, LayoutParamsFactory.createLinearParamsFull(
			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL,
			0, 0, 0, Utils.dpToPxRounded(8.0F)));
		this.fingerprintHintView.setCompoundDrawablesWithIntrinsicBounds(
			R.drawable.ic_fingerprint_white_18dp, 0, 0, 0);
		this.fingerprintHintView.setCompoundDrawablePadding(Utils.dpToPxRounded(4.0F));
		this.fingerprintHintView.setTextColor(0xFFFFFFFF);
		// Stays hidden until the presenter starts fingerprint authentication in onResume.
		this.fingerprintHintView.setVisibility(View.GONE);
		return this.contentLayout;
	}
	
	@Override
	public void setInstructionText(int stringResId) {
		this.instructionView.setText(stringResId);
	}
	
	@Override
	public void setPinMenuVisible(boolean show) {
		this.pinMenuItem.setVisible(show);
	}
	
	@Override
	public void onUnlocked(Intent nextIntent) {
		// With a listener and no next intent, the listener is told that the lock closed. With no
		// intent and no listener, the screen refreshes. With an intent, its target activity is
		// started.
		if (this.listener != null && nextIntent == null) {
			this.listener.onLockClosed(this);
		} else if (nextIntent == null) {
			this.refresh();
		} else {
			try {
				// The target class is resolved by name from the intent's component and started
				// with the intent's extras. If the class is not found, the screen finishes without
				// navigating.
				String className = nextIntent.getComponent().getClassName();
				Class<?> classObj = Class.forName(className);
				Navigator.startActivity(this.getHostActivity(), classObj, nextIntent.getExtras());
				// Finishing is posted 500 ms after the start request rather than done at once.
				Utils.postWithDelay(this::finishLock, 500L);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				Navigator.finish(this);
			}
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// 0x99 alpha is 153/255, about 60 percent black for the status bar. 0xB2 is 178/255, about
		// 70 percent for the navigation bar.
		this.applyStatusBarColor(0x99000000);
		this.applyNavigationBarColor(0xB2000000);
		this.pinView.setDelegate(this);
		this.patternView.setDelegate(this);
		this.titleView.setTextColor(0xFFFFFFFF);
		// The items are added straight to the toolbar's own menu rather than through the options
		// menu.
		this.pinMenuItem = this.toolbar.getMenu().add(R.string.pin_code);
		this.pinMenuItem.setIcon(R.drawable.outline_pin_black_24dp);
		this.pinMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// Calling mutate before tinting keeps the white filter from changing the shared drawable
		// state used by other views.
		this.pinMenuItem.getIcon().mutate().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
		this.pinMenuItem.setOnMenuItemClickListener(this::onPinMenuClick);
		this.patternMenuItem = this.toolbar.getMenu().add(R.string.pattern);
		this.patternMenuItem.setIcon(R.drawable.outline_pattern_black_24dp);
		this.patternMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		this.patternMenuItem.getIcon().mutate().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
		this.patternMenuItem.setOnMenuItemClickListener(this::onPatternMenuClick);
		// This must come last, because the presenter immediately calls the menu and input methods
		// set up above.
		this.presenter.decideStartScreen();
	}
	
	@Override
	public void showPatternInput() {
		this.pinView.setVisibility(View.GONE);
		this.patternView.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void shakeTitle() {
		// Shakes the instruction text by 3 dp so the user sees the error.
		KeyboardUtils.shakeView(this.instructionView, Utils.dpToPxRounded(3.0F), 0);
	}
	
	@Override
	public boolean isStatusBarLight() {
		return false;
	}
	
	@Override
	public void showToolbar() {
		this.toolbar.setVisibility(View.VISIBLE);
	}
	
	@Override
	public boolean onBackPressed() {
		// without a toolbar the lock screen cannot be left, only sent to the background
		if (this.toolbar.getVisibility() == View.GONE) {
			// moveTaskToBack(true) puts the whole task in the background. Returning true marks the
			// back press as handled.
			this.getHostActivity().moveTaskToBack(true);
			return true;
		} else {
			// False lets normal back navigation proceed when the toolbar is visible.
			return false;
		}
	}
	
	@Override
	public void setPatternMenuVisible(boolean show) {
		this.patternMenuItem.setVisible(show);
	}
	
	@Override
	public void hideLogo() {
		this.logoView.setVisibility(View.GONE);
	}
	
	@Override
	public void clearInput() {
		this.pinView.clear();
	}
	
	@Override
	public void setTitleAnimated(int stringResId) {
		// Fades out over 150 ms, then animateTitleChange swaps the text and fades it back in over
		// 120 ms, about 270 ms in all.
		this.instructionView.animate().alpha(0.0F).setDuration(150L).setInterpolator(
			new DecelerateInterpolator()).withEndAction(
			() -> {
				this.animateTitleChange(stringResId);
			}).start();
	}
	
	@Override
	public void setToolbarTitle(int stringResId) {
		this.toolbar.setTitle(stringResId);
	}
	
	@Override
	public void onPinEntered(String pin) {
		// The presenter decides by mode whether this is a setup entry or an unlock check.
		this.presenter.onPinSetup(pin);
	}
	
	@Override
	public void onPatternComplete(String pattern) {
		this.presenter.onPatternSetup(pattern);
	}
	
	@Override
	public void showPinInput() {
		this.pinView.setVisibility(View.VISIBLE);
		this.patternView.setVisibility(View.GONE);
	}
	
	/**
	 * Implemented by a host context that wants to be told when unlocking finishes without a
	 * follow-up intent.
	 */
	public interface LockListener {
		void onLockClosed(LockActivity activity);
	}
}
