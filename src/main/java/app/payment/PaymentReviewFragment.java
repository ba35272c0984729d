/*
 * Builds the final payment confirmation screen in code and keeps its fee line current. Every value
 * it shows comes from a PaymentReviewHost, which must be the parent fragment and is looked up in
 * onCreate. createContentView lays out the amount, a beneficiary row, a colored payment-method
 * card and a send button, and stores the two fee text views in fields. updateFees fills those
 * views from the host's fee for the selected merchant code, first during layout and again on each
 * FEES_UPDATED event; the fragment listens for that event only between onViewCreated and
 * onDestroyView. Tapping send hands control back to the host.
 */
package app.payment;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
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

import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import app.base.AppFragment;
import app.chat.message.User;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import app.payment2.SpmFormState;
import app.rpc.Measurement;
import app.settings.AppPreferences;
import app.util.AvatarUtils;
import app.util.ColorUtils;
import app.util.Fonts;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.android.material.button.MaterialButton;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.widget.CircleImageView;

import java.util.Locale;

/**
 * Payment review fragment - Final step before sending payment
 */
public class PaymentReviewFragment extends AppFragment implements EventBus.EventListener {

    /**
     * Contract the parent fragment fulfils: it supplies the amount, the receiving account label,
     * the selected payment method, the user shown as beneficiary and fees keyed by merchant code,
     * and it performs the actual send. getFee may return null while a fee is not yet known, which
     * updateFees shows as a loading state.
     */
    public interface PaymentReviewHost {
        int getAmount();
        String getReceivingAccountLabel();
        SpmFormState getPaymentSummary();
        User getSender();
        void onSendClicked();
        Measurement getFee(String merchantCode);
    }

    /**
     * Parent fragment cast once in onCreate; every later read of data goes through it, so it is
     * non-null from onCreate onward.
     */
    private PaymentReviewHost host;

