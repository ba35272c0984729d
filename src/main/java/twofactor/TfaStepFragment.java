/*
 * Shows one step of the two-factor flow, chosen by the step argument: step 1 is a password form
 * and step 3 an e-mail code form, each built in code as the single row of the inherited
 * recyclerView. Every button hands its action to the parent fragment through StepHost, and
 * onCreate checks that the parent implements it. The forms read display data (masked e-mail, token
 * hint, whether forgot-password applies) from the host when the row is created. They submit the
 * typed text together with this fragment's step number.
 */
package twofactor;

import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.RecyclerAdapters;

import app.base.BaseFragment3;

import app.util.Fonts;
import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;

public class TfaStepFragment extends BaseFragment3 {

   /**
    * 1 or 3 in the flow shown; any other value reaches the RuntimeException in onCreateViewHolder.
    */
   private int step;
   /**
    * Set in onCreate from the parent fragment and cleared in onDetach.
    */
   private StepHost host;

   /**
    * The step goes into the arguments bundle, which the fragment manager keeps across recreation,
    * so onCreate always reads it from there.
    */
   public static TfaStepFragment newInstance(int step)
   {
       Bundle arguments = new Bundle();
       arguments.putInt("step", step);
       TfaStepFragment stepFragment = new TfaStepFragment();
       stepFragment.setArguments(arguments);
       return stepFragment;
   }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.step = getArguments().getInt("step");
        Fragment hostFragment = getParentFragment();
        // Fails at once unless this fragment was added by a StepHost's child fragment manager, as
        // TfaHostFragment does.
        if (!(hostFragment instanceof StepHost)) {
            throw new AssertionError();
        }
        this.host = (StepHost) hostFragment;
        // Step 1 gets the two-factor title; every other step, 3 included, gets the verification
        // title.
        setTitle((step == 1) ? R.string.two_factor_auth: R.string.verification);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.host = null;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        this.recyclerView.setItemAnimator(null);
        // The adapter has exactly one row, which holds the whole form for this step.
        this.recyclerView.setAdapter(new StepAdapter());
    }

    class StepAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int codeViewType;
        private final int passwordViewType;

        StepAdapter() {
            this.passwordViewType = 5;
            this.codeViewType = 7;
        }

        /**
         * Ignored while a request is in flight. Otherwise the presenter requests an e-mail code;
         * on success it stores the token and replaces this step with step 3.
         */
        private void onForgotClicked(View v) {
            if (TfaStepFragment.this.host.isBusy()) {
                return;
            }
            TfaStepFragment.this.host.sendVerificationCode();
        }

        /**
         * After the busy guard, an empty-field check marks the input and focuses it instead of
         * sending; only non-blank text reaches submitCode.
         */
        private void onPasswordSubmitClicked(EditText input, View v) {
            if (TfaStepFragment.this.host.isBusy()) {
                return;
            }
            if (Utils.isBlank(input.getText())) {
                input.setError(TfaStepFragment.this.getString(R.string.field_required));
                input.requestFocus();
                return;
            }
            TfaStepFragment.this.host.submitCode(TfaStepFragment.this.step, input.getText());
        }

        private void onResendClicked(View v) {
            // Goes straight to resendCode; on success the presenter replaces the stored token and
            // shows the sent message through showErrorCode.
            TfaStepFragment.this.host.resendCode();
        }

        /**
         * Uses the same checks as the password form, but this fragment's step is 3 here, so the
         * presenter pairs the code with the stored verification hash.
         */
        private void onCodeSubmitClicked(EditText input, View v) {
            if (TfaStepFragment.this.host.isBusy()) {
                return;
            }
            if (Utils.isBlank(input.getText())) {
                input.setError(TfaStepFragment.this.getString(R.string.field_required));
                input.requestFocus();
                return;
            }
            TfaStepFragment.this.host.submitCode(TfaStepFragment.this.step, input.getText());
        }

        @Override
        public int getItemCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Example: step 1 gives type 5 and step 3 gives 7; any other step gives the adapter's
            // default type 0, which onCreateViewHolder rejects.
            if (TfaStepFragment.this.step == 1) {
                return 5;
            }
            return TfaStepFragment.this.step == 3 ? 7 : super.getItemViewType(position);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Type 5 builds the password form: a header, a password input with a visibility
            // toggle, Continue, and a forgot-password button only for e-mail two-factor.
            if (viewType == 5) {
                LinearLayout container = new LinearLayout(parent.getContext());
                container.setOrientation(LinearLayout.VERTICAL);
                TextView header = new TextView(container.getContext());
                container.addView(header, LayoutParamsFactory.createLinearParams(-1, -2));
                header.setTextColor(ThemeColors.getColor(ThemeColors.primaryTextKey));
                header.setTypeface(Fonts.regular());
                header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
                header.setText(R.string.tfa_has_been_activated_on_this_ac____);
                header.setId(R.id.title_tv);
                TextInputLayout inputLayout = (TextInputLayout) TfaStepFragment.this.getLayoutInflater().inflate(R.layout.view_input_with_field, container, false);
                container.addView(inputLayout, LayoutParamsFactory.createLinearParamsFull(-1, -2, 0, 0, Utils.dpToPxRounded(8.0f), 0, Utils.dpToPxRounded(8.0f)));
                EditText input = inputLayout.getEditText();
                input.setSingleLine();
                // The hint shows the token taken from the error text; getTfaToken returns null for
                // prefixes other than "TFAH|" and "TFAEH".
                input.setHint(TfaStepFragment.this.host.getTfaToken());
                input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
                input.setTypeface(Fonts.regular());
                input.setId(R.id.code_tf);
                inputLayout.setTypeface(Fonts.regular());
                inputLayout.setHint(TfaStepFragment.this.getString(R.string.password));
                inputLayout.requestFocus();
                input.requestFocus();
                inputLayout.setPasswordVisibilityToggleEnabled(true);
                // TYPE_TEXT_VARIATION_PASSWORD masks the characters; the toggle set above lets the
                // user reveal them.
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                MaterialButton continueBtn = new MaterialButton(container.getContext());
                container.addView(continueBtn, LayoutParamsFactory.createLinearParamsFull(-1, -2, 0, 0, Utils.dpToPxRounded(8.0f), 0, 0));
                continueBtn.setTypeface(Fonts.medium());
                continueBtn.setAllCaps(false);
                continueBtn.setTag(Integer.valueOf(viewType));
                continueBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
                continueBtn.setText(R.string._continue);
                continueBtn.setMinHeight(Utils.dpToPxRounded(56.0f));
                // True only when the error starts with "TFAE", which includes "TFAEH".
                if (TfaStepFragment.this.host.canForgotPassword()) {
                    MaterialButton forgotBtn = new MaterialButton(container.getContext(), null, R.style.Widget_MaterialComponents_Button_TextButton);
                    container.addView(forgotBtn, LayoutParamsFactory.createLinearParamsFull(-2, -2, 1, 0, Utils.dpToPxRounded(8.0f), 0, 0));
                    forgotBtn.setTypeface(Fonts.medium());
                    forgotBtn.setAllCaps(false);
                    forgotBtn.setTag(Integer.valueOf(viewType));
                    forgotBtn.setGravity(Gravity.CENTER);
                    forgotBtn.setBackground(KeyboardUtils.createButtonBackground(container.getContext()));
                    forgotBtn.setTextColor(ThemeColors.accentColor);
                    forgotBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
                    forgotBtn.setText(R.string.forgot_password);
                    forgotBtn.setMinHeight(Utils.dpToPxRounded(56.0f));
                    forgotBtn.setOnClickListener(v -> StepAdapter.this.onForgotClicked(v));
                }
                container.setPadding(Utils.dpToPxRounded(16.0f), Utils.dpToPxRounded(16.0f), Utils.dpToPxRounded(16.0f), Utils.dpToPxRounded(16.0f));
                // The container is the row's root view, so it needs RecyclerView.LayoutParams:
                // full width and wrap height.
                container.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
                // The lambda captures this row's input, so each click reads the field's current
                // text rather than a copy taken at build time.
                continueBtn.setOnClickListener(v -> StepAdapter.this.onPasswordSubmitClicked(input, v));
                return new RecyclerAdapters.SectionViewHolder(container);
            } else if (viewType == 7) {
                LinearLayout container2 = new LinearLayout(parent.getContext());
                container2.setOrientation(LinearLayout.VERTICAL);
                TextView header2 = new TextView(container2.getContext());
                container2.addView(header2, LayoutParamsFactory.createLinearParams(-1, -2));
                header2.setTextColor(ThemeColors.getColor(ThemeColors.primaryTextKey));
                header2.setTypeface(Fonts.regular());
                header2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
                header2.setText(TfaStepFragment.this.getString(R.string.verification_email_header_text, TfaStepFragment.this.host.getMaskedEmail()));
                header2.setId(R.id.title_tv);
                TextInputLayout inputLayout2 = (TextInputLayout) TfaStepFragment.this.getLayoutInflater().inflate(R.layout.view_input_with_field, container2, false);
                container2.addView(inputLayout2, LayoutParamsFactory.createLinearParamsFull(-1, -2, 0, 0, Utils.dpToPxRounded(8.0f), 0, Utils.dpToPxRounded(8.0f)));
                EditText input2 = inputLayout2.getEditText();
                input2.setSingleLine();
                input2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
                input2.setTypeface(Fonts.regular());
                input2.setId(R.id.code_tf);
                inputLayout2.setTypeface(Fonts.regular());
                inputLayout2.setHint(TfaStepFragment.this.getString(R.string.confirmation_code));
                inputLayout2.requestFocus();
                input2.requestFocus();
                // Numeric keyboard, digits only.
                input2.setInputType(InputType.TYPE_CLASS_NUMBER);
                MaterialButton continueBtn2 = new MaterialButton(container2.getContext());
                container2.addView(continueBtn2, LayoutParamsFactory.createLinearParams(-1, -2));
                continueBtn2.setTypeface(Fonts.medium());
                continueBtn2.setAllCaps(false);
                continueBtn2.setTag(Integer.valueOf(viewType));
                continueBtn2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
                continueBtn2.setText(R.string._continue);
                continueBtn2.setMinHeight(Utils.dpToPxRounded(56.0f));
                MaterialButton resendBtn = new MaterialButton(container2.getContext(), null, R.style.Widget_MaterialComponents_Button_TextButton);
                container2.addView(resendBtn, LayoutParamsFactory.createLinearParamsFull(-2, -2, 1, 0, Utils.dpToPxRounded(8.0f), 0, 0));
                resendBtn.setTypeface(Fonts.medium());
                resendBtn.setAllCaps(false);
                resendBtn.setTag(Integer.valueOf(viewType));
                resendBtn.setGravity(Gravity.CENTER);
                resendBtn.setBackground(KeyboardUtils.createButtonBackground(container2.getContext()));
                resendBtn.setTextColor(ThemeColors.accentColor);
                resendBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
                resendBtn.setText(R.string.resend_code);
                resendBtn.setMinHeight(Utils.dpToPxRounded(56.0f));
                resendBtn.setOnClickListener(v -> StepAdapter.this.onResendClicked(v));
                container2.setPadding(Utils.dpToPxRounded(16.0f), Utils.dpToPxRounded(16.0f), Utils.dpToPxRounded(16.0f), Utils.dpToPxRounded(16.0f));
                container2.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
                continueBtn2.setOnClickListener(v -> StepAdapter.this.onCodeSubmitClicked(input2, v));
                return new RecyclerAdapters.SectionViewHolder(container2);
            } else {
                // Reached only for a type other than 5 or 7, that is, for a step other than 1 or
                // 3.
                throw new RuntimeException();
            }
        }
    }

    /**
     * Lists the calls a step fragment needs from its parent: the queries isBusy, canForgotPassword
     * and two display strings, and the three actions submitCode, sendVerificationCode and
     * resendCode.
     */
    public interface StepHost {
        boolean canForgotPassword();

        boolean isBusy();

        void submitCode(int step, CharSequence value);

        String getMaskedEmail();

        void sendVerificationCode();

        String getTfaToken();

        void resendCode();
    }
}
