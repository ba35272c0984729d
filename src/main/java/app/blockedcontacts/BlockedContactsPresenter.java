/*
 * Connects the blocked-contacts view to ChatManager: it reads the blocked map and the loading
 * flag, starts loads, blocks and unblocks users, and tells the view to refresh when a
 * BLOCKED_USERS_UPDATED event arrives. The observer added in onCreate is removed in onDestroy.
 */
package app.blockedcontacts;

import android.os.Bundle;
import android.util.SparseIntArray;

import app.chat.message.User;
import app.session.ChatManager;

import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

class BlockedContactsPresenter<V extends BlockedContactsView> extends BasePresenter<V> implements EventBus.NotificationListener {

	public BlockedContactsPresenter(V view) {
		super(view);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		EventBus.getInstance().addObserver(this, EventBus.BLOCKED_USERS_UPDATED);
	}

	public void reloadBlockList() {
		ChatManager.getInstance().loadBlockedUsers(false);
	}

	public void handleResult(int requestCode, boolean ok, Bundle b) {
		// Only request code 1 with a positive result and a bundle is handled; a missing user id
		// extra reads as -1 and is ignored.
		if (requestCode == 1 && ok && b != null) {
			int uid = b.getInt("user_picker.extra_user_id", -1);
			if (uid == -1)
				return;

			ChatManager.getInstance().blockUser(uid);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getInstance().removeObserver(this, EventBus.BLOCKED_USERS_UPDATED);
	}

	@Override
	public void onEvent(int eventId, Object... data) {
		if (eventId == EventBus.BLOCKED_USERS_UPDATED) {
			getView().refreshList();
		}
	}

	public boolean hasBlockedUsers() {
		return ChatManager.getInstance().isLoadingBlockedUsers();
	}

	public SparseIntArray getBlockedUsers() {
		return ChatManager.getInstance().blockedUsers;
	}

	public boolean onAddContactRequested() {
		int count = getBlockedUsers().size();
		// While loading is in progress and the map is still empty, the add action is not consumed
		// and the picker stays closed.
		if (hasBlockedUsers() && count == 0)
			return false;

		openContactPicker();
		return true;
	}

	public boolean unblockAt(int position) {
		if (position >= getBlockedUsers().size())
			return false;

		confirmUnblock(position);
		return true;
	}

	public void confirmUnblock(int position) {
		if (position >= getBlockedUsers().size())
			return;
		int uid = getBlockedUsers().keyAt(position);
		User user = ChatManager.getInstance().getUser(uid);
		if (user == null)
			return;

		// The unblock runs only when the dialog item is chosen; the lambda captures the user id
		// rather than the position, so it stays tied to the same user.
		getView().showUnblockDialog(user.getDisplayName(), () -> unblockUser(uid));
	}

	private static void unblockUser(int uid) {
		ChatManager.getInstance().unblockUser(uid);
	}

	public void openContactPicker() {
		getView().showContactPicker();
	}

}
