package start;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static start.Launch.clickable;
import static start.Launch.shown;
import static start.Launch.waitFor;

import android.app.Dialog;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.widget.CheckableItemView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.chat.detail.ChatDetailFragment;
import app.main.MainFragment;
import app.settings.AppPreferences;
import chat.ConversationFragment;
import chat.permissions.PermissionsFragment;
import messages.OutgoingMessage;
import peers.ChatPeer;
import protocol.ProfilePacket;
import standin.server.AppOnServer;
import standin.server.StandInServer;
import standin.server.TestClient;

/** Members' rights set from their rows in a group's details, then seen again on reopening. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MemberRightsTest {

    /** Carl loses locations, Bob contacts; reopened, each one's rights screen shows them as saved. */
    @Test
    public void savedRightsShowWhenReopened() throws Exception {
        int me = AppOnServer.signIn("+237650540001", "Ada").id;
        AppPreferences.getInstance().setRegistrationCompleted(true);
        try (TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650540002", "Bob")) {
            int carl = AppOnServer.otherUser("+237650540003", "Carl");
            OutgoingMessage create = new OutgoingMessage();
            create.text = "Crew";
            create.entityIds.add(bob.user.id);
            create.entityIds.add(carl);
            create.randomId = 36;
            long chatId = AppOnServer.call(create).entities.get(0).id;
            // Bob writes in it, so that it shows on the chat list.
            ChatPeer group = new ChatPeer();
            group.chatId = chatId;
            ProfilePacket text = new ProfilePacket();
            text.name = "Hello crew";
            text.details = group;
            text.sequence = 1;
            bob.call(text);
            FragmentActivity root = Launch.launch();
            waitFor("the group in the chat list", () -> shown(root, MainFragment.class) != null
                    && ScreenDump.find(Launch.screen(root), "Crew") != null);
            ChatDetailsTest.press(ScreenDump.find(Launch.screen(root), "Crew"), 50);
            waitFor("the group's chat", () -> shown(root, ConversationFragment.class) != null);
            ConversationFragment chat = shown(root, ConversationFragment.class);
            waitFor("the chat's header", () -> ScreenDump.find(chat.getView(), "Crew") != null);
            clickable(ScreenDump.find(chat.getView(), "Crew")).performClick();
            waitFor("the group's details", () -> shown(root, ChatDetailFragment.class) != null
                    && ScreenDump.find(shown(root, ChatDetailFragment.class).getView(), "3 members") != null);
            ChatDetailFragment details = shown(root, ChatDetailFragment.class);

            String[][] changes = {{"~Carl", details.getString(R.string.send_location), "11", String.valueOf(carl)},
                    {"~Bob", details.getString(R.string.send_contact), "7", String.valueOf(bob.user.id)}};
            for (String[] change : changes) {
                PermissionsFragment rights = rights(details, change[0]);
                assertTrue(switchOf(rights, change[1]).isChecked());
                clickable(ScreenDump.find(rights.getView(), change[1])).performClick();
                Launch.run(Launch.find(rights.requireView(), Toolbar.class).getMenu(), details.getString(R.string.done));
                Launch.idle();
                waitFor("the server to save them", () -> AppOnServer.server.getLog().stream()
                        .anyMatch(line -> line.endsWith("group " + chatId + ": role of " + change[3] + " set to " + change[2] + " by " + me)));
                waitFor("the group's details", () -> shown(root, ChatDetailFragment.class) != null
                        && shown(root, PermissionsFragment.class) == null);
            }
            for (String[] change : changes) {
                PermissionsFragment rights = rights(details, change[0]);
                ScreenDump.show("member-rights-again", rights.getView());
                assertFalse(change[0], switchOf(rights, change[1]).isChecked());
                assertTrue(switchOf(rights, details.getString(R.string.send_messages)).isChecked());
                root.onBackPressed();
                Launch.idle();
                waitFor("the group's details", () -> shown(root, PermissionsFragment.class) == null);
            }
        }
    }

    /** The member's row, held: its sheet's "User permissions" opens the rights screen. */
    private static PermissionsFragment rights(ChatDetailFragment details, String member) {
        FragmentActivity root = details.requireActivity();
        ChatDetailsTest.press(ScreenDump.find(details.getView(), member), 700);
        Dialog sheet = ShadowDialog.getLatestDialog();
        clickable(ScreenDump.find(sheet.getWindow().getDecorView(), details.getString(R.string.user_permissions))).performClick();
        waitFor("the member's rights", () -> shown(root, PermissionsFragment.class) != null);
        PermissionsFragment rights = shown(root, PermissionsFragment.class);
        waitFor("the rows", () -> ScreenDump.find(rights.getView(), rights.getString(R.string.send_location)) != null);
        return rights;
    }

    /** The switch row that holds this title. */
    private static CheckableItemView switchOf(PermissionsFragment rights, String title) {
        View view = ScreenDump.find(rights.getView(), title);
        while (!(view instanceof CheckableItemView)) {
            view = (View) view.getParent();
        }
        return (CheckableItemView) view;
    }
}
