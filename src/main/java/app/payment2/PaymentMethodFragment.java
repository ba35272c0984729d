/*
 * Lets the user pick a payment method from cards laid out in a grid sized to the screen width,
 * with a floating button that asks the parent to add one. The parent fragment, required in
 * onCreate, owns the list, fee quotes and loading state through PaymentMethodCallbacks.
 * onViewCreated asks the parent to load and subscribes to the paymentMethodsUpdated event, and
 * onDestroyView undoes both; each update redraws the whole list. The adapter shows one of three
 * screens: a spinner, an empty-state message, or a header followed by cards. It records in fields
 * which positions hold which kind of row, so the span lookup, spacing and click handling can map
 * positions back to methods.
 */
package app.payment2;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.text.LineBreaker;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.components.ItemViewHolder;
import com.cyvevo.ondjoss.widget.FAB;

import java.util.List;
import java.util.Locale;

import app.base.BaseFragment3;
import app.rpc.Measurement;
import app.settings.AppPreferences;
import app.widget.InviteView;
import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.ColorUtils;
import app.util.Fonts;
import app.util.ThemeColors;
import app.util.Utils;

public class PaymentMethodFragment extends BaseFragment3 implements EventBus.EventListener {

    /**
     * The parent fragment, set in onCreate before any view exists.
     */
    private PaymentMethodCallbacks listener;
    /**
     * Row positions are written by getItemCount each time it runs. They are read by
     * getItemViewType, the span lookup, the spacing decoration and the binding code. A value of -1
     * means the row is absent, and cardsEnd is exclusive.
     */
    private int headerPosition;
    private int progressPosition;
    private int addPosition;
    private int cardsStart;
    private int cardsEnd;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Fragment targetFragment = getParentFragment();
        if (targetFragment instanceof PaymentMethodCallbacks) {
            this.listener = (PaymentMethodCallbacks) targetFragment;
        }else{
            // Any parent that does not implement PaymentMethodCallbacks, or no parent at all, is
            // rejected here.
            throw new IllegalArgumentException();
        }
        setTitle(R.string.payment_method);
    }

    @Override
    public void onDestroyView() {
        // Mirrors onViewCreated: the observer is dropped and the parent is told to stop listening,
        // so events no longer reach a fragment whose view is gone.
        EventBus.getInstance().removeObserver(this, EventBus.paymentMethodsUpdated);
        listener.stopListening();
        super.onDestroyView();
    }

    @Override
    public void onEvent(int type, Object... params) {
        // Only the methods-updated event is registered, and its payload is ignored, because the
        // adapter re-reads everything from the parent.
        if(type == EventBus.paymentMethodsUpdated){
            refresh();
        }
    }

    public void refresh() {
        // Does nothing before the grid's adapter is installed. Afterwards, a full data-set change
        // makes getItemCount recompute all positions.
        if(recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Loading starts before the grid exists. The adapter reads whatever the parent holds when
        // it asks, and later updates come through the paymentMethodsUpdated event registered
        // below.
        this.listener.loadMethods();

        addButton = new FAB(view.getContext());
        addButton.setImageResource(R.drawable.ic_add_white_24dp);
        final CoordinatorLayout.LayoutParams fabLayoutParams = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.WRAP_CONTENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT);
        fabLayoutParams.gravity = Gravity.BOTTOM | Gravity.END;
        fabLayoutParams.setMargins(Utils.dpToPxRounded(16f), Utils.dpToPxRounded(16f), Utils.dpToPxRounded(16f), Utils.dpToPxRounded(16f));
        ((CoordinatorLayout) view).addView(addButton, fabLayoutParams);
        EventBus.getInstance().addObserver(this, EventBus.paymentMethodsUpdated);
        // setupAddButton runs after the base call and uses recyclerView, so it must stay after
        // super.onViewCreated.
        super.onViewCreated(view, savedInstanceState);
        setupAddButton(view);
    }

    private FAB addButton;

    private void setupAddButton(final View view) {
        addButton.setOnClickListener(this::onAddClicked);
        // Takes the first nonzero width among the view's laid-out width, its measured width and
        // the stored screen width. Early in the view's life the first two can still be 0.
        int sw = view.getWidth();
        if (sw == 0) {
            sw = view.getMeasuredWidth();
            if (sw == 0) {
                sw = Utils.screenSize.x;
            }
        }
        // Only when all three are zero is the grid built later, from the RecyclerView's own width
        // just before its first draw. The listener removes itself, so the grid is set up once.
        if (sw == 0) {
            recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                    int sw = recyclerView.getWidth();
                    if (sw == 0) {
                        sw = recyclerView.getMeasuredWidth();
                    }
                    setupGrid(sw);
                    return true;
                }
            });
        } else {
            setupGrid(sw);
        }
    }

    private void onAddClicked(View v){
        listener.onAddMethod();
    }

    private void setupGrid(int sw){
        // 6dp gap on each side of every card, used both in the column count and as card offsets.
        final int margin = Utils.dpToPxRounded(6f);
        // As many 300dp cards per row as fit in the width, at least one
        final int spanCount = Math.max((sw - Utils.dpToPxRounded(20)) / (Utils.dpToPxRounded(300f) + margin * 2), 1);

        // Worked example at density 2: a 2000px width gives (2000 - 40) / (600 + 24) = 3 columns.
        // At density 3, a 1080px width gives (1080 - 60) / (900 + 36) = 1 column.
        final GridLayoutManager layoutManager = new GridLayoutManager(this.requireActivity(), spanCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Cards take one column each. The header and the single-row states span the full
                // width.
                return position >= cardsStart && position < cardsEnd ? 1 : spanCount;
            }
        });
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setItemAnimator(null);
        this.recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Header text gets 16dp on top and on both sides, and 10dp below.
                if(view instanceof TextView) {
                    outRect.top = outRect.left = outRect.right = Utils.dpToPxRounded(16f);
                    outRect.bottom = Utils.dpToPxRounded(10f);
                }else if(view instanceof PaymentMethodCard){
                    final int pos = parent.getChildAdapterPosition(view);
                    outRect.top = outRect.bottom = outRect.left = outRect.right = margin;
                    // Every card gets 6dp on each side. The first card and the last card get 10dp
                    // more on their outer side. In a single column every card gets both, giving
                    // 16dp, in line with the header.
                    final boolean outerLeft = pos == cardsStart || spanCount == 1;
                    if(outerLeft)
                        outRect.left += Utils.dpToPxRounded(10);
                    if(pos == cardsEnd - 1 || spanCount == 1)
                        outRect.right += Utils.dpToPxRounded(10);
                }
            }
        });
        this.recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public int getItemCount() {
                // Recomputes where each kind of row sits; -1 marks a kind that is not shown
                final List<SpmFormState> methods = listener.getMethods();
                // Three layouts are possible. While canAddMethod is true there is a lone spinner
                // row, and with no methods a lone empty-state row. Otherwise there is a header and
                // then one card per method; for example, 3 methods give header 0, cards 1 to 3,
                // cardsEnd 4 and a count of 4.
                if(methods.isEmpty() || listener.canAddMethod()){
                    if(listener.canAddMethod()) {
                        progressPosition = 0;
                        addPosition = -1;
                    }else{
                        progressPosition = -1;
                        addPosition = 0;
                    }
                    headerPosition = cardsStart = cardsEnd = -1;
                    return 1;
                }else{
                    progressPosition = -1;
                    headerPosition = 0;
                    addPosition = -1;
                    cardsStart = 1;
                    cardsEnd = cardsStart + methods.size();
                    return cardsEnd;
                }
            }

            @Override
            public int getItemViewType(int position) {
                // Types are 1 header, 2 card, 3 empty-state and 4 spinner. The checks rely on
                // getItemCount having set the positions for the current data, and a position none
                // of them covers is an error.
                if(position == headerPosition){
                    return 1;
                }else if(position >= cardsStart && position < cardsEnd){
                    return 2;
                }else if(position == addPosition){
                    return 3;
                }else if(position == progressPosition){
                    return 4;
                }else{
                    throw new AssertionError("Unknown vt at position " + position);
                }
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                final View view = holder.itemView;
                if(view instanceof PaymentMethodCard){
                    final PaymentMethodCard pmc = (PaymentMethodCard)view;
                    // Card positions are offset by the header, so position 3 binds methods.get(2).
                    // The fee quote is looked up by the method's merchant code and is passed on
                    // even when null.
                    final SpmFormState fs = listener.getMethods().get(position - cardsStart);
                    pmc.bind(fs, listener.getFeeQuote(fs.merchantCode));
                }
            }

            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
                View view;
                switch (vt){
                    case 1:
                        final TextView textView = new TextView(parent.getContext());
                        view = textView;
                        // onBindViewHolder does not touch the header, so its text, built from the
                        // parent's amount, account name and subtitle, is set only when the holder
                        // is created.
                        final CharSequence message = KeyboardUtils.formatMarkup(PaymentMethodFragment.this.getString(R.string.dp_s4_header_text,
                                listener.getAmount(),
                                listener.getAccountName(),
                                listener.getSubtitleText()
                        ), 2);
                        textView.setText(message);
                        textView.setTextColor(ThemeColors.getColor(ThemeColors.textSecondary));
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                        textView.setLineSpacing(Utils.dpToPxRounded(2f), 1);
                        textView.setTypeface(Fonts.light());
                        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                        try{
                            // Inter-word justification exists from Android O onward. Any failure
                            // from these calls is swallowed, and the text keeps its default
                            // alignment.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                textView.setJustificationMode(LineBreaker.JUSTIFICATION_MODE_INTER_WORD);
                                textView.setGravity(Gravity.START);
                            }
                        }catch(Throwable t){}

                        break;
                    case 2:
                        view = new PaymentMethodCard(parent.getContext());
                        view.setLayoutParams(new RecyclerView.LayoutParams(
                                RecyclerView.LayoutParams.MATCH_PARENT,
                                RecyclerView.LayoutParams.WRAP_CONTENT
                        ));
                        break;
                    case 3:
                        final FrameLayout frameLayout = new FrameLayout(parent.getContext());
                        view = frameLayout;
                        // Empty-state message: the image and button are hidden, leaving the
                        // no-payment title and description centered in a full-height row.
                        final InviteView inviteView = new InviteView(parent.getContext());
                        frameLayout.addView(inviteView, LayoutParamsFactory.createFrameLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                        inviteView.getImage().setVisibility(View.GONE);
                        inviteView.getTitle().setText(R.string.no_means_of_payment);
                        inviteView.getButton().setVisibility(View.GONE);
                        inviteView.getSubtitle().setText(R.string.no_means_of_payment_desc);
                        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        break;
                    case 4:
                        final FrameLayout frameLayout2 = new FrameLayout(parent.getContext());
                        view = frameLayout2;
                        // Spinner centered in a row that fills the list's height.
                        frameLayout2.addView(new ProgressBar(parent.getContext()), LayoutParamsFactory.createFrameLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        break;
                    default:
                        throw new AssertionError();
                }
                return new ItemViewHolder(view){
                    {
                        // The click listener is attached once per card holder. onCardClicked maps
                        // the holder's current adapter position back to a list index; for example,
                        // position 1 gives index 0.
                        if(view instanceof PaymentMethodCard)
                            view.setOnClickListener(this::onCardClicked);
                    }
                    private void onCardClicked(View view){
                        listener.onCardSelected(getAdapterPosition() - cardsStart);
                    }
                };
            }
        });
    }

    /**
     * Fixed-height card for one payment method. The name sits at top start and the logo at top
     * end, the fees block is vertically centered, and the number with its hint sits at bottom
     * start beside the detail text at bottom end. Views are built once in the constructor and
     * filled by bind.
     */
    static class PaymentMethodCard extends FrameLayout{
        private final TextView title;
        private final TextView feesLabel;
        private final TextView feesValue;
        private final TextView numberHint;
        private final TextView detailText;
        private final TextView numberText;
        private final ImageView logo;

        public PaymentMethodCard(@NonNull Context context) {
            super(context);

            this.setPadding(Utils.dpToPxRounded(16f), Utils.dpToPxRounded(16f), Utils.dpToPxRounded(16f), Utils.dpToPxRounded(16f));

            title = new TextView(context);
            this.addView(title, LayoutParamsFactory.createFrameLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            title.setTypeface(Fonts.light());
            title.setTextColor(0xFFFFFFFF);
            title.setAlpha(0.9f);

            final LinearLayout ll = new LinearLayout(context);
            this.addView(ll, LayoutParamsFactory.createFrameLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            ll.setOrientation(LinearLayout.VERTICAL);

            this.numberHint = new TextView(context);
            ll.addView(this.numberHint, LayoutParamsFactory.createLinearLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            this.numberHint.setTextColor(0xFFFFFFFF);
            this.numberHint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            this.numberHint.setTypeface(Fonts.regular());
            this.numberHint.setAlpha(0.8f);
            this.numberHint.setText(R.string.pm_number);

            this.numberText = new TextView(context);
            ll.addView(this.numberText, LayoutParamsFactory.createLinearLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            this.numberText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            this.numberText.setTypeface(Fonts.bold());
            this.numberText.setTextColor(0xFFFFFFFF);

            detailText = new TextView(context);
            this.addView(detailText, LayoutParamsFactory.createFrameLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
            detailText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            detailText.setTypeface(Fonts.medium());
            detailText.setTextColor(0xFFFFFFFF);
            detailText.setAlpha(0.9f);

            logo = new ImageView(context);
            this.addView(logo, LayoutParamsFactory.createFrameLayoutParams(Utils.dpToPxRounded(36f), Utils.dpToPxRounded(36f), Gravity.END));

            final LinearLayout ll_fees = new LinearLayout(context);
            this.addView(ll_fees, LayoutParamsFactory.createFrameLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_VERTICAL, 0, 0, 0, Utils.dpToPxRounded(8f))
            );
            ll_fees.setOrientation(LinearLayout.VERTICAL);
            this.feesLabel = new TextView(context);
            ll_fees.addView(this.feesLabel, LayoutParamsFactory.createLinearLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            this.feesLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            this.feesLabel.setTypeface(Fonts.regular());
            this.feesLabel.setAlpha(0.8f);

            this.feesValue = new TextView(context);
            ll_fees.addView(this.feesValue, LayoutParamsFactory.createLinearLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            this.feesValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            this.feesValue.setTypeface(Fonts.bold());
        }

        public void bind(SpmFormState fs, @Nullable Measurement feeQuote){
            final int radius = Utils.dpToPxRounded(12f);
            // The background is a rounded selector built from the method's color and the same
            // color scaled to half brightness. All six text views then take the method's
            // foreground color, replacing the white set in the constructor.
            this.setBackground(ThemeColors.createRoundedSelector(radius, fs.bgColor, ColorUtils.scaleBrightness(fs.bgColor, 0.5)));

            title.setTextColor(fs.fgColor);
            detailText.setTextColor(fs.fgColor);
            numberHint.setTextColor(fs.fgColor);
            feesLabel.setTextColor(fs.fgColor);
            numberText.setTextColor(fs.fgColor);
            feesValue.setTextColor(fs.fgColor);

            title.setText(fs.displayName);
            detailText.setText(fs.orderNumber);

            // Without a quote, the fee block shows the fees label and a loading text until a
            // refresh rebinds the card.
            if(null == feeQuote) {
                feesLabel.setText(String.valueOf(getResources().getString(R.string.fees)));
                feesValue.setText(R.string.loading);
            }else {
                // The percentage follows the app language rather than the device locale: a weight
                // of 1.5 prints as 1,50% when the language is fr and as 1.50% otherwise.
                final boolean isFr = AppPreferences.getInstance().getLang().equalsIgnoreCase("fr");
                feesLabel.setText(String.format(isFr ? Locale.FRANCE : Locale.US, "%s \u2022 %.2f%%",
                        getResources().getString(R.string.fees),
                        feeQuote.weight
                ));
                // The fee amount is the quote's unit text followed by a space and the currency
                // label.
                feesValue.setText(feeQuote.unit.concat(" " + getResources().getString(R.string.fcfa)));
            }

            numberText.setText(fs.merchantId);
            com.bumptech.glide.Glide.with(logo)
                    .load(fs.infoUrl)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                    .centerCrop()
                    .into(logo);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Height is forced to 180dp whatever the parent offers, while width still comes from
            // the grid column.
            super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(Utils.dpToPxRounded(180f), View.MeasureSpec.EXACTLY));
        }
    }

    /**
     * Implemented by the parent fragment. getMethods is read on every count, bind and click, so
     * its order must stay the same between a refresh and the next click, since a click index maps
     * straight into it. bind accepts a null result from getFeeQuote.
     */
    public interface PaymentMethodCallbacks {
        void loadMethods();
        List<SpmFormState> getMethods();
        void onAddMethod();
        void stopListening();
        Measurement getFeeQuote(String providerCode);
        boolean canAddMethod();
        String getSubtitleText();
        int getAmount();
        String getAccountName();
        void onCardSelected(int index);
    }
}
