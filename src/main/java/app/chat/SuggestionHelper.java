/*
 * Static hooks that take a ListCallback. As written, every query returns a constant: false for the
 * boolean checks and null for the search text. The binding, setter and click methods have empty
 * bodies, so calling them changes nothing.
 */
package app.chat;

import java.util.List;

public final class SuggestionHelper {

    public static void bindSuggestion(ListCallback instance, Suggestion what) {
    }

    public static void bindPayloads(ListCallback instance, int position, List payloads) {
    }

    public static void bindAll(ListCallback instance, List payloads) {
    }

    public static boolean isSelectable(ListCallback instance) {
        return false;
    }

    public static boolean isHighlighted(ListCallback instance) {
        return false;
    }

    public static boolean isEnabled(ListCallback instance) {
        return false;
    }

    public static void setSuggestionAt(ListCallback instance, int pos, Suggestion suggestion) {
    }

    /**
     * Callers get null, not empty text, so they must check for null before using the result.
     */
    public static CharSequence getSearchText(ListCallback instance) {
        return null;
    }

    public static void onSuggestionClick(ListCallback instance, Suggestion item, int position) {
    }

    public static boolean isLoading(ListCallback instance) {
        return false;
    }
}
