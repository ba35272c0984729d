/*
 * Drives a profile screen: it changes the profile picture, edits the display name, switches the
 * app language and routes settings taps to the view. A new picture arrives through
 * handleCaptureResult and goes to processCapture. When the detector works, the picture is checked
 * for faces on a background queue, and setPhotoFile then uploads it. The upload result comes back
 * through onEvent, matched against photoFile by absolute path, and applyUserUpdate stores it.
 * onCreate registers three EventBus events that onDestroy removes, and paused (set by onPause,
 * cleared by onResume) holds back messages while in the background.
 */
package app.profile;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;

import app.settings.AppPreferences;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.components.TextInputDialog;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import app.chat.message.User;

import app.download.DownloadManager2;

import java.io.File;

import com.google.android.gms.vision.Frame;

import app.session.ChatManager;

import com.google.android.gms.vision.face.FaceDetector;

import sessionmanager.NetworkManager;

import wire2.Envelope;

import rpc.RpcError;

import app.util.Utils;

import app.wire.Label;

import transfer.UploadResult;

public class ProfilePicturePresenter extends BasePresenter<ProfilePictureView>
		implements EventBus.NotificationListener {

	/**
	 * Parallel arrays: the index the language dialog reports picks the code from languageCodes, so
	 * both must keep the same length and order; index 1 shows Français and sends fr.
	 */
	public static final String[] languageNames = {"English", "Fran\u00e7ais", "Deutsch", "Pidgin"};
	public static final String[] languageCodes = {"en", "fr", "de", "pdg"};
	/**
	 * Only its presence matters here: showPictureOptions offers deleting when it is non-null.
	 */
	private Bitmap avatarBitmap;
	private boolean paused;
	private final FaceDetector faceDetector;
	/**
	 * The picture being uploaded or last uploaded; its absolute path identifies the matching
	 * upload events, and onDestroy deletes it and cancels its upload.
	 */
	private File photoFile;

	ProfilePicturePresenter(ProfilePictureView view) {
		super(view);

		faceDetector = new FaceDetector.Builder(AppShell.context).setTrackingEnabled(false).setLandmarkType(0).build();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Each listener added here is removed again in onDestroy, so the two lists must stay
		// paired.
		EventBus.getInstance().addListener(this, EventBus.uploadCompleted);
		EventBus.getInstance().addListener(this, EventBus.uploadFailed);
		EventBus.getInstance().addListener(this, EventBus.userUpdated);
	}

	void confirmRemovePicture() {
		getView().showConfirm(true, R.string.remove_profile_picture, R.string.do_you_want_to_remove_your_profile_picture, R.string.remove, R.string.cancel, () -> {
			removePhoto();
		});
	}

	private void setPhotoFile(File f) {
		// Stored before the connection check, so onDestroy still deletes the file even when no
		// upload starts.
		photoFile = f;

		// Nothing is sent unless the network manager is in state 3
		if (NetworkManager.getInstance().getConnectionState() != 3) {
			getView().showErrorCode(R.string.error_occur);
			getView().setLoading(false);
			return;
		}

		// A null file clears the profile picture
		if (f == null) {
			// Goes straight to applyUserUpdate, which sends an empty url and image id 0.
			applyUserUpdate(null);
		} else {
			// The result arrives later as uploadCompleted or uploadFailed carrying this same path.
			DownloadManager2.getInstance().upload(f.getAbsolutePath());
		}
	}

	private void removePhoto() {
		getView().setLoading(true);

		if (photoFile != null) {
			// Cleared before setPhotoFile(null) so later upload events no longer match the old
			// file and onDestroy does not touch it again.
			photoFile.delete();
			photoFile = null;
		}

		setPhotoFile(null);
	}

	void setAvatarBitmap(Bitmap bmp) {
		avatarBitmap = bmp;
	}

	public void onEditNameClicked() {
		handleAction(SettingsAdapter.namePosition);
	}

	public void onChangePictureClicked() {
		handleAction(SettingsAdapter.phonePosition);
	}

	public void onPictureOptionsClicked() {
		showPictureOptions();
	}

	void showPicture() {
		User user = getDataManager().getCurrentUser();

		if (Utils.isBlank(user.getPictureUrl())) {
			getView().showErrorCode(R.string.no_profile_picture);
		} else {
			getView().showPictureViewer(user.getPictureUrl(), user.getPseudo());
		}
	}

	public void onFullscreenClicked() {
		getView().openDeleteAccount();
	}

	public void onDeleteClicked() {
		getView().showLogoutDialog();
	}

	void showPictureOptions() {
		getView().openPhotoCrop(R.string.profile_picture, avatarBitmap != null);
	}

	@Override
	public void onResume() {
		super.onResume();

		paused = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (photoFile != null) {
			photoFile.delete();
			DownloadManager2.getInstance().cancel(photoFile.getAbsolutePath());
		}

		EventBus.getInstance().removeListener(this, EventBus.uploadCompleted);
		EventBus.getInstance().removeListener(this, EventBus.uploadFailed);
		EventBus.getInstance().removeListener(this, EventBus.userUpdated);

		faceDetector.release();
	}

	private void usePhoto(File f) {
		getView().setLoading(true);

		setPhotoFile(f);
	}

	private void handleFaceCount(int count, File f) {
		if (count > 0) {
			setPhotoFile(f);
		} else {
			// No face found: let the user decide whether to keep the picture
			getView().setLoading(false);
			// The callback, run through usePhoto, turns loading back on and uploads the file even
			// though no face was found.
			getView().showConfirm(false, R.string.no_face, R.string.no_face_desc, R.string._continue, R.string.no, () -> usePhoto(f));
		}
	}

	private void detectFaces(File f) {
		// Runs on Utils.globalQueue (see processCapture) since decoding and detection block; the
		// count is handed back through Utils.post before any view call.
		Frame frame = new Frame.Builder().setBitmap(BitmapFactory.decodeFile(f.getAbsolutePath())).build();
		final int n = faceDetector.detect(frame).size();

		Utils.post(() -> {
			handleFaceCount(n, f);
		});
	}

	private static void onRpcResponse(Envelope response, RpcError error) {}

	private void saveName(User user, TextInputDialog dialog) {
		Editable text = dialog.getInput().getText();
		// An empty field shows an error and leaves the dialog open.
		if (TextUtils.isEmpty(text)) {
			getView().showErrorCode(R.string.invalid_name);
			return;
		} else {
			String name = text.toString().trim();
			// Both sides are trimmed, so typing "  Ann " when the name is Ann closes the dialog
			// without a request.
			if (name.equals(user.getPseudo().trim())) {
				dialog.dismiss();
				return;
			} else if (name.length() > 0x20) {
				getView().showSnackbar(AppShell.getLocalizedString(R.string.too_long).concat(" MAX -> 32"));
				return;
			}

			// The name is applied locally before the server answers: the cached user gets it and
			// userUpdated refreshes the screen. other and old are captured so onNameRefused can
			// put the previous name back.
			User other = ChatManager.getInstance().getUser(AppPreferences.getInstance().getCurrentUser().id);
			String old = user.getPseudo();
			if (other != null) {
				other.pseudo = name;
				AppPreferences.getInstance().setCurrentUser(other);
			}

			EventBus.getInstance().post(EventBus.userUpdated);
			EventBus.getInstance().post(EventBus.refreshInterface, 0x100);
			ChatManager.getInstance().changeName(name, 0, () -> onNameRefused(other, old));
			dialog.dismiss();
		}
	}

	/** The server refused the name: the old one comes back, and the screen says so. */
	private void onNameRefused(User other, String old) {
		if (other != null) {
			other.pseudo = old;
			AppPreferences.getInstance().setCurrentUser(other);
		}
		EventBus.getInstance().post(EventBus.userUpdated);
		getView().showErrorCode(R.string.invalid_name);
	}

	private void onLanguageSelected(String savedLang, DialogInterface dialog, int which) {
		String code = languageCodes[which];
		// Picking the current language returns without sending a request or dismissing the dialog.
		if (code.equals(savedLang)) {
			return;
		}

		Label request = new Label();
		request.text = code;

		// The code is sent, stored locally and the activity recreated, all without waiting for the
		// response.
		getDataManager().performRPCRequest(request, (response, error) -> onRpcResponse(response, error));

		getDataManager().setCurrentSelectedLang(code);
		getView().recreateActivity();
		dialog.dismiss();
	}

	public void handleCaptureResult(int requestCode, boolean accepted, Bundle data) {
		// 0x332F: result of the picture capture screen
		if (requestCode == 0x332F && accepted) {
			// When accepted, callers must supply data, since it is read directly.
			if (data.getBoolean("delete_requested", false)) {
				confirmRemovePicture();
			} else {
				String path = data.getString("capture_file");
				String cropPath = data.getString("cropped_file");

				// processCapture acts on the cropped file; a missing cropped_file key reaches it
				// as null and shows an error.
				processCapture(path == null ? null : new File(path), cropPath == null ? null : new File(cropPath), null);
			}
		} else if (requestCode == 0x332F && data != null) {
			getView().showErrorCode(R.string.error_when_process);
		}
	}

	void processCapture(File source, File cropped, Bitmap result) {
		ProfilePictureView view = getView();

		if (cropped == null) {
			view.showErrorCode(R.string.error_when_process);
			return;
		}

		view.setLoading(true);

		// With a working detector, loading stays on until handleFaceCount decides; otherwise the
		// crop is uploaded with no face check.
		if (faceDetector.isOperational()) {
			Utils.globalQueue.postRunnable(() -> detectFaces(cropped));
		} else {
			setPhotoFile(cropped);
		}
	}

	@Override
	public void onEvent(int id, Object... args) {
		if (id == EventBus.uploadFailed) {
			String path = (String) args[0];
			// Only the upload for the current photoFile counts; events for other paths are
			// ignored.
			if (photoFile != null && path.equals(photoFile.getAbsolutePath())) {
				getView().setLoading(false);
				// Loading is cleared even when paused; only the error message is skipped.
				if (paused) {
					return;
				}

				getView().showErrorCode(R.string.error_occur);
			}
		} else if (id == EventBus.uploadCompleted) {
			String path = (String) args[0];
			if (photoFile != null && path.equals(photoFile.getAbsolutePath())) {
				applyUserUpdate((UploadResult) args[1]);
			}
		} else if (id == EventBus.userUpdated) {
			// Also posted by applyUserUpdate, saveName and onNameRefused, so the view is refreshed
			// from the stored current user each time.
			User user = getDataManager().getCurrentUser();

			getView().setNameText(user.pseudo);
			getView().setPhoneText(user.e164Phone);
			getView().setUsernameText(user.username);
			getView().showUserDetails(user);
		}
	}

	private void applyUserUpdate(UploadResult result) {
		// A null result clears the picture: an empty url and image id 0 are sent and stored.
		final String absoluteUrl = result == null ? "" : result.url;
		final int imageId = result == null ? 0 : result.imageId;

		ChatManager.getInstance().changePicture(absoluteUrl, imageId, 0L);
		getView().setLoading(false);

		// The cached user is updated only if ChatManager knows the current user's id;
		// changePicture was called either way.
		User user = ChatManager.getInstance().getUser(getDataManager().getCurrentUser().id);
		if (user != null) {
			user.pictureName = absoluteUrl;
			user.pictureDC = imageId;
			getDataManager().setCurrentUser(user);
		}

		if (!paused) {
			getView().showErrorCode(R.string.profile_picture_updated);
		}

		EventBus.getInstance().post(EventBus.userUpdated);
	}

	void updateCurrentUser() {
		User profile = getDataManager().getCurrentUser();

		getView().showUserInfo(profile);

		ChatManager.getInstance().loadUserInfo(profile, requestGuid, true);
	}

	void handleAction(int action) {
		if (action == SettingsAdapter.namePosition) {
			final User user = getDataManager().getCurrentUser();
			getView().showEditNameDialog(user.getPseudo(), (TextInputDialog dialog) -> {
				saveName(user, dialog);
			});
		} else if (action == SettingsAdapter.languagePosition) {
			final String language = getDataManager().getCurrentSelectedLang();
			getView().showLanguageDialog(languageNames, languageCodes, language, (dialog, which) -> {
				onLanguageSelected(language, dialog, which);
			});
		} else if (action == SettingsAdapter.securityPosition) {
			// With an access code on, the app is marked locked before the security screen opens,
			// and that screen is told whether the code is enabled.
			final boolean enabled = getDataManager().isAccessCodeEnabled();

			if (enabled) {
				getDataManager().setAppLocked(true);
			}

			getView().openSecurity(enabled);
		} else if (action == SettingsAdapter.paymentPosition) {
			getView().openPaymentMethods();
		} else if (action == SettingsAdapter.soundsPosition) {
			getView().openSounds();
		} else if (action == SettingsAdapter.brivoviaPosition) {
			getView().openBrivoviaSettings();
		} else if (action == SettingsAdapter.privacyPosition) {
			getView().openPrivacy();
		} else if (action == SettingsAdapter.dataUsagePosition) {
			getView().openStorage();
		} else if (action == SettingsAdapter.aboutPosition) {
			getView().openAbout();
		} else if (action == SettingsAdapter.phonePosition) {
			getView().openChangeNumber();
		} else if (action == SettingsAdapter.usernamePosition) {
			getView().openUsername();
		} else if (action == SettingsAdapter.mediasPosition) {
			// An action that matches no position does nothing.
			getView().openChatSettings();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Read by onEvent and applyUserUpdate to hold back messages while in the background.
		paused = true;
	}
}
