/*
 * Builds a payment review screen: the amount, the recipient, a coloured payment-method card with
 * its fee quote, a send button, and an info banner pinned above the scrolling area. All data comes
 * from the parent fragment, which must implement PaymentHost. onCreate binds that host,
 * createContentView builds the whole view tree in code, and the fee texts are kept as fields.
 * Between onViewCreated and onDestroyView the fragment listens for FEE_QUOTES_LOADED, and each
 * such event re-renders the fee texts from the host's current payment method. Tapping send simply
 * hands control back to the host.
 */
package app.payment2;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static app.util.Utils.dp;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import app.base.AppFragment;
import app.contacts.Contact;
import app.rpc.Measurement;
import app.rpc.Section;
import app.settings.AppPreferences;
import app.util.ColorUtils;
import app.util.Fonts;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;

import com.google.android.material.button.MaterialButton;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.widget.CircleImageView;

import java.util.Locale;

/**
 * The view-building code and the event handler both dereference host without checks, so they rely
 * on onCreate having already bound it.
 */
public class PaymentReviewFragment extends AppFragment
        implements EventBus.EventListener {
    /**
     * Must be implemented by the fragment returned from getParentFragment(); Eg rejects any other parent. It
     * supplies all displayed data and performs the actual submission.
     */
    public interface PaymentHost {
        /**
         * Rendered with %d, so the screen shows a whole number followed by the currency string,
         * with no grouping separators.
         */
        int getAmount();
        Section getBeneficiary();
        Contact getSource();
        /**
         * A null result means no quote is available yet; updateFees then shows the loading
         * placeholder instead of a rate.
         */
        @Nullable
        Measurement getFeeQuote(@NonNull String currency);
        void submitPayment();
        /**
         * Read once while building the card and again on every fee event, so the fee lookup always
         * uses whatever method the host reports at that moment.
         */
        SpmFormState getPaymentMethod();
    }
    /**
     * feeLabel and feeValue are created in createContentView and kept so updateFees can rewrite
     * them later from event callbacks; they are null until the view has been built.
     */
    private @Nullable TextView feeLabel;
    private @Nullable TextView feeValue;
    private @Nullable PaymentHost host;

    /**
     * Bound as the send button's click listener; each tap calls submitPayment once, and nothing
     * here blocks repeated taps.
     */
    private void onSendClicked(View v){
        host.submitPayment();
    }

    /**
     * Looks up the quote by the method's merchantCode and puts the screen into one of two states:
     * "loading" when the quote is null, otherwise the rate in the label and the amount in the
     * value.
     */
    private void updateFees(SpmFormState pm){
        Measurement measurement = host.getFeeQuote(pm.merchantCode);
        if (measurement == null) {
            feeLabel.setText(String.valueOf(getResources().getString(R.string.fees)));
            feeValue.setText(R.string.loading);
        } else {
            // Only a language of "fr", in any letter case, switches to the French locale. With a
            // weight of 1.5, French gives "1,50%" and every other language gives "1.50%"; the
            // doubled %% prints a literal percent sign.
            Locale locale = AppPreferences.getInstance().getLang().equalsIgnoreCase("fr")
                    ? Locale.FRANCE : Locale.US;
            feeLabel.setText(String.format(locale, "%s • %.2f%%",
                    getResources().getString(R.string.fees), measurement.weight));
            // unit is used as a string, so a unit of "250" produces "250 " followed by the
            // currency string.
            feeValue.setText(measurement.unit.concat(" " +
                    getResources().getString(R.string.fcfa)));
        }
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws IllegalArgumentException when there is no parent fragment or the parent does not
        // implement PaymentHost, so this fragment only works when added as a child fragment.
        Fragment f = getParentFragment();
        if (!(f instanceof PaymentHost)){
            throw new IllegalArgumentException();
        }
        this.host = (PaymentHost) f;
        setTitleText(R.string.payment_review);
    }

    @Override
    public void onDestroyView() {
        // Removing the observer before the view is destroyed stops later fee events from writing
        // into text views that no longer belong to a live view.
        EventBus.getInstance().removeObserver(this, EventBus.FEE_QUOTES_LOADED);
        super.onDestroyView();
    }
    @Override
    public void onEvent(int id, @Nullable Object... args) {
        // Events with any other id are ignored.
        if (id == EventBus.FEE_QUOTES_LOADED) {
            updateFees(host.getPaymentMethod());
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The first fee rendering already happens inside createContentView; this registration
        // covers quotes that arrive after the view exists.
        EventBus.getInstance().addObserver(this, EventBus.FEE_QUOTES_LOADED);
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Builds a vertical root. A weighted scroll view holds a single card with one content column,
     * and the warning banner is inserted at the top of the root last.
     */
    @Override
    protected View createContentView(CoordinatorLayout root, @NonNull LayoutInflater inflater,
                                    @Nullable Bundle savedInstanceState) {
        Context context = root.getContext();

        LinearLayout container = new LinearLayout(context);
        // When isFeatureEnabled is true, the screen uses a light grey background and the light
        // card colour; otherwise it uses the theme background and the dark card colour.
        container.setBackgroundColor(isFeatureEnabled() ? 0xffeeeeee
                : ThemeColors.BACKGROUND.getColor());
        container.setOrientation(LinearLayout.VERTICAL);

        NestedScrollView scrollView = new NestedScrollView(context);
        // A height of 0 with weight 1 makes the LinearLayout give the scroll view all vertical
        // space left over after the banner.
        LinearLayout.LayoutParams scrollParams = LayoutParamsFactory.createLinear(-1, 0);
        scrollParams.weight = 1.0F;
        container.addView(scrollView, scrollParams);

        CardView cardView = new CardView(context);
        cardView.setCardBackgroundColor(ColorUtils.getColor(isFeatureEnabled() ? R.color.cardview_light_background
                : R.color.cardview_dark_background));
        scrollView.addView(cardView, LayoutParamsFactory.createFrame(-1, -2, 0, dp(12), 0, dp(12), 0));
        cardView.setCardElevation(dp(1));
        cardView.setRadius(dp(12));
        cardView.setContentPadding(dp(16), dp(16), dp(16), dp(16));

        LinearLayout content = new LinearLayout(context);
        cardView.addView(content, LayoutParamsFactory.createFrame(-1, -2));
        content.setOrientation(LinearLayout.VERTICAL);

        TextView amountLabel = new TextView(context);
        content.addView(amountLabel,
                LayoutParamsFactory.createLinear(WRAP_CONTENT, WRAP_CONTENT,
                        0, 0, 0, 0, dp(8))
        );
        amountLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        amountLabel.setTypeface(Fonts.regular());
        amountLabel.setTextColor(ThemeColors.getThemeColor(ThemeColors.KEY_TEXT_SECONDARY));
        amountLabel.setText(R.string.amount_to_send);

        TextView amount = new TextView(context);
        content.addView(amount, LayoutParamsFactory.createLinear(-2, -2));
        amount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
        amount.setTypeface(Fonts.bold());
        amount.setTextColor(ThemeColors.getThemeColor(ThemeColors.KEY_TEXT_PRIMARY));

        // Locale.US together with %d means an amount of 5000 is shown as "5000" followed by the
        // currency string, whatever language is chosen.
        amount.setText(String.format(Locale.US, "%d %s", host.getAmount(), getString(R.string.fcfa)));

        // invisible frame
        View inv = new View(context);
        // An empty 20dp-high view used purely as vertical spacing between sections; the same
        // spacer is repeated further down.
        content.addView(inv, LayoutParamsFactory.createLinear(0, dp(20)));

        amountLabel = new TextView(context);
        content.addView(amountLabel,
                LayoutParamsFactory.createLinear(WRAP_CONTENT, WRAP_CONTENT,
                        0, 0, 0, 0, dp(8))
        );
        amountLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        amountLabel.setTypeface(Fonts.regular());
        amountLabel.setTextColor(ThemeColors.getThemeColor(ThemeColors.KEY_TEXT_SECONDARY));
        // The section label appends the beneficiary's footer text, while the row below it takes
        // its name and phone from getSource.
        amountLabel.setText(getString(R.string.beneficiary_recipient).concat(" ").concat(
                host.getBeneficiary().footer));

        //Beneficiary
        FrameLayout beneficiaryFl = new FrameLayout(context);
        content.addView(beneficiaryFl, LayoutParamsFactory.createLinear(-1, -2));
        // The avatar image comes from the beneficiary section's subtitle, but the two text lines
        // come from the source contact.
        final var contact = host.getSource();
        final Section beneficiary = host.getBeneficiary();

        CircleImageView imageView = new CircleImageView(context);
        // The 40dp avatar sits at the start of the frame; both text views use a 56dp start margin
        // to clear it with a gap.
        beneficiaryFl.addView(imageView,
                LayoutParamsFactory.createFrame(dp(40), dp(40), Gravity.CENTER_VERTICAL, 0, 0, 0, 0));
        imageView.setBorderWidth(0);

        TextView keyView, valueView;

        valueView = new TextView(context);
        // Both texts are centred vertically, and the opposite 10dp margins on this view and
        // keyView separate them into two lines around the centre.
        beneficiaryFl.addView(valueView,
                LayoutParamsFactory.createFrame(-2, -2, Gravity.CENTER_VERTICAL | Gravity.START,
                        dp(56), 0, 0, dp(10)));
        valueView.setTypeface(Fonts.medium());
        valueView.setTextColor(ThemeColors.getThemeColor(ThemeColors.KEY_TEXT_PRIMARY));
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        valueView.setMaxLines(1);
        valueView.setEllipsize(TextUtils.TruncateAt.END);

        keyView = new TextView(context);
        beneficiaryFl.addView(keyView,
                LayoutParamsFactory.createFrame(-2, -2, Gravity.CENTER_VERTICAL | Gravity.START,
                        dp(56), dp(10), 0, 0));
        keyView.setTypeface(Fonts.medium());
        keyView.setTextColor(ThemeColors.getThemeColor(ThemeColors.KEY_TEXT_SECONDARY));
        keyView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        keyView.setMaxLines(1);
        keyView.setEllipsize(TextUtils.TruncateAt.END);

        // Shows the first phone number, so the contact must have at least one entry in phones or
        // get(0) throws.
        valueView.setText(contact.phones.get(0));
        keyView.setText(contact.buildTitle());

        // Glide loads the subtitle into the avatar. DiskCacheStrategy.ALL caches both the original
        // and the transformed image, and circleCrop applies after centerCrop to produce a round
        // avatar.
        com.bumptech.glide.Glide.with(imageView).load(beneficiary.subtitle)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                .centerCrop()
                .circleCrop()
                .into(imageView);

        //invisible frame
        inv = new View(context);
        content.addView(inv, LayoutParamsFactory.createLinear(0, dp(20)));

        //Payment method card
        amountLabel = new TextView(context);
        content.addView(amountLabel,
                LayoutParamsFactory.createLinear(
                        WRAP_CONTENT, WRAP_CONTENT, 0,
                        0, 0, 0, dp(8))
        );
        amountLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        amountLabel.setTypeface(Fonts.regular());
        amountLabel.setTextColor(ThemeColors.getThemeColor(ThemeColors.KEY_TEXT_SECONDARY));
        amountLabel.setText(R.string.payment_method);
        final SpmFormState pm = host.getPaymentMethod();

        FrameLayout cardFrame = new FrameLayout(context);

        // The card has a fixed height of 170dp; its children are placed by gravity: header at
        // top-start, number at bottom-start, footer at bottom-end, icon at top-end and fees
        // centred vertically at the start.
        content.addView(cardFrame,
                LayoutParamsFactory.createLinear(-1, dp(170)));
        cardFrame.setPadding(dp(16), dp(16), dp(16), dp(16));

        TextView cardHeader = new TextView(context);
        cardFrame.addView(cardHeader, LayoutParamsFactory.createFrame(-2, -2));
        cardHeader.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        cardHeader.setTypeface(Fonts.semiBold());
        cardHeader.setTextColor(0xffffffff);
        cardHeader.setAlpha(0.9F);

        LinearLayout numberContainer = new LinearLayout(context);
        cardFrame.addView(numberContainer,
                LayoutParamsFactory.createFrame(-2, -2, Gravity.BOTTOM));
        numberContainer.setOrientation(LinearLayout.VERTICAL);

        TextView cardNumberTitle = new TextView(context);
        numberContainer.addView(cardNumberTitle, LayoutParamsFactory.createLinear(-2, -2));
        cardNumberTitle.setTextColor(0xffffffff);
        cardNumberTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        cardNumberTitle.setTypeface(Fonts.regular());
        cardNumberTitle.setAlpha(0.8F);
        cardNumberTitle.setText(R.string.pm_number);

        TextView cardNumber = new TextView(context);
        numberContainer.addView(cardNumber, LayoutParamsFactory.createLinear(-2, -2));
        cardNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        cardNumber.setTypeface(Fonts.bold());
        cardNumber.setTextColor(0xffffffff);

        TextView cardFooter = new TextView(context);
        cardFrame.addView(cardFooter,
                LayoutParamsFactory.createFrame(-2, -2,
                        Gravity.END | Gravity.BOTTOM));
        cardFooter.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        cardFooter.setTypeface(Fonts.medium());
        cardFooter.setTextColor(0xffffffff);
        cardFooter.setAlpha(0.9F);

        ImageView visa = new ImageView(context);
        cardFrame.addView(visa, LayoutParamsFactory.createFrame(dp(36), dp(36),
                Gravity.END));

        //fees container
        LinearLayout feeContainer = new LinearLayout(context);

        cardFrame.addView(feeContainer,
                LayoutParamsFactory.createFrame(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER_VERTICAL,
                        0, 0, 0, dp(8)));
        feeContainer.setOrientation(LinearLayout.VERTICAL);

        feeLabel = new TextView(context);
        feeContainer.addView(feeLabel, LayoutParamsFactory.createLinear(-2, -2));
        feeLabel.setTextColor(0xffffffff);
        feeLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        feeLabel.setTypeface(Fonts.regular());
        feeLabel.setAlpha(0.8F);

        feeValue = new TextView(context);
        feeContainer.addView(feeValue, LayoutParamsFactory.createLinear(-2, -2));
        feeValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        feeValue.setTypeface(Fonts.bold());
        feeValue.setTextColor(0xffffffff);

        // The card is painted as a 12dp-rounded gradient from the method's bgColor to a copy
        // darkened by 0.5.
        cardFrame.setBackground(
                ThemeColors.createGradient(
                        dp(12), pm.bgColor,
                        ColorUtils.darken(pm.bgColor, 0.5)
                )
        );
        // These calls replace the white text colour set during construction with the method's
        // fgColor, so the colour applied at creation only lasts until here.
        cardHeader.setTextColor(pm.fgColor);
        cardFooter.setTextColor(pm.fgColor);
        cardNumberTitle.setTextColor(pm.fgColor);
        feeLabel.setTextColor(pm.fgColor);
        cardNumber.setTextColor(pm.fgColor);
        feeValue.setTextColor(pm.fgColor);
        //Apply current data
        cardHeader.setText(pm.displayName);
        cardFooter.setText(pm.orderNumber);
        // Called now so the fee area shows either the quote or the loading placeholder straight
        // away; later FEE_QUOTES_LOADED events refresh the same two views.
        updateFees(pm);
        cardNumber.setText(pm.merchantId);

        // The method's icon is loaded from infoUrl into the 36dp image at the card's top-end
        // corner.
        com.bumptech.glide.Glide.with(visa)
                .load(pm.infoUrl)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                .centerCrop()
                .into(visa);
        //invisible frame
        inv = new View(context);
        content.addView(inv, LayoutParamsFactory.createLinear(0, dp(20)));

        // send button
        MaterialButton btnSend = new MaterialButton(requireContext());
        // Full-width, 56dp-high button at the end of the scrolling column, so it scrolls together
        // with the content.
        content.addView(btnSend, LayoutParamsFactory.createLinear(-1, dp(56)));
        btnSend.setTypeface(Fonts.bold());
        btnSend.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        btnSend.setText(R.string.send_now);
        btnSend.setCornerRadius(dp(12));
        btnSend.setAllCaps(false);
        btnSend.setOnClickListener(this::onSendClicked);
        btnSend.setEnabled(true);
        // review warning message
        int warningColor = ColorUtils.getColor(R.color.blue_500);
        FrameLayout warningContainer = new FrameLayout(context);

        warningContainer.setBackground(
                ThemeColors.createRoundedRect(
                        dp(12),
                        ColorUtils.withAlpha(warningColor, 0x14)
                )
        );
        // Index 0 places the banner before the scroll view in the root, so it stays visible above
        // the content and never scrolls with it.
        container.addView(warningContainer, 0, LayoutParamsFactory.createLinear(-1, -2, 0,
                dp(12), dp(12), dp(12), dp(12)));
        final TextView bottomInfoView = new TextView(context);
        warningContainer.addView(bottomInfoView,
                LayoutParamsFactory.createFrame(-1, -2, Gravity.CENTER_VERTICAL,
                        dp(40), dp(8), dp(8), dp(8))
        );
        bottomInfoView.setText(R.string.payment_review_warning);
        bottomInfoView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        bottomInfoView.setTextColor(warningColor);
        bottomInfoView.setTypeface(Fonts.regular());

        ImageView warningIcon = new ImageView(context);
        warningContainer.addView(warningIcon, LayoutParamsFactory.createFrame(dp(24), dp(24),
                Gravity.CENTER_VERTICAL, dp(8), 0, 0, 0));
        warningIcon.setImageResource(R.drawable.ic_info_white_24dp);
        // The colour filter tints the white info drawable to the banner's blue.
        warningIcon.setColorFilter(warningColor);

        // The returned root holds the banner first and the scroll view second.
        return container;
    }
}
