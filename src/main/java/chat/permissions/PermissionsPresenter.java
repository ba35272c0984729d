/*
 * Keeps the capability bitmask being edited for one recipient in one chat and turns user toggles
 * into bit changes. The constructor resolves the chat and the user from the in-memory ChatManager,
 * falling back to ChatStore and caching what it finds. loadPermissions builds the items from the
 * chat's permission mask and the current capabilities. onPermissionToggled keeps dependent bits
 * consistent and tells the view whether the result differs from the starting value, and onDone
 * hands it back.
 */
package chat.permissions;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.NullSafePair;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import app.chat.message.Chat;
import app.chat.message.User;
import app.contacts.Contact;
import app.session.ChatManager;
import db.cache.ChatStore;

import java.util.ArrayList;
import java.util.List;

class PermissionsPresenter<V extends PermissionsView> extends BasePresenter<V> {

    /**
     * initialCapabilities is the value the done action is compared against; capabilities is the
     * working copy.
     */
    private final int recipientId, initialCapabilities;
    private int capabilities;
    private boolean loaded;
    private Chat chat;
    private User recipient;


    PermissionsPresenter(V view, long chatId, int recipientId, int capabilities) {
        super(view);
        this.recipientId = recipientId;
        initialCapabilities = capabilities;
        loaded = false;

        chat = ChatManager.getInstance().getChat(chatId);


        // Only a chat found in ChatStore is put into ChatManager. If neither has it, chat stays
        // null and loadPermissions reports an error.
        if (chat == null && (chat = ChatStore.getInstance().fetchChat(chatId)) != null) {
            ChatManager.getInstance().putChat(chat, true);
        }


        recipient = ChatManager.getInstance().getUser(recipientId);

        if (recipient == null && (recipient = ChatStore.getInstance().fetchUser(recipientId)) != null) {
            ChatManager.getInstance().putUser(recipient, true);
        }
    }

    /**
     * A row is enabled when the chat's permission mask has the flag, and checked only when it is
     * also enabled and present in capabilities. Example: permission 5 and capabilities 3 make flag
     * 1 enabled and checked, flag 2 disabled, and flag 4 enabled but unchecked.
     */
    private PermissionsAdapter.PermissionItem buildItem(int titleRes, int flag, int permission) {

        PermissionsAdapter.PermissionItem item = new PermissionsAdapter.PermissionItem();
        item.flags = flag;
        item.enabled = (permission & flag) != 0;
        item.checked = (flag & capabilities) != 0 && item.enabled;
        item.titleRes = titleRes;
        return item;
    }

    public void onDone() {
        getView().finishWithResult(recipientId, capabilities);
    }

    public void onPermissionToggled(NullSafePair<Boolean, PermissionsAdapter.PermissionItem> result) {

        boolean checked = result.getFirst();
        PermissionsAdapter.PermissionItem item = result.getSecond();
        int flag = item.flags;


        // Marks edits that changed bits other than the toggled one, so the adapter must redraw;
        // the toggled row already shows its own state.
        boolean changed = false;
        if (checked) {
            // files, location and contact sharing require the send-messages flag (1)
            if (flag == 2 || flag == 4 || flag == 8) {
                if ((capabilities & 1) == 0) {
                    capabilities |= 1;
                    changed = true;
                }
            }

            // Example: from 0, checking flag 4 gives 5 and reports the forced send-messages bit to
            // the view.
            capabilities |= flag;

        } else {

            // revoking send-messages also revokes files, contact and location sharing
            if (flag == 1) {
                capabilities &= ~2;
                capabilities &= ~8;
                capabilities &= ~4;
                changed = true;
            }
            // Example: from 15, unchecking flag 1 clears 2, 8 and 4, then 1, leaving 0.
            capabilities &= ~flag;
        }

        ( (PermissionsView) getView()).setDoneVisible(initialCapabilities != capabilities);

        if (changed) {
            getView().onCapabilitiesChanged(capabilities);
        }
    }

    public void loadPermissions() {


        // Without a recipient or a chat, only an error is shown.
        if (recipientId == -1 || chat == null) {

            getView().refresh();
            getView().showErrorCode(R.string.error_when_process);
            return;
        }

        Contact chatInfo = new Contact();
        chatInfo.user = recipient;
        ( (PermissionsView) getView()).showChatInfo(chatInfo);

        // Chat info and the list are re-sent on every call; capabilities are set only once so
        // later calls don't reset edits.

        List<PermissionsAdapter.PermissionItem> permissions = new ArrayList<>();
        int permission = chat.permissions;
        if (!loaded) capabilities = initialCapabilities;
        loaded = true;
        // Six rows in this fixed order; list index i becomes adapter position i + 2.
        permissions.add(buildItem(R.string.send_messages, 1, permission));
        permissions.add(buildItem(R.string.send_files, 2, permission));
        permissions.add(buildItem(R.string.send_location, 4, permission));
        permissions.add(buildItem(R.string.send_contact, 8, permission));
        permissions.add(buildItem(R.string.edit_group_icon_and_topic, 16, permission));
        permissions.add(buildItem(R.string.start_stop_manage_brivovia, 64, permission));

        ( (PermissionsView) getView()).showPermissions(permissions);
    }
}
