/*
 * Declares the screen operations a payment flow can request from its view, on top of BaseView.
 * These cover showing and refreshing each step, starting loading, showing range and check errors,
 * and prompting for input or a choice.
 */
package app.payment2;

import java.util.List;
import java.util.function.Consumer;

import app.base.BaseView;

public interface PaymentView extends BaseView {
    void showPaymentMethods();
    /**
     * validator maps the entered text to a Boolean, and onSubmit receives a String.
     */
    void showInput(String title, String hint, java.util.function.Function<String, Boolean> validator, java.util.function.Consumer<String> onSubmit);
    void withContactsPermission(Runnable r);
    void setContactPickerLoading(boolean enabled);
    void showDirectPay();
    void showTransactionStatus();
    void refreshDirectPay();
    void showPaymentReview();
    void refreshContactPicker();
    void showContactPicker();
    void showAmount();
    void startLoading();
    void showAmountRangeError(int current, int total);
    void refreshTransactionStatus();
    void refreshPaymentMethods();
    void showNonExistingAccount(String title, String msg, boolean goingBack, Runnable positive);
    /**
     * idx is a Consumer of Integer, called for an entry of choices.
     */
    void showChoices(String title, String body, List<String> choices, Consumer<Integer> idx);
    void showCheckFailed(String msg, Runnable positive, Runnable negative);
    void openAddPaymentMethod();
}
