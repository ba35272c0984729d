package app.media;

/**
 * The edits made to a video in the viewer before it is sent: trim range, rotation and sound.
 */
public class VideoEditInfo {

    /** Trim start and end as fractions of the duration. */
    public float startFraction;
    public float endFraction = 1.0F;
    public int rotation;
    public boolean muted;
}
