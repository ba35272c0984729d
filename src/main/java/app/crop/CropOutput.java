package app.crop;

import android.net.Uri;
import android.os.Bundle;

/**
 * The keys of a crop screen's result bundle and the result read back from one.
 */
public final class CropOutput {

    static final String KEY_URI = "crop.result_uri";
    static final String KEY_ERROR = "crop.result_error";
    /** The error code under "err_code" when the crop failed. */
    public static final int ERROR_CODE = 204;

    private CropOutput() {
    }

    static Bundle success(Uri uri) {
        Bundle b = new Bundle();
        b.putParcelable(KEY_URI, uri);
        return b;
    }

    static Bundle failure(Exception error) {
        Bundle b = new Bundle();
        b.putInt("err_code", ERROR_CODE);
        b.putSerializable(KEY_ERROR, error);
        return b;
    }

    public static final class Result {
        private final Uri uri;
        private final Exception error;

        Result(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }

        public boolean isSuccessful() {
            return error == null;
        }
    }
}
