/*
 * Loads contact items from AppDataStore, filters them by search text and turns row clicks into
 * selection updates. It drives the view only through UserListView calls. The view calls setupList
 * once it exists, which leads back to loadInitial. loadContacts keeps the store's list in
 * contacts, filterContacts searches that list, and a CONTACTS_UPDATED notification reloads it.
 */
package userpicker;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import app.chat.message.User;
import app.contacts.AppDataStore;
import app.contacts.Contact;
import app.serial2.ContactListItem;
import app.session.ChatManager;
import app.util.DateFormatter;
import app.util.Utils;

import java.util.List;
import java.util.stream.Collectors;

class UserListPresenter<V extends UserListView> extends BasePresenter<V> {
  private final boolean allowMultiple;
  private final boolean showTopOptions;
  private final boolean showCallsOptions;
  /**
   * Null until loadContacts runs; while null or empty, filterContacts shows the empty_app_user
   * message.
   */
  private List<ContactListItem> contacts;

  UserListPresenter(V view, boolean allowMultiple, boolean showTopOptions,
                    boolean showCallsOptions) {
    super(view);
    this.allowMultiple = allowMultiple;
    this.showTopOptions = showTopOptions;
    this.showCallsOptions = showCallsOptions;
  }

  private void loadContacts() {
    // The store's list is shown unfiltered, so a reload also drops any active search filter.
    contacts = AppDataStore.getInstance().contactItems;
    if (contacts.size() == 0) {
      getView().showError(R.string.empty_phonebook, null);
    } else {
      getView().showContacts(contacts);
    }
  }

  /**
   * Users unknown to ChatManager or without an E.164 phone never match. The lowercased name and
   * the raw phone are tested for the lowercased query as a substring, e.g. "ann" matches "Anna
   * Lee" and "555" matches "+15551234". Only when both fail are the DateFormatter.convert forms of
   * name and query compared.
   */
  private static boolean matchesContact(final String lcQuery, final String tlQuery, final ContactListItem li) {
    User user = ChatManager.getInstance().getUser(li.userId);
    if (user == null) {
      return false;
    }
    if (user.displayName == null) {
      // Fills a missing display name on the shared user object from the item, so later searches
      // reuse it.
      user.displayName = li.buildFullName();
    }
    String displayName = user.displayName.toLowerCase();
    String phone = user.e164Phone;
    if (phone == null) {
      return false;
    }
    boolean contains = displayName.contains(lcQuery);
    contains |= phone.contains(lcQuery);
    if (!contains) {
      String tl = DateFormatter.getInstance().convert(displayName);
      contains = (tl != null && tlQuery != null && tl.contains(tlQuery));
    }
    return contains;
  }

  /**
   * Without multiple selection nothing is toggled and changed stays false, yet the selection is
   * still reported to the view.
   */
  public void onContactClicked(Contact contact, int position) {
    boolean changed = false;
    if (allowMultiple) {
      changed = getView().toggleSelection(contact, position);
    }
    getView().onSelectionChanged(contact, changed);
  }

  public void onContactRemoved(Contact contact) {
    // A position of -1 makes the adapter refresh all rows instead of one when no top options are
    // shown.
    final boolean changed = getView().toggleSelection(contact, -1);
    getView().onSelectionChanged(contact, changed);
  }

  public void filterContacts(String query) {
    List<ContactListItem> contacts = this.contacts;
    if (contacts == null || contacts.size() == 0) {
      getView().showError(R.string.empty_app_user, null);
      return;
    }
    // A blank query shows the full list again.
    boolean isBlank = Utils.isBlank(query);
    if (isBlank) {
      getView().showContacts(this.contacts);
    } else {
      String lcq = query.toLowerCase();
      // The query's converted form is computed once here rather than once per item.
      String tlq = DateFormatter.getInstance().convert(lcq);
      List<ContactListItem> flags = this.contacts.stream()
              .filter((li) -> matchesContact(lcq, tlq, li))
              .collect(Collectors.toList());
      if (flags.isEmpty()) {
        getView().showError(R.string.no_result_for, query);
      } else {
        getView().showContacts(flags);
      }
    }
  }

  public void setupList() {
    getView().setupRecyclerView(allowMultiple, showTopOptions, showCallsOptions);
  }

  public void loadInitial() {
    // A non-empty store loads at once; otherwise a loading message shows while the store is
    // syncing and the empty-phonebook message when it is not.
    if (AppDataStore.getInstance().contactItems.size() != 0) {
      loadContacts();
    } else {
      boolean syncing = AppDataStore.getInstance().isLoading();
      if (syncing) {
        getView().showError(R.string.loading, null);
      } else {
        getView().showError(R.string.empty_phonebook, null);
      }
    }
  }

  public void onNotification(int type, Object... args) {
    // Any other event type is ignored.
    if (type == EventBus.CONTACTS_UPDATED) {
      loadContacts();
    }
  }
}
