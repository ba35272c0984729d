/*
 * Runs phone-number registration as the view for RegistrationPresenter. A ProfileFragment is used
 * for entering the number, and a CodeFragment is swapped in for the verification code. Events from
 * both fragments are forwarded to the presenter, which drives the screen back through the view
 * methods here. The FirebaseAuth instance is obtained in onCreate before initFragments uses it. It
 * is then used to start phone verification with a 60-second timeout and to sign in with the typed
 * code and its verification id. openProfile leaves for RegistrationProfileActivity and finishes
 * this screen.
 */
package com.cyvevo.ondjoss.ui.registration;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.base.activity.BaseActivity;
import com.cyvevo.ondjoss.components.DialogBuilder;
import com.cyvevo.ondjoss.data.db.entity.Country;
import com.cyvevo.ondjoss.ui.country.CountryActivity;
import com.cyvevo.ondjoss.ui.registrationprofile.RegistrationProfileActivity;

import e.c.a.c.m.f_2;

import java.util.concurrent.TimeUnit;

public class RegistrationActivity extends BaseActivity
        implements RegistrationView, ProfileFragment.Listener, CodeFragment.Listener {

    /**
     * Created in onCreate; every forwarding method below assumes onCreate has already run.
     */
    private RegistrationPresenter<RegistrationView> presenter;
    private FirebaseAuth auth;
    private ProfileFragment profileFragment;
    /**
     * Null until showCodeFragment runs or initFragments finds a restored CodeFragment, so
     * countdown, clear and timeout calls are silently ignored while it is null.
     */
    private CodeFragment codeFragment;

    @Override
    public void showCountries(Country country) {
        if (profileFragment != null) profileFragment.setCountry(country);
    }

    @Override
    public void popFragments() {
        getSupportFragmentManager().D0();
    }

    @Override
    public void showCodeSent(String number) {
        presenter.handleCodeSent(number);
    }

    @Override
    public void showEditNumberDialog(Runnable action) {
        AlertDialog.Builder builder = DialogBuilder.create(this);
        builder.q(R.string.do_you_want_to_edit_your_number);
        builder.v(R.string.edit, (dialog, which) -> action.run());
        builder.t(R.string.cancel, null);
        builder.D();
    }

    @Override
    public void showCodeFragment(String phoneNumber) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The first pair animates forward navigation; the second pair animates popping the code
        // screen off the back stack.
        transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right);
        // The new CodeFragment is stored in codeFragment in the same expression that hands it to
        // the transaction, so later countdown updates reach this exact instance.
        transaction.r(android.R.id.content, (codeFragment = CodeFragment.newInstance(phoneNumber)));
        transaction.g(null);
        transaction.j();
    }

    @Override
    public void setLoading(boolean loading) {
        if (profileFragment != null) profileFragment.showLoading(loading);
    }

    /**
     * Fragments may already have been restored by the fragment manager, so both are looked up
     * first. The profile fragment is found by its "profile" tag and the code fragment by whatever
     * occupies the content container. A new ProfileFragment is added only when none was found,
     * which prevents a duplicate from being stacked.
     */
    protected void initFragments() {
        String language = getString(R.string.lang);
        // Requires auth to be set, which is why onCreate assigns it before calling this method.
        auth.g(language);
        FragmentManager manager = getSupportFragmentManager();
        profileFragment = (ProfileFragment) manager.findFragmentByTag("profile");
        Fragment current = manager.findFragmentById(android.R.id.content);
        if (current instanceof CodeFragment) codeFragment = (CodeFragment) current;
        if (profileFragment != null) return;
        FragmentTransaction transaction = manager.beginTransaction();
        // The "profile" tag is what lets the findFragmentByTag lookup above find this fragment
        // again.
        transaction.add(android.R.id.content, (profileFragment = new ProfileFragment()), "profile");
        transaction.j();
    }

    @Override
    public void startPhoneVerification(String phone, PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks) {
        // The callbacks come from the presenter and receive the outcome; the code expires after 60
        // seconds, and setActivity binds the flow to this activity.
        PhoneAuthOptions.Builder options =
                PhoneAuthOptions.newBuilder(auth)
                        .setActivity(this)
                        .setPhoneNumber(phone)
                        .setTimeout(60L, TimeUnit.SECONDS)
                        .setCallbacks(callbacks);
        PhoneAuthProvider.verifyPhoneNumber(options.build());
    }

    @Override
    public void signInWithCredential(String code, String verificationId, f_2<Object> listener) {
        // Pairs the id issued when the code was sent with the code the user typed; the listener
        // receives the sign-in task's result.
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
        auth.signInWithCredential(credential).c(this, listener);
    }

    @Override
    public void onCountryCodeChanged(String code) {
        presenter.handleCountryCodeChanged(code);
    }

    @Override
    public void onCountdownTick(int remaining) {
        if (codeFragment != null) codeFragment.updateCountdown(remaining);
    }

    @Override
    public void onCodeInputCleared() {
        if (codeFragment != null) codeFragment.clearCodeInput();
    }

    @Override
    public void onCodeTimeout() {
        if (codeFragment != null) codeFragment.showCodeTimeout();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Receives the country picker's result, which was requested with code 1 in
        // onCountryCodeClicked.
        presenter.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.presenter = new RegistrationPresenter(this);
        this.auth = FirebaseAuth.getInstance();
        // Must follow the auth assignment, since initFragments calls into auth.
        initFragments();
    }

    @Override
    public void onCountryCodeClicked() {
        // Request code 1 is what the presenter sees in handleActivityResult.
        startActivityForResult(new Intent(this, CountryActivity.class), 1);
        animateTransition();
    }

    @Override
    public void onNumberValidated() {
        presenter.handleNumberValidated();
    }

    @Override
    public void onCodeEntered(String code) {
        presenter.handleCodeEntered(code);
    }

    @Override
    public void onCodeResent() {
        presenter.handleCodeResent();
    }

    @Override
    public void onPhoneFieldCleared() {
        presenter.handlePhoneFieldCleared();
    }

    @Override
    public void onCodeVerified() {
        presenter.handleCodeVerified();
    }

    @Override
    public void onPhoneVerified() {
        presenter.handlePhoneVerified();
    }

    @Override
    public void showResendCodeNotice() {
        presenter.handleResendCodeNotice();
    }

    @Override
    public void openProfile() {
        openActivity(RegistrationProfileActivity.class);
        // Finishing removes registration from the back stack, so back does not return here.
        finish();
        animateTransition();
    }

    @Override
    public void onVerificationFailed(String error) {
        presenter.handleVerificationFailed(error);
    }
}
