package visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.View;

/**
 * A strip of sine waves whose height follows the recording level. The level eases towards the
 * last amplitude set, by amplitudeSpeed of the gap per frame, and the waves are filled with a
 * gradient from shader colour 1 to shader colour 2.
 */
public class WaveView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int shaderColor1 = 0xff2196f3;
    private int shaderColor2 = 0xff2196f3;
    private boolean shaderDirty = true;
    private boolean mainWaveEnabled = true;
    private float maxAmplitude = 1.0f;
    private float targetAmplitude;
    private float amplitude;
    private float amplitudeSpeed = 0.1f;
    private float phase;

    public WaveView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setShaderColor1(int color) {
        shaderColor1 = color;
        shaderDirty = true;
        invalidate();
    }

    public void setShaderColor2(int color) {
        shaderColor2 = color;
        shaderDirty = true;
        invalidate();
    }

    /** The main wave is the tallest one, drawn at full level; without it only the lower ones show. */
    public void setMainWaveEnabled(boolean enabled) {
        mainWaveEnabled = enabled;
        invalidate();
    }

    /** The amplitude that fills the whole height. */
    public void setMaxAmplitude(float max) {
        maxAmplitude = max > 0 ? max : 1.0f;
    }

    public void setAmplitude(float value) {
        targetAmplitude = Math.max(0.0f, Math.min(value, maxAmplitude)) / maxAmplitude;
        invalidate();
    }

    public void setAmplitudeSpeed(float speed) {
        amplitudeSpeed = Math.max(0.01f, Math.min(speed, 1.0f));
    }

    /** The eased level, 0..1. */
    public float getLevel() {
        return amplitude;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        shaderDirty = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            return;
        }
        if (shaderDirty) {
            paint.setShader(new LinearGradient(0, 0, width, 0, shaderColor1, shaderColor2, Shader.TileMode.CLAMP));
            shaderDirty = false;
        }
        amplitude += (targetAmplitude - amplitude) * amplitudeSpeed;
        phase += 0.15f;
        if (mainWaveEnabled) {
            drawWave(canvas, width, height, 1.0f, 0.0f, 255);
        }
        drawWave(canvas, width, height, 0.7f, 1.3f, 150);
        drawWave(canvas, width, height, 0.45f, 2.6f, 90);
        if (Math.abs(targetAmplitude - amplitude) > 0.001f || amplitude > 0.001f) {
            postInvalidateOnAnimation();
        }
    }

    private void drawWave(Canvas canvas, int width, int height, float scale, float shift, int alpha) {
        float waveHeight = height * amplitude * scale;
        path.reset();
        path.moveTo(0, height);
        for (int x = 0; x <= width; x += 4) {
            double angle = x * 2 * Math.PI / width * 1.5 + phase + shift;
            float y = height - (float) (waveHeight * (0.5 + 0.5 * Math.sin(angle)));
            path.lineTo(x, y);
        }
        path.lineTo(width, height);
        path.close();
        paint.setAlpha(alpha);
        canvas.drawPath(path, paint);
    }
}
