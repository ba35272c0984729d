package paymentdetail;

import app.base.BaseView;

/** View callbacks of PaymentDetailSheet. */
interface PaymentDetailView extends BaseView {

    /** Reloads the adapter row counts and contents after presenter state changes. */
    void refresh();

    /** Closes the bottom sheet. */
    void close();

    /** Opens the withdrawal screen for the given payment. */
    void openWithdrawal(long paymentId);
}
