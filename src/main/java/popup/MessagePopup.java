package popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.util.ThemeColors;
import app.util.Utils;

/**
 * A small bubble over a message: a title line and a text line. It closes on a touch outside it or
 * when the list scrolls.
 */
public final class MessagePopup {

    private MessagePopup() {
    }

    public static PopupWindow show(Context context, View anchor, String text, String title, View list) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = Utils.dp(10.0F);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackground(ThemeColors.createRoundedDrawable(Utils.dp(8.0F), ThemeColors.getColor(ThemeColors.colorKeyCard)));
        if (title != null && !title.isEmpty()) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextColor(ThemeColors.getColor(ThemeColors.TEXT_PRIMARY));
            titleView.setTextSize(15);
            layout.addView(titleView);
        }
        if (text != null && !text.isEmpty()) {
            TextView textView = new TextView(context);
            textView.setText(text);
            textView.setTextColor(ThemeColors.getColor(ThemeColors.TEXT_SECONDARY));
            textView.setTextSize(13);
            layout.addView(textView);
        }
        PopupWindow popup = new PopupWindow(layout, -2, -2, false);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(new ColorDrawable(0));
        layout.setOnClickListener(v -> popup.dismiss());
        if (list != null) {
            ViewTreeObserver.OnScrollChangedListener scrollListener = popup::dismiss;
            list.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
            popup.setOnDismissListener(() -> list.getViewTreeObserver().removeOnScrollChangedListener(scrollListener));
        }
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int y = Math.max(0, location[1] - layout.getMeasuredHeight());
        popup.showAtLocation(anchor, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, y);
        return popup;
    }
}
