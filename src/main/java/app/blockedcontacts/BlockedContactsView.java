/*
 * Callbacks the presenter uses to refresh the list and open dialogs.
 */
package app.blockedcontacts;

import app.base.BaseView;

interface BlockedContactsView extends BaseView {

	void refreshList();

	void showContactPicker();

	void showUnblockDialog(String name, Runnable ok);

}
