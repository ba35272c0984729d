/*
 * Chooses camera preview and picture sizes, computes preview rotation for the legacy Camera API,
 * and reads the EXIF orientation from JPEG bytes. chooseSizePair derives a target ratio and
 * minimum dimensions from the screen and mode, then calls chooseOptimalSize, which ranks
 * candidates by area through AreaComparator. getJpegOrientation walks JPEG segments to the EXIF
 * block and parses its TIFF entries, reading each multi-byte field through readBytesAsInt in the
 * byte order the header declares.
 */
package com.cyvevo.ondjoss.components.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.view.Surface;

import com.cyvevo.ondjoss.components.NullSafePair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.util.AppLog;
import app.util.SystemServices;
import app.util.Utils;

public class CameraUtils {

    /**
     * The size list must be non-empty, or Collections.max throws. The first ratio term must be
     * non-zero, or the ratio test divides by zero.
     */
    public static Camera.Size chooseOptimalSize(List<Camera.Size> sizes, int w, int h, NullSafePair<Integer, Integer> aspectRatio) {
        List<Camera.Size> bigEnough = new ArrayList<>();
        int
                width,
                height,
                w_ = aspectRatio.getFirst(),
                h_ = aspectRatio.getSecond();

        for (int i = 0; i < sizes.size(); i++) {
            Camera.Size option = sizes.get(i);
            width = option.width;
            height = option.height;
            // Exact match after truncating integer math. Example with 16:9 and a 1280x720 target:
            // 1920x1080 passes since 1920*9/16 is 1080, while 1280x960 fails.
            if (height == (width * h_ / w_) && width >= w && height >= h) {
                bigEnough.add(option);
            }
        }

        Camera.Size optimalSize;

        if (bigEnough.size() > 0) {
            // The smallest matching size that covers the target wins. If none qualifies, the
            // largest size of any ratio is used.
            optimalSize = Collections.min(bigEnough, new AreaComparator());
            AppLog.logMessage("Optimal size " + optimalSize.width + "x" + optimalSize.height);
        } else {
            optimalSize = Collections.max(sizes, new AreaComparator());
            AppLog.logMessage("Optimal size " + optimalSize.width + "x" + optimalSize.height);
        }

        return optimalSize;
    }

    public static NullSafePair<Camera.Size, Camera.Size> chooseSizePair(List<Camera.Size> previewSizes, List<Camera.Size> pictureSizes, boolean forVideo, boolean appBarHidden) {
        Point screenSize = Utils.screenSize;
        // Longer side over shorter, so orientation does not matter. Example: 1080x1920 gives about
        // 1.78, not within 0.1 of 4/3, so 16:9 with a 1280x720 target.
        float screenRatio = (float) Math.max(screenSize.x, screenSize.y) / (float) Math.min(screenSize.x, screenSize.y);

        NullSafePair<Integer, Integer> aspectRatio;
        int pictureWidth;
        int pictureHeight;

        if (forVideo) {
            aspectRatio = new NullSafePair<>(16, 9);
            pictureWidth = 480;
            pictureHeight = 270;
        } else  {
            if (Math.abs(screenRatio - 4f / 3f) < 0.1f) {
                aspectRatio = new NullSafePair<>(4, 3);
                pictureHeight = 960;
            } else {
                aspectRatio = new NullSafePair<>(16, 9);
                pictureHeight = 720;
            }
            pictureWidth = 1280;
        }

        // Example: 1080x1920 with the bar shown and 16:9 gives 1080 by 607, since 1080*9/16
        // truncates.
        int previewPointValue = appBarHidden ?
                Math.max(Utils.screenSize.x, Utils.screenSize.y) :
                Math.min(Utils.screenSize.x, Utils.screenSize.y);

        int previewWidth = previewPointValue;
        int previewHeight = previewPointValue * aspectRatio.getSecond() / aspectRatio.getFirst();
        int minPictureSize = 1280;

        Camera.Size previewSize = chooseOptimalSize(previewSizes, previewWidth, previewHeight, aspectRatio);
        Camera.Size pictureSize = chooseOptimalSize(pictureSizes, pictureWidth, pictureHeight, aspectRatio);
        // A picture too large on both sides is replaced by a smaller one in the rotated ratio, if there is one
        if (pictureSize.width >= minPictureSize && pictureSize.height >= minPictureSize) {
            // This also runs in video mode, where the ratio here comes from the screen only and
            // the target sides are swapped.
            if (Math.abs(screenRatio - 4f / 3f) < 0.1f)
                aspectRatio = new NullSafePair<>(3, 4);
            else
                aspectRatio = new NullSafePair<>(9, 16);
            Camera.Size rotatedPictureSize = chooseOptimalSize(pictureSizes, pictureHeight, pictureWidth, aspectRatio);
            // The rotated choice is kept only if it is under 1280 on at least one side.
            if (rotatedPictureSize.width < minPictureSize || rotatedPictureSize.height < minPictureSize) {
                AppLog.logMessage("Updating pictureSize >>> ratio " + aspectRatio);
                pictureSize = rotatedPictureSize;
            }
        }

        AppLog.logMessage("Cam prev size " + previewSize.width + "x" +  previewSize.height);
        AppLog.logMessage("Cam pic size " + pictureSize.width + "x" + pictureSize.height);

        return new NullSafePair<>(previewSize, pictureSize);
    }

