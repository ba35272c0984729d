package com.cyvevo.ondjoss.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.MenuRes;
import androidx.annotation.StringRes;
import androidx.appcompat.view.menu.MenuBuilder;
import java.util.function.Consumer;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom sheet listing the visible items of a menu resource under an optional title. Choosing a
 * row dismisses the sheet and reports the item and its position among the shown rows.
 */
public class MenuBottomSheet extends BottomSheetDialog {

    private static final int DESTRUCTIVE_COLOR = Color.rgb(0xD3, 0x2F, 0x2F);

    private final Menu menu;
    private CharSequence title;
    private CharSequence subtitle;
    private boolean headerVisible = true;
    private boolean menuVisible = true;
    private boolean iconsVisible;
    private boolean lastItemDestructive;
    private Consumer<MenuItem> onItemSelected;
    private Consumer<Integer> onPositionSelected;

    @SuppressLint("RestrictedApi")
    public MenuBottomSheet(Context context, @MenuRes int menuRes) {
        super(context);
        menu = new MenuBuilder(context);
        new MenuInflater(context).inflate(menuRes, menu);
    }

    public Menu getMenu() {
        return menu;
    }

    @Override
    public void setTitle(@StringRes int titleId) {
        setTitle(getContext().getString(titleId));
    }

    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public void setHeaderSubtitle(CharSequence subtitle) {
        this.subtitle = subtitle;
    }

    public void setHeaderVisible(boolean visible) {
        headerVisible = visible;
    }

    public void setMenuVisible(boolean visible) {
        menuVisible = visible;
    }

    public void setIconsVisible(boolean visible) {
        iconsVisible = visible;
    }

    /**
     * Draws the last shown row in the warning colour (delete, remove, block...).
     */
    public void setLastItemDestructive(boolean destructive) {
        lastItemDestructive = destructive;
    }

    public void setOnItemSelected(Consumer<MenuItem> listener) {
        onItemSelected = listener;
    }

    public void setOnPositionSelected(Consumer<Integer> listener) {
        onPositionSelected = listener;
    }

    /**
     * Rows are built when the sheet shows, so menu items hidden before then stay out.
     */
    @Override
    public void show() {
        setContentView(buildContent());
        super.show();
    }

    List<MenuItem> visibleItems() {
        List<MenuItem> items = new ArrayList<>();
        if (!menuVisible) {
            return items;
        }
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                items.add(item);
            }
        }
        return items;
    }

    private View buildContent() {
        Context context = getContext();
        int padding = dp(16);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(0, dp(8), 0, dp(8));
        if (headerVisible && title != null) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            titleView.setPadding(padding, padding / 2, padding, subtitle == null ? padding / 2 : 0);
            layout.addView(titleView);
            if (subtitle != null) {
                TextView subtitleView = new TextView(context);
                subtitleView.setText(subtitle);
                subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                subtitleView.setPadding(padding, 0, padding, padding / 2);
                layout.addView(subtitleView);
            }
        }
        List<MenuItem> items = visibleItems();
        for (int i = 0; i < items.size(); i++) {
            final MenuItem item = items.get(i);
            final int position = i;
            TextView row = new TextView(context);
            row.setText(item.getTitle());
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinHeight(dp(48));
            row.setPadding(padding, 0, padding, 0);
            if (iconsVisible && item.getIcon() != null) {
                row.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
                row.setCompoundDrawablePadding(dp(24));
            }
            if (lastItemDestructive && i == items.size() - 1) {
                row.setTextColor(DESTRUCTIVE_COLOR);
            }
            row.setOnClickListener(v -> onRowClick(item, position));
            layout.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return layout;
    }

    void onRowClick(MenuItem item, int position) {
        dismiss();
        if (onItemSelected != null) {
            onItemSelected.accept(item);
        }
        if (onPositionSelected != null) {
            onPositionSelected.accept(position);
        }
    }

    private int dp(int value) {
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }
}
