/*
 * Renders one step of two-factor setup, chosen by the "step" argument, as a RecyclerView whose
 * StepAdapter picks rows for that step. Step 0 shows a spinner until setTwoFactorEnabled supplies
 * the state, then either an enable prompt or a banner followed by three option rows. Steps 1 and 2
 * show a password or email form with a confirmation field, and step 3 shows a code field with
 * continue and resend buttons. Every user action goes to the parent fragment through StepListener,
 * which onCreate checks for. The forms validate locally and do not submit while host.isLoading()
 * is true.
 */
package app.twofactor;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.RecyclerAdapters;
import com.cyvevo.ondjoss.widget.IconListItemView;

import app.base.BaseFragment3;
import app.widget.InviteView;

import app.util.ColorUtils;
import app.util.Fonts;
import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;

public class TwoFactorStepFragment extends BaseFragment3 {

    // step: 0 overview, 1 password, 2 recovery email, 3 email verification code
    public static TwoFactorStepFragment newInstance(int step) {
        // The step index travels in the arguments bundle so it survives fragment recreation;
        // onCreate reads it back under the same key.
        final Bundle args = new Bundle();
        args.putInt("step", step);
        final TwoFactorStepFragment fragment = new TwoFactorStepFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Steps talk only to the fragment returned by getParentFragment(), so it must implement StepListener.
        // Otherwise creation fails at once instead of on the first click.
        final Fragment host = getParentFragment();

        if (host instanceof StepListener) {
            this.host = (StepListener) host;
        } else {
            throw new AssertionError(getParentFragment()
                    + " must implement " + StepListener.class.getSimpleName());
        }

        // Requires arguments set by newInstance, since getArguments() returns null otherwise and
        // this line throws. The title is two_factor_auth for 0, password for 1, email_address for
        // 2 and verification for any other value.
        step = getArguments().getInt("step");
        setTitle(step == 0
                ? R.string.two_factor_auth
                : step == 1 ?
                R.string.password : step == 2
                ? R.string.email_address
                : R.string.verification);
    }

    /**
     * Three states: null means status not known yet, so step 0 shows the spinner row; true or
     * false picks the banner layout or the enable prompt.
     */
    private Boolean twoFactorEnabled = null;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no item animator, the notifyDataSetChanged in setTwoFactorEnabled swaps rows
        // without animation. The adapter is created here, so setTwoFactorEnabled must not be
        // called before the view is created.
        recyclerView.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(null);
        adapter = new StepAdapter();
        recyclerView.setAdapter(adapter);

        // Skip is offered only on the email step and only when the host has no recovery email.
        // SHOW_AS_ACTION_NEVER places it in the overflow menu, which is why the overflow icon is
        // tinted next.
        if (step == 2 && !host.hasRecoveryEmail()) {
            getToolbar().getMenu().add(R.string.skip).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER).setOnMenuItemClickListener(this::onSkipClicked);

            final Drawable overflowIcon = getToolbar().getOverflowIcon();

