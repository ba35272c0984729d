package app.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.ResultReceiver;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.List;
import java.util.function.Function;

import app.wire.core.Variant;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Utiles methods to work with the Android keyboard
 */
public final class KeyboardUtils {

    public static final HashMap<String, String> accentMap = new HashMap<String, String>() {{
        put("À", "A");
        put("Å", "A");
        put("Á", "A");
        put("Ä", "A");

        put("Ù", "U");
        put("Ú", "U");
        put("Ü", "U");

        put("Ì", "I");
        put("Í", "I");
        put("Ï", "I");
        put("Î", "I");

        put("È", "E");
        put("É", "E");
        put("Ê", "E");
        put("Ë", "E");

        put("Ò", "O");
        put("Ó", "O");
        put("Ö", "O");

        put("Ç", "C");
        put("Ñ", "N");

        put("Ÿ", "Y");
        put("Ý", "Y");
        put("Ţ", "T");
    }};

    @SuppressLint("PrivateApi")
    public static void forceShowKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            Method showSoftInputUnchecked = InputMethodManager.class.getMethod(
                    "showSoftInputUnchecked", int.class, ResultReceiver.class);
            showSoftInputUnchecked.setAccessible(true);
            showSoftInputUnchecked.invoke(imm, 0, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void hideKeyboard(View view) {
        if(view == null) return;

        try {
            final InputMethodManager manager = (InputMethodManager) view.getContext().
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            if(!manager.isActive()) return;

            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        catch(Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Hides the keyboard for an activity even if no view is in focus (i.e. no context to the view can be found
     * using the view.getContext())
     */
    public static void hideActivityKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }

        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(EditText mEditText, Context context) {
        mEditText.setFocusable(true);
        mEditText.setFocusableInTouchMode(true);
        mEditText.requestFocus();

        ((InputMethodManager) context.getSystemService(Context.
                INPUT_METHOD_SERVICE)).showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hide(View view) {
        hideKeyboard(view);
    }

    public static void showKeyboard(View view) {
        if (view == null) {
            return;
        }
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    // ---- sizes of the system bars and app bars ----

    private static int dimenByName(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static int getStatusBarHeight(Context context) {
        int h = dimenByName(context, "status_bar_height");
        return h > 0 ? h : Utils.dp(24);
    }

    public static int getNavigationBarHeight(Context context) {
        return dimenByName(context, "navigation_bar_height");
    }

    public static int getActionBarHeight(Context context) {
        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        }
        return Utils.dp(56);
    }

    public static int getActionBarSize(Context context) {
        return getActionBarHeight(context);
    }

    public static int getToolbarHeight(Context context) {
        return getActionBarHeight(context);
    }

    public static int getBarHeight(Context context) {
        return getActionBarHeight(context);
    }

    public static int getHeaderHeight(Context context) {
        return getActionBarHeight(context);
    }

    /** Status bar plus app bar: where content under the toolbar starts. */
    public static int getTopOffset(Context context) {
        return getStatusBarHeight(context) + getActionBarHeight(context);
    }

    public static int getTopInset(Context context) {
        return getStatusBarHeight(context);
    }

    public static int getInsetTop(View view) {
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(view);
        if (insets != null) {
            return insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
        }
        return getStatusBarHeight(view.getContext());
    }

    public static int getBottomInset(Context context) {
        return getNavigationBarHeight(context);
    }

    public static int getBottomBarHeight(Context context) {
        return Utils.dp(56) + getNavigationBarHeight(context);
    }

    public static int getBackButtonSize(Context context) {
        return getActionBarHeight(context);
    }

    public static int getToolbarButtonSize(Context context) {
        return getActionBarHeight(context);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static float getButtonElevation(Context context) {
        return 2 * context.getResources().getDisplayMetrics().density;
    }

    // ---- backgrounds ----

    private static Drawable themeDrawable(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            Drawable d = a.getDrawable(0);
            return d != null ? d : new ColorDrawable(Color.TRANSPARENT);
        } finally {
            a.recycle();
        }
    }

    public static Drawable getSelectableBackground(Context context) {
        return themeDrawable(context, android.R.attr.selectableItemBackground);
    }

    public static Drawable createSelectorDrawable(Context context) {
        return themeDrawable(context, android.R.attr.selectableItemBackgroundBorderless);
    }

    public static Drawable getSelectableForeground(Context context) {
        return getSelectableBackground(context);
    }

    public static Drawable getSelectorDrawable(Context context) {
        return getSelectableBackground(context);
    }

    public static Drawable createSelectableBackground(Context context) {
        return getSelectableBackground(context);
    }

    public static Drawable createItemBackground(Context context) {
        return createSelectorDrawable(context);
    }

    public static Drawable getSelectorBackground(Context context) {
        return createSelectorDrawable(context);
    }

    public static Drawable getIconButtonBackground(Context context) {
        return createSelectorDrawable(context);
    }

    public static Drawable getForegroundDrawable(Context context) {
        return getSelectableBackground(context);
    }

    public static Drawable rippleDrawable(Context context) {
        return getSelectableBackground(context);
    }

    public static Drawable getRipple(Context context) {
        return getSelectableBackground(context);
    }

    public static Drawable createSelectorBackground(Context context) {
        return createSelectorDrawable(context);
    }

    public static Drawable createForeground(Context context) {
        return getSelectableBackground(context);
    }

    public static Drawable getBackground(Context context) {
        return createSelectorDrawable(context);
    }

    /** Rounded button shape with a ripple in the pressed colour. */
    public static Drawable createButtonBackground(Context context) {
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(Utils.dp(4));
        shape.setColor(Color.TRANSPARENT);
        GradientDrawable mask = new GradientDrawable();
        mask.setCornerRadius(Utils.dp(4));
        mask.setColor(Color.WHITE);
        return new RippleDrawable(ColorStateList.valueOf(0x20000000), shape, mask);
    }

    public static Drawable getButtonBackground(Context context) {
        return createButtonBackground(context);
    }

    public static Drawable createCircleBackground(Context context) {
        GradientDrawable mask = new GradientDrawable();
        mask.setShape(GradientDrawable.OVAL);
        mask.setColor(Color.WHITE);
        return new RippleDrawable(ColorStateList.valueOf(0x20000000), null, mask);
    }

    /** Circle filled in the accent colour when checked, empty otherwise. */
    public static Drawable createCheckBackground(Context context) {
        GradientDrawable checked = new GradientDrawable();
        checked.setShape(GradientDrawable.OVAL);
        checked.setColor(ThemeColors.getColor(ThemeColors.ACCENT));
        GradientDrawable unchecked = new GradientDrawable();
        unchecked.setShape(GradientDrawable.OVAL);
        unchecked.setStroke(Utils.dp(2), Color.WHITE);
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_checked}, checked);
        states.addState(new int[0], unchecked);
        return states;
    }

    public static void styleView(View view, Drawable background) {
        view.setBackground(background != null ? background : getSelectableBackground(view.getContext()));
    }

    public static void applyStateSet(View view, int[] stateSet) {
        Drawable bg = view.getBackground();
        if (bg != null) {
            bg.setState(stateSet);
        }
        view.refreshDrawableState();
    }

    public static void swapFabIcon(ImageView fab, int iconRes) {
        fab.animate().cancel();
        fab.setImageResource(iconRes);
    }

    /** Sets the typeface and text size (sp) on every TextView under the group. */
    public static void applyTypeface(View root, Typeface typeface, int textSizeSp) {
        if (root instanceof TextView) {
            ((TextView) root).setTypeface(typeface);
            ((TextView) root).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        } else if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyTypeface(group.getChildAt(i), typeface, textSizeSp);
            }
        }
    }

    public static void tintMenuItems(int color, MenuItem... items) {
        for (MenuItem item : items) {
            if (item != null && item.getIcon() != null) {
                item.getIcon().mutate().setTint(color);
            }
        }
    }

    public static void prepareActionMode(Context context) {
        if (context instanceof Activity) {
            hideActivityKeyboard((Activity) context);
        }
    }

    /** A short horizontal shake (wrong PIN, invalid input): amplitude px, repeated n more times. */
    public static void shakeView(View view, float amplitude, int repeat) {
        if (view == null) {
            return;
        }
        if (repeat >= 6) {
            view.setTranslationX(0);
            return;
        }
        view.animate().translationX(repeat % 2 == 0 ? amplitude : -amplitude).setDuration(50)
                .withEndAction(() -> shakeView(view, amplitude, repeat + 1)).start();
    }

    public static void shake(View view, float amplitude, int repeat) {
        shakeView(view, amplitude, repeat);
    }

    // ---- windows and system bars ----

    public static void setLightStatusBar(Window window) {
        if (window != null) {
            new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(true);
        }
    }

    public static void setLightNavigationBar(Window window) {
        if (window != null) {
            new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightNavigationBars(true);
        }
    }

    public static void setNavBarIconsDark(Window window) {
        setLightNavigationBar(window);
    }

    public static void applyStatusBarStyle(Window window) {
        if (window != null) {
            window.setStatusBarColor(Color.TRANSPARENT);
            setLightStatusBar(window);
        }
    }

    public static void applyNavigationBarStyle(Window window) {
        if (window != null) {
            window.setNavigationBarColor(Color.WHITE);
            setLightNavigationBar(window);
        }
    }

    public static void updateNavigationBar(Window window) {
        applyNavigationBarStyle(window);
    }

    public static void styleNavigationBar(Window window) {
        applyNavigationBarStyle(window);
    }

    public static void updateSystemBars(Window window) {
        applyStatusBarStyle(window);
        applyNavigationBarStyle(window);
    }

    public static void applyWindowStyle(Window window) {
        updateSystemBars(window);
    }

    public static void styleDialogWindow(Window window) {
        updateSystemBars(window);
    }

    /** Draws the content behind the system bars. */
    public static void setupWindow(Window window) {
        if (window != null) {
            WindowCompat.setDecorFitsSystemWindows(window, false);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
    }

    /** Call screens: shown over the lock screen, screen kept on. */
    public static void applyWindowFlags(Window window) {
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    /** Gives the dialog's buttons the accent colour; count is how many buttons it may have. */
    public static void setupDialog(Dialog dialog, int count) {
        if (!(dialog instanceof android.app.AlertDialog)) {
            return;
        }
        for (int i = 1; i <= count; i++) {
            TextView b = ((android.app.AlertDialog) dialog).getButton(-i);
            if (b != null) {
                b.setTextColor(ThemeColors.getColor(ThemeColors.ACCENT));
            }
        }
    }

    // ---- text ----

    /** HTML-like markup (b, i, a...) to styled text. */
    public static Spannable fromHtml(CharSequence text, int flags) {
        return new SpannableStringBuilder(Html.fromHtml(text == null ? "" : text.toString(), flags));
    }

    public static Spannable formatText(CharSequence text, int flags) {
        return fromHtml(text, flags);
    }

    public static CharSequence formatMarkup(CharSequence text, int flags) {
        return fromHtml(text, flags);
    }

    /** The markup's plain text. */
    public static String formatMarkup(CharSequence text) {
        return fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString();
    }

    public static Spannable toSpannable(CharSequence text, int flags) {
        return fromHtml(text, flags);
    }

    public static Spannable toStyledText(CharSequence text, int flags) {
        return fromHtml(text, flags);
    }

    public static Spannable highlight(CharSequence text, int flags) {
        return fromHtml(text, flags);
    }

    /** Links web addresses, e-mails and phone numbers; returns how many links the text holds. */
    public static int addLinks(Spannable text) {
        if (text == null) {
            return 0;
        }
        Linkify.addLinks(text, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        return text.getSpans(0, text.length(), URLSpan.class).length;
    }

    public static int countEmojiSpans(Spannable text, boolean all) {
        if (text == null) {
            return 0;
        }
        return text.getSpans(0, text.length(), ReplacementSpan.class).length;
    }

    /**
     * Applies the text entities (flag 1 monospace, 2 code block, 3 bold, 4 italic, 5 strike, 6
     * underline, 8 link with the address in value) to text[0], each over index .. index + offset.
     * Returns how many spans were added.
     */
    public static int applyEntitySpans(CharSequence[] text, List<?> entities, Function<Integer, ?> userLookup) {
        if (text == null || text.length == 0 || text[0] == null || entities == null || entities.isEmpty()) {
            return 0;
        }
        Spannable out = text[0] instanceof Spannable ? (Spannable) text[0] : new SpannableStringBuilder(text[0]);
        int count = 0;
        for (Object o : entities) {
            if (!(o instanceof Variant)) {
                continue;
            }
            Variant v = (Variant) o;
            int start = v.index;
            int end = v.index + v.offset;
            if (start < 0 || v.offset <= 0 || end > out.length()) {
                continue;
            }
            Object span;
            switch (v.flag) {
                case 1:
                case 2:
                    span = new TypefaceSpan("monospace");
                    break;
                case 3:
                    span = new StyleSpan(Typeface.BOLD);
                    break;
                case 4:
                    span = new StyleSpan(Typeface.ITALIC);
                    break;
                case 5:
                    span = new StrikethroughSpan();
                    break;
                case 6:
                    span = new UnderlineSpan();
                    break;
                case 8:
                    span = new URLSpan(v.value != null ? v.value.toString() : out.subSequence(start, end).toString());
                    break;
                default:
                    span = null;
            }
            if (span != null) {
                out.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                count++;
            }
        }
        text[0] = out;
        return count;
    }

    public static void applyEntities(CharSequence[] text, List<?> entities, Function<Integer, ?> userLookup) {
        applyEntitySpans(text, entities, userLookup);
    }

    public static void applyEntities(CharSequence[] text, List<?> entities, Function<Integer, ?> userLookup, Function<Void, ?> onAction) {
        applyEntitySpans(text, entities, userLookup);
    }

    public static void applyVariants(CharSequence[] text, List<?> entities, Function<Integer, ?> userLookup) {
        applyEntitySpans(text, entities, userLookup);
    }

    public static void applyHighlights(CharSequence[] text, List<?> entities, Function<Integer, ?> userLookup) {
        applyEntitySpans(text, entities, userLookup);
    }

    public static void applyFormatting(CharSequence[] text, List<?> entities, Function<Integer, ?> userLookup) {
        applyEntitySpans(text, entities, userLookup);
    }

    public static void replaceMentions(CharSequence[] text, List<?> entities, Function<Integer, ?> userLookup) {
        applyEntitySpans(text, entities, userLookup);
    }
}
