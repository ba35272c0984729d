/*
 * Base for screens that either drive a Toolbar found in their view under R.id.toolbar or, when
 * none remains, push the title and subtitle to the activity and its action bar. onViewCreated
 * applies system bar colors from getToolbarColors to the root view, finds the toolbar, drops it
 * for tab arguments, then runs setupToolbar, which locates the title and subtitle TextViews,
 * styles them and installs the menu and navigation icon. Title, subtitle and marquee flags live in
 * fields, so setters called before the view exists take effect later, and setupToolbar reruns on
 * configuration change. started and hidden, kept by onResume, onPause and onHiddenChanged, decide
 * when the onShow and onHide hooks run.
 */
package app.base2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.base.BaseFragment;
import app.base.DataCallback;
import app.base.FragmentHostActivity;
import app.base.Navigator;
import app.base.ResultDispatcher;
import app.base.ResultListener;
import app.base.ScreenCallbacks;
import app.base.SystemBarColorTarget;

import app.util.Fonts;
import app.util.ThemeColors;
import app.util.Utils;

public abstract class ToolbarFragment extends BaseFragment implements DataCallback, ScreenCallbacks {

    /**
     * Receives dispatchResult calls; while null, results are dropped.
     */
    private ResultListener resultListener;
    private CharSequence title;
    private CharSequence subtitle;
    /**
     * Both marquee flags start true and are applied to the text views by updateTextViews.
     */
    private boolean titleMarquee = true;
    private boolean subtitleMarquee = true;
    private Toolbar toolbar;
    private View rootView;
    protected TextView titleView;
    protected TextView subtitleView;
    /**
     * Set by setHasOptionsMenu; setupToolbar and populateMenu only inflate a menu while it is
     * true.
     */
    protected boolean menuEnabled;
    /**
     * Stays false until onViewCreated, so setSubtitle before then does not touch the action bar
     * when there is no toolbar.
     */
    private boolean useActionBar;
    /**
     * True between onResume and onPause; onHiddenChanged only fires hooks while it is true.
     */
    private boolean started;
    /**
     * Last value seen by onHiddenChanged, compared against the next one to detect a real change.
     */
    private boolean hidden;
    /**
     * Derived in updateScreenWidth from screenWidthDp; for example 960 gives true and 600 gives
     * false, since the cut-off is 924.
     */
    private boolean isTablet;
    private int screenWidthDp;

