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
    void showProgress();
    void hideProgress();
    void showError(int messageResId);
    
    void setSwipeEnabled(boolean enabled);
    void setButtonEnabled(boolean enabled);
    
    /**
     * inputfilter maps each entered string to a Boolean. callback receives two strings.
     */
    void promptInput(String hint, Function<String, Boolean> inputfilter, BiConsumer<String, String> callback);
    void confirmAction(int titleResId, int messageResId, Runnable onProceed);
    void clearInput();
    
    void runOnUiThread(Runnable action);
    void showCounter(int max, int currentlyWithdrawing);
    
    /**
     * callback receives an Integer once the submission completes.
     */
    void submitPayment(String recipient, String amount, List<String> paymentRefs, Consumer<Integer> callback);
    
    void refreshBalance();
    void dismiss();
    void finishScreen();
    void navigateBack2();
}
