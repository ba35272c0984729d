/*
 * Collects a phone number on a screen that lays out its own children, and reports edits, country
 * taps and the continue action to the parent fragment through PhoneNumberListener. onCreate takes
 * the shared PhoneNumberUtil and the parent listener. onCreateView builds PhoneNumberView and
 * watches layout changes so the header can hide while the keyboard is open. onViewCreated wires
 * the button, the read-only country code field and the phone field's focus listener. While the
 * phone field has focus, a text watcher reformats each edit with the AsYouTypeFormatter chosen by
 * setCountry. The parent then drives the screen through setCountry, setInputEnabled,
 * setContinueEnabled and showPhoneError.
 */
package app.phone;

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

import app.countrypicker.Country;

import app.contacts.ContactLoader;

import app.base.BaseFragment;

import app.util.ColorUtils;
import app.util.Fonts;
import app.util.LayoutParamsFactory;
import app.util.Utils;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Hosts the phone number entry screen. The fragment returned by getParentFragment() in Eg must implement
 * PhoneNumberListener, and every public entry point returns early once the view or listener is
 * gone.
 */
public class PhoneNumberFragment extends BaseFragment {
    /**
     * Used as the child fragment tag, and as the key when the host saves and restores this
     * fragment.
     */
    public static final String TAG = PhoneNumberFragment.class.getName();

    private PhoneNumberView view;
    private PhoneNumberListener listener;
    private PhoneNumberUtil phoneUtil;
    /**
     * Formatter for the selected region. It stays null until setCountry runs, and while it is null
     * the watcher reports an empty number. It is cleared after every reformat, so each edit is
     * formatted from scratch.
     */
    private AsYouTypeFormatter countryCode;

    /**
     * Reformats the whole field on every change. It strips all non-digits, feeds the digits one by
     * one to the formatter, writes back the formatter's last output and then reports the bare
     * digits. For example, "6 12-34" becomes value "61234", and those five digits are fed in
     * order.
     */
    private final TextWatcherAdapter textWatcher = new TextWatcherAdapter() {
        @Override
        public void afterTextChanged(Editable s) {
            if (countryCode != null && s != null && s.toString().trim().length() > 0) {
                // The watcher is detached during the rewrite because s.replace below fires it
                // again, which would otherwise loop.
                PhoneNumberView.getPhoneEdit(view).removeTextChangedListener(textWatcher);

                // If the text holds no digits, as with "+ -", value is empty and the loop never
                // runs. raw then stays null, so neither the text nor the listener is updated.
                String value = s.toString().replaceAll("[^0-9]", "");
                String raw = null;

                // Each inputDigit call returns the formatted text of all digits so far, so only
                // the last result is kept.
                for (int i = 0; i < value.length(); i++)
                    raw = countryCode.inputDigit(value.charAt(i));

                if (raw != null) {
                    s.replace(0, s.length(), raw);
                    listener.onNumberEdited(value);
                }

                // Reset so the next edit is formatted from its first digit instead of continuing
                // this one.
                countryCode.clear();
                PhoneNumberView.getPhoneEdit(view).addTextChangedListener(this);
            } else {
                // Reached for blank text or when no formatter is set; in both cases the listener
                // is told the number is empty.
                listener.onNumberEdited("");
            }
        }
    };

    // Hides the header image while the soft keyboard takes more than 15% of the screen.
    private void updateHeaderVisibility(int[] lastHeight) {
        final Rect r = new Rect();
        view.getWindowVisibleDisplayFrame(r);

        final int rootHeight = view.getRootView().getHeight();
        // Whatever lies below the visible frame is counted as keyboard. For example, a 2000px root
        // with the visible frame ending at 1200 gives 800, which is above the 300px threshold, so
        // the header is hidden.
        final int keyboardHeight = rootHeight - r.bottom;

        // lastHeight is a one-element box shared with the layout listener. Skipping unchanged
        // heights stops the visibility change, which causes another layout pass, from repeating on
        // every pass.
        if (lastHeight[0] == keyboardHeight) return;

        lastHeight[0] = keyboardHeight;

        PhoneNumberView.getHeaderImage(view).setVisibility(keyboardHeight > (rootHeight * 0.15) ? View.GONE : View.VISIBLE);
    }

