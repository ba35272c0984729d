package com.cyvevo.ondjoss.widget;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;

import input.MediaPickerItem;

/**
 * The chat compose field: a StyledEditText that takes pictures and GIFs from the soft keyboard
 * and reports the @mention being typed before the cursor.
 */
public class ComposeEditText extends StyledEditText {

    public interface MediaListener {
        void onMediaSelected(MediaPickerItem item);
    }

    public interface MentionQueryListener {
        /** query is the text after '@' up to the cursor, or null when no mention is being typed. */
        void onMentionQueryChanged(String query);
    }

    private static final String[] MEDIA_TYPES = {"image/gif", "image/png", "image/jpeg", "image/webp"};

    private MediaListener mediaListener;
    private MentionQueryListener mentionQueryListener;
    private String mentionQuery;
    private View windowView;

    public ComposeEditText(Context context) {
        super(context);
    }

    public ComposeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMediaListener(MediaListener listener) {
        this.mediaListener = listener;
    }

    public void setMentionQueryChangedListener(MentionQueryListener listener) {
        this.mentionQueryListener = listener;
    }

    /** The window's root view the field belongs to. */
    public void setWindowView(View view) {
        this.windowView = view;
    }

    public View getWindowView() {
        return windowView;
    }

    /**
     * Inserts text at position, clamped to the text, and puts the cursor after it. A negative
     * position inserts at the cursor.
     */
    public void insertText(String text, int position) {
        Editable editable = getText();
        if (editable == null || text == null) {
            return;
        }
        int at = position < 0 ? Math.max(getSelectionEnd(), 0) : Math.min(position, editable.length());
        editable.insert(at, text);
        setSelection(Math.min(at + text.length(), editable.length()));
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        InputConnection connection = super.onCreateInputConnection(editorInfo);
        if (connection == null || mediaListener == null) {
            return connection;
        }
        EditorInfoCompat.setContentMimeTypes(editorInfo, MEDIA_TYPES);
        return InputConnectionCompat.createWrapper(connection, editorInfo, (info, flags, opts) -> {
            if (Build.VERSION.SDK_INT >= 25 && (flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
                try {
                    info.requestPermission();
                } catch (Exception e) {
                    return false;
                }
            }
            MediaListener listener = mediaListener;
            if (listener == null) {
                return false;
            }
            listener.onMediaSelected(new MediaPickerItem(info));
            return true;
        });
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        updateMentionQuery();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        updateMentionQuery();
    }

    private void updateMentionQuery() {
        String query = findMentionQuery(getText(), getSelectionStart(), getSelectionEnd());
        if (mentionQueryListener != null && !equal(query, mentionQuery)) {
            mentionQuery = query;
            mentionQueryListener.onMentionQueryChanged(query);
        }
    }

    /**
     * The word after an '@' that starts the text or follows white space, up to the cursor. Null
     * with a selection, or when the word holds white space.
     */
    static String findMentionQuery(CharSequence text, int selStart, int selEnd) {
        if (text == null || selStart != selEnd || selEnd <= 0 || selEnd > text.length()) {
            return null;
        }
        for (int i = selEnd - 1; i >= 0; i--) {
            char c = text.charAt(i);
            if (c == '@') {
                if (i == 0 || Character.isWhitespace(text.charAt(i - 1))) {
                    return text.subSequence(i + 1, selEnd).toString();
                }
                return null;
            }
            if (Character.isWhitespace(c)) {
                return null;
            }
        }
        return null;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
