package app.video;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import app.util.AppLog;

/**
 * Probes video files and the device's encoders for the media viewer's send-size estimate.
 */
public final class VideoPlayerUtils {

    private VideoPlayerUtils() {
    }

    /**
     * Scales the bitrate with the pixel count, e.g. 1280x720 at 4 Mbit/s sent at 640x360 gives
     * 1 Mbit/s.
     */
    public static int computeBitrate(int originalHeight, int originalWidth, int originalBitrate, int resultHeight, int resultWidth) {
        long originalPixels = (long) originalWidth * originalHeight;
        if (originalPixels <= 0) {
            return originalBitrate;
        }
        return (int) (originalBitrate * ((double) resultWidth * resultHeight / originalPixels));
    }

    /** The first encoder for mimeType, or null. */
    public static MediaCodecInfo selectCodec(String mimeType) {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) {
                    return info;
                }
            }
        }
        return null;
    }

    /** The first YUV 420 colour format the encoder takes, or 0 when it takes none. */
    public static int selectColorFormat(MediaCodecInfo codecInfo, String mimeType) {
        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
        for (int format : capabilities.colorFormats) {
            switch (format) {
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                    return format;
                default:
                    break;
            }
        }
        return 0;
    }

    /** Bits per second from the file's metadata, 0 when unknown. */
    public static int getVideoBitrate(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            return value == null ? 0 : Integer.parseInt(value);
        } catch (Exception e) {
            AppLog.error(e);
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Fills info (11 slots): [0] 1 when there is an AVC video track, [1] width, [2] height, [3]
     * video bitrate, [4] duration in ms, [5] audio size in bytes, [6] audio bitrate, [7] frame
     * rate, [8] rotation, [9] 1 when the audio, if any, is AAC, [10] 1 when there is audio. Slots
     * not found stay 0.
     */
    public static void getVideoInfo(String path, int[] info) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            long durationUs = 0;
            info[9] = 1;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime == null) {
                    continue;
                }
                if (format.containsKey(MediaFormat.KEY_DURATION)) {
                    durationUs = Math.max(durationUs, format.getLong(MediaFormat.KEY_DURATION));
                }
                if (mime.startsWith("video/")) {
                    info[0] = "video/avc".equals(mime) ? 1 : 0;
                    info[1] = format.getInteger(MediaFormat.KEY_WIDTH);
                    info[2] = format.getInteger(MediaFormat.KEY_HEIGHT);
                    info[3] = intOf(format, MediaFormat.KEY_BIT_RATE);
                    info[7] = intOf(format, MediaFormat.KEY_FRAME_RATE);
                    info[8] = intOf(format, MediaFormat.KEY_ROTATION);
                } else if (mime.startsWith("audio/")) {
                    info[10] = 1;
                    info[9] = "audio/mp4a-latm".equals(mime) ? 1 : 0;
                    info[6] = intOf(format, MediaFormat.KEY_BIT_RATE);
                }
            }
            info[4] = (int) (durationUs / 1000);
            info[5] = (int) ((long) info[6] / 8 * info[4] / 1000);
        } catch (Exception e) {
            AppLog.error(e);
        } finally {
            extractor.release();
        }
    }

    private static int intOf(MediaFormat format, String key) {
        try {
            return format.containsKey(key) ? format.getInteger(key) : 0;
        } catch (ClassCastException e) {
            return (int) format.getFloat(key);
        }
    }
}
