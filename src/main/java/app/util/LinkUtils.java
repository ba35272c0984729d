package app.util;

import android.text.Spannable;
import android.text.style.URLSpan;
import android.text.util.Linkify;

import java.util.List;
import java.util.function.Function;

/** Links in message text: plain addresses found in the text, and the message's own entities. */
public final class LinkUtils {

    /**
     * Links web addresses and e-mails, and phone numbers too when withPhones is set; returns how
     * many links the text holds.
     */
    public static int addLinks(Spannable text, boolean withPhones) {
        if (text == null) {
            return 0;
        }
        Linkify.addLinks(text, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | (withPhones ? Linkify.PHONE_NUMBERS : 0));
        return text.getSpans(0, text.length(), URLSpan.class).length;
    }

    /** Spans the entities over text[0] (replaced by the spanned text); returns how many were set. */
    public static int applyEntities(CharSequence[] text, List<?> entities, Function<Integer, ?> userLookup) {
        return KeyboardUtils.applyEntitySpans(text, entities, userLookup);
    }
}
