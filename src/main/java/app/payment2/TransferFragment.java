/*
 * Runs a multi-step payment flow inside one container, swapping in a child fragment per step:
 * direct-pay entry, contact picker, amount, payment method, review and transaction status. Nearly
 * every host-interface method forwards to a DirectPaymentPresenter, which is built in onCreate
 * with this fragment and the saved state, so the presenter must exist before any child asks for
 * data. Each step is placed by a replace transaction tagged with its class name, and those tags
 * are how onCreate re-binds the step fields after recreation. Back pops one step at a time until
 * the status step appears. The fragment also builds the alert dialogs, a list chooser and a
 * bottom-sheet phone input whose text is validated before being handed on.
 */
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
import app.rpc.Measurement;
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

public class TransferFragment extends ToolbarFragment implements PaymentView,  DirectPayFragment.DirectPayHost, ContactPickerFragment.Host, AmountFragment.AmountCallbacks, PaymentMethodFragment.PaymentMethodCallbacks, PaymentReviewFragment.PaymentHost, TransactionStatusFragment.PaymentStatusSource, BackHandler {
    /**
     * Step fields: each is set when its show method replaces the container, or found by tag in
     * onCreate after recreation. Otherwise it stays null, and that null is what the guarded
     * refresh methods check.
     */
    private DirectPayFragment inputFragment;
    private ContactPickerFragment contactPickerFragment;
    private LoadingView loadingView;
    private AmountFragment amountFragment;
    private PaymentMethodFragment methodFragment;
    private PaymentReviewFragment summaryFragment;
    private TransactionStatusFragment progressFragment;
    /**
     * Holds the flow's data and actions. It is assigned in onCreate, so every forwarding method
     * needs onCreate to have run first.
     */
    private DirectPaymentPresenter presenter;

    @Override
    public void prepareData() {presenter.registerListener();}

    @Override
    public void startLoading() {
        // FLAG_IGNORE_GLOBAL_SETTING plays the tap even when the system haptic setting is off.
        // loadingView comes from onCreateView, so this needs a created view.
        getRootView().performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        loadingView.start();
    }

    @Override
    public Section getBeneficiary() {return presenter.getSelectedAccount();}

    @Override
    public Contact getSource() {return presenter.getContact();}

    @Override
    public SpmFormState getPaymentMethod() {return presenter.getSelectedOption();}

    @Override
    public void selectItem(int i) {presenter.selectAccount(i);}

    @Override
    public int getAmount() {return presenter.getAmount();}
    
    @Override
    public String getReference() {return presenter.getNote();}

    @Override
    public void refreshPaymentMethods() {
        if (methodFragment != null) methodFragment.refresh();
    }

    @Override
    public void withContactsPermission(Runnable runnable) {
        // The runnable is passed only to onGranted, so it runs after READ_CONTACTS is granted and
        // not after a refusal.
        RuntimePermissions.withFragment(this)
                .setPermissions(Manifest.permission.READ_CONTACTS)
                .setSettingsMessage(getString(R.string.contact_permanent_refuse_desc))
                .onGranted(runnable)
                .request();
    }

    @Override
    public List<SpmFormState> getMethods() {return presenter.getOptions();}

    @Override
    public boolean isComplete() {return presenter.isSuccessful();}

    @Override
    public void stopListening() {presenter.cancelAllRequests();}

