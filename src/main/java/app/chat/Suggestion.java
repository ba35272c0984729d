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
}
