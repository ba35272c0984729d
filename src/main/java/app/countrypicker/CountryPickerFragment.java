/*
 * Shows a searchable list of countries and returns the one tapped to the screen that opened it.
 * The presenter is created in onCreate. The adapter is attached in onViewCreated before the
 * presenter is asked to load, so showCountries finds it when results arrive. A collapsible search
 * field in the options menu sends every text change to the presenter, which answers through
 * showCountries. A tap also goes to the presenter, which calls back returnCountry to put the
 * country in the result and close the screen.
 */
package app.countrypicker;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import androidx.appcompat.widget.SearchView;

import com.cyvevo.ondjoss.R;

import java.util.List;

import app.base.BackHandler;
import app.base.Navigator;
import app.base2.ListFragment;

import app.util.ColorUtils;
import app.util.Fonts;
import app.util.KeyboardUtils;
import app.util.ThemeColors;
import app.util.Utils;

public class CountryPickerFragment extends ListFragment implements CountryPickerView,
        BackHandler {

    private CountryPickerPresenter<CountryPickerView> presenter;

    private SearchView createSearchView() {
        SearchView searchView = new SearchView(requireContext());

        searchView.setSubmitButtonEnabled(false);

        // Styles the SearchView's inner text field, found by its appcompat id, with the app's
        // hint, font and theme colours.
        EditText editText = searchView.findViewById(R.id.search_src_text);

        editText.setHint(R.string.name_iso_or_country_code);
        editText.setPadding(0, 0, 0, 0);
        editText.setTypeface(Fonts.getDefaultTypeface());
        editText.setTextColor(ThemeColors.getColor(ThemeColors.KEY_SEARCH_TEXT));
        editText.setHintTextColor(ColorUtils.getColor(R.color.grey_500));

        return searchView;
    }

    private void onCountryItemClick(CountryListAdapter adapter, AdapterView adapterView, View view, int position, long id) {
        presenter.onCountrySelected(adapter.getItem(position));
    }

    @Override
    public void returnCountry(Country country) {
        Intent data = new Intent();
        // The Country travels as a Parcelable under the "country.picker" key; a receiver must read
        // that same key.
        data.putExtra("country.picker", country);

        dispatchResult(true, data.getExtras());
        Navigator.finish(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        presenter = new CountryPickerPresenter<>(this);

        setTitle(getString(R.string.choose_your_country));
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem searchMenuItem = menu.add(R.string.action_search);
        searchMenuItem.setIcon(R.drawable.ic_search_black_24dp);

        // The icon is tinted only in light themes; mutate() gives this item its own drawable so
        // the tint does not spread to other users of the same resource.
        if (!presenter.isDarkTheme()) {
            searchMenuItem.getIcon()
                    .mutate()
                    .setColorFilter(
                            new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.KEY_ACTION_ICON),
                                    PorterDuff.Mode.SRC_IN)
                    );
        }

        SearchView searchView = createSearchView();

        // Clearing the edit frame's side margins and the plate's background lets the field sit
        // flush in the toolbar.
        LinearLayout searchEditFrame = searchView.findViewById(R.id.search_edit_frame);
        LinearLayout.LayoutParams searchEditFrameParams = ((LinearLayout.LayoutParams) searchEditFrame.getLayoutParams());
        searchEditFrameParams.leftMargin = 0;
        searchEditFrameParams.rightMargin = 0;

        View searchPlate = searchView.findViewById(R.id.search_plate);
        searchPlate.setBackgroundColor(Color.TRANSPARENT);

        searchMenuItem.setActionView(searchView);
        // Makes the field a collapsible action view, which onBackPressed relies on to close it.
        searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit to SearchView's default handling; filtering
                // already happens on each keystroke.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Clearing the field passes an empty string, which every country contains, so the
                // full list comes back.
                presenter.filterCountries(s);
                return true;
            }
        });
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            private static void hideSearchView(SearchView sv) {
                KeyboardUtils.hideKeyboard(sv);
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                // Posted so the keyboard is hidden after the expand callback returns rather than
                // inside it.
                Utils.post(() -> hideSearchView(searchView));

                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                return true;
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        CountryListAdapter adapter = new CountryListAdapter(requireContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((adapterView, view1, i, l) ->
                onCountryItemClick(adapter, adapterView, view1, i, l));

        applyStatusBarColor(ColorUtils.getColor(R.color.colorPrimaryDark));

        presenter.loadCountries();
    }

    @Override
    public boolean onBackPressed() {
        // While search is open, Back only collapses it and reports the event handled; otherwise
        // false leaves Back to the default handling.
        if (toolbar2.hasExpandedActionView()) {
            toolbar2.collapseActionView();
            return true;
        }

        return false;
    }

    @Override
    public void showCountries(List<Country> countries) {
        ListAdapter adapter = listView.getAdapter();

        // Results are ignored if the list holds some other adapter or none.
        if (adapter instanceof CountryListAdapter) {
            CountryListAdapter listAdapter = (CountryListAdapter) adapter;

            listAdapter.updateCountries(countries);
        }
    }
}
