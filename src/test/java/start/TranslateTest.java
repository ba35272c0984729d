package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static start.Launch.find;
import static start.Launch.home;
import static start.Launch.idle;
import static start.Launch.row;
import static start.Launch.screen;
import static start.Launch.shown;
import static start.Launch.tap;
import static start.Launch.waitFor;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.ttv.TapTargetView;
import com.cyvevo.ondjoss.widget.CheckableItemView;
import com.cyvevo.ondjoss.widget.InputPanel;
import com.cyvevo.ondjoss.widget.MenuBarView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.chatsettings.ChatSettingsFragment;
import app.main.MainFragment;
import app.session.MessageSender;
import app.ui.MessageView;
import app.util.Utils;
import app.wire2.SignedEntry;
import chat.ConversationFragment;
import protocol.ProfilePacket;
import standin.server.AppOnServer;
import standin.server.StandInServer;
import standin.server.TestClient;

/** The selection bar's Translate, offered once the message translator is on in the settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TranslateTest {

    @Test
    public void twoMessagesTranslatedOnceTheTranslatorIsOn() throws Exception {
        String phone = "+237650520001";
        AppOnServer.signIn(phone, "Ada");
        TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650520002", "Bob");
        for (String text : new String[]{"Bonjour mon ami", "Oui merci"}) {
            ProfilePacket message = new ProfilePacket();
            message.name = text;
            message.details = MessageSender.peerOf(AppOnServer.server.findUser(phone).id, 0);
            message.sequence = Utils.random.nextLong();
            bob.call(message);
        }
        FragmentActivity root = home(phone);
        openChat(root, bob);

        // The translator is off: the selection bar offers no Translate.
        ConversationTest.hold(root, bubble(root, "Bonjour mon ami"));
        assertNull(overflowRow(root, R.string.translate));
        ConversationTest.tap(root, bubble(root, "Bonjour mon ami"));
        root.onBackPressed();
        waitFor("the chat list", () -> shown(root, ConversationFragment.class) == null && shown(root, MainFragment.class) != null);

        // Settings, Media and conversations, Message translator.
        SettingsTest.row(SettingsTest.settings(root), root.getString(R.string.medias_and_discusses));
        waitFor("the chat settings", () -> shown(root, ChatSettingsFragment.class) != null);
        View list = shown(root, ChatSettingsFragment.class).getView();
        RecyclerView rows = find(list, RecyclerView.class);
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        idle();
        View translator = ScreenDump.find(list, root.getString(R.string.message_translator));
        while (!(translator instanceof CheckableItemView)) {
            translator = (View) translator.getParent();
        }
        translator.performClick();
        idle();
        ScreenDump.show("translator-on", list);
        root.onBackPressed();
        idle();
        root.onBackPressed();
        waitFor("home", () -> shown(root, MainFragment.class) != null && row(screen(root), bob.user.id) != null);
        openChat(root, bob);

        // The first translation copied, the second put in the compose field and sent.
        AlertDialog dialog = translate(root, "Bonjour mon ami", "Hello my friend");
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        ClipboardManager clipboard = (ClipboardManager) root.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hello my friend", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        dialog = translate(root, "Oui merci", "Yes thanks");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        InputPanel panel = find(screen(root), InputPanel.class);
        assertEquals("Yes thanks", panel.editText.getText().toString());
        panel.sendButton.performClick();
        idle();
        assertEquals("Yes thanks", bob.nextUpdate(SignedEntry.class).chat.text);
    }

    /** Selects the message, runs Translate from the selection bar's overflow; the dialog shown. */
    private static AlertDialog translate(FragmentActivity root, String text, String translated) {
        ConversationTest.hold(root, bubble(root, text));
        View row = overflowRow(root, R.string.translate);
        ListView rows = (ListView) row.getParent();
        rows.performItemClick(row, rows.indexOfChild(row), 0);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ScreenDump.show("translation", dialog.getWindow().getDecorView());
        assertNotNull(ScreenDump.find(dialog.getWindow().getDecorView(), translated));
        return dialog;
    }

    /** The row of the selection bar's overflow with this title, or null (also with no overflow shown). */
    private static View overflowRow(FragmentActivity root, int title) {
        for (ImageButton button : Launch.all(find(screen(root), MenuBarView.class), ImageButton.class, new ArrayList<>())) {
            if (button.isShown() && button.getDrawable() != null
                    && shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.ic_more_shadow) {
                button.performClick();
                idle();
                ListView rows = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
                View row = ScreenDump.find(rows, root.getString(title));
                while (row != null && row.getParent() != rows) {
                    row = (View) row.getParent();
                }
                return row;
            }
        }
        return null;
    }

    private static void openChat(FragmentActivity root, TestClient bob) {
        waitFor("Bob in the chat list", () -> row(screen(root), bob.user.id) != null);
        tap(root, row(screen(root), bob.user.id));
        waitFor("the chat", () -> shown(root, ConversationFragment.class) != null);
        // The compose bar's first-time tip covers the screen until it is tapped away.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        TapTargetView tip = find(screen(root), TapTargetView.class);
        if (tip != null) {
            tap(root, tip);
        }
    }

    private static MessageView bubble(FragmentActivity root, String text) {
        MessageView found = (MessageView) Launch.find(screen(root),
                view -> view instanceof MessageView && view.isShown() && text.equals(((MessageView) view).getMessage().message.text));
        assertNotNull("no bubble " + text, found);
        return found;
    }
}
