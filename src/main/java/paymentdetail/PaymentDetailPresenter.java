package paymentdetail;

import android.os.Bundle;

import com.cyvevo.ondjoss.ui.base.BasePresenter;

import rpc.RpcError;
import app.rpc.GetTransactionRequest;
import app.rpc.Transaction;
import app.util.Utils;

/** Loads and holds the transaction rendered by PaymentDetailSheet. */
class PaymentDetailPresenter extends BasePresenter<PaymentDetailView> {
    private final long paymentId;
    private Transaction transaction;
    private boolean requestInFlight;
    private int statusCode;

    /** Creates a presenter for the payment id in bundle, or 0 when no id was set. */
    public PaymentDetailPresenter(PaymentDetailView view, Bundle bundle) {
        super(view);

        // A missing bundle yields 0, which load() treats as "nothing to load".
        this.paymentId = bundle != null ? bundle.getLong("payment_id") : 0;
    }

    /** Requests the payment unless a request is already running. */
    private void requestPayment() {
        // Ignores repeated calls while a request is pending.
        if (requestInFlight) {
            return;
        }
        requestInFlight = true;

        GetTransactionRequest request = new GetTransactionRequest();
        request.transactionId = paymentId;
        bindRequest(getDataManager().performRPCRequest(request, this::postLoadResult));
    }

    /** Stores the response and refreshes the view. */
    private void onLoadResult(RpcError error, Transaction result) {
        // Cleared before refresh so the loading row is replaced by the result or the error row.
        requestInFlight = false;
        if (error != null) {
            // Kept so the error row can tell 404 apart from other failures.
            statusCode = error.errorCode;
            // Drops any earlier result so the error row is shown.
            transaction = null;
        } else {
            transaction = result;
        }
        getView().refresh();
    }

    /** Posts the response to the UI thread. */
    private void postLoadResult(Transaction result, RpcError error) {
        // Refresh and adapter work run on the UI thread, whichever thread delivers the callback.
        Utils.runOnUiThread(() -> onLoadResult(error, result));
    }

    public boolean isRequestInFlight() {
        return requestInFlight;
    }

    public Transaction getTransaction() {
        return transaction;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void load() {
        // Id 0 closes the view without sending a request.
        if (paymentId == 0) {
            getView().close();
        } else {
            requestPayment();
        }
    }

    /** Forwards the user to the withdrawal flow for this payment. */
    public void withdraw() {
        getView().openWithdrawal(paymentId);
    }
}
