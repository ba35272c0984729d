package app.chat;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvevo.ondjoss.R;

import app.util.KeyboardUtils;
import app.util.Utils;

/**
 * Bottom bar of the crop mode: cancel, the three tool buttons (rotate, flip, reset) and done.
 */
public class FormatBar extends LinearLayout {
    public final ImageButton[] buttons;
    public final TextView cancelButton, doneButton;

    public FormatBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        cancelButton = createTextButton(context, R.string.cancel);
        addView(cancelButton, new LayoutParams(-2, -1));
        int[] icons = {R.drawable.ic_rotate_90_degrees_ccw_white_24dp, R.drawable.ic_camera_flip, R.drawable.ic_refresh_white_24dp};
        int[] labels = {R.string.rotate, R.string.flip, R.string.reset};
        buttons = new ImageButton[icons.length];
        for (int i = 0; i < icons.length; i++) {
            ImageButton button = new ImageButton(context);
            button.setImageResource(icons[i]);
            button.setContentDescription(context.getString(labels[i]));
            button.setBackground(KeyboardUtils.getSelectableBackground(context));
            addView(button, new LayoutParams(0, -1, 1f));
            buttons[i] = button;
        }
        doneButton = createTextButton(context, R.string.done);
        addView(doneButton, new LayoutParams(-2, -1));
    }

    private static TextView createTextButton(Context context, int text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setPadding(Utils.dpToPxRounded(16), 0, Utils.dpToPxRounded(16), 0);
        view.setBackground(KeyboardUtils.getSelectableBackground(context));
        return view;
    }
}
