package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static start.Launch.home;
import static start.Launch.idle;
import static start.Launch.screen;
import static start.Launch.waitFor;

import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.server.StandInServer;
import standin.server.TestClient;

/** Money from the launcher: direct transfers, withdrawals, payment methods and the history. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaymentsTest {

    /** The home toolbar's menu button opens the drawer; a tap on its row opens the entry. */
    private static void drawer(FragmentActivity root, String entry) {
        menuButton(Launch.shown(root, app.main.MainFragment.class).getView()).performClick();
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1080, 1920,
                android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            screen(root).draw(canvas);
        }
        // Rows below the fold come into view as the drawer's list scrolls.
        for (int i = 0; i < 10 && ScreenDump.find(screen(root), entry) == null; i++) {
            ((androidx.recyclerview.widget.RecyclerView) first(screen(root), com.google.android.material.navigation.NavigationView.class).getChildAt(0)).scrollBy(0, 400);
            idle();
        }
        tap(root, entry);
    }

    /** A tap on the text once it shows: its clickable row, or a finger's touch where a list takes it. */
    private static void tap(FragmentActivity root, String text) {
        tap(screen(root), text);
    }

    private static void tap(View window, String text) {
        waitFor("'" + text + "' on screen", () -> ScreenDump.find(window, text) != null);
        View view = ScreenDump.find(window, text);
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v instanceof com.cyvevo.ondjoss.components.RecyclerAdapters) {
                break;
            }
            if (v.isClickable()) {
                v.performClick();
                idle();
                return;
            }
        }
        touch(window, view);
    }

    /** A finger's tap on the view, dispatched to its window. */
    private static void touch(View window, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        // A list that tells a tap from a double tap confirms it after the double-tap timeout.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        idle();
    }

    private static View menuButton(View view) {
        if (view instanceof androidx.appcompat.widget.Toolbar) {
            androidx.appcompat.widget.Toolbar toolbar = (androidx.appcompat.widget.Toolbar) view;
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                    return toolbar.getChildAt(i);
                }
            }
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = menuButton(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first view of that type in the tree, depth first. */
    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            T found = first(((android.view.ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static List<EditText> fields(View view) {
        List<EditText> out = new ArrayList<>();
        if (view instanceof EditText) {
            out.add((EditText) view);
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            out.addAll(fields(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    private static View dialog() {
        return org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static void waitText(FragmentActivity root, String text) {
        waitFor(text, () -> ScreenDump.find(screen(root), text) != null);
    }

    /** The add-method steps: operator, number and label, then the code the server sent. */
    private static void addMethod(FragmentActivity root, String phone, boolean tryShort) throws Exception {
        tap(root, "MTN Mobile Money");
        waitFor("the number entry", () -> Launch.shown(root, app.phoneauth.PhoneEntryFragment.class) != null);
        View entry = Launch.shown(root, app.phoneauth.PhoneEntryFragment.class).getView();
        List<EditText> fields = fields(entry);
        EditText number = fields.get(0);
        fields.get(1).setText("Main");
        if (tryShort) {
            number.setText("6500");
            tap(root, "Verify account");
            assertEquals("a too-short number is refused", "Invalid MTN Mobile Money number", String.valueOf(number.getError()));
        }
        number.setText(phone);
        tap(root, "Verify account");
        StandInServer server = StandInServer.shared();
        waitFor("the code step", () -> server.lastCode(phone) != null
                && Launch.shown(root, app.phoneauth.CodeEntryFragment.class) != null);
        View code = Launch.shown(root, app.phoneauth.CodeEntryFragment.class).getView();
        first(code, EditText.class).setText(server.lastCode(phone));
        ScreenDump.find(code, "Continue").performClick();
        waitFor("the method added", () -> ScreenDump.find(dialog(), "Payment method added") != null);
        ScreenDump.find(dialog(), "Understood").performClick();
        idle();
    }

    @Test
    public void paymentMethodIsAddedWithTheServersCode() throws Exception {
        FragmentActivity root = home("+237650029011");
        drawer(root, "Settings");
        ScreenDump.show("settings", screen(root));
        tap(root, "Payment methods");
        waitFor("the payment methods", () -> Launch.shown(root, app.payments2.PaymentMethodsFragment.class) != null);
        first(Launch.shown(root, app.payments2.PaymentMethodsFragment.class).getView(), com.cyvevo.ondjoss.widget.FAB.class).performClick();
        idle();
        addMethod(root, "650029011", true);
        waitFor("the method listed", () -> ScreenDump.find(screen(root), "650029011") != null);
        ScreenDump.show("methods", screen(root));
        app.rpc.LimitedValue mine = new app.rpc.LimitedValue();
        assertEquals("650029011", standin.server.AppOnServer.call(mine).entries.get(0).author);

        // Receiving account off: the row and the server say so.
        tap(root, "Receiving account");
        waitText(root, "No receiving account set");
        assertEquals(0, standin.server.AppOnServer.call(mine).entries.get(0).pageIndex & 2);
    }

    /** The number was sent codes too often: the server answers FLOOD_, and its last code still adds the method. */
    @Test
    public void paymentMethodAskedTooOftenTakesTheLastCode() throws Exception {
        FragmentActivity root = home("+237650029051");
        try (TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650029052", "Bob")) {
            for (int i = 0; i < StandInServer.FLOOD_LIMIT; i++) {
                auth.requests.PhoneCodeSent ask = new auth.requests.PhoneCodeSent();
                ask.phone = "650029053";
                bob.call(ask);
            }
        }
        drawer(root, "Settings");
        tap(root, "Payment methods");
        waitFor("the payment methods", () -> Launch.shown(root, app.payments2.PaymentMethodsFragment.class) != null);
        first(Launch.shown(root, app.payments2.PaymentMethodsFragment.class).getView(), com.cyvevo.ondjoss.widget.FAB.class).performClick();
        idle();
        addMethod(root, "650029053", false);
        waitFor("the method listed", () -> ScreenDump.find(screen(root), "650029053") != null);
    }

    @Test
    public void directTransferIsRecordedPending() throws Exception {
        FragmentActivity root = home("+237650029001");
        TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650029002", "Bob");
        drawer(root, "Make a direct transfer");
        ScreenDump.show("transfer", screen(root));
        tap(root, "Payment to MTN Mobile Money");
        tap(root, "Enter your phone number");
        View dialog = dialog();
        first(dialog, EditText.class).setText("6500");
        ScreenDump.find(dialog, "Continue").performClick();
        idle();
        assertNotNull("a too-short number is refused", first(dialog, EditText.class).getError());
        first(dialog, EditText.class).setText("650029002");
        ScreenDump.find(dialog, "Continue").performClick();
        waitFor("the amount step", () -> Launch.shown(root, app.payment2.AmountFragment.class) != null);
        View amount = Launch.shown(root, app.payment2.AmountFragment.class).getView();
        first(amount, EditText.class).setText("1000");
        tap(root, "Continue");
        first(Launch.shown(root, app.payment2.PaymentMethodFragment.class).getView(), com.cyvevo.ondjoss.widget.FAB.class).performClick();
        idle();
        addMethod(root, "650029001", false);
        waitText(root, "650029001");
        waitText(root, "10 FCFA");
        tap(root, "650029001");
        tap(root, "Send now");
        waitText(root, "Confirm the debit request sent to 650029001 to complete the payment.");
        ScreenDump.show("transfer-sent", screen(root));
        long id = standin.server.AppOnServer.lastTransferFrom(app.settings.AppPreferences.getInstance().getCurrentUser().id);
        assertEquals("PENDING", StandInServer.shared().transferStatus(id));

        // The debit fails: the payer is told by a push, the receiver hears nothing.
        StandInServer.shared().completeTransfer(id, false);
        HomeListTest.deliverPush();
        waitFor("the failure told", () -> "Failed to send money".equals(HomeListTest.notification("Bob")));
        assertFalse(PaymentRoomPushesTest.pushed("MESSAGE_PAYMENT_RECEIVED", bob.user.id));
        bob.close();
    }

    @Test
    public void historyTellsDirectionAndStatusApart() throws Exception {
        FragmentActivity root = home("+237650029021");
        standin.server.AppOnServer.otherUser("+237650029022", "Bob");
        long paid = standin.server.AppOnServer.pay("+237650029022", "+237650029021", 1500);
        StandInServer.shared().completeTransfer(paid, true);
        long pending = standin.server.AppOnServer.pay("+237650029022", "+237650029021", 700);
        drawer(root, "Payments");
        waitText(root, "700.00 XAF");
        ScreenDump.show("history", screen(root));
        List<String> rows = ScreenDump.texts(screen(root));
        assertEquals("Pending", rows.get(rows.indexOf("700.00 XAF") + 2));
        assertEquals("Pending withdrawal", rows.get(rows.indexOf("1,500.00 XAF") + 2));
        assertEquals("no row stands in for the day's header", -1, rows.indexOf("0.00 XAF"));

        tap(root, "700.00 XAF");
        waitFor("the detail", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && ScreenDump.find(dialog(), "700.00 XAF") != null);
        ScreenDump.show("detail", dialog());
        assertNotNull("a pending transfer reads pending", ScreenDump.find(dialog(), "Pending"));

        // The transfer settles: the open history's row shows it when its status is pushed.
        StandInServer.shared().completeTransfer(pending, false);
        waitFor("the row settled", () -> {
            List<String> now = ScreenDump.texts(screen(root));
            return "Failed".equals(now.get(now.indexOf("700.00 XAF") + 2));
        });
    }

    @Test
    public void settledPaymentIsWithdrawnWithoutContactsPermission() throws Exception {
        FragmentActivity root = home("+237650029031");
        standin.server.AppOnServer.otherUser("+237650029032", "Bob");
        long paid = standin.server.AppOnServer.pay("+237650029032", "+237650029031", 2500);
        StandInServer.shared().completeTransfer(paid, true);
        drawer(root, "Payments");
        waitText(root, "2,500.00 XAF");
        tap(root, "2,500.00 XAF");
        waitFor("the detail", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && ScreenDump.find(dialog(), "2,500.00 XAF") != null);
        // The user drags the sheet up to its button.
        ((com.google.android.material.bottomsheet.BottomSheetDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getBehavior().setState(com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED);
        idle();
        tap(dialog(), "Make a withdrawal");
        waitText(root, "Withdraw to MTN Mobile Money");
        tap(root, "Withdraw to MTN Mobile Money");
        tap(root, "Enter your phone number");
        first(dialog(), EditText.class).setText("650029031");
        tap(dialog(), "Continue");
        waitText(root, "Start withdrawal");
        tap(root, "Start withdrawal");
        StandInServer server = StandInServer.shared();
        waitFor("the withdrawal recorded", () -> "WITHDRAWN".equals(server.transferStatus(paid)));
        for (int i = 0; i < 10; i++) idle();
        ScreenDump.show("withdrawn", screen(root));
    }

    @Test
    public void moneyFromAChatGoesToTheOtherUsersReceivingAccount() throws Exception {
        String phone = "+237650029041";
        standin.server.AppOnServer.signIn(phone, "Ada");
        // A new account: home loads its chat list from the server, not the one an earlier test left.
        app.session.ChatManager.getInstance().clearCache();
        TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650029042", "Bob");
        app.rpc.ContactInfo account = new app.rpc.ContactInfo();
        account.name = "MTN_MOMO";
        account.email = "650029042";
        account.phone = "Bob's";
        bob.call(account);
        protocol.ProfilePacket hello = new protocol.ProfilePacket();
        hello.name = "hello Ada";
        hello.details = app.session.MessageSender.peerOf(StandInServer.shared().findUser(phone).id, 0);
        hello.sequence = app.util.Utils.random.nextLong();
        bob.call(hello);
        FragmentActivity root = home(phone);
        waitText(root, "hello Ada");
        tap(root, "hello Ada");
        waitFor("the chat", () -> Launch.shown(root, chat.ConversationFragment.class) != null);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        View tip = first(screen(root), com.cyvevo.ondjoss.components.ttv.TapTargetView.class);
        if (tip != null) {
            touch(screen(root), tip);
        }
        moneyButton(screen(root)).performClick();
        waitText(root, "MTN_MOMO \u2022 9042");
        ScreenDump.show("money", screen(root));
        List<EditText> fields = fields(Launch.shown(root, app.payment.SendMoneyFragment.class).getView());
        fields.get(0).setText("1200");
        fields.get(1).setText("lunch");
        tap(root, "Continue");
        first(Launch.shown(root, app.payment.PaymentMethodsFragment.class).getView(), com.cyvevo.ondjoss.widget.FAB.class).performClick();
        idle();
        addMethod(root, "650029041", false);
        waitText(root, "650029041");
        tap(root, "650029041");
        tap(root, "Send now");
        waitText(root, "Confirm the debit request sent to 650029041 to complete the payment.");
        ScreenDump.show("money-sent", screen(root));
        StandInServer server = StandInServer.shared();
        long id = standin.server.AppOnServer.lastTransferFrom(server.findUser(phone).id);
        assertEquals("PENDING", server.transferStatus(id));
        assertNotNull(server.getLog().stream().filter(l -> l.equals("transfer " + id + " of 1200 XAF from "
                + server.findUser(phone).id + " to +650029042 PENDING")).findFirst().orElse(null));
        bob.close();
    }

    @Test
    public void directTransferFeesFollowAChangedAmount() throws Exception {
        FragmentActivity root = home("+237650341001");
        standin.server.AppOnServer.otherUser("+237650341002", "Bob");
        app.rpc.ContactInfo method = new app.rpc.ContactInfo();
        method.name = "MTN_MOMO";
        method.email = "650341001";
        method.phone = "Main";
        standin.server.AppOnServer.call(method);
        drawer(root, "Make a direct transfer");
        tap(root, "Payment to MTN Mobile Money");
        tap(root, "Enter your phone number");
        first(dialog(), EditText.class).setText("650341002");
        tap(dialog(), "Continue");
        waitFor("the amount step", () -> Launch.shown(root, app.payment2.AmountFragment.class) != null);
        first(Launch.shown(root, app.payment2.AmountFragment.class).getView(), EditText.class).setText("1000");
        tap(root, "Continue");
        waitText(root, "10 FCFA");

        // Back to the amount: the cards are shown again at once, their fee still on its way.
        sentBeforeTheFee(root, app.payment2.AmountFragment.class, "2000");
        waitText(root, "20 FCFA");

        // The review opened while the fee is on its way shows it once it comes.
        sentBeforeTheFee(root, app.payment2.AmountFragment.class, "3000");
        Launch.clickable(ScreenDump.find(Launch.shown(root, app.payment2.PaymentMethodFragment.class).getView(), "650341001")).performClick();
        assertNotNull(Launch.shown(root, app.payment2.PaymentReviewFragment.class));
        waitText(root, "30 FCFA");
    }

    @Test
    public void moneyFromAChatFeesFollowAChangedAmount() throws Exception {
        String phone = "+237650341011";
        standin.server.AppOnServer.signIn(phone, "Ada");
        // A new account: home loads its chat list from the server, not the one an earlier test left.
        app.session.ChatManager.getInstance().clearCache();
        TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650341012", "Bob");
        app.rpc.ContactInfo account = new app.rpc.ContactInfo();
        account.name = "MTN_MOMO";
        account.email = "650341012";
        account.phone = "Bob's";
        bob.call(account);
        protocol.ProfilePacket hello = new protocol.ProfilePacket();
        hello.name = "fees Ada";
        hello.details = app.session.MessageSender.peerOf(StandInServer.shared().findUser(phone).id, 0);
        hello.sequence = app.util.Utils.random.nextLong();
        bob.call(hello);
        FragmentActivity root = home(phone);
        app.rpc.ContactInfo mine = new app.rpc.ContactInfo();
        mine.name = "MTN_MOMO";
        mine.email = "650341011";
        mine.phone = "Main";
        standin.server.AppOnServer.call(mine);
        waitText(root, "fees Ada");
        tap(root, "fees Ada");
        waitFor("the chat", () -> Launch.shown(root, chat.ConversationFragment.class) != null);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        View tip = first(screen(root), com.cyvevo.ondjoss.components.ttv.TapTargetView.class);
        if (tip != null) {
            touch(screen(root), tip);
        }
        moneyButton(screen(root)).performClick();
        waitText(root, "MTN_MOMO \u2022 1012");
        fields(Launch.shown(root, app.payment.SendMoneyFragment.class).getView()).get(0).setText("1200");
        tap(root, "Continue");
        waitText(root, "12 FCFA");

        sentBeforeTheFee(root, app.payment.SendMoneyFragment.class, "2400");
        waitText(root, "24 FCFA");

        sentBeforeTheFee(root, app.payment.SendMoneyFragment.class, "3600");
        Launch.clickable(ScreenDump.find(Launch.shown(root, app.payment.PaymentMethodsFragment.class).getView(), "650341011")).performClick();
        assertNotNull(Launch.shown(root, app.payment.PaymentReviewFragment.class));
        waitText(root, "36 FCFA");
        bob.close();
    }

    /**
     * Back from the payment methods to the amount, a new amount continued; the window lays out the
     * methods before the fee's answer is handled.
     */
    private static void sentBeforeTheFee(FragmentActivity root, Class<? extends androidx.fragment.app.Fragment> step, String amount) {
        root.onBackPressed();
        idle();
        first(Launch.shown(root, step).getView(), EditText.class).setText(amount);
        Launch.clickable(ScreenDump.find(Launch.shown(root, step).getView(), "Continue")).performClick();
        View window = screen(root);
        window.measure(View.MeasureSpec.makeMeasureSpec(window.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(window.getHeight(), View.MeasureSpec.EXACTLY));
        window.layout(0, 0, window.getWidth(), window.getHeight());
        assertNotNull("the fee is on its way", ScreenDump.find(window, "Loading\u2026"));
    }

    private static View moneyButton(View view) {
        if (view instanceof android.widget.ImageButton && ((android.widget.ImageButton) view).getDrawable() != null
                && org.robolectric.Shadows.shadowOf(((android.widget.ImageButton) view).getDrawable()).getCreatedFromResId()
                == com.cyvevo.ondjoss.R.drawable.baseline_attach_money_black_24) {
            return view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            View found = moneyButton(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
