package com.cyvevo.ondjoss.components.smiley;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.smiley.listeners.DismissListener;
import com.cyvevo.ondjoss.data.DataManager;
import com.cyvevo.ondjoss.utils.FastLog;
import com.cyvevo.ondjoss.utils.ResourceUtils;
import com.cyvevo.ondjoss.utils.ThemeColors;

/**
 * Toggle button that switches its icon when the smiley submenu is shown or dismissed
 */
public class SmileyToggle extends androidx.appcompat.widget.l implements Runnable, DismissListener {

    /**
     * Shows a arrow pointing on (Not active) status
     */
    private Drawable onIcon;

    /**
     * Shows a arrow pointing off (active) status
     */
    private Drawable offIcon;

    public SmileyToggle(Context context) {
        super(context);
        // Both constructors tint, so the icons exist before showOnIcon is called. The theme is
        // read only here, so a later theme change does not retint the icons.
        tintIcons();
    }

    public SmileyToggle(Context context, AttributeSet set) {
        super(context, set);
        tintIcons();
    }

    /**
     * Tints the icons to the color of the theme
     */
    private void tintIcons() {
        // Check if the current theme is light
        int color = DataManager.getInstance().isLightThemeEnabled() ?
                ResourceUtils.getColor(R.color.blue_grey_700) :
                ThemeColors.getColor(ThemeColors.SECONDARY_ICON);

        onIcon = ContextCompat.getDrawable(getContext(),
                R.drawable.ripple_toggle_on_icon);
        offIcon = ContextCompat.getDrawable(getContext(),
                R.drawable.ripple_toggle_off_icon);

        // tint icons to the correct color
        try {
            // mutate keeps the tint off other drawables that share the same state, and SRC_IN
            // keeps the icon shape while replacing its color. If getDrawable returned null, the
            // NullPointerException is logged and tinting stops there.
            onIcon.mutate().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            offIcon.mutate().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        } catch (NullPointerException e) {
            FastLog.d(e);
        }
        showOnIcon();
    }

    /**
     * Sets up the listeners so that dismiss changes as needed
     * @param manager
     */
    public void registerListeners(SmileyObserver manager) {
        // run switches to offIcon and onDismiss switches back to onIcon, so registering both keeps
        // the icon in step with the manager.
        manager.addDismissListener(this);
        manager.addRunnable(this);
    }

    /**
     * Shows the on icon
     */
    public void showOnIcon() {
        setImageDrawable(onIcon);
    }

    /**
     * Show off icon
     */
    public void showOffIcon() {
        setImageDrawable(offIcon);
    }

    @Override
    public void onDismiss() {
        showOnIcon();
    }

    @Override
    public void run() {
        showOffIcon();
    }
}
