/*
 * Validates and saves the username shown by UsernameView, and keeps the share link in step with
 * the field. Each typed change cancels any scheduled or running availability check and validates
 * the text locally. If the text passes and differs from the current name, a server check is
 * scheduled 300 ms later, and answers for a name that is no longer pending are dropped. On submit,
 * the same rules run with dialog errors, then an RPC saves the name. Its result goes through
 * Utils.post before the view, caches and event bus are updated.
 */
package app.username;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import db.cache.ChatStore;
import app.chat.message.User;
import rpc.RpcError;
import app.session.ChatManager;
import sessionmanager.NetworkManager;
import app.util.AppLog;
import app.util.Utils;
import app.wire.Caption;
import app.wire.Note;
import wire2.EmptyMessageB;
import wire2.Envelope;

import java.util.ArrayList;

public class UsernamePresenter extends BasePresenter<UsernameView> {
	/**
	 * True while loadCurrentUser fills the field, so that onInputChanged skips validating the
	 * stored name.
	 */
	private boolean settingText = false;
	private String pendingUsername;
	/**
	 * The delayed check. It stays non-null until its answer arrives or a newer edit cancels it.
	 */
	private Runnable pendingCheck;
	/**
	 * Id of the availability request in flight, or 0 when none is running.
	 */
	private int requestId;
	private boolean usernameTaken;

	public UsernamePresenter(UsernameView view) {
		super(view);
	}

	// force: validation on submit; errors are shown as dialogs and no availability check is scheduled
	private boolean validateUsername(String value, boolean force) {
		if (value == null) {
			return false;
		}
		// One leading @ is ignored, so "@abc" is checked as "abc".
		if (value.startsWith("@")) {
			value = value.substring(1);
		}
		if (force && value.length() == 0) {
			return true;
		}
		// A new edit cancels the previous scheduled check and its request. Typing "abc" then
		// "abcd" within 300 ms therefore sends only the check for "abcd".
		if (pendingCheck != null) {
			Utils.cancelPosted(pendingCheck);
			pendingCheck = null;
			pendingUsername = null;
			if (requestId != 0) {
				cancelRequest(requestId);
			}
			getView().hideProgress();
		}
		usernameTaken = false;
		// Characters are checked before length, so "a_" reports an invalid name rather than too
		// short. The first-digit rule comes first within the loop, so "1a" reports the letter
		// rule.
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (i == 0 && (c >= '0' && c <= '9')) {
				if (force) {
					getView().showConfirm(true, 0, R.string.username_must_start_with_a_letter, R.string.understood, 0, null);
				} else {
					getView().showError(R.string.username_must_start_with_a_letter);
				}
				return false;
			}
			boolean valid = (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
			if (!valid) {
				if (force) {
					getView().showConfirm(true, 0, R.string.invalid_username, R.string.understood, 0, null);
				} else {
					getView().showError(R.string.invalid_username);
				}
				return false;
			}
		}
		// After the @ is removed, accepted lengths run from 3 to 50.
		if (value.length() < 3) {
			if (force) {
				getView().showConfirm(true, 0, R.string.too_short, R.string.understood, 0, null);
			} else {
				getView().showError(R.string.too_short);
			}
			return false;
		}
		if (value.length() > 50) {
			if (force) {
				getView().showConfirm(true, 0, R.string.too_long, R.string.understood, 0, null);
			} else {
				getView().showError(R.string.too_long);
			}
			return false;
		}
		if (!force) {

			User currentUser = getDataManager().getCurrentUser();
			String uname = currentUser.username == null ? "" : currentUser.username;
			// Keeping the current name needs no server check and shows no progress.
			if (value.equals(uname)) {
				return true;
			}

			getView().showProgress();


			pendingUsername = value;
			String newValue = value;
			pendingCheck = () -> sendAvailabilityCheck(newValue);
			Utils.postWithDelay(pendingCheck, 300L);
		}
		return true;
	}

