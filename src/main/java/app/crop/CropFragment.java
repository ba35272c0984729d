package app.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cyvevo.ondjoss.R;

import java.io.InputStream;
import java.io.OutputStream;

import app.base.Navigator;
import app.base2.AppBarFragment;
import app.util.Utils;

/**
 * The crop screen ImageCropper opens: the picture fitted to the screen with a frame of the asked
 * ratio that the finger moves. Done writes the framed part as JPEG to the output uri.
 */
public class CropFragment extends AppBarFragment {

    private Bitmap bitmap;
    private CropArea area;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        String title = getArguments() == null ? null : getArguments().getString(ImageCropper.ARG_TITLE);
        if (title != null) {
            setTitle(title);
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        area = new CropArea(requireContext());
        try (InputStream in = requireContext().getContentResolver().openInputStream(args.getParcelable(ImageCropper.ARG_SOURCE))) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            bitmap = null;
        }
        if (bitmap == null) {
            dispatchResult(false, CropOutput.failure(new IllegalArgumentException("Cannot read the picture")));
        } else {
            area.setPicture(bitmap, args.getInt(ImageCropper.ARG_RATIO_X), args.getInt(ImageCropper.ARG_RATIO_Y));
        }
        return area;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(0, 1, 0, R.string.done).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void save() {
        if (bitmap == null) {
            return;
        }
        Bundle args = requireArguments();
        Uri output = args.getParcelable(ImageCropper.ARG_OUTPUT);
        int[] r = area.cropRect;
        int width = args.getInt(ImageCropper.ARG_WIDTH);
        int height = args.getInt(ImageCropper.ARG_HEIGHT);
        try {
            Bitmap cropped = Bitmap.createBitmap(bitmap, r[0], r[1], r[2] - r[0], r[3] - r[1]);
            if (width > 0 && height > 0 && (cropped.getWidth() > width || cropped.getHeight() > height)) {
                cropped = Bitmap.createScaledBitmap(cropped, width, height, true);
            }
            try (OutputStream out = requireContext().getContentResolver().openOutputStream(output)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            dispatchResult(true, CropOutput.success(output));
            Navigator.close(this);
        } catch (Exception e) {
            dispatchResult(false, CropOutput.failure(e));
        }
    }

    /** Shows the picture and the frame; the part outside the frame is dimmed. */
    private static final class CropArea extends View {
        private final Paint dimPaint = new Paint();
        private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF dest = new RectF();
        private Bitmap picture;
        private int[] cropRect = new int[4];
        private float lastX, lastY;

        CropArea(Context context) {
            super(context);
            setBackgroundColor(Color.BLACK);
            dimPaint.setColor(0x99000000);
            framePaint.setColor(Color.WHITE);
            framePaint.setStyle(Paint.Style.STROKE);
            framePaint.setStrokeWidth(Utils.dpToPxRounded(2));
        }

        void setPicture(Bitmap picture, int rx, int ry) {
            this.picture = picture;
            cropRect = ImageCropper.centerCrop(picture.getWidth(), picture.getHeight(), rx, ry);
            invalidate();
        }

        private float scale() {
            return Math.min(getWidth() / (float) picture.getWidth(), getHeight() / (float) picture.getHeight());
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (picture == null) {
                return false;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                float s = scale();
                int dx = (int) ((event.getX() - lastX) / s);
                int dy = (int) ((event.getY() - lastY) / s);
                cropRect = ImageCropper.moveCrop(cropRect, dx, dy, picture.getWidth(), picture.getHeight());
                lastX += dx * s;
                lastY += dy * s;
                invalidate();
                return true;
            }
            lastX = event.getX();
            lastY = event.getY();
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (picture == null) {
                return;
            }
            float s = scale();
            float left = (getWidth() - picture.getWidth() * s) / 2;
            float top = (getHeight() - picture.getHeight() * s) / 2;
            dest.set(left, top, left + picture.getWidth() * s, top + picture.getHeight() * s);
            canvas.drawBitmap(picture, null, dest, null);
            RectF frame = new RectF(left + cropRect[0] * s, top + cropRect[1] * s, left + cropRect[2] * s, top + cropRect[3] * s);
            Path outside = new Path();
            outside.setFillType(Path.FillType.EVEN_ODD);
            outside.addRect(dest, Path.Direction.CW);
            outside.addRect(frame, Path.Direction.CW);
            canvas.drawPath(outside, dimPaint);
            canvas.drawRect(frame, framePaint);
        }
    }
}
