/*
 * Callbacks DeleteAccountPresenter uses to drive the deletion screen: country display, button
 * state, picker and reason dialog.
 */
package deleteaccount;

import app.base.BaseView;
import app.countrypicker.Country;

import java.util.function.Consumer;

public interface DeleteAccountView extends BaseView {
    void showInvalidPhone();

    void showCountry(Country country);

    void openCountryPicker();

    void showReasonDialog(Consumer<String> binder);

    void setDeleteEnabled(boolean enabled);
}
