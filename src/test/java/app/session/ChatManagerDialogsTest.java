package app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import messages.DialogV3;
import messages.Dialog2;
import messages.DialogsResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import peers.ChatPeer;
import peers.ContactKey;
import peers.Location2;
import protocol.FullMessage;

@RunWith(RobolectricTestRunner.class)
public class ChatManagerDialogsTest {

    /** A page of dialogs, each given as dialog id and the date of its last message. */
    private static DialogsResponse page(long[]... dialogs) {
        DialogsResponse response = new DialogsResponse();
        for (long[] entry : dialogs) {
            Location2 peer;
            if (entry[0] > 0) {
                peer = new ContactKey();
                peer.userId = (int) entry[0];
            } else {
                peer = new ChatPeer();
                peer.chatId = -entry[0];
            }
            DialogV3 dialog = new DialogV3();
            dialog.peer = peer;
            dialog.lastMessageId = entry[1];
            response.dialogs.add(dialog);
            FullMessage message = new FullMessage();
            message.id = entry[1];
            message.peer = peer;
            message.date = (int) entry[1];
            response.messages.add(message);
        }
        return response;
    }

    private static List<Long> ids(ArrayList<Dialog2> dialogs) {
        ArrayList<Long> ids = new ArrayList<>();
        for (Dialog2 dialog : dialogs) {
            ids.add(dialog.id);
        }
        return ids;
    }

    @Test
    public void pagesKeepPinnedFirstThenNewestAndEndWhenShort() {
        ChatManager manager = new ChatManager();
        manager.onDialogsLoaded(true, 2, page(new long[]{5, 100}, new long[]{-7, 300}), null);
        assertEquals(Arrays.asList(-7L, 5L), ids(manager.dialogs));
        assertEquals(Arrays.asList(-7L), ids(manager.groupDialogs));
        assertFalse(manager.dialogsEndReached);

        manager.setDialogPinned(5, true);
        assertEquals(Arrays.asList(5L, -7L), ids(manager.dialogs));

        // A next page shorter than asked for ends the paging; the pinned dialog stays first.
        manager.onDialogsLoaded(false, 2, page(new long[]{9, 50}), null);
        assertEquals(Arrays.asList(5L, -7L, 9L), ids(manager.dialogs));
        assertTrue(manager.dialogsEndReached);
        assertEquals(3, manager.dialogCount);
    }
}
