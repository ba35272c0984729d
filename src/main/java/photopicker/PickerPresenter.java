/*
 * Coordinates the picker screen's flows without touching views directly: clicks are turned into
 * permission requests, and the camera, gallery and crop results are routed through the PickerView.
 * The capture file returned by the camera launch and the target file for cropping are kept across
 * these callbacks, so one flow builds on the results of earlier steps. Request codes 205, 204 and
 * 203 tell the camera, gallery and crop results apart.
 */
package photopicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import java.io.File;

import app.crop.ImageCropper;

import app.util.AppLog;
import app.util.MediaFiles;

class PickerPresenter<V extends PickerView> extends BasePresenter<V> {

    /**
     * Set only once camera permission is granted. It is null if the camera could not be started.
     */
    private File captureFile;
    /**
     * Always the same file, "cropped" in the media cache directory, so each crop overwrites the
     * previous output.
     */
    private File croppedFile;

    PickerPresenter(V view) {
        super(view);
    }

    private void launchCameraAfterPermission() {
        // The view is asked to start the camera only after the permission callback fires, so
        // captureFile stays unset until then.
        captureFile = getView().startCamera();
    }

    private void openGalleryAfterPermission() {
        getView().openGallery();
    }

    public void onCameraClick() {
        AppLog.logMessage("did click camera option");
        getView().requestCameraPermission(this::launchCameraAfterPermission);
    }

    public void onDeleteClick() {
        AppLog.logMessage("did click delete option");
        getView().onDeleteRequested();
    }

    public void onGalleryClick() {
        AppLog.logMessage("did click gallery option");
        getView().requestGalleryPermission(this::openGalleryAfterPermission);
    }

    public void handleCaptureResult(boolean cropEnabled, int requestCode, int resultCode, Intent data) {
        AppLog.logMessage("Activity result " + cropEnabled + ";;; " + requestCode + ";;;" + resultCode);
        // 205: camera capture request
        if (requestCode == 205) {
            // A cancelled capture, or a camera that never started, leaves the picker open with
            // nothing reported.
            if (captureFile == null || resultCode != Activity.RESULT_OK) {
                return;
            }
            if (cropEnabled) {
                final Uri captureUri = Uri.fromFile(captureFile);
                croppedFile = new File(MediaFiles.getCacheDirectory(), "cropped");
                final Uri cropUri = Uri.fromFile(croppedFile);
                getView().startCrop(captureUri, cropUri);
            } else {
                // croppedFile is passed on as it stands. It is null unless a crop was set up
                // earlier.
                getView().onFilesPicked(captureFile, croppedFile);
            }
        }
    }

    public void showNoAppError() {
        getView().showErrorCode(R.string.no_app_found_for_that);
    }

    public void handleCropResult(int requestCode, boolean success, Bundle data, boolean cropEnabled) {
        if (success) {
            // 204: gallery pick request, 203: crop request
            if (requestCode == 204) {
                // The gallery screen returns the picked image's URI under the "uri" key.
                final Uri galleryUri = data.getParcelable("uri");
                if (cropEnabled) {
                    croppedFile = new File(MediaFiles.getCacheDirectory(), "cropped");
                    final Uri cropUri = Uri.fromFile(croppedFile);
                    getView().startCrop(galleryUri, cropUri);
                } else {
                    getView().onUriPicked(galleryUri);
                }
            } else if (requestCode == 203) {
                AppLog.logMessage("Result uri : " + PickerIntents.getCropResultUri(data));
                // Both files are reported. In the gallery flow captureFile is null unless a camera
                // capture happened earlier.
                getView().onFilesPicked(captureFile, croppedFile);
            }
        } else {
            if (data != null) {
                // A missing key gives Integer.MIN_VALUE, which matches no code, so failures
                // without an error code are silently ignored.
                final int errCode = data.getInt("err_code", Integer.MIN_VALUE);
                if (errCode == 204) {
                    final Exception cause = ImageCropper.getResult(data).getError();
                    getView().onError(cause);
                }
            }
        }
    }
}