    /**
     * Sends the field text with its formatting characters, unlike onNumberEdited, which gets only
     * the digits.
     */
    private void onContinueClicked(View unused) {
        listener.onContinue(PhoneNumberView.getPhoneEdit(view).getText().toString());
    }

    private void onCountryClicked(View unused) {
        listener.onCountryClick();
    }

    /**
     * Registered only on the phone field, so the cast holds. The watcher is attached only while
     * the field has focus, so text set while it is unfocused is not reformatted.
     */
    private void onPhoneFocusChanged(View focused, boolean hasFocus) {
        TextView editText = (TextView) focused;

        if (hasFocus)
            editText.addTextChangedListener(textWatcher);
        else
            editText.removeTextChangedListener(textWatcher);
    }

    /**
     * Shows the invalid-number message as the phone field's error, then passes the field to the
     * base class before navigating.
     */
    public void showPhoneError() {
        if (view == null || listener == null) return;

        PhoneNumberView.getPhoneEdit(view).setError(getString(R.string.invalid_phone_number));
        attachEditText(PhoneNumberView.getPhoneEdit(view));

        navigateHome();
    }

    /**
     * Shows "+" followed by the country's prefix in the code field and switches the formatter to
     * the country's ISO code. If the view, country or listener is missing, it only falls back to a
     * formatter for a fixed default region and leaves the field unchanged. phoneUtil must already
     * be set by onCreate.
     */
    void setCountry(final Country country) {
        if (view == null || country == null || listener == null) {
            countryCode = phoneUtil.getAsYouTypeFormatter("CM");
            return;
        }

        String prefix = "+" + country.getPhonePrefix();
        PhoneNumberView.getCountryCodeEdit(view).setText(prefix);
        countryCode = phoneUtil.getAsYouTypeFormatter(country.getIsoCode());
    }

    /**
     * Toggles only clicks on the phone field, while the country code field and continue button are
     * fully enabled or disabled. Since setContinueEnabled reads the country field's state,
     * continue stays off until this is called again with true.
     */
    public void setInputEnabled(boolean enabled) {
        if (view == null || listener == null) return;

        PhoneNumberView.getPhoneEdit(view).setClickable(enabled);
        PhoneNumberView.getPhoneEdit(view).setLongClickable(enabled);
        PhoneNumberView.getCountryCodeEdit(view).setEnabled(enabled);
        PhoneNumberView.getContinueButton(view).setEnabled(enabled);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shared PhoneNumberUtil instance held by ContactLoader; every formatter made in
        // setCountry comes from it.
        phoneUtil = ContactLoader.phoneUtil;

        final Fragment parent = getParentFragment();

        // Fails at creation when the parent does not implement the listener, so the rest of the
        // class can rely on listener until onDetach clears it.
        if (!(parent instanceof PhoneNumberListener))
            throw new IllegalStateException();

        listener = (PhoneNumberListener) parent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built in code, with no XML layout, using the container's context. container
        // must be non-null here.
        view = new PhoneNumberView(container.getContext());

        // Starts at -1 so the first layout pass always applies a visibility.
        final int[] lastHeight = {-1};
        view.getViewTreeObserver().addOnGlobalLayoutListener(() -> updateHeaderVisibility(lastHeight));

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Nulling the listener makes the guarded public methods return early after detachment.
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hands the field's current text to the parent each time the screen resumes.
        if (view != null && listener != null)
            listener.saveNumber(PhoneNumberView.getPhoneEdit(view).getText().toString());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Uses the field this.view, the PhoneNumberView, rather than the parameter. The button
        // stays disabled until the parent calls setContinueEnabled(true).
        PhoneNumberView.getContinueButton(this.view).setEnabled(false);
        PhoneNumberView.getContinueButton(this.view).setOnClickListener(this::onContinueClicked);

        // The country code field cannot take focus, so tapping it opens the picker through the
        // listener instead of showing the keyboard.
        PhoneNumberView.getCountryCodeEdit(this.view).setFocusable(false);
        PhoneNumberView.getCountryCodeEdit(this.view).setLongClickable(false);
        PhoneNumberView.getCountryCodeEdit(this.view).setOnClickListener(this::onCountryClicked);

        PhoneNumberView.getPhoneEdit(this.view).setOnFocusChangeListener(this::onPhoneFocusChanged);
    }

