package standin.translate;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the online translation service that the message translator setting warns about
 * (no package served here translates offline). It translates word by word from the small table
 * below, in English, French, Spanish and German only; a word the table lacks, and any text for
 * another language, stays as it is. No grammar, no detection of the source language.
 */
public final class Translator {

    private static final String[] LANGUAGES = {"en", "fr", "es", "de"};
    /** One meaning a row, in the order of LANGUAGES. */
    private static final String[][] WORDS = {
            {"hello", "bonjour", "hola", "hallo"},
            {"thanks", "merci", "gracias", "danke"},
            {"yes", "oui", "sí", "ja"},
            {"no", "non", "no", "nein"},
            {"my", "mon", "mi", "mein"},
            {"friend", "ami", "amigo", "freund"},
            {"good", "bon", "bueno", "gut"},
            {"night", "nuit", "noche", "nacht"},
            {"see", "voir", "ver", "sehen"},
            {"you", "vous", "usted", "sie"},
    };
    private static final Map<String, String[]> ROWS = new HashMap<>();
    private static final Pattern WORD = Pattern.compile("\\p{L}+");

    static {
        for (String[] row : WORDS) {
            for (String word : row) {
                ROWS.putIfAbsent(word, row);
            }
        }
    }

    private Translator() {
    }

    /** The text with each word the table knows put into the language (a code such as "fr"). */
    public static String translate(String text, String language) {
        int column = Arrays.asList(LANGUAGES).indexOf(language);
        if (text == null || column < 0) {
            return text;
        }
        StringBuilder out = new StringBuilder();
        Matcher words = WORD.matcher(text);
        int end = 0;
        while (words.find()) {
            out.append(text, end, words.start());
            String word = words.group();
            String[] row = ROWS.get(word.toLowerCase(Locale.ROOT));
            String translated = row == null ? word : row[column];
            if (row != null && Character.isUpperCase(word.charAt(0))) {
                translated = translated.substring(0, 1).toUpperCase(Locale.ROOT) + translated.substring(1);
            }
            out.append(translated);
            end = words.end();
        }
        return out.append(text.substring(end)).toString();
    }
}
