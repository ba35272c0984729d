package com.cyvevo.ondjoss.components.emoji;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.data.DataManager;

/**
 * A variation on {@link androidx.appcompat.widget.AppCompatEditText} that displays
 * smiley icons in place of a string of characters. The characters to take into account
 * for smiley display are found by {@link EmojiFormatter}
 */
public class SmileyEditText extends AppCompatEditText {

    /**
     * The height of the text in pixels
     */
    private float fontHeight;

    /**
     * Default constructor.
     * @param context
     */
    public SmileyEditText(Context context) {
        this(context, null);
    }

    /**
     * Uses the default edit text style
     * @param context
     * @param attributes
     */
    public SmileyEditText(Context context, AttributeSet attributes) {
        this(context, attributes, R.attr.editTextStyle);
    }

    /**
     * TextView's constructor may already call setText and onTextChanged before this body runs,
     * while fontHeight is still 0. The final setText re-applies the smileys with the measured
     * height.
     */
    public SmileyEditText(Context context, AttributeSet attributes, int defStyle) {
        super(context, attributes, defStyle);
        Paint.FontMetrics fontMetrics = getPaint().getFontMetrics();
        // Height is |descent| + |ascent| because ascent is negative: ascent -37 and descent 10
        // give 47 px. When there are no metrics, the body text size dimension is used instead.
        fontHeight = fontMetrics != null ? (Math.abs(fontMetrics.descent) + Math.abs(fontMetrics.ascent))
                : getResources().getDimensionPixelSize(R.dimen.conversation_item_body_text_size);

        setText(getText());
    }

    /**
     * Listens for changes in text and replaces it with smiley icons
     * @param text
     * @param start
     * @param lengthBefore
     * @param lengthAfter
     */
    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        if (!DataManager.getInstance().isSystemEmojiPreferred()) {
            // Replace smiley text with icons
            EmojiFormatter.applySpans(getText(), (int) fontHeight);
        }
    }

    /**
     * applySmileys runs only from onTextChanged, so the new height affects icons from the next
     * text change onward.
     */
    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        Paint.FontMetrics fontMetrics = getPaint().getFontMetrics();
        fontHeight = fontMetrics != null ? (Math.abs(fontMetrics.descent) + Math.abs(fontMetrics.ascent))
                : getResources().getDimensionPixelSize(R.dimen.conversation_item_body_text_size);
    }
}
