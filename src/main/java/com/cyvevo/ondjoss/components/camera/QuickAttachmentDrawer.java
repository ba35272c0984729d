package com.cyvevo.ondjoss.components.camera;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.DialogBuilder;
import com.cyvevo.ondjoss.widget.KeyboardInputView;

import java.io.File;
import java.io.IOException;
import java.util.List;

import app.util.AppLog;
import app.util.MediaFiles;

/**
 * Layout that opens a camera panel over its content, in the keyboard's place (half expanded) or
 * over the whole screen (fully expanded, by a tap on the preview). A tap on the shutter takes a
 * photo, a long press records a video until released.
 */
public class QuickAttachmentDrawer extends FrameLayout implements KeyboardInputView.InputListener, CameraView.Listener {

    public enum State {
        COLLAPSED, HALF_EXPANDED, FULL_EXPANDED;

        public int getStateCode() {
            return ordinal();
        }
    }

    public interface Listener {
        void onDrawerStateChanged(State state);

        void onCameraUnavailable();

        void onPhotoCaptured(String path);

        void onVideoCaptured(File file, int duration);
    }

    private final FrameLayout panel;
    private final CameraView cameraView;
    private final TextView captionView;
    private Listener listener;
    private State state = State.COLLAPSED;
    private int halfHeight;
    private File videoFile;
    private boolean resumed;

