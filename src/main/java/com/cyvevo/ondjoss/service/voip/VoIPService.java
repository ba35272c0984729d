package com.cyvevo.ondjoss.service.voip;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import androidx.core.app.NotificationCompat;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.ui.RootActivity;
import com.cyvevo.ondjoss.ui.voip.VoIPActivity;
import com.cyvevo.ondjoss.ui.voip.VoIPPermissionActivity;
import com.cyvevo.ondjoss.ui.voip.VoIPRatingActivity;
import com.cyvevo.ondjoss.voip.VideoCapturerDevice;

import org.webrtc.TextureViewRenderer;

import java.util.ArrayList;

import app.chat.message.Chat;
import app.chat.message.User;
import app.session.ChatManager;
import app.settings.AppPreferences;
import app.telecom.CallPlacer;
import app.telecom.IncomingCallAdder;
import app.telecom.PhoneAccountRegistrar;
import app.telecom.SpeakerphoneController;
import app.util.NotificationUtils;
import app.util.ServiceNotificationType;
import app.util.Utils;
import app.wire2.Update;
import app.wire2.UpdateRoom;
import app.wire2.UpdateRoomParticipants;
import calls.CallSnapshot;
import net.lordatro.schema.CallIdResponse;
import net.lordatro.schema.CallIdUpdate;
import net.lordatro.schema.CallInfo;
import net.lordatro.schema.CallListResponse;
import net.lordatro.schema.CallListUpdate;
import net.lordatro.schema.CallStateUpdate;
import net.lordatro.schema.KickParticipantRequest;
import net.lordatro.schema.Participant;
import rpc.RpcError;
import sessionmanager.NetworkManager;

/**
 * The call in progress: a 1:1 call or a live room. The screens reach it through
 * getSharedInstance(); there is at most one at a time.
 *
 * Signalling goes through the app's server:
 * - CallListUpdate{callId, ids}: the sender joins call callId (a new id makes the call) and the
 *   other listed users are invited; a 1:1 call invites the other user, accepting lists only the
 *   own id;
 * - CallIdResponse{callId} answers a call's info and participants;
 * - CallIdUpdate{callId} leaves it (decline, hang up);
 * - CallStateUpdate{timestamp = callId, count = user id} sets one participant's state: canSpeak,
 *   canInvite (can manage), isRecording, flags 8 muted, 16 hand raised, 32 video on;
 * - KickParticipantRequest removes a participant.
 * The server pushes UpdateRoom (the call's info; a 1:1 call carries params "p2p:&lt;caller id&gt;",
 * with ":video" for a video call) and UpdateRoomParticipants (participants that changed; kicked
 * ones have left).
 */
public class VoIPService implements EventBus.EventListener {

    public static final int STATE_WAIT_INIT = 1;
    public static final int STATE_ESTABLISHED = 3;
    public static final int STATE_FAILED = 4;
    public static final int STATE_RECONNECTING = 5;
    public static final int STATE_HANGING_UP = 10;
    public static final int STATE_ENDED = 11;
    public static final int STATE_EXCHANGING_KEYS = 12;
    public static final int STATE_WAITING = 13;
    public static final int STATE_REQUESTING = 14;
    public static final int STATE_WAITING_INCOMING = 15;
    public static final int STATE_RINGING = 16;
    public static final int STATE_BUSY = 17;

    /** Room modes read by the room screen: connecting, then joined. */
    public static final int MODE_CONNECTING = 1;
    public static final int MODE_JOINED = 3;

    public static final int VIDEO_STATE_INACTIVE = 0;
    public static final int VIDEO_STATE_PAUSED = 1;
    public static final int VIDEO_STATE_ACTIVE = 2;

    private static final int FLAG_MUTED = 8;
    private static final int FLAG_HAND_RAISED = 16;
    private static final int FLAG_VIDEO = 32;

    private static final String P2P = "p2p:";

    /** Speaking levels of the room's audio sources, for the room screen. */
    public interface SpeakingLevelListener {
        void onLevels(int[] ids, float[] levels, boolean[] voice);
    }

    /** What the 1:1 call screen and the call banner hear. */
    public interface CallSession {
        default void onStateChanged(int state) {
        }

        default void onCallStateChanged(int callState) {
        }

