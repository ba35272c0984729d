/*
 * Lets the user pick a country from a searchable list and returns it to the caller as an activity
 * result. The screen is built in code: PickerLayout is a CoordinatorLayout holding a toolbar in an
 * app bar that scrolls away with a list. onCreate creates the layout and the presenter, and
 * setupViews attaches a CountryAdapter to the list and then calls onViewReady. Search queries from
 * the action bar SearchView and list clicks both go to the presenter, and the CountryView methods
 * showCountries and onCountrySelected bring the results back. onCountrySelected stores the choice
 * under "country.picker" with RESULT_OK and finishes.
 */
package com.cyvevo.ondjoss.ui.country;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.core.base.BaseActivity;
import com.cyvevo.ondjoss.data.db.entity.Country;
import com.cyvevo.ondjoss.utils.FontUtils;
import com.cyvevo.ondjoss.utils.ResourceUtils;
import com.cyvevo.ondjoss.utils.ThemeColors;
import com.cyvevo.ondjoss.utils.WindowUtils;

import java.util.List;

public class CountryActivity extends BaseActivity implements CountryView {

    private CountryPresenter<CountryView> presenter;
    private PickerLayout pickerLayout;

    private SearchView createSearchView() {
        SearchView searchView = new SearchView(this);
        searchView.setSubmitButtonEnabled(false);
        // The query field is the EditText that the appcompat SearchView inflates with this id;
        // clearing its padding lines its text up with the toolbar.
        EditText queryText = searchView.findViewById(R.id.search_src_text);
        queryText.setHint(R.string.action_search);
        queryText.setPadding(0, 0, 0, 0);
        queryText.setTypeface(FontUtils.getPhoneTypeface());
        queryText.setTextColor(ThemeColors.get(ThemeColors.PHONE_TEXT));
        queryText.setHintTextColor(ResourceUtils.getColor(R.color.grey_500));
        return searchView;
    }

    private void onItemPicked(CountryAdapter adapter, AdapterView<?> parent, View view, int position, long id) {
        // The clicked row's Country is looked up in the adapter by position and handed to the
        // presenter.
        presenter.onCountryClicked(adapter.getItem(position));
    }

    @Override
    public void showCountries(List<Country> countries) {
        // Because of the instanceof check, a call made while the list has no CountryAdapter, for
        // example before setupViews, does nothing.
        ListAdapter adapter = pickerLayout.listView.getAdapter();
        if (adapter instanceof CountryAdapter)
            ((CountryAdapter) adapter).setCountries(countries);
    }

    @Override
    public void onCountrySelected(Country country) {
        Intent intent = new Intent();
        // Callers read the chosen Country from the result intent under this key.
        intent.putExtra("country.picker", country);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout and the presenter are created before setContentView and setupViews, which
        // both use them.
        pickerLayout = new PickerLayout(this);
        presenter = new CountryPresenter<>(this);
        setContentView(pickerLayout);
        setupViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem searchItem = menu.add(R.string.action_search);
        searchItem.setIcon(R.drawable.ic_search);
        SearchView searchView = createSearchView();
        // The cast depends on search_edit_frame being a LinearLayout inside the appcompat
        // SearchView; zeroing its margins and clearing the plate background let the field sit
        // flush in the toolbar.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ((LinearLayout) searchView.findViewById(R.id.search_edit_frame)).getLayoutParams();
        layoutParams.leftMargin = 0;
        layoutParams.rightMargin = 0;
        searchView.findViewById(R.id.search_plate).setBackgroundColor(0);
        searchItem.setActionView(searchView);
        // ALWAYS keeps the search icon in the toolbar rather than the overflow;
        // COLLAPSE_ACTION_VIEW shows only the icon until it is tapped, then expands the
        // SearchView.
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean m(String newText) {
                return false;
            }

            @Override
            public boolean i(String query) {
                // Each string passed to i goes to the presenter, and returning true marks it
                // handled.
                presenter.onSearchQueryChanged(query);
                return true;
            }
        });
        // Returning true makes the menu visible.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // isFinishing is true only when the activity is really closing, so resources are not
        // released on an ordinary pause.
        if (isFinishing())
            releaseResources();
    }

    protected void setupViews() {
        setSupportActionBar(pickerLayout.toolbar);
        ((TextView) pickerLayout.toolbar.getChildAt(1)).setTypeface(FontUtils.getTitleTypeface());
        CountryAdapter countryAdapter = new CountryAdapter(this);
        pickerLayout.listView.setAdapter(countryAdapter);
        // The lambda captures countryAdapter, so clicks always read from the adapter set on this
        // list.
        pickerLayout.listView.setOnItemClickListener((parent, view, position, id) -> onItemPicked(countryAdapter, parent, view, position, id));

        // setStatusBarColor exists only from API 21.
        if (Build.VERSION.SDK_INT >= 21)
            getWindow().setStatusBarColor(ResourceUtils.getColor(R.color.colorPrimaryDark));

        presenter.onViewReady();
    }

    /**
     * Builds the picker screen entirely in code, with an AppBarLayout holding the toolbar and a
     * ListView whose scrolling drives it.
     */
    static class PickerLayout extends CoordinatorLayout {
        private Toolbar toolbar;
        private ListView listView;

        public PickerLayout(Context context) {
            super(context);

            // Returning false from hasOverlappingRendering lets the framework skip an offscreen
            // buffer when changing this view's alpha; the toolbar and the layout itself do the
            // same.
            AppBarLayout appBarLayout = new AppBarLayout(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };

            CoordinatorLayout.LayoutParams behavior = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            AppBarLayout.Behavior behavior1 = new AppBarLayout.Behavior();
            // A drag callback returning false stops the app bar from being dragged by touch, so it
            // only moves with the list's scrolling.
            behavior1.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                @Override
                public boolean canDrag(AppBarLayout appBarLayout) {
                    return false;
                }
            });
            behavior.setBehavior(behavior1);
            addView(appBarLayout, behavior);

            // The light overlay theme styles the toolbar's title and icons, and the popup theme
            // does the same for its menus.
            toolbar = new Toolbar(new ContextThemeWrapper(context, R.style.ThemeOverlay_AppCompat_Light)) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            toolbar.setPopupTheme(R.style.ThemeOverlay_AppCompat_Light);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
            toolbar.setContentInsetStartWithNavigation(0);

            // The height comes from the theme's actionBarSize, so it matches a standard action
            // bar.
            AppBarLayout.LayoutParams toolbarParams = new AppBarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight(context));
            // SCROLL lets the toolbar leave the screen as the list scrolls; SNAP settles it fully
            // shown or fully hidden when scrolling stops.
            toolbarParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
            appBarLayout.addView(toolbar, toolbarParams);

            listView = new ListView(context);
            listView.setDivider(null);
            listView.setVerticalScrollBarEnabled(true);
            listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            listView.setFastScrollEnabled(true);

            CoordinatorLayout.LayoutParams listLayout = new CoordinatorLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // ScrollingViewBehavior places the list below the app bar and links its scrolling to
            // the app bar.
            listLayout.setBehavior(new AppBarLayout.ScrollingViewBehavior());
            addView(listView, listLayout);
        }

        @Override
        public boolean hasOverlappingRendering() {
            return false;
        }

        private static int getActionBarHeight(Context context) {
            TypedValue value = new TypedValue();
            // resolveAttribute with resolveRefs true yields the dimension data, and
            // complexToDimensionPixelSize converts it to pixels, so 56dp at density 3.0 gives 168.
            context.getTheme().resolveAttribute(androidx.appcompat.R.attr.actionBarSize, value, true);
            return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
        }
    }
}
