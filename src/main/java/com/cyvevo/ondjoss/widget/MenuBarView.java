/*
 * Builds a horizontal action bar from a Menu that a callback fills: a close button, a title, a
 * weighted spacer, then buttons for the items that fit and an overflow button whose popup lists
 * the rest. attachCallback clears the menu, lets the callback fill it and, if the callback returns
 * true, adds the views and springs the bar's scaleX open; the returned ToolbarListener lets
 * callers retitle, rebuild or collapse the bar. startActionMode wraps a ToolbarListener in an
 * ActionMode that acts as the callback, fading the bar out and reporting destruction once it
 * closes.
 */
package com.cyvevo.ondjoss.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.view.menu.ActionMenuItem;
import androidx.appcompat.widget.PopupMenu;

import app.util.Fonts;
import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;

import com.cyvevo.ondjoss.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A horizontal bar built from a Menu filled by MenuCallback: close button, title, spacer, action
 * buttons and an optional overflow button. It slides along x with a SpringAnimation.
 */
public class MenuBarView extends LinearLayout {
    /**
     * Taken from a PopupMenu with no anchor that is then discarded; the menu just stores the
     * callback's items.
     */
    private final Menu menu;
    private int popupTheme;
    /**
     * The spring currently driving scaleX; animateExpansion cancels and replaces it.
     */
    private androidx.dynamicanimation.animation.SpringAnimation scaleAnimator;
    private ImageButton closeButton;
    private TextView titleView;
    private MenuCallback callback;
    /**
     * Handle returned by attachCallback; its expand and collapse rebuild or tear down the bar's
     * children.
     */
    private final ToolbarListener listener = new ToolbarListener() {
        private void removeAll() {
            MenuBarView.this.removeAllViews();
        }

        public void setTitle(String title) {
            getTitleView(MenuBarView.this).setText(title);
        }

        public void collapse() {
            if (getCallback(MenuBarView.this) != null) {
                getCallback(MenuBarView.this).onClose();
            }
            // onClose runs before the spring starts, while children are removed only when scaleX
            // reaches 0; if a later animation replaces this spring first, the removal is skipped.
            animateFrom(MenuBarView.this, false, () -> removeAll());
        }

        public void expand() {
            // Removing all children first avoids adding the same close button and title twice,
            // which addView rejects for a view that already has a parent.
            removeAllViews();
            rebuild(MenuBarView.this);
        }
    };

    static MenuCallback getCallback(MenuBarView bar) {
        return bar.callback;
    }

    static TextView getTitleView(MenuBarView bar) {
        return bar.titleView;
    }

    static void rebuild(MenuBarView bar) {
        bar.addBaseViews();
    }

    static void animateFrom(MenuBarView bar, boolean show, Runnable onEnd) {
        bar.animateExpansion(show, onEnd);
    }

