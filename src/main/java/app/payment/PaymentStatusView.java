/*
 * Declares what the payment flow can ask its view to do: show or refresh the send-money,
 * transaction-status and payment-method screens, show loading and amount errors, and open payment
 * review or adding a payment method.
 */
package app.payment;

import app.chat.message.User;

import java.util.ArrayList;
import java.util.function.Consumer;

import app.base.BaseView;

import app.rpc.FileEntry;

/**
 * Screen operations for the payment flow. showReceivingAccountPicker passes the chosen row's index to
 * onAccountChosen.
 */
public interface PaymentStatusView extends BaseView {

    void refresh();

    void showNoReceivingAccount(User user);

    void showSendMoney();

    void showTransactionStatus();

    void showLoading();

    void openPaymentReview();

    void refreshTransactionStatus();

    void showReceivingAccountPicker(User user, ArrayList<FileEntry> userList, FileEntry fileEntry, Consumer<Integer> onAccountChosen);

    void openAddPaymentMethod();

    void showAmountError(int messageId);

    /**
     * The amount check reports a violated range through min and max, and other amount problems
     * through a message id.
     */
    void showAmountRangeError(int min, int max);

    void refreshPaymentMethods();

    void showPaymentMethods();

    void refreshSendMoney();
}
