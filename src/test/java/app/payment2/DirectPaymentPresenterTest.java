package app.payment2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.server.AppOnServer.server;
import static standin.server.AppOnServer.waitFor;

import android.os.Looper;
import android.text.SpannableStringBuilder;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;

import java.time.Duration;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.chat.message.User;
import app.rpc.ContactInfo;
import app.settings.AppPreferences;
import standin.server.AppOnServer;
import standin.server.AppOnServer.RecordingView;

/** A direct transfer to a number through the presenter, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DirectPaymentPresenterTest {

    private RecordingView<PaymentView> view;
    private DirectPaymentPresenter presenter;

    /** Signs in, opens the form and picks the first operator (MTN_MOMO: 100..500000, fee 1 %). */
    private void openForm(String phone) throws Exception {
        AppOnServer.signIn(phone, "Payer");
        view = new RecordingView<>(PaymentView.class);
        presenter = new DirectPaymentPresenter(view.view, null);
        view.resumed();
        presenter.onFirstLoad();
        waitFor(() -> !presenter.getAccounts().isEmpty());
        presenter.selectAccount(0);
    }

    @After
    public void close() {
        if (view != null) {
            view.destroy();
        }
        AppOnServer.signOut();
    }

    @Test
    public void amountOutsideTheRangeShowsItAndOneInsideLoadsTheFees() throws Exception {
        openForm("+237650300001");

        presenter.onAmountChanged(new SpannableStringBuilder("50"), null);
        assertArrayEquals(new Object[]{100, 500000}, view.calls.get("showAmountRangeError"));
        assertEquals(0, presenter.getAmount());

        presenter.onAmountChanged(new SpannableStringBuilder("5000"), new SpannableStringBuilder(" rent "));
        assertEquals(5000, presenter.getAmount());
        assertEquals("rent", presenter.getNote());
        waitFor(() -> presenter.findFee("MTN_MOMO") != null);
        assertEquals("50", presenter.findFee("MTN_MOMO").unit);
        assertEquals("75", presenter.findFee("ORANGE_MONEY").unit);
    }

    /** Picks the user's payment method, 5000, a registered payee, and submits; the transfer's id. */
    @SuppressWarnings("unchecked")
    private long submit(String payerPhone, String payeePhone) throws Exception {
        openForm(payerPhone);
        AppOnServer.otherUser(payeePhone, "Payee");
        ContactInfo method = new ContactInfo();
        method.name = "MTN_MOMO";
        method.email = payerPhone;
        AppOnServer.call(method);
        presenter.onPageSelected(1, true, null);
        waitFor(() -> !presenter.getOptions().isEmpty());
        presenter.selectOption(0);
        presenter.onAmountChanged(new SpannableStringBuilder("5000"), null);

        presenter.showPhonePicker(payeePhone);
        ((Consumer<String>) view.calls.get("showInput")[3]).accept(payeePhone);
        waitFor(() -> presenter.getContact() != null);
        assertEquals("Payee", presenter.getContact().firstName);

        presenter.submitPayment();
        waitFor(() -> presenter.getPayRequestId() == 0);
        User me = AppPreferences.getInstance().getCurrentUser();
        long id = AppOnServer.lastTransferFrom(me.id);
        assertEquals("PENDING", server.transferStatus(id));
        assertEquals("the debit request goes to the paying account", payerPhone.substring(1), presenter.getReference());
        assertFalse(presenter.hasStatus());
        return id;
    }

    @Test
    public void submittedTransferIsPendingUntilThePushedStatusConfirmsIt() throws Exception {
        long id = submit("+237650300002", "+237650300003");

        server.completeTransfer(id, true);

        waitFor(presenter::hasStatus);
        assertTrue(presenter.isSuccessful());
        assertTrue(presenter.isDebited());
        assertTrue(view.calls.containsKey("startLoading"));
    }

    @Test
    public void missedPushIsCaughtByTheFiveSecondPoll() throws Exception {
        long id = submit("+237650300004", "+237650300005");
        EventBus.getInstance().removeObserver(presenter, EventBus.paymentStatusUpdated);

        server.completeTransfer(id, false);
        for (int i = 0; i < 10; i++) {
            AppOnServer.idle();
        }
        assertFalse(presenter.hasStatus());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(presenter::hasStatus);
        assertFalse(presenter.isSuccessful());
        assertFalse(presenter.isDebited());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_when_process), presenter.getStatusMessage());
    }
}
