package app.chat;

/**
 * Read-only view of one suggestion. Every property is a getter.
 */
public interface Suggestion {

    String getLabel();

    boolean isVisible();

    boolean isActive();

    boolean isPinned();

    long getTimestamp();

    int getRank();

    boolean isRecent();

    double getWeight();

    // The media viewer reads an item by the names below; each falls back on the matching
    // property above unless the item has its own.

    default String getPath() {
        return getLabel();
    }

    default boolean isPhoto() {
        return isVisible();
    }

    default boolean isVideo() {
        return isActive();
    }

    default boolean isAudio() {
        return isPinned();
    }

    default boolean isGif() {
        return isRecent();
    }

    default double getAspectRatio() {
        return getWeight();
    }

    /**
     * Seconds; 0 when not known.
     */
    default int getDuration() {
        return 0;
    }

    /**
     * Bytes; 0 when not known.
     */
    default long getSize() {
        return 0;
    }
}
