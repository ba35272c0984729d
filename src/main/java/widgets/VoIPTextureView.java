package widgets;

import android.content.Context;
import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import org.webrtc.TextureViewRenderer;

import app.util.Utils;

/**
 * A video renderer in a frame. A floating preview (progress 1) has rounded corners, which go as
 * it grows to full screen (progress 0).
 */
public class VoIPTextureView extends FrameLayout {

    public final TextureViewRenderer renderer;
    private final boolean isCamera;
    private float roundRadius;
    private boolean screencast;

    public VoIPTextureView(Context context, boolean isCamera) {
        super(context);
        this.isCamera = isCamera;
        renderer = new TextureViewRenderer(context);
        renderer.setIsCamera(isCamera);
        addView(renderer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), roundRadius);
            }
        });
        setClipToOutline(true);
    }

    /**
     * scale 1 is the floating preview, 0 full screen.
     */
    public void setProgress(float scale, boolean animated) {
        roundRadius = Utils.dpToPx(4) * scale;
        invalidateOutline();
    }

    public void setIsScreenCast(boolean value) {
        screencast = value;
        renderer.setIsCamera(isCamera && !value);
    }

    public boolean isScreenCast() {
        return screencast;
    }

    public void clearImage() {
        renderer.clearImage();
    }
}
