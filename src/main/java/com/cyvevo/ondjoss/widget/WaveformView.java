/*
 * Draws a compact audio waveform as a row of thin bars, with played bars in a second colour, and
 * turns touches into a playback position. setWaveform supplies 5-bit amplitude samples packed into
 * bytes, setSize gives the pixel box, and setProgress or a scrub sets the played width progressPx.
 * A tap reports its position on release. A horizontal move beyond 0.2cm switches to scrubbing,
 * stops the parent from intercepting touches, and reports the dragged position on release. Both
 * reports go through a SliderView.ValueListener.
 */
package com.cyvevo.ondjoss.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import static app.util.Utils.cmToPx;
import static app.util.Utils.dpToPx;
import static app.util.Utils.dpToPxRounded;

public class WaveformView {

    private byte[] waveform;
    private int barColor;
    private int progressColor;
    private int selectedColor;
    private boolean selected;
    private SliderView.ValueListener listener;
    /**
     * Used only to ask its parent to stop intercepting touches once scrubbing starts.
     */
    private View parentView;
    /**
     * Shared by all instances. draw sets both colours each time.
     */
    private static Paint barPaint, playedPaint;
    private int width, height;
    /**
     * Also serves as the vertical touch slack in onTouch.
     */
    private final int minBarWidth = dpToPxRounded(2);
    /**
     * Played width in pixels, from 0 to width.
     */
    private int progressPx;
    private int dragOffset = 0;
    private float touchDownX = 0;

    private boolean scrubbing = false;
    private boolean touching = false;

    public WaveformView() {
        if (barPaint == null) {
            barPaint = new Paint();
            playedPaint = new Paint();
        }
    }

