/*
 * Runs the profile step behind ProfileSetupView. submitName validates the name, loads the current
 * user and then either uploads directly or first counts faces in the cropped photo on a background
 * queue. With a photo, the upload goes through DownloadManager2, and onEvent, filtered by the
 * photo's path, sends the registration request once the upload succeeds or fails. On success,
 * onProfileSaved stores the returned user, renames the photo to its digest and navigates home. The
 * name, photoFile, photo and user fields carry state between these steps, so submitName must run
 * before any request is built.
 */
package app.onboarding;

import android.graphics.Bitmap;
import android.os.Bundle;

import app.settings.AppPreferences;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import db.cache.ChatStore;

import app.chat.message.User;

import app.contacts.AppDataStore;

import app.session.ChatManager;

import auth.requests.RegistrationRequest;

import app.download.DownloadManager2;

import transfer.UploadResult;

import java.io.File;
import java.util.ArrayList;

import com.google.android.gms.vision.Frame;

import com.google.android.gms.vision.face.FaceDetector;

import rpc.RpcError;

import sessionmanager.NetworkManager;

import app.util.AppLog;
import app.util.MediaFiles;
import app.util.Utils;

class ProfileSetupPresenter<V extends ProfileSetupView> extends BasePresenter<V> implements EventBus.NotificationListener {
    private String name;
    /**
     * The cropped file picked by the user; a non-null value means a photo will be uploaded, and
     * its absolute path is the key used to match upload events.
     */
    private File photoFile;
    /**
     * Set from the fragment once the cropped file has been decoded; used only for face detection.
     */
    private Bitmap photo;
    /**
     * Loaded in submitName and read when the request is built.
     */
    private User user;

    private final FaceDetector faceDetector = new FaceDetector.Builder(AppShell.context)
            .setTrackingEnabled(false)
            .setLandmarkType(0)
            .build();

    ProfileSetupPresenter(V view) {
        super(view);
        // Registered here and removed in onDestroy; both sets must stay in step.
        EventBus.getInstance().addObserver(this, EventBus.UPLOAD_COMPLETE);
        EventBus.getInstance().addObserver(this, EventBus.UPLOAD_FAILED);
        EventBus.getInstance().addObserver(this, EventBus.UPLOAD_PROGRESS);
    }

    private void uploadProfile() {
        // With a photo, the registration request waits for UPLOAD_COMPLETE or UPLOAD_FAILED in
        // onEvent; without one, it is sent at once with no digest and version 0.
        if (photoFile != null) {
            DownloadManager2.getInstance().upload(photoFile.getAbsolutePath());
        } else {
            uploadProfileRequest(null, 0);
        }
    }

    /**
     * The "continue anyway" action from the no-face dialog; resetState is needed again because
     * onFaceCountChecked hid the loading state before showing the dialog.
     */
    private void startUpload() {
        getView().resetState();
        uploadProfile();
    }

    private void onFaceCountChecked(int numFaces) {
        if (numFaces > 0) {
            uploadProfile();
        } else {
            getView().hideLoading();
            getView().showConfirm(
                    false,
                    R.string.no_face,
                    R.string.no_face_desc,
                    R.string._continue,
                    R.string.no,
                    this::startUpload
            );
        }
    }

    private void detectFaces() {
        Frame inputImage = new Frame.Builder().setBitmap(photo).build();

        // Runs on Utils.globalQueue; only the count is handed back through Utils.post.
        int numFaces = faceDetector.detect(inputImage).size();

        Utils.post(() -> onFaceCountChecked(numFaces));
    }

    private void onProfileSaved(RpcError error, User u, String fileDigest) {
        if (error == null) {
            AppPreferences.getInstance().setCurrentUser(u);
            getDataManager().setRegistrationComplete(true);
            NetworkManager.getInstance().setUserId(u.id);
            ChatManager.getInstance().clearCache();
            ChatStore.getInstance().setFirstLoad(true);
            ArrayList<User> users = new ArrayList<>();
            users.add(u);
            ChatStore.getInstance().saveUsers(users, null, true, true);
            ChatManager.getInstance().saveProfile(u, false);

            AppDataStore.getInstance().setContactsUpdated(true);
            ChatManager.getInstance().setProfileSynced(false);

            NetworkManager.getInstance().updateDcSettings();

            AppPreferences.getInstance().setLastUpdateVersion("4.3.1");

            // The uploaded file is moved into the avatar directory under its digest name; any
            // exception is logged and does not stop navigation.
            if (photoFile != null) {
                try {
                    File newDir = MediaFiles.getAvatarDir();
                    File ff = new File(newDir, fileDigest);
                    boolean responce = photoFile.renameTo(ff);
                    AppLog.logMessage("Pic renamed " + responce);
                } catch (Throwable error1) {
                    AppLog.logException(error1);
                }
            }

            getView().navigateToHome();
        } else {
            getView().showToast(error.errorMessage);
        }
    }


    /**
     * Defers onProfileSaved through Utils.post, as detectFaces does with its count.
     */
    private void onProfileResponse(String fileDigest, User u, RpcError error) {
        Utils.post(() -> onProfileSaved(error, u, fileDigest));
    }