    /**
     * Requires being added as a child of a fragment that implements PaymentReviewHost. Added at
     * top level or under any other parent, getParentFragment fails the instanceof check (null
     * included) and creation throws IllegalArgumentException.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fragment parent = getParentFragment();
        if(!(parent instanceof PaymentReviewHost)) {
            throw new IllegalArgumentException();
        }
        this.host = (PaymentReviewHost)parent;
        setTitleText(R.string.payment_review);
    }

    @Override
    public void onDestroyView() {
        // Unregistering before the view is torn down keeps onEvent from writing into feeText and
        // feeAmountText after they belong to a discarded view; it pairs with the register call in
        // onViewCreated.
        EventBus.getInstance().unregister(this, EventBus.FEES_UPDATED);
        super.onDestroyView();
    }

    @Override
    public void onEvent(int id, Object... args) {
        // Only fee updates are handled. The summary is fetched again from the host rather than
        // kept, so the fees shown follow whatever payment method the host holds when the event
        // arrives.
        if(id == EventBus.FEES_UPDATED) {
            SpmFormState paymentMethod = host.getPaymentSummary();
            updateFees(paymentMethod);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Registration happens once the content view exists, so the fee fields set in
        // createContentView are in place before any FEES_UPDATED event can reach updateFees.
        EventBus.getInstance().register(this, EventBus.FEES_UPDATED);
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Builds the whole view tree in code: a vertical root with a weighted scroll area holding one
     * card, whose vertical content stacks label and value sections separated by 20dp spacers. Host
     * values are read once here, except fees, which updateFees can later refresh.
     */
    @Override
    protected View createContentView(CoordinatorLayout container, LayoutInflater inflater, Bundle savedInstanceState) {
        Context ctx = container.getContext();
        
        // Main layout - vertical linear layout
        LinearLayout layout = new LinearLayout(ctx);
        // isFeatureEnabled picks a fixed light grey root with the light card background when true,
        // and the theme background with the dark card background otherwise.
        layout.setBackgroundColor(isFeatureEnabled() ? 0xFFEEEEEE : ThemeColors.BACKGROUND.getColor());
        layout.setOrientation(LinearLayout.VERTICAL);

        // Scrollable content area
        NestedScrollView scrollView = new NestedScrollView(ctx);
        // Height 0 with weight 1 lets the scroll view take all the vertical space the root has
        // left, rather than sizing to its content.
        LinearLayout.LayoutParams scrollParams = LayoutParamsFactory.createLinearParams(MATCH_PARENT, 0);
        scrollParams.weight = 1.0f;
        layout.addView(scrollView, scrollParams);

        // Main card container
        CardView cardView = new CardView(ctx);
        cardView.setCardBackgroundColor(ColorUtils.getColor(isFeatureEnabled() ? R.color.cardview_light_background : R.color.cardview_dark_background));
        // Margins are 12dp on start, top and end with none at the bottom, and no gravity.
        FrameLayout.LayoutParams mcv = LayoutParamsFactory.createFrameParamsWithMargins(MATCH_PARENT, WRAP_CONTENT, 0, Utils.dpToPxRounded(12), Utils.dpToPxRounded(12), Utils.dpToPxRounded(12), 0);
        scrollView.addView(cardView, mcv);
        cardView.setCardElevation(Utils.dpToPxRounded(1));
        cardView.setRadius(Utils.dpToPxRounded(12));
        cardView.setContentPadding(Utils.dpToPxRounded(16), Utils.dpToPxRounded(16), Utils.dpToPxRounded(16), Utils.dpToPxRounded(16));

        // Card content layout
        LinearLayout cardContent = new LinearLayout(ctx);
        FrameLayout.LayoutParams cardContentParams = LayoutParamsFactory.createFrameParams(MATCH_PARENT, WRAP_CONTENT);
        cardView.addView(cardContent, cardContentParams);
        cardContent.setOrientation(LinearLayout.VERTICAL);

        // Amount to send section
        TextView amountLabel = new TextView(ctx);
        LinearLayout.LayoutParams amountLabelLayoutParams = LayoutParamsFactory.createLinearParamsFull(WRAP_CONTENT, WRAP_CONTENT, 0, 0, 0, 0, Utils.dpToPxRounded(8));
        cardContent.addView(amountLabel, amountLabelLayoutParams);
        amountLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        amountLabel.setTypeface(Fonts.regular());
        amountLabel.setTextColor(ThemeColors.resolveColor(ThemeColors.LABEL_TEXT));
        amountLabel.setText(R.string.amount_to_send);

        TextView amountValue = new TextView(ctx);
        LinearLayout.LayoutParams amountValueLayoutParams = LayoutParamsFactory.createLinearParams(WRAP_CONTENT, WRAP_CONTENT);
        cardContent.addView(amountValue, amountValueLayoutParams);
        amountValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
        amountValue.setTypeface(Fonts.bold());
        amountValue.setTextColor(ThemeColors.resolveColor(ThemeColors.VALUE_TEXT));
        // Locale.US with %d prints the integer amount without grouping, so an amount of 5000 shows
        // as 5000 followed by a space and the currency string resource.
        amountValue.setText(String.format(Locale.US, "%d %s", host.getAmount(), getString(R.string.fcfa)));

        // Spacer
        View space2 = new View(ctx);
        cardContent.addView(space2, LayoutParamsFactory.createLinearParams(0, Utils.dpToPxRounded(20)));

        // Beneficiary section
        TextView beneficiaryLabel = new TextView(ctx);
        LinearLayout.LayoutParams beneficiaryLabelLayoutParams = LayoutParamsFactory.createLinearParamsFull(WRAP_CONTENT, WRAP_CONTENT, 0, 0, 0, 0, Utils.dpToPxRounded(8));
        cardContent.addView(beneficiaryLabel, beneficiaryLabelLayoutParams);
        beneficiaryLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        beneficiaryLabel.setTypeface(Fonts.regular());
        beneficiaryLabel.setTextColor(ThemeColors.resolveColor(ThemeColors.LABEL_TEXT));
        beneficiaryLabel.setText(R.string.beneficiary_recipient);

        // Beneficiary card
        FrameLayout beneficiaryCard = new FrameLayout(ctx);
        LinearLayout.LayoutParams beneficiaryCardLayoutParams = LayoutParamsFactory.createLinearParams(MATCH_PARENT, WRAP_CONTENT);
        cardContent.addView(beneficiaryCard, beneficiaryCardLayoutParams);

        // The beneficiary row is filled from the user the host returns through getSender.
        User recipient = host.getSender();
        int avatarSize = Utils.dpToPxRounded(40);

        // Avatar
        CircleImageView beneficiaryAvatar = new CircleImageView(ctx);
        FrameLayout.LayoutParams avatarLayoutParams = LayoutParamsFactory.createFrameParamsWithMargins(avatarSize, avatarSize, Gravity.CENTER_VERTICAL, 0, 0, 0, 0);
        beneficiaryCard.addView(beneficiaryAvatar, avatarLayoutParams);
        beneficiaryAvatar.setBorderWidth(0);

        // Name text
        TextView beneficiaryName = new TextView(ctx);
        // The avatar is 40dp wide, so a 56dp start margin leaves a 16dp gap before the text. Name
        // and phone are both centered vertically; the name's 10dp bottom margin and the phone's
        // 10dp top margin push them apart, so they sit as two lines around the avatar's center.
        FrameLayout.LayoutParams nameLayoutParams = LayoutParamsFactory.createFrameParamsWithMargins(WRAP_CONTENT, WRAP_CONTENT, Gravity.START|Gravity.CENTER_VERTICAL, Utils.dpToPxRounded(56), 0, 0, Utils.dpToPxRounded(10));
        beneficiaryCard.addView(beneficiaryName, nameLayoutParams);
        beneficiaryName.setTypeface(Fonts.medium());
        beneficiaryName.setTextColor(ThemeColors.resolveColor(ThemeColors.VALUE_TEXT));
        beneficiaryName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        beneficiaryName.setMaxLines(1);
        beneficiaryName.setEllipsize(TextUtils.TruncateAt.END);

        // Phone text
        TextView beneficiaryPhone = new TextView(ctx);
        FrameLayout.LayoutParams phoneLayoutParams = LayoutParamsFactory.createFrameParamsWithMargins(WRAP_CONTENT, WRAP_CONTENT, Gravity.START|Gravity.CENTER_VERTICAL, Utils.dpToPxRounded(56), Utils.dpToPxRounded(10), 0, 0);
        beneficiaryCard.addView(beneficiaryPhone, phoneLayoutParams);
        beneficiaryPhone.setTypeface(Fonts.regular());
        beneficiaryPhone.setTextColor(ThemeColors.resolveColor(ThemeColors.LABEL_TEXT));
        beneficiaryPhone.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        beneficiaryPhone.setMaxLines(1);
        beneficiaryPhone.setEllipsize(TextUtils.TruncateAt.END);

        // Set beneficiary data
        beneficiaryName.setText(recipient.getDisplayName());
        beneficiaryPhone.setText(host.getReceivingAccountLabel());

        // Load avatar
        Bitmap avatar = AvatarUtils.createAvatarBitmap(recipient.getDisplayName(), recipient.color, avatarSize);
        beneficiaryAvatar.setImageBitmap(avatar);

        // Glide loads the picture into the same view, cropping to center and then to a circle,
        // with automatic disk caching; a blank URL keeps the generated avatar.
        if (!Utils.isBlank(recipient.getPictureUrl())) {
            RequestBuilder<?> requestBuilder = Glide.with(beneficiaryAvatar).load(recipient.getPictureUrl());
            RequestBuilder<?> requestBuilder2 = requestBuilder.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
            RequestBuilder<?> requestBuilder3 = requestBuilder2.centerCrop();
            RequestBuilder<?> requestBuilder4 = requestBuilder3.circleCrop();
            requestBuilder4.into(beneficiaryAvatar);
        }

        // Spacer
        View space3 = new View(ctx);
        cardContent.addView(space3, LayoutParamsFactory.createLinearParams(0, Utils.dpToPxRounded(20)));

        // Payment method section
        TextView paymentMethodLabel = new TextView(ctx);
        LinearLayout.LayoutParams paymentMethodLabelLayoutParams = LayoutParamsFactory.createLinearParamsFull(WRAP_CONTENT, WRAP_CONTENT, 0, 0, 0, 0, Utils.dpToPxRounded(8));
        cardContent.addView(paymentMethodLabel, paymentMethodLabelLayoutParams);
        paymentMethodLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        paymentMethodLabel.setTypeface(Fonts.regular());
        paymentMethodLabel.setTextColor(ThemeColors.resolveColor(ThemeColors.LABEL_TEXT));
        paymentMethodLabel.setText(R.string.payment_method);

        // Payment method card
        FrameLayout paymentMethodCard = new FrameLayout(ctx);
        // Fixed 170dp height with 16dp padding. Children are placed by FrameLayout gravity: title
        // at top start, logo at top end, fees centered vertically at the start, merchant id at
        // bottom start and order number at bottom end.
        LinearLayout.LayoutParams paymentMethodCardLayoutParams = LayoutParamsFactory.createLinearParams(MATCH_PARENT, Utils.dpToPxRounded(170));
        cardContent.addView(paymentMethodCard, paymentMethodCardLayoutParams);
        paymentMethodCard.setPadding(Utils.dpToPxRounded(16), Utils.dpToPxRounded(16), Utils.dpToPxRounded(16), Utils.dpToPxRounded(16));

        TextView paymentMethodTitle = new TextView(ctx);
        FrameLayout.LayoutParams paymentMethodTitleLayoutParams = LayoutParamsFactory.createFrameParams(WRAP_CONTENT, WRAP_CONTENT);
        paymentMethodCard.addView(paymentMethodTitle, paymentMethodTitleLayoutParams);
        paymentMethodTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        paymentMethodTitle.setTypeface(Fonts.semibold());
        // White is only an initial color; every text color in this card is replaced with the
        // method's fgColor once the summary is read.
        paymentMethodTitle.setTextColor(Color.WHITE);
        paymentMethodTitle.setAlpha(0.9f);

        // PM number section
        LinearLayout pmNumberLayout = new LinearLayout(ctx);
        FrameLayout.LayoutParams pmNumberLayoutParams = LayoutParamsFactory.createFrameParamsWithGravity(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM);
        paymentMethodCard.addView(pmNumberLayout, pmNumberLayoutParams);
        pmNumberLayout.setOrientation(LinearLayout.VERTICAL);

        TextView pmNumberLabel = new TextView(ctx);
        LinearLayout.LayoutParams pmNumberLabelLayoutParams = LayoutParamsFactory.createLinearParams(WRAP_CONTENT, WRAP_CONTENT);
        pmNumberLayout.addView(pmNumberLabel, pmNumberLabelLayoutParams);
        pmNumberLabel.setTextColor(Color.WHITE);
        pmNumberLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        pmNumberLabel.setTypeface(Fonts.regular());
        pmNumberLabel.setAlpha(0.8f);
        pmNumberLabel.setText(R.string.pm_number);

        TextView pmNumberValue = new TextView(ctx);
        LinearLayout.LayoutParams pmNumberValueLayoutParams = LayoutParamsFactory.createLinearParams(WRAP_CONTENT, WRAP_CONTENT);
        pmNumberLayout.addView(pmNumberValue, pmNumberValueLayoutParams);
        pmNumberValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        pmNumberValue.setTypeface(Fonts.bold());
        pmNumberValue.setTextColor(Color.WHITE);

        TextView pmOrderNumber = new TextView(ctx);
        FrameLayout.LayoutParams pmOrderNumberLayoutParams = LayoutParamsFactory.createFrameParamsWithGravity(WRAP_CONTENT, WRAP_CONTENT, Gravity.END|Gravity.BOTTOM);
        paymentMethodCard.addView(pmOrderNumber, pmOrderNumberLayoutParams);
        pmOrderNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        pmOrderNumber.setTypeface(Fonts.medium());
        pmOrderNumber.setTextColor(Color.WHITE);
        pmOrderNumber.setAlpha(0.9f);

        ImageView paymentMethodLogo = new ImageView(ctx);
        FrameLayout.LayoutParams paymentMethodLogoLayoutParams = LayoutParamsFactory.createFrameParamsWithGravity(Utils.dpToPxRounded(36), Utils.dpToPxRounded(36), Gravity.END);
        paymentMethodCard.addView(paymentMethodLogo, paymentMethodLogoLayoutParams);

        LinearLayout feesLayout = new LinearLayout(ctx);
        FrameLayout.LayoutParams feesLayoutParams = LayoutParamsFactory.createFrameParamsWithMargins(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER_VERTICAL, 0, 0, 0, Utils.dpToPxRounded(8));
        paymentMethodCard.addView(feesLayout, feesLayoutParams);
        feesLayout.setOrientation(LinearLayout.VERTICAL);

        // Kept in a field, unlike the other views, because updateFees rewrites it after layout.
        feeText = new TextView(ctx);
        LinearLayout.LayoutParams feeTextLayoutParams = LayoutParamsFactory.createLinearParams(WRAP_CONTENT, WRAP_CONTENT);
        feesLayout.addView(feeText, feeTextLayoutParams);
        feeText.setTextColor(Color.WHITE);
        feeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        feeText.setTypeface(Fonts.regular());
        feeText.setAlpha(0.8f);

        feeAmountText = new TextView(ctx);
        LinearLayout.LayoutParams feeAmountTextLayoutParams = LayoutParamsFactory.createLinearParams(WRAP_CONTENT, WRAP_CONTENT);
        feesLayout.addView(feeAmountText, feeAmountTextLayoutParams);
        feeAmountText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        feeAmountText.setTypeface(Fonts.bold());
        feeAmountText.setTextColor(Color.WHITE);

        // Set payment method data
        SpmFormState paymentMethod = host.getPaymentSummary();
        // Rounded 12dp background built from the method's bgColor and a second color derived from
        // it by adjustColor with a factor of 0.5.
        paymentMethodCard.setBackground(ThemeColors.createRoundedBackground(Utils.dpToPxRounded(12), paymentMethod.bgColor, ColorUtils.adjustColor(paymentMethod.bgColor, 0.5)));
        paymentMethodTitle.setTextColor(paymentMethod.fgColor);
        pmOrderNumber.setTextColor(paymentMethod.fgColor);
        pmNumberLabel.setTextColor(paymentMethod.fgColor);
        feeText.setTextColor(paymentMethod.fgColor);
        pmNumberValue.setTextColor(paymentMethod.fgColor);
        feeAmountText.setTextColor(paymentMethod.fgColor);

        paymentMethodTitle.setText(paymentMethod.displayName);
        pmOrderNumber.setText(paymentMethod.orderNumber);
        // Fees are filled at once from whatever the host has now; if there is none yet, the
        // loading text shows until a FEES_UPDATED event calls updateFees again.
        updateFees(paymentMethod);
        pmNumberValue.setText(paymentMethod.merchantId);

        // The logo is loaded from infoUrl with automatic disk caching and a center crop but no
        // circle crop, into a 36dp square at the card's top end.
        RequestBuilder<?> logoRequest = Glide.with(paymentMethodLogo).load(paymentMethod.infoUrl);
        RequestBuilder<?> logoRequestOptions = logoRequest.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
        RequestBuilder<?> logoRequestOptions2 = logoRequestOptions.centerCrop();
        logoRequestOptions2.into(paymentMethodLogo);

        // Spacer
        View space4 = new View(ctx);
        cardContent.addView(space4, LayoutParamsFactory.createLinearParams(0, Utils.dpToPxRounded(20)));

        // Send button
        MaterialButton sendButton = new MaterialButton(requireContext());
        LinearLayout.LayoutParams sendButtonLayoutParams = LayoutParamsFactory.createLinearParams(MATCH_PARENT, Utils.dpToPxRounded(56));
        cardContent.addView(sendButton, sendButtonLayoutParams);
        sendButton.setTypeface(Fonts.bold());
        sendButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        sendButton.setText(R.string.send_now);
        sendButton.setCornerRadius(Utils.dpToPxRounded(12));
        sendButton.setAllCaps(false);
        sendButton.setOnClickListener(this::onSendClicked);
        sendButton.setEnabled(true);

        return layout;
    }

