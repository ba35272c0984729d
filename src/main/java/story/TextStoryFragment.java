/*
 * Runs a full-screen text story editor: a StyledEditText on a solid background color. The fragment
 * cycles through fixed color and font tables and reports each change to the parent fragment, which
 * must implement TextStyleListener. It keeps a snapshot of the text so that a canceled edit can be
 * undone. Text set before the view exists is held in pendingText and applied in onViewCreated.
 * From onCreate until onDestroy it listens on the EventBus for clear-text events.
 */
package story;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.TextWatcherAdapter;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.widget.StyledEditText;

import java.util.Objects;
import java.util.Random;

import app.base.BaseFragment;

import app.util.AppLog;
import app.util.KeyboardUtils;
import app.util.Utils;
import app.util.Fonts;

/**
 * Text edition schema / view for story share
 */

public class TextStoryFragment extends BaseFragment implements EventBus.EventListener {

    /**
     * Callbacks for background color and font changes of the editor
     */
    public interface TextStyleListener {
        void onColorChanged(int color);
        void onFontChanged(Typeface typeface);
        void onStyleReady(int color, Typeface typeface);
    }

    // Font styles to be applied to this editor

    private static final Typeface[] FONTS = {
            Typeface.DEFAULT, Typeface.MONOSPACE, Fonts.regular(),
            Fonts.bold(), Fonts.light(), Fonts.italic(), Fonts.medium(), Fonts.condensed(),
            Fonts.rounded(), Fonts.thin(),
    };


    /**
     * Indices outside the table fall back to entry 0. The table has ten entries, so both -1 and 10
     * return Typeface.DEFAULT.
     */
    public static Typeface getFontForIndex(int index) {
        if (index >= 0 && index < FONTS.length) {
            return FONTS[index];
        } else {
            return FONTS[0];
        }
    }


    /**
     * A RelativeLayout whose only child is the edit text, which fills it.
     */
    public static class TextEditor extends RelativeLayout {

        private final StyledEditText editText;

        public TextEditor(Context context) {
            super(context);

            editText = new StyledEditText(context);
            editText.addTextChangedListener(new TextWatcherAdapter() {
                @Override
                public void afterTextChanged(Editable s) {
                    super.afterTextChanged(s);
                    // After every change the composing text is cleared, so no input-method
                    // composing region stays on the text.
                    editText.clearComposingText();
                }
            });

            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            editText.setHint(R.string.write_something);
            editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 44);
            int padding = Utils.dpToPxRounded(16);
            // Padding is 16dp at the sides and bottom and 32dp at the top.
            editText.setPadding(padding, padding * 2, padding, padding);
            editText.setGravity(Gravity.CENTER);
            editText.setBackground(null);

            editText.setHintTextColor(0x35ffffff);
            editText.setHighlightColor(0x33000000);
            editText.setCursorSize(Utils.dpToPxRounded(40));
            editText.setCursorColor(0xffffffff);
            editText.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            editText.setFlags(512);

            editText.setTextColor(0xffffffff);
            // The capitalize-sentences flag is added to the existing input type instead of
            // replacing it.
            editText.setInputType(editText.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

            LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The editor keeps a 40dp gap at the bottom of the layout.
            layoutParams.bottomMargin = Utils.dpToPxRounded(40);
            layoutParams.addRule(CENTER_IN_PARENT, RelativeLayout.TRUE);
            addView(editText, layoutParams);
        }

        static StyledEditText getEditText(TextEditor editText) {
            return editText.editText;
        }

    }


    /**
     * The twenty background colors, selected by colorIndex.
     */
    private static final int[] BACKGROUND_COLORS = {
            0xff54c265,
            0xff6e257e,
            0xff1976d2,
            0xfff44336,
            0xff757575,
            0xff3f51b5,
            0xff00bcd4,
            0xff2e7d32,
            0xffc2185b,
            0xff009688,
            0xff03a9f4,
            0xff455a64,
            0xff6a1b9a,
            0xff827717,
            0xff000000,
            0xffffc107,
            0xff795548,
            0xff37474f,
            0xffff7b6b,
            0xff9fa8da,
    };


    /**
     * Picks a color with a fresh Random on each call, independent of any fragment's colorIndex.
     */
    public static int randomColor() {
        return BACKGROUND_COLORS[new Random().nextInt(BACKGROUND_COLORS.length)];
    }


    private TextEditor editor;

    /**
     * savedText is the snapshot saveText takes for a canceled edit; pendingText holds text set
     * before the editor exists.
     */
    private String savedText, pendingText;
    private TextStyleListener styleListener;
    /**
     * colorIndex starts at a random value in onCreate and fontIndex starts at 0; both wrap around
     * their tables.
     */
    private int colorIndex, fontIndex;