    private void setupToolbar() {
        // Placeholder texts identify the toolbar's title and subtitle views among its children.
        toolbar.setTitle("[title]");
        toolbar.setSubtitle("[subtitle]");
        // Because the placeholders are set at the start of every call, a rerun from
        // onConfigurationChanged finds the views again even after they showed the real title.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView) {
                TextView tv = (TextView) child;
                String text = tv.getText().toString();
                if ("[title]".equals(text)) {
                    titleView = tv;
                } else if ("[subtitle]".equals(text)) {
                    subtitleView = tv;
                }
            }
        }
        if (titleView != null) {
            titleView.setTypeface(Fonts.titleFont());
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
            // The title color comes from the theme unless isFeatureEnabled is true, in which case
            // a fixed color constant is used.
            if (!isFeatureEnabled()) {
                titleView.setTextColor(ThemeColors.getColor(ThemeColors.TITLE_TEXT));
            } else {
                titleView.setTextColor(-16777216);
            }
        }
        if (subtitleView != null) {
            subtitleView.setTypeface(Fonts.subtitleFont());
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
            subtitleView.setTextColor(ThemeColors.getColor(ThemeColors.SUBTITLE_TEXT));
        }
        // A null title is set explicitly so the placeholder text does not stay visible.
        if (title != null) {
            toolbar.setTitle(title);
        } else {
            toolbar.setTitle((CharSequence) null);
        }
        if (subtitle != null) {
            toolbar.setSubtitle(subtitle);
        } else {
            toolbar.setSubtitle((CharSequence) null);
        }
        // The click listener routes toolbar menu items to the fragment's onOptionsItemSelected.
        if (menuEnabled) {
            populateMenu();
            toolbar.setOnMenuItemClickListener(this::onOptionsItemSelected);
        }
        // The back arrow takes precedence over the menu icon; if neither applies, the navigation
        // icon is left as it was.
        if (shouldShowBackButton()) {
            Drawable navIcon = ContextCompat.getDrawable(toolbar.getContext(), com.cyvevo.ondjoss.R.drawable.ic_arrow_back_black_24dp);
            int navIconColor = getNavIconColor();
            // Mutating first keeps the tint from changing the drawable shared with other users of
            // the same resource.
            navIcon = navIcon.mutate();
            if (Build.VERSION.SDK_INT < 21) {
                navIcon.setColorFilter(new PorterDuffColorFilter(navIconColor, PorterDuff.Mode.SRC_IN));
            } else {
                navIcon.setTint(navIconColor);
            }
            toolbar.setNavigationIcon(navIcon);
        } else if (useMenuNavigationIcon()) {
            Drawable navIcon2 = ContextCompat.getDrawable(toolbar.getContext(), com.cyvevo.ondjoss.R.drawable.ic_menu_white_24dp).mutate();
            // The icon color is read from the theme's secondary text color, with a fixed fallback,
            // and the TypedArray is recycled once the color is read.
            TypedArray ta = toolbar.getContext().obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
            int color = ta.getColor(0, -16777216);
            navIcon2 = navIcon2.mutate();
            if (Build.VERSION.SDK_INT < 21) {
                navIcon2.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            } else {
                navIcon2.setTint(color);
            }
            ta.recycle();
            toolbar.setNavigationIcon(navIcon2);
        }
        // The listener is set even without an icon, and every navigation click calls goBack.
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
    }

    /**
     * Clears the toolbar menu and, while menuEnabled, refills it through onCreateOptionsMenu, so
     * calling it with the flag off leaves an empty menu.
     */
    private void populateMenu() {
        Menu menu = toolbar.getMenu();
        menu.clear();
        if (menuEnabled) {
            MenuInflater inflater = new MenuInflater(getActivity());
            onCreateOptionsMenu(menu, inflater);
            // The default getMenuTintList throws, so a subclass returning true from shouldTintMenu
            // has to override it; a null tint list returns after inflation and leaves the icons
            // untinted.
            if (shouldTintMenu()) {
                int tintColor;
                ColorStateList tint = getMenuTintList();
                if (tint == null) return;
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    // Below API 21 icons get a color filter with the list's default color, from
                    // API 26 the item's own tint list is used, and in between the icon is tinted
                    // only when it has no color filter yet.
                    if (Build.VERSION.SDK_INT < 21) {
                        Drawable icon = item.getIcon();
                        if (icon != null) {
                            tintColor = tint.getDefaultColor();
                            Drawable mutate = icon.mutate();
                            mutate.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
                            item.setIcon(mutate);
                        }
                    } else if (Build.VERSION.SDK_INT >= 26) {
                        item.setIconTintList(tint);
                    } else {
                        Drawable icon2 = item.getIcon();
                        if (icon2 != null && icon2.getColorFilter() == null) {
                            icon2 = icon2.mutate();
                            icon2.setTintList(tint);
                            item.setIcon(icon2);
                        }
                    }
                }
            }
        }
    }

    private void onNavigationClick(View v) {
        goBack();
    }

    private void updateScreenWidth() {
        screenWidthDp = getResources().getConfiguration().screenWidthDp;
        isTablet = screenWidthDp >= 924;
    }

    /**
     * Does nothing before the toolbar exists; a marquee only scrolls while the view is selected,
     * so the flag sets selection and ellipsizing together.
     */
    private void updateTextViews() {
        if (toolbar == null) return;
        if (titleView != null) {
            titleView.setFadingEdgeLength(Utils.dpToPxRounded(10.0f));
            titleView.setHorizontalFadingEdgeEnabled(true);
            titleView.setMarqueeRepeatLimit(2);
            if (titleMarquee) {
                titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                titleView.setSelected(true);
            } else {
                titleView.setSelected(false);
                titleView.setEllipsize(TextUtils.TruncateAt.END);
            }
        }
        if (subtitleView != null) {
            subtitleView.setFadingEdgeLength(Utils.dpToPxRounded(10.0f));
            subtitleView.setHorizontalFadingEdgeEnabled(true);
            subtitleView.setMarqueeRepeatLimit(2);
            if (subtitleMarquee) {
                subtitleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                subtitleView.setSelected(true);
                // The early return only skips the non-marquee branch, since this is the last step.
                return;
            }
            subtitleView.setSelected(false);
            subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    public boolean useMenuNavigationIcon() {
        return false;
    }

    @Override
    public boolean isStatusBarLight() {
        return isFeatureEnabled();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        updateScreenWidth();
    }

    public boolean isSearchEnabled() {
        return false;
    }

    /**
     * With a toolbar the menu is rebuilt in place; otherwise the activity is asked to rebuild its
     * options menu.
     */
    public void refreshMenu() {
        if (toolbar != null) {
            populateMenu();
        } else if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    protected void onShow() {
    }

    protected void onHide() {
    }

    public void goBack() {
        getActivity().onBackPressed();
    }

    public void onActionReady() {
    }

    protected void openFragment(Fragment fragment) {
        openFragmentWithArgs(fragment, null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        toolbar = null;
    }

    /**
     * Always adds the fragment to the back stack; replaceFragment lets the caller choose.
     */
    protected void openFragmentWithArgs(Fragment fragment, Bundle args) {
        Navigator.presentFragment(getActivity(), fragment, args, true);
    }

    protected final void replaceFragment(Fragment fragment, Bundle args, boolean addToBackStack) {
        Navigator.presentFragment(getActivity(), fragment, args, addToBackStack);
    }

    /**
     * Has no effect unless the root view implements SystemBarColorTarget.
     */
    protected void applyNavigationBarColor(int color) {
        if (rootView instanceof SystemBarColorTarget) {
            ((SystemBarColorTarget) rootView).setNavigationBarColor(color);
        }
    }

    /**
     * changed is computed before the field is updated; for example, while started, going from
     * visible to hidden calls onShow and the reverse calls onHide.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        boolean changed = hidden != this.hidden;
        this.hidden = hidden;
        if (changed && started) {
            if (hidden) {
                onShow();
            } else {
                onHide();
            }
        }
    }

    @Override
    public void setHasOptionsMenu(boolean hasMenu) {
        super.setHasOptionsMenu(hasMenu);
        menuEnabled = hasMenu;
        // Refreshing after setting the flag rebuilds the menu, or empties it when the flag is
        // turned off.
        refreshMenu();
    }

    protected void dispatchResult(boolean result, Bundle data) {
        if (resultListener != null) {
            resultListener.onResult(result, data);
        }
    }

    public void setResultListener(ResultListener listener) {
        resultListener = listener;
    }

    protected void applyStatusBarColor(int color) {
        if (rootView instanceof SystemBarColorTarget) {
            ((SystemBarColorTarget) rootView).setStatusBarColor(color);
        }
    }

    protected void setSubtitleRes(int res) {
        CharSequence cs = getString(res);
        setSubtitle(cs);
    }

    /**
     * Without a toolbar, the action bar subtitle is only updated once onViewCreated has set
     * useActionBar.
     */
    protected void setSubtitle(CharSequence subtitle) {
        this.subtitle = subtitle;
        if (toolbar != null) {
            toolbar.setSubtitle(subtitle);
            updateTextViews();
        } else {
            if (!useActionBar) return;
            if (getActivity().getActionBar() != null) {
                getActivity().getActionBar().setSubtitle(subtitle);
            }
        }
    }

    protected void setTitle(int res) {
        setTitleRes2(res);
    }

    /**
     * getString returns a String, so this calls the CharSequence overload of setTitle.
     */
    protected void setTitleRes2(int res) {
        CharSequence cs = getString(res);
        setTitle(cs);
    }

    @Override
    public void onPause() {
        super.onPause();
        started = false;
        // onShow runs here when the fragment pauses while not hidden.
        if (!hidden) {
            onShow();
        }
    }

    /**
     * Unlike setSubtitle, this does not update the action bar when there is no toolbar; the stored
     * title is only pushed to the activity in onViewCreated.
     */
    protected void setTitle(CharSequence title) {
        this.title = title;
        if (toolbar != null) {
            toolbar.setTitle(title);
            updateTextViews();
        }
    }

    /**
     * The size is not stored, so it has no effect before the toolbar is set up and is reset to
     * 12dip when setupToolbar reruns.
     */
    protected void setSubtitleTextSize(int unit, int size) {
        if (toolbar != null && subtitleView != null) {
            subtitleView.setTextSize(unit, size);
        }
    }

    /**
     * Returns two colors: index 0 for the status bar and index 1 for the navigation bar, as
     * onViewCreated reads them.
     */
    protected int[] getToolbarColors() {
        if (!isFeatureEnabled()) {
            return new int[]{ThemeColors.getColor(ThemeColors.STATUS_BAR), -16777216};
        }
        return new int[]{-723724, -1052689};
    }

    protected ColorStateList getMenuTintList() {
        throw new IllegalArgumentException("Provide tint color");
    }

    @Override
    public void onResume() {
        super.onResume();
        started = true;
        // onHide runs here when the fragment resumes while not hidden.
        if (!hidden) {
            onHide();
        }
    }

    protected boolean shouldTintMenu() {
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        rootView = view;
        // System bar colors are applied before the toolbar lookup, so they are set whether or not
        // a toolbar exists.
        int[] colors = getToolbarColors();
        applyStatusBarColor(colors[0]);
        applyNavigationBarColor(colors[1]);
        toolbar = (Toolbar) view.findViewById(com.cyvevo.ondjoss.R.id.toolbar);
        if (toolbar != null) {
            // A "__is_tab" argument removes the toolbar from its parent and nulls it, so the
            // activity title path below runs instead.
            if (getArguments() != null && getArguments().getBoolean("__is_tab")) {
                ((ViewGroup) toolbar.getParent()).removeView(toolbar);
                toolbar = null;
            }
        }
        useActionBar = true;
        if (toolbar != null) {
            setupToolbar();
        } else {
            // A "_dialog" argument keeps this fragment from changing the activity title or action
            // bar.
            if (title != null && (getArguments() == null || !getArguments().getBoolean("_dialog"))) {
                getActivity().setTitle(title);
            }
            if (getActivity().getActionBar() != null && (getArguments() == null || !getArguments().getBoolean("_dialog"))) {
                if (title != null) {
                    // With a title, the navigation mode is reset to 0, enabling title display
                    // first when the mode was something else.
                    if (getActivity().getActionBar().getNavigationMode() != 0) {
                        getActivity().getActionBar().setDisplayShowTitleEnabled(true);
                    }
                    getActivity().getActionBar().setNavigationMode(0);
                }
                if (subtitle != null) {
                    getActivity().getActionBar().setSubtitle(subtitle);
                }
            }
        }
        // Returns at once when no toolbar is in use.
        updateTextViews();
    }

    @Override
    public void setLoadingState(boolean loading) {
        Navigator.setLoadingState(this, loading);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The host activity is only notified when the view is rebuilt from saved state.
        if (savedInstanceState != null) {
            FragmentActivity activity = getActivity();
            if (activity instanceof FragmentHostActivity) {
                ((FragmentHostActivity) activity).onFragmentRestored(this);
            }
        }
    }

    @Override
    public void onDataReceived(int type, boolean result, Bundle data) {
        ResultDispatcher.dispatch(this, type, result, data);
    }

    @Override
    public void refresh() {
        // Refreshing only switches the loading state on; turning it off is left to other code.
        setLoadingState(true);
    }

    @Override
    public boolean isNavigationBarLight() {
        return isFeatureEnabled();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateScreenWidth();
        // Rerunning setupToolbar reapplies fonts, colors, menu and navigation icon for the new
        // configuration, and updateTextViews reapplies the marquee settings.
        if (toolbar != null) {
            setupToolbar();
            updateTextViews();
        }
    }

    @Override
    public void applyWindowInsets(WindowInsetsCompat windowInsets) {
        if (rootView != null) {
            ViewCompat.dispatchApplyWindowInsets(rootView, windowInsets);
        }
    }

    protected boolean shouldShowBackButton() {
        // Shows the back arrow only when the arguments carry "_can_go_back" as true.
        return getArguments() != null && getArguments().getBoolean("_can_go_back");
    }

    protected View getRootView() {
        return rootView;
    }

    public CharSequence getTitleText() {
        return title;
    }

    protected Toolbar getToolbar() {
        return toolbar;
    }

    protected int getNavIconColor() {
        // Uses a fixed color constant when isFeatureEnabled is true and the theme's navigation
        // icon color otherwise.
        if (isFeatureEnabled()) {
            return -16777216;
        }
        return ThemeColors.getColor(ThemeColors.NAVIGATION_ICON);
    }
}
