/*
 * Loads, shows, copies, shares and resets a chat's invite link. loadLink reuses the hash passed in
 * if there is one, and otherwise sends a FeesRequest for chatId. The reply's inviteHash is stored
 * and either builds the list on the first load or rebinds only the link row after a reset. The
 * presenter is also the adapter's link source and click listener, so row taps come back through
 * onItemClick.
 */
package invitelink;

import android.content.ClipData;
import android.content.ClipboardManager;

import app.chat.message.Chat;
import app.session.ChatManager;
import app.util.SystemServices;
import app.util.Utils;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import db.cache.ChatStore;

import rpc.RpcError;

import sessionmanager.NetworkManager;

import api.FeesRequest;
import api.LimitsResponse;

class InviteLinkPresenter extends BasePresenter<InviteLinkView> implements InviteLinkAdapter.InviteLinkSource, InviteLinkAdapter.LinkActionListener
{
    private final long chatId;
    private       Chat chat;
    private       String inviteHash;

    InviteLinkPresenter(final InviteLinkView view, long chatId, String link)
    {
        super(view);
        this.chatId = chatId;
        // Looks for the chat in ChatManager first; only if it is missing there but present in
        // ChatStore is it copied into ChatManager. chat stays null when neither has it, and
        // loadLink then just refreshes the view.
        if((chat = ChatManager.getInstance().findChat(chatId)) == null && (chat = ChatStore.getInstance().findChat(chatId)) != null)
        {
            ChatManager.getInstance().updateChat(chat, true);
        }
        inviteHash = link;
    }

    private void applyLinkResult(LimitsResponse result, boolean doReset)
    {
        showLink(result.inviteHash, doReset);
    }

    private void showLink(String hash, boolean reset)
    {
        inviteHash = hash;
        InviteLinkView view = getView();
        // A reset only rebinds the link row because the list already exists; the first load
        // creates the adapter.
        if(reset)
        {
            view.notifyItemsChanged(InviteLinkAdapter.ITEM_LINK);
        }else
        {
            view.setupAdapter();
        }
    }

    private void onLinkResponse(boolean reset, LimitsResponse result, RpcError error)
    {
        if(error == null)
        {
            // On success the chat's data is reloaded before the UI update is posted; both outcomes
            // go through Utils.post instead of running inside the callback.
            ChatManager.getInstance().loadChatData(chatId, 0, true);
            Utils.post(()-> applyLinkResult(result, reset));
        }else
        {
            Utils.post(()-> showLinkError(error, reset));
        }
    }

    private void showLinkError(RpcError error, boolean reset)
    {
        InviteLinkView view = getView();
        // NOT_AUTHORIZED gets its own message and any other error text gets the generic one. A
        // failed first load also refreshes the view, while a failed reset leaves the current link
        // shown.
        if(error.errorMessage.equals("NOT_AUTHORIZED"))
        {
            view.showErrorCode(R.string.you_are_not_allowed_to_perform_this_action);
        }else
        {
            view.showErrorCode(R.string.error_when_process);
        }
        if(!reset)
        {
            getView().refresh();
        }
    }

    private void requestInviteLink(boolean reset)
    {
        // A cached hash is reused only for the first load; a reset always sends a request.
        if(!reset && inviteHash != null)
        {
            showLink(inviteHash, false);
            return;
        }
        InviteLinkView view = getView();
        // Any connection state other than 3 stops here with error_occur.
        if(NetworkManager.getInstance().getConnectionState() != 3)
        {
            view.showErrorCode(R.string.error_occur);
            if(!reset)
            {
                getView().refresh();
            }
            return;
        }

        FeesRequest link = new FeesRequest();
        link.chatId = chatId;
        link.reset = reset;

        // The callback keeps reset so the reply takes the matching path in showLink or
        // showLinkError.
        bindRequest(NetworkManager.getInstance().sendRequest(link, ((result, error) -> onLinkResponse(reset, result, error))));
    }

    private void resetLink()
    {
        requestInviteLink(true);
    }

    public void loadLink()
    {
        if(chat == null)
        {
            getView().refresh();
        }else
        {
            requestInviteLink(false);
        }
    }

    @Override
    public String getInviteLink()
    {
        // Built on every call from ChatManager.baseUrl, so hash xyz gives <baseUrl>/group/xyz.
        return ChatManager.getInstance().baseUrl + "/group/" + inviteHash;
    }

    @Override
    public void onItemClick(int position)
    {
        // Tapping the link row copies it, the same as the copy row. Reset asks for confirmation
        // before requesting a new link, and other positions do nothing.
        if(position != InviteLinkAdapter.ITEM_COPY && position != InviteLinkAdapter.ITEM_LINK)
        {
            if(position == InviteLinkAdapter.ITEM_SHARE)
            {
                getView().shareLink(getInviteLink());
            }else if(position == InviteLinkAdapter.ITEM_RESET)
            {
                getView().showConfirm(true, R.string.reset_link, R.string.reset_link_alert_desc, R.string.reset, R.string.cancel,
                                      ()-> resetLink());
            }
        }else
        {
            ClipboardManager clipboardManager = SystemServices.getClipboardManager();
            ClipData clip = ClipData.newPlainText("invite_link", getInviteLink());
            clipboardManager.setPrimaryClip(clip);
            getView().showErrorCode(R.string.copied_to_clipboard);
        }
    }
}
