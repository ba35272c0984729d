/*
 * Shows the verification-code screen: a header with the host's phone number, a numeric code field,
 * a continue button, and a resend link that is greyed and unclickable while a CountDownTimer runs.
 * The parent fragment, checked in onCreate, receives the entered code and resend requests, and is
 * told through onCodeScreenReady once the view is set up. remainingTimer is the shared state: -1
 * means no countdown, a positive value is milliseconds left, and 0 means finished. It is written
 * by ticks, finish and resend clicks, saved with instance state, and used to restart the countdown
 * after recreation.
 */
package app.phoneauth;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.cyvevo.ondjoss.R;

import java.util.Locale;

import app.base.AppFragment;

import app.util.Fonts;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;

/**
 * Verification code screen with a resend countdown. The host comes from getParentFragment() and must implement
 * CodeEntryHost.
 */
public class CodeEntryFragment extends AppFragment {

    /**
     * Countdown length used when startResendTimer receives -1; read in onCreate from the
     * "initial_timer_dur" argument, defaulting to 60000 ms.
     */
    private int initialTimerDuration;
    /**
     * -1 means no countdown, 0 means finished, and a positive value is the milliseconds still to
     * wait. Each tick rewrites it so that a saved state resumes close to where it stopped.
     */
    private int remainingTimer = -1;

    /**
     * These views are assigned in createContentView, so any method that touches them must run
     * after it.
     */
    private EditText codeInput;
    private TextView notReceivedView, resendView;

    public interface CodeEntryHost {

        void onVerifyCode(Editable value);

        String getPhoneNumber();

        void onResendRequested();

        void onCodeScreenReady();
    }

    /**
     * Parent fragment cast in onCreate; every callback in this screen goes to it.
     */
    private CodeEntryHost host;
    /**
     * Current countdown. Each startResendTimer call that gets past its early return cancels this
     * timer first and then replaces it.
     */
    private CountDownTimer countDownTimer;

    /**
     * Click handler attached when the countdown finishes. It clears the stored countdown so that a
     * saved state will not resume it, then asks the host to resend.
     */
    private void onResendRetry(View view) {
        remainingTimer = -1;
        host.onResendRequested();
    }

    /**
     * Disabling only greys the text and leaves the label as the last tick wrote it. Enabling
     * restores the resend label and reattaches the resend handler.
     */
    private void setResendEnabled(boolean enabled) {
        resendView.setEnabled(enabled);
        resendView.setTextColor(ThemeColors.getColor(enabled ? ThemeColors.LINK : ThemeColors.TEXT));
        if (enabled) {
            resendView.setText(R.string.resend);
            resendView.setOnClickListener(this::onResendRetry);
        }
    }
    private void onContinueClicked(View view) {
        host.onVerifyCode(codeInput.getText());
    }

    /**
     * Handler set in onViewCreated, before any countdown has run; it has the same effect as
     * onResendRetry.
     */
    private void onResendClicked(View view) {
        remainingTimer = -1;
        host.onResendRequested();
    }

    /**
     * Starts or restarts the resend countdown. For example, startResendTimer(-1) with no argument
     * bundle counts down 60000 ms. startResendTimer(0) records 0 and returns, leaving the resend
     * link as it was.
     */
    public void startResendTimer(int milliseconds) {
        notReceivedView.setText(R.string.code_not_received);
        if (milliseconds == -1) {
            milliseconds = initialTimerDuration;
        }

        remainingTimer = milliseconds;

        // Without a host, or with nothing to wait for, the duration is still recorded so that it
        // is saved, but no timer starts.
        if (host == null
                || milliseconds == 0) return;

        setResendEnabled(false);

        // The old countdown is cancelled so that two timers never write the same label.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

       countDownTimer = new CountDownTimer(remainingTimer, 1000) {
           @Override
           public void onTick(long millisUntilFinished) {
               // While isAdded() is false or isDetached() is true, ticks change nothing and the countdown keeps
               // running.
               if (!isAdded() || isDetached()) return;

               if (host != null) {
                   remainingTimer = (int) millisUntilFinished;
                   // Seconds are truncated, so 45999 ms left shows 45. Locale.FRANCE fixes the
                   // number formatting whatever the device locale is.
                   resendView.setText(String.format(Locale.FRANCE, "%s %d s", getString(R.string.wait), millisUntilFinished / 1000));
               }
           }

           @Override
           public void onFinish() {
               // A value of 0 marks the countdown as done, so onViewStateRestored will not restart
               // it.
               remainingTimer = 0;
               if (host != null) setResendEnabled(true);
           }
       }.start();

    }

    /**
     * errResource is a string resource id, and its text is shown as the code field's error.
     */
    public void showCodeError(int errResource) {
        codeInput.setError(getString(errResource));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be the parent fragment. Anything else, including having no parent, fails
        // at once with IllegalArgumentException.
        Fragment temp = getParentFragment();
        if (!(temp instanceof CodeEntryHost)) {
            throw new IllegalArgumentException();
        }
        host = (CodeEntryHost) temp;

        Bundle b = getArguments();
        // A missing argument bundle and a missing key both give 60000 ms.
        initialTimerDuration = b != null ? b.getInt("initial_timer_dur", 60000) : 60000;

        setTitleRes(R.string.verification);
    }

