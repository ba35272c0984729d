/*
 * Runs the two-factor setup screen as a host for TwoFactorStepFragment children, driven by a
 * SecuritySettingsPresenter. The presenter is built in onCreate with this view and the saved
 * state, and onViewCreated asks it to load status and signal readiness. It then calls back through
 * the view methods, which swap step fragments into the container by step number. The step
 * fragments call back through StepListener, and each of those methods forwards the user action
 * (submit, skip, next, resend, option) to the presenter. Only the overview step made by
 * showLoading is kept in stepFragment, so setTfaChecked updates that instance or closes the screen
 * when none exists.
 */
package app.twofactor;

import app.base.Navigator;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.widget.ContentLayout;

import app.base.BackHandler;
import app.base2.ToolbarFragment;

import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.Utils;

/**
 * Hosts the two-factor authentication setup steps as child fragments, with a progress bar shown above them.
 */
public class TwoFactorSetupFragment extends ToolbarFragment
        implements SecuritySettingsView, TwoFactorStepFragment.StepListener, BackHandler {

    /**
     * While a presenter request is in flight, back closes the whole screen rather than stepping
     * back. Otherwise it pops one child step if the back stack has any, and it returns false only
     * on the root step, leaving back handling to the caller.
     */
    @Override
    public boolean onBackPressed() {
        if (presenter.isRequestInFlight()) {
            Navigator.finish(this);
            return true;
        }

        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            getChildFragmentManager().popBackStack();
            return true;
        }

        return false;
    }

    @Override
    public String getVerificationEmail() {
        return presenter.getEmailAddress();
    }

    @Override
    public boolean hasRecoveryEmail() {
        return presenter.isEmailAuthEnabled();
    }

    @Override
    public boolean isLoading() {
        return presenter.isRequestInFlight();
    }

    @Override
    public void onOptionSelected(int option) {
        presenter.onDisableChoice(option);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new SecuritySettingsPresenter(this, savedInstanceState);
    }

    @Override
    public void onSkip() {
        presenter.confirmSkipEmail();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ContentLayout root = new ContentLayout(getContext());
        final FrameLayout fragmentContainer = new FrameLayout(root.getContext());
        fragmentContainer.setId(R.id.fragment_container);
        // -1 by -1 makes the container fill the root; the progress bar is added after it, so it
        // draws on top of the steps.
        root.addView(fragmentContainer, -1, -1);
        progressBar = new ProgressBar(root.getContext(), null, android.R.attr.progressBarStyleHorizontal);
        // The bar spans the width, wraps its height, and is pinned to the top with a top margin of
        // the toolbar height less 7 dp, so it overlaps the toolbar's lower edge; with a 56 dp
        // toolbar the margin is 49 dp.
        root.addView(progressBar, LayoutParamsFactory.frameWithMargins(-1, -2, Gravity.TOP, 0,
                KeyboardUtils.getToolbarHeight(getContext()) - Utils.dp(7), 0, 0));
        return root;
    }

    @Override
    public void onNext() {
        presenter.onFinishRequested();
    }

    @Override
    public void setLoading(boolean loading) {
        // GONE takes the bar out of layout, unlike the INVISIBLE state set in onViewCreated.
        progressBar.setVisibility(loading
                ? View.VISIBLE
                : View.GONE);
    }

    @Override
    public void showLoading() {
        // The overview step replaces whatever is in the container without a back stack entry, so
        // it becomes the root that back cannot pop past. It is also the only step stored for
        // setTfaChecked; commitAllowingStateLoss lets this run even after state is saved.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, stepFragment = TwoFactorStepFragment.newInstance(0))
                .commitAllowingStateLoss();
    }

    /**
     * The transition is pushed onto the back stack, so back returns to the previous step, and the
     * four animations cover enter, exit and the reversed pop.
     */
    @Override
    public void showTfaOptions() {
        // Step 2 is the recovery email step.
        getChildFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right)
                .replace(R.id.fragment_container, TwoFactorStepFragment.newInstance(2))
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /**
     * Pushes step 1, the password form, with the same slide transition and back stack entry.
     */
    @Override
    public void finishScreen() {
        getChildFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right)
                .replace(R.id.fragment_container, TwoFactorStepFragment.newInstance(1))
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /**
     * Pushes step 3, the email verification code form.
     */
    @Override
    public void showEmailSaved() {
        getChildFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right)
                .replace(R.id.fragment_container, TwoFactorStepFragment.newInstance(3))
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /**
     * If showLoading has not stored an overview step on this instance, there is nothing to update,
     * so the screen is closed instead.
     */
    @Override
    public void setTfaChecked(boolean checked) {
        if (stepFragment == null) {
            Navigator.finish(this);
        } else {
            stepFragment.setTwoFactorEnabled(checked);
        }
    }

    @Override
    public void submitInput(int origin, CharSequence[] input) {
        presenter.onDialogItemSelected(origin, input);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // INVISIBLE keeps the bar hidden until the presenter calls setLoading(true).
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.INVISIBLE);
        // Both presenter calls run after onCreateView has created progressBar, so loading
        // callbacks can already use it.
        presenter.loadStatus();
        presenter.onViewReady();
    }

    @Override
    public void onResendCode() {
        presenter.sendVerificationCode();
    }

    /**
     * Created in onCreateView; setLoading assumes the view exists.
     */
    private ProgressBar progressBar;
    /**
     * Created in onCreate; every StepListener method assumes onCreate has run.
     */
    private SecuritySettingsPresenter presenter;
    /**
     * Holds only the step 0 fragment; later steps pushed by the other show methods are not
     * tracked.
     */
    private TwoFactorStepFragment stepFragment;
}
