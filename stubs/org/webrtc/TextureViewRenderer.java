/*
 * Stand-in for WebRTC's org.webrtc.TextureViewRenderer (not served). A TextureView that keeps the
 * renderer settings; no video frames reach it on this host, so it shows its background only and
 * reports no first frame.
 */
package org.webrtc;

import android.content.Context;
import android.view.TextureView;

public class TextureViewRenderer extends TextureView {
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
    private RendererCommon.RendererEvents events;
    private boolean mirror;
    private boolean camera = true;
    private boolean hardwareScaler;
    private boolean initialized;
    private boolean firstFrameRendered;

    public TextureViewRenderer(Context context) {
        super(context);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        init(sharedContext, rendererEvents, EglBase.CONFIG_PLAIN, new GlRectDrawer());
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents,
                     int[] configAttributes, RendererCommon.GlDrawer drawer) {
        events = rendererEvents;
        initialized = true;
        firstFrameRendered = false;
    }

    public void release() {
        initialized = false;
        events = null;
        firstFrameRendered = false;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isFirstFrameRendered() {
        return firstFrameRendered;
    }

    public void clearImage() {
        firstFrameRendered = false;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
        setScaleX(mirror ? -1f : 1f);
    }

    public boolean isMirror() {
        return mirror;
    }

    public void setIsCamera(boolean isCamera) {
        camera = isCamera;
    }

    public boolean isCamera() {
        return camera;
    }

    public void setEnableHardwareScaler(boolean enabled) {
        hardwareScaler = enabled;
    }

    public void setScalingType(RendererCommon.ScalingType type) {
        scalingType = type;
        requestLayout();
    }

    public RendererCommon.ScalingType getScalingType() {
        return scalingType;
    }
}