    private void uploadProfileRequest(String fileDigest, int version) {
        RegistrationRequest request = new RegistrationRequest();
        request.phone = name;
        request.flags = user.phoneIndicator;
        request.firstName = user.countryIso;
        request.lastName = user.e164Phone;
        request.version = version;
        request.language = fileDigest;
        request.deviceModel = getDataManager().getSentCodeHash();
        getDataManager().performRPCRequest(request, (u, error) -> onProfileResponse(fileDigest, u, error), 2);
    }

    public void deletePhoto() {
        // The file is deleted and the field cleared only if a photo exists, but the avatar is
        // reset in every case.
        if (photoFile != null) {
            AppLog.logMessage("Delete profile photo : " + photoFile.delete());
            photoFile = null;
        }
        getView().resetAvatar();
    }

    public void onPhotoClicked() {
        // Deletion is offered only when a cropped photo is held.
        getView().showPhotoOptions(R.string.profile_picture, photoFile != null);
    }

    public void submitName(String name) {

        // Example: "  Ann  " is stored as "Ann". A name with 33 characters after trimming is
        // rejected with a snackbar.
        if (Utils.isBlank(name)) {
            getView().showNameError();
            return;
        }

        if (name.trim().length() > 32) {
            getView().showSnackbar(AppShell.getLocalizedString(R.string.too_long).concat(" MAX -> 32"));
            return;
        }

        this.name = name.trim();


        user = getDataManager().getCurrentUser();
        // Without a current user, the flag is cleared, the session is logged out and the process
        // exits.
        if (user == null) {
            //no user
            getDataManager().setNeedProfileInfo(false);
            getDataManager().performLogout(0);
            System.exit(1);
            return;
        }

        getView().resetState();
        // Faces are counted only when a bitmap has been decoded and the detector reports it is
        // operational; otherwise the upload starts directly.
        if (photo != null && faceDetector.isOperational()) {
            Utils.globalQueue.execute(this::detectFaces);
        } else {
            uploadProfile();
        }
    }

    public void onPhotoResult(int code, boolean success, Bundle data) {
        // 13103 is the request code of the avatar picker
        if (code == 13103 && success) {
            // A delete request takes precedence over any files in the same result.
            boolean deleteRequested = data.getBoolean("delete_requested", false);
            if (deleteRequested) {
                deletePhoto();
                return;
            }
            String capturedFile = data.getString("capture_file");
            String croppedFile = data.getString("cropped_file");

            onPhotoPicked(capturedFile == null ? null : new File(capturedFile), croppedFile != null ? new File(croppedFile) : null);
        } else if (code == 13103 && data != null) {
            getView().showErrorCode(R.string.error_when_process);
        }
    }

    public void setCroppedBitmap(Bitmap bitmap) {
        photo = bitmap;
    }

    public void onPhotoPicked(File file, File croppedFile) {
        getView().resetAvatar();
        // Only the cropped file is kept; the captured file is not used, and a null cropped file
        // clears the photo.
        photoFile = croppedFile;
        getView().showAvatarFile(photoFile);
    }

    public void loadCurrentName() {
        User u = getDataManager().getCurrentUser();
        if (u == null) {
            getDataManager().performLogout(0);
            return;
        }

        // Pre-fills the name only when the user already has a pseudo.
        if (u.pseudo != null) {
            getView().setName(u.pseudo);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any pending upload of the chosen photo before the observers are removed.
        if (photoFile != null) {
            DownloadManager2.getInstance().cancel(photoFile.getAbsolutePath());
        }
        EventBus.getInstance().removeObserver(this, EventBus.UPLOAD_COMPLETE);
        EventBus.getInstance().removeObserver(this, EventBus.UPLOAD_FAILED);
        EventBus.getInstance().removeObserver(this, EventBus.UPLOAD_PROGRESS);
        faceDetector.release();
    }

    @Override
    public void onEvent(int id, Object... args) {
        // Runs for every event before the path filter below, including events for other files.
        getView().hideLoading();

        if (id == EventBus.UPLOAD_PROGRESS) {
            String filePath = (String) args[0];
            if (photoFile == null || !Utils.equalsNullSafe(filePath, photoFile.getAbsolutePath()))
                return;
            float progress = (float) args[1];
            getView().setUploadProgress(progress);
        } else if (id == EventBus.UPLOAD_FAILED) {
            String fileName = (String) args[0];
            if (photoFile == null || !Utils.equalsNullSafe(photoFile.getAbsolutePath(), fileName))
                return;

            getView().hideLoading();
            getView().showSnackbar("Failed to upload profile. Try again in settings");
            // A failed upload still completes registration, without a photo.
            uploadProfileRequest(null, 0);
        } else if (id == EventBus.UPLOAD_COMPLETE) {
            String fileName = (String) args[0];
            if (photoFile == null || !Utils.equalsNullSafe(photoFile.getAbsolutePath(), fileName))
                return;

            getView().hideLoading();
            UploadResult result = (UploadResult) args[1];
            String fileKey = result.digest;
            // If the upload result carries no digest, the file's MD5 is computed instead.
            if (fileKey == null) {
                AppLog.logMessage("Fetching digest manually");
                fileKey = Utils.fileMd5(new File(fileName));
            }

            // A blank key shows an error, but the request below is still sent.
            if (Utils.isBlank(fileKey)) {
                getView().showErrorCode(R.string.error_when_process);
            }

            uploadProfileRequest(fileKey, result.version);
        }
    }
}