            // The toolbar may have no overflow icon; mutate() keeps the color filter from changing
            // other users of the same drawable state.
            if (overflowIcon != null) {
                overflowIcon.mutate().setColorFilter(ThemeColors.getColor(ThemeColors.KEY_TOOLBAR_ICON), PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Returns true to mark the menu click as handled.
     */
    private boolean onSkipClicked(final MenuItem menuItem) {
        host.onSkip();
        return true;
    }

    /**
     * A full refresh is needed because both the row count and the row types depend on this flag:
     * step 0 goes from one row to four when true, and stays at one row when false.
     */
    public void setTwoFactorEnabled(final boolean enabled) {
        twoFactorEnabled = enabled;
        adapter.notifyDataSetChanged();
    }

    /**
     * Host contract for the step fragments: submitInput receives the step index as origin, and
     * onOptionSelected receives the clicked adapter position.
     */
    public interface StepListener {
        boolean isLoading();

        void submitInput(int origin, CharSequence[] input);

        boolean hasRecoveryEmail();

        String getVerificationEmail();

        void onResendCode();

        void onSkip();

        void onNext();

        void onOptionSelected(int option);
    }

    private StepListener host;
    private int step;
    private StepAdapter adapter;

    class StepAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * View type codes are returned by getItemViewType and switched on in onCreateViewHolder;
         * each value must stay distinct.
         */
        private final int TYPE_PROGRESS = 1;
        private final int TYPE_SECURITY_PROMPT = 2;
        private final int TYPE_ENABLED_BANNER = 3;
        private final int TYPE_OPTION = 4;
        private final int TYPE_PASSWORD = 5;
        private final int TYPE_EMAIL = 6;
        private final int TYPE_VERIFY = 7;
        /**
         * Row positions for the enabled layout, assigned in getItemCount; -1 means the row is
         * absent, so no adapter position matches it.
         */
        private int rowHeader = -1;
        private int rowEmail = -1;
        private int rowPassword = -1;
        private int rowDisable = -1;

        @Override
        public int getItemViewType(final int position) {
            // Only step 0 varies by row and state; steps 1 to 3 each have one fixed form type. Any
            // other step falls back to the default type 0, which onCreateViewHolder rejects by
            // throwing.
            if (step == 0) {
                if (twoFactorEnabled == null) {
                    return TYPE_PROGRESS;
                }

                if (!twoFactorEnabled) {
                    return TYPE_SECURITY_PROMPT;
                }

                // In the enabled layout, row 0 is the banner and every other row is an option.
                return position == rowHeader
                        ? TYPE_ENABLED_BANNER
                        : TYPE_OPTION;
            } else if (step == 2) {
                return TYPE_EMAIL;
            } else if (step == 1) {
                return TYPE_PASSWORD;
            } else if (step == 3) {
                return TYPE_VERIFY;
            } else {
                return super.getItemViewType(position);
            }
        }

        @Override
        public int getItemCount() {
            // Row positions are reset and reassigned on each count, so getItemViewType and
            // onBindViewHolder read the layout matching the latest state.
            if (step != 0) {
                return 1;
            }

            rowHeader = -1;
            rowEmail = -1;
            rowPassword = -1;
            rowDisable = -1;
            if (twoFactorEnabled == null || !twoFactorEnabled) {
                return 1;
            } else {
                // Enabled layout example: 0 banner, 1 recovery email, 2 edit password, 3 disable,
                // for a count of 4.
                rowHeader = 0;
                rowEmail = 1;
                rowPassword = 2;
                rowDisable = 3;
            }
            return 4;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Only option rows need binding; every other row type is fully built in
            // onCreateViewHolder.
            if (holder.getItemViewType() == TYPE_OPTION) {
                String label;
                int icon;
                boolean enabled = true;

                if (position == rowEmail) {
                    // The label follows the host at bind time: with no recovery email the row
                    // reads add_recovery_email, otherwise edit_recovery_email.
                    label = getString(host.hasRecoveryEmail()
                            ? R.string.edit_recovery_email
                            : R.string.add_recovery_email);
                    icon = R.drawable.ic_mail_outline_black_24dp;
                } else if (position == rowPassword) {
                    label = getString(R.string.edit_password);
                    icon = R.drawable.ic_lock_outline_black_24dp;
                } else if (position == rowDisable) {
                    label = getString(R.string.disable);
                    icon = R.drawable.ic_close_white_24dp;
                    // The last bindWithIcon argument is false only for the disable row.
                    enabled = false;
                } else {
                    // Positions matching no option row are left unbound.
                    return;
                }

                ((IconListItemView) holder.itemView).bindWithIcon(label, null, icon, enabled);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_PROGRESS) {
                final ProgressBar progressBar = new ProgressBar(parent.getContext());
                final FrameLayout container = new FrameLayout(parent.getContext());
                // The spinner wraps its size and is centered, with a 64 dp bottom margin that
                // lifts it above the true center; the container fills the list.
                container.addView(progressBar, LayoutParamsFactory.frameWithMargins(-2, -2, Gravity.CENTER,
                        0, 0, 0, Utils.dp(64)));
                container.setLayoutParams(new RecyclerView.LayoutParams(-1, -1));
                return new RecyclerAdapters.SectionViewHolder(container);
            } else if (viewType == TYPE_SECURITY_PROMPT) {
                final InviteView invite = new InviteView(parent.getContext());
                invite.getTitle().setText(R.string.need_more_security);
                invite.getSubtitle().setText(R.string.two_step_auth_desc);
                invite.getImage().setImageResource(R.drawable.round_lock_open_black_48);
                invite.getImage().setColorFilter(ColorUtils.getColor(R.color.blue_grey_400), PorterDuff.Mode.SRC_IN);
                invite.getButton().setText(R.string.enable);
                final FrameLayout container = new FrameLayout(parent.getContext());
                container.addView(invite, LayoutParamsFactory.frameWithMargins(-2, -2, Gravity.CENTER,
                        0, 0, 0, Utils.dp(56)));
                // The enable button calls host.onNext, which the setup fragment passes to
                // presenter.onFinishRequested.
                invite.getButton().setOnClickListener(this::onNextClicked);
                container.setLayoutParams(new RecyclerView.LayoutParams(-1, -1));
                return new RecyclerAdapters.SectionViewHolder(container);
            } else if (viewType == TYPE_ENABLED_BANNER) {
                final FrameLayout container = new FrameLayout(parent.getContext());
                final ImageButton lockIcon = new ImageButton(container.getContext());
                // An 88 dp circle sits 24 dp below the top. The text's 124 dp top margin equals 24
                // plus 88 plus 12, placing it 12 dp under the circle.
                container.addView(lockIcon, LayoutParamsFactory.frameWithMargins(Utils.dp(88), Utils.dp(88),
                        Gravity.CENTER | Gravity.TOP, 0, Utils.dp(24), 0, 0));
                lockIcon.setBackground(ThemeColors.createCircleDrawable(Utils.dp(88), ThemeColors.primaryColor));
                lockIcon.setImageResource(R.drawable.round_lock_white_48);
                final TextView bannerText = new TextView(container.getContext());
                container.addView(bannerText, LayoutParamsFactory.frameWithMargins(-2, -2, Gravity.CENTER | Gravity.TOP, Utils.dp(16), Utils.dp(124), Utils.dp(16), Utils.dp(16)));
                bannerText.setText(R.string.tfa_enabled_banner_text);
                bannerText.setTypeface(Fonts.regular());
                bannerText.setTextColor(ThemeColors.primaryColor);
                bannerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
                final View bottomRule = new View(container.getContext());
                // A full-width rule of height 1 at the bottom separates the banner from the option
                // rows.
                container.addView(bottomRule, LayoutParamsFactory.frame(-1, 1, Gravity.BOTTOM));
                bottomRule.setBackgroundColor(ThemeColors.dividerPaint.getColor());
                container.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
                return new RecyclerAdapters.SectionViewHolder(container);
            } else if (viewType == TYPE_OPTION) {
                return new RecyclerAdapters.SectionViewHolder(new IconListItemView(parent.getContext(), true)) {
                    {
                        // The click reports the row's adapter position (1 email, 2 password, 3
                        // disable), which the setup fragment passes to presenter.onDisableChoice.
                        itemView.setOnClickListener(v -> onItemClicked(v));
                    }

                    private void onItemClicked(final View v) {
                        host.onOptionSelected(getAdapterPosition());
                    }
                };
            } else if (viewType == TYPE_PASSWORD || viewType == TYPE_EMAIL) {
                final LinearLayout container = new LinearLayout(parent.getContext());
                container.setOrientation(LinearLayout.VERTICAL);

                // The password form has three fields: password, confirmation and an optional
                // third. The email form has two: email and confirmation.
                final EditText[] inputFields = new EditText[viewType == TYPE_PASSWORD
                        ? 3
                        : 2];

                for (int i = 0; i < inputFields.length; i++) {
                    final TextInputLayout textInput =
                            (TextInputLayout) getLayoutInflater().inflate(R.layout.view_input_with_field, container, false);
                    // Only the middle field gets margins, 8 dp above and below; the arguments
                    // after size are gravity, then left, top, right and bottom margins.
                    container.addView(textInput, i == 1
                            ? LayoutParamsFactory.linearWithMargins(-1, -2, 0, 0, Utils.dp(8), 0, Utils.dp(8))
                            : LayoutParamsFactory.linear(-1, -2));

                    final EditText field = textInput.getEditText();

                    // Styling, hints and input types apply only when the inflated layout supplies
                    // an EditText.
                    if (field != null) {
                        field.setSingleLine();
                        field.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        field.setTypeface(Fonts.regular());
                        textInput.setTypeface(Fonts.regular());

                        // The first field gets the main hint and the initial focus.
                        if (i == 0) {
                            textInput.setHint(getString(viewType == TYPE_PASSWORD
                                    ? R.string.password
                                    : R.string.email_address));
                            textInput.requestFocus();
                            field.requestFocus();
                        } else {
                            // Field 1 is the confirmation; field 2 exists only in the password
                            // form, gets the optional hint and keeps its default input type, since
                            // only fields 0 and 1 are set below.
                            textInput.setHint(getString(i == 1
                                    ? R.string.confirmation
                                    : R.string.hint_optional));
                        }

                        if (i == 0 || i == 1) {
                            int inputType;

                            if (viewType == TYPE_PASSWORD) {
                                // The toggle lets the user reveal the typed password.
                                textInput.setPasswordVisibilityToggleEnabled(true);
                                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                            } else {
                                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                            }
                            field.setInputType(inputType);
                        }

                        inputFields[i] = field;
                    }
                }

                final MaterialButton submitButton = new MaterialButton(container.getContext());
                // The button's top margin is 0 for the email form and 8 dp for the password form,
                // where it follows the unmargined third field.
                container.addView(submitButton, LayoutParamsFactory.linearWithMargins(-1, -2, 0, 0, viewType == TYPE_EMAIL ? 0 : Utils.dp(8), 0, 0));
                submitButton.setTypeface(Fonts.medium());
                submitButton.setAllCaps(false);
                // The tag carries the view type, which onSubmitClicked reads back, falling back to
                // the viewType argument when no tag is set.
                submitButton.setTag(viewType);
                submitButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                submitButton.setText(viewType == TYPE_PASSWORD
                        ? R.string.set_password
                        : R.string.set_email);
                submitButton.setMinHeight(Utils.dp(56));
                container.setPadding(Utils.dp(16), Utils.dp(16), Utils.dp(16), Utils.dp(16));
                container.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
                // The lambda captures this row's field array, so each click validates exactly
                // these fields.
                submitButton.setOnClickListener(v -> onSubmitClicked(submitButton, viewType, inputFields, v));

                return new RecyclerAdapters.SectionViewHolder(container);
            } else if (viewType == TYPE_VERIFY) {
                final LinearLayout container = new LinearLayout(parent.getContext());
                container.setOrientation(LinearLayout.VERTICAL);

                final TextView headerText = new TextView(container.getContext());
                container.addView(headerText, LayoutParamsFactory.linear(-1, -2));
                headerText.setTextColor(ThemeColors.getColor(ThemeColors.KEY_TEXT));
                headerText.setTypeface(Fonts.regular());
                headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                // The host's email fills the format string once, when the row is created.
                headerText.setText(getString(R.string.verification_email_header_text, host.getVerificationEmail()));

                final TextInputLayout textInput =
                        (TextInputLayout) getLayoutInflater().inflate(R.layout.view_input_with_field, container, false);
                container.addView(textInput, LayoutParamsFactory.linearWithMargins(-1, -2, 0, 0, Utils.dp(8), 0, Utils.dp(8)));
                final EditText field = textInput.getEditText();

                field.setSingleLine();
                field.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                field.setTypeface(Fonts.regular());
                textInput.setTypeface(Fonts.regular());
                textInput.setHint(getString(R.string.confirmation_code));
                textInput.requestFocus();
                field.requestFocus();
                // The number class limits the keyboard to digits.
                field.setInputType(InputType.TYPE_CLASS_NUMBER);

                final MaterialButton submitButton = new MaterialButton(container.getContext());
                container.addView(submitButton, LayoutParamsFactory.linear(-1, -2));
                submitButton.setTypeface(Fonts.medium());
                submitButton.setAllCaps(false);
                submitButton.setTag(viewType);
                submitButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                submitButton.setText(R.string._continue);
                submitButton.setMinHeight(Utils.dp(56));

                final MaterialButton resendButton = new MaterialButton(
                        container.getContext(), null, R.style.Widget_MaterialComponents_Button_TextButton);
                container.addView(resendButton, LayoutParamsFactory.linearWithMargins(-2, -2, Gravity.CENTER_HORIZONTAL, 0, Utils.dp(8), 0, 0));
                resendButton.setTypeface(Fonts.medium());
                resendButton.setAllCaps(false);
                resendButton.setTag(viewType);
                resendButton.setGravity(Gravity.CENTER);
                resendButton.setBackground(KeyboardUtils.getSelectableBackground(container.getContext()));
                resendButton.setTextColor(ThemeColors.accentColor);
                resendButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                resendButton.setText(R.string.resend_code);
                resendButton.setMinHeight(Utils.dp(56));
                resendButton.setOnClickListener(this::onResendClicked);
                container.setPadding(Utils.dp(16), Utils.dp(16), Utils.dp(16), Utils.dp(16));
                container.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
                // Submitting checks only that the code is not empty before handing it to the host.
                submitButton.setOnClickListener(v -> onSubmitSingleField(field, v));

                return new RecyclerAdapters.SectionViewHolder(container);
            } else {
                // Any type not listed above throws, so getItemViewType must return only these
                // codes.
                throw new RuntimeException();
            }
        }

        private void onNextClicked(final View v) {
            host.onNext();
        }

        private void onSubmitClicked(final MaterialButton submitButton,
                                     final int viewType, final EditText[] fields,
                                     final View v) {
            // While the host reports a request in flight, clicks are ignored to avoid duplicate
            // submissions.
            if (host.isLoading()) {
                return;
            }

            final int type = submitButton.getTag() == null
                    ? viewType
                    : (int) submitButton.getTag();
            final EditText focusField;

            if (Utils.isEmpty(fields[0].getText())) {
                fields[0].setError(getString(R.string.field_required));
                focusField = fields[0];
            } else if (type == TYPE_EMAIL && !Patterns.EMAIL_ADDRESS.matcher(fields[0].getText()).matches()) {
                fields[0].setError(getString(R.string.invalid));
                focusField = fields[0];
            } else if (fields[1].getText() == null
                    || !fields[1].getText().toString().equals(fields[0].getText().toString())) {
                fields[1].setError(getString(R.string.invalid));
                focusField = fields[1];
            } else {
                // Every field's text is sent in order, including the optional third password
                // field, with the step (1 or 2) as origin; the setup fragment forwards it to
                // presenter.onDialogItemSelected.
                final CharSequence[] input = new CharSequence[fields.length];
                int i;
                for (i = 0; i < fields.length; i++) {
                    input[i] = fields[i].getText();
                }
                host.submitInput(step, input);
                return;
            }

            // Focus moves to the field that carries the error.
            focusField.requestFocus();
        }

        private void onResendClicked(final View v) {
            host.onResendCode();
        }

        private void onSubmitSingleField(final EditText codeField, final View v) {
            if (host.isLoading()) {
                return;
            }

            // An empty code marks the field as required; otherwise it goes to the host as a
            // one-element array with origin 3.
            if (Utils.isEmpty(codeField.getText())) {
                codeField.setError(getString(R.string.field_required));
                codeField.requestFocus();
            } else {
                host.submitInput(step, new CharSequence[]{codeField.getText()});
            }
        }
    }
}