	private void onCheckResult(String requestedUsername, RpcError error, Envelope msg) {
		getView().hideProgress();
		requestId = 0;
		// Only the answer for the latest pending name counts. For an older name, the bar is still
		// hidden and requestId cleared, but no error changes.
		if (pendingUsername != null && pendingUsername.equals(requestedUsername)) {
			// The check has answered: nothing is left to cancel or to hide.
			pendingCheck = null;
			// Any RPC error, or a reply other than EmptyMessageB, is shown as a taken name.
			if (error != null || !(msg instanceof EmptyMessageB)) {
				getView().showError(R.string.username_already_taken);
				usernameTaken = false;
			} else {
				getView().showError(0);
				usernameTaken = true;
			}
		}
	}

	private void postCheckResult(String requestedUsername, Envelope msg, RpcError error) {
		Utils.post(() -> onCheckResult(requestedUsername, error, msg));
	}

	private void sendAvailabilityCheck(String username) {
		Caption check = new Caption();
		check.text = username;
		requestId = NetworkManager.getInstance().sendRequest(check, (msg, error) -> postCheckResult(username, msg, error));
	}

	private void onUsernameSaved(User user) {
		try {
			getView().dismissProgressDialog();
		} catch (Throwable exc) {
			AppLog.logException(exc);
		}
		ArrayList<User> users = new ArrayList<>();
		users.add(user);
		ChatManager.getInstance().putUsers(users, false);
		ChatStore.getInstance().storeUsers(users, null, false, true);
		getDataManager().setCurrentUser(user);
		EventBus.getInstance().post(EventBus.USERNAME_CHANGED);
		getView().refresh();
	}

	private void onUsernameError(RpcError error) {
		try {
			getView().dismissProgressDialog();
		} catch (Throwable exc) {
			AppLog.logException(exc);
		}
		// The server's error text chooses the message: the two known codes become inline field
		// errors, and anything else gets the generic error.
		if ("ALREADY_TAKEN".equals(error.errorMessage)) {
			getView().showError(R.string.username_already_taken);
		} else if ("INVALID".equals(error.errorMessage)) {
			getView().showError(R.string.invalid_username);
		} else {
			getView().showErrorCode(R.string.error_occur);
		}
	}

	private void onSaveResult(User user, RpcError error) {
		if (error == null) {
			Utils.post(() -> onUsernameSaved(user));
		} else {
			Utils.post(() -> onUsernameError(error));
		}
	}

	private static void cancelRequest(int requestId) {
		NetworkManager.getInstance().postCancelRequest(requestId, true);
	}

	public void onUsernameTextChanged(String newText) {
		if (newText.startsWith("@")) {
			newText = newText.substring(1);
		}
		if (newText.length() > 0) {
			String url = ChatManager.getInstance().baseUrl + "/u/" + newText;
			getView().setLinkText(url);
		} else {
			getView().setLinkText(null);
		}
	}


	public void saveUsername(String text) {
		// Stripped here as well as in validateUsername, so the name compared with the current one
		// and sent carries no leading @.
		if (text.startsWith("@")) {
			text = text.substring(1);
		}
		if (!validateUsername(text, true)) {
			return;
		}
		User user = getDataManager().getCurrentUser();
		if (getView().isHostFinishing()) {
			return;
		}
		String uname = user.username == null ? "" : user.username;
		// Submitting the unchanged name only refreshes the view, without any request.
		if (uname.equals(text)) {
			getView().refresh();
			return;
		}
		Note note = new Note();
		note.text = text;
		int req = getDataManager().performRPCRequest(note, (user1, error) -> onSaveResult(user1, error));
		// The request is bound to this presenter, and the dialog's cancel path passes req to
		// cancelRequest.
		bindRequest(req);
		getView().showProgressDialog(() -> cancelRequest(req));
	}

	public void onInputChanged(String newText) {
		if (settingText) {
			return;
		}
		validateUsername(newText, false);
	}

	public void loadCurrentUser() {
		User currentUser = getDataManager().getCurrentUser();
		if (currentUser == null) {
			getView().refresh();
			return;
		}
		settingText = true;
		getView().setUsername(currentUser.username);
		settingText = false;
	}
}
