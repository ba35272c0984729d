package app.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.ResultReceiver;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Utiles methods to work with the Android keyboard
 */
public final class KeyboardUtils2 {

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
        put("Ţ", "Y");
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

}
