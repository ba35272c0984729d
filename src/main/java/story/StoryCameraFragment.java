/*
 * Hosts a CameraView and turns shutter button gestures into video recording or photo capture.
 * Results go to the parent fragment, which must implement StoryListener. Camera callbacks arrive
 * through the CameraView.Listener methods and are mostly passed straight on, and onPause and
 * onResume pause and resume the camera. A press starts recording into a temporary mp4 file. A
 * release either stops the recording or, when nothing is recording, takes a jpg photo. Shared
 * fields track the recording: a self-reposting one-second tick that counts seconds while
 * pendingCallback is set, and a busy flag that blocks presses while a photo is being taken.
 */
package story;

import android.Manifest;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.exifinterface.media.ExifInterface;

import com.cyvevo.ondjoss.components.camera.CameraEvents;
import com.cyvevo.ondjoss.components.camera.CameraView;
import com.cyvevo.ondjoss.widget.ShutterButton;

import java.io.File;
import java.io.IOException;
import java.util.List;

import app.base.BaseFragment;

import app.util.AppLog;
import app.util.MediaFiles;
import app.util.Utils;
import app.permission.RuntimePermissions;

/**
 * Camera screen for story photo and video capture
 */

public class StoryCameraFragment extends BaseFragment implements CameraView.Listener {
    /**
     * Callbacks to communicate application external state when the camera perform a controlling
     * event
     */
    public interface StoryListener {
        /**
         * The CameraView is passed along so the parent can work with the camera directly once it
         * is ready.
         */
        void onCameraReady(List<String> permissions, String currentCamera, List<String> availableCameras, CameraView cameraView);
        void onPermissionDenied();
        void onVideoTaken(File destination, int duration);
        void onVideoPaused();
        void onCameraClose();
        void stopRecordingTimer();
        void onRecordingStarted();
        void onRecordingProgress(int duration);
        void onPhotoTaken(String filename);
    }


    /**
     * Taken from the parent fragment in onCreate; the shown code never clears it.
     */
    private StoryListener listener;

    /**
     * Created in onCreateView; onPause, onResume and the shutter delegate all dereference it.
     */
    private CameraView cameraView;

    /**
     * Seconds counted by tick; reset to 0 each time a recording starts.
     */
    private int recordedSeconds;
    /**
     * Holds takePicture's return value and is cleared when the photo callback runs; while true,
     * both press and release are ignored.
     */
    private boolean busy;
    /**
     * The tick runnable; a non-null value means the recording timer is armed, and cancelTimer sets
     * it back to null.
     */
    private Runnable pendingCallback;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The object returned by getParentFragment() must implement StoryListener, otherwise creation fails with
        // IllegalStateException.
        if (getParentFragment() instanceof StoryListener)
            listener = (StoryListener)getParentFragment();

