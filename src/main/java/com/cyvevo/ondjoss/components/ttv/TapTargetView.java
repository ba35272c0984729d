package com.cyvevo.ondjoss.components.ttv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

/**
 * Overlay over a whole activity that dims the screen, rings one view in a circle and explains it
 * with a title and a description. A tap on the circle is a target click, a tap elsewhere cancels
 * when the target is cancelable; the overlay then removes itself.
 */
@SuppressLint("ViewConstructor")
public class TapTargetView extends View {

    /**
     * Reactions to the overlay; by default a target click or a cancel dismisses it.
     */
    public static class Listener {

        public void onTargetClick(TapTargetView view) {
            view.dismiss();
        }

        public void onTargetCancel(TapTargetView view) {
            view.dismiss();
        }

        public void onTargetDismissed(TapTargetView view) {
        }
    }

    private final TapTarget target;
    private final Listener listener;
    private final ViewGroup parent;
    private final Paint outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint targetPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint descriptionPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Rect targetBounds = new Rect();
    private final int[] location = new int[2];
    private final float density;
    private float targetRadius;
    private boolean dismissed;

    public static TapTargetView showFor(Activity activity, TapTarget target) {
        return showFor(activity, target, new Listener());
    }

    public static TapTargetView showFor(Activity activity, TapTarget target, Listener listener) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        TapTargetView view = new TapTargetView(activity, decor, target, listener == null ? new Listener() : listener);
        decor.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    TapTargetView(Context context, ViewGroup parent, TapTarget target, Listener listener) {
        super(context);
        this.parent = parent;
        this.target = target;
        this.listener = listener;
        density = context.getResources().getDisplayMetrics().density;
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        outerPaint.setColor(color(target.outerCircleColorRes, Color.DKGRAY));
        outerPaint.setAlpha((int) (255 * target.outerCircleAlpha));
        targetPaint.setColor(color(target.targetCircleColorRes, Color.WHITE));
        if (target.transparentTarget) {
            targetPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
        titlePaint.setColor(color(target.titleTextColorRes, Color.WHITE));
        titlePaint.setTextSize(sp(target.titleTextSize));
        titlePaint.setTypeface(target.titleTypeface);
        descriptionPaint.setColor(color(target.descriptionTextColorRes, Color.WHITE));
        descriptionPaint.setAlpha((int) (255 * target.descriptionTextAlpha));
        descriptionPaint.setTextSize(sp(target.descriptionTextSize));
        descriptionPaint.setTypeface(target.descriptionTypeface);
        if (target.drawShadow) {
            titlePaint.setShadowLayer(2 * density, 0, density, 0x80000000);
            descriptionPaint.setShadowLayer(2 * density, 0, density, 0x80000000);
        }
    }

    private int color(int res, int fallback) {
        return res == 0 ? fallback : ContextCompat.getColor(getContext(), res);
    }

    private float sp(int value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }

    /**
     * Target view bounds in this overlay's coordinates, and the circle's radius around them.
     */
    private void updateTargetBounds() {
        target.view.getLocationInWindow(location);
        int left = location[0];
        int top = location[1];
        getLocationInWindow(location);
        left -= location[0];
        top -= location[1];
        targetBounds.set(left, top, left + target.view.getWidth(), top + target.view.getHeight());
        targetRadius = Math.max(targetBounds.width(), targetBounds.height()) / 2f + 16 * density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        updateTargetBounds();
        canvas.drawRect(0, 0, getWidth(), getHeight(), outerPaint);
        canvas.drawCircle(targetBounds.exactCenterX(), targetBounds.exactCenterY(), targetRadius, targetPaint);

        int margin = (int) (24 * density);
        int textWidth = Math.max(1, getWidth() - 2 * margin);
        StaticLayout title = StaticLayout.Builder.obtain(target.title == null ? "" : target.title, 0,
                target.title == null ? 0 : target.title.length(), titlePaint, textWidth).build();
        CharSequence descriptionText = target.description == null ? "" : target.description;
        StaticLayout description = StaticLayout.Builder.obtain(descriptionText, 0, descriptionText.length(),
                descriptionPaint, textWidth).setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
        int textHeight = title.getHeight() + margin / 3 + description.getHeight();
        // The text goes below the circle when it fits there, otherwise above it.
        float below = targetBounds.exactCenterY() + targetRadius + margin / 2f;
        float top = below + textHeight <= getHeight() ? below : targetBounds.exactCenterY() - targetRadius - margin / 2f - textHeight;
        canvas.save();
        canvas.translate(margin, Math.max(0, top));
        title.draw(canvas);
        canvas.translate(0, title.getHeight() + margin / 3f);
        description.draw(canvas);
        canvas.restore();
    }

    boolean isInTarget(float x, float y) {
        updateTargetBounds();
        float dx = x - targetBounds.exactCenterX();
        float dy = y - targetBounds.exactCenterY();
        return dx * dx + dy * dy <= targetRadius * targetRadius;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && !dismissed) {
            if (isInTarget(event.getX(), event.getY())) {
                listener.onTargetClick(this);
            } else if (target.cancelable) {
                listener.onTargetCancel(this);
            }
        }
        return true;
    }

    /**
     * Removes the overlay and tells the listener; later calls do nothing.
     */
    public void dismiss() {
        if (dismissed) {
            return;
        }
        dismissed = true;
        parent.removeView(this);
        listener.onTargetDismissed(this);
    }
}
