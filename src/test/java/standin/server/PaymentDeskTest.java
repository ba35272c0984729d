package standin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.rpc.EmptyValue;
import app.rpc.GeoArea;
import app.rpc.ItemBundle;
import app.rpc.LimitedValue;
import app.rpc.QueryValue;
import app.rpc.RangeValue;
import app.rpc.TimestampValue;
import app.wire2.TextPayload;
import app.wire2.UpdateEnvelope;

@RunWith(RobolectricTestRunner.class)
public class PaymentDeskTest {

    private StandInServer server;
    private TestClient payer;
    private TestClient payee;

    @Before
    public void signIn() throws Exception {
        server = new StandInServer(0).start();
        payer = TestClient.signedIn(server, "+237650200001", "Payer");
        payee = TestClient.signedIn(server, "+237650200002", "Payee");
    }

    @After
    public void stop() throws Exception {
        payer.close();
        payee.close();
        server.close();
    }

    private static QueryValue transfer(int amount, String phone, long randomId) {
        QueryValue request = new QueryValue();
        request.kind = amount;
        request.from = "MTN_MOMO";
        request.tags = new ArrayList<>();
        request.tags.add("mtn-momo");
        request.to = "ORANGE_MONEY";
        request.extras = new ArrayList<>();
        request.extras.add(phone);
        request.payload = "rent";
        request.ttl = randomId;
        return request;
    }

    private String poll(TestClient client, long id) {
        TimestampValue request = new TimestampValue();
        request.timestamp = id;
        return ((TextPayload) client.call(request)).title;
    }

    @Test
    public void transferStaysPendingUntilTheServiceConfirmsIt() throws Exception {
        ItemBundle operators = payer.call(new LimitedValue());
        assertEquals("MTN_MOMO", operators.items.get(0).email);

        TextPayload started = (TextPayload) ((UpdateEnvelope) payer.call(transfer(5000, "+237650200002", 1))).parent;
        assertEquals("PENDING", poll(payer, started.pts));
        assertTrue(payee.<GeoArea>call(new EmptyValue()).places.isEmpty());

        server.completeTransfer(started.pts, true);

        TextPayload pushed = payer.nextUpdate(TextPayload.class);
        assertEquals(started.pts, pushed.pts);
        assertEquals("SUCCESS", pushed.title);
        assertEquals("SUCCESS", poll(payer, started.pts));

        // The payee sees the money to withdraw, and can withdraw it once.
        GeoArea received = payee.call(new EmptyValue());
        assertEquals(1, received.places.size());
        assertEquals(5000, received.places.get(0).level);
        assertEquals(payer.user.id, received.places.get(0).sizeLimit);
        RangeValue withdraw = new RangeValue();
        withdraw.start = started.pts;
        withdraw.caption = "ORANGE_MONEY";
        withdraw.keys = new ArrayList<>();
        withdraw.keys.add("+237650200002");
        assertEquals("SUCCESS", payee.<TextPayload>call(withdraw).title);
        assertEquals("WITHDRAWN", server.transferStatus(started.pts));
        assertEquals("ALREADY_WITHDRAWN", payee.error(withdraw));
    }

    @Test
    public void failedTransferIsPushedAndCannotBeWithdrawn() throws Exception {
        long id = ((TextPayload) ((UpdateEnvelope) payer.call(transfer(800, "+237650200002", 2))).parent).pts;
        server.completeTransfer(id, false);

        assertEquals("FAILED", payee.nextUpdate(TextPayload.class).title);
        assertFalse(payee.<GeoArea>call(new EmptyValue()).places.size() > 0);
    }

    @Test
    public void amountOutsideTheOperatorRangeIsRefused() {
        assertEquals("AMOUNT_INVALID", payer.error(transfer(50, "+237650200002", 3)));
        assertEquals("TRANSACTION_INVALID", payee.error(timestamp(12345)));
    }

    private static TimestampValue timestamp(long id) {
        TimestampValue request = new TimestampValue();
        request.timestamp = id;
        return request;
    }
}
