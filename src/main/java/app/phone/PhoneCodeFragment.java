/*
 * Drives the confirmation-code step of phone sign-in: a fragment that builds its own view tree,
 * reduces typed input to digits and runs a resend countdown, reporting each event to its parent
 * fragment through CodeFragmentListener. The phone number, the registered flag and the remaining
 * countdown time come from the arguments Bundle on first creation and from the saved-state Bundle
 * afterwards, so a recreated fragment resumes the countdown where it stopped. The parent drives
 * the screen back through setInputsEnabled, showInvalidCode, setResendVisible and the countdown
 * methods, which do nothing unless both the layout and the listener are set. CodeEntryLayout
 * measures and places its children by hand in a centred column that moves up when the header image
 * is hidden.
 */
package app.phone;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.TextWatcherAdapter;

import app.base.BaseFragment;
import app.util.ColorUtils;
import app.util.Fonts;
import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.Utils;

public class PhoneCodeFragment extends BaseFragment {
    public static final String TAG = PhoneCodeFragment.class.getName();
    private static final String EXTRA_PHONE = "extra_phone";
    private static final String EXTRA_REGISTERED = "extra_registered";
    private static final String EXTRA_TIMER_MAX = "timer_max";
    private boolean isRegistered;
    private String phoneNumber;
    private CountDownTimer countdownTimer;
    private CodeEntryLayout layout;
    /**
     * Countdown time left in milliseconds. It starts as the timeout passed to newInstance, is
     * overwritten on every tick and is saved under EXTRA_TIMER_MAX, so after a recreation that key
     * holds the leftover time rather than the first maximum. A value of 0 makes startCountdown do
     * nothing.
     */
    private int remainingMillis;
    /**
     * Set in onCreate and cleared in onDetach; the public update methods and the timer callbacks
     * check it to tell whether the fragment is still attached.
     */
    private CodeFragmentListener listener;

