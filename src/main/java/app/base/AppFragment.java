/*
 * Wraps each screen's content in a CoordinatorLayout under a toolbar it builds itself, so
 * subclasses supply only the body through createContentView. onCreateView assembles the app bar
 * and toolbar and asks the subclass for the content. setupToolbar then finds the toolbar's title
 * and subtitle views, restores the stored texts, and installs the menu, back arrow and styling;
 * applyMarquee makes long titles scroll. The title text and the options-menu flag live in fields,
 * so values set before the view exists survive until the toolbar is built. Menu items are inflated
 * into the toolbar's own menu, and their clicks go to onOptionsItemSelected.
 */
package app.base;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.cyvevo.ondjoss.R;

import app.util.Fonts;
import app.util.ThemeColors;
import app.util.Utils;

public abstract class AppFragment extends BaseFragment {
    /**
     * Kept apart from the toolbar because setupToolbar overwrites the toolbar title with a
     * placeholder and restores it from here afterwards; a null here leaves the toolbar with no
     * title.
     */
    private CharSequence titleText;
    private CharSequence subtitleText;
    protected AppBarLayout appBarLayout;
    protected TextView titleView;
    protected TextView subtitleView;
    protected Toolbar toolbar;
    /**
     * Read once by setupToolbar during onCreateView, so setHasOptionsMenu(true) must be called
     * before or while the view is created for the toolbar menu to appear.
     */
    protected boolean hasOptionsMenu;
    private boolean viewCreated;
    

    private void onNavigationClicked(View view) {
        pressBack();
    }

    /**
     * Makes the title and subtitle scroll sideways when they are too long; does nothing until
     * onCreateView has built the toolbar.
     */
    private void applyMarquee() {
        if (toolbar == null) {
            return;
        }
        if (titleView != null) {
            titleView.setFadingEdgeLength(Utils.dpToPxRounded(10f));
            titleView.setHorizontalFadingEdgeEnabled(true);
            // The text scrolls through twice and then stops.
            titleView.setMarqueeRepeatLimit(2);
            titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // A marquee runs only while its TextView is selected, so this selection starts the
            // scroll.
            titleView.setSelected(true);
        }
        if (subtitleView != null) {
            subtitleView.setFadingEdgeLength(Utils.dpToPxRounded(10f));
            subtitleView.setHorizontalFadingEdgeEnabled(true);
            subtitleView.setMarqueeRepeatLimit(2);
            subtitleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            subtitleView.setSelected(true);
        }
    }

