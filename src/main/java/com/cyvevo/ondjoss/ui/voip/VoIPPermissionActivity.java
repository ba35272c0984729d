/*
 * Asks at runtime for the microphone, plus the camera when the active call is video, and reports
 * the outcome to the running VoIPService. On grant the service is told, this activity finishes and
 * the call screen opens; on denial only the service is told. Nothing is requested when every
 * needed permission is already held.
 */
package com.cyvevo.ondjoss.ui.voip;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.service.voip.VoIPService;

import app.base.BaseActivity;
import app.permission.RuntimePermissions;

import java.util.ArrayList;
import java.util.List;

/**
 * checkSelfPermission on an Activity exists only from API 23.
 */
@TargetApi(23)
public class VoIPPermissionActivity extends BaseActivity {
    private void openVoIPActivity() {
        if (VoIPService.getSharedInstance() != null) {
            VoIPService.getSharedInstance().onPermissionsGranted();
        }
        finish();
        startActivity(new Intent(this, VoIPActivity.class));
    }

    private static void stopCallService() {
        if (VoIPService.getSharedInstance() != null) {
            VoIPService.getSharedInstance().onPermissionsDenied();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VoIPService vService = VoIPService.getSharedInstance();
        // Counts as video only when the service, its callInfo and the video flag are all present;
        // otherwise the call is treated as audio only.
        boolean videoCall = vService != null && vService.callInfo != null && vService.callInfo.video;
        List<String> permissions = new ArrayList();
        // 0 is PERMISSION_GRANTED, so any other result means the permission is not yet held.
        if (checkSelfPermission("android.permission.RECORD_AUDIO") != 0) {
            permissions.add("android.permission.RECORD_AUDIO");
        }
        if (videoCall && checkSelfPermission("android.permission.CAMERA") != 0) {
            permissions.add("android.permission.CAMERA");
        }
        if (!permissions.isEmpty()) {
            // The settings message differs between video and audio calls.
            RuntimePermissions.withActivity(this).setPermissions((String[]) permissions.toArray(new String[0])).setSettingsMessage(getString(videoCall ? R.string.video_call_permission_denial_desc : R.string.requires_call_permissions)).setOnGranted(() -> openVoIPActivity()).setOnDenied(() -> stopCallService()).start();
        }
    }
}
