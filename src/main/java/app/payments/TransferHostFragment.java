/*
 * Hosts a money-transfer flow as a series of child screens in one container, with PaymentPresenter
 * holding the data. The presenter is built in onCreate from the saved bundle and the arguments,
 * receives this host as its view, and writes its state back in onSaveInstanceState. Child screens
 * reach the presenter only through the callback methods here, most of which forward a single call
 * to it. Each screen change replaces the fragment in the fragment_container view and is applied at
 * once with executePendingTransactions. The new child is kept in a field so later refresh calls
 * can reach it.
 */
package app.payments;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.LoadingView;
import com.cyvevo.ondjoss.components.DialogBuilder;
import com.cyvevo.ondjoss.widget.ContainerLayout;

import app.base.BackHandler;
import app.base2.ToolbarFragment;
import app.contacts.Contact;
import app.permission.RuntimePermissions;
import app.rpc.Attachment;
import app.rpc.PriceValue;
import app.rpc.Section;
import app.util.Fonts;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

public class TransferHostFragment extends ToolbarFragment implements WithdrawalView, BackHandler, PendingPaymentsFragment.PendingPaymentsCallback, WithdrawFragment.WithdrawCallback, ContactPickerFragment.Callbacks, WithdrawalFragment.WithdrawalHost {
   /**
    * Created in onCreate and used by most methods, so any of those methods throws if it runs
    * before onCreate.
    */
   private PaymentPresenter presenter;
   /**
    * The four child-screen fields stay null until the matching show method runs or onCreate finds
    * a restored child by its class-name tag. The methods that call into them throw while they are
    * null.
    */
   private PendingPaymentsFragment selectionFragment;
   private WithdrawFragment numberInputFragment;
   private ContactPickerFragment contactPickerFragment;
   private WithdrawalFragment withdrawalFragment;
   /**
    * Full-size loading view added in onCreateView and shown by startLoading; null before the view
    * is created.
    */
   private LoadingView amountView;

   /**
    * Public static entry to the private submitBeneficiary that takes the host explicitly and
    * forwards every argument unchanged.
    */
   public static void submitBeneficiaryStatic(TransferHostFragment host, Function function, EditText[] texts, String s, BiConsumer consumer, BottomSheetDialog dialog, View view) {
      host.submitBeneficiary(function, texts, s, consumer, dialog, view);
   }


   /**
    * Row click handler for showNumberChoices. The list holds only the options, in order, so the
    * position is the option's index: tapping the third row passes 2. The dialog closes after the
    * consumer has run.
    */
   private static void onItemPicked(Consumer consumer, AlertDialog dialog, AdapterView view, View view1, int i, long l) {
      consumer.accept(Integer.valueOf(i));
      dialog.dismiss();
   }


   /**
    * Closes the failure dialog before running the retry, so anything the retry shows opens after
    * this dialog is gone.
    */
   private static void onRetryClicked(Runnable runnable, DialogInterface di, int i) {
      di.dismiss();
      runnable.run();
   }

   /**
    * Goes back through handleBackPressed, so once withdrawalFragment is set, Close only dismisses the
    * dialog and pops nothing.
    */
   private void onCloseClicked(DialogInterface di, int i) {
      di.dismiss();
      onBackPressed();
   }


   /**
    * Validates the trimmed phone field with function, which must return a non-null Boolean because
    * the result is unboxed. On rejection the error text formats s into invalid_s_number, focus
    * moves to that field and the sheet stays open for another try. On success consumer gets the
    * trimmed phone and the trimmed name, for example "  0812 " becomes "0812", with an empty
    * string when Utils.isBlank reports the name blank. Only then is the sheet dismissed.
    */
   private void submitBeneficiary(Function function, EditText[] texts, String s, BiConsumer consumer, BottomSheetDialog dialog, View view) {
      if (!((Boolean)function.apply(String.valueOf(texts[0].getText()).trim())).booleanValue()) {
         texts[0].setError(this.getString(R.string.invalid_s_number, s));
         texts[0].requestFocus();
      } else {
         consumer.accept(texts[0].getText().toString().trim(), (String)(Utils.isBlank(texts[1].getText()) ? "" : texts[1].getText().toString().trim()));
         dialog.dismiss();
      }
   }


   /**
    * Forces the sheet fully open instead of its collapsed height, so both fields and the button
    * are visible. If the design_bottom_sheet view is not found, the state is left as it is. Then
    * the phone field is passed to attachEditText.
    */
   private void onSheetShown(BottomSheetDialog dialog, EditText[] texts, DialogInterface di) {
      FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
      if (bottomSheet != null) {
         BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
      }

      this.attachEditText(texts[0]);
   }