    public MenuBarView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        menu = new PopupMenu(context, null).getMenu();
        setBackgroundColor(ThemeColors.getColor(ThemeColors.menuBarBackground));
    }

    private View addItemButton(MenuEntry menuEntry) {
        ImageButton imageButton = new ImageButton(getContext());
        // The overflow button (null entry) is 40dp wide, item buttons 48dp, all 48dp tall.
        addView(imageButton, Utils.dpToPxRounded(menuEntry == null ? 40.0f : 48.0f), Utils.dpToPxRounded(48.0f));
        if (menuEntry == null) {
            imageButton.setImageResource(R.drawable.ic_more_shadow);
        } else {
            imageButton.setImageDrawable(menuEntry.icon);
            imageButton.setOnClickListener(view -> onItemClick(menuEntry, view));
        }
        imageButton.setColorFilter(ThemeColors.getColor(ThemeColors.menuBarIcon));
        imageButton.setBackground(KeyboardUtils.createSelectorDrawable(getContext()));
        return imageButton;
    }

    private void layoutMenuItems() {
        // Before the bar is laid out, falls back to the measured width, then the screen width.
        int width = getWidth();
        if (width == 0) {
            width = getMeasuredWidth();
            if (width == 0) {
                width = Utils.screenSize.x;
            }
        }
        List<MenuEntry> entries = new ArrayList<>();
        int overflowCount = 0;
        int alwaysCount = 0;
        int ifRoomCount = 0;
        for (int index = 0; index < this.menu.size(); index++) {
            MenuItem item = this.menu.getItem(index);
            // Hidden items are left out of both the bar and the overflow popup.
            if (item.isVisible()) {
                MenuEntry menuEntry = new MenuEntry(item.getItemId(), item.getTitle());
                // Non-MenuItemImpl items are always-shown only if they are ActionMenuItem, otherwise
                // overflow. requiresActionButton is checked before requestsActionButton.
                if (!(item instanceof MenuItemImpl)) {
                    menuEntry.showAction = item instanceof ActionMenuItem ? 1 : 3;
                } else if (((MenuItemImpl) item).requiresActionButton()) {
                    menuEntry.showAction = 1;
                } else if (((MenuItemImpl) item).requestsActionButton()) {
                    menuEntry.showAction = 2;
                } else {
                    menuEntry.showAction = 3;
                }
                if (menuEntry.showAction == 1) {
                    alwaysCount++;
                } else if (menuEntry.showAction == 2) {
                    ifRoomCount++;
                } else {
                    overflowCount++;
                }
                // The menu index keeps the callback's order among items of the same kind after
                // sorting.
                menuEntry.order = index;
                menuEntry.icon = item.getIcon();
                entries.add(menuEntry);
            }
        }
        // Sorted by showAction then index, so always-shown entries come first, then if-room, then
        // overflow; the placing loop below relies on this order.
        Collections.sort(entries, (first, second) -> compareItems(first, second));
        boolean needsOverflow = overflowCount > 0;
        // Room left for if-room buttons: width minus the 56dp close button and the title's 16dp
        // margin, minus "700" in the title font, minus 48dp per always item. At 3px per dp, 1080px
        // with "700" at 60px and two always items gives 1080 - 216 - 60 - 288 = 516px, and 516 /
        // 144 = 3 slots.
        int available = (int) (width - Utils.dpToPxRounded(72.0f) - this.titleView.getPaint().measureText("700")) - alwaysCount * Utils.dpToPxRounded(48.0f);
        int ifRoomSlots;
        if (available > 0 && ifRoomCount > 0) {
            ifRoomSlots = available / Utils.dpToPxRounded(48.0f);
        } else {
            ifRoomSlots = 0;
        }
        // Items that don't fit in the bar go to the overflow menu
        if (!needsOverflow && ifRoomCount > ifRoomSlots) {
            needsOverflow = true;
        }
        for (int i = 0; i < entries.size(); i++) {
            MenuEntry entry = entries.get(i);
            // Always-shown entries are placed unconditionally, if-room entries take one slot each,
            // and overflow entries are skipped and stay in the list.
            if (entry.showAction != 1) {
                if (entry.showAction != 2) {
                    continue;
                }
                if (ifRoomSlots <= 0) {
                    // Once slots run out, every later entry is if-room or overflow, so the loop
                    // stops and leaves them all for the popup.
                    break;
                }
                ifRoomSlots--;
            }
            addItemButton(entry);
            // Placed entries are removed and i stepped back, so entries ends up holding just what
            // the popup lists.
            entries.remove(i);
            i--;
        }
        if (needsOverflow) {
            View moreButton = addItemButton(null);
            // popupTheme is read here, so setPopupTheme takes effect on the next build.
            PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(getContext(), this.popupTheme), moreButton);
            for (MenuEntry entry : entries) {
                // Items carry only id and title with order 0, so they appear in the sorted order
                // they are added.
                popupMenu.getMenu().add(0, MenuEntry.getItemId(entry), 0, MenuEntry.getTitle(entry));
            }
            // The callback receives the popup's own MenuItem, which matches the original in menu
            // only by id and title.
            popupMenu.setOnMenuItemClickListener(selected -> onOverflowItemSelected(selected));
            moreButton.setOnClickListener(view -> showOverflow(popupMenu, view));
        }
    }

    private void addBaseViews() {
        // closeButton and titleView exist only after attachCallback has run.
        addView(this.closeButton, LayoutParamsFactory.createLinearParams(Utils.dpToPxRounded(56.0f), Utils.dpToPxRounded(48.0f)));
        addView(this.titleView, LayoutParamsFactory.createLinearParamsFull(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL, Utils.dpToPxRounded(16.0f), 0, 0, 0));
        // Zero-width spacer with weight 1 pushes the item buttons to the end of the bar.
        addView(new View(getContext()), new LinearLayout.LayoutParams(0, 1, 1.0f));
        layoutMenuItems();
    }

    private void onItemClick(MenuEntry menuEntry, View view) {
        // Looks the item up by id so the callback gets the original MenuItem from menu.
        this.callback.onMenuItemSelected(this.menu.findItem(MenuEntry.getItemId(menuEntry)));
    }

    private static int compareItems(MenuEntry menuEntry, MenuEntry menuEntry2) {
        if (menuEntry.showAction == menuEntry2.showAction) {
            return Integer.compare(menuEntry.order, menuEntry2.order);
        }
        return Integer.compare(menuEntry.showAction, menuEntry2.showAction);
    }

    private boolean onOverflowItemSelected(MenuItem menuItem) {
        return this.callback.onMenuItemSelected(menuItem);
    }

    private static void showOverflow(PopupMenu popupMenu, View view) {
        popupMenu.show();
    }

    private void onCloseClicked(View view) {
        this.listener.collapse();
    }

    private static void runOnEnd(Runnable runnable, androidx.dynamicanimation.animation.DynamicAnimation animation, boolean canceled, float value, float velocity) {
        runnable.run();
    }

    private void animateExpansion(boolean show, Runnable runnable) {
        if (this.scaleAnimator != null) {
            androidx.dynamicanimation.animation.SpringAnimation previous = this.scaleAnimator;
            // The field is cleared before cancel so the old spring's end listener, which also
            // fires on cancel, no longer matches scaleAnimator and skips its runnable.
            this.scaleAnimator = null;
            previous.cancel();
        }
        this.scaleAnimator = new androidx.dynamicanimation.animation.SpringAnimation(MenuBarView.this, androidx.dynamicanimation.animation.DynamicAnimation.SCALE_X, show ? 1.0f : 0.0f);
        // A damping ratio of 1 settles without overshoot; opening uses a softer spring than
        // closing.
        this.scaleAnimator.getSpring().setDampingRatio(1.0f);
        this.scaleAnimator.getSpring().setStiffness(show ? 200.0f : 1500.0f);
        if (runnable != null) {
            this.scaleAnimator.addEndListener((animation, canceled, value, velocity) -> {
                // Runs the runnable only if this spring was not replaced by a later call.
                if (animation == this.scaleAnimator) {
                    runOnEnd(runnable, animation, canceled, value, velocity);
                }
            });
        }
        this.scaleAnimator.start();
    }

    public void setPopupTheme(int popupTheme) {
        this.popupTheme = popupTheme;
    }

    public ToolbarListener attachCallback(MenuCallback menuCallback) {
        // The title and close button are created once and reused across attachCallback calls.
        if (this.titleView == null) {
            this.titleView = new TextView(getContext());
            this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
            this.titleView.setTypeface(Fonts.getTypeface());
            this.titleView.setTextColor(ThemeColors.getColor(ThemeColors.menuBarIcon));
            this.closeButton = new ImageButton(getContext());
            this.closeButton.setImageResource(R.drawable.ic_close_white_24dp);
            this.closeButton.setColorFilter(ThemeColors.getColor(ThemeColors.menuBarIcon));
            this.closeButton.setOnClickListener(view -> onCloseClicked(view));
            this.closeButton.setBackground(KeyboardUtils.createSelectorDrawable(getContext()));
        }
        this.callback = menuCallback;
        // Drops the previous callback's items before the new one fills the menu.
        this.menu.clear();
        // If onCreateMenu returns false no views are added, but the listener is still returned.
        if (menuCallback.onCreateMenu(this.listener, this.menu)) {
            addBaseViews();
            animateExpansion(true, null);
        }
        return this.listener;
    }

    /**
     * Shows the bar for the given listener: the bar fades in, the listener fills the menu, and its
     * onDestroyActionMode runs once the bar closes, either from the close button or finish().
     */
    public ActionMode startActionMode(ToolbarListener toolbarListener) {
        ActionMode mode = new ActionMode(toolbarListener);
        // Removes earlier content and cancels a pending fade-out from an earlier onClose, then
        // restores full opacity before the new session builds.
        removeAllViews();
        animate().cancel();
        setAlpha(1.0f);
        attachCallback(mode);
        return mode;
    }

    /**
     * The handle of one selection session on this bar.
     */
    public class ActionMode implements MenuCallback {
        private final ToolbarListener toolbarListener;
        /**
         * Set by onClose; afterwards invalidate and finish do nothing.
         */
        private boolean finished;

        ActionMode(ToolbarListener toolbarListener) {
            this.toolbarListener = toolbarListener;
        }

        public void setTitle(String title) {
            // Goes through the bar's listener, so the title view must exist, which attachCallback
            // ensures.
            listener.setTitle(title);
        }

        /** Rebuilds the buttons from the menu after the listener changed its items. */
        public void invalidate() {
            if (!finished) {
                listener.expand();
            }
        }

        public void finish() {
            if (!finished) {
                // collapse calls onClose through the callback, which sets finished.
                listener.collapse();
            }
        }

        @Override
        public boolean onCreateMenu(ToolbarListener toolbar, Menu menu) {
            // The session shows views only if the wrapped listener returns true here.
            return toolbarListener.onCreateActionMode(this, menu);
        }

        @Override
        public boolean onMenuItemSelected(MenuItem menuItem) {
            return toolbarListener.onActionItemClicked(menuItem);
        }

        @Override
        public void onClose() {
            finished = true;
            // The fade runs alongside the scaleX spring that collapse started.
            animate().alpha(0.0f).setDuration(150L);
            toolbarListener.onDestroyActionMode();
        }
    }

    /**
     * Contract for whoever drives the bar: fill the menu and return true to show it, handle item
     * clicks, and learn of closing.
     */
    public interface MenuCallback {
        boolean onCreateMenu(ToolbarListener toolbarListener, Menu menu);

        boolean onMenuItemSelected(MenuItem menuItem);

        void onClose();
    }

    /**
     * The bar's handle (setTitle, collapse, expand) for attachCallback users, and the callbacks of
     * startActionMode users.
     */
    public interface ToolbarListener {
        /**
         * Defaults let each kind of user override only the methods on its side.
         */
        default void setTitle(String str) {}

        default void collapse() {}

        default void expand() {}

        /**
         * The default false keeps an action mode from adding any views.
         */
        default boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        default boolean onActionItemClicked(MenuItem item) {
            return false;
        }

        default void onDestroyActionMode() {}
    }

    private static class MenuEntry {
        private final int itemId;
        private final CharSequence title;
        public Drawable icon;
        public int order;
        // 1 = always shown, 2 = shown if room, 3 = overflow only
        public int showAction;

        public MenuEntry(int itemId, CharSequence title) {
            this.itemId = itemId;
            this.title = title;
        }

        static int getItemId(MenuEntry menuEntry) {
            return menuEntry.itemId;
        }

        static CharSequence getTitle(MenuEntry menuEntry) {
            return menuEntry.title;
        }
    }
}
