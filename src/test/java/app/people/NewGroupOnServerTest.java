package app.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.server.AppOnServer.waitFor;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.chat.message.User;
import app.contacts.Contact;
import com.cyvevo.ondjoss.R;
import standin.server.AppOnServer;
import standin.server.AppOnServer.RecordingView;

@RunWith(RobolectricTestRunner.class)
public class NewGroupOnServerTest {

    private final RecordingView<NewGroupView> view = new RecordingView<>(NewGroupView.class);

    @After
    public void close() {
        view.destroy();
        AppOnServer.signOut();
    }

    private static Contact contact(int userId) {
        Contact contact = new Contact();
        contact.user = new User();
        contact.user.id = userId;
        return contact;
    }

    @Test
    public void pickedMembersMakeTheGroupOnTheServer() throws Exception {
        User me = AppOnServer.signIn("+237650830001", "Host");
        List<Contact> picked = new ArrayList<>();
        picked.add(contact(AppOnServer.otherUser("+237650830002", "Ada")));
        picked.add(contact(AppOnServer.otherUser("+237650830003", "Ben")));
        NewGroupPresenter presenter = new NewGroupPresenter(view.resumed());

        // No name, or one over 32 characters, sends nothing.
        presenter.onCreateRequested(picked);
        assertEquals(R.string.enter_group_name, view.calls.get("showErrorCode")[0]);
        presenter.setGroupName("x".repeat(33));
        presenter.onCreateRequested(picked);
        assertTrue(view.calls.containsKey("showSnackbar"));
        assertFalse(view.calls.containsKey("showProgressDialog"));

        presenter.setGroupName("  Hikers ");
        presenter.onCreateRequested(picked);
        waitFor(() -> view.calls.containsKey("openChat"));
        String created = "'Hikers' by " + me.id + " with [" + picked.get(0).user.id + ", " + picked.get(1).user.id + "]";
        assertTrue(AppOnServer.server.getLog().stream().anyMatch(line -> line.endsWith(created)));
    }
}
