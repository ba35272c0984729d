package app.payment2;

import java.util.List;
import java.util.function.Consumer;

import app.base.BaseView;

/**
 * Screen operations the payment flow calls, on top of BaseView.
 */
public interface PaymentView extends BaseView {
    void navigateBack3();
    void showInput(String title, String hint, java.util.function.Function<String, Boolean> validator, java.util.function.Consumer<String> onSubmit);
    void runOnUi(Runnable r);
    void setButtonEnabled(boolean enabled);
    void close2();
    void clearFields();
    void showError();
    void showSuccess();
    void showLoading();
    void hideLoading8();
    void showEmpty();
    void dismiss();
    void updateProgress(int current, int total);
    void showRetry();
    void showFailure();
    void showConfirm(String title, String msg, boolean goingBack, Runnable positive);
    /**
     * The consumer receives an Integer rather than the chosen string.
     */
    void showChoices(String title, String body, List<String> choices, Consumer<Integer> idx);
    void showDialog(String msg, Runnable positive, Runnable negative);
    void openPhoneAuth();
}
