/*
 * Hosts the add-payment-method flow in a single container view whose child screen is swapped
 * between the method list, phone entry and code entry. A PhoneAuthPresenter decides when each
 * screen appears. As the VerificationView, this fragment carries out the presenter's requests:
 * screens, errors, dialogs and Firebase phone verification. As host of the three child fragments,
 * it forwards their input and data requests back to the presenter. The presenter is created in
 * onCreate from the saved bundle and is told the view is ready in onViewCreated, and child
 * references are found again by tag after recreation so later calls reach the live screens.
 */
package app.phoneauth;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.DialogBuilder;
import com.cyvevo.ondjoss.components.FeedbackDialog;
import com.cyvevo.ondjoss.widget.ContainerLayout;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import app.base.BackHandler;
import app.base2.ToolbarFragment;
import app.rpc.Section;

public class PhoneAuthFragment extends ToolbarFragment implements VerificationView, BackHandler,
                                                                  PaymentMethodListFragment.PaymentMethodListener,
                                                                  PhoneEntryFragment.PhoneEntryHost,
                                                                  CodeEntryFragment.CodeEntryHost {
    private PhoneAuthPresenter presenter;
    private PaymentMethodListFragment paymentMethodFragment;
    private PhoneEntryFragment phoneEntryFragment;
    private CodeEntryFragment codeEntryFragment;

    @Override
    public void onVerifyCode(Editable text) {
        presenter.submitCode(text);
    }

    @Override
    public void onResendRequested() {
        presenter.resendCode();
    }

    @Override
    public void onPhoneVerified(String verifiedNumber, boolean instant, String phoneNumber, String methodName) {
        // Success dialog for the finished flow. Its confirm button closes the dialog and ends the
        // flow.
        FeedbackDialog feedbackDialog = new FeedbackDialog(requireContext(), false);
        feedbackDialog.setFeedbackState(1);
        feedbackDialog.setTitle(R.string.payment_method_added);
        // The presenter passes the phone number and the method's footer, and the message uses them
        // in that order.
        feedbackDialog.getMessageView().setText(getString(R.string.apm_success_message, phoneNumber, methodName));
        feedbackDialog.getConfirmButton().setOnClickListener(view -> onSuccessDismissed(feedbackDialog, view));
        feedbackDialog.show();
    }

    private void onSuccessDismissed(FeedbackDialog feedbackDialog, View view) {
        feedbackDialog.dismiss();
        Bundle bundle = new Bundle();
        // Success passes true with an empty bundle, while the cancel path passes false and null.
        dispatchResult(true, bundle);
        refresh();
    }

    @Override
    public void showMethodList() {
        // The list is the first screen, so it replaces the container without a back-stack entry.
        // Executing at once assigns a created paymentMethodFragment before the presenter's very
        // next call, refreshMethodList in requestMethods, reaches it.
        FragmentTransaction paymentsDetails = getChildFragmentManager().beginTransaction();
        paymentsDetails.replace(R.id.fragment_container, paymentMethodFragment = new PaymentMethodListFragment(),
                PaymentMethodListFragment.class.getName());
        paymentsDetails.commit();
        getChildFragmentManager().executePendingTransactions();
    }

    @Override
    public void submitPhoneAndName(Editable phone, Editable name) {
        presenter.submitNumber(phone, name);
    }

    @Override
    public boolean isVerifying() {
        return presenter.isVerifying();
    }

    @Override
    public void onMethodSelected(int pos) {
        presenter.selectMethod(pos);
    }

    @Override
    public void refreshMethodList() {
        // Relies on showMethodList or the restore lookup in onCreate having set
        // paymentMethodFragment.
        paymentMethodFragment.updateList();
    }

    @Override
    public String getPhoneNumber() {
        return presenter.getPhoneNumber();
    }

    @Override
    public void onCodeScreenReady() {
        presenter.resetSend();
    }

    @Override
    public ArrayList<Section> getMethods() {
        return presenter.getMethods();
    }

    @Override
    public void showCodeEntry(int resendDelay) {
        FragmentTransaction paymentsDetails = getChildFragmentManager().beginTransaction();
        // The first pair animates moving forward to this screen and the second pair animates
        // popping back.
        paymentsDetails.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right);
        paymentsDetails.replace(R.id.fragment_container, codeEntryFragment = new CodeEntryFragment(), CodeEntryFragment.class.getName());
        // The back-stack entry returns to the phone entry screen. The class-name tag lets onCreate
        // find this screen after recreation.
        paymentsDetails.addToBackStack(null);
        paymentsDetails.commit();
        getChildFragmentManager().executePendingTransactions();
    }

    @Override
    public void showCodeError(int resId) {
        // This and the other show and timer calls go straight to the child screen, so they only
        // work once that screen has been created.
        codeEntryFragment.showCodeError(resId);
    }

    @Override
    public void showPhoneError(String message) {
        phoneEntryFragment.showPhoneError(message);
    }

    @Override
    public void startResendTimer(int milliseconds) {
        codeEntryFragment.startResendTimer(milliseconds);
    }

    @Override
    public Section getContactInfo() {
        // Returns null until onCreate has created the presenter.
        if (presenter == null) {
            return null;
        }
        return presenter.getSelectedMethod();
    }

    @Override
    public void showNameError(String message) {
        phoneEntryFragment.showNameError(message);
    }

    @Override
    public boolean onBackPressed() {
        // Before the phone entry screen exists, returning false leaves back to default handling.
        // After that, each back press is consumed and asks for confirmation, and only the positive
        // answer ends the flow.
        if (phoneEntryFragment == null) {
            return false;
        }
        DialogBuilder.create(requireContext())
                .setMessage(R.string.apm_cancel_process_alert_message)
                .setPositiveButton(R.string.yes, (dialogInterface, i) -> {
                    onCancelConfirmed(dialogInterface, i);
                })
                .setNegativeButton(R.string.no, null)
                .show();
        return true;
    }

    @Override
    public void showPhoneEntry() {
        FragmentTransaction paymentsDetails = getChildFragmentManager().beginTransaction();
        paymentsDetails.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right);
        // A new phone entry screen replaces the list each time a method is chosen, and its
        // back-stack entry leads back to the list.
        paymentsDetails.replace(R.id.fragment_container, phoneEntryFragment = new PhoneEntryFragment(), PhoneEntryFragment.class.getName());
        paymentsDetails.addToBackStack(null);
        paymentsDetails.commit();
        getChildFragmentManager().executePendingTransactions();
    }

    private void onCancelConfirmed(DialogInterface dialogInterface, int i) {
        dispatchResult(false, null);
        refresh();
    }

    @Override
    public void showFloodError(int waitSeconds) {
        DialogBuilder.create(requireContext())
                .setTitle(R.string.otp_flood_error_title)
                .setMessage(R.string.otp_flood_error_message)
                .setPositiveButton(R.string.close, null)
                .setCancelable(true)
                .show();
    }

    @Override
    public void startPhoneVerification(String phone, PhoneAuthProvider.OnVerificationStateChangedCallbacks callback) {
        // Starts Firebase phone verification for the number with a 60-second timeout, tied to the
        // host activity. Results arrive only through the presenter's callbacks.
        PhoneAuthProvider.verifyPhoneNumber(
                PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance())
                        .setActivity(requireActivity())
                        .setPhoneNumber(phone)
                        .setTimeout(60L, TimeUnit.SECONDS)
                        .setCallbacks(callback)
                        .build());
    }

    @Override
    public void verifyCredential(String code, String verificationId, OnCompleteListener<Object> onCompleteListener) {
        // Builds a credential from the id Firebase gave in onCodeSent plus the typed code, then
        // signs in. Because the listener is scoped to the activity, it is removed when the
        // activity stops.
        PhoneAuthCredential phoneAuthCredential = PhoneAuthProvider.getCredential(verificationId, code);
        ((Task) FirebaseAuth.getInstance().signInWithCredential(phoneAuthCredential)).addOnCompleteListener(requireActivity(), onCompleteListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter restores its fields from the same bundle, so it is created before anything
        // can call it. The lookups use the class-name tags given when each screen was added, and a
        // screen that was never shown stays null.
        presenter = new PhoneAuthPresenter(this, savedInstanceState);
        if (savedInstanceState != null) {
            paymentMethodFragment = (PaymentMethodListFragment) getChildFragmentManager().findFragmentByTag(PaymentMethodListFragment.class.getName());
            phoneEntryFragment = (PhoneEntryFragment) getChildFragmentManager().findFragmentByTag(PhoneEntryFragment.class.getName());
            codeEntryFragment = (CodeEntryFragment) getChildFragmentManager().findFragmentByTag(CodeEntryFragment.class.getName());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The presenter shows the list and starts loading only on a fresh start, so after
        // recreation the restored child screens stay in place.
        presenter.onViewReady();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        ContainerLayout frameLayout = new ContainerLayout(requireActivity());
        // Every replace transaction targets this id, so the container must carry it before any
        // child fragment is added.
        frameLayout.setId(R.id.fragment_container);
        return frameLayout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The presenter writes its apm: keys into the bundle that its constructor reads back after
        // recreation.
        presenter.saveState(outState);
        super.onSaveInstanceState(outState);
    }
}