    /**
     * Set in createContentView and read by updateFees, which needs both non-null; they are
     * replaced each time the view is recreated.
     */
    private TextView feeText;
    private TextView feeAmountText;

    /**
     * Shows the fee rate and fee amount for the given payment method,
     * or a loading state while the host has no fee for its merchant code yet.
     *
     * @param paymentMethod the selected payment method
     */
    private void updateFees(SpmFormState paymentMethod) {
        // The fee lookup key is the method's merchantCode, not the merchantId shown in the card.
        Measurement fee = host.getFee(paymentMethod.merchantCode);
        // A null fee means the fee is not yet available: the label shows only the fees string and
        // the amount shows the loading string.
        if(null == fee) {
            String text = String.valueOf(getResources().getString(R.string.fees));
            feeText.setText(text);
            feeAmountText.setText(R.string.loading);
        }
        else {
            // Any language string equal to fr, in any letter case, selects French number
            // formatting; every other language uses US formatting.
            boolean french = AppPreferences.getInstance().getLang().equalsIgnoreCase("fr");
            Locale loc = french ? Locale.FRANCE : Locale.US;
            // %.2f rounds the weight to two decimals and %% prints a literal percent sign. With a
            // weight of 1.5 and a fees string of Fees, US formatting gives Fees • 1.50% while
            // French gives Fees • 1,50%.
            String  str = String.format(loc, "%s \u2022 %.2f%%", getResources().getString(R.string.fees), fee.weight);
            feeText.setText(str);

            String fcfaLabel = " " + getResources().getString(R.string.fcfa);
            // fee.unit is shown as it is, with a space and the currency string appended, so a unit
            // of 250 gives 250 followed by the currency label; no number formatting applies here.
            String feeLabel = fee.unit.concat(fcfaLabel);
            feeAmountText.setText(feeLabel);
        }
    }

    /**
     * The View argument is unused; the host performs the send.
     */
    private void onSendClicked(View ignored) {
        host.onSendClicked();
    }
}
