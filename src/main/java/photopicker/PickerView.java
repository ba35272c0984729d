/*
 * Contract through which PickerPresenter drives the picker screen: it asks for permissions, the
 * camera, the gallery and cropping, then gets back files, a delete request or an error.
 */
package photopicker;

import android.net.Uri;

import java.io.File;

import app.base.BaseView;

interface PickerView extends BaseView {
    void onDeleteRequested();

    void onFilesPicked(File captureFile, File croppedFile);

    void onUriPicked(Uri galleryUri);

    void requestCameraPermission(Runnable successRunnable);

    void onError(Exception cause);

    void requestGalleryPermission(Runnable successRunnable);

    void startCrop(Uri captureUri, Uri cropUri);

    File startCamera();

    void openGallery();

}
