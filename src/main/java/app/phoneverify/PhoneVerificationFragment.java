/*
 * Coordinates phone-number verification as a container of child fragments, acting both as the view
 * for PhoneVerifyPresenter and as the callback target for the phone-entry, change-phone and
 * code-entry children. Child callbacks are forwarded to the presenter, and the presenter calls
 * back view methods that swap children, show dialogs, toggle the progress bar and input enabling,
 * or call Firebase phone authentication. The presenter is created in onCreate with the saved
 * state, and the flow starts when onViewCreated calls checkAccountState. phoneFragment and
 * codeFragment are set only when those children are created here, so every use checks them for
 * null first.
 */
package app.phoneverify;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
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

import app.base.BackHandler;
import app.base.Navigator;
import app.base2.ToolbarFragment;
import app.countrypicker.Country;
import app.countrypicker.CountryPickerFragment;
import app.launcher.ScreenLauncher;
import dialogs.DeleteDialog;
import app.session.ChatManager;
import app.util.LayoutParamsFactory;
import app.util.Utils;

import java.util.concurrent.TimeUnit;

public class PhoneVerificationFragment extends ToolbarFragment implements PhoneVerifyView, ChangePhoneFragment.ChangePhoneListener, PhoneVerifyFragment.Callbacks, CodeEntryFragment.CodeEntryContract, BackHandler {
    private ProgressBar progressBar;
    private FirebaseAuth auth;
    private PhoneVerifyPresenter<PhoneVerifyView> presenter;
    private PhoneVerifyFragment phoneFragment;
    private CodeEntryFragment codeFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        auth = FirebaseAuth.getInstance();
        // The presenter receives savedInstanceState so it can restore its own state across
        // recreation.
        presenter = new PhoneVerifyPresenter<>(this, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ContainerLayout view = new ContainerLayout(getActivity());

        FrameLayout fragContainer = new FrameLayout(view.getContext());
        // Child fragments are placed into this container by its id, so the id must stay unique in
        // the hierarchy.
        fragContainer.setId(R.id.fragment_container);
        view.addView(fragContainer, -1, -1);

        progressBar = new ProgressBar(view.getContext(), null, android.R.attr.progressBarStyleHorizontal);

        // The -1 and -2 sizes are match-parent width and wrap-content height. The negative 7dp top
        // margin pulls the horizontal bar up so that mostly the bar itself shows at the top edge.
        view.addView(progressBar, LayoutParamsFactory.createFrameParamsWithMargins(-1, -2, Gravity.TOP, 0, -Utils.dpToPxRounded(7), 0, 0));
        progressBar.setIndeterminate(true);
        // INVISIBLE rather than GONE keeps its space reserved, so toggling it does not shift the
        // layout.
        progressBar.setVisibility(View.INVISIBLE);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        presenter.checkAccountState();
    }

    @Override
    public void onCountryRequested() {
        presenter.onEditPhoneClicked();
    }

    @Override
    public void showInvalidPhone() {
        if(phoneFragment == null) {
            return;
        }
        phoneFragment.showInvalidNumberError();
    }

    @Override
    public void showBadCode() {
        if(codeFragment == null) {
            return;
        }
        codeFragment.showInvalidCodeError();
    }

    @Override
    public void showFloodWait(int seconds) {
        DialogBuilder.create(requireContext())
                .setTitle(R.string.otp_flood_error_title)
                .setMessage(R.string.otp_flood_error_message)
                .setPositiveButton(R.string.close, null)
                .setCancelable(true).show();
    }

    @Override
    public void showCodeExpired() {
        // Pops the code-entry screen off the child back stack, which returns to the phone-entry
        // screen it replaced.
        getChildFragmentManager().popBackStack();
    }

    @Override
    public void showSamePhone() {
        DialogBuilder.create(getActivity())
                .setCancelable(true)
                .setMessage(R.string.change_number_old_and_new_same)
                .setPositiveButton("OK", null)
                .show();
    }

