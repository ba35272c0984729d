/*
 * Provides static entry points for camera events and for launching picture capture. notifyStart
 * and notifyStop only write a log line, while notifyError and notifyPictureSaved do nothing with
 * their arguments. openWithMedia wraps each path, via String.valueOf, in a MediaItem stamped with
 * the current time. It passes the list to the fragment's media editor, so the fragment must be a
 * ConversationFragment or the cast throws.
 */
package com.cyvevo.ondjoss.components.camera;

import android.content.Intent;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import chat.ConversationFragment;
import media.MediaItem;

import app.util.AppLog;

public final class CameraEvents {

    public static void notifyStart(CameraView.Listener cameraCallback, List sizes, String initialFlash, List cameraIds) {
        AppLog.logMessage("Camera start");
    }

    public static void notifyStop(CameraView.Listener cameraCallback) {
        AppLog.logMessage("Camera stop");
    }

    public static void notifyError(CameraView.Listener cameraCallback, String errorMessage) {
    }

    public static void notifyPictureSaved(CameraView.Listener cameraCallback, File result, int rotation) {
    }

    /**
     * Opens the device's camera for a picture; the result comes back to the screen as request 205.
     */
    public static void open(Fragment fragment) {
        // The fragment's onActivityResult must check this same code.
        fragment.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 205);
    }

    /**
     * Pictures already taken go to the chat's media editor with their caption.
     */
    public static void openWithMedia(Fragment fragment, List paths, String caption, List entities) {
        ArrayList<MediaItem> items = new ArrayList<>();
        for (Object path : paths) {
            items.add(new MediaItem(0, 0, System.currentTimeMillis(), String.valueOf(path), 0, false));
        }
        ((ConversationFragment) fragment).openMediaEditor(items, null, caption, null);
    }

}
