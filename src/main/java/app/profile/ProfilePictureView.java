package app.profile;

import android.content.DialogInterface;

import com.cyvevo.ondjoss.components.TextInputDialog;

import app.chat.message.User;

import java.util.function.Consumer;

import app.base.BaseView;

/**
 * Screen driven by ProfilePicturePresenter. All calls come from the presenter.
 */
interface ProfilePictureView extends BaseView {

	void setLoading(boolean enabled);

	void showCameraPicker();

	void setNameText(String name);

	void setSecondaryText(String text);

	void showPictureViewer(String url, String caption);

	void showFullscreenPicture();

	void showDeleteDialog();

	void setItemEnabled(int item, boolean enabled);

	void showUserInfo(User profile);

	/**
	 * languages and languageCodes are parallel. The listener's index selects from both.
	 */
	void showLanguageDialog(String[] languages, String[] languageCodes, String selected, DialogInterface.OnClickListener listener);

	void showAccessCodeLock(boolean enabled);

	void showPrivacyScreen();

	void showChangePasswordScreen();

	void showLegalScreen();

	void showHelpScreen();

	void showSupportScreen();

	void showTermsScreen();

	void showAboutScreen();

	void recreateActivity();

	/**
	 * saveListener receives the dialog itself. The presenter dismisses it on success and leaves it
	 * open on invalid input.
	 */
	void showEditNameDialog(String currentName, Consumer<TextInputDialog> saveListener);

	void setStatusText(String status);

	void showUserDetails(User currentUser);

	void showSignOutPrompt();
}
