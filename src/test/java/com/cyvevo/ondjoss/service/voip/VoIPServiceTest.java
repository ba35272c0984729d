package com.cyvevo.ondjoss.service.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.cyvevo.ondjoss.ui.voip.VoIPActivity;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.chat.message.Chat;
import app.chat.message.User;
import app.wire2.UpdateRoom;
import app.wire2.UpdateRoomParticipants;
import net.lordatro.schema.CallIdResponse;
import net.lordatro.schema.CallIdUpdate;
import net.lordatro.schema.CallListResponse;
import net.lordatro.schema.CallListUpdate;
import net.lordatro.schema.CallStateUpdate;
import net.lordatro.schema.EditGroupCallRequest;
import net.lordatro.schema.KickParticipantRequest;
import net.lordatro.schema.Participant;
import standin.server.AppOnServer;
import standin.server.StandInServer;
import standin.server.TestClient;

/** Call states of the app's VoIPService driven by the stand-in server's signalling; the other side is a second client. */
@RunWith(RobolectricTestRunner.class)
public class VoIPServiceTest {

    private static StandInServer server;
    private static int nextPhone;

    private Application app;
    private User me;
    private TestClient peer;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // With the microphone granted, calls go to the call screen, not the permission prompt.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        me = AppOnServer.signIn("+2376504000" + String.format("%02d", nextPhone), "Me");
        server = AppOnServer.server;
        peer = TestClient.signedIn(server, "+2376505000" + String.format("%02d", nextPhone++), "Peer");
    }

    @After
    public void hangUp() throws Exception {
        VoIPService service = VoIPService.getSharedInstance();
        if (service != null) {
            service.hangUp();
        }
        peer.close();
        AppOnServer.signOut();
    }

    private static CallListUpdate join(long callId, int userId) {
        CallListUpdate request = new CallListUpdate();
        request.callId = callId;
        request.ids.add(userId);
        return request;
    }

    private static int state(VoIPService service) {
        return service.getCallState();
    }

    @Test
    public void outgoingCallRingsConnectsAndEndsWhenThePeerHangsUp() throws Exception {
        VoIPService service = VoIPService.startPrivateCall(app, peer.user, false);
        assertEquals(VoIPService.STATE_REQUESTING, state(service));
        AppOnServer.waitFor(() -> state(service) == VoIPService.STATE_RINGING);
        long callId = peer.nextUpdate(UpdateRoom.class).chatId;
        assertEquals(service.callInfo.id, callId);

        peer.call(join(callId, peer.user.id));
        AppOnServer.waitFor(() -> state(service) == VoIPService.STATE_ESTABLISHED);

        CallIdUpdate hangUp = new CallIdUpdate();
        hangUp.callId = callId;
        peer.call(hangUp);
        AppOnServer.waitFor(() -> state(service) == VoIPService.STATE_ENDED);
        assertNull(VoIPService.getSharedInstance());
    }

    @Test
    public void incomingCallOpensTheCallScreenAndIsAccepted() throws Exception {
        peer.call(join(4100 + nextPhone, me.id));
        AppOnServer.waitFor(() -> VoIPService.getSharedInstance() != null);
        VoIPService service = VoIPService.getSharedInstance();
        assertEquals(VoIPService.STATE_WAITING_INCOMING, state(service));
        assertEquals(peer.user.id, service.getUser().id);
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(VoIPActivity.class.getName(), screen.getComponent().getClassName());

        service.acceptIncomingCall();
        AppOnServer.waitFor(() -> state(service) == VoIPService.STATE_ESTABLISHED);
        assertEquals(2, peer.nextUpdate(UpdateRoom.class).call.participantsCount);

        service.hangUp();
        assertEquals(0, peer.nextUpdate(UpdateRoom.class).call.participantsCount);
    }

    @Test
    public void roomListsParticipantsRaisesHandAndEndsWhenKicked() throws Exception {
        long roomId = 9000 + nextPhone;
        peer.call(join(roomId, peer.user.id));
        EditGroupCallRequest listenOnly = new EditGroupCallRequest();
        listenOnly.flags = 1;
        listenOnly.chatId = roomId;
        listenOnly.newCanSpeak = false;
        peer.call(listenOnly);

        Chat.CallStateListener room = new Chat.CallStateListener();
        room.chatId = roomId;
        VoIPService service = VoIPService.joinRoom(app, null, room);
        AppOnServer.waitFor(() -> service.isJoined());
        assertEquals(VoIPService.STATE_ESTABLISHED, state(service));
        assertEquals(2, room.allParticipants.size());
        assertEquals(peer.user.id, room.speakers.get(0).userId);
        assertEquals(me.id, room.listeners.get(0).userId);

        // The hand goes up at the manager's side; allowed to speak, it comes down here.
        assertFalse(peer.nextUpdate(UpdateRoomParticipants.class).participants.get(0).handRaised);
        service.raiseHand();
        assertTrue(service.isRequestingSpeak());
        Participant raised = peer.nextUpdate(UpdateRoomParticipants.class).participants.get(0);
        assertEquals(me.id, raised.userId);
        assertTrue(raised.handRaised);
        CallStateUpdate allow = new CallStateUpdate();
        allow.timestamp = roomId;
        allow.count = me.id;
        allow.canSpeak = true;
        allow.flags = 8;
        peer.call(allow);
        AppOnServer.waitFor(() -> !service.isRequestingSpeak());
        assertSame(room.participants.get(me.id), room.speakers.get(1));
        assertTrue(service.isMicMute());

        KickParticipantRequest kick = new KickParticipantRequest();
        kick.chatId = roomId;
        kick.userId = me.id;
        peer.call(kick);
        AppOnServer.waitFor(() -> VoIPService.getSharedInstance() == null);
        assertEquals(VoIPService.STATE_ENDED, state(service));
        CallIdResponse info = new CallIdResponse();
        info.callId = roomId;
        assertEquals(1, peer.<CallListResponse>call(info).calls.size());
    }

    @Test
    public void managerRemovesAParticipantFromTheRoom() throws Exception {
        long roomId = 9500 + nextPhone;
        Chat.CallStateListener room = new Chat.CallStateListener();
        room.chatId = roomId;
        VoIPService service = VoIPService.joinRoom(app, null, room);
        AppOnServer.waitFor(() -> service.isJoined());
        peer.call(join(roomId, peer.user.id));
        AppOnServer.waitFor(() -> room.allParticipants.size() == 2);
        assertTrue(room.participants.get(me.id).canManage);

        service.setParticipantState(peer.user, false, true, false);
        assertTrue(peer.nextUpdate(UpdateRoomParticipants.class).participants.get(0).kicked);
        AppOnServer.waitFor(() -> room.allParticipants.size() == 1);
        assertFalse(room.participants.get(peer.user.id) != null);
        assertSame(service, VoIPService.getSharedInstance());
    }
}