    void setContinueEnabled(boolean enabled) {
        if (view == null || listener == null) return;

        // Enables the button only when the country code field is enabled, so a call made while
        // setInputEnabled(false) is in force keeps it off.
        PhoneNumberView.getContinueButton(view).setEnabled(enabled && PhoneNumberView.getCountryCodeEdit(view).isEnabled());
    }

    /**
     * Implemented by the parent fragment. saveNumber receives the raw field text on resume,
     * onNumberEdited receives the digits only or an empty string, and onContinue receives the raw
     * text on click.
     */
    public interface PhoneNumberListener {
        void saveNumber(String phone);

        void onNumberEdited(String phone);

        void onCountryClick();

        void onContinue(String phone);
    }

    /**
     * Lays out its children by hand as a horizontally centred column up to 300dp wide, with the
     * fees note pinned near the bottom edge.
     */
    private static class PhoneNumberView extends ViewGroup {

        private final ImageView headerImage;
        private final TextView titleText;
        private final TextView descriptionText;
        private final TextView feesText;
        private final EditText phoneEdit;
        private final EditText countryCodeEdit;
        private final TextInputLayout phoneLayout;
        private final Button continueButton;

        public PhoneNumberView(Context context) {
            super(context);

            // The container takes focus before its descendants, so a focus request on the screen
            // lands on the container before any field.
            setFocusableInTouchMode(true);
            setFocusable(true);
            setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);

            // Each child reports no overlapping rendering, so alpha changes can be drawn without
            // an offscreen layer.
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

