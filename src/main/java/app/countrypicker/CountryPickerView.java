/*
 * Callbacks the presenter uses to show countries and return the chosen one.
 */
package app.countrypicker;

import java.util.List;

import app.base.BaseView;

interface CountryPickerView extends BaseView {

    void showCountries(List<Country> countries);

    void returnCountry(Country country);
}
