package util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The languages a message can be translated to, in the order the picker shows them.
 */
public final class Languages {

    public static final class Language {
        public final String code;
        public final String name;

        Language(String code) {
            this.code = code;
            Locale locale = new Locale(code);
            String display = locale.getDisplayLanguage(locale);
            this.name = display.isEmpty() ? code
                    : display.substring(0, 1).toUpperCase(locale) + display.substring(1);
        }
    }

    public static final List<Language> LANGUAGES;

    static {
        List<Language> list = new ArrayList<>();
        for (String code : new String[]{"en", "fr", "ar", "de", "es", "it", "pt", "ru", "sw", "tr", "zh"}) {
            list.add(new Language(code));
        }
        LANGUAGES = Collections.unmodifiableList(list);
    }

    private Languages() {
    }
}
