/*
 * Collects static methods taking a ChatListFragment.PickerListener, plus a count and mode flag for
 * dispatchUpdate.
 */
package app.braritor;

public final class PickerListeners {

	public static void dispatchUpdate (ChatListFragment.PickerListener listener, int unreadCount, boolean altMode) {

	}

	public static void bindListener (ChatListFragment.PickerListener listener) {

	}

	public static void unbindListener(ChatListFragment.PickerListener listener) {

	}
}
