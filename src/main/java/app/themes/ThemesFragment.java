/*
 * Shows a list of themes the user can tick, up to a limit enforced by ThemesPresenter, and returns
 * the chosen ones to the caller as serialized bytes. The fragment builds its views in code: a chip
 * strip in the app bar mirrors the selection, a recycler list shows either one loading row or one
 * checkbox row per theme, and a FAB confirms. The presenter owns all selection state. The fragment
 * forwards clicks to it and redraws when the presenter calls back through ThemesView (updateChip,
 * syncCheckStates, notifyAdapter, setFabVisible). Confirming returns a positive result with the
 * bytes, back returns a negative one, and both close the screen.
 */
package app.themes;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.DividerDecoration;
import com.cyvevo.ondjoss.components.ODRecyclerView;
import com.cyvevo.ondjoss.components.RecyclerAdapters;
import com.cyvevo.ondjoss.widget.FAB;

import app.base.BackHandler;
import app.base.Navigator;

import app.base2.ContainerBaseFragment;

import app.util.Fonts;
import app.util.ThemeColors;
import app.util.Utils;

import app.widget.LoadingView;

import theming.Theme;

import static app.util.LayoutParamsFactory.createFrameParams;
import static app.util.LayoutParamsFactory.createFrameParamsWithMargins;
import static app.util.Utils.dpToPxRounded;

