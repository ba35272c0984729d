package widgets;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;

import app.util.Utils;

/**
 * The call screen's notices (muted, video paused, battery low), one row each, keyed by a tag.
 */
public class CallNotificationsLayout extends LinearLayout {

    private final LinkedHashMap<String, View> views = new LinkedHashMap<>();
    private Runnable onViewsUpdated;

    public CallNotificationsLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void setOnViewsUpdated(Runnable listener) {
        onViewsUpdated = listener;
    }

    public void addNotification(int iconRes, String text, String tag, boolean animated) {
        if (views.containsKey(tag)) {
            return;
        }
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int pad = Utils.dpToPxRounded(8);
        row.setPadding(pad, pad / 2, pad * 2, pad / 2);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0x66000000);
        bg.setCornerRadius(Utils.dpToPx(16));
        row.setBackground(bg);
        ImageView icon = new ImageView(getContext());
        icon.setImageResource(iconRes);
        icon.setColorFilter(0xffffffff);
        row.addView(icon, new LayoutParams(Utils.dpToPxRounded(24), Utils.dpToPxRounded(24)));
        TextView textView = new TextView(getContext());
        textView.setTextColor(0xffffffff);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textView.setText(text);
        textView.setPadding(pad, 0, 0, 0);
        row.addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.topMargin = pad / 2;
        views.put(tag, row);
        addView(row, lp);
        if (animated) {
            row.setAlpha(0f);
            row.animate().alpha(1f).setDuration(150).start();
        }
        if (onViewsUpdated != null) {
            onViewsUpdated.run();
        }
    }

    public void removeNotification(String tag) {
        View view = views.remove(tag);
        if (view == null) {
            return;
        }
        removeView(view);
        if (onViewsUpdated != null) {
            onViewsUpdated.run();
        }
    }

    /** The height the shown notices take. */
    public int getChildsHight() {
        int height = 0;
        for (View view : views.values()) {
            LayoutParams lp = (LayoutParams) view.getLayoutParams();
            height += view.getMeasuredHeight() + (lp != null ? lp.topMargin : 0);
        }
        return height;
    }
}
