package app.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.cyvevo.ondjoss.components.EventBus;

import app.chat.message.MessageItem;
import app.session.ChatManager;
import app.story.EmptyBox;
import app.story.StoryBoxList;
import peers.UserPeer;
import protocol.ProfilePacket;
import standin.server.AppOnServer;
import standin.server.TestClient;

/** Stories of another user as the stories tab and the viewer load and mark them, on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StoriesOnServerTest {

    private static int run;
    private TestClient bob;

    @Before
    public void signIn() throws Exception {
        run++;
        AppOnServer.signIn("+23765081000" + run, "Me");
        bob = TestClient.signedIn(AppOnServer.server, "+23765082000" + run, "Bob");
    }

    @After
    public void signOut() throws Exception {
        bob.close();
    }

    /** Bob posts a story (a text to his own peer); its id. */
    private long bobPosts(String text) {
        UserPeer own = new UserPeer();
        own.userId = bob.user.id;
        ProfilePacket request = new ProfilePacket();
        request.name = text;
        request.details = own;
        request.sequence = text.hashCode();
        return bob.call(request).id;
    }

    /** The stories tab's load: boxes from the server into ChatManager. */
    private static ChatManager loadBoxes() {
        ChatManager manager = ChatManager.getInstance();
        manager.storiesLoaded = false;
        manager.setStoriesSynced(true);
        AppOnServer.waitFor(() -> manager.storiesLoaded);
        return manager;
    }

    @Test
    public void storyOfAnotherUserIsUnreadUntilViewed() {
        long id = bobPosts("Morning!");
        ChatManager manager = loadBoxes();
        assertEquals(1, manager.storyBoxesById.get(bob.user.id).unreadCount);
        assertEquals(1, manager.unreadCount);

        // The viewer asks for Bob's stories from the first unread one, then marks it viewed.
        AtomicReference<Object[]> loaded = new AtomicReference<>();
        EventBus.EventListener listener = (event, args) -> loaded.set(args);
        EventBus.getInstance().subscribe(listener, EventBus.STORIES_LOADED);
        manager.loadStories(bob.user.id, true);
        AppOnServer.waitFor(() -> loaded.get() != null);
        EventBus.getInstance().unsubscribe(listener, EventBus.STORIES_LOADED);
        @SuppressWarnings("unchecked")
        ArrayList<MessageItem> stories = (ArrayList<MessageItem>) loaded.get()[1];
        assertEquals(id, stories.get(0).getId());
        assertEquals(id, (long) (int) loaded.get()[2]);
        assertEquals("Morning!", stories.get(0).message.text);
        manager.markAsViewed(stories.get(0));
        assertEquals(0, manager.storyBoxesById.get(bob.user.id).unreadCount);
        assertEquals(0, manager.unreadCount);

        AppOnServer.waitFor(() -> AppOnServer.call(new EmptyBox()).boxes.stream()
                .anyMatch(b -> b.userId == bob.user.id && b.unreadCount == 0));
        assertEquals(0, loadBoxes().storyBoxesById.get(bob.user.id).unreadCount);
    }

    @Test
    public void storyOlderThanADayIsNotListed() {
        long old = bobPosts("Yesterday");
        AppOnServer.ageStory(old, 24 * 60 * 60 + 1);
        StoryBoxList listed = AppOnServer.call(new EmptyBox());
        assertTrue(listed.boxes.stream().noneMatch(b -> b.userId == bob.user.id));
        assertNull(loadBoxes().storyBoxesById.get(bob.user.id));

        long fresh = bobPosts("Today");
        ChatManager manager = loadBoxes();
        assertEquals(1, manager.storyBoxesById.get(bob.user.id).unreadCount);
        assertEquals(fresh, manager.messageItems.get(bob.user.id).getId());
    }
}