public class ThemesFragment
        extends ContainerBaseFragment
        implements ThemesView, BackHandler {
    private ODRecyclerView themeList;
    private ThemeAdapter adapter;

    private FAB fab;

    private ChipGroup chipGroup;

    private ThemesPresenter presenter;

    /**
     * Called from a chip's close icon. The chip is removed here directly, so deselectTheme only
     * updates the FAB and the row checkboxes and never asks for this chip to be removed again.
     */
    private void onChipCloseClicked(Chip chip, Theme theme, View view) {
        // Remove the chip and clear state
        chipGroup.removeView(chip);
        presenter.deselectTheme(theme);
    }

    /**
     * Handler for the search action. It only shows a message, and the item is hidden when created
     * in onCreateOptionsMenu.
     */
    private boolean onSearchClicked(MenuItem item) {
        showErrorCode(R.string.coming_soon);
        return true;
    }

    /**
     * Row clicks land here because the checkbox is neither clickable nor focusable. The loading
     * row is a plain FrameLayout, so the instanceof test ignores it.
     */
    private void onThemeItemClicked(View v, int index) {
        if(v instanceof ThemeItemView) {
            // Relies on onCreateViewHolder adding the checkbox as child 0 and the name as child 1.
            CheckBox checkBox = (CheckBox)((ViewGroup)v).getChildAt(0);

            // Only new selections are capped, so unchecking always goes through. canSelectMore
            // also shows the limit message, so with five themes selected a tap on an unchecked row
            // only shows that message.
            if (!checkBox.isChecked() && !presenter.canSelectMore()) {
                // Can't select more, ignore click event
                return;
            }

            // The checkbox itself is not clickable, so toggle it here
            checkBox.toggle();

            // Converts the adapter position to a theme list index. Once loaded, itemStart is 0, so
            // position 3 selects theme 3.
            presenter.setThemeSelected(index - adapter.itemStart, checkBox.isChecked());
        }
    }

    private void onFabClicked(View v) {
        presenter.saveSelection();
    }

    @Override
    public void setFabVisible(boolean show, boolean animate) {
        if (show) {
            fab.show(animate);
        } else {
            fab.hide(animate);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments may carry the current selection under the key "current", which the
        // presenter restores as preselected themes.
        presenter = new ThemesPresenter(this, getArguments());
        setHasOptionsMenu(true);
        setTitleRes2(R.string.brivovia_themes);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The search item is built and wired but then hidden at the end of this method.
        MenuItem item = menu.add(R.string.action_search);
        item.setIcon(R.drawable.ic_search_black_24dp).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Make the icon white
        if (!presenter.isDarkTheme()) {
            // mutate() gives this item its own drawable state, so the tint does not spread to
            // other users of the same icon resource. -1 is the int form of opaque white.
            item.getIcon().mutate().setColorFilter(-1, PorterDuff.Mode.SRC_IN);
        }

        item.setOnMenuItemClickListener(this::onSearchClicked);

        item.setVisible(false);
    }

    @Override
    public void returnThemes(byte[] selectedThemes) {
        // The Intent only serves to build a Bundle holding the bytes under "themes"; it is never
        // started.
        Intent ret = new Intent();
        ret.putExtra("themes", selectedThemes);
        dispatchResult(true, ret.getExtras());
        Navigator.close(this);
    }

    @Override
    public void updateChip(boolean selected, long themeId) {
        // Chips are matched by their Long tag, which the add branch sets from the boxed theme id.
        // Only the first match is removed.
        if (!selected) {
            // Remove
            int numChips = chipGroup.getChildCount();
            for (int i = 0; i < numChips; ++i) {
                View v = chipGroup.getChildAt(i);
                if (v.getTag() instanceof Long) {
                    if (themeId == ((Long)v.getTag()).longValue()) {
                        chipGroup.removeView(v);
                        break;
                    }
                }
            }
        } else {
            // Add
            Theme th = presenter.getTheme(themeId);
            Chip c = (Chip)getLayoutInflater().inflate(
                    presenter.isDarkTheme() ? R.layout.view_chip_entry : R.layout.view_chip_entry_dark,
                    chipGroup, false);
            c.setText(th.name);
            c.setCloseIconVisible(true);
            c.setTag(themeId);
            // Not checkable, so tapping the chip body does nothing; only the close icon deselects.
            c.setCheckable(false);
            chipGroup.addView(c);
            c.setOnCloseIconClickListener(view -> onChipCloseClicked(c, th, view));
        }

        // Hidden once the last chip goes, so an empty strip takes no space in the app bar.
        chipGroup.setVisibility(chipGroup.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set the layout manager for the recycler view
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        themeList.setLayoutManager(layoutManager);

        // Set the adapter
        themeList.setAdapter(adapter = new ThemeAdapter());
        themeList.setInstantClick(true);

        // Decorate
        themeList.addItemDecoration(new DividerDecoration(requireContext(),
                presenter.isDarkTheme() ? R.drawable.divider : R.drawable.divider_dark, 0, 0));

        // Register event listeners
        themeList.setOnItemClickListener(this::onThemeItemClicked);

        fab.setOnClickListener(this::onFabClicked);

        // Load data
        presenter.loadThemes();
    }

    @Override
    protected void populateLayout(FrameLayout container, Bundle savedInstanceState, LayoutInflater inflater) {
        // Add the chip container
        chipGroup = new ChipGroup(appBarLayout.getContext());
        AppBarLayout.LayoutParams chipLayout = new AppBarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        chipLayout.leftMargin = dpToPxRounded(16);
        chipLayout.rightMargin = dpToPxRounded(16);
        chipLayout.bottomMargin = dpToPxRounded(8);
        appBarLayout.addView(chipGroup, chipLayout);
        chipGroup.setVisibility(View.GONE);

        // Create the recycler view
        themeList = new ODRecyclerView(container.getContext());
        // -1 is MATCH_PARENT, so the list fills the container.
        container.addView(themeList, createFrameParams(-1, -1));

        // FAB for selection confirmation
        fab = new FAB(container.getContext());
        fab.setImageResource(R.drawable.ic_done_white_24dp);
        CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM | Gravity.END;
        // Placed at the bottom end corner with 16dp margins on all sides.
        container.addView(fab, createFrameParamsWithMargins(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END,
                dpToPxRounded(16), dpToPxRounded(16), dpToPxRounded(16), dpToPxRounded(16)));
        // Hidden without animation at start; the presenter shows it once a selection exists.
        fab.hide(false);
    }

    @Override
    public void syncCheckStates() {
        // Only rows currently attached are checked. Rows scrolled off get their state from
        // isSelected when they are bound again.
        int numTheme = themeList.getChildCount();
        for (int i = 0; i < numTheme; ++i) {
            View child = themeList.getChildAt(i);
            if (child instanceof ThemeItemView) {
                CheckBox checkBox = (CheckBox) ((ViewGroup) child).getChildAt(0);
                boolean isCheck = checkBox.isChecked();
                // Reads the theme stored on the row by onBindViewHolder.
                boolean selected = presenter.isSelected(((ThemeItemView) child).theme);
                // Only boxes that differ are changed, for example after a chip close deselects a
                // theme.
                if (isCheck != selected) {
                    checkBox.setChecked(selected);
                }
            }
        }
    }

    @Override
    public void notifyAdapter(int item) {
        // Nothing happens until the adapter is set in onViewCreated. An item of -1 refreshes the
        // whole list, as the presenter requests when loading starts and finishes.
        if(container != null && adapter != null) {
            if (item == -1) {
                adapter.notifyDataSetChanged();
            } else {
                adapter.notifyItemChanged(item);
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back sends a negative result with no data and is consumed by returning true.
        dispatchResult(false, null);
        Navigator.close(this);
        return true;
    }

    /**
     * Lays out either a single loading row or one row per theme, using three indices to track
     * which positions hold which.
     */
    private class ThemeAdapter extends RecyclerAdapters.AdapterDelegate {
        /**
         * Position of the loading row, or -1 when there is none.
         */
        private int headerIndex;
        /**
         * First theme position (inclusive), with itemEnd as the end (exclusive). Both are -1 while
         * loading.
         */
        private int itemStart;
        private int itemEnd;

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            // The loading row is disabled; theme rows are not.
            return holder.getAdapterPosition() != headerIndex;
        }

        @Override
        public int getItemCount() {
            // Recomputes the three indices on every call, so getItemViewType and onBindViewHolder
            // depend on getItemCount having run for the current data. While loading, the count is
            // 1 with the header at 0. With 12 loaded themes, itemStart is 0, itemEnd is 12 and the
            // count is 12.
            int total = 0;
            if(presenter.isLoading()) {
                headerIndex = 0;
                itemStart = -1;
                itemEnd = -1;
                ++total;
            } else {
                headerIndex = -1;
                itemStart = total;
                total += presenter.getThemeList().themes.size();
                itemEnd = total;
            }
            return total;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 is the loading row and type 2 a theme row. Any other position means the
            // indices are out of step with the data.
            if(position == headerIndex)
                return 1;
            if(position >= itemStart && position < itemEnd) {
                return 2;
            } else {
                // Position is outside both the header and the item range
                throw new AssertionError();
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Any type other than the loading row is bound as a theme row.
            if(holder.getItemViewType() != 1) {
                ThemeItemView itemView = (ThemeItemView)holder.itemView;

                // extract views
                CheckBox checkBox = (CheckBox)itemView.getChildAt(0);
                TextView themeName = (TextView)itemView.getChildAt(1);

                // Subtracting itemStart maps the position into the presenter's theme list.
                Theme th = presenter.getThemeList().themes.get(position - itemStart);
                themeName.setText(th.name);
                // Stored on the view so syncCheckStates can find the theme without the adapter.
                itemView.theme = th;
                // Check state always comes from the presenter, so a recycled row never keeps a
                // stale tick.
                checkBox.setChecked(presenter.isSelected(th));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if(viewType == 1) {
                // Loading
                LoadingView v = new LoadingView(parent.getContext());
                // The spinner is centered in a full-size section with 24dp below it.
                FrameLayout section = new FrameLayout(parent.getContext());
                FrameLayout.LayoutParams lp = createFrameParamsWithMargins(-2, -2, Gravity.CENTER,
                        0, 0, 0, dpToPxRounded(24));
                section.addView(v, lp);
                section.setLayoutParams(new RecyclerView.LayoutParams(-1, -1));
                return new RecyclerAdapters.SectionViewHolder(section);
            } else {
                // Theme item
                ThemeItemView innerLayout = new ThemeItemView(parent.getContext());

                // The checkbox must be added first and the name second, because click handling,
                // binding and syncCheckStates fetch them by child index.
                CheckBox checkBox = new CheckBox(parent.getContext());
                innerLayout.addView(checkBox, createFrameParamsWithMargins(-2, -2,
                        Gravity.CENTER_VERTICAL | Gravity.END, 0, 0, dpToPxRounded(12), 0));

                // Not clickable or focusable, so taps reach the row and onThemeItemClicked does
                // the toggling.
                checkBox.setClickable(false);
                checkBox.setFocusable(false);

                TextView themeName = new TextView(parent.getContext());
                innerLayout.addView(themeName, createFrameParamsWithMargins(-2, -2,
                        Gravity.CENTER_VERTICAL, dpToPxRounded(16), 0, 0, 0));

                themeName.setTextColor(ThemeColors.getColor(ThemeColors.KEY_ITEM_TEXT));
                themeName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                themeName.setSingleLine();
                themeName.setTypeface(Fonts.itemTypeface());

                // Rows are full width and 56dp tall.
                innerLayout.setLayoutParams(new RecyclerView.LayoutParams(-1, Utils.dpToPxRounded(56)));
                return new RecyclerAdapters.SectionViewHolder(innerLayout);
            }
        }
    }

    /**
     * A row layout that also carries the Theme it shows, set at bind time.
     */
    private static class ThemeItemView extends FrameLayout {
        public Theme theme;

        public ThemeItemView(Context context) {
            super(context);
        }
    }
}
