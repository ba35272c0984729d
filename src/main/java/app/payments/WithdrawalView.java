/*
 * Declares the screen operations a withdrawal presenter can call on its view: refreshing the
 * button, pending payments, the form and counters, and opening prompts, failure notices, number
 * choices and the contact picker, where results come back through the passed callbacks.
 */
package app.payments;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import app.base.BaseView;

/**
 * Contract for the Withdrawal screen View.
 */
public interface WithdrawalView extends BaseView {
    void updateWithdrawalButton();
    void showPendingPayments();
    void refreshPendingPayments(int messageResId);
    
    void setPendingContinueEnabled(boolean enabled);
    void showWithdrawForm(boolean enabled);
    
    /**
     * The filter receives the typed text and returns a Boolean; the result is delivered through
     * the two-string callback.
     */
    void promptInput(String hint, Function<String, Boolean> inputfilter, BiConsumer<String, String> callback);
    void showWithdrawalFailed(int titleResId, int messageResId, Runnable onProceed);
    void showWithdrawal();
    
    void withContactsPermission(Runnable action);
    void showCounter(int max, int currentlyWithdrawing);
    
    void showNumberChoices(String recipient, String amount, List<String> paymentRefs, Consumer<Integer> callback);
    
    void refreshWithdrawal();
    void startLoading();
    void refreshWithdrawForm();
    void showContactPicker();
}
