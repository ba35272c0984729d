package com.cyvevo.ondjoss.components.smiley;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.ViewStyleables;
import com.cyvevo.ondjoss.data.DataManager;
import com.cyvevo.ondjoss.utils.DimenUtils;

import java.util.List;

/**
 * A variation on {@link TextView} that displays
 * smiley icons in place of a string of characters. The characters to take into account
 * for smiley display are set in the {@link SmileyManager}
 */
public class SmileyTextView extends AppCompatTextView {

    /**
     * If the emoji are always displayed as system emoji.
     */
    private boolean systemEmojiMode;

    /**
     * The last set text
     */
    private CharSequence text;

    /**
     * The last buffer type
     */
    private BufferType bufferType;

    /**
     * True when we're in the process of updating text
     */
    private boolean updatingText;

    /**
     * Schedules the text ellipsize on the view's message queue
     */
    private void scheduleEllipsize() {
        // Posting defers the work until after the pending layout pass. ellipsizeText reposts
        // itself until a layout exists.
        post(() -> {
            ellipsizeText();
        });
    }

    /**
     * Ellipsizes the last visible line when the text has more lines than allowed
     */
    private void ellipsizeText() {
        if (getLayout() == null) {
            scheduleEllipsize();
            return;
        }

        int maxLines = TextViewCompat.getMaxLines(this);
        // Nothing is done unless the maximum is a positive line count.
        if (maxLines <= 0) {
            return;
        }

        if (getLineCount() > maxLines) {
            // Convert text to spannable with smiley icons
            int startOffset = getLayout().getLineStart(maxLines - 1);
            // Lines before the last allowed one are kept, and everything from its start is
            // shortened to one view width. With maxLines 3, the text from the start of line index
            // 2 onward is ellipsized.
            CharSequence ellis = TextUtils.ellipsize(getText().subSequence(startOffset, getText()
                    .length()), getPaint(), getWidth(), TextUtils.TruncateAt.END);
            SpannableStringBuilder _ellis = new SpannableStringBuilder();
            _ellis.append(getText().subSequence(0, startOffset));
            _ellis.append(ellis.subSequence(0, ellis.length()));
            // Smileys are searched for again because ellipsizing shifts the offsets in the
            // combined text.
            List<SmileySpan> smileys = SmileyManager.getInstance().findSmileys(_ellis);
            Paint.FontMetrics fontMetrics = getPaint().getFontMetrics();
            float spacing = fontMetrics != null ? (Math.abs(fontMetrics.descent) + Math.abs(fontMetrics.ascent))
                    : getResources().getDimensionPixelSize(R.dimen.conversation_item_body_text_size);
            CharSequence smileyText = SmileyManager.getInstance().buildSpannable(smileys, _ellis, spacing);
            // This calls super so the stored text and bufferType keep the full, unshortened text
            // for later rebuilds.
            super.setText(smileyText, BufferType.SPANNABLE);
        }
    }

    /**
     * Returns {@code true} if the text is the same
     */
    private boolean isSameText(CharSequence newText, BufferType newBufferType) {
        // A change in emoji preference, or a forced refresh from onSizeChanged, makes equal text
        // count as different.
        return DimenUtils.isEqual(text, newText)
                && DimenUtils.isEqual(bufferType, newBufferType)
                && systemEmojiMode == usesSystemEmoji()
                && !updatingText;
    }

    /**
     * Default constructor.
     * @param context
     */
    public SmileyTextView(Context context) {
        this(context, null);
    }

    /**
     * @param context
     * @param attributes
     */
    public SmileyTextView(Context context, AttributeSet attributes) {
        this(context, attributes, 0);
    }

    /**
     * This constructor allows sub classes to use custom styles as needed
     * @param context
     * @param attributes
     */
    public SmileyTextView(Context context, AttributeSet attributes, int defStyle) {
        super(context, attributes, defStyle);

        // Pull out data from the attribute set and parse it into obtain styled attributes
        Resources.Theme theme = context.getTheme();
        TypedArray styledAttributes = theme.obtainStyledAttributes(attributes,
                ViewStyleables.SMILEY_TEXT_VIEW, 0, 0);

        // Get the smiley attribute
        styledAttributes.getBoolean(0, false);
        // Each TypedArray is recycled right after reading, as the framework requires.
        styledAttributes.recycle();

        TypedArray defaultAttributes = context.obtainStyledAttributes(attributes,
                new int[]{android.R.attr.textSize});
        defaultAttributes.getDimensionPixelSize(0, 0);
        defaultAttributes.recycle();
    }

    /**
     * Gets the active preference for emoji
     * @return
     */
    private boolean usesSystemEmoji() {
        return DataManager.getInstance().isSystemEmojiPreferred();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Re-apply the last text so the smiley icons fit the new size
        if (!updatingText) {
            // The flag makes isSameText fail, so the same stored text is rebuilt instead of
            // skipped.
            updatingText = true;
            setText(text, bufferType);
            updatingText = false;
        }
    }


    @Override
    public void setText(CharSequence newText, BufferType type) {
        List<SmileySpan> smileys = SmileyManager.getInstance().findSmileys(newText);
        if (isSameText(newText, type)) {
            return;
        }

        text = newText;
        bufferType = type;
        systemEmojiMode = this.usesSystemEmoji();

        // If there are no smiley icons to display, use the standard text view method
        if (systemEmojiMode || smileys.size() == 0) {
            // The caller's buffer type is replaced by NORMAL here, but the stored bufferType keeps
            // it for later comparisons.
            super.setText(text, BufferType.NORMAL);
            return;
        }

        // Convert text to spannable with smiley icons
        Paint.FontMetrics fontMetrics = getPaint().getFontMetrics();
        // Smiley size follows the font height: ascent -20 and descent 5 give 25 px.
        float spacing = fontMetrics != null ? (Math.abs(fontMetrics.descent) + Math.abs(fontMetrics.ascent))
                : getResources().getDimensionPixelSize(R.dimen.conversation_item_body_text_size);
        CharSequence smileyText = SmileyManager.getInstance().buildSpannable(smileys, text, spacing);
        super.setText(smileyText, BufferType.SPANNABLE);

        // Only END truncation is redone by hand, after the spannable is set.
        if (this.getEllipsize() == TextUtils.TruncateAt.END) {
            scheduleEllipsize();
        }
    }

    /**
     * Overloads {@link #setTextSize(int, float)} using dip as the unit
     * @param size in dip
     */
    @Override
    public void setTextSize(float size) {
        // TextView's own one-argument form uses sp. This one uses dip, so the user's font scale is
        // not applied.
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    }

    @Override
    public void setTextSize(int unit, float size) {
        // Get metrics
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();

        // Convert the size into pixels and set it
        TypedValue.applyDimension(unit, size, metrics);
        // Existing smiley spans keep their size until setText runs again, for example from
        // onSizeChanged.
        super.setTextSize(unit, size);
    }
}
