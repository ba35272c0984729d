/*
 * Runs the two-step login check. It builds a container whose child slot shows one TfaStepFragment
 * at a time, and passes each StepHost call on to a TfaPresenter it creates from the "error"
 * argument. The presenter calls back through TfaView to toggle the progress bar, swap in the
 * password step (1) or the code step (3), and open the main screen once login completes. Step
 * fragments find this host through getParentFragment, so they must be added with
 * getChildFragmentManager, as done here.
 */
package twofactor;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.widget.ContainerLayout;

import app.base.BackHandler;
import app.base.Navigator;

import app.base2.ToolbarFragment;

import app.main.MainFragment;

import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.Utils;

public class TfaHostFragment extends ToolbarFragment implements TfaView, TfaStepFragment.StepHost, BackHandler {

    private TfaPresenter presenter;
    private ProgressBar progressBar;

    @Override
    public boolean canForgotPassword() {
        return presenter.isEmailTfa();
    }

    @Override
    public boolean onBackPressed() {
        // Returning true marks the press as handled; instead of navigating anywhere, the whole
        // task is moved to the background.
        getActivity().moveTaskToBack(true);
        return true;
    }

    @Override
    public String getMaskedEmail() {
        return presenter.getMaskedEmail();
    }

    @Override
    public void sendVerificationCode() {
        presenter.sendVerificationCode();
    }

    @Override
    public String getTfaToken() {
        return presenter.getTfaToken();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter needs savedInstanceState to tell a fresh start from a restore, and the
        // "error" argument, whose text all later checks parse by prefix and '|' positions.
        this.presenter = new TfaPresenter(this, savedInstanceState, getArguments().getString("error"));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup root, final Bundle savedInstanceState) {
        ContainerLayout view = new ContainerLayout(getActivity());
        FrameLayout contentView = new FrameLayout(view.getContext());
        // The id lets showPasswordStep and showCodeStep place step fragments into this frame; -1
        // is MATCH_PARENT on both axes.
        contentView.setId(R.id.fragment_container);
        view.addView(contentView, -1, -1);
        progressBar = new ProgressBar(view.getContext(), null, android.R.attr.progressBarStyleHorizontal);
        view.addView(progressBar, LayoutParamsFactory.createFrameParamsWithMargins(-1, -2, Gravity.TOP, 0, KeyboardUtils.getTopOffset(getActivity()) - Utils.dpToPxRounded(7.0f), 0, 0));
        return view;
    }

    @Override
    public boolean isBusy() {
        return presenter.isSubmitting();
    }

    @Override
    public void submitCode(int step, CharSequence value) {
        presenter.submitCode(step, value);
    }

    @Override
    public void showProgress(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showCodeStep() {
        // This runs from a network result, possibly after state was saved, so
        // commitAllowingStateLoss avoids the exception a plain commit throws then; the back stack
        // entry keeps the password step so a pop can bring it back with the reverse slide.
        getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right)
                .replace(R.id.fragment_container, TfaStepFragment.newInstance(3))
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the verification hash so a recreated presenter can still pair the typed code with
        // it in step 3.
        presenter.saveState(outState);
    }

    @Override
    public void showPasswordStep() {
        // Called from initialize during onViewCreated, before any state is saved, so a plain
        // commit is enough; the first step adds no back stack entry.
        getChildFragmentManager().beginTransaction().replace(R.id.fragment_container, TfaStepFragment.newInstance(1)).commit();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.INVISIBLE);
        // Must run after onCreateView, because showPasswordStep needs the fragment_container frame
        // to exist.
        presenter.initialize();
    }

    @Override
    public void resendCode() {
        presenter.resendVerificationCode();
    }

    @Override
    public void openNextScreen() {
        Navigator.open(getActivity(), MainFragment.class, null);
    }
}
