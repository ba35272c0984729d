package app.util;

/**
 * The form a user's pseudo takes in a mention.
 */
public final class PseudoUtils {

    private PseudoUtils() {
    }

    /** The pseudo without leading '@' signs or surrounding blanks; an empty string for none. */
    public static String formatPseudo(String pseudo) {
        if (pseudo == null) {
            return "";
        }
        String result = pseudo.trim();
        while (result.startsWith("@")) {
            result = result.substring(1);
        }
        return result;
    }
}
