/*
 * Builds a phone-number entry screen inside a parent fragment and reports what the user does to
 * that parent through Callbacks. The layout is a hand-measured ViewGroup (PhoneInputView) holding
 * a header image, texts, a read-only country code field, the number field and a continue button.
 * While the number field has focus, a text watcher strips the input to digits, reformats it with
 * the AsYouTypeFormatter chosen by applyCountry, and passes the digits to the parent. The parent
 * must implement Callbacks before onCreate, and applyCountry must run before typing for formatting
 * to happen, since the watcher passes through unformatted text while formatter is null.
 */
package app.phoneverify;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.TextWatcherAdapter;

import app.base.BaseFragment;
import app.countrypicker.Country;
import app.util.ColorUtils;
import app.util.Fonts;
import app.util.LayoutParamsFactory;
import app.util.Utils;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

public class PhoneVerifyFragment extends BaseFragment {

    /**
     * Shared libphonenumber instance, taken in onCreate and used by applyCountry to build a
     * region-specific formatter.
     */
    private PhoneNumberUtil formatterFactory;
    /**
     * The parent fragment, set in onCreate and set back to null in onDetach.
     */
    private Callbacks callbacks;
    private PhoneInputView view;
    /**
     * Region formatter from applyCountry; it stays null until that method runs.
     */
    private AsYouTypeFormatter formatter;