    @Override
    public void openCountryPicker() {
        // Request code 1. The result comes back through onDataReceived, which passes the tag on to
        // the presenter.
        Navigator.openForResult(getActivity(), CountryPickerFragment.class,
                null, 1, this);
    }

    @Override
    public void showCountry(Country country) {
        if(phoneFragment != null) {
            phoneFragment.applyCountry(country);
        }
    }

    @Override
    public void showPhoneNumber(String number) {
        // Added on top of the container without replacing anything and without a back-stack entry.
        getChildFragmentManager().beginTransaction()
                .add(R.id.fragment_container,
                        ChangePhoneFragment.newInstance(number)).commit();
    }

    @Override
    public void setContinueEnabled(boolean enabled) {
        if(phoneFragment == null) {
            return;
        }
        phoneFragment.setContinueEnabled(enabled);
    }

    @Override
    public void showUserExists() {
        DialogBuilder.create(getActivity())
                .setCancelable(true)
                .setMessage(R.string.change_number_user_already_exists)
                .setPositiveButton("OK", null)
                .show();
    }

    @Override
    public void showBanned() {
        DialogBuilder.create(requireContext())
                .setTitle(R.string.otp_banned_number_error_title)
                .setMessage(R.string.otp_banned_number_error_message)
                .setPositiveButton(R.string.contact_us, this::onContactUsClicked)
                .setNegativeButton(R.string.close, null)
                .setCancelable(true)
                .show();
    }

