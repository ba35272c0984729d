package com.cyvevo.ondjoss.voip;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.webrtc.EglBase;

/**
 * The camera and screen capture source of a video call, and the GL context its renderers share.
 */
public class VideoCapturerDevice {

    /** The screen capture grant from MediaProjectionManager; null when none was given. */
    public static Intent mediaProjectionPermissionResultData;

    private static EglBase eglBase;

    public static synchronized EglBase getEglBase() {
        if (eglBase == null || eglBase.isReleased()) {
            eglBase = EglBase.create();
        }
        return eglBase;
    }

    public static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }
}
