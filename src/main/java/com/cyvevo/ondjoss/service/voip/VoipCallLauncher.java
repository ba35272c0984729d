package com.cyvevo.ondjoss.service.voip;

import android.app.Activity;
import android.content.Intent;

import com.cyvevo.ondjoss.ui.voip.VoIPActivity;

import java.util.ArrayList;

import app.base.BaseActivity;
import app.chat.message.Chat;
import app.chat.message.User;
import app.session.ChatManager;
import app.util.Utils;
import app.voip.group.GroupCallFragment;
import app.wire.core.Variant;
import app.wire2.Update;
import app.wire2.UpdateRoom;
import net.lordatro.schema.ChatParticipantsInfo;
import sessionmanager.NetworkManager;

/**
 * Starts calls from the screens: a 1:1 call with a user, or a live room in a chat (joined, or
 * first created when the options say so).
 */
public final class VoipCallLauncher {

    /** How a room is entered. With create, the room is made first with these texts. */
    public static class CallOptions {
        public final boolean create;
        public String text;
        public String caption;
        public ArrayList<Variant> entities;
        public boolean anonymous;
        public boolean silent;

        public CallOptions(boolean create) {
            this.create = create;
        }
    }

    private VoipCallLauncher() {
    }

    /**
     * Calls the user; a call already running is shown instead.
     */
    public static void start(User user, boolean video, Activity activity, Object callSettings) {
        if (user == null || activity == null) {
            return;
        }
        VoIPService service = VoIPService.getSharedInstance();
        if (service == null) {
            service = VoIPService.startPrivateCall(activity, user, video);
        }
        if (service != null && service.callInfo != null) {
            activity.startActivity(new Intent(activity, VoIPActivity.class));
        }
    }

    public static void start(Chat chat, BaseActivity activity, CallOptions options, Runnable onLaunched) {
        launch(chat, activity, options, onLaunched);
    }

    /**
     * Enters the live room of the chat and shows the room screen; onLaunched runs once it shows.
     */
    public static void launch(Chat chat, BaseActivity activity, CallOptions options, Runnable onLaunched) {
        if (chat == null || activity == null) {
            return;
        }
        if (options != null && options.create) {
            ChatParticipantsInfo request = new ChatParticipantsInfo();
            request.count = Utils.random.nextInt();
            request.callId = chat.id;
            request.flags |= 1;
            request.isMuted = options.anonymous;
            request.canChangeMuted = options.silent;
            if (!Utils.isBlank(options.text)) {
                request.flags |= 8;
                request.title = options.text.trim();
            }
            if (!Utils.isBlank(options.caption)) {
                request.flags |= 16;
                request.slug = options.caption;
                if (options.entities != null && !options.entities.isEmpty()) {
                    request.flags |= 512;
                    request.participants = options.entities;
                }
            }
            NetworkManager.getInstance().sendRequest(request, (response, error) -> Utils.runOnUiThread(() -> {
                if (error == null) {
                    ChatManager.getInstance().processUpdate(response, false);
                    for (Update update : response.children) {
                        if (update instanceof UpdateRoom) {
                            Chat.CallStateListener listener = new Chat.CallStateListener();
                            listener.callInfo = ((UpdateRoom) update).call;
                            listener.id = chat.id;
                            listener.chatId = chat.id;
                            ChatManager.getInstance().setCallStateListener(chat.id, listener);
                        }
                    }
                    enter(ChatManager.getInstance().getChat(chat.id), activity, onLaunched);
                }
            }));
            return;
        }
        enter(chat, activity, onLaunched);
    }

    private static void enter(Chat chat, BaseActivity activity, Runnable onLaunched) {
        Chat.CallStateListener listener = ChatManager.getInstance().getCallStateListener(chat.id);
        if (listener == null) {
            listener = new Chat.CallStateListener();
            listener.chatId = chat.id;
            listener.id = chat.id;
            ChatManager.getInstance().setCallStateListener(chat.id, listener);
        }
        if (VoIPService.joinRoom(activity, chat, listener) == null) {
            return;
        }
        GroupCallFragment.launch(activity);
        if (onLaunched != null) {
            onLaunched.run();
        }
    }
}
