/*
 * A fixed 54dp square card shows a media image under rounded corners, with a small circular close
 * button pinned to its top-right corner. The image is loaded through Glide with a centre crop and
 * cross-fade. onSizeChanged rebuilds the rounded clip path on every resize, and dispatchDraw
 * applies that path to all children, so the image and the button are clipped alike. Callers attach
 * their own click handling through getCloseBtn and getImageView, and setActivated adds a frame
 * foreground while the card is activated.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.cyvevo.ondjoss.R;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import media.MediaItem;

import app.util.ColorUtils;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;

public class CloseableCardView extends FrameLayout {

    private final ImageView imageView;
    private final FrameLayout closeButton;
    private final Path clipPath = new Path();
    private final RectF clipBounds = new RectF();

    private MediaItem item;

    public CloseableCardView(Context context) {
        super(context);
        imageView = new ImageView(context);
        addView(imageView, LayoutParamsFactory.createFrameParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        imageView.setClickable(true);
        closeButton = new FrameLayout(context);
        addView(closeButton, LayoutParamsFactory.createFrameParamsWithMargins(Utils.dpToPxRounded(22), Utils.dpToPxRounded(22), Gravity.END | Gravity.TOP,
                0, Utils.dpToPxRounded(2), Utils.dpToPxRounded(2), 0));
        closeButton.setBackground(ThemeColors.createCircleBackground(Utils.dpToPxRounded(22), ColorUtils.getResolvedColor(R.color.colorAccent)));
        closeButton.setClickable(true);
        closeButton.setFocusable(true);
        ImageView closeIcon = new ImageView(context);
        closeIcon.setImageResource(R.drawable.ic_close_white_18dp);
        closeButton.addView(closeIcon, LayoutParamsFactory.createFrameParamsWithGravity(Utils.dpToPxRounded(12), Utils.dpToPxRounded(12), Gravity.CENTER));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both dimensions are forced to exactly 54dp whatever the parent asks, so MATCH_PARENT or
        // WRAP_CONTENT from the parent has no effect and the card stays square.
        int size = MeasureSpec.makeMeasureSpec(Utils.dpToPxRounded(54), MeasureSpec.EXACTLY);
        super.onMeasure(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // addRoundRect appends to the path, so without the reset each resize would stack another
        // rectangle onto the old one.
        clipPath.reset();
        clipBounds.set(0f, 0f, w, h);
        clipPath.addRoundRect(clipBounds, Utils.dpToPxRounded(6), Utils.dpToPxRounded(6), Path.Direction.CW);
        clipPath.close();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Saving and restoring around the children keeps the clip limited to them; drawing done
        // after dispatchDraw, such as the foreground, is not clipped.
        int r = canvas.save();
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(r);
    }

    @Override
    public void setActivated(boolean activated) {
        super.setActivated(activated);
        // Passing null removes the frame again when the card is deactivated.
        setForeground(activated ? ContextCompat.getDrawable(getContext(), R.drawable.frame_square_foreground) : null);
    }

    /**
     * Glide.with(this) ties the request to this view's lifecycle, and a new load into the same
     * imageView replaces any earlier request for it.
     */
    public void setData(MediaItem media) {
        this.item = media;
        Glide.with(this)
                .load(media.getUrl())
                .transition(DrawableTransitionOptions.withCrossFade())
                .centerCrop()
                .into(imageView);
    }

    public FrameLayout getCloseBtn() {
        return closeButton;
    }

    public ImageView getImageView() {
        return imageView;
    }

}
