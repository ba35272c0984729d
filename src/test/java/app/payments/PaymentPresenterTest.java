package app.payments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.server.AppOnServer.server;
import static standin.server.AppOnServer.waitFor;

import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.rpc.Attachment;
import standin.server.AppOnServer;
import standin.server.AppOnServer.RecordingView;

/** Withdrawing received money through the presenter, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PaymentPresenterTest {

    private RecordingView<WithdrawalView> view;

    @After
    public void close() {
        if (view != null) {
            view.destroy();
        }
        AppOnServer.signOut();
    }

    @Test
    public void withdrawalRunsOverEachSelectedPaymentThenCloses() throws Exception {
        AppOnServer.signIn("+237650300011", "Payee");
        AppOnServer.otherUser("+237650300012", "Payer");
        long first = AppOnServer.pay("+237650300012", "+237650300011", 2000);
        long second = AppOnServer.pay("+237650300012", "+237650300011", 3000);
        long unpaid = AppOnServer.pay("+237650300012", "+237650300011", 4000);
        server.completeTransfer(first, true);
        server.completeTransfer(second, true);

        view = new RecordingView<>(WithdrawalView.class);
        PaymentPresenter presenter = new PaymentPresenter(view.view, null, new Bundle());
        view.resumed();
        presenter.loadInitialData();
        // Only the paid transfers are offered, under one day header.
        waitFor(() -> presenter.getTransactions().size() == 3);
        assertEquals(1, presenter.getTransactions().get(0).height);
        presenter.toggleSelection(1);
        presenter.toggleSelection(2);
        assertEquals(2, presenter.getUnsentTransactions().size());

        presenter.updateListVisibility(true);
        waitFor(() -> !presenter.getAccounts().isEmpty());
        presenter.selectAccount(0);
        presenter.selectSelf();
        waitFor(() -> !presenter.hasPendingRequest());
        assertTrue(presenter.areAllDetailsLoaded());
        Attachment tx = presenter.getTransactions().get(1);
        assertEquals(String.valueOf(tx.level / 100), presenter.getPaymentDetails(tx).currency);

        presenter.sendAllPayments();
        waitFor(() -> view.calls.containsKey("startLoading"));
        assertArrayEquals(new Object[]{2, 2}, view.calls.get("showCounter"));
        assertFalse(presenter.hasPendingSend());
        assertEquals("WITHDRAWN", server.transferStatus(first));
        assertEquals("WITHDRAWN", server.transferStatus(second));
        assertEquals("PENDING", server.transferStatus(unpaid));
    }
}