    private void onContactUsClicked(DialogInterface dialogInterface, int which) {
        final FragmentActivity activity = requireActivity();
        // Composes an email to the contact address through a chooser. If no app handles SENDTO, it
        // retries with a VIEW intent on the mailto URI, and shows a toast only if both attempts
        // fail.
        final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", ChatManager.getInstance().contactEmail, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.otp_banned_number_error_title));
        intent.putExtra(Intent.EXTRA_TEXT, "");
        try {
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.send_mail)));
        } catch (android.content.ActivityNotFoundException ex) {
            final Intent fallbackIntent = new Intent(
                    Intent.ACTION_VIEW, Uri.parse( "mailto:" + ChatManager.getInstance().contactEmail));
            fallbackIntent.putExtra(Browser.EXTRA_APPLICATION_ID,
                    activity.getPackageName( ));
            try {
                activity.startActivity(fallbackIntent);
            } catch (android.content.ActivityNotFoundException e) {
                Toast.makeText(activity, R.string.no_app_found_for_that, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onResendRequested() {
        presenter.onResendCode();
    }

    @Override
    public void restartApp() {
        ScreenLauncher.launch(requireActivity());
    }

    @Override
    public void showTimer(int milliseconds) {
        if(codeFragment != null) {
            codeFragment.startTimer(milliseconds);
        }
    }

    @Override
    public void confirmEditNumber(Runnable action) {
        DialogBuilder.create(getActivity())
                .setMessage(R.string.do_you_want_to_edit_your_number)
                .setPositiveButton(R.string.edit, (dialogInterface, i) -> runOnConfirm(action, dialogInterface, i))
                .setNegativeButton(R.string.cancel, null).show();
    }

    @Override
    public void onCodeViewReady() {
        presenter.hideResendTimer();
    }

    private static void runOnConfirm(Runnable action, DialogInterface d, int i) {
        action.run();
    }

    @Override
    public void signInWithCredential(String code, String verificationId, OnCompleteListener<Object> objectOnCompleteListener) {
        // Builds the credential from the id returned by Firebase with the code sent and the code
        // the user typed.
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
        // The completion listener is bound to the activity returned by requireActivity(), so Tasks removes it
        // when that activity stops.
        ((Task) auth.signInWithCredential(credential))
                .addOnCompleteListener(requireActivity(),
                        objectOnCompleteListener);
    }

    @Override
    public void verifyPhoneNumber(String phoneNumber, PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks) {
        // Firebase uses the activity for its verification flow. The 60-second timeout bounds how
        // long it waits to detect the SMS automatically before the callbacks report a timeout.
        PhoneAuthProvider.verifyPhoneNumber(
                PhoneAuthOptions.newBuilder(auth)
            .setActivity(requireActivity())
            .setPhoneNumber(phoneNumber)
            .setTimeout(60L, TimeUnit.SECONDS)
            .setCallbacks(verificationCallbacks)
            .build());
    }

    @Override
    public void onViewReady() {
        presenter.detectCountry();
    }

    @Override
    public void onDataReceived(int tag, boolean ok, Bundle data) {
        presenter.onActivityResult(tag, ok, data);
    }

    @Override
    public void showResendButton() {
        if(codeFragment != null) {
            codeFragment.showResendButton();
        }
    }

    /**
     * Enters the loading state: shows the progress bar and disables input in whichever child is
     * present. hideLoading undoes each step.
     */
    @Override
    public void resetState() {
        progressBar.setVisibility(View.VISIBLE);
        if(phoneFragment != null) {
            phoneFragment.setInputEnabled(false);
        }
        if(codeFragment != null) {
            codeFragment.setButtonsEnabled(false);
        }
    }

    @Override
    public void hideLoading() {
        progressBar.setVisibility(View.INVISIBLE);
        if(phoneFragment != null) {
            phoneFragment.setInputEnabled(true);
        }
        if(codeFragment != null) {
            codeFragment.setButtonsEnabled(true);
        }
    }

    @Override
    public void showCodeSent(String phone, boolean registered, int timerSeconds) {
        // Replaces phone entry with code entry and adds it to the back stack, so back returns to
        // the number. commitAllowingStateLoss lets the commit run even after state is saved, for
        // example when an auth callback arrives while the host is stopped, at the cost of losing
        // the transaction on restore.
        getChildFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_left,
                        R.anim.slide_out_left,
                        R.anim.slide_in_right,
                        R.anim.slide_out_right)
                .replace(R.id.fragment_container,
                        codeFragment = CodeEntryFragment.newInstance(phone, registered, timerSeconds))
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    @Override
    public void showVerified() {
        if(codeFragment != null) {
            codeFragment.cancelTimer();
        }
    }

    @Override
    public void onContinue() {
        // Installs the phone-entry screen without a back-stack entry, so back from it is left to
        // the host through onBackPressed.
        getChildFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_left,
                        R.anim.slide_out_left,
                        R.anim.slide_in_right,
                        R.anim.slide_out_right)
                .replace(R.id.fragment_container,
                        phoneFragment = new PhoneVerifyFragment())
                .commit();
    }

    @Override
    public boolean onBackPressed() {
        // Pops a child screen first, such as code entry, and returns false only when no child
        // entry remains, so the host then handles back itself.
        if(getChildFragmentManager().getBackStackEntryCount() > 0) {
            getChildFragmentManager().popBackStack();
            return true;
        }
        return false;
    }

    @Override
    public void onChangeNumberRequested() {
        presenter.onRetryClicked();
    }

    @Override
    public void onNumberChanged(String newPhone) {
        presenter.onPhoneChanged(newPhone);
    }

    @Override
    public void onCodeEntered(String code) {
        presenter.verifyEnteredCode(code);
    }

    @Override
    public void onDigitsChanged(String digits) {
        presenter.updatePhoneInput(digits);
    }

    @Override
    public void onNumberSubmitted(String phoneNumber) {
        presenter.onPhoneEntered(phoneNumber);
    }

    @Override
    public void onBack() {
        // Skips forwarding back when the host is already finishing.
        if(isHostFinishing()) {
            return;
        }
        requireActivity().onBackPressed();
    }

    @Override
    public void onDisconnect() {
        DeleteDialog.show(requireActivity());
    }

    @Override
    public void onTimerFinished() {
        // When the code-entry countdown ends, control goes back to the presenter.
        presenter.onLoadComplete();
    }
}