    public QuickAttachmentDrawer(Context context) {
        super(context);
        int dp = Math.round(context.getResources().getDisplayMetrics().density);
        panel = new FrameLayout(context);
        panel.setBackgroundColor(Color.BLACK);
        panel.setVisibility(GONE);
        cameraView = new CameraView(context);
        cameraView.setListener(this);
        cameraView.setOnClickListener(v -> setState(state == State.FULL_EXPANDED ? State.HALF_EXPANDED : State.FULL_EXPANDED));
        panel.addView(cameraView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        captionView = new TextView(context);
        captionView.setTextColor(Color.WHITE);
        captionView.setShadowLayer(2 * dp, 0, dp, Color.BLACK);
        captionView.setPadding(16 * dp, 8 * dp, 16 * dp, 8 * dp);
        panel.addView(captionView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

        View shutter = new View(context);
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setColor(0x66FFFFFF);
        ring.setStroke(4 * dp, Color.WHITE);
        shutter.setBackground(ring);
        shutter.setOnClickListener(v -> takePhoto());
        shutter.setOnLongClickListener(v -> startVideo());
        shutter.setOnTouchListener((v, event) -> {
            int action = event.getActionMasked();
            if ((action == android.view.MotionEvent.ACTION_UP || action == android.view.MotionEvent.ACTION_CANCEL) && videoFile != null) {
                cameraView.stopRecording(false);
            }
            return false;
        });
        LayoutParams shutterParams = new LayoutParams(64 * dp, 64 * dp, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        shutterParams.bottomMargin = 16 * dp;
        panel.addView(shutter, shutterParams);
        addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, 0, Gravity.BOTTOM));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setCaption(String caption) {
        captionView.setText(caption);
        captionView.setVisibility(caption == null || caption.isEmpty() ? GONE : VISIBLE);
    }

    public boolean isOpen() {
        return state != State.COLLAPSED;
    }

    public void collapse(boolean animate) {
        setState(State.COLLAPSED);
    }

    public void onResume() {
        resumed = true;
        if (isOpen()) {
            cameraView.resume();
        }
    }

    public void onPause() {
        resumed = false;
        cameraView.pause();
    }

    private void setState(State newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        ViewGroup.LayoutParams params = panel.getLayoutParams();
        params.height = newState == State.FULL_EXPANDED ? LayoutParams.MATCH_PARENT : halfHeight;
        panel.setLayoutParams(params);
        if (newState == State.COLLAPSED) {
            panel.setVisibility(GONE);
            cameraView.pause();
        } else {
            panel.setVisibility(VISIBLE);
            panel.bringToFront();
            if (resumed) {
                cameraView.resume();
            }
        }
        if (listener != null) {
            listener.onDrawerStateChanged(newState);
        }
    }

    @Override
    public void showAtHeight(int keyboardHeight, boolean replacing) {
        halfHeight = keyboardHeight;
        resumed = true;
        setState(State.HALF_EXPANDED);
    }

    @Override
    public void dismiss(boolean byBackButton) {
        collapse(true);
    }

    @Override
    public boolean isRecentsAvailable() {
        return isOpen();
    }

    private void takePhoto() {
        try {
            File output = MediaFiles.createTempMediaFile("camera", ".jpg");
            cameraView.takePicture(new android.graphics.Rect(0, 0, panel.getWidth(), panel.getHeight()), output, () -> {
                if (listener != null) {
                    listener.onPhotoCaptured(output.getAbsolutePath());
                }
            });
        } catch (IOException e) {
            AppLog.logException(e);
        }
    }

    private boolean startVideo() {
        try {
            videoFile = MediaFiles.createTempMediaFile("camera", ".mp4");
            final File output = videoFile;
            cameraView.startRecording(output, seconds -> {
                if (listener != null) {
                    listener.onVideoCaptured(output, seconds);
                }
            }, 60, () -> { });
            return true;
        } catch (IOException e) {
            AppLog.logException(e);
            return false;
        }
    }

    @Override
    public void onCameraError() {
        videoFile = null;
        if (listener != null) {
            listener.onCameraUnavailable();
        }
    }

    @Override
    public void onPhotoSaved(String filename) {
    }

    @Override
    public void onVideoSaved(File file, int duration) {
    }

    @Override
    public void onVideoStopped() {
        videoFile = null;
    }

    @Override
    public void onCamerasAvailable(List<String> flashModes, String flashMode, List<String> colorEffects) {
    }

    /**
     * Switches camera and shows the icon of the one now in use.
     */
    public static class SwapCameraListener implements OnClickListener {
        private final CameraView cameraView;
        private final ImageButton button;

        public SwapCameraListener(CameraView cameraView, ImageButton button) {
            this.cameraView = cameraView;
            this.button = button;
        }

        @Override
        public void onClick(View v) {
            cameraView.swapCamera();
            button.setImageResource(cameraView.isFrontFacing() ? R.drawable.ic_camera_front_white_36dp : R.drawable.ic_camera_rear_white_36dp);
        }
    }

    /**
     * Each click moves to the next flash mode of the camera; the button is selected unless the
     * flash is off.
     */
    public static class FlashListener implements OnClickListener {
        private final List<String> modes;
        private final CameraView cameraView;
        private final ImageButton button;
        private String mode;

        public FlashListener(List<String> modes, String mode, CameraView cameraView, ImageButton button) {
            this.modes = modes;
            this.mode = mode;
            this.cameraView = cameraView;
            this.button = button;
            button.setSelected(!"off".equals(mode));
        }

        @Override
        public void onClick(View v) {
            mode = modes.get((modes.indexOf(mode) + 1) % modes.size());
            cameraView.setFlashMode(mode);
            button.setSelected(!"off".equals(mode));
            button.setContentDescription(mode);
        }
    }

    /**
     * Offers the camera's colour effects in a list; the chosen one is applied.
     */
    public static class FilterListener implements OnClickListener {
        private final List<String> filters;
        private final Context context;
        private final ImageButton button;
        private final CameraView cameraView;

        public FilterListener(List<String> filters, Context context, ImageButton button, CameraView cameraView) {
            this.filters = filters;
            this.context = context;
            this.button = button;
            this.cameraView = cameraView;
        }

        @Override
        public void onClick(View v) {
            DialogBuilder.create(context)
                    .setItems(filters.toArray(new CharSequence[0]), (dialog, which) -> {
                        cameraView.setColorEffect(filters.get(which));
                        button.setSelected(!"none".equals(filters.get(which)));
                    })
                    .show();
        }
    }
}
