/*
 * Static dispatch helpers that receive the UserPickerListener host; the void ones have empty
 * bodies and dispatchIsAdded returns false, so UserPickerFragment reports no contact as already
 * added.
 */
package userpicker;

import app.contacts.Contact;

public final class UserPickerListeners {
  public static void dispatchSelectionChange(UserListFragment.UserPickerListener host, final Contact contact, final boolean selected) {

  }

  public static void dispatchInfoClick(UserListFragment.UserPickerListener host, final Contact contact, final int id) {

  }

  public static void dispatchHeaderClick(UserListFragment.UserPickerListener host, int id) {

  }

  public static void dispatchAvatarClick(UserListFragment.UserPickerListener host, final Contact contact, final int id) {

  }

  public static boolean dispatchIsAdded(UserListFragment.UserPickerListener host, int id) {
    return false;
  }
}