    @Override
    public void onDestroy() {
        // Stops ticks from reaching a destroyed fragment. The timer object itself stays
        // referenced.
        cancelTimer();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores whatever value was last written by a start, a tick, the finish or a resend
        // request.
        outState.putInt("code_timer_remain", remainingTimer);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // codeInput and resendView come from createContentView, so it must have run before this
        // point.
        attachEditText(codeInput);
        resendView.setOnClickListener(this::onResendClicked);
        // Called last, after the resend listener is in place, so the host can call
        // startResendTimer or cancelTimer on a finished view.
        host.onCodeScreenReady();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // A saved value replaces the in-memory one, and an absent key reads as -1.
        if (savedInstanceState != null) {
            remainingTimer = savedInstanceState.getInt("code_timer_remain", -1);
        }

        // A countdown resumes only if it was still running, and it continues with the milliseconds
        // it had left. Values of 0 and -1 leave the resend link as built.
        if (remainingTimer > 0) {
            startResendTimer(remainingTimer);
        }
    }

    @Override
    protected View createContentView(CoordinatorLayout container, LayoutInflater inflater, Bundle savedInstanceState) {
        Context context = container.getContext();
        LinearLayout linLay = new LinearLayout(context);
        linLay.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(context);
        linLay.addView(tv,
                LayoutParamsFactory.createLinearParamsFull(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        0, Utils.dpToPxRounded(16), Utils.dpToPxRounded(16), Utils.dpToPxRounded(16), Utils.dpToPxRounded(10)));

        // Reads host.getPhoneNumber(), so onCreate must already have set host.
        tv.setText(getString(R.string.code_header_text, host.getPhoneNumber()));
        tv.setTextColor(ThemeColors.getColor(ThemeColors.TEXT));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        tv.setLineSpacing(Utils.dpToPxRounded(2), 1.0f);
        tv.setTypeface(Fonts.getBody());
        // Inter-word justification exists only from API 26. The call is guarded both by the
        // version check and by the catch.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                tv.setJustificationMode(1 /* LineBreaker.JUSTIFICATION_MODE_INTER_WORD = 1 */);
                tv.setGravity(Gravity.START);
            }
        } catch (Throwable ignore) {}

        com.google.android.material.textfield.TextInputLayout textInputLayout = (com.google.android.material.textfield.TextInputLayout) LayoutInflater.from(context).inflate(R.layout.view_input_with_field, linLay, false);
        linLay.addView(textInputLayout,
                LayoutParamsFactory.createLinearParamsFull(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        0, Utils.dpToPxRounded(16), 0, Utils.dpToPxRounded(16), 0));

        // The field is found by its layout id, and that id is then replaced with code_tf.
        codeInput = (EditText) textInputLayout.findViewById(R.id.text_field);
        textInputLayout.setTypeface(Fonts.getRegular());
        codeInput.setTypeface(Fonts.getRegular());
        codeInput.setSingleLine();
        codeInput.setMaxLines(1);
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeInput.setId(R.id.code_tf);
        codeInput.setSingleLine();
        textInputLayout.setHint(getResources().getString(R.string.code));

        MaterialButton continueButton = new MaterialButton(requireContext());
        // -1 is MATCH_PARENT for the width, and the height is 64 dp.
        linLay.addView(continueButton, LayoutParamsFactory.createLinearParamsFull(-1, Utils.dpToPxRounded(64), 0,
                Utils.dpToPxRounded(16), Utils.dpToPxRounded(16), Utils.dpToPxRounded(16), 0));

        continueButton.setMinHeight(Utils.dpToPxRounded(56));
        continueButton.setTypeface(Fonts.getButton());
        continueButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        continueButton.setText(R.string._continue);
        continueButton.setCornerRadius(Utils.dpToPxRounded(12));
        continueButton.setAllCaps(false);
        continueButton.setOnClickListener(this::onContinueClicked);

        LinearLayout linMid = new LinearLayout(context);
        linLay.addView(linMid, LayoutParamsFactory.createLinearParamsWithGravity(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        linMid.setOrientation(LinearLayout.HORIZONTAL);

        notReceivedView = new TextView(context);
        // -2 is WRAP_CONTENT in both directions.
        linMid.addView(notReceivedView, LayoutParamsFactory.createLinearParams(-2, -2));
        TextView tv2 = notReceivedView;
        tv2.setMinHeight(Utils.dpToPxRounded(48));
        tv2.setTextColor(ThemeColors.getColor(ThemeColors.TEXT));
        tv2.setGravity(Gravity.CENTER_VERTICAL);
        tv2.setText(R.string.code_not_received);
        tv2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        tv2.setTypeface(Fonts.getRegular());

        resendView = new TextView(context);
        linMid.addView(resendView, LayoutParamsFactory.createLinearParamsFull(-2, -2, 0, Utils.dpToPxRounded(4), 0, 0, 0));
        TextView tv3 = resendView;
        tv3.setMinHeight(Utils.dpToPxRounded(48));
        tv3.setTextColor(ThemeColors.getColor(ThemeColors.LINK));
        tv3.setFocusable(true); tv3.setClickable(true);
        tv3.setGravity(Gravity.CENTER_VERTICAL);
        tv3.setText(R.string.resend);
        tv3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        tv3.setTypeface(Fonts.getRegular());

        return linLay;
    }

    /**
     * Only cancels the timer and keeps the reference. A later startResendTimer cancels it again
     * before replacing it.
     */
    public void cancelTimer() {
        if (countDownTimer == null) return;
        countDownTimer.cancel();
    }
}
