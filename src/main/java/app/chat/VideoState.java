package app.chat;

import app.media.VideoEditInfo;

/**
 * What the viewer knows of the video being edited: the probed source, the size it will be sent
 * at, and the trim, rotation and sound chosen. Times are in milliseconds except startTime and
 * endTime (microseconds, -1 for the start or end of the file).
 */
class VideoState {
    float duration;
    long estimatedDuration;
    int estimatedSize;
    long originalSize;
    long audioSize;
    long videoSize;
    int bitrate;
    int originalBitrate;
    int frameRate;
    int originalWidth, originalHeight;
    int resultWidth, resultHeight;
    /** Rotation stored in the file, degrees. */
    int rotationValue;
    /** Rotation chosen in the viewer, degrees. */
    int rotation;
    boolean muted;
    float startFraction;
    float endFraction = 1.0F;
    long startTime = -1L;
    long endTime = -1L;

    /**
     * The edits to send with the video at path. With always false, an untouched video (full
     * length, not turned, with sound) gives null; a missing path always gives null.
     */
    VideoEditInfo createEditInfo(String path, boolean always) {
        if (path == null) {
            return null;
        }
        boolean untouched = startFraction <= 0.0F && endFraction >= 1.0F && rotation % 360 == 0 && !muted;
        if (untouched && !always) {
            return null;
        }
        VideoEditInfo info = new VideoEditInfo();
        info.startFraction = startFraction;
        info.endFraction = endFraction;
        info.rotation = ((rotation % 360) + 360) % 360;
        info.muted = muted;
        return info;
    }
}
