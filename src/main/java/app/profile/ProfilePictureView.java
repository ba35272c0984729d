/*
 * Declares what the profile presenter asks of its screen: loading state, name, phone and username
 * text, user details, picture viewing and cropping, language and name dialogs, and opening the
 * various settings screens.
 */
package app.profile;

import android.content.DialogInterface;

import com.cyvevo.ondjoss.components.TextInputDialog;

import app.chat.message.User;

import java.util.function.Consumer;

import app.base.BaseView;

interface ProfilePictureView extends BaseView {

	void setLoading(boolean enabled);

	void openChangeNumber();

	void setNameText(String name);

	void setPhoneText(String text);

	void showPictureViewer(String url, String caption);

	void openDeleteAccount();

	void showLogoutDialog();

	void openPhotoCrop(int titleRes, boolean hasDelete);

	void showUserInfo(User profile);

	void showLanguageDialog(String[] languages, String[] languageCodes, String selected, DialogInterface.OnClickListener listener);

	void openSecurity(boolean enabled);

	void openBrivoviaSettings();

	void openSounds();

	void openPaymentMethods();

	void openAbout();

	void openStorage();

	void openPrivacy();

	void openUsername();

	void recreateActivity();

	/**
	 * saveListener receives the dialog itself, so the presenter can read its input and dismiss it.
	 */
	void showEditNameDialog(String currentName, Consumer<TextInputDialog> saveListener);

	void setUsernameText(String status);

	void showUserDetails(User currentUser);

	void openChatSettings();
}
