/*
 * Lists the calls UserListPresenter makes on its view: list setup, showing contacts or a message,
 * toggling a contact's selection and reporting the result.
 */
package userpicker;

import app.base.BaseView;
import app.contacts.Contact;
import app.serial2.ContactListItem;

import java.util.List;

interface UserListView extends BaseView {

  void setupRecyclerView(boolean allowMultiple, boolean showTopOptions, boolean showCallsOptions);

  boolean toggleSelection(Contact contact, int position);

  void showContacts(List<ContactListItem> contactListItems);

  void showError(int stringResId, String args);

  void onSelectionChanged(Contact contact, boolean changed);
}
