package app.crop;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import app.base.DataCallback;
import app.base.Navigator;

/**
 * Opens the crop screen for one picture: ImageCropper.forSource(uri).aspectRatio(4, 3)
 * .outputUri(out).start(host, callback). The callback gets request 203 with a bundle that
 * getResult reads.
 */
public final class ImageCropper {

    public static final int REQUEST_CODE = 203;

    static final String ARG_SOURCE = "crop.source";
    static final String ARG_OUTPUT = "crop.output";
    static final String ARG_TITLE = "crop.title";
    static final String ARG_RATIO_X = "crop.ratio_x";
    static final String ARG_RATIO_Y = "crop.ratio_y";
    static final String ARG_WIDTH = "crop.width";
    static final String ARG_HEIGHT = "crop.height";

    private final Bundle args = new Bundle();

    private ImageCropper(Uri source) {
        args.putParcelable(ARG_SOURCE, source);
    }

    public static ImageCropper forSource(Uri source) {
        return new ImageCropper(source);
    }

    public ImageCropper aspectRatio(int x, int y) {
        args.putInt(ARG_RATIO_X, x);
        args.putInt(ARG_RATIO_Y, y);
        return this;
    }

    public ImageCropper outputUri(Uri output) {
        args.putParcelable(ARG_OUTPUT, output);
        return this;
    }

    public ImageCropper title(String title) {
        args.putString(ARG_TITLE, title);
        return this;
    }

    /** Size of the saved picture; 0 keeps the cropped pixels as they are. */
    public ImageCropper requestedSize(int width, int height) {
        args.putInt(ARG_WIDTH, width);
        args.putInt(ARG_HEIGHT, height);
        return this;
    }

    public void start(Context host, DataCallback callback) {
        Navigator.openForResult(host, CropFragment.class, args, REQUEST_CODE, callback);
    }

    /** Null when the bundle holds no crop result. */
    public static CropOutput.Result getResult(Bundle data) {
        if (data == null || (!data.containsKey(CropOutput.KEY_URI) && !data.containsKey(CropOutput.KEY_ERROR))) {
            return null;
        }
        return new CropOutput.Result(data.getParcelable(CropOutput.KEY_URI),
                (Exception) data.getSerializable(CropOutput.KEY_ERROR));
    }

    /**
     * The largest rectangle of ratio rx:ry inside a w x h picture, centred: {left, top, right,
     * bottom}. A ratio of 0 takes the whole picture.
     */
    public static int[] centerCrop(int w, int h, int rx, int ry) {
        if (rx <= 0 || ry <= 0) {
            return new int[]{0, 0, w, h};
        }
        int cw = w;
        int ch = (int) ((long) w * ry / rx);
        if (ch > h) {
            ch = h;
            cw = (int) ((long) h * rx / ry);
        }
        int left = (w - cw) / 2;
        int top = (h - ch) / 2;
        return new int[]{left, top, left + cw, top + ch};
    }

    /**
     * Moves a crop rectangle by (dx, dy) and keeps it inside the w x h picture.
     */
    public static int[] moveCrop(int[] rect, int dx, int dy, int w, int h) {
        int cw = rect[2] - rect[0];
        int ch = rect[3] - rect[1];
        int left = Math.max(0, Math.min(w - cw, rect[0] + dx));
        int top = Math.max(0, Math.min(h - ch, rect[1] + dy));
        return new int[]{left, top, left + cw, top + ch};
    }
}