    /**
     * Unknown rotation values count as 0. Example: a back camera with orientation 90 at display
     * rotation 90 gives (90-90+360)%360 = 0.
     */
    public static int getDisplayOrientation(Camera.CameraInfo cameraInfo, boolean recordingVideo) {
        int rotation = SystemServices.getWindowManager().getDefaultDisplay().getRotation();

        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        int result;

        int facing = cameraInfo.facing;
        int orientation = cameraInfo.orientation;

        if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
            // Example: front orientation 270 at rotation 0 gives 270, mirrored to 90, then 270.
            // One device, matched by Build.MANUFACTURER and Build.PRODUCT, goes back to 90.
            if (!recordingVideo && result == 90) {
                result = 270;
            }
            if (!recordingVideo && "Huawei".equals(Build.MANUFACTURER) &&
                    "angler".equals(Build.PRODUCT) && result == 270) {
                result = 90;
            }
        } else {  // back-facing
            result = (orientation - degrees + 360) % 360;
        }

        return result;
    }

    /**
     * Returns 0, 90, 180 or 270. It returns 0 for null input, no EXIF block, malformed data or an
     * orientation that is not a plain rotation.
     */
    static int getJpegOrientation(byte[] jpeg) {
        if (jpeg == null) {
            return 0;
        }

        int offset = 0;
        int length = 0;

        // Scan the JPEG markers for the EXIF APP1 segment
        while (offset + 3 < jpeg.length && (jpeg[offset++] & 0xFF) == 0xFF) {
            int marker = jpeg[offset] & 0xFF;

            // Check if the marker is a padding.
            if (marker == 0xFF) {
                continue;
            }

            // offset now points at the big-endian segment length, which counts its own two bytes.
            offset++;

            // Check if the marker is SOI or TEM.
            if (marker == 0xD8 || marker == 0x01) {
                continue;
            }

            // Check if the marker is EOI or SOS.
            if (marker == 0xD9 || marker == 0xDA) {
                break;
            }

            // Get the length and check if it is reasonable.
            length = readBytesAsInt(jpeg, offset, 2, false);
            if (length < 2 || offset + length > jpeg.length) {
                length = 0;
                break;
            }

            // Break if the marker is EXIF in APP1.
            if (marker == 0xE1 && length >= 8 &&
                    readBytesAsInt(jpeg, offset + 2, 4, false) == 0x45786966 &&
                    readBytesAsInt(jpeg, offset + 6, 2, false) == 0) {
                // Skipping the 2 length bytes and the 6-byte identifier leaves offset at the TIFF
                // header and length as the TIFF data size.
                offset += 8;
                length -= 8;
                break;
            }

            // Skip other markers.
            offset += length;
            length = 0;
        }

        // Read the TIFF header and search its entries for the orientation tag
        if (length > 8) {
            int tag = readBytesAsInt(jpeg, offset, 4, false);
            if (tag != 0x49492A00 && tag != 0x4D4D002A) {
                return 0;
            }
            boolean littleEndian = (tag == 0x49492A00);

            // The header field is the offset of the first entry table. Adding 2 steps past that
            // table's entry count, and values under 10 mean the offset points inside the 8-byte
            // header.
            int count = readBytesAsInt(jpeg, offset + 4, 4, littleEndian) + 2;
            if (count < 10 || count > length) {
                return 0;
            }
            offset += count;
            length -= count;

            count = readBytesAsInt(jpeg, offset - 2, 2, littleEndian);
            // Entries are 12 bytes each; the orientation value is read as 2 bytes at byte 8.
            while (count-- > 0 && length >= 12) {
                tag = readBytesAsInt(jpeg, offset, 2, littleEndian);
                if (tag == 0x0112) {
                    int orientation = readBytesAsInt(jpeg, offset + 8, 2, littleEndian);
                    // Mirrored orientations fall through to 0.
                    switch (orientation) {
                        case 1:
                            return 0;
                        case 3:
                            return 180;
                        case 6:
                            return 90;
                        case 8:
                            return 270;
                    }
                    return 0;
                }
                offset += 12;
                length -= 12;
            }
        }

        return 0;
    }

    public static boolean isCameraAvailable(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
                && Camera.getNumberOfCameras() > 0;
    }

    /**
     * Reads length bytes (at most 4 fit an int); for little-endian it starts at the last byte and
     * walks back. Example: 0x12 0x34 give 0x1234 big-endian, 0x3412 little-endian. Callers keep
     * the range inside the array.
     */
    private static int readBytesAsInt(byte[] jpeg, int offset, int length, boolean littleEndian) {
        int value = 0;
        if (littleEndian) {
            offset += length - 1;
        }

        int step = littleEndian ? -1 : 1;
        while (length-- > 0) {
            value = (value << 8) | (jpeg[offset] & 0xFF);
            offset += step;
        }

        return value;
    }

    static class AreaComparator implements Comparator<Camera.Size> {

        @Override
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            // The products and their difference are taken in long so they cannot overflow int.
            // signum reduces the difference to -1, 0 or 1.
            return Long.signum((long) lhs.width * lhs.height - (long) rhs.width * rhs.height);
        }

    }

}