        default void onCallUpdated() {
        }

        default void onMediaStateUpdated(int audioState, int videoState) {
        }

        default void onMuteChanged(boolean muted) {
        }

        default void onAudioSettingsChanged() {
        }

        default void onCameraSwitched(boolean frontFacing) {
        }

        default void onVideoAvailabilityChanged(boolean available) {
        }

        default void onSignalBarsCountChanged(int signalBarCount) {
        }

        default void onBluetoothStateChanged(boolean bluetooth) {
        }

        default void onBluetoothScoChanged(boolean bluetoothSCOOn) {
        }

        default void onConnectionResult(boolean success) {
        }

        default void onModeChanged(int mode) {
        }

        default void onAudioStateChanged(boolean currentAudioState) {
        }

        default void onCallReady() {
        }

        default void onActiveInCallChanged(boolean isActiveInCall) {
        }

        default void onRequestControls() {
        }
    }

    /** What the room screen hears. */
    public interface CallEventListener {
        default void hangUp() {
        }

        default void refresh() {
        }

        default void setMode(int mode) {
        }

        default void onMicrophoneMuted(boolean mute) {
        }

        default void onMediaStateUpdated(int callState, int videoState) {
        }

        default void onVideoEnabledChanged(boolean enabled) {
        }

        default void onHoldChanged(boolean onHold) {
        }

        default void onSpeakerChanged(boolean set) {
        }

        default void onAudioRouteChanged(int route) {
        }

        default void refreshParticipants() {
        }

        default boolean canShowInviteOption() {
            return false;
        }
    }

    /** The 1:1 call: its id, the other user and whether it started as a video call. */
    public static class CallDetails {
        public long id;
        public User user;
        public boolean video;
        public boolean outgoing;
    }

    public static class VideoFlags {
        public boolean videoRequested;
        public boolean localVideoUsed;
    }

    public static volatile SpeakingLevelListener speakingLevelListener;

    private static VoIPService sharedInstance;
    private static long lastEndedCallId;

    public CallDetails callInfo;
    public Chat.CallStateListener groupCall;
    public final VideoFlags videoFlags = new VideoFlags();

    private final Context context;
    private final ArrayList<CallSession> stateListeners = new ArrayList<>();
    private final ArrayList<CallEventListener> listeners = new ArrayList<>();
    private Chat chat;
    private int state;
    private int callMode = MODE_CONNECTING;
    private String lastError = "ERROR_UNKNOWN";
    private boolean micMute;
    private boolean requestingSpeak;
    private boolean recording;
    private boolean screencast;
    private boolean frontCamera = true;
    private boolean remoteBatteryLow;
    private boolean ringing;
    private boolean ending;
    private int videoState = VIDEO_STATE_INACTIVE;
    private int remoteVideoState = VIDEO_STATE_INACTIVE;
    private int remoteAudioState = 1;
    private int discardReason;
    private long connectedAt;
    private TextureViewRenderer localSink;
    private TextureViewRenderer remoteSink;
    private final int guid;

    private VoIPService(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        guid = NetworkManager.getInstance().nextSeqNumber();
        EventBus.getInstance().addListener(this, EventBus.EVENT_UPDATE);
    }

    public static VoIPService getSharedInstance() {
        return sharedInstance;
    }

    public static VoIPService getInstance() {
        return sharedInstance;
    }

    public static VoIPService getActiveInstance() {
        return sharedInstance != null && !sharedInstance.isCallEnding() ? sharedInstance : null;
    }

    /**
     * Starts listening for calls pushed by the server: an incoming 1:1 call creates the service.
     */
    public static void listenForIncoming() {
        EventBus.getInstance().addListener(INCOMING, EventBus.EVENT_UPDATE);
    }

    private static final EventBus.EventListener INCOMING = (id, args) -> {
        if (id != EventBus.EVENT_UPDATE || args.length == 0 || !(args[0] instanceof ArrayList)) {
            return;
        }
        for (Object o : (ArrayList<?>) args[0]) {
            if (o instanceof UpdateRoom) {
                onRoomPushed((UpdateRoom) o);
            }
        }
    };

