/*
 * Loads the country list off the calling thread, keeps it, and filters it for the view on each
 * search change. loadCountries queues the read, and the result is posted back to
 * onCountriesLoaded, which stores it and shows the full list. Until then filterCountries does
 * nothing.
 */
package app.countrypicker;

import androidx.lifecycle.Lifecycle;

import com.cyvevo.ondjoss.ui.base.BasePresenter;

import java.util.List;
import java.util.stream.Collectors;

import app.util.AppLog;
import app.util.DateFormatter;
import app.util.Utils;

class CountryPickerPresenter<V extends CountryPickerView> extends BasePresenter<V> {

    /**
     * Null until the first load completes.
     */
    private List<Country> allCountries;

    CountryPickerPresenter(V view) {
        super(view);
    }

    private static boolean matchesCountry(String lowerSearchText, String lowerSearchTextWithEn, Country country) {
        String countryName = country.getName().toLowerCase();
        String isoCode = country.getIsoCode().toLowerCase();

        // Plain substring match on name, ISO code or prefix digits; "49" matches prefix 49 and
        // also any longer prefix containing those digits.
        if (countryName.contains(lowerSearchText) ||
                isoCode.contains(lowerSearchText) ||
                String.valueOf(country.getPhonePrefix()).contains(lowerSearchText)) {
            return true;
        }

        // Falls back to comparing transliterated forms of the name and the query.
        String translitName = DateFormatter.getInstance().transliterate(countryName);
        return translitName != null && translitName.contains(lowerSearchTextWithEn);
    }

    private void onCountriesLoaded(List<Country> list) {
        allCountries = list;

        // show the full list
        filterCountries(null);

        if (allCountries == null) {
            ((CountryPickerView) getView()).refresh();
        }
    }

    private void loadCountriesInBackground() {
        // Skips the load when the view's lifecycle is already destroyed.
        if (((CountryPickerView) getView()).getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED) {
            List<Country> list = Country.loadCountries(
                    !getDataManager().getCurrentSelectedLang().equalsIgnoreCase("fr")
            );

            Utils.post(() -> onCountriesLoaded(list));
        } else {
          AppLog.logMessage("SKIP update BECAUSE DESTROYED- COOL");
        }
    }

    public void onCountrySelected(Country country) {
        ((CountryPickerView) getView()).returnCountry(country);
    }

    public void filterCountries(String searchText) {
        // countries are loaded in the background and may not be available yet
        if (allCountries == null) {
            return;
        }

        if (searchText == null) { // no query: show all countries
            ((CountryPickerView) getView()).showCountries(allCountries);
            return;
        }

        // A leading "+" is dropped, so "+33" searches for the prefix digits "33".
        String lowerSearchText = (searchText.startsWith("+") ?
                searchText.substring(1) : searchText).toLowerCase();
        String lowerWithEn = DateFormatter.getInstance().transliterate(lowerSearchText);

        ((CountryPickerView) getView()).showCountries(
                allCountries.stream()
                        .filter(country -> matchesCountry(lowerSearchText, lowerWithEn, country))
                        .collect(Collectors.toList())
        );
    }

    public void loadCountries() {
        Utils.globalQueue.postRunnable(this::loadCountriesInBackground);
    }
}
