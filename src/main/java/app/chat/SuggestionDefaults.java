/*
 * Supplies fixed fallback values for a Suggestion and builds a minimal Suggestion from just a
 * label. The static getters return 0 or false whatever item is passed. The created item delegates
 * its rank, timestamp, pinned, recent and active answers to those getters, and always reports
 * visible and a weight of 1.0.
 */
package app.chat;

public final class SuggestionDefaults {

    public static int getRank(Suggestion s) {
        return 0;
    }

    public static long getTimestamp(Suggestion s) {
        return 0;
    }

    public static boolean isPinned(Suggestion s) {
        return false;
    }

    public static boolean isRecent(Suggestion s) {
        return false;
    }

    public static boolean isActive(Suggestion s) {
        return false;
    }

    /**
     * Through the interface's default methods, the result reads as a photo whose path is the
     * label, with an aspect ratio of 1.0, and not a video, audio or gif.
     */
    public static Suggestion createSuggestion(String label) {
        return new Suggestion() {

            @Override
            public boolean isActive() {
                return SuggestionDefaults.isActive(this);
            }

            @Override
            public long getTimestamp() {
                return SuggestionDefaults.getTimestamp(this);
            }

            @Override
            public double getWeight() {
                return 1.0;
            }

            @Override
            public boolean isRecent() {
                return SuggestionDefaults.isRecent(this);
            }

            @Override
            public int getRank() {
                return SuggestionDefaults.getRank(this);
            }

            @Override
            public boolean isPinned() {
                return SuggestionDefaults.isPinned(this);
            }

            @Override
            public String getLabel() {
                return label;
            }

            @Override
            public boolean isVisible() {
                return true;
            }
        };
    }
}
