package app.payment;

import app.chat.message.User;

import java.util.ArrayList;
import java.util.function.Consumer;

import app.base.BaseView;

import app.rpc.FileEntry;

/**
 * Screen operations for the payment flow. showPayment passes an integer state to onStateChanged
 * whenever the payment state changes.
 */
public interface PaymentStatusView extends BaseView {

    void refresh();

    void showDetails(User user);

    void onError();

    void onDone();

    void showLoading();

    void openPaymentReview();

    void hideLoading2();

    void showPayment(User user, ArrayList<FileEntry> userList, FileEntry fileEntry, Consumer<Integer> onStateChanged);

    void onReset();

    void showStep(int step);

    void updateStep(int step, int errorId);

    void onRetry();

    void onFinish();

    void onCancel();
}
