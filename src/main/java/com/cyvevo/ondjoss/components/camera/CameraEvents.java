package com.cyvevo.ondjoss.components.camera;

import java.io.File;
import java.util.List;

import app.util.AppLog;

/**
 * Start and stop each write one log line; error and picture-saved write none.
 */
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

}
