/*
 * Runs a payment flow as a stack of child screens in one container, while PaymentFormPresenter
 * holds the data and makes the decisions. The presenter switches screens by calling back
 * showSendMoney, showPaymentMethods, openPaymentReview or showTransactionStatus. Each of these
 * replaces the container's child and stores the new screen in a field, which refreshList,
 * onBackPressed and the refresh calls then test. The children reach payment data through the host
 * interfaces, whose getters forward straight to the presenter. After recreation, onCreate finds
 * the children again by their class-name tags. It also builds a bottom sheet for choosing the
 * receiving account and an alert for when there is none.
 */
package app.payment;

import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.DialogBuilder;
import com.cyvevo.ondjoss.components.LoadingView;
import com.cyvevo.ondjoss.widget.ContainerLayout;

import app.chat.message.User;

import app.base.BackHandler;
import app.base.Navigator;
import app.base2.ToolbarFragment;

import app.payment2.SpmFormState;
import app.payment2.TransferFragment;

import app.phoneauth.PhoneAuthFragment;

import app.rpc.FileEntry;
import app.rpc.Measurement;

import app.util.ColorUtils;
import app.util.Fonts;
import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public class ReceivingAccountFragment extends ToolbarFragment implements PaymentStatusView, SendMoneyFragment.SendMoneyHost, PaymentMethodsFragment.PaymentMethodsHost, PaymentReviewFragment.PaymentReviewHost, TransactionStatusFragment.StatusProvider, BackHandler {
    /**
     * Each child field is assigned only when its screen is shown, or in onCreate on restore, where
     * it becomes null if no fragment has that tag; nothing else in this class resets them.
     */
    private SendMoneyFragment sendMoneyFragment;
    private TransactionStatusFragment statusFragment;
    private PaymentMethodsFragment methodsFragment;
    private PaymentReviewFragment reviewFragment;
    /**
     * Created in onCreateView, so every method that uses it, including onActionReady, needs the
     * view to exist first.
     */
    private LoadingView loadingView;
    /**
     * Built in onCreate from the saved state and the arguments; nearly every host getter forwards
     * to it.
     */
    private PaymentFormPresenter presenter;

    // Only acts while the send-money screen is the sole child fragment.
    private void refreshList() {
        if (sendMoneyFragment != null && methodsFragment == null && reviewFragment == null && statusFragment == null)
            sendMoneyFragment.focusAmountIfReady();
    }

    @Override
    public void showAmountError(final int messageId) {
        // Requires sendMoneyFragment to be set, which happens only in showSendMoney or when restored
        // in onCreate.
        this.sendMoneyFragment.showAmountError(messageId);
    }

    @Override
    public void showAmountRangeError(final int min, final int max) {
        this.sendMoneyFragment.showAmountRangeError(min, max);
    }

    @Override
    public void onActionReady() {
        // postDelayed puts refreshList on the loading view's message queue 200 ms later, so the
        // check runs against whichever screens are shown by then.
        this.loadingView.postDelayed(this::refreshList, 200L);
    }

    @Override
    public void refreshPaymentMethods() {
        // Requires methodsFragment to be set by showPaymentMethods or by restore; otherwise this throws.
        this.methodsFragment.refresh();
    }

    @Override
    public void showPaymentMethods() {
        // Replaces the container's current child and pushes it onto the back stack, so back pops
        // to the previous screen; the four animations are enter, exit, pop-enter and pop-exit.
        final FragmentTransaction beginTransaction = getChildFragmentManager().beginTransaction();
        beginTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right);
        beginTransaction.replace(R.id.fragment_container, this.methodsFragment = new PaymentMethodsFragment(), PaymentMethodsFragment.class.getName());
        beginTransaction.addToBackStack(null);
        beginTransaction.commit();
        // Running the commit at once means methodsFragment is attached before this returns, so
        // refreshPaymentMethods can be called right after.
        getChildFragmentManager().executePendingTransactions();
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        // The root gets the fragment_container id so that every child transaction here targets it;
        // the loading view fills it from the start.
        final ContainerLayout containerLayout = new ContainerLayout(this.requireActivity());
        containerLayout.setId(R.id.fragment_container);
        containerLayout.addView(this.loadingView = new LoadingView(this.requireContext(), R.drawable.baseline_attach_money_black_48), LayoutParamsFactory.createFrameParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return containerLayout;
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // The presenter is created before the children are looked up, and receives the saved
        // bundle, which is null on a fresh start.
        this.presenter = new PaymentFormPresenter(this, bundle, getArguments());
        if (bundle != null) {
            // On restore, the child manager already holds re-created fragments under the same
            // class-name tags used in the replace calls.
            this.sendMoneyFragment = (SendMoneyFragment) getChildFragmentManager().findFragmentByTag(SendMoneyFragment.class.getName());
            this.methodsFragment = (PaymentMethodsFragment) getChildFragmentManager().findFragmentByTag(PaymentMethodsFragment.class.getName());
            this.reviewFragment = (PaymentReviewFragment) getChildFragmentManager().findFragmentByTag(PaymentReviewFragment.class.getName());
            this.statusFragment = (TransactionStatusFragment) getChildFragmentManager().findFragmentByTag(TransactionStatusFragment.class.getName());
        }
    }

    @Override
    public void ensureAccountsLoaded() {
        this.presenter.ensureAccountsLoaded();
    }

    @Override
    public void showLoading() {
        // FLAG_IGNORE_GLOBAL_SETTING makes the tap vibrate even when the user has turned haptic
        // feedback off system-wide.
        this.getRootView().performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        this.loadingView.show();
    }

    @Override
    public void refreshTransactionStatus() {
        this.statusFragment.refresh();
    }

    @Override
    public void onAddPressed() {
        this.presenter.openAddPaymentMethod();
    }

    @Override
    public boolean onBackPressed() {
        // Pops one child entry unless the status screen has been shown. Example: send money (0
        // entries), then methods (1 entry); back pops to send money and returns true. Once
        // statusFragment is set this always returns false and the caller handles back.
        if (this.statusFragment == null && getChildFragmentManager().getBackStackEntryCount() > 0) {
            getChildFragmentManager().popBackStack();
            return true;
        }
        return false;
    }

    @Override
    public void refreshSendMoney() {
        // Unlike the other refresh calls, it does nothing when the send-money screen has not been
        // created yet.
        if (this.sendMoneyFragment != null) {
            this.sendMoneyFragment.refreshList();
        }
    }

    @Override
    public void onDataReceived(final int n, final boolean b, final Bundle bundle) {
        this.presenter.onContactPicked(n, b, bundle);
    }

    @Override
    public void showSendMoney() {
        // No back stack and no animation, so send money is the base screen; with 0 entries
        // onBackPressed returns false.
        getChildFragmentManager().beginTransaction().replace(R.id.fragment_container, this.sendMoneyFragment = new SendMoneyFragment(), SendMoneyFragment.class.getName()).commit();
        // Runs the commit at once so sendMoneyFragment is attached and showAmountError can reach
        // it straight away.
        getChildFragmentManager().executePendingTransactions();
    }

    @Override
    public boolean isSuccessful() {
        return this.presenter.isDebited();
    }

    @Override
    public void onRecipientClicked() {
        this.presenter.showAccountPicker();
    }

    @Override
    public void showReceivingAccountPicker(final User user, final ArrayList<FileEntry> accounts, final FileEntry current, final Consumer<Integer> onAccountChosen) {
        // Closes any dialog still open from before so that only one sheet is showing.
        this.dismissDialog();
        final BottomSheetDialog dialog = new BottomSheetDialog(this.requireContext());
        final LinearLayout sheet = new LinearLayout(this.requireActivity());
        sheet.setOrientation(LinearLayout.VERTICAL);
        final View handle = new View(sheet.getContext());
        // The drag handle is a 36×5 dp rounded bar centred in a 17 dp tall strip at the top of the
        // sheet.
        final int handleRadius = Utils.dpToPxRounded(6.0f);
        final int textPrimary = ThemeColors.textPrimary;
        handle.setBackground(ThemeColors.roundedDrawable(handleRadius, ThemeColors.resolve(textPrimary) & 0x30ffffff));
        final FrameLayout handleFrame = new FrameLayout(sheet.getContext());
        handleFrame.addView(handle, LayoutParamsFactory.createFrameParamsWithGravity(Utils.dpToPxRounded(36.0f), Utils.dpToPxRounded(5.0f), Gravity.CENTER));
        sheet.addView(handleFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPxRounded(17.0f)));
        final TextView titleView = new TextView(sheet.getContext());
        sheet.addView(titleView, LayoutParamsFactory.createLinearParamsFull(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, Utils.dpToPxRounded(16.0f), Utils.dpToPxRounded(14.0f), Utils.dpToPxRounded(16.0f), 0));
        titleView.setText(R.string.receiving_account);
        titleView.setTextColor(ThemeColors.resolve(textPrimary));
        titleView.setTypeface(Fonts.titleFont());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
        final TextView headerView = new TextView(sheet.getContext());
        sheet.addView(headerView, LayoutParamsFactory.createLinearParamsFull(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, Utils.dpToPxRounded(16.0f), Utils.dpToPxRounded(8.0f), Utils.dpToPxRounded(16.0f), Utils.dpToPxRounded(16.0f)));
        headerView.setText(this.getString(R.string.receiving_account_picker_header_txt, user.getShortName()));
        headerView.setTextColor(ThemeColors.resolve(ThemeColors.textSecondary));
        headerView.setTypeface(Fonts.bodyFont());
        headerView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f);
        headerView.setLineSpacing(Utils.dpToPxRounded(2.0f), 1.0f);
        // The AtomicInteger is a mutable holder the click lambdas can share. If current is not
        // in accounts, indexOf gives -1 and the first row is preselected.
        final AtomicInteger selected = new AtomicInteger(Math.max(accounts.indexOf(current), 0));
        // Every row is kept here so that a click can re-check the activated state of all of them.
        final ArrayList<FrameLayout> rows = new ArrayList<FrameLayout>();
        for (int i = 0; i < accounts.size(); ++i) {
            final FileEntry account = accounts.get(i);
            // Item with a rounded filled background; setBackgroundColor sets the fill color.
            final FrameLayout rowView = new FrameLayout(this.requireContext()) {
                // The path is the row's rounded shape; it is drawn in onDraw, which runs before
                // the children are drawn, so the fill sits behind the icon and text.
                private final Path path = new Path();
                private final RectF rect = new RectF();
                private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG) {
                    {
                        this.setStyle(Paint.Style.FILL);
                    }
                };

                @Override
                protected void onDraw(final Canvas canvas) {
                    super.onDraw(canvas);
                    canvas.drawPath(this.path, this.paint);
                }

                @Override
                protected void onSizeChanged(final int n, final int n2, final int n3, final int n4) {
                    super.onSizeChanged(n, n2, n3, n4);
                    this.path.reset();
                    // n and n2 are the new width and height; reset drops the old shape so that
                    // resizing does not add a second rectangle.
                    this.rect.set(0.0f, 0.0f, n, n2);
                    this.path.addRoundRect(this.rect, Utils.dpToPxRounded(6.0f), Utils.dpToPxRounded(6.0f), Path.Direction.CW);
                    this.path.close();
                }

                @Override
                public void setActivated(final boolean b) {
                    super.setActivated(b);
                    // An activated row shows the frame_square_foreground drawable over its
                    // content; clearing it removes the highlight from rows that are no longer
                    // chosen.
                    this.setForeground(b ? ContextCompat.getDrawable(this.getContext(), R.drawable.frame_square_foreground) : null);
                }

                @Override
                public void setBackgroundColor(final int color) {
                    // This override sets no real View background; it only changes the paint used
                    // for the rounded path.
                    this.paint.setColor(color);
                }
            };
            rows.add(rowView);
            // The fill colour depends on isFeatureEnabled and gets alpha 180 through
            // ColorUtils.withAlpha.
            rowView.setBackgroundColor(ColorUtils.withAlpha(this.isFeatureEnabled() ? -854018 : -13421773, 180));
            // A ViewGroup skips onDraw by default when it has no background; without this line the
            // rounded fill would never be painted.
            rowView.setWillNotDraw(false);
            sheet.addView(rowView, LayoutParamsFactory.createLinearParamsFull(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, Utils.dpToPxRounded(16.0f), Utils.dpToPxRounded(2.0f), Utils.dpToPxRounded(16.0f), Utils.dpToPxRounded(14.0f)));
            final ImageView imageView = new ImageView(rowView.getContext());
            // The 40 dp icon sits 12 dp from the left, so it ends at 52 dp; the 64 dp left margin
            // on both text views leaves a 12 dp gap.
            rowView.addView(imageView, LayoutParamsFactory.createFrameParamsWithMargins(Utils.dpToPxRounded(40.0f), Utils.dpToPxRounded(40.0f), 0, Utils.dpToPxRounded(12.0f), Utils.dpToPxRounded(12.0f), 0, Utils.dpToPxRounded(12.0f)));
            // Glide loads the image from account.cover.name with full disk caching, shows a 36 dp
            // placeholder while loading, and crops it to fill the square.
            Glide.with(imageView).load(account.cover.name).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).placeholder(ThemeColors.placeholder(Utils.dpToPxRounded(36.0f), -1052689)).centerCrop().into(imageView);
            final TextView phoneView = new TextView(this.requireContext());
            // Both text views are centred vertically; a 10 dp bottom margin here and a 10 dp top
            // margin on the masked number split them above and below the middle.
            rowView.addView(phoneView, LayoutParamsFactory.createFrameParamsWithMargins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT, Utils.dpToPxRounded(64.0f), 0, Utils.dpToPxRounded(8.0f), Utils.dpToPxRounded(10.0f)));
            phoneView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17.0f);
            phoneView.setTextColor(ThemeColors.resolve(ThemeColors.textPrimary));
            phoneView.setTypeface(Fonts.titleFont());
            phoneView.setMaxLines(1);
            phoneView.setEllipsize(TextUtils.TruncateAt.END);
            phoneView.setText(account.cover.phone);
            final TextView maskedNumberView = new TextView(this.requireContext());
            rowView.addView(maskedNumberView, LayoutParamsFactory.createFrameParamsWithMargins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT, Utils.dpToPxRounded(64.0f), Utils.dpToPxRounded(10.0f), Utils.dpToPxRounded(8.0f), 0));
            maskedNumberView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
            maskedNumberView.setTextColor(ThemeColors.resolve(ThemeColors.textMuted));
            maskedNumberView.setTypeface(Fonts.captionFont());
            // All but the last four characters are masked.
            final StringBuilder text = new StringBuilder();
            // Example: for author "12345678" (length 8) the loop adds 4 stars and substring(4)
            // adds "5678", giving "****5678". For "abc" the loop does not run and substring(0)
            // keeps "abc".
            for (int j = 0; j < account.author.length() - 4; ++j) {
                text.append('*');
            }
            text.append(account.author.substring(Math.max(account.author.length() - 4, 0)));
            maskedNumberView.setText(text.toString());
            rowView.setFocusable(true);
            rowView.setClickable(true);
            // The tag holds the row's index into accounts; onPickerItemSelected reads it back.
            rowView.setTag(i);
            // The listener receives the clicked row itself, whose tag gives the index.
            rowView.setOnClickListener(row -> {
                onPickerItemSelected(selected, rows, row);
            });
            // This matches the initial highlight to the preselected index worked out above.
            rowView.setActivated(i == selected.get());
        }
        final MaterialButton saveButton = new MaterialButton(this.requireContext());
        // The layout slot is 64 dp tall, with a 56 dp minimum for the button inside it.
        sheet.addView(saveButton, LayoutParamsFactory.createLinearParamsFull(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPxRounded(64.0f), 0, Utils.dpToPxRounded(16.0f), 0, Utils.dpToPxRounded(16.0f), Utils.dpToPxRounded(8.0f)));
        saveButton.setMinHeight(Utils.dpToPxRounded(56.0f));
        saveButton.setTypeface(Fonts.titleFont());
        saveButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);
        saveButton.setText(R.string.save);
        saveButton.setCornerRadius(Utils.dpToPxRounded(6.0f));
        saveButton.setAllCaps(false);
        // onAccountChosen receives the index into accounts, not the entry. Only this button calls it, so
        // closing the sheet any other way leaves the choice unreported.
        saveButton.setOnClickListener(button -> {
            onPickerConfirmed(onAccountChosen, selected, dialog, button);
        });
        dialog.setContentView(sheet);
        // The sheet container exists only once the dialog is shown, so styling and expanding
        // happen in the show listener.
        dialog.setOnShowListener(dialogInterface -> {
            this.onPickerShown(dialog, dialogInterface);
        });
        dialog.show();
    }

    /**
     * Stores the clicked row's tag as the selection, then activates only the row whose Integer tag
     * equals it. Example: picking index 2 of three rows deactivates rows 0 and 1 and activates row
     * 2. The instanceof check skips any row without an Integer tag.
     */
    private static void onPickerItemSelected(AtomicInteger atomicInteger, ArrayList<FrameLayout> list, View view) {
        atomicInteger.set((Integer) view.getTag());
        for (FrameLayout frameLayout : list) {
            frameLayout.setActivated(frameLayout.getTag() instanceof Integer && (Integer) frameLayout.getTag() == atomicInteger.get());
        }
    }

    /**
     * Reports the index before dismissing the sheet; the raw Consumer accepts the boxed int as is.
     */
    private static void onPickerConfirmed(Consumer consumer, AtomicInteger atomicInteger, BottomSheetDialog dialog, View view) {
        consumer.accept(atomicInteger.get());
        dialog.dismiss();
    }

    private void onPickerShown(BottomSheetDialog dialog, DialogInterface dialogInterface) {
        // design_bottom_sheet is the Material container that holds the sheet content; if it is not
        // found, nothing is styled and the sheet keeps its default state.
        FrameLayout frameLayout = (FrameLayout) dialog.findViewById(R.id.design_bottom_sheet);
        if (frameLayout != null) {
            if (!this.isFeatureEnabled() && dialogInterface != null) {
                int n = ThemeColors.resolve(ThemeColors.sheetBackground);
                // SRC_IN keeps the background's shape but replaces its colour with the theme's
                // sheet colour.
                frameLayout.getBackground().setColorFilter(new PorterDuffColorFilter(n, PorterDuff.Mode.SRC_IN));
                // Window.setNavigationBarColor exists only from API 21, which this version check
                // guards.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && dialog.getWindow() != null) {
                    dialog.getWindow().setNavigationBarColor(n);
                    KeyboardUtils.setLightNavigationBar(dialog.getWindow());
                    KeyboardUtils.setLightStatusBar(dialog.getWindow());
                }
            }
            // Expanding fully shows all rows and the save button at once, instead of stopping at
            // the peek height.
            BottomSheetBehavior.from(frameLayout).setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        // The presenter writes into the same bundle that onCreate later passes to its constructor
        // on restore.
        this.presenter.saveState(bundle);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onViewCreated(final View view, final Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Called only after onCreateView has created the container and loadingView.
        this.presenter.refreshUserState();
    }

    @Override
    public void onSendClicked() {
        this.presenter.sendPayment();
    }

    @Override
    public void submit(final Editable editable, final Editable editable2) {
        // Both editables are passed to the presenter unchanged and in this order.
        this.presenter.submitPayment(editable, editable2);
    }

    @Override
    public boolean isLoading() {
        return this.presenter.isPaymentMethodsLoading();
    }

    @Override
    public List<SpmFormState> getPaymentMethods() {
        return this.presenter.getPaymentMethods();
    }

    @Override
    public User getSender() {
        return this.presenter.getUserProfile();
    }

    @Override
    public SpmFormState getPaymentSummary() {
        return this.presenter.getSelectedPaymentMethod();
    }

    @Override
    public void loadMethods() {
        this.presenter.reloadPaymentMethods();
    }

    @Override
    public void selectMethod(int index) {
        this.presenter.selectPaymentMethod(index);
    }

    @Override
    public void showTransactionStatus() {
        final FragmentTransaction beginTransaction = getChildFragmentManager().beginTransaction();
        beginTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right);
        // Once statusFragment is set, onBackPressed stops popping, so the user cannot step back
        // out of the status screen through this fragment.
        beginTransaction.replace(R.id.fragment_container, this.statusFragment = new TransactionStatusFragment(), TransactionStatusFragment.class.getName());
        beginTransaction.addToBackStack(null);
        beginTransaction.commit();
        getChildFragmentManager().executePendingTransactions();
    }

    @Override
    public void openPaymentReview() {
        // Same pattern as showPaymentMethods: animated replace, back-stack entry, then the commit
        // runs at once so reviewFragment is attached on return.
        final FragmentTransaction beginTransaction = getChildFragmentManager().beginTransaction();
        beginTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right);
        beginTransaction.replace(R.id.fragment_container, this.reviewFragment = new PaymentReviewFragment(), PaymentReviewFragment.class.getName());
        beginTransaction.addToBackStack(null);
        beginTransaction.commit();
        getChildFragmentManager().executePendingTransactions();
    }

    @Override
    public Measurement getFee(final String s) {
        return this.presenter.findFee(s);
    }

    @Override
    public String getMessage() {
        return this.presenter.getStatusMessage();
    }

    @Override
    public int getStatusCode() {
        // The status code reported to the status screen is the presenter's pay request id.
        return this.presenter.getPayRequestId();
    }

    @Override
    public int getAmount() {
        return this.presenter.getAmount();
    }

    @Override
    public String getReceivingAccountLabel() {
        return this.presenter.getReceivingAccountLabel();
    }

    @Override
    public String getReference() {
        return this.presenter.getReference();
    }

    @Override
    public boolean hasDebitPhase() {
        return this.presenter.hasDebitPhase();
    }

    @Override
    public boolean isDebitPhaseOk() {
        return this.presenter.isDebitPhaseOk();
    }

    @Override
    public void openAddPaymentMethod() {
        // Opens the phone authentication screen with no arguments and request code 1, passing this
        // fragment to the navigator.
        Navigator.navigateTo(this.requireActivity(), PhoneAuthFragment.class, null, 1, this);
    }

    @Override
    public void cancelPendingRequests() {
        this.presenter.cancelPendingRequests();
    }

    @Override
    public void showNoReceivingAccount(final User user) {
        // Not cancelable, so only the two buttons can close it: the positive one opens a direct
        // transfer, the negative one just closes.
        DialogBuilder.create(this.requireContext()).setCancelable(false).setTitle(R.string.no_receiving_account).setMessage(this.getString(R.string.no_receiving_account_alert_txt, user.getShortName())).setPositiveButton(R.string.make_a_direct_transfer, this::onMakeTransfer).setNegativeButton(R.string.close, this::onCloseDialog).show();
    }

    private void onMakeTransfer(final DialogInterface dialogInterface, final int n) {
        // Dismisses any other tracked dialog as well as this alert before switching screens.
        this.dismissDialog();
        dialogInterface.dismiss();
        this.openFragment(new TransferFragment());
        // refresh runs 400 ms later, after the transfer screen has been opened.
        Utils.postWithDelay(this::refresh, 400L);
    }

    private void onCloseDialog(final DialogInterface dialogInterface, final int n) {
        dialogInterface.dismiss();
        // Unlike the transfer path, the refresh here runs at once because no screen change
        // happens.
        this.refresh();
    }

    @Override
    public boolean isAccountsLoading() {
        return this.presenter.isAccountsLoading();
    }

    @Override
    public String getPhoneNumber() {
        // Despite the getter's name, this returns the presenter's pending transaction id.
        return this.presenter.getPendingTransactionId();
    }

    @Override
    public boolean isFinalized() {
        return this.presenter.hasTransactionResult();
    }

    @Override
    public void onSendMoneyViewDestroyed() {
        // Lets the presenter drop whatever it holds for the send-money view once that view is
        // gone.
        this.presenter.onSendMoneyViewDestroyed();
    }
}
