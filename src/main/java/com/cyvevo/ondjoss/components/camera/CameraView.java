package com.cyvevo.ondjoss.components.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.cyvevo.ondjoss.components.NullSafePair;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import app.util.AppLog;

/**
 * Camera preview (front or back camera) that takes pictures and records videos into files.
 * The camera opens on resume and is released on pause.
 */
public class CameraView extends FrameLayout implements TextureView.SurfaceTextureListener {

    public interface Listener {
        void onCameraError();

        void onPhotoSaved(String filename);

        void onVideoSaved(File file, int duration);

        void onVideoStopped();

        /**
         * The camera's flash modes, the current flash mode and its colour effects (filters).
         */
        void onCamerasAvailable(List<String> flashModes, String flashMode, List<String> colorEffects);
    }

    private final TextureView textureView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;
    private Camera camera;
    private Camera.CameraInfo cameraInfo;
    private int cameraId = -1;
    private boolean frontFacing;
    private boolean resumed;
    private MediaRecorder recorder;
    private File videoFile;
    private long recordStart;
    private IntConsumer recordDone;
    private Runnable maxDurationRunnable;

    public CameraView(Context context) {
        super(context);
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isFrontFacing() {
        return frontFacing;
    }

    public boolean isSwapAvailable() {
        return Camera.getNumberOfCameras() > 1;
    }

    public void resume() {
        resumed = true;
        if (textureView.isAvailable()) {
            openCamera();
        }
    }

    public void pause() {
        resumed = false;
        stopRecording(true);
        releaseCamera();
    }

    /**
     * Switches between the front and the back camera.
     */
    public void swapCamera() {
        if (recorder != null) {
            return;
        }
        frontFacing = !frontFacing;
        releaseCamera();
        if (resumed && textureView.isAvailable()) {
            openCamera();
        }
    }

    public void setFlashMode(String mode) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(mode);
        camera.setParameters(parameters);
    }

    public void setColorEffect(String effect) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setColorEffect(effect);
        camera.setParameters(parameters);
    }

    private void openCamera() {
        if (camera != null) {
            return;
        }
        int wanted = frontFacing ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        cameraId = -1;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (cameraId < 0 || info.facing == wanted) {
                cameraId = i;
                cameraInfo = info;
            }
        }
        try {
            if (cameraId < 0) {
                throw new IllegalStateException("No camera");
            }
            camera = Camera.open(cameraId);
            frontFacing = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            Camera.Parameters parameters = camera.getParameters();
            NullSafePair<Camera.Size, Camera.Size> sizes = CameraUtils.chooseSizePair(parameters.getSupportedPreviewSizes(),
                    parameters.getSupportedPictureSizes(), false, true);
            parameters.setPreviewSize(sizes.getFirst().width, sizes.getFirst().height);
            parameters.setPictureSize(sizes.getSecond().width, sizes.getSecond().height);
            camera.setParameters(parameters);
            camera.setDisplayOrientation(CameraUtils.getDisplayOrientation(cameraInfo, false));
            camera.setPreviewTexture(textureView.getSurfaceTexture());
            camera.startPreview();
            List<Integer> cameraIds = new ArrayList<>();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                cameraIds.add(i);
            }
            CameraEvents.notifyStart(listener, parameters.getSupportedPreviewSizes(), parameters.getFlashMode(), cameraIds);
            if (listener != null) {
                listener.onCamerasAvailable(parameters.getSupportedFlashModes(), parameters.getFlashMode(), parameters.getSupportedColorEffects());
            }
        } catch (Exception e) {
            AppLog.logException(e);
            releaseCamera();
            if (listener != null) {
                listener.onCameraError();
            }
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
            CameraEvents.notifyStop(listener);
        }
    }

    /**
     * Takes a picture, turned upright and cropped to the proportions of visibleArea, into output;
     * onSaved runs on the main thread once the file is written. Returns false when no camera is
     * open.
     */
    public boolean takePicture(Rect visibleArea, File output, Runnable onSaved) {
        if (camera == null || recorder != null) {
            return false;
        }
        final int rotation = CameraUtils.getDisplayOrientation(cameraInfo, false);
        final boolean mirror = frontFacing;
        camera.takePicture(null, null, (data, cam) -> {
            try {
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation + CameraUtils.getJpegOrientation(data));
                if (mirror) {
                    matrix.postScale(-1, 1);
                }
                Bitmap upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                int width = upright.getWidth();
                int height = upright.getHeight();
                if (visibleArea != null && visibleArea.width() > 0 && visibleArea.height() > 0) {
                    float ratio = (float) visibleArea.width() / visibleArea.height();
                    if ((float) width / height > ratio) {
                        width = Math.round(height * ratio);
                    } else {
                        height = Math.round(width / ratio);
                    }
                }
                Bitmap cropped = Bitmap.createBitmap(upright, (upright.getWidth() - width) / 2, (upright.getHeight() - height) / 2, width, height);
                try (FileOutputStream out = new FileOutputStream(output)) {
                    cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
                if (listener != null) {
                    listener.onPhotoSaved(output.getAbsolutePath());
                }
                handler.post(onSaved);
            } catch (Exception e) {
                AppLog.logException(e);
                CameraEvents.notifyError(listener, e.getMessage());
                if (listener != null) {
                    listener.onCameraError();
                }
            }
            cam.startPreview();
        });
        return true;
    }

    /**
     * Records into output until stopRecording or maxSeconds; done then receives the length in
     * seconds, and onMaxDuration runs first when the limit ended the recording.
     */
    public void startRecording(File output, IntConsumer done, int maxSeconds, Runnable onMaxDuration) {
        if (camera == null || recorder != null) {
            return;
        }
        try {
            camera.unlock();
            recorder = new MediaRecorder();
            recorder.setCamera(camera);
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setProfile(CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH));
            recorder.setOrientationHint(CameraUtils.getDisplayOrientation(cameraInfo, true));
            recorder.setOutputFile(output.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            videoFile = output;
            recordDone = done;
            recordStart = SystemClock.elapsedRealtime();
            maxDurationRunnable = () -> {
                onMaxDuration.run();
                stopRecording(false);
            };
            handler.postDelayed(maxDurationRunnable, maxSeconds * 1000L);
        } catch (Exception e) {
            AppLog.logException(e);
            resetRecorder();
            if (listener != null) {
                listener.onCameraError();
            }
        }
    }

    /**
     * Ends the recording; discard drops it without calling back.
     */
    public void stopRecording(boolean discard) {
        if (recorder == null) {
            return;
        }
        handler.removeCallbacks(maxDurationRunnable);
        int seconds = (int) ((SystemClock.elapsedRealtime() - recordStart) / 1000);
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            AppLog.logException(e);
            videoFile.delete();
            discard = true;
        }
        File file = videoFile;
        IntConsumer done = recordDone;
        resetRecorder();
        if (listener != null) {
            listener.onVideoStopped();
        }
        if (!discard) {
            if (done != null) {
                done.accept(seconds);
            }
            if (listener != null) {
                listener.onVideoSaved(file, seconds);
            }
        }
    }

    private void resetRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (camera != null) {
            camera.lock();
        }
        videoFile = null;
        recordDone = null;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (resumed) {
            openCamera();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        releaseCamera();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
