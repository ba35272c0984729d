package app.mention;

import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;

import com.cyvevo.ondjoss.components.ActionLinkSpan;

/**
 * If an edit removes text starting inside a mention span, the whole span becomes "@".
 */
public class MentionWatcher implements TextWatcher {

    private ActionLinkSpan mentionSpan;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // A count of zero or less removes nothing, so no mention can be broken.
        if (count <= 0 || !(s instanceof Spanned)) {
            return;
        }

        Spanned spanned = (Spanned) s;
        ActionLinkSpan[] mentionSpans = spanned.getSpans(start, start + count, ActionLinkSpan.class);
        if (mentionSpans != null && mentionSpans.length > 0){
            for (ActionLinkSpan mentionSpan : mentionSpans){
                int spanStart = spanned.getSpanStart(mentionSpan);
                int spanEnd = spanned.getSpanEnd(mentionSpan);
                // Only the first span that starts before the removed range and runs past its start
                // counts. A deletion at the span's first character does not trigger.
                if (spanStart < start && spanEnd > start){
                    this.mentionSpan = mentionSpan;
                    return;
                }
            }
        }

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Replace the whole mention with '@' once any part of it is removed.
        if (mentionSpan == null) {
            return;
        }

        int start = s.getSpanStart(mentionSpan);
        int end = s.getSpanEnd(mentionSpan);

        // Delete the span.
        s.removeSpan(mentionSpan);
        // Cleared before replace, which fires this watcher again, so the nested afterTextChanged
        // returns at once.
        mentionSpan = null;

        s.replace(start, end, String.valueOf('@'));
    }

}
