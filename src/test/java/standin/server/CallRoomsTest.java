package standin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.wire2.UpdateRoom;
import app.wire2.UpdateRoomParticipants;
import net.lordatro.schema.CallIdResponse;
import net.lordatro.schema.CallIdUpdate;
import net.lordatro.schema.CallListResponse;
import net.lordatro.schema.CallListUpdate;
import net.lordatro.schema.CallStateUpdate;
import net.lordatro.schema.KickParticipantRequest;

@RunWith(RobolectricTestRunner.class)
public class CallRoomsTest {

    private StandInServer server;
    private TestClient caller;
    private TestClient callee;

    @Before
    public void signIn() throws Exception {
        server = new StandInServer(0).start();
        caller = TestClient.signedIn(server, "+237650300001", "Caller");
        callee = TestClient.signedIn(server, "+237650300002", "Callee");
    }

    @After
    public void stop() throws Exception {
        caller.close();
        callee.close();
        server.close();
    }

    private static CallListUpdate join(long callId, int userId) {
        CallListUpdate request = new CallListUpdate();
        request.callId = callId;
        request.ids.add(userId);
        return request;
    }

    @Test
    public void privateCallRingsConnectsAndEndsWhenOneHangsUp() throws Exception {
        caller.call(join(77, callee.user.id));

        UpdateRoom ringing = callee.nextUpdate(UpdateRoom.class);
        assertEquals(77, ringing.chatId);
        assertEquals("p2p:" + caller.user.id, ringing.call.params);
        assertEquals(1, ringing.call.participantsCount);

        callee.call(join(77, callee.user.id));
        assertEquals(2, caller.nextUpdate(UpdateRoom.class).call.participantsCount);

        CallIdUpdate hangUp = new CallIdUpdate();
        hangUp.callId = 77;
        callee.call(hangUp);
        assertEquals(0, caller.nextUpdate(UpdateRoom.class).call.participantsCount);
        assertEquals("GROUPCALL_INVALID", caller.error(hangUp));
    }

    @Test
    public void roomCreatorManagesTheOthers() throws Exception {
        caller.call(join(500, caller.user.id));
        callee.call(join(500, callee.user.id));
        CallIdResponse info = new CallIdResponse();
        info.callId = 500;
        CallListResponse room = callee.call(info);
        assertEquals(2, room.calls.size());
        assertEquals(2, room.entries.size());

        // Only a manager sets another's state or removes them.
        KickParticipantRequest kickCreator = new KickParticipantRequest();
        kickCreator.chatId = 500;
        kickCreator.userId = caller.user.id;
        assertEquals("GROUPCALL_ADMIN_REQUIRED", callee.error(kickCreator));

        CallStateUpdate mute = new CallStateUpdate();
        mute.timestamp = 500;
        mute.count = callee.user.id;
        mute.canSpeak = true;
        mute.flags = 8;
        caller.call(mute);
        UpdateRoomParticipants muted = callee.nextUpdate(UpdateRoomParticipants.class);
        assertTrue(muted.participants.get(0).muted);
        assertTrue(muted.participants.get(0).canSpeak);

        KickParticipantRequest kick = new KickParticipantRequest();
        kick.chatId = 500;
        kick.userId = callee.user.id;
        caller.call(kick);
        assertTrue(callee.nextUpdate(UpdateRoomParticipants.class).participants.get(0).kicked);
        assertEquals(1, caller.<CallListResponse>call(info).calls.size());
    }
}
