/*
 * Builds and runs the account-deletion screen: a warning, a note, a country-code field with a
 * phone input, and a delete button, all shown as the single row of the fragment's RecyclerView.
 * User actions go to DeleteAccountPresenter, which answers through the DeleteAccountView methods
 * to show a country, enable the button or open the reason dialog. While the phone field has focus,
 * a watcher regroups its digits with the AsYouTypeFormatter chosen in showCountry. The view fields
 * are assigned inside buildLayout, so onViewCreated must build the layout before wiring listeners.
 */
package deleteaccount;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.DialogBuilder;
import com.cyvevo.ondjoss.components.TextWatcherAdapter;

import java.util.function.Consumer;

import app.base.Navigator;
import app.base2.RecyclerFragment;
import app.contacts.ContactLoader;
import app.countrypicker.Country;
import app.countrypicker.CountryPickerFragment;
import app.ui.DividerView;
import app.util.Fonts;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

public class DeleteAccountFragment extends RecyclerFragment implements DeleteAccountView {
    /**
     * Created in onCreate; every user action goes to it, and it drives this view back through the
     * DeleteAccountView callbacks.
     */
    private DeleteAccountPresenter<DeleteAccountView> presenter;
    private EditText phoneField;
    private EditText countryCodeField;
    private Button deleteButton;
    private TextInputLayout phoneLayout;
    /**
     * Replaced by showCountry; the watcher feeds it digits and clears it after each use, so it
     * carries nothing from one edit to the next.
     */
    private AsYouTypeFormatter currentCountry;
    /**
     * Taken from ContactLoader in onCreate; showCountry asks it for a formatter per region code.
     */
    private PhoneNumberUtil countryHelper;
    // Reformats the typed digits with the selected country's formatter
    private final TextWatcherAdapter phoneWatcher = new TextWatcherAdapter() {
        @Override
        public void afterTextChanged(Editable str) {
            // Formats only when a formatter exists and the text has content; otherwise the raw
            // text, or "" for null, goes straight to the presenter.
            if (currentCountry != null && str != null && str.toString().trim().length() > 0) {
                // Detached while the text is rewritten, because replacing the Editable below fires
                // afterTextChanged again and would recurse.
                phoneField.removeTextChangedListener(DeleteAccountFragment.this.phoneWatcher);
                // Strips the spaces and other separators the previous pass inserted, so the whole
                // number is re-fed from scratch; "677 12" gives "67712".
                String digits = str.toString().replaceAll("[^0-9]", "");
                String formatted = null;
                // Every digit is fed in turn, and only the output after the last one is kept,
                // which is the formatting of the full number.
                for (int k = 0; k < digits.length(); k++) {
                    formatted = currentCountry.inputDigit(digits.charAt(k));
                }
                // formatted stays null only when no digit was found, as for "+ -"; the presenter
                // then gets "" and disables the delete button.
                if (formatted != null) {
                    str.replace(0, str.length(), formatted);
                    // The presenter receives bare digits, not the formatted text, so its blank
                    // check works on digits.
                    presenter.updatePhoneState(digits);
                } else {
                    presenter.updatePhoneState("");
                }
                // Resets the formatter so the next edit starts from an empty number instead of
                // appending to this one.
                currentCountry.clear();
                // Inside the anonymous class this is the same watcher that was removed above.
                phoneField.addTextChangedListener(this);
            } else
                presenter.updatePhoneState(str == null ? "" : str.toString());
        }
    };