    /**
     * Packs the three values into the arguments Bundle, which onCreate reads on first creation;
     * timeout is in milliseconds because it is later handed straight to CountDownTimer as the
     * countdown length.
     */
    public static PhoneCodeFragment newInstance(String phoneNumber, boolean isRegistered, int timeout) {
        Bundle args = new Bundle();
        args.putString(EXTRA_PHONE, phoneNumber);
        args.putBoolean(EXTRA_REGISTERED, isRegistered);
        args.putInt(EXTRA_TIMER_MAX, timeout);
        PhoneCodeFragment fragment = new PhoneCodeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        Bundle source;
        // With no saved state this is a fresh start, so values come from the arguments; after
        // recreation the saved Bundle wins and carries the leftover countdown instead of the
        // initial timeout.
        if (savedState == null) {
            this.phoneNumber = this.getArguments().getString(EXTRA_PHONE);
            this.isRegistered = this.getArguments().getBoolean(EXTRA_REGISTERED);
            source = this.getArguments();
        } else {
            this.phoneNumber = savedState.getString(EXTRA_PHONE);
            this.isRegistered = savedState.getBoolean(EXTRA_REGISTERED);
            source = savedState;
        }

        this.remainingMillis = source.getInt(EXTRA_TIMER_MAX);
        Fragment parent = this.getParentFragment();
        // The fragment returned by getParentFragment() must implement CodeFragmentListener. Any other value,
        // including null, throws immediately.
        if (parent instanceof CodeFragmentListener) {
            this.listener = (CodeFragmentListener)parent;
        } else {
            throw new IllegalStateException();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        this.layout = new CodeEntryLayout(container.getContext());
        this.layout.getSubtitleView().setText(this.getResources().getString(R.string.code_header_text, new Object[]{this.phoneNumber}));
        // A single-element array lets the lambda below update the last seen keyboard height; the
        // initial -1 makes sure the first layout pass always applies a visibility.
        final int[] lastKeyboardHeight = new int[]{-1};
        // Hide the header image while the soft keyboard covers more than 15% of the screen.
        final ViewTreeObserver.OnGlobalLayoutListener layoutListener = () -> {
            Rect visibleFrame = new Rect();
            this.layout.getWindowVisibleDisplayFrame(visibleFrame);
            int rootHeight = this.layout.getRootView().getHeight();
            // Everything below the visible frame counts as keyboard. Example: a root of 2000 px
            // with a visible bottom of 1400 px gives 600 px, which exceeds 0.15 × 2000 = 300, so
            // the header is hidden. CodeEntryLayout then skips measuring it and changes the
            // spacing.
            int keyboardHeight = rootHeight - visibleFrame.bottom;
            // Global layout fires on every layout pass, including the one caused by toggling the
            // header, so visibility is only changed when the height actually differs.
            if (lastKeyboardHeight[0] != keyboardHeight) {
                lastKeyboardHeight[0] = keyboardHeight;
                this.layout.getHeaderImage().setVisibility(keyboardHeight > (double)rootHeight * 0.15D ? 8:0);
            }

        };
        // The layout listener is added when the view is attached and removed when it is detached,
        // so the window's view tree observer does not keep calling into this view after it leaves
        // the window.
        this.layout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                v.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }
        });
        return this.layout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current values, including remainingMillis as updated by the last tick, so
        // onCreate can restore a partly elapsed countdown.
        outState.putString(EXTRA_PHONE, this.phoneNumber);
        outState.putBoolean(EXTRA_REGISTERED, this.isRegistered);
        outState.putInt(EXTRA_TIMER_MAX, this.remainingMillis);
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);
        this.layout.getCodeInput().addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                // The watcher removes itself while rewriting the text, because s.replace would
                // otherwise call afterTextChanged again from inside itself; it is added back at
                // the end in every case.
                PhoneCodeFragment.this.layout.getCodeInput().removeTextChangedListener(this);
                if (s != null && s.length() > 0) {
                    // Strips everything but ASCII digits, e.g. "12-3a4" becomes "1234". The
                    // emptiness check runs before stripping, so input such as "-" still reaches
                    // onCodeEntered as an empty string.
                    String digits = s.toString().replaceAll("[^0-9]", "");
                    s.replace(0, s.length(), digits);
                    // Any edit clears a previous invalid-code error, and the listener receives the
                    // digits on every change, not only once a full code has been typed.
                    PhoneCodeFragment.this.layout.getCodeLayout().setError((CharSequence)null);
                    PhoneCodeFragment.this.listener.onCodeEntered(digits);
                }

                PhoneCodeFragment.this.layout.getCodeInput().addTextChangedListener(this);
            }
        });
        this.layout.getWrongNumberView().setOnClickListener((v) -> {
            onWrongNumberClicked(v);
        });
        this.layout.getResendButton().setOnClickListener((v) -> {
            onResendClicked(v);
        });
        this.layout.getBackButton().setOnClickListener((v) -> {
            onBackClicked(v);
        });
        // Runs after the layout and the listener are both set, which startCountdown requires.
        this.startCountdown();
    }

    @Override
    public void onDestroy() {
        // onDestroy runs before onDetach, so listener is still non-null here and cancelCountdown
        // really stops the timer.
        this.cancelCountdown();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // From this point every guarded method is a no-op, and the timer callbacks skip the
        // listener.
        this.listener = null;
    }

    private void onWrongNumberClicked(View v) {
        this.listener.onWrongNumberRequested();
    }

    private void onResendClicked(View v) {
        this.listener.onResendRequested();
    }

    private void onBackClicked(View v) {
        // Sends back navigation through the wrong-number link's click handler, so both actions end
        // in onWrongNumberRequested.
        this.layout.getWrongNumberView().performClick();
    }

    public void setInputsEnabled(boolean enabled) {
        // A null layout (before onCreateView) or a null listener (after onDetach) turns this into
        // a no-op; showInvalidCode and setResendVisible use the same guard.
        if (this.layout != null && this.listener != null) {
            this.layout.getCodeInput().setEnabled(enabled);
            this.layout.getBackButton().setEnabled(enabled);
            this.layout.getResendButton().setEnabled(enabled);
            this.layout.getCodeLayout().setEnabled(enabled);
        }

    }

    public void restartCountdown(int duration) {
        // Replaces the leftover time with a new duration; passing 0 leaves the current timer and
        // the resend state untouched, because startCountdown returns early.
        this.remainingMillis = duration;
        this.startCountdown();
    }

    void showInvalidCode() {
        if (this.layout != null && this.listener != null) {
            this.layout.getCodeLayout().setError(this.getString(R.string.invalid_code));
        }

    }

    void setResendVisible(boolean visible) {
        if (this.layout != null && this.listener != null) {
            // The resend button and the countdown text share one slot in CodeEntryLayout, so
            // exactly one of the two is shown at a time.
            this.layout.getResendButton().setVisibility(visible ? 0:8);
            this.layout.getCountdownView().setVisibility(visible ? 8:0);
        }

    }

    public void cancelCountdown() {
        if (this.countdownTimer != null && this.listener != null) {
            this.countdownTimer.cancel();
        }

    }

    void startCountdown() {
        // Needs a view, an attached listener and time left; a duration of 0 starts nothing.
        if (this.layout != null && this.listener != null && this.remainingMillis != 0) {
            // Cancels any previous timer first, so a restart never leaves two timers writing to
            // the same text.
            this.cancelCountdown();
            this.setResendVisible(false);
            // Ticks once per second over remainingMillis milliseconds.
            this.countdownTimer = new CountDownTimer((long)this.remainingMillis, 1000L) {
                @Override
                public void onFinish() {
                    // Only notifies the listener, and only while one is attached; this callback
                    // does not show the resend button itself.
                    if (PhoneCodeFragment.this.listener != null) {
                        PhoneCodeFragment.this.listener.onCountdownFinished();
                    }

                }

                @Override
                public void onTick(long millisUntilFinished) {
                    // Ticks can arrive after the fragment has left its host, where getString would
                    // throw, so they are ignored unless the fragment is added and not detached.
                    if (PhoneCodeFragment.this.isAdded() && !PhoneCodeFragment.this.isDetached()) {
                        if (PhoneCodeFragment.this.listener != null) {
                            // Storing the remaining time here is what lets onSaveInstanceState
                            // resume the countdown; the label shows whole seconds, truncated, so
                            // 59 400 ms shows as 59.
                            PhoneCodeFragment.this.remainingMillis = (int)millisUntilFinished;
                            PhoneCodeFragment.this.layout.getCountdownView().setText(PhoneCodeFragment.this.getString(R.string.not_yet_received_wait_1_s, new Object[]{millisUntilFinished / 1000L}));
                        }

                    }
                }
            };
            this.countdownTimer.start();
        }

    }

    /**
     * Implemented by the parent fragment. onCodeEntered receives the digit-only text after each
     * edit, and the other methods report the timer ending and the resend and wrong-number actions;
     * the back button also ends up in onWrongNumberRequested.
     */
    public interface CodeFragmentListener {
        void onCodeEntered(String code);

        void onCountdownFinished();

        void onResendRequested();

        void onWrongNumberRequested();
    }

    /**
     * A custom ViewGroup that measures and places its children by hand instead of using layout
     * params; the fragment reaches the children only through the getters below.
     */
    private static class CodeEntryLayout extends ViewGroup {
        private final ImageView headerImage;
        private final TextView titleView;
        private final TextView subtitleView;
        private final TextInputLayout codeLayout;
        private final EditText codeInput;
        private final TextView countdownView;
        private final Button resendButton;
        private final TextView wrongNumberView;
        private final ImageButton backButton;

        public CodeEntryLayout(Context context) {
            super(context);
            this.setFocusableInTouchMode(true);
            this.setFocusable(true);
            this.setDescendantFocusability(131072);
            // Each child overrides hasOverlappingRendering to return false, which tells the
            // framework it can apply alpha to the view without an offscreen layer.
            this.headerImage = new AppCompatImageView(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            this.addView(this.headerImage);
            this.headerImage.setImageResource(R.drawable.phone_code_header);
            int padding = Utils.dpToPxRounded(8.0F);
            this.headerImage.setPadding(padding, padding, padding, padding);
            this.titleView = new AppCompatTextView(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            this.addView(this.titleView);
            this.titleView.setTypeface(Fonts.headingTypeface());
            this.titleView.setText(R.string.confirmation_code);
            this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0F);
            this.titleView.setGravity(Gravity.CENTER);
            this.titleView.setTextColor(ColorUtils.getResolvedColor(R.color.blue_grey_700));
            this.subtitleView = new AppCompatTextView(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            this.addView(this.subtitleView);
            this.subtitleView.setTypeface(Fonts.bodyTypeface());
            this.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0F);
            this.subtitleView.setGravity(Gravity.START);
            this.subtitleView.setTextColor(ColorUtils.getResolvedColor(R.color.blue_grey_300));
            this.subtitleView.setId(R.id.subtitle_tv);
            this.codeLayout = new TextInputLayout(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            this.addView(this.codeLayout);
            this.codeInput = new EditText(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            // The EditText sits inside the TextInputLayout, which supplies the floating hint and
            // the error text that the fragment sets and clears.
            this.codeLayout.addView(this.codeInput, LayoutParamsFactory.createLinearParams(-1, -2));
            this.codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            this.codeInput.setId(R.id.code_tf);
            this.codeInput.setSingleLine();
            this.codeLayout.setHint(this.getResources().getString(R.string.code));
            this.countdownView = new AppCompatTextView(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            this.addView(this.countdownView);
            this.countdownView.setTypeface(Fonts.bodyTypeface());
            this.countdownView.setText(R.string.not_yet_received_wait_1_s);
            this.countdownView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11.0F);
            this.countdownView.setGravity(Gravity.START);
            this.countdownView.setTextColor(ColorUtils.getResolvedColor(R.color.blue_grey_300));
            this.resendButton = new MaterialButton(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            this.addView(this.resendButton);
            // Starts hidden; startCountdown hides it again, and setResendVisible(true) is what
            // shows it.
            this.resendButton.setVisibility(View.GONE);
            this.resendButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0F);
            this.resendButton.setTypeface(Fonts.headingTypeface());
            this.resendButton.setText(R.string.resend_code);
            this.resendButton.setMinHeight(Utils.dpToPxRounded(54.0F));
            ((MaterialButton)this.resendButton).setCornerRadius(Utils.dpToPxRounded(30.0F));
            this.wrongNumberView = new AppCompatTextView(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            this.addView(this.wrongNumberView);
            this.wrongNumberView.setTypeface(Fonts.linkTypeface());
            this.wrongNumberView.setText(R.string.it_isn_t_my_number);
            this.wrongNumberView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0F);
            this.wrongNumberView.setGravity(Gravity.CENTER);
            this.wrongNumberView.setClickable(true);
            this.wrongNumberView.setFocusable(true);
            this.wrongNumberView.setPadding(padding, padding, padding, padding);
            this.wrongNumberView.setTextColor(ColorUtils.getResolvedColor(R.color.blue_500));
            ViewCompat.setBackground(this.wrongNumberView, KeyboardUtils.getSelectableBackground(context));
            this.backButton = new AppCompatImageButton(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            this.addView(this.backButton);
            this.backButton.setImageResource(R.drawable.ic_arrow_back_black_24dp);
            this.backButton.setColorFilter(ColorUtils.getResolvedColor(R.color.grey_700));
            ViewCompat.setBackground(this.backButton, KeyboardUtils.getSelectableBackground(context));
        }

        TextView getWrongNumberView() {
            return this.wrongNumberView;
        }

        TextInputLayout getCodeLayout() {
            return this.codeLayout;
        }

        EditText getCodeInput() {
            return this.codeInput;
        }

        ImageButton getBackButton() {
            return this.backButton;
        }

        ImageView getHeaderImage() {
            return this.headerImage;
        }

        Button getResendButton() {
            return this.resendButton;
        }

        TextView getSubtitleView() {
            return this.subtitleView;
        }

        TextView getCountdownView() {
            return this.countdownView;
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Horizontal centre of this view; each centred child is placed at centerX minus half
            // its measured width.
            int centerX = (r - l) / 2;
            int headerBottom = 0;
            int currentY;
            // A gone header is neither placed nor counted and leaves headerBottom at 0. That
            // choice puts 16 dp above and below the title instead of 24 dp above and 6 dp below.
            if (this.headerImage.getVisibility() != 8) {
                currentY = Utils.dpToPxRounded(25.0F);
                int left = centerX - this.headerImage.getMeasuredWidth() / 2;
                int top = currentY;
                int bottom = currentY + this.headerImage.getMeasuredHeight();
                int right = left + this.headerImage.getMeasuredWidth();
                this.headerImage.layout(left, top, right, bottom);
                headerBottom = bottom;
            }

            // Example at 1 dp = 1 px: a visible header 120 px tall ends at 25 + 120 = 145 px, so
            // the title starts at 145 + 24 = 169 px.
            currentY = Utils.dpToPxRounded(headerBottom == 0 ? 16.0F:24.0F) + headerBottom;
            int titleLeft = centerX - this.titleView.getMeasuredWidth() / 2;
            int titleTop = currentY;
            int titleBottom = currentY + this.titleView.getMeasuredHeight();
            int titleRight = titleLeft + this.titleView.getMeasuredWidth();
            this.titleView.layout(titleLeft, titleTop, titleRight, titleBottom);
            currentY = titleBottom + Utils.dpToPxRounded(headerBottom == 0 ? 16.0F:6.0F);
            int subtitleLeft = centerX - this.subtitleView.getMeasuredWidth() / 2;
            int subtitleTop = currentY;
            int subtitleBottom = currentY + this.subtitleView.getMeasuredHeight();
            int subtitleRight = subtitleLeft + this.subtitleView.getMeasuredWidth();
            this.subtitleView.layout(subtitleLeft, subtitleTop, subtitleRight, subtitleBottom);
            currentY = subtitleBottom + Utils.dpToPxRounded(24.0F);
            // The input is widened by 4 dp on each side beyond its measured width, so a 300 dp
            // field is laid out 308 dp wide, starting 4 dp further left.
            int inputLeft = centerX - this.codeLayout.getMeasuredWidth() / 2 - Utils.dpToPxRounded(4.0F);
            int inputTop = currentY;
            int inputBottom = currentY + this.codeLayout.getMeasuredHeight();
            int inputRight = inputLeft + this.codeLayout.getMeasuredWidth() + Utils.dpToPxRounded(8.0F);
            this.codeLayout.layout(inputLeft, inputTop, inputRight, inputBottom);
            currentY = inputBottom + Utils.dpToPxRounded(16.0F);
            int resendLeft = centerX - this.resendButton.getMeasuredWidth() / 2;
            int resendTop = currentY;
            int resendBottom = currentY + this.resendButton.getMeasuredHeight();
            int resendRight = resendLeft + this.resendButton.getMeasuredWidth();
            this.resendButton.layout(resendLeft, resendTop, resendRight, resendBottom);
            // The countdown text reuses the resend button's slot: it is left-aligned with the
            // button and starts 4 dp below the button's top, since only one of the two is visible
            // at a time.
            currentY = resendTop + Utils.dpToPxRounded(4.0F);
            this.countdownView.layout(resendLeft, currentY, resendLeft + this.countdownView.getMeasuredWidth(), currentY + this.countdownView.getMeasuredHeight());
            // The wrong-number link does not follow the column; it is anchored 24 dp above the
            // bottom edge b.
            currentY = b - this.wrongNumberView.getMeasuredHeight() - Utils.dpToPxRounded(24.0F);
            int wrongLeft = centerX - this.wrongNumberView.getMeasuredWidth() / 2;
            int wrongTop = currentY;
            int wrongBottom = currentY + this.wrongNumberView.getMeasuredHeight();
            int wrongRight = wrongLeft + this.wrongNumberView.getMeasuredWidth();
            this.wrongNumberView.layout(wrongLeft, wrongTop, wrongRight, wrongBottom);
            // The back button goes in the top-left corner at its measured square size.
            this.backButton.layout(0, 0, this.backButton.getMeasuredWidth(), this.backButton.getMeasuredHeight());
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Takes this view's own size from the parent's specs; the children are measured
            // separately below.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int unspecifiedSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            // A gone header keeps its old measurement, which onLayout ignores.
            if (this.headerImage.getVisibility() != 8) {
                this.headerImage.measure(unspecifiedSpec, unspecifiedSpec);
            }

            // Text views may be up to 300 dp wide and wrap, with unbounded height, while the input
            // and the resend button are forced to exactly 300 dp.
            int textMaxWidth = Utils.dpToPxRounded(300.0F);
            this.titleView.measure(MeasureSpec.makeMeasureSpec(textMaxWidth, MeasureSpec.AT_MOST), unspecifiedSpec);
            this.subtitleView.measure(MeasureSpec.makeMeasureSpec(textMaxWidth, MeasureSpec.AT_MOST), unspecifiedSpec);
            this.countdownView.measure(MeasureSpec.makeMeasureSpec(textMaxWidth, MeasureSpec.AT_MOST), unspecifiedSpec);
            this.wrongNumberView.measure(MeasureSpec.makeMeasureSpec(textMaxWidth, MeasureSpec.AT_MOST), unspecifiedSpec);
            this.codeLayout.measure(MeasureSpec.makeMeasureSpec(textMaxWidth, MeasureSpec.EXACTLY), unspecifiedSpec);
            this.resendButton.measure(MeasureSpec.makeMeasureSpec(textMaxWidth, MeasureSpec.EXACTLY), unspecifiedSpec);
            // The back button is measured as a square of the toolbar button size.
            int buttonSpec = MeasureSpec.makeMeasureSpec(KeyboardUtils.getToolbarButtonSize(this.getContext()), MeasureSpec.EXACTLY);
            this.backButton.measure(buttonSpec, buttonSpec);
        }
    }
}
