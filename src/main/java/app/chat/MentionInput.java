package app.chat;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.cyvevo.ondjoss.R;

import app.util.KeyboardUtils;
import app.util.Utils;

/**
 * Caption editor of the media composer: an edit field over a dark band. It is open ("showing")
 * between prepare() and dismiss(); the done action or back asks the listener to close it.
 */
public class MentionInput extends FrameLayout {

    public interface MentionInputListener {
        void onDismissRequested();

        void onTextChanged(CharSequence text);

        void onMentionsShown();

        void onMentionPosition(int y);
    }

    public final EditText input;
    private final ViewGroup host;
    private final View fragmentView;
    private MentionInputListener delegate;
    private boolean showing;

    public MentionInput(Context context, ViewGroup host, View fragmentView) {
        super(context);
        this.host = host;
        this.fragmentView = fragmentView;
        setBackgroundColor(0xb2000000);
        input = new EditText(context);
        input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        input.setTextColor(Color.WHITE);
        input.setHintTextColor(0xb2ffffff);
        input.setHint(R.string.add_caption);
        input.setBackground(null);
        input.setMaxLines(4);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setPadding(Utils.dpToPxRounded(16), Utils.dpToPxRounded(10), Utils.dpToPxRounded(16), Utils.dpToPxRounded(10));
        addView(input, new LayoutParams(-1, -2));
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE && delegate != null) {
                delegate.onDismissRequested();
                return true;
            }
            return false;
        });
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (delegate != null) {
                    delegate.onTextChanged(s);
                }
            }

            @Override public void afterTextChanged(Editable s) {
            }
        });
    }

    public void setDelegate(MentionInputListener delegate) {
        this.delegate = delegate;
    }

    /**
     * Opens the editor: focus and keyboard on the field, cursor at the end.
     */
    public void prepare() {
        showing = true;
        input.requestFocus();
        input.setSelection(input.length());
        KeyboardUtils.showKeyboard(input);
    }

    public boolean isShowing() {
        return showing;
    }

    public boolean isPopupShowing() {
        return showing;
    }

    public boolean isKeyboardVisible() {
        return showing && host instanceof ComposerBase && ((ComposerBase) host).getKeyboardHeight() > Utils.dpToPxRounded(20);
    }

    /**
     * No emoji panel is docked under this field, so nothing pads the composer's bottom.
     */
    public int getEmojiPadding() {
        return 0;
    }

    public CharSequence getTrimmedText() {
        return TextUtils.isEmpty(input.getText()) ? "" : input.getText().toString().trim();
    }

    public void dismiss() {
        showing = false;
        KeyboardUtils.hideKeyboard(input);
    }

    /**
     * Drops focus so the keyboard does not come back when the composer is shown again.
     */
    public void reset() {
        input.clearFocus();
        if (fragmentView != null) {
            fragmentView.requestFocus();
        }
    }

    /**
     * Suggestion containers are the composer's children that carry the mention container id.
     */
    public boolean isSuggestionView(View child) {
        return child != null && child.getId() == R.id.mention_suggestion_container;
    }

    /**
     * The composer opens on a new media set: the field starts empty.
     */
    public void onShow() {
        input.setText(null);
        showing = false;
    }

    public void onDestroy() {
        dismiss();
        delegate = null;
    }
}