   @Override
   public void updateWithdrawalButton() {
      // Requires withdrawalFragment, which is set only by showWithdrawal or restored in onCreate; before
      // that this throws. showCounter and refreshWithdrawal share this rule.
      this.withdrawalFragment.updateButtonState();
   }

   @Override
   public Contact getUser() {
      return this.presenter.getSelectedContact();
   }

   @Override
   public boolean canWithdraw() {
      return this.presenter.hasPendingRequest();
   }

   @Override
   public void startLoading() {
      // requireView throws once the view is gone, and amountView is set only in onCreateView, so
      // this works only while the view exists. FLAG_IGNORE_GLOBAL_SETTING plays the tap even when
      // the user turned haptics off.
      this.requireView().performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
      this.amountView.show();
   }

   @Override
   public List<Contact> getRecentContacts() {
      return this.presenter.getMatchingContacts();
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The presenter gets the same bundle that restoreState filled in onSaveInstanceState, so its state
      // comes back on recreation.
      this.presenter = new PaymentPresenter(this, savedInstanceState, this.getArguments());
      // With no saved state, all four child fields stay null until a show method runs.
      if (savedInstanceState != null) {
         // Re-attach to child screens restored by the fragment manager
         this.selectionFragment = (PendingPaymentsFragment)this.getChildFragmentManager().findFragmentByTag(PendingPaymentsFragment.class.getName());
         this.numberInputFragment = (WithdrawFragment)this.getChildFragmentManager().findFragmentByTag(WithdrawFragment.class.getName());
         this.contactPickerFragment = (ContactPickerFragment)this.getChildFragmentManager().findFragmentByTag(ContactPickerFragment.class.getName());
         this.withdrawalFragment = (WithdrawalFragment)this.getChildFragmentManager().findFragmentByTag(WithdrawalFragment.class.getName());
      }

   }

   @Override
   public void refreshWithdrawal() {
      this.withdrawalFragment.refreshAdapter();
   }

   @Override
   public void withContactsPermission(Runnable runnable) {
      // Builds a READ_CONTACTS permission request with the permanent-refusal text. The runnable
      // goes to onGranted(...); nothing here posts it to the UI thread.
      RuntimePermissions.withFragment(this).setPermissions("android.permission.READ_CONTACTS").setSettingsMessage(this.getString(R.string.contact_permanent_refuse_desc)).onGranted(runnable).request();
   }

