/*
 * Loads a room by id and token, reports the outcome, and joins the room on request or at once when
 * autoJoin is set. After joining, it listens for call-state events and launches a VoIP call when
 * one arrives for this room. requestJoin has to succeed first, since enterRoom,
 * onParticipantSelected and onEvent all read the stored room.
 */
package app.room;

import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.service.voip.VoipCallLauncher;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import app.chat.message.Chat;

import app.session.ChatManager;

import brivovia.Post;
import brivovia.PostSummary;

import rpc.RpcError;

import app.util.Utils;

import calls.CallSnapshot;

public class RoomJoinPresenter extends BasePresenter<RoomJoinView> implements EventBus.NotificationListener {

    /**
     * 0 means success, 1 access denied, 2 room finished and 3 any other error.
     */
    private int resultCode;
    private Post room;
    private boolean requesting;
    private boolean joined;
    private final boolean autoJoin;
    private final long roomId;
    private final String roomToken;


    public RoomJoinPresenter(RoomJoinView view, long roomId, String token, boolean autoJoin) {
        super(view);
        this.roomId = roomId;
        this.roomToken = token;
        this.autoJoin = autoJoin;
    }

    private void startVoipCall() {
        final Chat.CallStateListener listener = new Chat.CallStateListener();
        // The listener is registered under room.timestamp before launching, so the call starts
        // with it in place.
        listener.set(room.timestamp, room.location);
        ChatManager.getInstance().registerCallListener(room.timestamp, listener, false);
        final RoomJoinPresenter self = this;
        VoipCallLauncher.launch(ChatManager.getInstance().getChat(room.timestamp), getView().getCallHandle(), new VoipCallLauncher.CallOptions(false),
                ()-> self.closeView());
        // The view closes right after launch; the launch callback closes it again through
        // closeView.
        getView().close();
    }

    private void enterRoom() {
        // The joined flag makes repeated joins do nothing.
        if (joined) return;
        joined = true;
        getView().refreshContent();
        // The listener is registered before joinRoom, so a call-state event raised during the join
        // already reaches onEvent.
        EventBus.getInstance().addListener(this, EventBus.CALL_STATE_EVENT);
        ChatManager.getInstance().joinRoom(room.timestamp, requestGuid, true);
    }
    private void closeView() {
        getView().close();
    }
    private void onJoinResult(RpcError err, Post room) {
        requesting = false;
        if (err != null) {
            if ("ACCESS_DENIED".equals(err.errorMessage)) {
                resultCode = 1;
            } else if ("ROOM_FINISHED".equals(err.errorMessage)) {
                resultCode = 2;
            } else {
                resultCode = 3;
            }
            getView().refreshContent();
            // Only denied or finished rooms are reported as a join failure; other errors just
            // redraw.
            if(resultCode != 3) {
                getView().reportJoinFailed();
            }
        } else {
            resultCode = 0;
            this.room = room;
            // On success the room's chat is requested before joining or redrawing.
            ChatManager.getInstance().requestChat(this.room.location.header.chatId, false);
            if (autoJoin) {
                join();
            } else {
                getView().refreshContent();
            }
        }
    }
    private void handleJoinResponse(Post result, RpcError err) {
        Utils.post(() -> onJoinResult(err, result));
    }
    private void requestJoin() {
        // A pending request makes repeated calls do nothing; the flag is cleared in onJoinResult.
        if (requesting) return;
        requesting = true;
        getView().refreshContent();
        final PostSummary summary = new PostSummary();
        // The token goes in title and the room id in time.
        summary.title = roomToken;
        summary.time = roomId;
        final RoomJoinPresenter self = this;
        bindRequest(getDataManager().performRPCRequest(summary, (result,err)-> self.handleJoinResponse(result,err)));
    }

    public void onCancel() {
       closeView();
    }

    public void join() {
        enterRoom();
    }

    public void onParticipantSelected(int position) {
        // position indexes room.location.calls; the current user's own row opens their own profile
        // instead.
        final int memberId = room.location.calls.get(position).userId;
        if (memberId == getDataManager().getCurrentUser().id) {
            getView().showOwnProfile();
        } else {
            getView().showParticipantProfile(memberId);
        }
        closeView();
    }

    public int getResultCode() {
        return resultCode;
    }

    public Post getRoom() {
        return room;
    }

    public boolean isRequesting() {
        return requesting;
    }

    public boolean isJoined() {
        return joined;
    }

    public void onJoinRequested() {
        requestJoin();
    }

    @Override
    public void onDestroy() {
        // Removed here because enterRoom added it; the view is gone after this.
        EventBus.getInstance().removeListener(this, EventBus.CALL_STATE_EVENT);
        super.onDestroy();
    }

    @Override
    public void onEvent(int eventId, Object... args) {
        // Only events whose roomId matches the joined room's timestamp start the call.
        if (eventId == EventBus.CALL_STATE_EVENT && ((CallSnapshot) args[0]).roomId == room.timestamp) {
            startVoipCall();
        }
    }
}