    /**
     * Builds the form top to bottom in a vertical LinearLayout and, as a side effect, stores the
     * country field, phone layout, phone field and delete button in their fields. Sizes pass
     * through Utils.dpToPxRounded, so the 16 dp margins scale with screen density.
     */
    private View buildLayout() {
        LinearLayout rootLayout = new LinearLayout(getContext());
        rootLayout.setOrientation(1);
        TextView infoView = new TextView(rootLayout.getContext());
        LinearLayout.LayoutParams linearParamsFull = LayoutParamsFactory.createLinearParamsFull(-1, -2, 0,
                Utils.dpToPxRounded(16.0f),
                Utils.dpToPxRounded(16.0f),
                Utils.dpToPxRounded(16.0f),
                Utils.dpToPxRounded(16.0f));
        rootLayout.addView(infoView, linearParamsFull);
        // Warning box with a rounded border in the same colour as its text and 8 dp of padding
        // inside.
        infoView.setBackground(ThemeColors.createBorderDrawable(Utils.dpToPxRounded(8.0f), -959379, Utils.dpToPxRounded(2.0f)));
        infoView.setText(R.string.delete_account_alert);
        infoView.setTextColor(-959379);
        int padding = Utils.dpToPxRounded(8.0f);
        infoView.setPadding(padding, padding, padding, padding);
        infoView.setLineSpacing(Utils.dpToPxRounded(4.0f), 1.0f);
        Typeface typeface = Fonts.heading();
        infoView.setTypeface(typeface);
        int complexUnit = TypedValue.COMPLEX_UNIT_SP;
        infoView.setTextSize(complexUnit, 12.0f);
        rootLayout.addView(new DividerView(rootLayout.getContext()),
                LayoutParamsFactory.createLinearParams(-1, -2));
        TextView noteView = new TextView(rootLayout.getContext());
        rootLayout.addView(noteView, LayoutParamsFactory.createLinearParamsFull(-1, -2, 0, Utils.dpToPxRounded(16.0f), Utils.dpToPxRounded(16.0f), Utils.dpToPxRounded(16.0f), 0));
        noteView.setText(R.string.delete_account_alert2);
        noteView.setLineSpacing(Utils.dpToPxRounded(4.0f), 1.0f);
        typeface = Fonts.caption();
        noteView.setTypeface(typeface);
        noteView.setTextSize(complexUnit, 12.0f);
        noteView.setTextColor(ThemeColors.getColor(ThemeColors.KEY_TEXT_SECONDARY));
        // Bottom-aligned horizontal row: a 54 dp country-code field, then the phone input taking
        // the rest of the width.
        LinearLayout phoneRow = new LinearLayout(rootLayout.getContext());
        rootLayout.addView(phoneRow, LayoutParamsFactory.createLinearParamsFull(-1, -2, 0, Utils.dpToPxRounded(16.0f), Utils.dpToPxRounded(16.0f), Utils.dpToPxRounded(16.0f), 0));
        phoneRow.setOrientation(0);
        phoneRow.setGravity(80);
        phoneRow.addView(countryCodeField = new EditText(rootLayout.getContext()) {
            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }
        }, LayoutParamsFactory.createLinearParams(Utils.dpToPxRounded(54.0f), -2));
        countryCodeField.setId(R.id.country_indicator_edt);
        // Caps the field at four characters, enough for "+" and a three-digit prefix.
        countryCodeField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        countryCodeField.setTypeface(Fonts.body());
        countryCodeField.setTextSize(1, 18.0f);
        int textColor = ThemeColors.KEY_TEXT_PRIMARY;
        countryCodeField.setTextColor(ThemeColors.getColor(textColor));
        phoneLayout = new TextInputLayout(rootLayout.getContext()) {
            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }
        };
        // Width 0 with weight 1 makes the phone input fill whatever the 54 dp code field leaves.
        LinearLayout.LayoutParams layoutParams = LayoutParamsFactory.createLinearParams(0, -2);
        layoutParams.weight = 1.0f;
        phoneRow.addView(phoneLayout, layoutParams);
        EditText phoneEdit = phoneField = new EditText(phoneLayout.getContext()) {
            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }
        };
        int matchParent = -1;
        int wrapContent = -2;
        phoneLayout.addView(phoneEdit, LayoutParamsFactory.createLinearParams(matchParent, wrapContent));
        // Input type 3 is the phone class, so the keyboard offers a dial pad.
        phoneField.setInputType(3);
        phoneField.setTypeface(Fonts.body());
        phoneField.setSingleLine();
        phoneField.setId(R.id.phone_number_edt);
        phoneField.setTextColor(ThemeColors.getColor(textColor));
        phoneLayout.setDefaultHintTextColor(ColorStateList.valueOf(ThemeColors.getColor(textColor)));
        phoneField.setTextSize(1, 18.0f);
        phoneLayout.setHint(getResources().getString(R.string.phone_number));
        // Full-width button with a 54 dp minimum height and 30 dp corners; onViewCreated disables
        // it at first.
        rootLayout.addView(deleteButton = new MaterialButton(rootLayout.getContext()) {
            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }
        }, LayoutParamsFactory.createLinearParamsFull(matchParent, wrapContent, 0,
                Utils.dpToPxRounded(16.0f),
                Utils.dpToPxRounded(16.0f),
                Utils.dpToPxRounded(16.0f),
                Utils.dpToPxRounded(16.0f)));
        deleteButton.setId(R.id.continue_btn);
        deleteButton.setTextSize(1, 18.0f);
        deleteButton.setTypeface(Fonts.heading());
        deleteButton.setText(R.string.delete_account);
        deleteButton.setMinHeight(Utils.dpToPxRounded(54.0f));
        // The cast holds because the field was just given a MaterialButton above.
        MaterialButton btn = (MaterialButton) deleteButton;
        btn.setCornerRadius(Utils.dpToPxRounded(30.0f));
        return rootLayout;
    }

    private void onDeleteClicked(View view) {
        // Sends the text as shown, formatting included; the presenter removes only spaces before
        // comparing.
        presenter.onPhoneConfirmed(phoneField.getText().toString());
    }

    private void onCountryClicked(View view) {
        presenter.onCountryPickRequested();
    }

    /**
     * The watcher is attached when the phone field gains focus and removed when it loses it.
     */
    private void onPhoneFocusChanged(View view, boolean focused) {
        TextView edt = (TextView) view;
        if (focused)
            edt.addTextChangedListener(phoneWatcher);
        else
            edt.removeTextChangedListener(phoneWatcher);
    }

    /**
     * Positive-button handler of the reason dialog: hands the typed reason, which may be empty, to
     * the presenter's callback, then closes the dialog.
     */
    private static void confirmDeletion(Consumer binder, EditText editText, DialogInterface dialogInterface, int n) {
        binder.accept(String.valueOf(editText.getText()));
        dialogInterface.dismiss();
    }

    @Override
    public void showInvalidPhone() {
        // A null recyclerView means the view is gone, so nothing on screen is touched.
        if (recyclerView == null) return;
        phoneField.setError(getString(R.string.invalid_phone_number));
        attachEditText(phoneField);
        navigateHome();
    }

    @Override
    public void showCountry(Country country) {
        AsYouTypeFormatter phoneFormatter;
        // With no view or no country, only the formatter changes, to the one for region "CM"; the
        // code field keeps its text.
        if (recyclerView == null || country == null) {
            AsYouTypeFormatter phoneUtil = countryHelper.getAsYouTypeFormatter("CM");
            currentCountry = phoneUtil;
            return;
        }
        // A prefix of 44 is shown as "+44".
        String string = "+" + country.getPhonePrefix();
        countryCodeField.setText(string);
        String isoCode = country.getIsoCode();
        // Later typing is grouped by the rules of this country's ISO code.
        phoneFormatter = countryHelper.getAsYouTypeFormatter(isoCode);
        currentCountry = phoneFormatter;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Set before loadDefaultCountry can lead to showCountry, which reads it.
        countryHelper = ContactLoader.phoneUtil;
        presenter = new DeleteAccountPresenter<>(this);
        setTitleRes2(R.string.delete_account);
    }

    @Override
    public void openCountryPicker() {
        // Request code 1 is the value DeleteAccountPresenter.onCountryPicked checks; the result
        // comes back through onDataReceived.
        Navigator.openForResult(getContext(), CountryPickerFragment.class, null, 1, this);
    }

    /**
     * Cancel or back dismisses the dialog without deleting; only the delete button passes the
     * reason on, through confirmDeletion.
     */
    @Override
    public void showReasonDialog(Consumer<String> binder) {
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(1);
        TextView textView = new TextView(linearLayout.getContext());
        linearLayout.addView(textView, LayoutParamsFactory.createLinearParamsFull(-1, -2, 0, Utils.dpToPxRounded(16.0f), Utils.dpToPxRounded(16.0f), Utils.dpToPxRounded(16.0f), Utils.dpToPxRounded(16.0f)));
        textView.setText(R.string.irreversible_action_desc);
        Typeface typeface = Fonts.emphasis();
        textView.setTypeface(typeface);
        textView.setTextColor(-959379);
        // The inflated root is a TextInputLayout, so the EditText is looked up inside it by id.
        View inputView = (TextInputLayout) getLayoutInflater().inflate(R.layout.view_input_with_field, linearLayout, false);
        EditText editText = (EditText) inputView.findViewById(R.id.text_field);
        linearLayout.addView(inputView, LayoutParamsFactory.createLinearParamsFull(-1, -2, 0, Utils.dpToPxRounded(16.0f), 0, Utils.dpToPxRounded(16.0f), 0));
        editText.setHint(R.string.reason_optional);
        editText.setHintTextColor(ThemeColors.getColor(ThemeColors.KEY_TEXT_SECONDARY));
        editText.setTextColor(ThemeColors.getColor(ThemeColors.KEY_TEXT_PRIMARY));
        editText.setMaxLines(20);
        DialogBuilder.create(linearLayout.getContext()).setView(linearLayout).setCancelable(true).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.delete_account, (dialogInterface, n) -> confirmDeletion(binder, editText, dialogInterface, n)).show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Gives the presenter the current text on pause so its stored number and the button state
        // match the field.
        presenter.onPhoneChanged(phoneField.getText().toString());
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The list holds one row, the form from buildLayout, through PlaceholderAdapter, with item
        // animations turned off.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setBackgroundColor(ThemeColors.getColor(ThemeColors.KEY_BACKGROUND));
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(new PlaceholderAdapter(buildLayout()));
        // Stays disabled until the presenter knows a country and the number is not blank.
        deleteButton.setEnabled(false);
        deleteButton.setOnClickListener(this::onDeleteClicked);
        // Not focusable, so a tap opens the country picker instead of the keyboard, and long press
        // is switched off.
        countryCodeField.setFocusable(false);
        countryCodeField.setLongClickable(false);
        countryCodeField.setOnClickListener(this::onCountryClicked);
        phoneField.setOnFocusChangeListener(this::onPhoneFocusChanged);
        // The country arrives later, through showCountry.
        presenter.loadDefaultCountry();
    }

    @Override
    public void onDataReceived(int n, boolean ok, Bundle bundle) {
        super.onDataReceived(n, ok, bundle);
        // Every result is forwarded; the presenter ignores any that is not a successful request
        // code 1.
        presenter.onCountryPicked(n, ok, bundle);
    }

    @Override
    public void setDeleteEnabled(boolean enabled) {
        if (recyclerView == null) return;
        // Enabled only if the presenter allows it and the country field itself is enabled.
        deleteButton.setEnabled(enabled && countryCodeField.isEnabled());
    }
}
