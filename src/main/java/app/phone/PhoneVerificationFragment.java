/*
 * Runs phone sign-in by hosting two child screens in one container, number entry and code entry,
 * and by acting as the view for PhoneVerificationPresenter. Events from the children, the back key
 * and the country picker result go to the presenter. The presenter calls back into the view
 * methods here to swap screens, toggle loading, show dialogs and call FirebaseAuth. On a fresh
 * start, onViewCreated adds the number screen and posts presenter.start. onSaveInstanceState
 * stores the presenter state and child fragments, and onCreate restores them. Most calls aimed at
 * a child check its reference first, since either may be absent.
 */
package app.phone;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.DialogBuilder;
import com.cyvevo.ondjoss.widget.ContainerLayout;

import app.countrypicker.Country;
import app.countrypicker.CountryPickerFragment;

import java.util.concurrent.TimeUnit;

import app.session.ChatManager;

import app.base.BackHandler;
import app.base.Navigator;

import app.base2.ToolbarFragment;

import app.main.MainFragment;

import twofactor.TfaHostFragment;

import app.onboarding.ProfileSetupFragment;

import app.util.LayoutParamsFactory;
import app.util.Utils;

public class PhoneVerificationFragment extends ToolbarFragment implements PhoneVerificationView,
        PhoneNumberFragment.PhoneNumberListener, PhoneCodeFragment.CodeFragmentListener, BackHandler {

    /**
     * Recreated in each onCreate; its state survives recreation only through saveState and
     * restoreState.
     */
    private PhoneVerificationPresenter<PhoneVerificationView> presenter;
    private PhoneNumberFragment phoneFragment;
    /**
     * Set only while the code screen is shown; onBackPressed and the countdown and input calls
     * depend on that.
     */
    private PhoneCodeFragment otpFragment;
    private ProgressBar progressBar;
    private FirebaseAuth auth;

    /**
     * Opens a mail composer addressed to the contact email from ChatManager, with the
     * banned-number title as subject. If no app handles the chooser, it retries with an
     * ACTION_VIEW mailto intent, and shows a toast if that also fails.
     */
    private void sendContactEmail(DialogInterface unused1, int unused2) {
        FragmentActivity cachedActivity = requireActivity();

        Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", ChatManager.getInstance().contactEmail, null));

        mailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.otp_banned_number_error_title));
        mailIntent.putExtra(Intent.EXTRA_TEXT, "");

        try {
            cachedActivity.startActivity(Intent.createChooser(mailIntent, cachedActivity.getString(R.string.send_mail)));
        } catch (ActivityNotFoundException e1) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + ChatManager.getInstance().contactEmail));
            // The browser application id extra lets a browser that opens the link reuse one tab
            // for this app.
            i.putExtra("com.android.browser.application_id", cachedActivity.getPackageName());

            try {
                cachedActivity.startActivity(i);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(cachedActivity, R.string.no_app_found_for_that, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The dialog and button index are ignored; only the runnable is run.
     */
    private static void runAndDismiss(Runnable runnable, DialogInterface unused1, int unused2) {
        runnable.run();
    }

    @Override
    public void showPhoneError() {
        if (phoneFragment == null) return;
        phoneFragment.showPhoneError();
    }

    @Override
    public void setCountry(Country country) {
        if (phoneFragment != null)
            phoneFragment.setCountry(country);
    }

    @Override
    public void startPhoneVerification(String phone, PhoneAuthProvider.OnVerificationStateChangedCallbacks callback) {
        // Verification times out after 60 seconds, and results arrive through callback.
        // requireActivity throws if the fragment is detached.
        final PhoneAuthOptions phoneVerifier = PhoneAuthOptions.newBuilder(auth)
                .setActivity(requireActivity())
                .setPhoneNumber(phone)
                .setTimeout(60L, TimeUnit.SECONDS)
                .setCallbacks(callback)
                .build();

        PhoneAuthProvider.verifyPhoneNumber(phoneVerifier);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        auth = FirebaseAuth.getInstance();
        presenter = new PhoneVerificationPresenter<>(this);

        if (savedInstanceState != null) {
            // getFragment returns null for a missing key, so otpFragment stays null when no code
            // screen was saved.
            phoneFragment = (PhoneNumberFragment) getChildFragmentManager().getFragment(savedInstanceState, PhoneNumberFragment.TAG);
            otpFragment = (PhoneCodeFragment) getChildFragmentManager().getFragment(savedInstanceState, PhoneCodeFragment.TAG);

            presenter.restoreState(savedInstanceState);
        }
    }

    @Override
    public void openCountryPicker() {
        // Request id 1 comes back through onDataReceived, which passes it to the presenter.
        Navigator.openForResult(getActivity(), CountryPickerFragment.class, null, 1, this);
    }

    @Override
    public void onCodeEntered(String code) {
        presenter.onCodeEntered(code);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ContainerLayout root = new ContainerLayout(getActivity());
        View content = new FrameLayout(root.getContext());
        // Both child screens are placed in this container by its id.
        content.setId(R.id.fragment_container);

        root.addView(content, -1, -1);

        root.addView(
                progressBar = new ProgressBar(root.getContext(), null, android.R.attr.progressBarStyleHorizontal),
                LayoutParamsFactory.createFrameParamsWithMargins(-1, -2, Gravity.TOP, 0, -Utils.dpToPxRounded(7), 0, 0)
        );

        // The bar is shifted 7dp up and kept invisible rather than gone, so showing it does not
        // move the content.
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.INVISIBLE);

        return root;
    }

    @Override
    public void onVerificationFailed() {
        // The contact button leads to sendContactEmail.
        DialogBuilder.create(requireContext())
                .setTitle(R.string.otp_banned_number_error_title)
                .setMessage(R.string.otp_banned_number_error_message)
                .setPositiveButton(R.string.contact_us, this::sendContactEmail)
                .setNegativeButton(R.string.close, null)
                .setCancelable(true)
                .show();
    }

    @Override
    public void showRetryDelay(int retryAfter) {
        DialogBuilder.create(requireContext())
                .setTitle(R.string.otp_flood_error_title)
                .setMessage(R.string.otp_flood_error_message)
                .setPositiveButton(R.string.close, null)
                .setCancelable(true)
                .show();
    }

    @Override
    public void onCountryClick() {
        presenter.onCountryClick();
    }

    @Override
    public void onResendRequested() {
        presenter.onResendRequested();
    }

    @Override
    public void signInWithCredential(String code, String verificationId, OnCompleteListener<Object> onCompleteListener) {
        // The credential pairs the verification id with the code the user entered.
        final PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);

        // Registering with requireActivity() ties the completion listener to that activity's lifecycle.
        ((Task) auth.signInWithCredential(credential))
                .addOnCompleteListener(requireActivity(), onCompleteListener);
    }

    @Override
    public void showTermsDialog() {
        Navigator.open(getActivity(), ProfileSetupFragment.class, null);
    }

    @Override
    public void clearCodeInput() {
        // Pops the entry added by onCodeSent, which returns to the number screen. The reference is
        // then dropped so back presses and countdown calls stop targeting the code screen.
        getChildFragmentManager().popBackStack();
        otpFragment = null;
    }

    @Override
    public void hideKeyboard() {
        // Only makes the resend option visible on the code screen, and only when that screen is
        // shown.
        if (otpFragment != null)
            otpFragment.setResendVisible(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The code screen is stored only when present, matching the null result handled in
        // onCreate.
        presenter.saveState(outState);
        getChildFragmentManager().putFragment(outState, PhoneNumberFragment.TAG, phoneFragment);
        if (otpFragment != null)
            getChildFragmentManager().putFragment(outState, PhoneCodeFragment.TAG, otpFragment);
    }

    @Override
    public void runOnMainThread(Runnable runnable) {
        // Asks whether to edit the number and runs runnable only on the edit button; cancel leaves
        // everything as it is. onBackPressed uses this to leave the code screen.
        DialogBuilder.create(getActivity())
                .setMessage(R.string.do_you_want_to_edit_your_number)
                .setPositiveButton(R.string.edit, (unused1, unused2) -> runAndDismiss(runnable, unused1, unused2))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public void hideLoading() {
        // Undoes resetState by hiding the bar and re-enabling both screens' inputs.
        progressBar.setVisibility(View.INVISIBLE);

        if (phoneFragment != null)
            phoneFragment.setInputEnabled(true);

        if (otpFragment != null)
            otpFragment.setInputsEnabled(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Firebase uses this language for messages it sends, such as the verification SMS.
        auth.setLanguageCode(getString(R.string.lang));

        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, phoneFragment = new PhoneNumberFragment(), PhoneNumberFragment.TAG)
                    .commit();

            // Runs the add right away, so phoneFragment is attached before presenter.start is
            // posted.
            getChildFragmentManager().executePendingTransactions();
            // The number screen builds its view once this one is created: start after that.
            view.post(presenter::start);
        }
    }

    @Override
    public void onCountdownFinished() {
        presenter.onCountdownFinished();
    }

    @Override
    public void openTwoFactor(String errorMessage) {
        Bundle args = new Bundle();
        args.putString("error", errorMessage);
        Navigator.open(getActivity(), TfaHostFragment.class, args);
    }

    @Override
    public void onContinue(String phone) {
        presenter.onContinue(phone);
    }

    @Override
    public void onDataReceived(int id, boolean acknowledged, Bundle data) {
        super.onDataReceived(id, acknowledged, data);
        // Maps the acknowledgement to -1 and 0, the values of Activity.RESULT_OK and
        // RESULT_CANCELED.
        presenter.onResult(id, acknowledged ? -1 : 0, data);
    }

    @Override
    public void setProgressVisible(boolean visible) {
        // Passes visible straight to setContinueEnabled, so the continue button's state follows
        // this flag.
        if (phoneFragment != null)
            phoneFragment.setContinueEnabled(visible);
    }

    @Override
    public void restartCountdown(int timeout) {
        if (otpFragment != null)
            otpFragment.restartCountdown(timeout);
    }

    @Override
    public void showInvalidCode() {
        if (otpFragment != null)
            otpFragment.showInvalidCode();
    }

    @Override
    public boolean onBackPressed() {
        // Consumes back while the code screen is shown and asks for confirmation before popping
        // it. Otherwise it returns false so the default handling runs.
        if (otpFragment != null) {
            runOnMainThread(this::clearCodeInput);
            return true;
        }

        return false;
    }

    @Override
    public void onWrongNumberRequested() {
        presenter.onWrongNumberRequested();
    }

    @Override
    public void saveNumber(String phone) {
        presenter.saveNumber(phone);
    }

    @Override
    public void onNumberEdited(String number) {
        presenter.onNumberEdited(number);
    }

    @Override
    public void openHome() {
        Navigator.open(getActivity(), MainFragment.class, null);
    }

    @Override
    public void resetState() {
        // Shows the loading bar and disables both screens' inputs until hideLoading runs.
        progressBar.setVisibility(View.VISIBLE);

        if (phoneFragment != null)
            phoneFragment.setInputEnabled(false);

        if (otpFragment != null)
            otpFragment.setInputsEnabled(false);
    }

    @Override
    public void onCodeSent(String verificationId, boolean resendVisibility, int retryTimeout) {
        // Replaces the number screen with a new code screen and records the step on the back stack
        // so clearCodeInput can pop it. commitAllowingStateLoss lets this run even after state was
        // saved; in that case the change may not be restored.
        getChildFragmentManager().beginTransaction()
                .setCustomAnimations(
                        R.anim.slide_in_left, R.anim.slide_out_left,
                        R.anim.slide_in_right, R.anim.slide_out_right
                )
                .replace(R.id.fragment_container, otpFragment = PhoneCodeFragment.newInstance(verificationId, resendVisibility, retryTimeout), PhoneCodeFragment.TAG)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    @Override
    public void cancelCountdown() {
        if (otpFragment != null)
            otpFragment.cancelCountdown();
    }
}