    public void draw(Canvas canvas) {
        // Nothing is drawn until both a waveform and a non-zero width are set.
        if (waveform == null || width == 0) {
            return;
        }
        // Number of bar slots at a 3dp pitch: 300 px at density 1 gives 100 slots, each a 2dp bar
        // followed by a 1dp gap.
        float barWidth = (float) this.width / dpToPxRounded(3);
        if (barWidth <= 0.1f) {
            return;
        }
        // Each sample takes 5 bits, so 10 bytes hold 16 samples, and 16 samples over 100 slots
        // give a step of 0.16 samples per bar.
        int samples = waveform.length * 8 / 5;
        float samplesPerBar = samples / barWidth;
        float accum = 0;
        int barCounter = 0;
        int nextBarNum = 0;

        barPaint.setColor(selected ? selectedColor : barColor);
        playedPaint.setColor(progressColor);

        int y = height - dpToPxRounded(14);

        for (int i = 0; i < samples; i++) {
            // accum advances by samplesPerBar until its integer part moves past the current
            // sample, so barCount is how many bars this sample covers; at 0.16 samples per bar,
            // sample 0 fills 7 bars. When samplesPerBar exceeds 1, samples between bar starts are
            // skipped.
            if (i == nextBarNum) {
                int currentNum = nextBarNum;
                int barCount = 0;
                while (currentNum == nextBarNum) {
                    accum += samplesPerBar;
                    nextBarNum = (int) accum;
                    barCount++;
                }
                int value = 0;

                // each sample is a 5-bit value packed starting at bit i * 5
                int byteIndex = (i * 5) / 8;
                // Example: sample 1 starts at bit 5, so byteOffset is 5, 3 bits come from byte 0
                // and the remaining 2 from byte 1.
                int byteOffset = (i * 5) - byteIndex * 8;
                int totalOffset = 8 - byteOffset;
                int remaining = 5 - totalOffset;
                // (2 << n - 1) - 1 masks the low n bits; for a sample split across bytes, the
                // first byte's bits become the high part and the next byte's low bits are
                // appended, except at the last byte.
                value = (waveform[byteIndex] >> byteOffset) & ((2 << Math.min(5, totalOffset) - 1) - 1);
                if (remaining > 0 && byteIndex + 1 < waveform.length) {
                    value <<= remaining;
                    value |= waveform[byteIndex + 1] & ((2 << remaining - 1) - 1);
                }

                for (int j = 0; j < barCount; j++) {
                    // Each bar's top sits between 1dp and 14dp above the bottom, scaled by value /
                    // 31, and every bar reaches the bottom edge.
                    float left = barCounter * dpToPx(3);
                    // Bars wholly left of progressPx use the played colour; the bar that
                    // progressPx cuts is drawn in the base colour and then overpainted up to
                    // progressPx.
                    if (left < progressPx && left + dpToPxRounded(2) < progressPx) {
                        canvas.drawRect(left, y + dpToPxRounded(14 - Math.max(1, 14.0f * value / 31.0f)), left + dpToPxRounded(2), height, playedPaint);
                    } else {
                        canvas.drawRect(left, y + dpToPxRounded(14 - Math.max(1, 14.0f * value / 31.0f)), left + dpToPxRounded(2), height, barPaint);
                        if (left < progressPx) {
                            canvas.drawRect(left, y + dpToPxRounded(14 - Math.max(1, 14.0f * value / 31.0f)), progressPx, height, playedPaint);
                        }
                    }
                    barCounter++;
                }
            }
        }
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public boolean isDragging() {
        return touching;
    }

    public boolean onTouch(int event, float x, float y) {
        switch (event) {

            case MotionEvent.ACTION_DOWN: {
                // A down anywhere across the width counts, with 2dp of vertical slack; dragOffset
                // keeps the finger's distance from the played edge for scrubbing.
                if (0 <= x && x <= width && y >= -minBarWidth && y <= height + minBarWidth) {
                    touchDownX = x;
                    touching = true;
                    dragOffset = (int) (x - progressPx);
                    scrubbing = false;
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (touching) {
                    if (listener != null) {
                        if (!scrubbing) {
                            // A tap without scrubbing moves progress to the release point; both
                            // this and the report happen only when a listener is set.
                            setProgress(x / (float) width);
                        }
                        // Example: a release at x 150 on a 300 px view reports 0.5.
                        listener.onValueChanged(scrubbing ? progressPx / (float) width : x / (float) width);
                    }
                    touching = false;
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (touching) {
                    touching = false;
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (touching) {
                    if (scrubbing) {
                        // Scrubbing moves the played edge with the finger, keeping the offset from
                        // the down event, clamped to 0 through width.
                        progressPx = (int) (x - dragOffset);
                        if (progressPx < 0) progressPx = 0;
                        else if (progressPx > width) progressPx = width;
                    }
                    // touchDownX is set to -1 once scrubbing starts, so this threshold check
                    // passes at most once per touch.
                    if (touchDownX != -1 && Math.abs(x - touchDownX) > cmToPx(0.2f, true)) {
                        if (parentView != null && parentView.getParent() != null) {
                            parentView.getParent().requestDisallowInterceptTouchEvent(true);
                        }
                        scrubbing = true;
                        touchDownX = -1;
                    }
                    return true;
                }
                break;
            }

        }
        return false;
    }

    public void setColors(int bar, int progress, int selected) {
        barColor = bar;
        progressColor = progress;
        selectedColor = selected;
    }

    public void setListener(SliderView.ValueListener listener) {
        this.listener = listener;
    }

    public void setParentView(View parentView) {
        this.parentView = parentView;
    }

    public void setProgress(float progress) {
        // Example: width 300 and progress 0.501 give ceil(150.3) = 151; results outside 0 to width
        // are clamped.
        progressPx = (int) Math.ceil(width * progress);
        if (progressPx < 0) {
            progressPx = 0;
        } else if (progressPx > width) {
            progressPx = width;
        }
    }

    /**
     * Does not rescale progressPx, so a width change keeps the old pixel position.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setWaveform(byte[] waveform) {
        this.waveform = waveform;
    }

}
