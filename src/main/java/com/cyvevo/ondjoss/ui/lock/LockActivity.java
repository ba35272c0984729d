/*
 * Lock screen that checks a PIN or pattern, or records a new one, depending on the request type.
 * start2 marks the app as locked and launches it with a request type and an optional follow-up
 * intent; onCreate reads these extras, creates LockPresenter, binds the layout views and calls
 * initViews. PinLockView and PatternLockView report input here, and it is passed to the presenter.
 * The presenter drives the screen back through the LockView methods, switching views, headers and
 * menu items, and then ends it with either onUnlocked or finishWithResult. Pause and resume are
 * also forwarded to the presenter.
 */
package com.cyvevo.ondjoss.ui.lock;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.data.DataManager;
import com.cyvevo.ondjoss.base.activity.BaseActivity;
import com.cyvevo.ondjoss.utils.DimenUtils;
import com.cyvevo.ondjoss.utils.WindowUtils;
import com.cyvevo.ondjoss.widget.PatternLockView;
import com.cyvevo.ondjoss.widget.PinLockView;

public class LockActivity extends BaseActivity implements LockView, PinLockView.PinListener,
        PatternLockView.PatternListener {
    private static final String KEY_EXTRA_REQUEST_TYPE = "lock_activity.extra_request_type";
    /**
     * Read from the incoming intent and written into the result intent; start2 never sets it, so
     * launches from there read -1.
     */
    private static final String KEY_EXTRA_LOCK_TYPE = "lock_activity.lock_type";
    /**
     * Intent launched after a successful unlock; it may be null.
     */
    private static final String KEY_EXTRA_NEXT_INTENT = "lock_activity.next_intent";

    /**
     * Padded by the system bar sizes, because the window is laid out underneath those bars.
     */
    private ViewGroup rootFrameLayout;
    private PinLockView pinLockView;
    private PatternLockView patternLockView;
    private TextView headerTextView, footerTextView;
    private Toolbar toolbar;
    private ImageView imageView;
    private LockPresenter presenter;

    /**
     * Created in initViews, so the visibility setters work only after that point.
     */
    private MenuItem pinCodeItem, patternItem;

    private boolean onPatternItemClick(MenuItem item) {
        presenter.onPatternMenuClick();
        return true;
    }

    private void onNavigationClick(View view) {
        onBackPressed();
    }

    /**
     * Second half of changeHeaderWithAnimation: the text is swapped while the header is fully
     * transparent, and then faded back in over 120ms.
     */
    private void animateHeader(int messageId) {
        headerTextView.setText(messageId);

        headerTextView.animate()
                .alpha(1.0f)
                .setDuration(120)
                .setInterpolator(new AccelerateInterpolator())
                .start();
    }

    /**
     * Marks the app as locked before launching. CLEAR_TOP with SINGLE_TOP reuses a LockActivity
     * already in the task and drops any activities above it. Only the request type and next intent
     * are passed, so the presenter receives -1 as the lock type.
     */
    public static void start2(Context context, Intent nextIntent, int type) {
        DataManager.getInstance().setAppLocked(true);
        Intent intent = new Intent(context, LockActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_EXTRA_REQUEST_TYPE, type);
        bundle.putParcelable(KEY_EXTRA_NEXT_INTENT, nextIntent);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Left and right padding are kept; only the top and bottom padding are replaced from the
     * insets.
     */
    private WindowInsetsCompat applyInsets(View v, WindowInsetsCompat insets) {
        rootFrameLayout.setPadding(rootFrameLayout.getPaddingLeft(), insets.e(), rootFrameLayout.getPaddingRight(), insets.b());
        return insets;
    }

    private boolean onPinItemClick(MenuItem item) {
        presenter.onPinMenuClick();
        return true;
    }


    @Override
    public void showToolbar() {
        toolbar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideIcon() {
        imageView.setVisibility(View.GONE);
    }

    /**
     * With no follow-up intent the screen just finishes; otherwise the next screen is started
     * before finishing, so the open transition can play.
     */
    @Override
    public void onUnlocked(Intent nextIntent) {
        if (nextIntent == null) {
            finish();
            return;
        }
        startActivity(nextIntent);
        finish();

        playOpenTransition();
    }

    protected void initViews() {
        // Cancelled is the default result, so leaving without success reports a cancel; only
        // finishWithResult replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Semi-transparent black bars, because the layout flags below draw the content under
            // them.
            getWindow().setStatusBarColor(0x99000000);
            getWindow().setNavigationBarColor(0xb2000000);
        }

        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );

        if (Build.VERSION.SDK_INT >= 21) {
            // On API 21 and up padding follows the live insets; older versions use fixed bar
            // heights from WindowUtils.
            ViewCompat.setOnApplyWindowInsetsListener(rootFrameLayout, (v, insets) -> applyInsets(v, insets));
        } else {
            rootFrameLayout.setPadding(rootFrameLayout.getPaddingLeft(), WindowUtils.getStatusBarHeight(this), rootFrameLayout.getPaddingRight(), WindowUtils.getNavigationBarHeight(this));
        }

        pinLockView.setDelegate(this);
        patternLockView.setDelegate(this);

        toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));

        pinCodeItem = toolbar.getMenu().add(R.string.pin_code);
        pinCodeItem.setIcon(R.drawable.ic_dialpad_white_24dp);
        pinCodeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // mutate keeps the white tint from changing other users of the same drawable.
        pinCodeItem.getIcon().mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        pinCodeItem.setOnMenuItemClickListener(item -> {
            return onPinItemClick(item);
        });


        // Set up like the PIN item; only the icon and click handler differ.
        patternItem = toolbar.getMenu().add(R.string.pin_code);
        patternItem.setIcon(R.drawable.ic_grid_on_white_24dp);
        patternItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        patternItem.getIcon().mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        patternItem.setOnMenuItemClickListener(item -> {
            return onPatternItemClick(item);
        });


        // Runs last, because the presenter calls back into views and menu items that must already
        // exist.
        presenter.init();
    }

    @Override
    public void shakeHeader() {
        // Shakes the header by 3dp, converted to pixels, to signal a wrong entry.
        WindowUtils.shake(headerTextView, DimenUtils.dpToPx(3.0f), 0);
    }

    @Override
    public void onPatternDetected(String password) {
        presenter.verifyPattern(password);
    }

    @Override
    public void resetPinView() {
        pinLockView.clear();
    }

    @Override
    public void setPinItemVisible(boolean isVisible) {
        pinCodeItem.setVisible(isVisible);
    }

    @Override
    public void changeHeaderWithAnimation(int messageId) {
        // Fades out over 150ms, and only then swaps the text and fades back in through
        // animateHeader.
        headerTextView.animate()
                .alpha(0.0f)
                .setDuration(150)
                .setInterpolator(new DecelerateInterpolator())
                .withEndAction(() -> animateHeader(messageId))
                .start();
    }

    @Override
    public void setTitleRes(int title) {
        toolbar.setTitle(title);
    }

    @Override
    public void onPinEntered(String password) {
        presenter.verifyPin(password);
    }

    @Override
    public void showFooter() {
        footerTextView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showPatternView() {
        pinLockView.setVisibility(View.GONE);
        patternLockView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // While the toolbar is hidden, back cannot dismiss this screen; it sends the whole task to
        // the background instead.
        if (toolbar.getVisibility() == View.GONE) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
            playCloseTransition();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock);

        // Both extras default to -1 when absent; presenter behaviour for -1 is defined in
        // LockPresenter.
        int requestType = getIntent().getIntExtra(KEY_EXTRA_REQUEST_TYPE, -1);
        int typeId = getIntent().getIntExtra(KEY_EXTRA_LOCK_TYPE, -1);
        Intent nextIntent = getIntent().getParcelableExtra(KEY_EXTRA_NEXT_INTENT);

        presenter = new LockPresenter(this, requestType, typeId, nextIntent);

        rootFrameLayout = (ViewGroup) findViewById(R.id.root_frame);
        pinLockView = (PinLockView) findViewById(R.id.pin_lock_view);
        patternLockView = (PatternLockView) findViewById(R.id.pattern_lock_view);
        headerTextView = (TextView) findViewById(R.id.header_tv);
        footerTextView = (TextView) findViewById(R.id.footer_tv);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        imageView = (ImageView) findViewById(R.id.image_view);


        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // isFinishing lets the presenter tell a final exit apart from a temporary pause.
        presenter.onPaused(isFinishing());
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.onResumed();
    }

    @Override
    public void setHeaderText(int textId) {
        headerTextView.setText(textId);
    }

    /**
     * Returns the lock type and the entered value, the latter under EXTRA_TEXT, to the activity
     * that started this one for a result.
     */
    @Override
    public void finishWithResult(int typeId, String pass) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_EXTRA_LOCK_TYPE, typeId);
        bundle.putString(Intent.EXTRA_TEXT, pass);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void setPatternItemVisible(boolean isVisible) {
        patternItem.setVisible(isVisible);
    }

    @Override
    public void showPinView() {
        pinLockView.setVisibility(View.VISIBLE);
        patternLockView.setVisibility(View.GONE);
    }

}