    private static void onRoomPushed(UpdateRoom update) {
        CallInfo info = update.call;
        if (info == null || info.params == null || !info.params.startsWith(P2P) || info.participantsCount == 0) {
            return;
        }
        String[] parts = info.params.substring(P2P.length()).split(":");
        int callerId;
        try {
            callerId = Integer.parseInt(parts[0]);
        } catch (NumberFormatException e) {
            return;
        }
        if (callerId == AppPreferences.getInstance().getCurrentUserVersion() || update.chatId == lastEndedCallId) {
            return;
        }
        if (sharedInstance != null) {
            if (sharedInstance.callInfo == null || sharedInstance.callInfo.id != update.chatId) {
                // Already in a call: the new one is left at once, which the caller sees as busy.
                CallIdUpdate leave = new CallIdUpdate();
                leave.callId = update.chatId;
                NetworkManager.getInstance().sendRequest(leave, (response, error) -> {
                });
            }
            return;
        }
        Context context = AppShell.applicationContext;
        if (context == null) {
            return;
        }
        VoIPService service = new VoIPService(context);
        sharedInstance = service;
        CallDetails details = new CallDetails();
        details.id = update.chatId;
        details.outgoing = false;
        details.video = parts.length > 1 && "video".equals(parts[1]);
        details.user = ChatManager.getInstance().getUser(callerId);
        if (details.user == null) {
            details.user = new User();
            details.user.id = callerId;
        }
        service.callInfo = details;
        service.ringing = true;
        service.setState(STATE_WAITING_INCOMING);
        Bundle extras = new Bundle();
        extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, service.address(callerId));
        service.telecom(tm -> IncomingCallAdder.add(tm, service.phoneAccount(tm), extras));
        // Without the microphone (and camera for video) the prompt comes first; granting it answers.
        if (service.hasPermissions()) {
            service.openCallScreen();
        } else {
            service.requestPermissions();
        }
    }

    /**
     * Calls a user. The server relays the invitation; the call screen shows the progress.
     */
    public static VoIPService startPrivateCall(Context context, User user, boolean video) {
        if (sharedInstance != null) {
            return null;
        }
        VoIPService service = new VoIPService(context);
        sharedInstance = service;
        CallDetails details = new CallDetails();
        details.id = 1 + (Utils.random.nextLong() & Long.MAX_VALUE >> 1);
        details.user = user;
        details.video = video;
        details.outgoing = true;
        service.callInfo = details;
        if (video) {
            service.videoState = VIDEO_STATE_ACTIVE;
        }
        service.setState(STATE_REQUESTING);
        service.telecom(tm -> {
            Bundle extras = new Bundle();
            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, service.phoneAccount(tm));
            CallPlacer.place(tm, service.address(user.id), extras);
        });
        CallListUpdate request = new CallListUpdate();
        request.callId = details.id;
        request.ids.add(user.id);
        int reqId = NetworkManager.getInstance().sendRequest(request, (response, error) -> Utils.runOnUiThread(() -> {
            if (sharedInstance != service || service.isCallEnding()) {
                return;
            }
            if (error != null) {
                service.onRequestFailed(error);
            } else if (service.state == STATE_REQUESTING) {
                service.setState(STATE_RINGING);
            }
        }));
        NetworkManager.getInstance().bindRequestToGuid(reqId, service.guid);
        return service;
    }

    /**
     * Joins a live room; listener holds its state and is filled from the server's answer.
     */
    public static VoIPService joinRoom(Context context, Chat chat, Chat.CallStateListener listener) {
        if (sharedInstance != null) {
            return sharedInstance.groupCall != null && sharedInstance.groupCall.chatId == listener.chatId ? sharedInstance : null;
        }
        VoIPService service = new VoIPService(context);
        sharedInstance = service;
        service.chat = chat;
        service.groupCall = listener;
        service.micMute = true;
        service.setState(STATE_WAIT_INIT);
        CallListUpdate join = new CallListUpdate();
        join.callId = listener.chatId;
        join.ids.add(AppPreferences.getInstance().getCurrentUserVersion());
        int reqId = NetworkManager.getInstance().sendRequest(join, (joined, joinError) -> Utils.runOnUiThread(() -> {
            if (sharedInstance != service || service.isCallEnding()) {
                return;
            }
            if (joinError != null) {
                service.onRequestFailed(joinError);
                return;
            }
            service.fetchRoom();
        }));
        NetworkManager.getInstance().bindRequestToGuid(reqId, service.guid);
        return service;
    }

    private void fetchRoom() {
        CallIdResponse request = new CallIdResponse();
        request.callId = groupCall.chatId;
        int reqId = NetworkManager.getInstance().sendRequest(request, (response, error) -> Utils.runOnUiThread(() -> {
            if (sharedInstance != this || isCallEnding()) {
                return;
            }
            if (error != null) {
                onRequestFailed(error);
                return;
            }
            onJoined(response);
        }));
        NetworkManager.getInstance().bindRequestToGuid(reqId, guid);
    }

    private void onJoined(CallListResponse response) {
        if (response != null) {
            ChatManager.getInstance().putUsers(response.entries, false);
            groupCall.set(groupCall.chatId, response);
        }
        callMode = MODE_JOINED;
        connectedAt = System.currentTimeMillis();
        setState(STATE_ESTABLISHED);
        for (CallEventListener l : new ArrayList<>(listeners)) {
            l.setMode(callMode);
            l.refreshParticipants();
        }
        postSnapshot();
    }

    private void postSnapshot() {
        EventBus.getInstance().postNotification(EventBus.EVENT_CALL_SNAPSHOT, new CallSnapshot(groupCall.chatId));
        // The calls tab lists the rooms going on.
        EventBus.getInstance().postNotification(EventBus.CALL_CHATS_UPDATED);
    }

    private void onRequestFailed(RpcError error) {
        String text = error.errorMessage == null ? "" : error.errorMessage;
        if (text.contains("BUSY")) {
            setState(STATE_BUSY);
            release();
            return;
        }
        if (text.contains("PRIVACY")) {
            lastError = "ERROR_PRIVACY";
        } else if (text.contains("BLOCKED")) {
            lastError = "ERROR_BLOCKED";
        } else {
            lastError = "ERROR_UNKNOWN";
        }
        setState(STATE_FAILED);
        release();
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
     * Applies one pushed update that concerns this call.
     */
    public void onUpdate(Update update) {
        if (update instanceof UpdateRoom) {
            UpdateRoom room = (UpdateRoom) update;
            if (callInfo != null && room.chatId == callInfo.id && room.call != null) {
                int count = room.call.participantsCount;
                if (count >= 2 && state != STATE_ESTABLISHED) {
                    ringing = false;
                    connectedAt = System.currentTimeMillis();
                    setState(STATE_ESTABLISHED);
                } else if (count == 0 || count == 1 && state == STATE_ESTABLISHED) {
                    onRemoteEnded(room.call.params != null && room.call.params.endsWith(":busy"));
                }
            } else if (groupCall != null && room.chatId == groupCall.chatId && room.call != null) {
                groupCall.callInfo = room.call;
                recording = room.call.isRecording;
                EventBus.getInstance().postNotification(EventBus.EVENT_CALL_INFO_UPDATED, room.call, room.chatId, Boolean.FALSE);
                notifyRefresh();
            }
        } else if (update instanceof UpdateRoomParticipants) {
            UpdateRoomParticipants p = (UpdateRoomParticipants) update;
            if (groupCall != null && p.call == groupCall.chatId) {
                applyParticipants(p.participants);
            } else if (callInfo != null && p.call == callInfo.id) {
                for (Participant participant : p.participants) {
                    if (participant.userId == callInfo.user.id) {
                        remoteVideoState = (participant.flags & FLAG_VIDEO) != 0 ? VIDEO_STATE_ACTIVE : VIDEO_STATE_INACTIVE;
                        remoteAudioState = participant.muted ? 0 : 1;
                        if (participant.kicked) {
                            onRemoteEnded(false);
                            return;
                        }
                    }
                }
                for (CallSession s : new ArrayList<>(stateListeners)) {
                    s.onMediaStateUpdated(remoteAudioState, remoteVideoState);
                }
            }
        }
    }

    /**
     * Merges changed participants into the room's lists; kicked ones are removed. The own entry
     * sets the local speaking rights.
     */
    public void applyParticipants(ArrayList<Participant> changed) {
        int self = AppPreferences.getInstance().getCurrentUserVersion();
        for (Participant participant : changed) {
            Participant old = groupCall.participants.get(participant.userId);
            if (old != null) {
                groupCall.participants.remove(participant.userId);
                groupCall.allParticipants.remove(old);
                groupCall.speakers.remove(old);
                groupCall.listeners.remove(old);
                groupCall.raisedHands.remove(old);
            }
            if (participant.userId == self) {
                if (participant.kicked) {
                    hangUp();
                    return;
                }
                if (participant.canSpeak && requestingSpeak) {
                    requestingSpeak = false;
                }
                if (participant.muted && !participant.canUnmute) {
                    micMute = true;
                }
            }
            if (!participant.kicked) {
                ArrayList<Participant> one = new ArrayList<>();
                one.add(participant);
                groupCall.addParticipants(one);
            }
        }
        if (groupCall.callInfo != null) {
            groupCall.callInfo.participantsCount = groupCall.allParticipants.size();
        }
        postSnapshot();
        // The room's screen sorts its sections again and tells a listener allowed to speak.
        EventBus.getInstance().postNotification(EventBus.EVENT_CALL_INFO_UPDATED, groupCall.callInfo, groupCall.chatId, Boolean.FALSE);
        notifyRefresh();
    }

    private void onRemoteEnded(boolean busy) {
        if (isCallEnding()) {
            return;
        }
        setState(busy ? STATE_BUSY : STATE_ENDED);
        release();
    }

    private void notifyRefresh() {
        for (CallEventListener l : new ArrayList<>(listeners)) {
            l.refreshParticipants();
        }
        for (CallSession s : new ArrayList<>(stateListeners)) {
            s.onCallUpdated();
        }
    }

    private void setState(int newState) {
        if (newState == STATE_ESTABLISHED && state != STATE_ESTABLISHED) {
            postOngoingNotification();
        }
        state = newState;
        for (CallSession s : new ArrayList<>(stateListeners)) {
            s.onStateChanged(newState);
            s.onCallStateChanged(newState);
        }
        for (CallEventListener l : new ArrayList<>(listeners)) {
            l.onMediaStateUpdated(newState, videoState);
        }
        EventBus.getInstance().postNotification(EventBus.callStateEvent, newState);
    }

    private void openCallScreen() {
        Intent intent = new Intent(context, VoIPActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (RuntimeException ignored) {
            // No screen can come up (the app is closing); the call stays reachable from the banner.
        }
    }

    /**
     * The ongoing-call notification: it opens the call again, the 1:1 call screen ("voip") or the
     * room ("voip_chat").
     */
    private void postOngoingNotification() {
        Intent open = new Intent(context, RootActivity.class).setAction(groupCall != null ? "voip_chat" : "voip");
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String name = callInfo != null && callInfo.user != null ? callInfo.user.getDisplayName()
                : chat != null ? chat.title : null;
        Notification notification = new NotificationCompat.Builder(context, "other")
                .setSmallIcon(R.drawable.outline_call_black_24)
                .setContentTitle(context.getString(R.string.ongoing_call))
                .setContentText(name)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE))
                .build();
        NotificationUtils.postNotification(ServiceNotificationType.ONGOING_CALL.getNotificationId(), notification);
    }

    /** The call as Telecom knows it: the app's own phone account, registered once. */
    private PhoneAccountHandle phoneAccount(TelecomManager tm) {
        PhoneAccountHandle handle = new PhoneAccountHandle(new ComponentName(context, VoIPService.class), "ondjoss");
        if (tm.getPhoneAccount(handle) == null) {
            PhoneAccountRegistrar.register(tm, PhoneAccount.builder(handle, context.getString(R.string.app_name))
                    .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED).build());
        }
        return handle;
    }

    private Uri address(int userId) {
        return Uri.fromParts(PhoneAccount.SCHEME_SIP, String.valueOf(userId), null);
    }

    private interface TelecomWork {
        void run(TelecomManager tm);
    }

    private void telecom(TelecomWork work) {
        TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        if (tm == null) {
            return;
        }
        try {
            work.run(tm);
        } catch (RuntimeException e) {
            // Telecom may refuse the account (no connection service on this device); the call goes on through the server.
        }
    }

    private boolean hasPermissions() {
        return context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                && (callInfo == null || !callInfo.video
                || context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
    }

    /** Opens the permission prompt when the microphone (and camera for video) is not granted. */
    public void requestPermissions() {
        Intent intent = new Intent(context, VoIPPermissionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void onPermissionsGranted() {
        if (callInfo != null && !callInfo.outgoing && state == STATE_WAITING_INCOMING) {
            acceptIncomingCall();
        }
    }

    public void onPermissionsDenied() {
        if (state == STATE_WAITING_INCOMING) {
            declineIncomingCall();
        } else {
            hangUp();
        }
    }

    public void acceptIncomingCall() {
        if (callInfo == null || state != STATE_WAITING_INCOMING) {
            return;
        }
        if (!hasPermissions()) {
            requestPermissions();
            return;
        }
        stopRinging();
        setState(STATE_EXCHANGING_KEYS);
        CallListUpdate request = new CallListUpdate();
        request.callId = callInfo.id;
        request.ids.add(AppPreferences.getInstance().getCurrentUserVersion());
        int reqId = NetworkManager.getInstance().sendRequest(request, (response, error) -> Utils.runOnUiThread(() -> {
            if (sharedInstance != this || isCallEnding()) {
                return;
            }
            if (error != null) {
                onRequestFailed(error);
            } else {
                connectedAt = System.currentTimeMillis();
                setState(STATE_ESTABLISHED);
            }
        }));
        NetworkManager.getInstance().bindRequestToGuid(reqId, guid);
    }

    public void declineIncomingCall() {
        hangUp();
    }

    /**
     * Leaves the call (declines it while it rings) and ends the service.
     */
    public void hangUp() {
        if (isCallEnding()) {
            return;
        }
        ending = true;
        stopRinging();
        long callId = callInfo != null ? callInfo.id : groupCall != null ? groupCall.chatId : 0;
        if (groupCall != null && discardReason == 1) {
            // Ending for all: the others are removed first, and the room ends when the last leaves.
            for (Participant p : new ArrayList<>(groupCall.allParticipants)) {
                if (p.userId != AppPreferences.getInstance().getCurrentUserVersion()) {
                    KickParticipantRequest kick = new KickParticipantRequest();
                    kick.chatId = callId;
                    kick.userId = p.userId;
                    NetworkManager.getInstance().sendRequest(kick, (response, error) -> {
                    });
                }
            }
        }
        if (callId != 0) {
            CallIdUpdate request = new CallIdUpdate();
            request.callId = callId;
            NetworkManager.getInstance().sendRequest(request, (response, error) -> {
            });
        }
        setState(STATE_ENDED);
        if (groupCall != null) {
            EventBus.getInstance().postNotification(EventBus.EVENT_CALL_LEFT, groupCall.chatId, discardReason);
        }
        release();
    }

    private void release() {
        NotificationUtils.cancelNotification(ServiceNotificationType.ONGOING_CALL.getNotificationId());
        if (sharedInstance == this && callInfo != null && connectedAt != 0) {
            // A connected call that ends asks for its rating.
            Intent rate = new Intent(context, VoIPRatingActivity.class).putExtra("call_id", callInfo.id);
            rate.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(rate);
        }
        ending = true;
        if (callInfo != null) {
            lastEndedCallId = callInfo.id;
        }
        NetworkManager.getInstance().postCancelRequestsForGuid(guid);
        EventBus.getInstance().removeListener(this, EventBus.EVENT_UPDATE);
        for (CallEventListener l : new ArrayList<>(listeners)) {
            l.hangUp();
        }
        localSink = null;
        remoteSink = null;
        if (sharedInstance == this) {
            sharedInstance = null;
        }
        EventBus.getInstance().postNotification(EventBus.closeCallScreen);
    }

    public boolean isCallEnding() {
        return ending || state == STATE_ENDED || state == STATE_HANGING_UP || state == STATE_FAILED || state == STATE_BUSY;
    }

    public int getCallState() {
        return state;
    }

    public String getLastError() {
        return lastError;
    }

    public User getUser() {
        return callInfo != null ? callInfo.user : null;
    }

    public Chat getChat() {
        return chat;
    }

    public long getCallDuration() {
        return connectedAt == 0 ? 0 : System.currentTimeMillis() - connectedAt;
    }

    public void stopRinging() {
        ringing = false;
    }

    public boolean isRinging() {
        return ringing;
    }

    // State listeners (1:1 screen, banner).

    public void registerStateListener(CallSession session) {
        addStateListener(session);
    }

    public void unregisterStateListener(CallSession session) {
        removeStateListener(session);
    }

    public void addStateListener(CallSession session) {
        if (!stateListeners.contains(session)) {
            stateListeners.add(session);
        }
        session.onStateChanged(state);
    }

    public void removeStateListener(CallSession session) {
        stateListeners.remove(session);
    }

    // Room listeners.

    public void addListener(CallEventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(CallEventListener listener) {
        listeners.remove(listener);
    }

    // Microphone.

    public boolean isMicMute() {
        return micMute;
    }

    public boolean isMicMuted() {
        return micMute;
    }

    public boolean isMuted() {
        return micMute;
    }

    public void setMicMute(boolean mute, boolean hold, boolean send) {
        updateMute(mute, hold, send);
    }

    /**
     * Mutes or opens the microphone; with send the new state goes to the server, which tells the
     * other participants.
     */
    public void updateMute(boolean mute, boolean hold, boolean send) {
        micMute = mute;
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            am.setMicrophoneMute(mute);
        }
        if (send || callInfo != null) {
            sendOwnState();
        }
        for (CallSession s : new ArrayList<>(stateListeners)) {
            s.onMuteChanged(mute);
        }
        for (CallEventListener l : new ArrayList<>(listeners)) {
            l.onMicrophoneMuted(mute);
        }
    }

    private void sendOwnState() {
        int self = AppPreferences.getInstance().getCurrentUserVersion();
        boolean canSpeak = true;
        boolean canManage = false;
        if (groupCall != null) {
            Participant me = groupCall.participants.get(self);
            if (me != null) {
                canSpeak = me.canSpeak;
                canManage = me.canManage;
            }
        }
        sendParticipantState(self, canSpeak, canManage, micMute, requestingSpeak);
    }

    private void sendParticipantState(int userId, boolean canSpeak, boolean canManage, boolean muted, boolean handRaised) {
        long callId = callInfo != null ? callInfo.id : groupCall != null ? groupCall.chatId : 0;
        if (callId == 0) {
            return;
        }
        CallStateUpdate request = new CallStateUpdate();
        request.timestamp = callId;
        request.count = userId;
        request.canSpeak = canSpeak;
        request.canInvite = canManage;
        request.isRecording = recording;
        request.flags = (muted ? FLAG_MUTED : 0) | (handRaised ? FLAG_HAND_RAISED : 0)
                | (videoState == VIDEO_STATE_ACTIVE ? FLAG_VIDEO : 0);
        int reqId = NetworkManager.getInstance().sendRequest(request, (response, error) -> {
        });
        NetworkManager.getInstance().bindRequestToGuid(reqId, guid);
    }

    // Room.

    public boolean isJoined() {
        return callMode == MODE_JOINED;
    }

    public int getCallMode() {
        return callMode;
    }

    public void setDiscardReason(int reason) {
        discardReason = reason;
    }

    /** Whether the user must ask to speak: its hand is raised, or the room has not let it speak yet. */
    public boolean isRequestingSpeak() {
        Participant me = groupCall == null ? null : groupCall.participants.get(AppPreferences.getInstance().getCurrentUserVersion());
        return requestingSpeak || me != null && !me.canSpeak;
    }

    /** Raises the hand: asks the room's managers for the right to speak. */
    public void raiseHand() {
        requestingSpeak = true;
        sendOwnState();
    }

    /** The right to speak was given: the hand goes down, the microphone stays muted. */
    public void notifySpeakAllowed() {
        requestingSpeak = false;
        micMute = true;
        for (CallEventListener l : new ArrayList<>(listeners)) {
            l.setMode(callMode);
        }
    }

    /**
     * A manager sets a participant's rights: muted or allowed to speak, removal, managing the room.
     */
    public void setParticipantState(User user, boolean muted, boolean kicked, boolean canManage) {
        if (groupCall == null || user == null) {
            return;
        }
        if (kicked) {
            KickParticipantRequest request = new KickParticipantRequest();
            request.chatId = groupCall.chatId;
            request.userId = user.id;
            int reqId = NetworkManager.getInstance().sendRequest(request, (response, error) -> {
            });
            NetworkManager.getInstance().bindRequestToGuid(reqId, guid);
            return;
        }
        Participant p = groupCall.participants.get(user.id);
        // Muted takes the right to speak back; allowed, the user unmutes itself.
        sendParticipantState(user.id, !muted, canManage, muted || p == null || p.muted, false);
    }

    public boolean isRecordingEnabled() {
        return recording;
    }

    public void startRecording() {
        recording = !recording;
        sendOwnState();
    }

    public void applyNoiseSuppression() {
        // The stand-in media engine has no audio processing to switch.
    }

    // Audio route.

    private AudioManager audio() {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean isSpeakerphoneOn() {
        return audio() != null && SpeakerphoneController.getInstance().isSpeakerphoneOn();
    }

    public void toggleSpeakerphone(Context context, boolean checkPermission) {
        AudioManager am = audio();
        if (am == null) {
            return;
        }
        boolean on = !isSpeakerphoneOn();
        SpeakerphoneController.getInstance().setSpeakerEnabled(on);
        for (CallSession s : new ArrayList<>(stateListeners)) {
            s.onAudioSettingsChanged();
        }
        for (CallEventListener l : new ArrayList<>(listeners)) {
            l.onSpeakerChanged(on);
        }
    }

    public void showAudioRoutePicker(Context context, boolean checkPermission) {
        toggleSpeakerphone(context, checkPermission);
    }

    public boolean isBluetoothOn() {
        AudioManager am = audio();
        return am != null && am.isBluetoothScoOn();
    }

    public boolean isBluetoothConnected() {
        return isBluetoothOn();
    }

    public boolean isHeadsetPlugged() {
        AudioManager am = audio();
        return am != null && am.isWiredHeadsetOn();
    }

    public boolean isHeadsetConnected() {
        return isHeadsetPlugged() || isBluetoothOn();
    }

    public boolean isWiredConnected() {
        return isHeadsetPlugged();
    }

    public boolean isEarpieceSelected() {
        return !isSpeakerphoneOn() && !isHeadsetConnected();
    }

    // Video.

    public int getVideoState(boolean screencast) {
        return screencast == this.screencast || !screencast ? videoState : VIDEO_STATE_INACTIVE;
    }

    public void setVideoState(boolean screencast, int videoState) {
        this.videoState = videoState;
        if (videoState == VIDEO_STATE_INACTIVE) {
            this.screencast = false;
        }
        if (callInfo != null) {
            sendOwnState();
        }
        for (CallEventListener l : new ArrayList<>(listeners)) {
            l.onVideoEnabledChanged(videoState == VIDEO_STATE_ACTIVE);
        }
    }

    public int getRemoteVideoState() {
        return remoteVideoState;
    }

    public int getRemoteAudioState() {
        return remoteAudioState;
    }

    public boolean isRemoteBatteryLow() {
        return remoteBatteryLow;
    }

    public boolean isVideoAvailable() {
        return VideoCapturerDevice.hasCamera(context);
    }

    public boolean isScreencast() {
        return screencast;
    }

    public void startScreenCapture(boolean start) {
        if (VideoCapturerDevice.mediaProjectionPermissionResultData == null) {
            return;
        }
        screencast = start;
        setVideoState(true, start ? VIDEO_STATE_ACTIVE : VIDEO_STATE_INACTIVE);
    }

    public void stopScreenCapture() {
        screencast = false;
        VideoCapturerDevice.mediaProjectionPermissionResultData = null;
        setVideoState(true, VIDEO_STATE_INACTIVE);
    }

    public boolean isFrontFaceCamera() {
        return frontCamera;
    }

    public void setFrontCamera(boolean front) {
        frontCamera = front;
    }

    public void switchCamera() {
        frontCamera = !frontCamera;
        for (CallSession s : new ArrayList<>(stateListeners)) {
            s.onCameraSwitched(frontCamera);
        }
    }

    /** Where the local preview and the remote video are drawn. */
    public void setSinks(TextureViewRenderer local, TextureViewRenderer remote) {
        localSink = local;
        remoteSink = remote;
    }
}