            titleText = new AppCompatTextView(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            addView(titleText);

            titleText.setTypeface(Fonts.headingTypeface());
            titleText.setText(R.string.verify_your_phone_number);
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            titleText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            titleText.setTextColor(ColorUtils.getResolvedColor(R.color.blue_grey_700));

            descriptionText = new AppCompatTextView(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            addView(descriptionText);

            descriptionText.setTypeface(Fonts.bodyTypeface());
            descriptionText.setText(R.string.verify_text_desc);
            descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            descriptionText.setGravity(Gravity.START);
            descriptionText.setTextColor(ColorUtils.getResolvedColor(R.color.blue_grey_300));

            countryCodeEdit = new EditText(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            addView(countryCodeEdit);
            countryCodeEdit.setId(R.id.country_indicator_edt);
            // Limits the code field to four characters, which fits "+" and a three-digit prefix.
            countryCodeEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
            countryCodeEdit.setTypeface(Fonts.bodyTypeface());
            countryCodeEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);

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
            // The phone field sits inside the TextInputLayout, which shows the hint. -1 and -2 are
            // match-parent width and wrap-content height.
            phoneLayout.addView(phoneEdit, LayoutParamsFactory.createLinearParams(-1, -2));
            phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
            phoneEdit.setTypeface(Fonts.bodyTypeface());
            phoneEdit.setSingleLine();
            phoneEdit.setId(R.id.phone_number_edt);
            phoneEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            phoneLayout.setHint(getResources().getString(R.string.phone_number));

            continueButton = new MaterialButton(context) {

                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            addView(continueButton);
            continueButton.setId(R.id.continue_btn);

            continueButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            continueButton.setTypeface(Fonts.headingTypeface());
            continueButton.setText(R.string._continue);
            continueButton.setMinHeight(Utils.dpToPxRounded(54));
            ((MaterialButton) continueButton).setCornerRadius(Utils.dpToPxRounded(30));

            feesText = new AppCompatTextView(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            addView(feesText);
            feesText.setTypeface(Fonts.captionTypeface());
            feesText.setText(R.string.fees_can_be_applied);
            feesText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            feesText.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
            feesText.setTextColor(ColorUtils.getResolvedColor(R.color.grey_700));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Centre line of this view, used to centre every child except the input row.
            int mCenter = (r - l) / 2;

            int offset = 0;
            // A hidden header is skipped, so the title moves up by the 25dp top margin plus the
            // header height.
            if (headerImage.getVisibility() != GONE) {
                offset = Utils.dpToPxRounded(25);
                int x = mCenter - headerImage.getMeasuredWidth() / 2;

                // The offset += height inside the call uses the old offset as the top and leaves
                // offset at the child's bottom edge. Every stacked child below uses the same
                // pattern.
                headerImage.layout(
                        x,
                        offset,
                        x + headerImage.getMeasuredWidth(),
                        offset += headerImage.getMeasuredHeight()
                );
            }

            offset += Utils.dpToPxRounded(24);
            int x = mCenter - titleText.getMeasuredWidth() / 2;

            titleText.layout(
                    x,
                    offset,
                    x + titleText.getMeasuredWidth(),
                    offset += titleText.getMeasuredHeight()
            );

            // Larger gap below the title when the header image is hidden.
            offset += Utils.dpToPxRounded(headerImage.getVisibility() == GONE ? 16 : 6);
            x = mCenter - descriptionText.getMeasuredWidth() / 2;

            descriptionText.layout(
                    x,
                    offset,
                    x + descriptionText.getMeasuredWidth(),
                    offset += descriptionText.getMeasuredHeight()
            );

            offset += Utils.dpToPxRounded(24);

            // The input row starts at the left edge of a centred 300dp column, shifted 4dp further
            // left. The row is a 54dp code field, a 14dp gap and a 232dp phone layout, 300dp in
            // all. On a 1080px-wide view at 3px per dp, that gives 540 - 450 - 12 = 78px.
            x = getMeasuredWidth() / 2 - Utils.dpToPxRounded(300) / 2;

            x -= Utils.dpToPxRounded(4);

            countryCodeEdit.layout(
                    x,
                    offset,
                    x + countryCodeEdit.getMeasuredWidth(),
                    offset += countryCodeEdit.getMeasuredHeight()
            );

            // The phone field shares its bottom edge with the country code field.
            x += countryCodeEdit.getMeasuredWidth() + Utils.dpToPxRounded(14);
            // The phone layout is placed upward from the shared bottom, so if it is taller than
            // the code field its top lies above the row's top offset.
            int y = offset - phoneLayout.getMeasuredHeight();

            phoneLayout.layout(
                    x,
                    y,
                    x + phoneLayout.getMeasuredWidth(),
                    offset
            );

            // offset is still the row's bottom, so the button sits 16dp below both fields.
            offset += Utils.dpToPxRounded(16);
            x = mCenter - continueButton.getMeasuredWidth() / 2;

            continueButton.layout(
                    x,
                    offset,
                    x + continueButton.getMeasuredWidth(),
                    offset += continueButton.getMeasuredHeight()
            );

            // The fees note is anchored 24dp above the bottom edge b, independent of the stacked
            // column above.
            y = b - feesText.getMeasuredHeight() - Utils.dpToPxRounded(24);
            x = mCenter - feesText.getMeasuredWidth() / 2;
            feesText.layout(
                    x,
                    y,
                    x + feesText.getMeasuredWidth(),
                    y + feesText.getMeasuredHeight()
            );
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // super sets this view's own size from the incoming specs. The children are then
            // measured separately here.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // Heights are unconstrained for every child, so each takes its natural height. The
            // header is unconstrained in width too.
            int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

            // A hidden header is not measured, matching onLayout, which skips it.
            if (headerImage.getVisibility() != GONE)
                headerImage.measure(spec, spec);

            final int maxWidth = Utils.dpToPxRounded(300);
            // Text blocks wrap at 300dp, the width of the input row, while the code field, phone
            // layout and button get exact widths.
            titleText.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST), spec);
            descriptionText.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST), spec);
            feesText.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST), spec);

            countryCodeEdit.measure(View.MeasureSpec.makeMeasureSpec(Utils.dpToPxRounded(54), View.MeasureSpec.EXACTLY), spec);
            phoneLayout.measure(View.MeasureSpec.makeMeasureSpec(Utils.dpToPxRounded(232), View.MeasureSpec.EXACTLY), spec);
            continueButton.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.EXACTLY), spec);
        }

        /**
         * Static accessors let the enclosing fragment reach the private children.
         */
        static ImageView getHeaderImage(PhoneNumberView view) {
            return view.headerImage;
        }

        static EditText getPhoneEdit(PhoneNumberView view) {
            return view.phoneEdit;
        }

        static EditText getCountryCodeEdit(PhoneNumberView view) {
            return view.countryCodeEdit;
        }

        static Button getContinueButton(PhoneNumberView view) {
            return view.continueButton;
        }
    }
}
