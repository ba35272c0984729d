package app.braritor;

/**
 * Static helpers that take a PickerListener; the class is final and keeps no state.
 */
public final class PickerListeners {

	public static void dispatchUpdate (BrariTorFragment.PickerListener listener, int unreadCount, boolean altMode) {

	}

	public static void bindListener (BrariTorFragment.PickerListener listener) {

	}

	public static void unbindListener(BrariTorFragment.PickerListener listener) {

	}
}