    private void configureMenu(Menu menu) {
        // Fills the edit text's extended menu; the delegate that calls this is installed only on
        // Android M and later.
        TextEditor.getEditText(editor).fillExtendMenu(menu, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so clear-text events arrive for the
        // fragment's whole lifetime.
        EventBus.getInstance().register(this, EventBus.EVENT_CLEAR_TEXT);

        // The object returned by getParentFragment() must implement TextStyleListener, otherwise creation fails.
        if (getParentFragment() instanceof TextStyleListener)
            styleListener = (TextStyleListener)getParentFragment();

        else
        throw new IllegalStateException();

        // Each fragment instance starts with its own random background color.
        colorIndex = new Random().nextInt(BACKGROUND_COLORS.length);
        fontIndex = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        editor = new TextEditor(requireContext());

        // The starting color and font are reported once through onStyleReady, with the same values
        // applied here.
        int backgroundColor = BACKGROUND_COLORS[colorIndex];
        editor.setBackgroundColor(backgroundColor);

        Typeface font = Typeface.DEFAULT;
        // If the lookup or setTypeface throws, the error is logged and DEFAULT is reported
        // instead.
        try {
            font = FONTS[fontIndex];
            TextEditor.getEditText(editor).setTypeface(font);
        } catch (Exception e) {
            AppLog.logException(e);
            font = Typeface.DEFAULT;
        }

        if (styleListener != null)
            styleListener.onStyleReady(backgroundColor, font);

        return editor;
    }

    @Override
    public void onDestroy() {
        EventBus.getInstance().unregister(this, EventBus.EVENT_CLEAR_TEXT);
        super.onDestroy();
    }

    @Override
    public void onEvent(int event, Object... params) {
        // A clear-text event resets the edit text.
        if (event == EventBus.EVENT_CLEAR_TEXT) {
            if (TextEditor.getEditText(editor) != null) {
                TextEditor.getEditText(editor).reset();
            }
        }
    }

    public void onEditorClosed(boolean canceled, Activity activity) {
        if (canceled) {
            // A cancel restores the text from saveText, or empty text when there is none. The
            // cursor goes to the end, or to 0 when the text is blank.
            TextEditor.getEditText(editor).setText(Objects.requireNonNullElse(savedText, ""));
            int selection = Utils.isBlank(TextEditor.getEditText(editor).getText()) ? 0 : TextEditor.getEditText(editor).length();
            TextEditor.getEditText(editor).setSelection(selection);
        }

        // The snapshot is dropped whether or not the edit was canceled, and the keyboard is hidden
        // either way.
        savedText = null;
        KeyboardUtils.hideActivityKeyboard(activity);
    }

    public void nextColor() {
        if (editor == null)
            return;

        int backgroundColor;
        // Wraps around: index 19 moves to 0.
        colorIndex ++;
        if (colorIndex >= BACKGROUND_COLORS.length)
            colorIndex = 0;
        backgroundColor = BACKGROUND_COLORS[colorIndex];

        editor.setBackgroundColor(backgroundColor);
        if (styleListener != null)
            styleListener.onColorChanged(backgroundColor);
    }

    public void nextFont() {
        Typeface font;

        // Wraps around: index 9 moves to 0, the default typeface.
        fontIndex ++;
        if (fontIndex >= FONTS.length)
            fontIndex = 0;

        try {
            font = FONTS[fontIndex];
        } catch (Exception e) {
            font = Typeface.DEFAULT;
            AppLog.logException(e);
        }

        // The new font is applied to the edit text and then reported to the parent.
        TextEditor.getEditText(editor).setTypeface(font);
        if (styleListener != null)
            styleListener.onFontChanged(font);
    }

    public void saveText() {
        if (editor == null)
            return;

        // A null editor text is stored as an empty string.
        savedText = TextEditor.getEditText(editor).getText() == null ? "" : TextEditor.getEditText(editor).getText().toString();
    }

    public int getColor() {
        // Reads the table from colorIndex, so it works even before the view exists.
        return BACKGROUND_COLORS[colorIndex];
    }

    public int getFontIndex() {
        return fontIndex;
    }

    public CharSequence getStoryText() {
        // Returns the trimmed text, or null when there is no editor or the text is blank.
        return editor == null || Utils.isBlank(TextEditor.getEditText(editor).getTextTrimmed()) ? null : TextEditor.getEditText(editor).getTextTrimmed();
    }

    public void setStoryText(String text) {
        // Before the editor exists the text is kept and applied later in onViewCreated.
        if (editor == null || TextEditor.getEditText(editor) == null)
            pendingText = text;
        else
            TextEditor.getEditText(editor).setText(text);
    }

    @Override
    public void onViewCreated(View itemView, Bundle savedInstanceState) {
        super.onViewCreated(itemView, savedInstanceState);

        // Applies any text that setStoryText received before the view existed, then clears it so
        // it is applied only once.
        if (pendingText != null) {
            TextEditor.getEditText(editor).setText(pendingText);
            pendingText = null;
        }

        // The extended menu is hooked up only on Android M and later; older versions disable it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            TextEditor.getEditText(editor).setExtendMenuDelegate(this::configureMenu);
        } else {
            TextEditor.getEditText(editor).setExtendMenuEnabled(false);
        }
    }

    public void showKeyboard() {
        // Shows the soft keyboard for the edit text, so the view must already exist.
        app.util.KeyboardUtils.showKeyboard(TextEditor.getEditText(editor));
    }

}
