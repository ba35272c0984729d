/*
 * Callbacks the permissions presenter drives: showing chat info and items, updating capabilities,
 * toggling the done action and returning the result.
 */
package chat.permissions;

import app.base.BaseView;
import app.contacts.Contact;

import java.util.List;

interface PermissionsView extends BaseView {


    void showPermissions(List<PermissionsAdapter.PermissionItem> permissions);

    void showChatInfo(Contact contact);

    void finishWithResult(long recipientId, int capabilities);

    void onCapabilitiesChanged(int capabilities);

    void setDoneVisible(boolean visible);
}
