/*
 * Shows the screen where the user types the SMS confirmation code, and reports input and button
 * taps to a parent fragment through CodeEntryContract. CodeEntryView builds all of its child views
 * in code and positions them itself: a centred column that shrinks when the header image is
 * hidden, with the wrong-number link pinned to the bottom. The fragment reads its arguments in
 * onCreate, requires a parent that implements the contract, wires listeners in onViewCreated, and
 * then signals readiness. The parent drives the rest by calling startTimer, showResendButton,
 * setButtonsEnabled and showInvalidCodeError. These swap the countdown text and the resend button,
 * which share one slot in the layout.
 */
package app.phoneverify;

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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.TextWatcherAdapter;

import app.base.BaseFragment;
import app.util.ColorUtils;
import app.util.Fonts;
import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.Utils;

public class CodeEntryFragment extends BaseFragment {
    /**
     * Callbacks to the parent fragment. onCodeEntered fires on every non-empty edit of the code
     * field, so the receiver gets partial codes as well as full ones.
     */
    public interface CodeEntryContract {
        void onCodeEntered(String code);
        void onChangeNumberRequested();
        void onResendRequested();
        void onCodeViewReady();
        void onTimerFinished();
    }

    /**
     * Lays out children by hand in onMeasure and onLayout instead of using XML layouts, so any new
     * child must be added, measured and positioned in all three places.
     */
    private static class CodeEntryView extends ViewGroup {


        private final ImageView headerImage;
        private final TextView titleText;
        private final TextView subtitleText;
        private final TextInputLayout inputLayout;
        private final EditText codeEdit;
        private final Button resendButton;
        private final TextView timerText;
        private final TextView wrongNumberButton;
        private final ImageButton backButton;

        public CodeEntryView(Context context) {
            super(context);
            setFocusableInTouchMode(true);
            setFocusable(true);
            // Lets the container itself take focus before its children, so the code field is not
            // focused automatically when the view appears.
            setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);

