package com.cyvevo.ondjoss.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.AppCompatEditText;

import app.util.Utils;

/**
 * Text field with a trimmed text getter, an inline error, a cursor of given size and colour, and
 * an extended selection menu that formats the selected text (bold, italic, strikethrough,
 * underline and, on request, monospace).
 */
public class StyledEditText extends AppCompatEditText {

    public interface ExtendMenuDelegate {
        void onExtendMenu(Menu menu);
    }

    /** Ids of the formatting items added to the selection menu. */
    public static final int MENU_BOLD = Menu.FIRST + 0;
    public static final int MENU_ITALIC = Menu.FIRST + 1;
    public static final int MENU_STRIKE = Menu.FIRST + 2;
    public static final int MENU_UNDERLINE = Menu.FIRST + 3;
    public static final int MENU_MONO = Menu.FIRST + 4;
    public static final int MENU_REGULAR = Menu.FIRST + 5;

    private ExtendMenuDelegate extendMenuDelegate;
    private boolean extendMenuEnabled = true;
    private int extraFlags;
    private int cursorColor = 0xff000000;
    private int cursorSize;

    public StyledEditText(Context context) {
        this(context, null);
    }

    public StyledEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public StyledEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                if (extendMenuEnabled && extendMenuDelegate != null) {
                    extendMenuDelegate.onExtendMenu(menu);
                }
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (applyFormat(item.getItemId())) {
                    mode.finish();
                    return true;
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });
    }

    /** The text with leading and trailing white space removed, never null. */
    public String getTextTrimmed() {
        return getText() == null ? "" : getText().toString().trim();
    }

    public void setErrorText(CharSequence error) {
        setError(error);
        if (error != null) {
            requestFocus();
        }
    }

    /** Extra text paint flags (Paint.*_FLAG) kept on top of the default ones. */
    public void setFlags(int flags) {
        setPaintFlags((getPaintFlags() & ~extraFlags) | flags);
        extraFlags = flags;
    }

    public void setExtendMenuDelegate(ExtendMenuDelegate delegate) {
        this.extendMenuDelegate = delegate;
    }

    public void setExtendMenuEnabled(boolean enabled) {
        this.extendMenuEnabled = enabled;
    }

    /**
     * Adds the formatting items to a selection menu; withMono adds the monospace item too. Item
     * titles show the style they apply.
     */
    public void fillExtendMenu(Menu menu, boolean withMono) {
        menu.add(Menu.NONE, MENU_BOLD, 100, styled("B", new StyleSpan(Typeface.BOLD)));
        menu.add(Menu.NONE, MENU_ITALIC, 101, styled("I", new StyleSpan(Typeface.ITALIC)));
        menu.add(Menu.NONE, MENU_STRIKE, 102, styled("S", new StrikethroughSpan()));
        menu.add(Menu.NONE, MENU_UNDERLINE, 103, styled("U", new UnderlineSpan()));
        if (withMono) {
            menu.add(Menu.NONE, MENU_MONO, 104, styled("M", new TypefaceSpan("monospace")));
        }
        menu.add(Menu.NONE, MENU_REGULAR, 105, "Aa");
    }

    /**
     * Applies the style of a formatting item to the selection. MENU_REGULAR removes every style
     * span from it. Returns false for an id that is not a formatting item or with no selection.
     */
    public boolean applyFormat(int itemId) {
        Editable text = getText();
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (text == null || start < 0 || end <= start) {
            return false;
        }
        CharacterStyle span;
        switch (itemId) {
            case MENU_BOLD:
                span = new StyleSpan(Typeface.BOLD);
                break;
            case MENU_ITALIC:
                span = new StyleSpan(Typeface.ITALIC);
                break;
            case MENU_STRIKE:
                span = new StrikethroughSpan();
                break;
            case MENU_UNDERLINE:
                span = new UnderlineSpan();
                break;
            case MENU_MONO:
                span = new TypefaceSpan("monospace");
                break;
            case MENU_REGULAR:
                for (CharacterStyle style : text.getSpans(start, end, CharacterStyle.class)) {
                    if (style instanceof StyleSpan || style instanceof StrikethroughSpan
                            || style instanceof UnderlineSpan || style instanceof TypefaceSpan) {
                        text.removeSpan(style);
                    }
                }
                return true;
            default:
                return false;
        }
        text.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return true;
    }

    public void setCursorColor(int color) {
        cursorColor = color;
        updateCursor();
    }

    public void setCursorSize(int size) {
        cursorSize = size;
        updateCursor();
    }

    /** Clears the text, its formatting and the error. */
    public void reset() {
        setText("");
        setError(null);
    }

    private void updateCursor() {
        if (Build.VERSION.SDK_INT < 29) {
            return;
        }
        GradientDrawable cursor = new GradientDrawable();
        cursor.setColor(cursorColor);
        cursor.setSize(Utils.dpToPxRounded(2.0F), cursorSize > 0 ? cursorSize : (int) getTextSize());
        setTextCursorDrawable(cursor);
    }

    private static CharSequence styled(String title, CharacterStyle span) {
        SpannableString s = new SpannableString(title);
        s.setSpan(span, 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }
}
