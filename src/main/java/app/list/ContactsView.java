/*
 * Contract the presenter uses to drive the contacts screen: pane switches, list delivery, search
 * reset, padding updates and the permission request.
 */
package app.list;

import java.util.List;

import app.base.BaseView;
import app.serial2.ContactListItem;

interface ContactsView extends BaseView {

    void showList(List<ContactListItem> contacts);
    void showError(final int code, String extra);
    void clearSearchQuery();
    void showLoading();
    void showEmptyState();
    void showPermissionDenied();
    void showContent();
    void hideRefreshing();
    void refreshContacts();
    void setItemPadding(int padding);
    void requestContactsPermission(final Runnable granted);
}
