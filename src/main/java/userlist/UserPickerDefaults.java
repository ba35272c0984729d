package userlist;

import app.contacts.Contact;
import userpicker.UserListFragment;

/**
 * What a user picker does by default when its host has nothing to add: header taps and selection
 * changes change nothing, and no contact counts as already added.
 */
public final class UserPickerDefaults {

    private UserPickerDefaults() {
    }

    public static void dispatchHeaderClick(UserListFragment.UserPickerListener listener, int section) {
    }

    public static boolean dispatchIsAdded(UserListFragment.UserPickerListener listener, int position) {
        return false;
    }

    public static void dispatchSelectionChange(UserListFragment.UserPickerListener listener, Contact contact, boolean selected) {
    }
}
