package app.payment2;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.DialogBuilder;
import com.cyvevo.ondjoss.components.LoadingView;
import com.cyvevo.ondjoss.widget.ContainerLayout;

import app.base.BackHandler;
import app.base.Navigator;
import app.base2.ToolbarFragment;
import app.contacts.Contact;
import app.permission.RuntimePermissions;
import app.phoneauth.PhoneAuthFragment;
import rpc.Fee;
import app.rpc.Section;
import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.Fonts;
import app.util.ThemeColors;
import app.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Hosts each step of a direct transfer in one container and forwards every host callback to the
 * presenter, which owns the flow state. Step fragments read that state only through these getters.
 */
public class TransferFragment extends ToolbarFragment implements PaymentView,  DirectPayFragment.DirectPayHost, ContactPickerFragment.Host, AmountFragment.AmountCallbacks, PaymentMethodFragment.PaymentMethodCallbacks, PaymentReviewFragment.PaymentHost, TransactionStatusFragment.PaymentStatusSource, BackHandler {
    private DirectPayFragment inputFragment;
    private ContactPickerFragment confirmFragment;
    private LoadingView loadingView;
    private AmountFragment paymentFragment;
    private PaymentMethodFragment resultFragment;
    private PaymentReviewFragment summaryFragment;
    private TransactionStatusFragment progressFragment;
    private DirectPaymentPresenter presenter;

    @Override
    public void navigateBack() {presenter.navigateBack();}

    @Override
    public void dismiss() {
        // FLAG_IGNORE_GLOBAL_SETTING makes the tap feedback fire even when the user has turned
        // haptics off system-wide.
        getRootView().performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        loadingView.start();
    }

    @Override
    public Section getSource() {return presenter.getDebitAccount();}

    @Override
    public Contact getContact() {return presenter.getContact();}

    @Override
    public SpmFormState getPaymentMethod() {return presenter.getSelectedOption();}

    @Override
    public void selectItem(int i) {presenter.validateDebitAccount(i);}

    @Override
    public int getAmount() {return presenter.getAmount();}
    
    @Override
    public String getReference() {return presenter.getNote();}

    @Override
    public void showFailure() {
        if (resultFragment != null) resultFragment.refreshList();
    }

    @Override
    public void runOnUi(Runnable runnable) {
        // The runnable runs only after READ_CONTACTS is granted. If permission is permanently
        // refused, the contact_permanent_refuse_desc text is shown instead.
        RuntimePermissions.withFragment(this)
                .permission(Manifest.permission.READ_CONTACTS)
                .permanentlyDeniedMessage(fg(R.string.contact_permanent_refuse_desc))
                .onGranted(runnable)
                .request();
    }

    @Override
    public List<SpmFormState> getMethods() {return presenter.getDebitOptions();}

    @Override
    public boolean isDone() {return presenter.isSuccessful();}

    @Override
    public void stopListening() {presenter.cancelAllRequests();}

