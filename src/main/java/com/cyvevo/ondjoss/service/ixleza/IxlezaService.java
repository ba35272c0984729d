package com.cyvevo.ondjoss.service.ixleza;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.ui.ixleza.IxlezaActivity;

import java.util.ArrayList;

import app.chat.message.MessageItem;
import app.chat.message.User;
import app.session.ChatManager;
import app.settings.AppPreferences;
import app.util.Utils;
import app.wire2.Update;
import app.wire2.UpdateRoom;
import app.wire2.UpdateRoomParticipants;
import net.lordatro.schema.CallIdUpdate;
import net.lordatro.schema.CallListUpdate;
import net.lordatro.schema.CallStateUpdate;
import net.lordatro.schema.EditGroupCallRequest;
import net.lordatro.schema.Participant;
import protocol.FullMessage;
import protocol.Message;
import rpc.RpcError;
import sessionmanager.NetworkManager;

/**
 * A live Ixleza session with one other user: request, accept or decline, then messages that live
 * only as long as the session.
 *
 * Through the app's server, with the session id as the call id:
 * - CallListUpdate{id, [peer, own id]} requests the session, CallListUpdate{id, [own id]} accepts it;
 * - CallIdUpdate{id} ends or declines it;
 * - EditGroupCallRequest{chatId = id}: pinned text (16) carries a message, title (8) the sender's
 *   presence ("R" on screen, "P" paused, "S" stopped);
 * - CallStateUpdate{timestamp = id, count = own id, flags 16} says the sender is typing.
 * The server pushes UpdateRoom for the session: params "ixl:&lt;requester id&gt;", the participant
 * count, and the last message (pinnedText) or presence (title) of the other side; and
 * UpdateRoomParticipants with the other side's participant, handRaised while it types. The first
 * push of a request starts the service on the requested user's device (listenForIncoming).
 */
public class IxlezaService extends Service implements EventBus.EventListener {

    public static final int STATE_ESTABLISHED = 3;
    public static final int STATE_FAILED = 4;
    public static final int STATE_ENDED = 11;
    public static final int STATE_EXCHANGING_KEYS = 12;
    public static final int STATE_WAITING = 13;
    public static final int STATE_REQUESTING = 14;
    public static final int STATE_WAITING_INCOMING = 15;
    public static final int STATE_RINGING = 16;
    public static final int STATE_BUSY = 17;

    private static final String PARAMS = "ixl:";

    public interface IxlezaListener {
        void onStateChanged(int newState);

        void onRequesterChanged(boolean requester);

        void onRefreshRequested(boolean shouldAccept);

        void onPeerTyping(boolean typing);
    }

    private static IxlezaService instance;
    /** The session being started: set from the start request until the service runs. */
    public static Intent pendingService;

    private final ArrayList<IxlezaListener> listeners = new ArrayList<>();
    private final ArrayList<MessageItem> messages = new ArrayList<>();
    private User peer;
    private long sessionId;
    private boolean outgoing;
    private boolean peerFocused = true;
    private int state;
    private String lastError = "ERROR_UNKNOWN";
    private int guid;
    private long localMessageId;

    public static IxlezaService getInstance() {
        return instance;
    }

    /** Starts listening for session requests pushed by the server: one starts the service, incoming. */
    public static void listenForIncoming() {
        EventBus.getInstance().addListener(INCOMING, EventBus.EVENT_UPDATE);
    }