            // Each child returns false from hasOverlappingRendering, which tells the framework it
            // may apply alpha directly without an offscreen layer. The same override repeats for
            // every child below.
            headerImage = new AppCompatImageView(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            addView(headerImage);
            headerImage.setImageResource(R.drawable.phone_code_header);
            int padding = Utils.dpToPxRounded(8);
            headerImage.setPadding(padding, padding, padding, padding);

            titleText = new androidx.appcompat.widget.AppCompatTextView(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            addView(titleText);
            titleText.setTypeface(Fonts.heading());
            titleText.setText(R.string.confirmation_code);
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            titleText.setGravity(Gravity.CENTER);
            titleText.setTextColor(ColorUtils.getResolvedColor(R.color.blue_grey_700));

            subtitleText = new androidx.appcompat.widget.AppCompatTextView(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            addView(subtitleText);
            subtitleText.setTypeface(Fonts.body());
            subtitleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            subtitleText.setGravity(Gravity.START);
            subtitleText.setTextColor(ColorUtils.getResolvedColor(R.color.blue_grey_300));

            inputLayout = new TextInputLayout(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            addView(inputLayout);

            codeEdit = new EditText(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            // The width of -1 and height of -2 are the match-parent and wrap-content constants, so
            // the edit text fills the TextInputLayout's width.
            inputLayout.addView(codeEdit, LayoutParamsFactory.createLinearParams(-1, -2));
            codeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
            codeEdit.setSingleLine();
            inputLayout.setHint(getResources().getString(R.string.code));

            timerText = new androidx.appcompat.widget.AppCompatTextView(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            addView(timerText);
            timerText.setTypeface(Fonts.body());
            timerText.setText(R.string.not_yet_received_wait_1_s);
            timerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            timerText.setGravity(Gravity.START);
            timerText.setTextColor(ColorUtils.getResolvedColor(R.color.blue_grey_300));

            resendButton = new com.google.android.material.button.MaterialButton(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            addView(resendButton);
            // Starts hidden because the countdown text occupies the same slot until
            // showResendButton swaps them.
            resendButton.setVisibility(View.GONE);
            resendButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            resendButton.setTypeface(Fonts.heading());
            resendButton.setText(R.string.resend_code);
            resendButton.setMinHeight(Utils.dpToPxRounded(54));
            ((com.google.android.material.button.MaterialButton)resendButton).setCornerRadius(Utils.dpToPxRounded(30));

            wrongNumberButton = new androidx.appcompat.widget.AppCompatTextView(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            addView(wrongNumberButton);
            wrongNumberButton.setTypeface(Fonts.accent());
            wrongNumberButton.setText(R.string.it_isn_t_my_number);
            wrongNumberButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            wrongNumberButton.setGravity(Gravity.CENTER);
            // A plain TextView made clickable and focusable with a selectable background, so it
            // behaves like a link-style button.
            wrongNumberButton.setClickable(true);
            wrongNumberButton.setFocusable(true);
            wrongNumberButton.setPadding(padding, padding, padding, padding);
            wrongNumberButton.setTextColor(ColorUtils.getResolvedColor(R.color.blue_500));
            ViewCompat.setBackground(wrongNumberButton, KeyboardUtils.createSelectableBackground(context));

            backButton = new AppCompatImageButton(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };

            addView(backButton);
            backButton.setImageResource(R.drawable.ic_arrow_back_black_24dp);
            backButton.setColorFilter(ColorUtils.getResolvedColor(R.color.grey_700));
            ViewCompat.setBackground(backButton, KeyboardUtils.createSelectableBackground(context));
        }

        ImageButton getBackButton() {
            return backButton;
        }

        TextView getWrongNumberButton() {
            return wrongNumberButton;
        }

        EditText getCodeEdit() {
            return codeEdit;
        }

        TextInputLayout getInputLayout() {
            return inputLayout;
        }

        ImageView getHeaderImage() {
            return headerImage;
        }

        Button getResendButton() {
            return resendButton;
        }

        TextView getSubtitleText() {
            return subtitleText;
        }

        TextView getTimerText() {
            return timerText;
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Half the view's width; every centred child is placed with its left edge at this
            // value minus half its measured width.
            int offsetToCenterX = (r - l) / 2;
            int curTop = 0;
            // The header is hidden while the keyboard is open. It is then skipped and curTop stays
            // 0, which later selects the tighter spacing.
            if(headerImage.getVisibility() != GONE) {
                curTop = Utils.dpToPxRounded(25);
                int headerImageWidth = headerImage.getMeasuredWidth();
                int headerImageLeft = offsetToCenterX - headerImageWidth / 2;
                int headerImageBottom = curTop + headerImage.getMeasuredHeight();

                headerImage.layout(headerImageLeft, curTop, headerImageLeft + headerImageWidth, headerImageBottom);
                curTop = headerImageBottom;
            }
            int headerBottom = curTop;

            // The gap above the title depends on whether a header was placed. With a header at
            // 25dp, the title starts 24dp below it. Without one, the title starts at 16dp from the
            // top.
            curTop = curTop + Utils.dpToPxRounded(curTop == 0 ? 16 : 24);

            int titleWidth = titleText.getMeasuredWidth();
            int titleLeft = offsetToCenterX - titleWidth / 2;
            int titleBottom = curTop + titleText.getMeasuredHeight();

            titleText.layout(titleLeft, curTop, titleLeft + titleWidth, titleBottom);
            curTop = titleBottom;

            // The gap below the title is 6dp after a header and 16dp without one, so the text
            // moves down a little when the image disappears.
            curTop = curTop + Utils.dpToPxRounded(headerBottom == 0 ? 16 : 6);

            int subtitleWidth = subtitleText.getMeasuredWidth();
            int subtitleLeft = offsetToCenterX - subtitleWidth / 2;
            int subtitleBottom = curTop + subtitleText.getMeasuredHeight();

            subtitleText.layout(subtitleLeft, curTop, subtitleLeft + subtitleWidth, subtitleBottom);
            curTop = subtitleBottom;

            curTop = curTop + Utils.dpToPxRounded(24);

            int inputLayoutWidth = inputLayout.getMeasuredWidth();
            // The input layout is widened by 8dp in total and shifted 4dp left, so it still stays
            // centred. For example, with a 300dp measure it spans 308dp, from 154dp left of centre
            // to 154dp right of it.
            int inputLayoutLeft = offsetToCenterX - inputLayoutWidth / 2 - Utils.dpToPxRounded(4);
            int inputLayoutBottom = curTop + inputLayout.getMeasuredHeight();

            inputLayout.layout(inputLayoutLeft, curTop, inputLayoutLeft + inputLayoutWidth + Utils.dpToPxRounded(8), inputLayoutBottom);
            curTop = inputLayoutBottom;

            curTop = curTop + Utils.dpToPxRounded(16);

            int resendWidth = resendButton.getMeasuredWidth();
            int resendLeft = offsetToCenterX - resendWidth / 2;
            int resendBottom = curTop + resendButton.getMeasuredHeight();

            // curTop is not advanced past the button, so the timer text placed next overlaps the
            // same slot.
            resendButton.layout(resendLeft, curTop, resendLeft + resendWidth, resendBottom);

            // the timer text sits in the resend button's slot, only one of them is shown
            curTop = curTop + Utils.dpToPxRounded(4);

            timerText.layout(resendLeft, curTop, resendLeft + timerText.getMeasuredWidth(), curTop + timerText.getMeasuredHeight());

            int wrongNumberButtonHeight = wrongNumberButton.getMeasuredHeight();
            // The wrong-number link is pinned 24dp above this view's bottom edge and does not
            // follow the column above it.
            curTop = (b - t) - wrongNumberButtonHeight - Utils.dpToPxRounded(24);

            int wrongNumberButtonWidth = wrongNumberButton.getMeasuredWidth();
            int wrongNumberButtonLeft = offsetToCenterX - wrongNumberButtonWidth / 2;
            int wrongNumberButtonBottom = curTop + wrongNumberButtonHeight;

            wrongNumberButton.layout(wrongNumberButtonLeft, curTop, wrongNumberButtonLeft + wrongNumberButtonWidth, wrongNumberButtonBottom);


            // Pinned to the top-left corner at its fixed measured size, independent of the column.
            backButton.layout(0,0, backButton.getMeasuredWidth(), backButton.getMeasuredHeight());
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The default measure sets this view's own size from the incoming specs. The children
            // are then measured explicitly, because the default does not measure them.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
             int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

             // A gone header keeps its last measurement, but onLayout skips it, so this does no
             // harm.
             if(headerImage.getVisibility() != GONE) {
                 headerImage.measure(unspecified, unspecified);
             }
             // Column width of 300dp. Text views may be narrower (AT_MOST), while the input field
             // and resend button always take the full width (EXACTLY). Heights are unconstrained.
             int width = Utils.dpToPxRounded(300);
             titleText.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), unspecified);
             subtitleText.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), unspecified);
             timerText.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), unspecified);
             wrongNumberButton.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), unspecified);
             inputLayout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), unspecified);
             resendButton.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), unspecified);

             // The back button is a square whose side comes from KeyboardUtils.getBackButtonSize.
             int backSize = MeasureSpec.makeMeasureSpec(KeyboardUtils.getBackButtonSize(getContext()), MeasureSpec.EXACTLY);
             backButton.measure(backSize, backSize);
        }
    }

    private CodeEntryView codeView;
    private CodeEntryContract contract;
    private String phone;
    private boolean registered;
    private int initialTimerSeconds;

    /**
     * The argument keys written here must match the ones read back in onCreate. Using arguments
     * lets the values survive fragment recreation.
     */
    public static CodeEntryFragment newInstance(String number, boolean registered, int initialTimerSeconds) {
        Bundle arguments = new Bundle();
        arguments.putString("extra_phone", number);
        arguments.putBoolean("extra_registered", registered);
        arguments.putInt("extra_initial_timer", initialTimerSeconds);
        CodeEntryFragment fragment = new CodeEntryFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        phone = getArguments().getString("extra_phone");
        registered = getArguments().getBoolean("extra_registered");
        initialTimerSeconds = getArguments().getInt("extra_initial_timer");

        // The contract is taken only from the parent fragment, so this fragment must be added
        // through a parent's child fragment manager. An activity host or a non-implementing parent
        // makes onCreate throw.
        Fragment parentFragment = getParentFragment();
        if(parentFragment instanceof CodeEntryContract) {
            this.contract = (CodeEntryContract) parentFragment;
        } else {
            throw new RuntimeException(getParentFragment() + " must implements Contract");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        codeView = new CodeEntryView(container.getContext());
        // Inserts the phone number into the subtitle's format string.
        codeView.getSubtitleText().setText(getResources().getString(R.string.code_header_text, phone));

        // A one-element array so the lambda can update the last seen keyboard height. The initial
        // -1 never equals a real height, so the first layout pass always applies visibility.
        final int[] keyboardOpen = {
                -1
        };
        // Estimates keyboard height as the root view height minus the bottom of the visible window
        // frame, and hides the header while that exceeds 15% of the screen. For example, on a
        // 2000px root with the visible bottom at 1200px, the 800px keyboard is above 300px, so the
        // header goes GONE. Repeated calls with an unchanged height return early.
        codeView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect r = new Rect();
            codeView.getWindowVisibleDisplayFrame(r);
            int screenHeight = codeView.getRootView().getHeight();

            int keypadHeight = screenHeight - r.bottom;
            if(keyboardOpen[0] == keypadHeight) {
                return;
            }

            keyboardOpen[0] = keypadHeight;

            boolean show = (double) keypadHeight <= (double) screenHeight * .15;
            codeView.getHeaderImage().setVisibility(show ? View.VISIBLE : View.GONE);
        });
        return codeView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Strips non-digits on every change and reports the result to the contract.
        codeView.getCodeEdit().addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                // The listener is removed before s.replace because replacing the text would fire
                // afterTextChanged again and recurse. It is re-added afterwards, even when the
                // text is empty.
                codeView.getCodeEdit().removeTextChangedListener(this);
                if(s != null && s.length() > 0) {
                    String digits = s.toString().replaceAll("[^0-9]", "");
                    s.replace(0, s.length(), digits);
                    // If every character was stripped, an empty string is still reported, because
                    // the check above tests the text before filtering.
                    contract.onCodeEntered(digits);
                }
                codeView.getCodeEdit().addTextChangedListener(this);
            }
        });
        codeView.getWrongNumberButton().setOnClickListener(this::onChangeNumberClick);
        codeView.getResendButton().setOnClickListener(this::onResendClick);
        codeView.getBackButton().setOnClickListener(this::onBackClick);

        contract.onCodeViewReady();
    }

    /**
     * Puts the error on the TextInputLayout so it appears under the field. Does nothing before the
     * view has been created.
     */
    void showInvalidCodeError() {
        if(codeView == null) {
            return;
        }
        codeView.getInputLayout().setError(getString(R.string.invalid_code));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the timer callbacks below stop reaching the parent once this fragment is
        // detached.
        contract = null;
    }

    private void onChangeNumberClick(View view) {
        contract.onChangeNumberRequested();
    }

    private void onResendClick(View view) {
        contract.onResendRequested();
    }

    /**
     * Back is routed through the wrong-number link's click, so it ends in
     * contract.onChangeNumberRequested.
     */
    private void onBackClick(View view) {
        codeView.getWrongNumberButton().performClick();
    }

    /**
     * Disables input and resend while a request is running. The parent calls this from its
     * loading-state methods. It is a no-op before the view exists.
     */
    public void setButtonsEnabled(boolean enabled) {
        if(codeView == null) {
            return;
        }
        codeView.getCodeEdit().setEnabled(enabled);
        codeView.getBackButton().setEnabled(enabled);
        codeView.getResendButton().setEnabled(enabled);
        codeView.getInputLayout().setEnabled(enabled);
    }

    private CountDownTimer resendTimer;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the countdown so its callbacks do not outlive the fragment.
        cancelTimer();
    }

    void startTimer(int milliseconds) {
        // A value of -1 means start from the initial seconds passed to newInstance. When the view is
        // gone, nothing changes and no timer is created.
        if(milliseconds == -1) {
            milliseconds = initialTimerSeconds;
        }
        final CodeEntryView view = this.codeView;
        if(view == null) {
            return;
        }
        // Shows the countdown in the shared slot in place of the resend button.
        view.getResendButton().setVisibility(View.GONE);
        view.getTimerText().setVisibility(View.VISIBLE);

        // Ticks once per second. Each tick rewrites the text with the whole seconds remaining, for
        // example 42 for 42,300ms left. onFinish hands control back to the parent, which decides
        // whether to show the resend button.
        resendTimer = new CountDownTimer(milliseconds, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Skips ticks while the fragment is not attached, so getString is not called
                // without a host.
                if(!isAdded() || isDetached()) {
                    return;
                }
                if(CodeEntryFragment.this.contract != null) {
                    codeView.getTimerText().setText(getString(R.string.not_yet_received_wait_1_s, millisUntilFinished / 1000));
                }
            }

            @Override
            public void onFinish() {
                if(CodeEntryFragment.this.contract != null) {
                    contract.onTimerFinished();
                }
            }
        };
        resendTimer.start();
    }

    /**
     * Safe to call before any timer has been started, because it returns when resendTimer is null.
     */
    public void cancelTimer() {
        if(resendTimer == null) {
            return;
        }
        resendTimer.cancel();
    }

    /**
     * The reverse of startTimer's visibility swap. Does nothing when the view is gone.
     */
    void showResendButton() {
        final CodeEntryView view = this.codeView;
        if(view == null) {
            return;
        }
        view.getResendButton().setVisibility(View.VISIBLE);
        view.getTimerText().setVisibility(View.GONE);
    }
}
