/*
 * Static helpers that start the external steps of picking a photo: the image cropper, a camera
 * capture into a temporary JPEG, and an in-app media picker limited to pictures. Each step uses a
 * fixed request code that PickerPresenter later matches: 205 for the camera, 204 for the gallery,
 * and 203 for crop results. Launch failures caused by a missing app are reported through the
 * Runnable the caller supplies.
 */
package photopicker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

import app.base.DataCallback;
import app.base.Navigator;

import app.crop.CropOutput;
import app.crop.ImageCropper;

import app.util.AppLog;
import app.util.FileUris;
import app.util.MediaFiles;

import app.dorbenix.MediaPickerFragment;

class PickerIntents {

    static void launchCropper(PhotoPickerFragment origin, Uri source, Uri cropped, int title, int ratioX, int ratioY, int requestedSize) {
        // Returns without cropping when the fragment is no longer attached, because getString and
        // the host activity would not be available.
        if (origin.getContext() == null) {
            return;
        }
        ImageCropper.forSource(source)
                .aspectRatio(ratioX, ratioY)
                .outputUri(cropped)
                .title(origin.getString(title))
                .requestedSize(ratioX * requestedSize, ratioY * requestedSize)
                .start(origin.getHostActivity(), origin);
    }

    static Uri getCropResultUri(Bundle data) {
        // Returns null when the bundle holds no crop result, so callers get null rather than an
        // exception.
        final CropOutput.Result bundleBridge = ImageCropper.getResult(data);
        return bundleBridge == null ? null : bundleBridge.getUri();
    }

    static File launchCamera(PhotoPickerFragment origin, Runnable onNoApp) {
        try {
            // The file is created before the intent is fired. If no camera app exists, the method
            // reports it and returns null.
            File tempFile = MediaFiles.createTempMediaFile("capture", ".jpg");
            final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Lets the camera app write into the URI passed as EXTRA_OUTPUT.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUris.getFileUri(tempFile));
            // 205: camera capture request
            origin.startActivityForResult(intent, 205);
            return tempFile;
        } catch (IOException e) {
            // If the temp file cannot be created, the stack trace is printed and null is returned;
            // onNoApp is not called.
            e.printStackTrace();
        } catch (ActivityNotFoundException notFoundException) {
            onNoApp.run();
        }
        return null;
    }

    static void launchGallery(Activity activity, Runnable onNoApp, String title, DataCallback callback) {
        final Bundle bundle = new Bundle();
        bundle.putString(Intent.EXTRA_TITLE, title);
        // The media picker is limited to still pictures, with editing turned off.
        bundle.putBoolean("extra_only_picture", true);
        bundle.putBoolean("extra_allow_edit", false);
        try {
            // 204: gallery pick request
            Navigator.startForResult(activity, MediaPickerFragment.class, bundle, 204, callback);
        } catch (ActivityNotFoundException e) {
            AppLog.logException(e);
            onNoApp.run();
        }
    }

}
