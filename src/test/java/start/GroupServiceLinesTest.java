package start;

import static org.robolectric.Shadows.shadowOf;
import static start.Launch.clickable;
import static start.Launch.find;
import static start.Launch.screen;
import static start.Launch.shown;
import static start.Launch.waitFor;

import android.Manifest;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.widget.FAB;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.chat.detail.ChatDetailFragment;
import app.contacts.AppDataStore;
import app.groupedit.GroupEditFragment;
import app.main.MainFragment;
import app.people.NewGroupFragment;
import app.settings.AppPreferences;
import chat.ConversationFragment;
import messages.OutgoingMessage;
import net.lordatro.schema.KickParticipantRequest;
import standin.server.StandInServer;
import standin.server.TestClient;
import z9.AddMembersRequest;

/** What happens in a group shows in its chat as a line in the program's words. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupServiceLinesTest {

    /** The chat on screen, once it shows this line. */
    private static ConversationFragment line(FragmentActivity root, String text) {
        waitFor("the line '" + text + "'", () -> shown(root, ConversationFragment.class) != null
                && ScreenDump.find(shown(root, ConversationFragment.class).getView(), text) != null);
        return shown(root, ConversationFragment.class);
    }

    /** The screen's toolbar row with this title, as a tap on it acts. */
    private static void menu(Fragment screen, String title) {
        for (Toolbar toolbar : Launch.all(screen.requireView(), Toolbar.class, new ArrayList<>())) {
            if (toolbar.getMenu().size() > 0) {
                Launch.run(toolbar.getMenu(), title);
                return;
            }
        }
        throw new AssertionError("no menu on " + screen);
    }

    /** Bob in the phone book, the user at home, then Drawer, New group, Bob, Next: the name step. */
    private static FragmentActivity toTheNameStep(String bob, String phone) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Launch.phonebook("Bob", bob);
        FragmentActivity root = Launch.home(phone);
        AppDataStore.getInstance().loadContacts();
        waitFor("the phone book imported", () -> AppDataStore.getInstance().contactItems.size() == 1);
        find(screen(root), NavigationView.class).getMenu().performIdentifierAction(R.id.nav_new_group, 0);
        waitFor("the members picker", () -> shown(root, NewGroupFragment.class) != null
                && ContactsTest.row(screen(root), "Bob") != null);
        Launch.tap(ContactsTest.row(screen(root), "Bob"));
        Launch.click(root, root.getString(R.string.next));
        waitFor("the name step", () -> find(screen(root), EditText.class, true) != null);
        return root;
    }

    @Test
    public void aGroupTheUserCreatesIsListedAndItsChatTellsItsCreationAndRename() throws Exception {
        try (TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650840002", "Bob")) {
            // Drawer, New group, Bob, Next, the name, done.
            FragmentActivity root = toTheNameStep("+237650840002", "+237650840001");
            find(screen(root), EditText.class, true).setText("Team");
            Launch.idle();
            find(shown(root, NewGroupFragment.class).getView(), FAB.class, true).performClick();
            ConversationFragment chat = line(root, "You created the group \"Team\"");
            long chatId = chat.requireArguments().getLong("chat_id");
            ScreenDump.show("group-created-line", chat.getView());

            // Listed on home at once.
            root.onBackPressed();
            waitFor("the group on home", () -> shown(root, MainFragment.class) != null && Launch.row(screen(root), -chatId) != null);
            ChatDetailsTest.press(Launch.row(screen(root), -chatId), 50);

            // The header, Edit, a new name, Done; back in the chat, the line of the rename.
            chat = line(root, "You created the group \"Team\"");
            clickable(ScreenDump.find(chat.getView(), "Team")).performClick();
            waitFor("the group's details", () -> shown(root, ChatDetailFragment.class) != null);
            ChatDetailFragment details = shown(root, ChatDetailFragment.class);
            menu(details, details.getString(R.string.edit));
            waitFor("the edit screen", () -> shown(root, GroupEditFragment.class) != null);
            GroupEditFragment edit = shown(root, GroupEditFragment.class);
            ((EditText) ScreenDump.find(edit.getView(), "Team")).setText("Crew");
            menu(edit, edit.getString(R.string.done));
            waitFor("the details", () -> shown(root, GroupEditFragment.class) == null && shown(root, ChatDetailFragment.class) != null);
            root.onBackPressed();
            chat = line(root, "You changed the subject from \"Team\" to \"Crew\"");
            ScreenDump.show("group-renamed-line", chat.getView());
        }
    }

    /** Drawer, New group, Bob, Next, then back: the members step shows again, Bob still picked. */
    @Test
    public void backFromTheNameStepReturnsToTheMembers() throws Exception {
        try (TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650840032", "Bob")) {
            FragmentActivity root = toTheNameStep("+237650840032", "+237650840031");

            root.onBackPressed();
            waitFor("the members step again", () -> shown(root, NewGroupFragment.class) != null
                    && find(screen(root), EditText.class, true) == null && ContactsTest.row(screen(root), "Bob") != null);
            Launch.click(root, root.getString(R.string.next));
            waitFor("the name step again", () -> find(screen(root), EditText.class, true) != null);
        }
    }

    @Test
    public void aMemberReadsWhoWasAddedAndRemovedAndThatHeWasRemoved() throws Exception {
        try (TestClient bob = TestClient.signedIn(StandInServer.shared(), "+237650840012", "Bob");
                TestClient carl = TestClient.signedIn(StandInServer.shared(), "+237650840013", "Carl")) {
            FragmentActivity root = Launch.home("+237650840011");
            int me = AppPreferences.getInstance().getCurrentUser().id;
            OutgoingMessage create = new OutgoingMessage();
            create.text = "Club";
            create.entityIds.add(me);
            long chatId = bob.call(create).entities.get(0).id;
            waitFor("the group on home", () -> Launch.row(screen(root), -chatId) != null);
            ChatDetailsTest.press(Launch.row(screen(root), -chatId), 50);
            line(root, "Bob created the group \"Club\"");

            AddMembersRequest add = new AddMembersRequest();
            add.chatId = chatId;
            add.userIds.add(carl.user.id);
            bob.call(add);
            line(root, "Bob added \"Carl\" to the group");
            KickParticipantRequest remove = new KickParticipantRequest();
            remove.chatId = chatId;
            remove.userId = carl.user.id;
            bob.call(remove);
            line(root, "Bob removed Carl from the group");
            remove.userId = me;
            bob.call(remove);
            ScreenDump.show("group-member-lines", line(root, "Bob removed you from the group").getView());
        }
    }
}