    @Override
    public boolean isDone() {return presenter.hasDebitResult();}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is given savedInstanceState so it can restore the state written by
        // saveInstanceState in onSaveInstanceState.
        presenter = new DirectPaymentPresenter(this, savedInstanceState);
        // After recreation the child manager restores the fragments itself. These lookups only
        // re-bind the fields, using the class-name tags from the show methods, and steps never
        // shown come back null.
        if (savedInstanceState != null) {
            inputFragment = (DirectPayFragment) getChildFragmentManager().findFragmentByTag(DirectPayFragment.class.getName());
            contactPickerFragment = (ContactPickerFragment) getChildFragmentManager().findFragmentByTag(ContactPickerFragment.class.getName());
            amountFragment = (AmountFragment) getChildFragmentManager().findFragmentByTag(AmountFragment.class.getName());
            methodFragment = (PaymentMethodFragment) getChildFragmentManager().findFragmentByTag(PaymentMethodFragment.class.getName());
            summaryFragment = (PaymentReviewFragment) getChildFragmentManager().findFragmentByTag(PaymentReviewFragment.class.getName());
            progressFragment = (TransactionStatusFragment) getChildFragmentManager().findFragmentByTag(TransactionStatusFragment.class.getName());
        }
    }

    @Override
    public void submitPayment() {presenter.submitPayment();}

    /**
     * Returns the presenter's loading-options flag, the same value isLoadingOptions returns.
     */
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
    public boolean isLoadingAccounts() {return presenter.isLoadingAccounts();}

    @Override
    public void showDirectPay() {
        // This is the first step. Unlike the later steps, it gets no slide animation and no
        // back stack entry.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, inputFragment = new DirectPayFragment(), DirectPayFragment.class.getName())
                .commit();
        // Running the pending transaction now attaches inputFragment before this method returns,
        // so a refreshDirectPay that follows finds it in place.
        getChildFragmentManager().executePendingTransactions();
    }

    @Override
    public boolean onBackPressed() {
        // Once the status step exists, back is no longer handled here and false is returned to the
        // caller. Before that, one step is undone while getChildFragmentManager().getBackStackEntryCount() is positive.
        if (progressFragment == null && getChildFragmentManager().getBackStackEntryCount() > 0) {
            // popBackStack is asynchronous. Returning true tells the caller that back was consumed
            // here.
            getChildFragmentManager().popBackStack();
            return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container gets the fragment_container id so every replace transaction targets it.
        // Replace swaps only fragments, so the loadingView added here stays as a child.
        ContainerLayout containerView = new ContainerLayout(requireActivity());
        containerView.setId(R.id.fragment_container);
        containerView.addView(loadingView = new LoadingView(requireContext(), 0), LayoutParamsFactory.createFrameParams(-1, -1));
        return containerView;
    }

    @Override
    public void onPermissionRequested() {presenter.onContactPicker();}

    /**
     * Opens PhoneAuthFragment for a result with request code 1, passing this fragment along.
     */
    @Override
    public void openAddPaymentMethod() {Navigator.startForResult(requireActivity(), PhoneAuthFragment.class, null, 1, this);}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs on every view creation, including after recreation, so the presenter sees it
        // more than once over the fragment's life.
        presenter.onFirstLoad();
    }

    @Override
    public void onQueryChanged(String query) {presenter.setQuery(query);}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The presenter writes its state into outState before the superclass saves the child
        // fragments.
        presenter.saveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    public String getSearchQuery() {return presenter.getQuery();}

    @Override
    public void releaseResources() {presenter.unregisterListener();}

    @Override
    public void onPhoneNumberEntered(String code) {presenter.showPhonePicker(code);}

    /**
     * Uses contactPickerFragment without a null check, so it relies on showContactPicker or the
     * restore having set it.
     */
    @Override
    public void refreshContactPicker() {contactPickerFragment.refresh();}
    
    @Override
    public List<Contact> getContacts() {return presenter.getFilteredRecent();}

    @Override
    public void setContactPickerLoading(boolean enabled) {
        // Calls that arrive before the contact picker step exists are ignored.
        if (contactPickerFragment == null) {
            return;
        }
        contactPickerFragment.setLoading(enabled);
    }

    @Override
    public boolean isLoading() {return presenter.isContactsSyncing();}

    @Override
    public void refreshTransactionStatus() {
        // Does nothing until showTransactionStatus has created the status step.
        if (progressFragment == null) {
            return;
        }
        progressFragment.refresh();
    }

    @Override
    public void showTransactionStatus() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // The four animations are enter, exit, pop-enter and pop-exit, so forward steps slide one
        // way and popped steps slide back.
        transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right);
        // Assigning progressFragment here is what makes onBackPressed stop handling back.
        transaction.replace(R.id.fragment_container, progressFragment = new TransactionStatusFragment(), TransactionStatusFragment.class.getName());
        transaction.commit();
        // Runs the transaction now, so progressFragment is attached before
        // refreshTransactionStatus can reach it.
        getChildFragmentManager().executePendingTransactions();
    }

    @Override
    public String getAccountNumber() {return presenter.getReference();}

    @Override
    public void showAmountRangeError(int amount, int max) {
        // Valid only after showAmount has placed the AmountFragment.
        amountFragment.showAmountError(amount, max);
    }

    @Override
    public boolean hasExtraStep() {return presenter.isDebited();}

    @Override
    public void refreshDirectPay() {
        // Needs inputFragment to have been set by showDirectPay or re-bound in onCreate.
        inputFragment.refresh();
    }

    @Override
    public void showPaymentMethods() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right);
        transaction.replace(R.id.fragment_container, methodFragment = new PaymentMethodFragment(), PaymentMethodFragment.class.getName());
        // Adding to the back stack lets onBackPressed return to the previous step.
        // showTransactionStatus omits this, so the status step cannot be popped.
        transaction.addToBackStack(null);
        transaction.commit();
        getChildFragmentManager().executePendingTransactions();
    }

    @Override
    public void onDataReceived(int id, boolean state, Bundle bundle) {
        presenter.onPageSelected(id, state, bundle);
    }

    @Override
    public void submitPayment(Editable first, Editable second) {
        presenter.onAmountChanged(first, second);
    }

    /**
     * Trims the field text and casts the raw validator's result to boolean. On false, the field
     * shows an error formatted with name, takes focus, and the dialog stays open. On true, the
     * consumer gets the trimmed text, for example " 0912 " becomes "0912", and the dialog is
     * dismissed.
     */
    private void validateAndSubmit(Function validator, EditText field, String name, Consumer consumer, BottomSheetDialog dialog, View button) {
        String query = String.valueOf(field.getText()).trim();
        if (!(boolean) validator.apply(query)) {
            field.setError(getString(R.string.invalid_s_number, name));
            field.requestFocus();
            return;
        }
        consumer.accept(field.getText().toString().trim());
        dialog.dismiss();
    }

    @Override
    public void showPaymentReview() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right);
        transaction.replace(R.id.fragment_container, summaryFragment = new PaymentReviewFragment(), PaymentReviewFragment.class.getName());
        transaction.addToBackStack(null);
        transaction.commit();
        getChildFragmentManager().executePendingTransactions();
    }

    /**
     * Takes the first entry of the contact's phones, so the presenter's contact must have at least
     * one phone, or get(0) throws.
     */
    @Override
    public String getSubtitleText() {return presenter.getContact().phones.get(0);}

    @Override
    public void showNonExistingAccount(String contactName, String phoneNumber, boolean showEditButton, Runnable onEdit) {
        // The Close button has a null listener, so it only dismisses the dialog. The Edit button
        // is added only when showEditButton is true, and it runs onEdit.
        AlertDialog.Builder builder = DialogBuilder.create(requireContext())
                .setTitle(R.string.non_existing_account)
                .setMessage(getString(R.string.non_existing_account_desc, contactName, phoneNumber))
                .setPositiveButton(R.string.close, null);
        if (showEditButton) builder.setNeutralButton(R.string.edit, (dialog, which) -> onEditDialogClick(onEdit, dialog, which));
        builder.show();
    }

    @Override
    public void showAmount() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right);
        transaction.replace(R.id.fragment_container, amountFragment = new AmountFragment(), AmountFragment.class.getName());
        transaction.addToBackStack(null);
        transaction.commit();
        getChildFragmentManager().executePendingTransactions();
    }


    @Override
    public ArrayList<Section> getItems() {return presenter.getAccounts();}
    
    @Override
    public void showContactPicker() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right);
        transaction.replace(R.id.fragment_container, contactPickerFragment = new ContactPickerFragment(), ContactPickerFragment.class.getName());
        transaction.addToBackStack(null);
        transaction.commit();
        getChildFragmentManager().executePendingTransactions();
    }

    @Override
    public Measurement getFeeQuote(String scheme) {return presenter.findFee(scheme);}

    /**
     * A public static way in to the private validateAndSubmit for a given fragment instance; every
     * argument is passed through unchanged.
     */
    public static void onConfirmClick(TransferFragment transferFragment, Function validator, EditText field, String name, Consumer consumer, BottomSheetDialog dialog, View button) {
        transferFragment.validateAndSubmit(validator, field, name, consumer, dialog, button);
    }

    /**
     * Ignores the dialog and the button index. The alert dialog dismisses itself after a button
     * click, so only the callback needs running.
     */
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
    public void showCheckFailed(String phoneNumber, Runnable onContinue, Runnable onRerun) {
        // Negative runs onContinue, positive runs onRerun, and neutral only closes the dialog.
        DialogBuilder.create(requireContext())
                .setTitle(R.string.error_on_check_warn_title)
                .setMessage(getString(R.string.error_on_check_warn_desc, phoneNumber))
                .setNegativeButton(R.string.continue_the_process, (dialog, which) -> onContinueDialogClick(onContinue, dialog, which))
                .setPositiveButton(R.string.rerun_the_check, (dialog, which) -> onRerunDialogClick(onRerun, dialog, which))
                .setNeutralButton(R.string.close, null)
                .show();
    }

    /**
     * Hands the clicked row's position, boxed as an Integer, to the consumer, then closes the
     * chooser.
     */
    private static void onNumberItemSelected(Consumer consumer, AlertDialog dialog, AdapterView parent, View view, int position, long id) {
        consumer.accept(position);
        dialog.dismiss();
    }

    @Override
    public void showChoices(String username, String phone, List<String> options, Consumer<Integer> consumer) {
        AlertDialog.Builder builder = DialogBuilder.create(requireActivity());
        builder.setMessage(getString(R.string.direct_transfer_multi_correct_number_dialog_message, username, phone));
        // Overrides getView to restyle each row: list font, 24dp start padding and the theme's
        // list text colour.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1) {
            @Override
            @NonNull
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                // simple_list_item_1 inflates a TextView, and the check keeps other row views from
                // being cast.
                if (v instanceof TextView) {
                    ((TextView) v).setTypeface(Fonts.listItem());
                    ((TextView) v).setPadding(Utils.dpToPxRounded(24.0F), 0, 0, 0);
                    ((TextView) v).setTextColor(ThemeColors.get(ThemeColors.listItemText));
                }
                return v;
            }
        };
        ListView listView = new ListView(getContext());
        builder.setView(listView);
        listView.setAdapter(adapter);
        // The options are added after setAdapter; the adapter notifies the list, so the rows
        // appear.
        adapter.addAll(options);
        builder.setCancelable(true);
        // The dialog is created before the click listener is set so the lambda can capture it and
        // dismiss it.
        AlertDialog dialog = builder.create();
        listView.setOnItemClickListener((parent, view, position, id) -> onNumberItemSelected(consumer, dialog, parent, view, position, id));
        dialog.show();
    }

    public boolean isLoadingOptions() {return presenter.isLoadingOptions();}

    /**
     * Called from the on-show listener because the Material sheet view, found by
     * design_bottom_sheet, exists only once the dialog is shown. Theme colours are applied only
     * when isFeatureEnabled() is false and an interface was given. Keyboard and focus are
     * requested even when the sheet is not found.
     */
    private void styleBottomSheet(BottomSheetDialog dialog, EditText field, DialogInterface dialogInterface) {
        FrameLayout sheet = dialog.findViewById(R.id.design_bottom_sheet);
        if (sheet != null) {
            if (!isFeatureEnabled() && dialogInterface != null) {
                field.setTextColor(ThemeColors.get(ThemeColors.textPrimary));
                field.setHintTextColor(ThemeColors.get(ThemeColors.textSecondary));
                int color = ThemeColors.get(ThemeColors.dialogBackground);
                // SRC_IN keeps the background's shape and paints it fully in the dialog colour.
                sheet.getBackground().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
                // setNavigationBarColor exists from LOLLIPOP on, and a window is needed to apply
                // it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && dialog.getWindow() != null) {
                    dialog.getWindow().setNavigationBarColor(color);
                    KeyboardUtils.applyNavigationBarStyle(dialog.getWindow());
                    KeyboardUtils.applyWindowStyle(dialog.getWindow());
                }
            }
            // The expanded state shows the whole sheet, with its field and button, at once instead
            // of a partial peek.
            BottomSheetBehavior.from(sheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        }
        KeyboardUtils.showKeyboard(field, requireContext());
        field.requestFocus();
    }

    @Override
    public void showInput(String username, String phone, Function<String, Boolean> validator, Consumer<String> onSubmit) {
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext());
        LinearLayout container = new LinearLayout(requireActivity());
        container.setOrientation(LinearLayout.VERTICAL);

        View indicator = new View(container.getContext());

        // The AND keeps the RGB and caps alpha at 0x30. For example, an opaque 0xFF000000 becomes
        // 0x30000000, about 19% opacity. This is the 36x5dp rounded handle centred in a 17dp
        // strip.
        indicator.setBackground(ThemeColors.roundedBackground(Utils.dpToPxRounded(6.0F), ThemeColors.get(ThemeColors.textPrimary) & 0x30FFFFFF));
        FrameLayout indicatorContainer = new FrameLayout(container.getContext());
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
        descView.setText(getString(R.string.beneficiary_number_input_desc, username));
        descView.setTextColor(ThemeColors.get(ThemeColors.textSecondary));
        descView.setTypeface(Fonts.body());
        descView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        descView.setLineSpacing(Utils.dpToPxRounded(2.0F), 1);
        // The input layout is inflated with the container as parent but not attached, so its
        // layout params resolve and it is added explicitly below.
        TextInputLayout inputLayout = (TextInputLayout) LayoutInflater.from(container.getContext()).inflate(R.layout.view_input_with_field, container, false);
        EditText editText = inputLayout.findViewById(R.id.text_field);
        container.addView(inputLayout, LayoutParamsFactory.createLinearParamsFull(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, Utils.dpToPxRounded(16.0F), 0, Utils.dpToPxRounded(16.0F), 0));
        inputLayout.setTypeface(Fonts.body());
        editText.setTypeface(Fonts.body());
        inputLayout.setHint(getString(R.string.phone_number));
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
        editText.setSingleLine();
        editText.setMaxLines(1);
        // The prefilled number is selected in full so that typing replaces it.
        if (phone != null) {
            editText.setText(phone);
            editText.setSelection(0, phone.length());
        }
        MaterialButton button = new MaterialButton(new ContextThemeWrapper(container.getContext(), R.style.Widget_AppCompat_Button_Colored)) {
            @Override
            public boolean hasOverlappingRendering() {
                // Returning false tells the framework the button's drawing does not overlap, so
                // alpha changes can skip an offscreen buffer.
                return false;
            }
        };
        ActionClickListener listener;
        // The listener gets the same validator, field, username, onSubmit and dialog that
        // validateAndSubmit takes, with username as the name used in the error text.
        button.setOnClickListener(listener = new ActionClickListener(this, validator, editText, username, onSubmit, dialog));

        container.addView(button, LayoutParamsFactory.createLinearParamsFull(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPxRounded(62.0F), 0, Utils.dpToPxRounded(16.0F), Utils.dpToPxRounded(16.0F), Utils.dpToPxRounded(16.0F), Utils.dpToPxRounded(8.0F)));
        button.setText(R.string._continue);
        button.setCornerRadius((int) getResources().getDimension(R.dimen.input_field_radius));
        button.setTypeface(Fonts.title());
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        button.setAllCaps(false);
        button.setTextColor(Color.WHITE);
        // mutate gives this button its own background state, so the colour filter does not spread
        // to other views that share the drawable.
        button.getBackground().mutate().setColorFilter(ThemeColors.get(ThemeColors.buttonBackground), PorterDuff.Mode.SRC_IN);
        dialog.setContentView(container);
        // Styling waits for show, when the sheet view exists; see styleBottomSheet.
        dialog.setOnShowListener(dialogInterface -> styleBottomSheet(dialog, editText, dialogInterface));
        dialog.show();
    }

    @Override
    public String getAccountName() {return presenter.getAccountNumber();}

    /**
     * Returns the presenter's pay request id as the step count.
     */
    @Override
    public int getStepCount() {return presenter.getPayRequestId();}

    /**
     * Reports whether the presenter holds a status; getInfoText supplies the matching message
     * text.
     */
    @Override
    public boolean isFinalized() {return presenter.hasStatus();}

    @Override
    public String getInfoText() {return presenter.getStatusMessage();}
}