    private static final EventBus.EventListener INCOMING = (id, args) -> {
        if (id != EventBus.EVENT_UPDATE || args.length == 0 || !(args[0] instanceof ArrayList)) {
            return;
        }
        for (Object o : (ArrayList<?>) args[0]) {
            if (!(o instanceof UpdateRoom) || instance != null || pendingService != null) {
                continue;
            }
            UpdateRoom room = (UpdateRoom) o;
            if (room.call == null || room.call.params == null || !room.call.params.startsWith(PARAMS) || room.call.participantsCount == 0) {
                continue;
            }
            int requester = Utils.parseIntOrZero(room.call.params.substring(PARAMS.length()));
            if (requester == AppPreferences.getInstance().getCurrentUserVersion() || AppShell.applicationContext == null) {
                continue;
            }
            pendingService = new Intent(AppShell.applicationContext, IxlezaService.class)
                    .putExtra("user_id", requester)
                    .putExtra("is_outgoing", false)
                    .putExtra("session_id", room.chatId)
                    .putExtra("start_ixleza_activity", true);
            AppShell.applicationContext.startService(pendingService);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        guid = NetworkManager.getInstance().nextSeqNumber();
        EventBus.getInstance().addListener(this, EventBus.EVENT_UPDATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        pendingService = null;
        if (intent == null || peer != null) {
            return START_NOT_STICKY;
        }
        int userId = intent.getIntExtra("user_id", 0);
        outgoing = intent.getBooleanExtra("is_outgoing", true);
        sessionId = intent.getLongExtra("session_id", 0);
        peer = ChatManager.getInstance().getUser(userId);
        if (peer == null) {
            peer = new User();
            peer.id = userId;
        }
        if (outgoing) {
            sessionId = 1 + (Utils.random.nextLong() & Long.MAX_VALUE >> 1);
            requestSession();
        } else {
            setState(STATE_WAITING_INCOMING);
        }
        if (intent.getBooleanExtra("start_ixleza_activity", false)) {
            Intent activity = new Intent(this, IxlezaActivity.class);
            activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(activity);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void requestSession() {
        setState(STATE_REQUESTING);
        CallListUpdate request = new CallListUpdate();
        request.callId = sessionId;
        request.ids.add(peer.id);
        request.ids.add(AppPreferences.getInstance().getCurrentUserVersion());
        int reqId = NetworkManager.getInstance().sendRequest(request, (response, error) -> Utils.runOnUiThread(() -> {
            if (error != null) {
                fail(error);
            } else if (state == STATE_REQUESTING) {
                setState(STATE_RINGING);
            }
        }));
        NetworkManager.getInstance().bindRequestToGuid(reqId, guid);
    }

    private void fail(RpcError error) {
        String text = error.errorMessage == null ? "" : error.errorMessage;
        if (text.contains("BUSY")) {
            setState(STATE_BUSY);
        } else {
            lastError = text.contains("OUTDATED") ? "ERROR_PEER_OUTDATED" : "ERROR_UNKNOWN";
            setState(STATE_FAILED);
        }
    }

    @Override
    public void onEvent(int id, Object... args) {
        if (id != EventBus.EVENT_UPDATE || args.length == 0 || !(args[0] instanceof ArrayList)) {
            return;
        }
        for (Object o : (ArrayList<?>) args[0]) {
            if (o instanceof Update) {
                onUpdate((Update) o);
            }
        }
    }

    /**
     * Applies a pushed update of this session: the other side joined or left, wrote, or changed
     * its presence.
     */
    public void onUpdate(Update update) {
        if (update instanceof UpdateRoomParticipants && ((UpdateRoomParticipants) update).call == sessionId) {
            for (Participant p : ((UpdateRoomParticipants) update).participants) {
                if (p.userId == peer.id && !p.kicked) {
                    for (IxlezaListener l : new ArrayList<>(listeners)) {
                        l.onPeerTyping(p.handRaised);
                    }
                }
            }
        }
        if (!(update instanceof UpdateRoom)) {
            return;
        }
        UpdateRoom room = (UpdateRoom) update;
        if (room.chatId != sessionId || room.call == null || room.call.params == null || !room.call.params.startsWith(PARAMS)) {
            return;
        }
        int count = room.call.participantsCount;
        if (count >= 2 && state != STATE_ESTABLISHED) {
            setState(STATE_ESTABLISHED);
        } else if (count < (state == STATE_ESTABLISHED ? 2 : 1) && (state == STATE_ESTABLISHED || state == STATE_RINGING || state == STATE_WAITING_INCOMING)) {
            endSession();
            return;
        }
        if (room.call.title != null) {
            peerFocused = "R".equals(room.call.title);
            for (IxlezaListener l : new ArrayList<>(listeners)) {
                l.onRefreshRequested(false);
            }
        }
        if (room.call.pinnedText != null) {
            addMessage(room.call.pinnedText, false);
            for (IxlezaListener l : new ArrayList<>(listeners)) {
                l.onPeerTyping(false);
            }
        }
    }

    private void addMessage(String text, boolean mine) {
        Message message = new FullMessage();
        message.id = ++localMessageId;
        message.text = text;
        message.date = NetworkManager.getInstance().getServerTime();
        message.fromId = mine ? AppPreferences.getInstance().getCurrentUserVersion() : peer.id;
        message.flags = mine ? 8 : 0;
        message.dialogId = sessionId;
        MessageItem item = new MessageItem(message, true, false);
        messages.add(0, item);
        EventBus.getInstance().postNotification(EventBus.messageReceived, item);
    }

    private void setState(int newState) {
        state = newState;
        for (IxlezaListener l : new ArrayList<>(listeners)) {
            l.onStateChanged(newState);
        }
        EventBus.getInstance().postNotification(EventBus.sessionUpdated, newState);
    }

    public void addListener(IxlezaListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(IxlezaListener listener) {
        listeners.remove(listener);
    }

    public User getPeer() {
        return peer;
    }

    public User getPeerInfo() {
        return peer;
    }

    /** True when this side asked for the session. */
    public boolean getPeerFlag() {
        return outgoing;
    }

    public int getState() {
        return state;
    }

    public String getLastError() {
        return lastError;
    }

    public ArrayList<MessageItem> getMessages() {
        return messages;
    }

    /** The chat shows once the session runs and the other side has it on screen. */
    public boolean isChatEnabled() {
        return state == STATE_ESTABLISHED && peerFocused;
    }

    public void acceptRequest() {
        if (state != STATE_WAITING_INCOMING) {
            return;
        }
        setState(STATE_EXCHANGING_KEYS);
        CallListUpdate request = new CallListUpdate();
        request.callId = sessionId;
        request.ids.add(AppPreferences.getInstance().getCurrentUserVersion());
        int reqId = NetworkManager.getInstance().sendRequest(request, (response, error) -> Utils.runOnUiThread(() -> {
            if (error != null) {
                fail(error);
            } else {
                setState(STATE_ESTABLISHED);
            }
        }));
        NetworkManager.getInstance().bindRequestToGuid(reqId, guid);
    }

    /**
     * Sends a message, or with control a presence code. Gives the message shown, null when the
     * session does not run.
     */
    public MessageItem send(boolean control, String text) {
        if (sessionId == 0 || text == null) {
            return null;
        }
        EditGroupCallRequest request = new EditGroupCallRequest();
        request.chatId = sessionId;
        if (control) {
            request.flags |= 8;
            request.title = text;
        } else {
            if (state != STATE_ESTABLISHED) {
                return null;
            }
            request.flags |= 16;
            request.pinnedText = text;
        }
        int reqId = NetworkManager.getInstance().sendRequest(request, (response, error) -> {
        });
        NetworkManager.getInstance().bindRequestToGuid(reqId, guid);
        if (control) {
            return messages.isEmpty() ? new MessageItem(new FullMessage(), false, false) : messages.get(0);
        }
        addMessage(text, true);
        return messages.get(0);
    }

    public void sendTyping() {
        if (state != STATE_ESTABLISHED) {
            return;
        }
        CallStateUpdate request = new CallStateUpdate();
        request.timestamp = sessionId;
        request.count = AppPreferences.getInstance().getCurrentUserVersion();
        request.canSpeak = true;
        request.flags = 16;
        NetworkManager.getInstance().sendRequest(request, (response, error) -> {
        });
    }

    /** A volume key during an incoming request silences the ring. */
    public void onVolumeKeyPressed() {
        for (IxlezaListener l : new ArrayList<>(listeners)) {
            l.onRefreshRequested(true);
        }
    }

    public void endSession() {
        if (state == STATE_ENDED) {
            return;
        }
        if (sessionId != 0) {
            CallIdUpdate request = new CallIdUpdate();
            request.callId = sessionId;
            NetworkManager.getInstance().sendRequest(request, (response, error) -> {
            });
        }
        setState(STATE_ENDED);
        messages.clear();
        EventBus.getInstance().postNotification(EventBus.closeSession);
        stopSelf();
    }

    /** Ends this session, then runs next. */
    public void endCurrent(Runnable next) {
        endSession();
        if (next != null) {
            Utils.post(next);
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getInstance().removeListener(this, EventBus.EVENT_UPDATE);
        NetworkManager.getInstance().postCancelRequestsForGuid(guid);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