    private void setupToolbar() {
        // Set placeholder texts to locate the toolbar's title and subtitle views
        toolbar.setTitle("[title]");
        toolbar.setSubtitle("[subtitle]");
        // Each TextView child is matched against the placeholder text, which captures references
        // to the title and subtitle views for the styling done below.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView) {
                TextView textView = (TextView) child;
                String text = textView.getText().toString();
                if ("[title]".equals(text)) {
                    titleView = textView;
                } else if ("[subtitle]".equals(text)) {
                    subtitleView = textView;
                }
            }
        }
        // The placeholders are replaced by the stored texts; a stored null clears the line instead
        // of leaving a placeholder visible.
        if (titleText != null) {
            toolbar.setTitle(titleText);
        } else {
            toolbar.setTitle(null);
        }
        if (subtitleText != null) {
            toolbar.setSubtitle(subtitleText);
        } else {
            toolbar.setSubtitle(null);
        }
        if (hasOptionsMenu) {
            setupMenu();
            // Clicks on toolbar items go to the fragment's onOptionsItemSelected, since the items
            // live in the toolbar's menu and not the activity's.
            toolbar.setOnMenuItemClickListener(this::onOptionsItemSelected);
        }

        // A subclass can return false from showNavigationIcon to hide the back arrow.
        if (showNavigationIcon()) {
            Drawable drawable = ContextCompat.getDrawable(toolbar.getContext(), R.drawable.ic_arrow_back_black_24dp);
            int navColor = getNavigationIconColor();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // mutate gives this drawable its own state, so tinting it does not recolor other
                // users of the same resource; platforms before API 21 lack setTint and use a
                // SRC_IN color filter instead.
                drawable = drawable.mutate();
                drawable.setTint(navColor);
            } else {
                drawable = drawable.mutate();
                drawable.setColorFilter(new PorterDuffColorFilter(navColor, PorterDuff.Mode.SRC_IN));
            }
            toolbar.setNavigationIcon(drawable);
        }
        // The click listener is installed even when no icon is shown, and it always leads to
        // pressBack.
        toolbar.setNavigationOnClickListener(view -> onNavigationClicked(view));

        // Styling applies only when the lookup above found the view; the title is 20dp in the
        // title typeface, black when isFeatureEnabled returns true and the theme text color
        // otherwise.
        if (titleView != null) {
            titleView.setTypeface(Fonts.titleTypeface());
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            if (isFeatureEnabled()) {
                titleView.setTextColor(Color.BLACK);
            } else {
                titleView.setTextColor(ThemeColors.getThemeColor(ThemeColors.colorKeyText));
            }
        }
        if (subtitleView != null) {
            subtitleView.setTypeface(Fonts.subtitleTypeface());
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            subtitleView.setTextColor(ThemeColors.getThemeColor(ThemeColors.colorKeyHint));
        }
    }

    /**
     * Rebuilds the toolbar menu from scratch: it is cleared first so repeated calls do not stack
     * duplicate items, then filled by onCreateOptionsMenu through an inflater bound to the host
     * activity.
     */
    private void setupMenu() {
        Menu menu = toolbar.getMenu();
        menu.clear();
        if (hasOptionsMenu) {
            onCreateOptionsMenu(menu, new MenuInflater(getActivity()));

            // Tinting is opt-in. A subclass that returns true from shouldTintMenu must also
            // override getTintColor, which throws by default; a null tint list stops the tinting
            // without error.
            if (shouldTintMenu()) {
                ColorStateList tintList = getTintColor();
                if (tintList == null) {
                    return;
                }
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    Drawable d;
                    // Below API 21 only the list's default color is applied, through a SRC_IN
                    // filter, so icons lose their state-dependent colors.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        d = item.getIcon();
                        if (d == null) {
                            continue;
                        }
                        d = d.mutate();
                        d.setColorFilter(new PorterDuffColorFilter(tintList.getDefaultColor(), PorterDuff.Mode.SRC_IN));
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        item.setIconTintList(tintList);
                        continue;
                    } else {
                        d = item.getIcon();
                        if (d == null) {
                            continue;
                        }
                        // On API 21 to 25, an icon that already has a color filter is left as is;
                        // any other icon gets a mutated copy carrying the tint list, which
                        // item.setIcon puts back.
                        if (d.getColorFilter() != null) {
                            continue;
                        }
                        d = d.mutate();
                        d.setTintList(tintList);
                    }
                    item.setIcon(d);
                }
            }
        }
    }

    protected void pressBack() {
        getActivity().onBackPressed();
    }

    /**
     * Resolves the resource with getString, which needs the fragment to be attached to a context.
     */
    protected void setTitleText(int res) {
        setTitleText(getString(res));
    }

    /**
     * Can be called at any time. Before the view exists the text is only stored, and setupToolbar
     * applies it later; afterwards the toolbar updates at once and the marquee settings are
     * reapplied.
     */
    protected void setTitleText(CharSequence text) {
        titleText = text;
        if (toolbar != null) {
            toolbar.setTitle(text);
            applyMarquee();
        }
    }

    /**
     * The default is no tinting; setupMenu describes what overriding this requires.
     */
    protected boolean shouldTintMenu() {
        return false;
    }

    /**
     * Reached only when shouldTintMenu is overridden to return true without this method also being
     * overridden.
     */
    protected ColorStateList getTintColor() {
        throw new IllegalArgumentException("Provide tint color");
    }

    /**
     * Builds the screen body. onCreateView adds the returned view to parent, so the implementation
     * must not attach it itself; the toolbar already exists when this runs.
     */
    protected abstract View createContentView(CoordinatorLayout parent, LayoutInflater inflater, Bundle savedInstanceState);

    /**
     * Final, so every subclass gets the same layout: a CoordinatorLayout with an app bar on top
     * and the subclass content below.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CoordinatorLayout container2 = new CoordinatorLayout(requireContext());
        Context ctx = container2.getContext();
        // Returning false from hasOverlappingRendering lets the view draw with alpha without an
        // offscreen layer; the toolbar below does the same.
        appBarLayout = new AppBarLayout(ctx) {
            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }
        };
        CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        AppBarLayout.Behavior appBarLayoutBehavior = new AppBarLayout.Behavior();
        // The app bar cannot be dragged by touch
        appBarLayoutBehavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
            @Override
            public boolean canDrag(AppBarLayout appBarLayout) {
                return false;
            }
        });
        lp.setBehavior(appBarLayoutBehavior);
        container2.addView(appBarLayout, lp);

        // Created in a light AppCompat theme overlay context, so its built-in widgets take that
        // theme's defaults; setupToolbar then sets the title colors explicitly.
        toolbar = new Toolbar(new ContextThemeWrapper(ctx, R.style.ThemeOverlay_AppCompat_Light)) {
            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }
        };
        AppBarLayout.LayoutParams layoutParams = new AppBarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The toolbar gets a known id so findViewById can locate it in this view tree.
        toolbar.setId(R.id.toolbar);
        layoutParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
        appBarLayout.addView(toolbar, layoutParams);
        // With the feature enabled the app bar keeps its default background; otherwise it takes
        // the theme's title color.
        if (!isFeatureEnabled()) {
            appBarLayout.setBackgroundColor(ThemeColors.getThemeColor(ThemeColors.colorKeyTitle));
        }

        // The content fills the rest of the container, and ScrollingViewBehavior places it below
        // the app bar instead of under it.
        lp = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.setBehavior(new AppBarLayout.ScrollingViewBehavior());
        View view = createContentView(container2, inflater, savedInstanceState);
        container2.addView(view, lp);
        // Runs after createContentView, so a title or menu flag set by the subclass while it
        // builds its content is already stored.
        setupToolbar();
        // Must follow setupToolbar, because the title views are known only after setupToolbar has
        // found them.
        applyMarquee();

        return container2;
    }

    /**
     * Records the flag for setupToolbar as well as passing it to the framework.
     */
    @Override
    public void setHasOptionsMenu(boolean hasMenu) {
        hasOptionsMenu = hasMenu;
        super.setHasOptionsMenu(hasMenu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        viewCreated = true;
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * The back arrow color is the fixed value -16777216 when isFeatureEnabled returns true, and
     * otherwise the theme's shadow color.
     */
    protected int getNavigationIconColor() {
        return isFeatureEnabled() ? -16777216 : ThemeColors.getThemeColor(ThemeColors.colorKeyShadow);
    }

    protected boolean showNavigationIcon() {
        return true;
    }
}