    @Override
    public boolean canClose() {return presenter.hasDebitResult();}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is built first, from the same bundle that saveState wrote. The bundle is
        // null on a fresh start.
        presenter = new DirectPaymentPresenter(this, savedInstanceState);
        // Only on a restore can the step fragments already exist. Each is looked up by the
        // class-name tag it was placed under, and any step that was never reached comes back null.
        if (savedInstanceState != null) {
            inputFragment = (DirectPayFragment) Cf().k0(DirectPayFragment.class.getName());
            confirmFragment = (ContactPickerFragment) Cf().k0(ContactPickerFragment.class.getName());
            paymentFragment = (AmountFragment) Cf().k0(AmountFragment.class.getName());
            resultFragment = (PaymentMethodFragment) Cf().k0(PaymentMethodFragment.class.getName());
            summaryFragment = (PaymentReviewFragment) Cf().k0(PaymentReviewFragment.class.getName());
            progressFragment = (TransactionStatusFragment) Cf().k0(TransactionStatusFragment.class.getName());
        }
    }

    @Override
    public void submitPayment() {presenter.submitPayment();}

    @Override
    public boolean canAddMethod() {return presenter.isLoadingOptions();}

    @Override
    public void loadMethods() {presenter.resetPending();}

    @Override
    public void onRecentSelected(int position) {presenter.onContactClick(position);}

    @Override
    public void onContactSelected(int position) {presenter.onQuickPay(position);}

    @Override
    public void onAddMethod() {presenter.showHelp();}

    @Override
    public void onCardSelected(int position) {presenter.selectOption(position);}
    
    @Override
    public List<Contact> getRecentContacts() {return presenter.getFilteredContacts();}

    @Override
    public boolean isLoading3() {return presenter.isLoadingAccounts();}

    @Override
    public void close2() {
        // This is the first step. Unlike the later steps, it gets no slide animation and no
        // g(null) call.
        Cf().p()
                .s(R.id.fragment_container, inputFragment = new DirectPayFragment(), DirectPayFragment.class.getName())
                .i();
        Cf().g0();
    }

    @Override
    public boolean onBackPressed() {
        // Once the status step exists, back is no longer handled here and false is returned to the
        // caller. Before that, one step is undone while Cf().q0() is positive.
        if (progressFragment == null && Cf().q0() > 0) {
            Cf().d1();
            return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every step transaction targets R.id.fragment_container, so this id must stay on the root
        // view.
        ContainerLayout containerView = new ContainerLayout(xf());
        containerView.setId(R.id.fragment_container);
        // -1, -1 makes the loading view fill the container.
        containerView.addView(loadingView = new LoadingView(Fh(), 0), LayoutParamsFactory.createFrameParams(-1, -1));
        return containerView;
    }

    @Override
    public void navigateBack2() {presenter.navigateBack2();}

    @Override
    public void openPhoneAuth() {Navigator.startForResult(xf(), PhoneAuthFragment.class, null, 1, this);}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The flow starts only once the container view exists, since the presenter's first
        // callbacks place fragments into it.
        presenter.onFirstLoad();
    }

    @Override
    public void refresh(String query) {presenter.setQuery(query);}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Presenter state goes into the same bundle that onCreate later hands back to the
        // presenter's constructor.
        presenter.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public String getSearchQuery() {return presenter.getQuery();}

    @Override
    public void completeLoading() {presenter.unregisterListener();}

    @Override
    public void showPin(String code) {presenter.showPhonePicker(code);}

    @Override
    public void startLoading() {confirmFragment.refresh();}
    
    @Override
    public List<Contact> getContacts() {return presenter.getFilteredRecent();}

    @Override
    public void setButtonEnabled(boolean enabled) {
        // The contact step may not have been created yet. In that case there is nothing to update.
        if (confirmFragment == null) {
            return;
        }
        confirmFragment.setLoading(enabled);
    }

    @Override
    public boolean isLoading() {return presenter.isContactsSyncing();}

    @Override
    public void refreshPin() {
        // Does nothing until clearFields has created the status step.
        if (progressFragment == null) {
            return;
        }
        progressFragment.refresh();
    }

    @Override
    public void clearFields() {
        FragmentTransaction transaction = Cf().p();
        transaction.u(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right);
        // Assigning progressFragment here is what makes onBackPressed stop handling back.
        transaction.s(R.id.fragment_container, progressFragment = new TransactionStatusFragment(), TransactionStatusFragment.class.getName());
        transaction.i();
        Cf().g0();
    }

    @Override
    public String getAccountNumber() {return presenter.getReference();}

    @Override
    public void updateProgress(int amount, int max) {
        // Valid only after showSuccess has placed the AmountFragment.
        paymentFragment.showAmountError(amount, max);
    }

    @Override
    public boolean hasExtraStep() {return presenter.isDebited();}

    @Override
    public void showErrorMessage() {
        inputFragment.refresh();
    }

    @Override
    public void navigateBack3() {
        FragmentTransaction transaction = Cf().p();
        transaction.u(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right);
        transaction.s(R.id.fragment_container, resultFragment = new PaymentMethodFragment(), PaymentMethodFragment.class.getName());
        transaction.g(null);
        transaction.i();
        Cf().g0();
    }

    @Override
    public void onDataReceived(int id, boolean state, Bundle bundle) {
        presenter.onPageSelected(id, state, bundle);
    }

    @Override
    public void onInputChanged(Editable first, Editable second) {
        presenter.onInputChanged(first, second);
    }

    /**
     * Checks the trimmed text. If it is invalid, the field shows an error naming the number type
     * and keeps focus, and the dialog stays open. If it is valid, the trimmed text is passed on
     * before the dialog is dismissed. The validator must return a Boolean, because a null result
     * fails the cast.
     */
    private void validateAndSubmit(Function validator, EditText field, String name, Consumer consumer, BottomSheetDialog dialog, View button) {
        String query = String.valueOf(field.getText()).trim();
        if (!(boolean) validator.apply(query)) {
            field.setError(gg(R.string.invalid_s_number, name));
            field.requestFocus();
            return;
        }
        consumer.accept(field.getText().toString().trim());
        dialog.dismiss();
    }

    @Override
    public void showPaySuccess() {
        FragmentTransaction transaction = Cf().p();
        transaction.u(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right);
        transaction.s(R.id.fragment_container, summaryFragment = new PaymentReviewFragment(), PaymentReviewFragment.class.getName());
        transaction.g(null);
        transaction.i();
        Cf().g0();
    }

    /**
     * Assumes the selected contact has at least one phone. An empty list throws
     * IndexOutOfBoundsException.
     */
    @Override
    public String getSubtitleText() {return presenter.getContact().phones.get(0);}

    @Override
    public void showConfirm(String contactName, String phoneNumber, boolean showEditButton, Runnable onEdit) {
        AlertDialog.Builder builder = DialogBuilder.create(Gh())
                .u(R.string.non_existing_account)
                .i(gg(R.string.non_existing_account_desc, contactName, phoneNumber))
                .p(R.string.close, null);
        // The edit button is added only on request. Close has no listener, so it just dismisses.
        if (showEditButton) builder.m(R.string.edit, (dialog, which) -> onEditDialogClick(onEdit, dialog, which));
        builder.x();
    }

    @Override
    public void showSuccess() {
        FragmentTransaction transaction = Cf().p();
        transaction.u(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right);
        transaction.s(R.id.fragment_container, paymentFragment = new AmountFragment(), AmountFragment.class.getName());
        transaction.g(null);
        transaction.i();
        Cf().g0();
    }


    @Override
    public ArrayList<Section> getItems() {return presenter.getDebitAccounts();}
    
    @Override
    public void showEmpty() {
        FragmentTransaction transaction = Cf().p();
        transaction.u(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right);
        transaction.s(R.id.fragment_container, confirmFragment = new ContactPickerFragment(), ContactPickerFragment.class.getName());
        transaction.g(null);
        transaction.i();
        Cf().g0();
    }

    @Override
    public Fee getFeeQuote(String scheme) {return presenter.findFee(scheme);}

    /**
     * Static entry point that forwards to the private validateAndSubmit.
     */
    public static void onConfirmClick(TransferFragment transferFragment, Function validator, EditText field, String name, Consumer consumer, BottomSheetDialog dialog, View button) {
        transferFragment.validateAndSubmit(validator, field, name, consumer, dialog, button);
    }

    private static void onEditDialogClick(Runnable onEdit, DialogInterface dialog, int which) {
        onEdit.run();
    }

    private static void onContinueDialogClick(Runnable onContinue, DialogInterface dialog, int which) {
        onContinue.run();
    }

    private static void onRerunDialogClick(Runnable onRerun, DialogInterface dialog, int which) {
        onRerun.run();
    }

    @Override
    public void showDialog(String phoneNumber, Runnable onContinue, Runnable onRerun) {
        // Three choices: continue despite the failed check, rerun the check, or close without
        // acting.
        DialogBuilder.create(Gh())
                .u(R.string.error_on_check_warn_title)
                .i(gg(R.string.error_on_check_warn_desc, phoneNumber))
                .k(R.string.continue_the_process, (dialog, which) -> onContinueDialogClick(onContinue, dialog, which))
                .p(R.string.rerun_the_check, (dialog, which) -> onRerunDialogClick(onRerun, dialog, which))
                .m(R.string.close, null)
                .x();
    }

    private static void onNumberItemSelected(Consumer consumer, AlertDialog dialog, AdapterView parent, View view, int position, long id) {
        consumer.accept(position);
        dialog.dismiss();
    }

    @Override
    public void showChoices(String username, String phone, List<String> options, Consumer<Integer> consumer) {
        // The position handed to the consumer indexes options directly, because the adapter holds
        // options in the same order.
        AlertDialog.Builder builder = DialogBuilder.create(xf());
        builder.i(gg(R.string.direct_transfer_multi_correct_number_dialog_message, username, phone));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1) {
            @Override
            @NonNull
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                // The simple_list_item_1 row is a TextView, and it is restyled each time it is
                // bound, including when recycled.
                if (v instanceof TextView) {
                    ((TextView) v).setTypeface(Fonts.listItem());
                    ((TextView) v).setPadding(Utils.dpToPxRounded(24.0F), 0, 0, 0);
                    ((TextView) v).setTextColor(ThemeColors.get(ThemeColors.listItemText));
                }
                return v;
            }
        };
        ListView listView = new ListView(getContext());
        builder.w(listView);
        listView.setAdapter(adapter);
        // ArrayAdapter.addAll notifies the list by default, so filling the adapter after it is
        // attached still shows the rows.
        adapter.addAll(options);
        builder.d(true);
        // The dialog is built before the click listener is set, so the listener can capture it and
        // dismiss after the choice.
        AlertDialog dialog = builder.a();
        listView.setOnItemClickListener((parent, view, position, id) -> onNumberItemSelected(consumer, dialog, parent, view, position, id));
        dialog.show();
    }

    @Override
    public boolean isLoading2() {return presenter.isLoading();}

    private void styleBottomSheet(BottomSheetDialog dialog, EditText field, DialogInterface dialogInterface) {
        FrameLayout sheet = dialog.findViewById(R.id.design_bottom_sheet);
        if (sheet != null) {
            // Theme colours are applied only when the feature is off and the callback came from a
            // real show event.
            if (!isFeatureEnabled() && dialogInterface != null) {
                field.setTextColor(ThemeColors.get(ThemeColors.textPrimary));
                field.setHintTextColor(ThemeColors.get(ThemeColors.textSecondary));
                int color = ThemeColors.get(ThemeColors.dialogBackground);
                // SRC_IN keeps the sheet background's shape but replaces its colour with the
                // dialog background.
                sheet.getBackground().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
                // setNavigationBarColor exists only from API 21.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && dialog.getWindow() != null) {
                    dialog.getWindow().setNavigationBarColor(color);
                    KeyboardUtils.applyNavigationBarStyle(dialog.getWindow());
                    KeyboardUtils.applyWindowStyle(dialog.getWindow());
                }
            }
            BottomSheetBehavior.I(sheet).T(3);
        }
        KeyboardUtils.showKeyboard(field, Gh());
        hideKeyboard();
    }

    @Override
    public void showInput(String username, String phone, Function<String, Boolean> validator, Consumer<String> onSubmit) {
        BottomSheetDialog dialog = new BottomSheetDialog(Gh());
        LinearLayout container = new LinearLayout(xf());
        container.setOrientation(LinearLayout.VERTICAL);

        View indicator = new View(container.getContext());

        // The AND keeps the text colour's RGB and caps its alpha at 0x30. For example, 0xFF212121
        // & 0x30FFFFFF = 0x30212121, a faint handle of the same hue.
        indicator.setBackground(ThemeColors.roundedBackground(Utils.dpToPxRounded(6.0F), ThemeColors.get(ThemeColors.textPrimary) & 0x30FFFFFF));
        FrameLayout indicatorContainer = new FrameLayout(container.getContext());
        // A 36 x 5 dp drag handle centred in a 17 dp strip at the top of the sheet.
        indicatorContainer.addView(indicator, LayoutParamsFactory.createFrameParamsWithGravity(Utils.dpToPxRounded(36.0F), Utils.dpToPxRounded(5.0F), Gravity.CENTER));
        container.addView(indicatorContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPxRounded(17.0F)));

        TextView titleView = new TextView(container.getContext());
        container.addView(titleView, LayoutParamsFactory.createLinearParamsFull(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, Utils.dpToPxRounded(16.0F), Utils.dpToPxRounded(14.0F), Utils.dpToPxRounded(16.0F), 0));
        titleView.setText(R.string.beneficiary_number);
        titleView.setTextColor(ThemeColors.get(ThemeColors.textPrimary));
        titleView.setTypeface(Fonts.title());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

        TextView descView = new TextView(container.getContext());

        container.addView(descView, LayoutParamsFactory.createLinearParamsFull(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, Utils.dpToPxRounded(16.0F), Utils.dpToPxRounded(8.0F), Utils.dpToPxRounded(16.0F), Utils.dpToPxRounded(16.0F)));
        descView.setText(gg(R.string.beneficiary_number_input_desc, username));
        descView.setTextColor(ThemeColors.get(ThemeColors.textSecondary));
        descView.setTypeface(Fonts.body());
        descView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        descView.setLineSpacing(Utils.dpToPxRounded(2.0F), 1);
        TextInputLayout inputLayout = (TextInputLayout) LayoutInflater.from(container.getContext()).inflate(R.layout.view_input_with_field, container, false);
        EditText editText = inputLayout.findViewById(R.id.text_field);
        container.addView(inputLayout, LayoutParamsFactory.createLinearParamsFull(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, Utils.dpToPxRounded(16.0F), 0, Utils.dpToPxRounded(16.0F), 0));
        inputLayout.setTypeface(Fonts.body());
        editText.setTypeface(Fonts.body());
        inputLayout.setHint(fg(R.string.phone_number));
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
        editText.setSingleLine();
        editText.setMaxLines(1);
        // A known number is prefilled and fully selected, so typing replaces it. A null phone
        // leaves the field empty.
        if (phone != null) {
            editText.setText(phone);
            editText.setSelection(0, phone.length());
        }
        // Returning false from hasOverlappingRendering lets alpha changes draw without an
        // offscreen layer.
        MaterialButton button = new MaterialButton(new ContextThemeWrapper(container.getContext(), R.style.Widget_AppCompat_Button_Colored)) {
            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }
        };
        ActionClickListener listener;
        // The click runs validation against this field and closes this dialog only when the input
        // passes.
        button.setOnClickListener(listener = new ActionClickListener(this, validator, editText, username, onSubmit, dialog));

        container.addView(button, LayoutParamsFactory.createLinearParamsFull(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPxRounded(62.0F), 0, Utils.dpToPxRounded(16.0F), Utils.dpToPxRounded(16.0F), Utils.dpToPxRounded(16.0F), Utils.dpToPxRounded(8.0F)));
        button.setText(R.string._continue);
        button.setCornerRadius((int) Yf().getDimension(R.dimen.input_field_radius));
        button.setTypeface(Fonts.title());
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        button.setAllCaps(false);
        button.setTextColor(Color.WHITE);
        // mutate() keeps the colour filter from reaching other views that share the same
        // background drawable state.
        button.getBackground().mutate().setColorFilter(ThemeColors.get(ThemeColors.buttonBackground), PorterDuff.Mode.SRC_IN);
        dialog.setContentView(container);
        // Styling and focus run when the dialog is shown. styleBottomSheet still handles the sheet
        // view being absent.
        dialog.setOnShowListener(dialogInterface -> styleBottomSheet(dialog, editText, dialogInterface));
        dialog.show();
    }

    @Override
    public String getAccountName() {return presenter.getAccountNumber();}

    @Override
    public int getPayRequestId() {return presenter.getPayRequestId();}
}