    // This listener will be attached to the phone number view only when it gets focus
    private final TextWatcherAdapter textWatcher = new TextWatcherAdapter() {

        // Rebuilds the formatted text from scratch on each edit. For example "6 70" gives number
        // "670", each digit is fed in order, the last partial result replaces the whole text, and
        // the parent receives "670".
        @Override
        public void afterTextChanged(Editable s) {

            // Empty or blank text, or no formatter yet, reports no digits and leaves the text
            // untouched; the listener stays attached on this path.
            if (formatter == null || s == null || s.toString().trim().length() <= 0) {
                callbacks.onDigitsChanged("");
                return;
            }

            // Setting the text inside this callback would call it recursively. To work around it,
            // we remove the listener, then set the text, and then re-enable the listener.
            PhoneInputView.getPhoneEdit(view).removeTextChangedListener(this);

            // Keep only the digits and feed them to the formatter
            String number = s.toString().replaceAll("[^0-9]", "");

            // Stays null when the text held no digits (for example only "+" or "-"), which is
            // reported as an empty digit string.
            String formatted = null;
            for (int i = 0; i < number.length(); ++i)
                formatted = formatter.inputDigit(number.charAt(i));

            // Replace the string entirely, then notify the interface (activity) that the text has changed with the digits
            if (formatted != null) {
                // Editing the Editable in place changes the EditText's content; this does not
                // re-enter the watcher because it was removed above.
                s.replace(0, s.length(), formatted);
                callbacks.onDigitsChanged(number);
            } else
                callbacks.onDigitsChanged("");

            // Reset the formatter, then enable the listener again
            formatter.clear();

            PhoneInputView.getPhoneEdit(view).addTextChangedListener(this);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for applyCountry, which needs it to create formatters.
        formatterFactory = PhoneNumberUtil.getInstance();
        Fragment parent = getParentFragment();
        // getParentFragment returns null for a fragment that is not nested, which also fails this
        // check, so the fragment only works hosted inside a Callbacks fragment.
        if (!(parent instanceof Callbacks))
            throw new RuntimeException(getParentFragment() + " must implements Contract");

        callbacks = (Callbacks) parent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The whole UI is built in code; no XML layout is inflated.
        view = new PhoneInputView(container.getContext());

        // Listener for layout changes: this allows us to show or hide the header image if the keyboard
        // is shown. It is hidden while the keyboard is shown.
        final int[] size = {-1};
        // Fires on every layout pass of the tree, including the one caused by hiding or showing
        // the header itself.
        view.getViewTreeObserver().addOnGlobalLayoutListener(
                () -> updateHeaderVisibility(size)
        );

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Pop up the interface to store the changes made in the fragment:
        if (view == null)
            return;

        // Sends the full displayed text, including formatting characters, unlike onDigitsChanged,
        // which sends only digits.
        String value = PhoneInputView.getPhoneEdit(view).getText().toString();
        callbacks.onNumberChanged(value);
    }

    @Override
    public void onViewCreated(View v, Bundle state) {
        super.onViewCreated(v, state);

        // Continue button:
        PhoneInputView.getContinueButton(view).setEnabled(false);
        PhoneInputView.getContinueButton(view).setOnClickListener(this::onNextClicked);

        // Country code
        // Only displays the country code; clicking it asks the parent to select a country
        PhoneInputView.getCountryCodeEdit(view).setFocusable(false);
        PhoneInputView.getCountryCodeEdit(view).setLongClickable(false);
        PhoneInputView.getCountryCodeEdit(view).setOnClickListener(this::onCountryClicked);

        // Phone number
        // Attach a listener when the phone view gains focus, so the parent is told about
        // updates performed in the phone number field
        PhoneInputView.getPhoneEdit(view).setOnFocusChangeListener(this::onPhoneFocusChanged);

        // Called last so the parent can safely call applyCountry and the enable methods once every
        // listener is in place.
        callbacks.onViewReady();
    }

    /**
     * Slam an error displaying a message on the number view
     */
    public void showInvalidNumberError() {

        if (view == null)
            return;

        PhoneInputView.getPhoneEdit(view).setError(getString(R.string.invalid_phone_number));
        attachEditText(PhoneInputView.getPhoneEdit(view));
    }

    /**
     * Sets the shown prefix and the formatter for the chosen country. With no country, or before
     * the view exists, it falls back to the region code "CM"; the prefix text is set only when
     * both are present.
     */
    void applyCountry(Country country) {

        if (view == null || country == null)
            formatter = formatterFactory.getAsYouTypeFormatter("CM");
        else {

            // The country code field is limited to 4 characters, so "+" plus a prefix of up to
            // three digits fits, as in "+237".
            String code = "+" + country.getPhonePrefix();
            PhoneInputView.getCountryCodeEdit(view).setText(code);

            formatter = formatterFactory.getAsYouTypeFormatter(country.getIsoCode());
        }

    }

    /**
     * Enables continue only if asked and the country field is enabled, so after
     * setInputEnabled(false) this call cannot re-enable the button.
     */
    void setContinueEnabled(boolean enabled) {

        // Continuing is only allowed while the country code field is enabled

        if (view == null)
            return;

        PhoneInputView.getContinueButton(view).setEnabled(
                enabled &&
                        PhoneInputView.getCountryCodeEdit(view).isEnabled()
        );
    }

    /**
     * The number field only loses click and long-click here; it is not disabled, so it can still
     * take focus and keyboard input.
     */
    public void setInputEnabled(boolean enabled) {

        // All fields follow the same state at the same time: either enabled or disabled

        if (view == null)
            return;

        PhoneInputView.getPhoneEdit(view).setClickable(enabled);
        PhoneInputView.getPhoneEdit(view).setLongClickable(enabled);

        PhoneInputView.getCountryCodeEdit(view).setEnabled(enabled);

        PhoneInputView.getContinueButton(view).setEnabled(enabled);
    }

    // Various callbacks and listeners helper

    private void updateHeaderVisibility(int[] possibleHeight) {

        // Receives the visible area of the window, which shrinks from the bottom when the soft
        // keyboard is open.
        Rect r = new Rect();
        view.getWindowVisibleDisplayFrame(r);

        int screenHeight = view.getRootView().getHeight();

        // r.bottom is the position above soft keypad or device button.
        // if keypad is shown, the r.bottom is smaller than that before.
        int keypadHeight = screenHeight - r.bottom;

        // Without this guard, the relayout caused by changing the header visibility would run the
        // same toggle again on every pass.
        if (possibleHeight[0] == keypadHeight)
            return;

        possibleHeight[0] = keypadHeight;

        // Treats more than 15% of the root height as a keyboard: for a 2000 px root, an 800 px gap
        // hides the header and a 100 px gap from system buttons keeps it.
        if (possibleHeight[0] > screenHeight * 0.15) {
            // keyboard is opened
            PhoneInputView.getHeaderImage(view).setVisibility(View.GONE);
        } else {
            // keyboard is closed
            PhoneInputView.getHeaderImage(view).setVisibility(View.VISIBLE);
        }
    }

    private void onNextClicked(View v) {
        // Submits the text as displayed, formatting included.
        String number = PhoneInputView.getPhoneEdit(view).getText().toString();
        callbacks.onNumberSubmitted(number);
    }

    private void onCountryClicked(View v) {
        callbacks.onCountryRequested();
    }

    /**
     * The watcher is active only while the field is focused, so text set while it is unfocused is
     * not reformatted or reported as digits.
     */
    private void onPhoneFocusChanged(View v, boolean focus) {

        TextView edit = (TextView) v;
        if (focus)
            edit.addTextChangedListener(textWatcher);
        else
            edit.removeTextChangedListener(textWatcher);
    }

    /**
     * Contract the parent fragment implements; onCreate rejects any other parent.
     */
    public interface Callbacks {

        void onNumberSubmitted(String number);

        void onCountryRequested();

        void onNumberChanged(String number);

        // Called with the digits of the number whenever it changes
        void onDigitsChanged(String digit);

        // Called right after the UI has been created with all its components
        void onViewReady();
    }

    /**
     * Lays out its children by hand: onMeasure sizes each child, and onLayout stacks them top to
     * bottom around the horizontal center.
     */
    private static class PhoneInputView extends ViewGroup {

        private final TextView titleView;
        private final TextView descriptionView;
        private final ImageView headerImage;
        private final TextInputLayout phoneLayout;
        private final EditText countryCodeEdit;
        private final EditText phoneEdit;
        private final Button continueButton;
        private final TextView feesView;

        /**
         * Every child overrides hasOverlappingRendering to return false, which lets Android skip
         * an offscreen layer when the view's alpha changes.
         */
        public PhoneInputView(Context context) {
            super(context);

            // Take the focus before the descendants, so the EditTexts are not focused by default
            setFocusableInTouchMode(true);
            setFocusable(true);
            setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);

            headerImage = new AppCompatImageView(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            addView(headerImage);
            headerImage.setImageResource(R.drawable.phone_number_header);
            int padding = Utils.dpToPxRounded(8);
            headerImage.setPadding(padding, padding, padding, padding);

            titleView = new AppCompatTextView(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            addView(titleView);
            titleView.setTypeface(Fonts.medium());
            titleView.setText(R.string.verify_your_new_number);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            titleView.setGravity(Gravity.CENTER);
            titleView.setTextColor(ColorUtils.getResolvedColor(R.color.blue_grey_700));

            descriptionView = new AppCompatTextView(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            addView(descriptionView);
            descriptionView.setTypeface(Fonts.regular());
            descriptionView.setText(R.string.verify_text_desc);
            descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            descriptionView.setGravity(Gravity.START);
            descriptionView.setTextColor(ColorUtils.getResolvedColor(R.color.blue_grey_300));

            countryCodeEdit = new EditText(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            addView(countryCodeEdit);
            countryCodeEdit.setId(R.id.country_indicator_edt);
            countryCodeEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
            countryCodeEdit.setTypeface(Fonts.regular());
            countryCodeEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

            // Phone layout and edit
            phoneLayout = new TextInputLayout(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            addView(phoneLayout);

            phoneEdit = new EditText(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            // TextInputLayout arranges its children linearly, so the field gets linear layout
            // params; the hint is set on the layout so it can float above the field.
            phoneLayout.addView(phoneEdit, LayoutParamsFactory.createLinearParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Phone number edit text
            phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
            phoneEdit.setTypeface(Fonts.regular());
            phoneEdit.setSingleLine();
            phoneEdit.setId(R.id.phone_number_edt);
            phoneEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            phoneLayout.setHint(getResources().getString(R.string.phone_number));

            continueButton = new MaterialButton(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            addView(continueButton);
            continueButton.setId(R.id.continue_btn);
            continueButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            continueButton.setTypeface(Fonts.medium());
            continueButton.setText(R.string._continue);
            continueButton.setMinHeight(Utils.dpToPxRounded(54));
            ((MaterialButton) continueButton).setCornerRadius(Utils.dpToPxRounded(30));

            feesView = new AppCompatTextView(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            addView(feesView);
            feesView.setTypeface(Fonts.light());
            feesView.setText(R.string.fees_can_be_applied);
            feesView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            feesView.setGravity(Gravity.CENTER);
            feesView.setTextColor(ColorUtils.getResolvedColor(R.color.grey_700));

        }

        /**
         * The arguments are left, top, right and bottom; w is half the width, the center line for
         * centered children, and start is the bottom edge of the last child placed.
         */
        @Override
        protected void onLayout(boolean b, int i, int i1, int i2, int i3) {

            int w = (i2 - i) / 2;

            int start = 0;

            // Header image
            if (headerImage.getVisibility() != GONE) {
                int top = Utils.dpToPxRounded(25);
                int left = w - headerImage.getMeasuredWidth() / 2;
                int bottom = top + headerImage.getMeasuredHeight();
                start = bottom;
                headerImage.layout(left, top, left + headerImage.getMeasuredWidth(), bottom);
            }

            // Title layout
            int top = start + Utils.dpToPxRounded(24);
            int left = w - titleView.getMeasuredWidth() / 2;
            int bottom = top + titleView.getMeasuredHeight();
            start = bottom;
            titleView.layout(left, top, left + titleView.getMeasuredWidth(), bottom);

            // Description
            top = start + Utils.dpToPxRounded(headerImage.getVisibility() == GONE ? 16 : 6);
            left = w - descriptionView.getMeasuredWidth() / 2;
            bottom = top + descriptionView.getMeasuredHeight();
            start = bottom;
            descriptionView.layout(left, top, left + descriptionView.getMeasuredWidth(), bottom);

            // Below it are 2 elements: the country code and the number, arranged horizontally together.
            top = start + Utils.dpToPxRounded(24);
            // The row is 54dp code + 14dp gap + 232dp number = 300dp, shifted 4dp left of center.
            // At 1080 px wide and 3 px per dp: left = 540 - 450 - 12 = 78, code ends at 240,
            // number spans 282 to 978.
            left = (getMeasuredWidth() / 2) - (Utils.dpToPxRounded(300) / 2) - Utils.dpToPxRounded(4);
            bottom = top + countryCodeEdit.getMeasuredHeight();
            int right = left + countryCodeEdit.getMeasuredWidth();
            countryCodeEdit.layout(left, top, right, bottom);

            // Placed to the right of the country code edit
            left = right + Utils.dpToPxRounded(14);
            // If the number layout is taller than the code field, it extends upward so both
            // bottoms line up.
            top = bottom - phoneLayout.getMeasuredHeight(); // Bottom-aligned with the country code edit
            right = left + phoneLayout.getMeasuredWidth();
            phoneLayout.layout(left, top, right, bottom);

            // The "Continue" button
            top = bottom + Utils.dpToPxRounded(16);
            left = w - continueButton.getMeasuredWidth() / 2;
            bottom = top + continueButton.getMeasuredHeight();
            continueButton.layout(left, top, left + continueButton.getMeasuredWidth(), bottom);

            // Finally for the "Fees can be applied":
            top = i3 - feesView.getMeasuredHeight() - Utils.dpToPxRounded(24);
            left = w - feesView.getMeasuredWidth() / 2;
            bottom = top + feesView.getMeasuredHeight();
            feesView.layout(left, top, left + feesView.getMeasuredWidth(), bottom);
        }

        @Override
        protected void onMeasure(int w, int h) {

            // The default onMeasure sets this view's own size from the incoming specs; children
            // are not measured there.
            super.onMeasure(w, h);

            // An UNSPECIFIED spec of 0 lets a child take its natural size, used here for every
            // child height and the header width.
            int initial = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

            // A hidden header is neither measured nor laid out, matching the skip in onLayout.
            if (headerImage.getVisibility() != GONE)
                headerImage.measure(initial, initial);

            int maxWidth = Utils.dpToPxRounded(300);
            // Texts may be narrower than 300dp but never wider, so they wrap inside the same width
            // as the input row and button.
            w = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
            titleView.measure(w, initial);
            descriptionView.measure(w, initial);
            feesView.measure(w, initial);

            countryCodeEdit.measure(MeasureSpec.makeMeasureSpec(Utils.dpToPxRounded(54), MeasureSpec.EXACTLY), initial);
            phoneLayout.measure(MeasureSpec.makeMeasureSpec(Utils.dpToPxRounded(232), MeasureSpec.EXACTLY), initial);
            continueButton.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY), initial);

        }

        /**
         * Static accessors let the outer fragment reach the private child views through its stored
         * view reference.
         */
        static EditText getPhoneEdit(PhoneInputView view) {
            return view.phoneEdit;
        }

        static ImageView getHeaderImage(PhoneInputView view) {
            return view.headerImage;
        }

        static EditText getCountryCodeEdit(PhoneInputView view) {
            return view.countryCodeEdit;
        }

        static Button getContinueButton(PhoneInputView view) {
            return view.continueButton;
        }
    }
}
