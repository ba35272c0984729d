package app.calllog;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.chat.message.ActiveCall;
import app.chat.message.User;
import app.voip.ui.CallListPresenter;
import app.voip.ui.CallListView;
import brivovia.Profile;
import net.lordatro.schema.CallIdUpdate;
import net.lordatro.schema.CallListUpdate;
import standin.server.AppOnServer;
import standin.server.AppOnServer.RecordingView;
import standin.server.TestClient;

/** The Calls tab's log and the rooms feed, each loaded by its presenter from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CallsAndRoomsOnServerTest {

    private final RecordingView<CallLogView> logView = new RecordingView<>(CallLogView.class);
    private final RecordingView<CallListView> feedView = new RecordingView<>(CallListView.class);

    @After
    public void signOut() {
        logView.destroy();
        feedView.destroy();
        AppOnServer.signOut();
    }

    private static CallListUpdate join(long callId, int userId) {
        CallListUpdate request = new CallListUpdate();
        request.callId = callId;
        request.ids.add(userId);
        return request;
    }

    @Test
    public void callLogShowsTheCallMadeAndTheFeedTheOpenRoom() throws Exception {
        User me = AppOnServer.signIn("+237650950001", "Me");
        try (TestClient bob = TestClient.signedIn(AppOnServer.server, "+237650950002", "Bob")) {
            // A 1:1 call to Bob that ends unanswered, and a room Bob keeps open.
            AppOnServer.call(join(950001, bob.user.id));
            CallIdUpdate hangUp = new CallIdUpdate();
            hangUp.callId = 950001;
            AppOnServer.call(hangUp);
            bob.call(join(950002, bob.user.id));

            // Built before the view resumes, as a screen builds its presenter.
            CallLogPresenter<CallLogView> log = new CallLogPresenter<>(logView.view);
            logView.resumed();
            AppOnServer.waitFor(() -> !log.getActiveCalls().isEmpty());
            ActiveCall call = log.getActiveCalls().get(0);
            assertEquals(950001, call.id);
            assertEquals(me.id, call.callerId);
            assertEquals(bob.user.id, call.calleeId);
            assertEquals(0, call.duration);

            // The feed answers once the user's room languages and themes are set.
            app.wire.StringList languages = new app.wire.StringList();
            languages.items.add("en");
            AppOnServer.call(languages);
            app.wire.LongList themes = new app.wire.LongList();
            themes.values.add(1L);
            AppOnServer.call(themes);
            CallListPresenter<CallListView> feed = new CallListPresenter<>(feedView.view);
            feedView.resumed();
            AppOnServer.waitFor(() -> !feed.getFeed().feed.isEmpty());
            Profile room = feed.getFeed().feed.get(0);
            assertEquals(950002, room.created);
            assertEquals(bob.user.id, room.posX);
            assertEquals(1, room.depth);
            assertEquals(1, feed.getFeed().feed.size());
        }
    }
}