        else
        throw new IllegalStateException();
    }

    @Override
    public void onCameraError() {
        // Any camera error is reported to the parent as a camera close.
        if (listener != null)
            listener.onCameraClose();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return cameraView = new CameraView(getContext());
    }

    @Override
    public void onPhotoSaved(String filename) {
        // Photos are reported with a duration of 0; videos pass the recorded duration.
        CameraEvents.notifyPictureSaved(this, new File(filename), 0);
    }

    @Override
    public void onVideoSaved(File filename, int recordDuration) {
        CameraEvents.notifyPictureSaved(this, filename, recordDuration);
    }

    /**
     * Installs the delegate that maps shutter gestures onto the camera. A press starts video
     * recording, and a release stops it or takes a photo.
     */
    public void setupShutterButton(ShutterButton shutterButton) {
        shutterButton.setDelegate(new ShutterButton.Delegate() {

            private void tick() {
                // Once cancelTimer has nulled the callback, a tick that still runs stops here
                // without reposting itself.
                if (pendingCallback == null)
                    return;

                // Example: after three ticks the parent receives onRecordingProgress(3).
                ++recordedSeconds;

                if (listener != null)
                    listener.onRecordingProgress(recordedSeconds);

                Utils.postWithDelay(pendingCallback, 1000);
            }

            private void onProgress(int seconds) {
                // Ignored when there is no output file, the camera view is gone, or the fragment
                // is detached.
                if (outputFile == null || cameraView == null || getContext() == null)
                    return;

                // Passed to startRecording as its callback; it hands the output file and the
                // seconds value to the parent as a finished video.
                listener.onVideoTaken(outputFile, seconds);
            }

            private void onMaxDuration(ShutterButton button) {
                // Posts the tick one second later and sets the button's limit to 30 seconds, the
                // same maximum passed to startRecording.
                Utils.postWithDelay(pendingCallback, 1000);
                button.setMaxSeconds(30);
            }

            private void onPhotoCaptured(File file) {
                // Cleared before the context check, so later presses are accepted even if the
                // fragment has detached.
                busy = false;

                if (getContext() == null)
                    return;

                // The EXIF orientation becomes degrees: ROTATE_90, ROTATE_180 and ROTATE_270 give
                // 90, 180 and 270, and any other value gives 0. A read failure also leaves 0.
                int rotation = 0;
                try {
                    ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                    int exr = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    if (exr == ExifInterface.ORIENTATION_ROTATE_90) {
                        rotation = 90;
                    } else if (exr == ExifInterface.ORIENTATION_ROTATE_180) {
                        rotation = 180;
                    } else if (exr == ExifInterface.ORIENTATION_ROTATE_270) {
                        rotation = 270;
                    }
                } catch (Exception e) {
                    AppLog.logException(e);
                }

                // The rotation is only logged; the parent receives the file path as it is.
                AppLog.logMessage("Unapplied rotation " + rotation);

                if (listener != null) {
                    listener.onPhotoTaken(file.getAbsolutePath());
                }
            }

            // Temporary video file of the current recording; null when none exists.
            File outputFile;

            @Override
            public void onRecordingAborted() {
                // An aborted recording deletes its temporary file, logs whether the delete worked,
                // and forgets the file.
                if (outputFile != null) {
                    boolean deleted = outputFile.delete();
                    AppLog.logMessage("Output file deleted " + deleted);
                    outputFile = null;
                }

                cancelTimer();
                cameraView.stopRecording(true);
            }

            @Override
            public boolean onDrag(float tx, float ty) {
                // Drag gestures are not handled.
                return false;
            }

            @Override
            public boolean onPressStart() {
                // Returning false rejects the press, so the button never enters the recording
                // state.
                if (busy || cameraView == null || listener == null)
                    return false;

                // Recording needs the audio permission; without it the parent is told and the
                // press is rejected.
                if (!RuntimePermissions.hasPermissions(requireContext(), Manifest.permission.RECORD_AUDIO)) {
                    listener.onPermissionDenied();
                    return false;
                }

                try {
                    // If the temporary file cannot be created, the press is rejected.
                    outputFile = MediaFiles.createTempMediaFile("story", ".mp4");
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }

                if (listener != null) {
                    listener.onRecordingStarted();
                }

                // The counter is reset and the tick is armed before recording starts, so the
                // callbacks see a fresh count.
                recordedSeconds = 0;
                pendingCallback = this::tick;

                cameraView.startRecording(outputFile, this::onProgress,
                        30, () -> onMaxDuration(shutterButton));
                shutterButton.setState(ShutterButton.State.RECORDING, true);
                return true;
            }

            @Override
            public void onRelease() {
                // The press state is reset before the guards, so the button recovers even when
                // this release is otherwise ignored.
                shutterButton.resetPressState();
                if (busy || cameraView == null || listener == null || getContext() == null)
                    return;

                // A release while recording stops the video; any other release is a tap and takes
                // a photo.
                if (shutterButton.getState() == ShutterButton.State.RECORDING) {
                    cancelTimer();

                    cameraView.stopRecording(false);
                    shutterButton.setState(ShutterButton.State.DEFAULT, true);
                } else {
                    File output;

                    try {
                        output = MediaFiles.createTempMediaFile("stories", ".jpg");
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }

                    int top = cameraView.getMeasuredHeight();
                    if (listener == null)
                        return;

                    // The capture area covers the whole measured camera view; for example a
                    // 1080x1920 view gives Rect(0, 0, 1080, 1920).
                    Rect shutterZone = new Rect(0, 0, cameraView.getMeasuredWidth(), top);
                    // busy takes the value returned by takePicture, so presses stay blocked only
                    // while that call reports a capture in progress.
                    busy = cameraView.takePicture(shutterZone, output, () -> onPhotoCaptured(output));
                }
            }
        });
    }

    @Override
    public void onVideoStopped() {
        if (listener != null)
            listener.onVideoPaused();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera is paused and resumed together with the fragment, so the view must already
        // exist.
        cameraView.pause();
    }

    @Override
    public void onCamerasAvailable(List<String> permissions, String currentCamera, List<String> availableCameras) {
        if (listener != null)
            listener.onCameraReady(permissions, currentCamera, availableCameras, cameraView);
    }

    @Override
    public void onResume() {
        super.onResume();
        cameraView.resume();
    }

    @Override
    public void onViewCreated(View itemView, Bundle savedInstanceState) {
        super.onViewCreated(itemView, savedInstanceState);
        // The fragment starts receiving camera callbacks once its view exists.
        cameraView.setListener(this);
    }

    /**
     * Once the fragment has no context the tick is still cancelled, but the listener is not notified.
     */
    private void cancelTimer() {
        // The posted tick is removed before the context check, so it stops even when the fragment
        // has detached.
        Utils.cancelPosted(pendingCallback);
        pendingCallback = null;
        if (getContext() == null)
            return;

        if (listener != null)
            listener.stopRecordingTimer();
    }
}