   @Override
   public void showCounter(int min, int sec) {
      this.withdrawalFragment.showResult(min, sec);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // The container takes the id fragment_container, which every child transaction replaces
      // into. amountView is a plain child view, not a fragment, so those replace calls leave it in
      // the container.
      ContainerLayout containerView = new ContainerLayout(this.requireActivity());
      containerView.setId(R.id.fragment_container);
      this.amountView = new LoadingView(this.requireContext(), R.drawable.baseline_attach_money_black_48);
      containerView.addView(this.amountView, LayoutParamsFactory.createFrameParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      return containerView;
   }


   @Override
   public boolean isLoaded() {
      return this.presenter.isLoadingTransactions();
   }

   @Override
   public void promptInput(String title, Function<String, Boolean> function, BiConsumer<String, String> consumer) {
      // Builds a bottom sheet asking for a beneficiary number: drag handle, header, a subtitle
      // with title inserted, a phone field, an optional name field and a Continue button. Nothing
      // is returned. Input reaches the caller only through the Continue button's listener, and
      // closing the sheet any other way passes nothing on.
      BottomSheetDialog sheetDialog = new BottomSheetDialog(this.requireContext());
      LinearLayout layout = new LinearLayout(this.requireActivity());
      layout.setOrientation(LinearLayout.VERTICAL);
      View barView = new View(layout.getContext());
      int radiusPx = Utils.dpToPxRounded(6.0F);
      int colorScheme = ThemeColors.TEXT_PRIMARY;
      // Drag handle uses the text color at low alpha
      int colorTransparent = ThemeColors.getColor(colorScheme) & 0x30ffffff;
      barView.setBackground(ThemeColors.roundRect(radiusPx, colorTransparent));
      FrameLayout barContainer = new FrameLayout(layout.getContext());
      // The 36 by 5 dp handle sits centered in a full-width strip 17 dp tall, and that strip sets
      // the gap above the header.
      barContainer.addView(barView, LayoutParamsFactory.createFrameParamsWithGravity(Utils.dpToPxRounded(36.0F), Utils.dpToPxRounded(5.0F), Gravity.CENTER));
      layout.addView(barContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPxRounded(17.0F)));
      TextView headerView = new TextView(layout.getContext());
      layout.addView(headerView, LayoutParamsFactory.createLinearParamsFull(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, Utils.dpToPxRounded(16.0F), Utils.dpToPxRounded(14.0F), Utils.dpToPxRounded(16.0F), 0));
      headerView.setText(R.string.beneficiary_number);
      headerView.setTextColor(ThemeColors.getColor(colorScheme));
      headerView.setTypeface(Fonts.a());
      headerView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0F);
      TextView subtitleView = new TextView(layout.getContext());
      layout.addView(subtitleView, LayoutParamsFactory.createLinearParamsFull(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, Utils.dpToPxRounded(16.0F), Utils.dpToPxRounded(8.0F), Utils.dpToPxRounded(16.0F), Utils.dpToPxRounded(16.0F)));
      subtitleView.setText(this.getString(R.string.beneficiary_number_input_desc, title));
      subtitleView.setTextColor(ThemeColors.getColor(ThemeColors.TEXT_SECONDARY));
      subtitleView.setTypeface(Fonts.l());
      subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0F);
      subtitleView.setLineSpacing((float)Utils.dpToPxRounded(2.0F), 1.0F);
      // First field: phone number, second field: optional name
      EditText[] inputFields = new EditText[2];

      for(int i = 0; i < inputFields.length; ++i) {
         TextInputLayout inputLayout = (TextInputLayout)LayoutInflater.from(layout.getContext()).inflate(R.layout.view_input_with_field, layout, false);
         EditText editText = (EditText)inputLayout.findViewById(R.id.text_field);
         // The first field gets no top margin because the subtitle's 16 dp bottom margin already
         // spaces it. The second field gets 16 dp.
         layout.addView(inputLayout, LayoutParamsFactory.createLinearParamsFull(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, Utils.dpToPxRounded(16.0F), i == 0 ? 0 : Utils.dpToPxRounded(16.0F), Utils.dpToPxRounded(16.0F), 0));
         inputLayout.setTypeface(Fonts.l());
         editText.setTypeface(Fonts.l());
         inputLayout.setHint(this.getString(i == 0 ? R.string.phone_number : R.string.name_par_optional));
         editText.setInputType(i == 0 ? 3 : 97);
         editText.setSingleLine();
         editText.setMaxLines(1);
         if (i == 1) {
            // Only the last field shows the Continue label on its keyboard action key, with
            // done_btn as the action id.
            editText.setImeActionLabel(this.getString(R.string._continue), R.id.done_btn);
         }

         inputFields[i] = editText;
      }

      // Returning false from hasOverlappingRendering lets the framework apply alpha to the button
      // without an offscreen layer.
      MaterialButton continueButton = new MaterialButton(new ContextThemeWrapper(layout.getContext(), R.style.Widget_AppCompat_Button_Colored)) {
         @Override
         public boolean hasOverlappingRendering() {
            return false;
         }
      };
      // The listener gets the same function, fields, title, consumer and sheet that
      // submitBeneficiary takes.
      continueButton.setOnClickListener(new PickerClickListener(this, function, inputFields, title, consumer, sheetDialog));
      layout.addView(continueButton, LayoutParamsFactory.createLinearParamsFull(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPxRounded(62.0F), 0, Utils.dpToPxRounded(16.0F), Utils.dpToPxRounded(16.0F), Utils.dpToPxRounded(16.0F), Utils.dpToPxRounded(8.0F)));
      continueButton.setText(R.string._continue);
      continueButton.setCornerRadius((int)this.getResources().getDimension(R.dimen.input_field_radius));
      continueButton.setTypeface(Fonts.a());
      continueButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0F);
      continueButton.setAllCaps(false);
      continueButton.setTextColor(-1);
      // mutate gives this button its own background drawable, so the accent color filter does not
      // tint other views that share the drawable's state.
      Drawable buttonDrawable = continueButton.getBackground().mutate();
      buttonDrawable.setColorFilter(ThemeColors.getColor(ThemeColors.ACCENT), PorterDuff.Mode.SRC_IN);
      sheetDialog.setContentView(layout);
      // The listener runs once the sheet is shown, so the expansion and the phone field handling
      // happen after the sheet is on screen.
      sheetDialog.setOnShowListener((dialog) -> onSheetShown(sheetDialog, inputFields, dialog));
      sheetDialog.show();
   }

   @Override
   public void refreshWithdrawForm() {
      this.numberInputFragment.refresh();
   }

   @Override
   public void startWithdrawal() {
      this.presenter.sendAllPayments();
   }

   @Override
   public void onInviteClicked() {
      this.presenter.showPhonePicker();
   }

   @Override
   public ArrayList<Section> getMethods() {
      return this.presenter.getAccounts();
   }

   @Override
   public boolean isProcessing() {
      return this.presenter.hasPendingSend();
   }

   @Override
   public void showNumberChoices(String phoneNumber, String userName, List<String> options, Consumer<Integer> consumer) {
      // Lists the options in a dialog whose message names the phone number and the user. The
      // dialog is cancelable, so dismissing it by back or an outside touch never calls consumer. A
      // row tap calls consumer with the row index and closes the dialog.
      AlertDialog.Builder dialogBuilder = DialogBuilder.create(this.requireActivity());
      dialogBuilder.setMessage(this.getString(R.string.direct_transfer_multi_correct_number_dialog_message, phoneNumber, userName));
      ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getContext(), android.R.layout.simple_list_item_1) {
         @Override
         public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            if (view instanceof TextView) {
               TextView textView = (TextView)view;
               textView.setTypeface(Fonts.j());
               textView.setPadding(Utils.dpToPxRounded(24.0F), 0, 0, 0);
               textView.setTextColor(ThemeColors.getColor(ThemeColors.TEXT_PRIMARY));
            }

            return view;
         }
      };
      ListView listView = new ListView(this.getContext());
      dialogBuilder.setView(listView);
      listView.setAdapter(adapter);
      adapter.addAll(options);
      dialogBuilder.setCancelable(true);
      // The dialog is created before the click listener is set so the lambda can capture it for
      // dismissal.
      AlertDialog dialog = dialogBuilder.create();
      listView.setOnItemClickListener((parent, itemView, position, id) -> onItemPicked(consumer, dialog, parent, itemView, position, id));
      dialog.show();
   }

   @Override
   public void showWithdrawalFailed(int regionId, int buttonId, Runnable retryAction) {
      // The dialog is not cancelable, so it closes only through Retry, which runs retryAction, or
      // Close, which goes through onCloseClicked.
      DialogBuilder.create(this.requireContext()).setTitle(R.string.no_successful_withdrawal).setMessage(R.string.withdrawal_fail_desc).setCancelable(false).setPositiveButton(R.string.retry, (dialog, which) -> onRetryClicked(retryAction, dialog, which)).setNegativeButton(R.string.close, (dialog, which) -> this.onCloseClicked(dialog, which)).show();
   }

   @Override
   public void onPaymentClick(int index) {
      this.presenter.toggleSelection(index);
   }

   @Override
   public void setPendingContinueEnabled(boolean enabled) {
      this.selectionFragment.setContinueEnabled(enabled);
   }

   @Override
   public List<Contact> getFilteredContacts() {
      return this.presenter.getFilteredRecentContacts();
   }

   @Override
   public PriceValue getFeeFor(Attachment payments) {
      return this.presenter.getPaymentDetails(payments);
   }

   @Override
   public void showWithdrawForm(boolean enabled) {
      // When enabled is false the replace gets slide animations and a back stack entry. When true it
      // replaces with neither. Either way a new WithdrawFragment is stored in numberInputFragment.
      FragmentTransaction fragmentTransaction = this.getChildFragmentManager().beginTransaction();
      if (!enabled) {
         fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right);
      }

      // The class-name tag must match the name used in onCreate, or this field is not re-attached
      // after recreation. showWithdrawal, showPendingPayments and showContactPicker rely on the same rule.
      fragmentTransaction.replace(R.id.fragment_container, this.numberInputFragment = new WithdrawFragment(), WithdrawFragment.class.getName());
      if (!enabled) {
         fragmentTransaction.addToBackStack(null);
      }

      fragmentTransaction.commit();
      // executePendingTransactions applies the replace now, so the new WithdrawFragment is
      // attached when this returns and refreshWithdrawForm reaches a fragment that is in place.
      this.getChildFragmentManager().executePendingTransactions();
   }

   @Override
   public void onViewDestroyed() {
      this.presenter.clearSearchQuery();
   }

   @Override
   public void refreshPendingPayments(int mesId) {
      // Requires selectionFragment, which is set only by showPendingPayments or restored in onCreate.
      // setPendingContinueEnabled has the same requirement.
      this.selectionFragment.refresh(mesId);
   }

   @Override
   public boolean isPhonebookEmpty() {
      return this.presenter.isContactsSyncing();
   }

   @Override
   public boolean isSelected(long callId) {
      return this.presenter.isSelectedId(callId);
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      // The presenter writes its state into outState before super runs, so the presenter's state
      // and the child fragments are saved in the same bundle.
      this.presenter.restoreState(outState);
      super.onSaveInstanceState(outState);
   }

   @Override
   public void onContinue() {
      this.presenter.updateListVisibility(false);
   }


   @Override
   public void onRecentClicked(int index) {
      this.presenter.selectRecentContact(index);
   }

   @Override
   public void onAddClicked() {
      this.presenter.selectSelf();
   }

   @Override
   public void setSearchQuery(String query) {
      this.presenter.setSearchQuery(query);
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      // Loading starts only once the view exists, with fragment_container and amountView in place;
      // the presenter was already built in onCreate.
      this.presenter.loadInitialData();
   }

   @Override
   public void onContactClicked(int index) {
      this.presenter.selectContactAt(index);
   }

   @Override
   public List<Attachment> getTransactions() {
      return this.presenter.getUnsentTransactions();
   }

   @Override
   public ArrayList<Attachment> getPayments() {
      return this.presenter.getTransactions();
   }

   @Override
   public void onPermissionRequested() {
      this.presenter.loadContactsWhenReady();
   }

   @Override
   public Section getRecipient() {
      return this.presenter.getSelectedAccount();
   }

   // Pops the child back stack unless the result screen has been opened
   @Override
   public boolean onBackPressed() {
      // Returning false leaves the back press unhandled here. That happens once the result screen
      // is set, and also when the child back stack is empty, as on a first screen shown without a
      // back stack entry.
      if (this.withdrawalFragment == null && 0 < this.getChildFragmentManager().getBackStackEntryCount()) {
         this.getChildFragmentManager().popBackStack();
         return true;
      } else {
         return false;
      }
   }

   @Override
   public boolean hasPermission() {
      return this.presenter.isCurrentUserPhoneValid();
   }

   @Override
   public boolean isReady() {
      return this.presenter.areAllDetailsLoaded();
   }

   @Override
   public int getStatusCode(Attachment payments) {
      return this.presenter.getSendStatus(payments);
   }

   @Override
   public void showPendingPayments() {
      // Unlike showWithdrawal and showContactPicker, this replace has no animations and no back stack entry.
      this.getChildFragmentManager().beginTransaction().replace(R.id.fragment_container, this.selectionFragment = new PendingPaymentsFragment(), PendingPaymentsFragment.class.getName()).commit();
      // As in showWithdrawForm, the transaction is applied at once so selectionFragment is
      // attached before refreshPendingPayments or setPendingContinueEnabled use it.
      this.getChildFragmentManager().executePendingTransactions();
   }

   @Override
   public void onViewReady() {
      this.presenter.registerContactsListener();
   }

   @Override
   public boolean isLoading() {
      return this.presenter.isFetchingUser();
   }

   @Override
   public void onScreenHidden() {
      this.presenter.cancelPendingRequest();
   }

   @Override
   public void showWithdrawal() {
      FragmentTransaction fragmentTransaction = this.getChildFragmentManager().beginTransaction();
      fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right);
      // Setting withdrawalFragment here also makes handleBackPressed stop popping for the rest of this
      // instance's life.
      fragmentTransaction.replace(R.id.fragment_container, this.withdrawalFragment = new WithdrawalFragment(), WithdrawalFragment.class.getName());
      fragmentTransaction.addToBackStack(null);
      fragmentTransaction.commit();
      // Applied at once so withdrawalFragment is attached before updateWithdrawalButton,
      // refreshWithdrawal or showCounter call into it.
      this.getChildFragmentManager().executePendingTransactions();
   }

   @Override
   public void onRetry() {
      this.presenter.onRefresh();
   }

   @Override
   public Contact getSelfContact() {
      return this.presenter.createSelfContact();
   }


   @Override
   public void onMethodSelected(int index) {
      this.presenter.selectAccount(index);
   }

   @Override
   public String getOwnerName() {
      return this.presenter.getAccountName();
   }

   @Override
   public void showContactPicker() {
      // Opens the contact picker with slide animations and a back stack entry. Back returns to the
      // previous screen only while withdrawalFragment is still null.
      FragmentTransaction fragmentTransaction = this.getChildFragmentManager().beginTransaction();
      fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right);
      fragmentTransaction.replace(R.id.fragment_container, this.contactPickerFragment = new ContactPickerFragment(), ContactPickerFragment.class.getName());
      fragmentTransaction.addToBackStack(null);
      fragmentTransaction.commit();
      this.getChildFragmentManager().executePendingTransactions();
   }
}
