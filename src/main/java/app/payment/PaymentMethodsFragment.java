/*
 * Shows a grid of payment methods that a parent fragment supplies through PaymentMethodsHost, with
 * a header, an empty state or a loading spinner in the same RecyclerView. The host owns the data:
 * the adapter re-reads it on every count, bind and click, and refresh() is triggered by the
 * paymentMethodsChanged event. getItemCount rewrites the position fields, and getItemViewType,
 * span sizes, decorations, binding and clicks all read them. Setup runs as onCreate (resolve the
 * host), then onViewCreated (load, add the FAB, register the observer, build the grid). Each card
 * is a fixed-height PaymentMethodCardView.
 */
package app.payment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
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

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseFragment3;
import app.chat.message.User;
import app.payment2.SpmFormState;
import app.rpc.Measurement;
import app.settings.AppPreferences;
import app.util.ColorUtils;
import app.util.Fonts;
import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;
import app.widget.InviteView;

import com.bumptech.glide.Glide;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.ItemViewHolder;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.widget.FAB;

import java.util.List;
import java.util.Locale;

/**
 * Must be a child of a fragment that implements PaymentMethodsHost, and its view must be a
 * CoordinatorLayout so the add button can be attached.
 */
public class PaymentMethodsFragment extends BaseFragment3 implements EventBus.NotificationListener {

    /**
     * Set in onCreate from the parent fragment and used by every adapter callback, so it is
     * non-null for the rest of the lifecycle.
     */
    private PaymentMethodsHost host;
    private FAB addButton;
    /**
     * Adapter row layout derived in getItemCount; -1 marks a row kind that is absent, and itemsEnd
     * is exclusive, so with itemsStart == itemsEnd == -1 no position counts as a card.
     */
    private int itemsStart, itemsEnd, headerPosition, emptyPosition, loadingPosition;

    /**
     * Builds the grid for a given pixel width; it installs a layout manager, decoration and
     * adapter, so it is meant to run once per view.
     */
    private void setupRecycler(int width) {
        int m = Utils.dpToPxRounded(6f);
        final GridLayoutManager lm;
        // As many 300dp columns as fit, at least one
        final int spanCount = Math.max((width - Utils.dpToPxRounded(10 * 2)) / (m * 2 + Utils.dpToPxRounded(300f)), 1);
        // With density 1 and a 720px width: (720 - 20) / (12 + 300) = 2 columns; below 332px the
        // quotient is 0 and the max forces 1.
        recyclerView.setLayoutManager(lm = new GridLayoutManager(requireActivity(), spanCount));
        lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Only card rows share a line; header, empty and loading rows take every column.
                return position >= itemsStart && position < itemsEnd ? 1 : spanCount;
            }
        });
        // With no animator, notifyDataSetChanged in refresh() swaps rows at once.
        recyclerView.setItemAnimator(null);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // The header is the only plain TextView row, so this branch pads just the header;
                // the inner m shadows the card spacing.
                if (view instanceof TextView) {
                    int m = Utils.dpToPxRounded(16f);
                    outRect.top = m;
                    outRect.left = m;
                    outRect.right = m;
                    outRect.bottom = Utils.dpToPxRounded(10f);
                } else if (view instanceof PaymentMethodCardView) {
                    // Every card gets m on all sides; only the first card overall and the last
                    // card overall get 10dp more on the outer edge, and in one column every card
                    // gets both.
                    int position = parent.getChildAdapterPosition(view);
                    outRect.right = outRect.left = outRect.bottom = outRect.top = m;
                    if (position == itemsStart || spanCount == 1)
                        outRect.left += Utils.dpToPxRounded(10);
                    if (position == itemsEnd - 1 || spanCount == 1)
                        outRect.right += Utils.dpToPxRounded(10);
                }
            }
        });
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public int getItemCount() {
                // Called before positions are typed or bound, so the fields set here are what the
                // other callbacks see; loading wins over an empty list.
                List<SpmFormState> methods = host.getPaymentMethods();
                if (methods.isEmpty() || host.isLoading()) {
                    if (host.isLoading()) {
                        loadingPosition = 0;
                        emptyPosition = -1;
                    } else {
                        loadingPosition = -1;
                        emptyPosition = 0;
                    }
                    headerPosition = -1;
                    itemsStart = -1;
                    itemsEnd = -1;
                    return 1;
                } else {
                    loadingPosition = -1;
                    // Example: three methods give a count of 4, header at 0, cards at 1, 2 and 3,
                    // and itemsEnd 4.
                    headerPosition = 0;
                    emptyPosition = -1;
                    itemsStart = 1;
                    itemsEnd = itemsStart + methods.size();
                    return 1 + methods.size();
                }
            }

            @Override
            public int getItemViewType(int position) {
                // Types: 1 header, 2 card, 3 empty, 4 loading; any position outside the layout
                // from getItemCount fails fast.
                if (position == headerPosition) {
                    return 1;
                } else if (position >= itemsStart && position < itemsEnd) {
                    return 2;
                } else if (position == emptyPosition) {
                    return 3;
                } else if (position == loadingPosition) {
                    return 4;
                } else {
                    throw new AssertionError("Unknown vt at position " + position);
                }
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                if (holder.itemView instanceof PaymentMethodCardView) {
                    PaymentMethodCardView view = (PaymentMethodCardView) holder.itemView;
                    // Converts an adapter position to a list index, e.g. position 3 with
                    // itemsStart 1 reads element 2.
                    SpmFormState value    = host.getPaymentMethods().get(position - itemsStart);
                    // The fee is looked up by the method's merchantCode; a null result makes the
                    // card show a loading text.
                    Measurement  fee      = host.getFee(value.merchantCode);
                    view.bind(value, fee);
                }
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view;
                // The header text is built once, when the holder is created, from the host's
                // amount and the sender's display name, so a later change in either is not redrawn
                // by binding.
                if (viewType == 1) {
                    TextView tv = new TextView(parent.getContext());
                    final User sender = host.getSender();
                    final String text = getString(R.string.ms_s2_header_text, host.getAmount(), sender.getDisplayName());
                    tv.setText(KeyboardUtils.formatText(text, 2));
                    tv.setTextColor(ThemeColors.getColor(ThemeColors.KEY_HEADER_TEXT));
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    tv.setLineSpacing(Utils.dpToPxRounded(2f), 1f);
                    tv.setTypeface(Fonts.body());
                    view = tv;
                    view.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
                    // Justification mode 1 is inter-word justification, which exists only from API
                    // 26; any failure here is swallowed and the text stays unjustified.
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            tv.setJustificationMode(1);
                            tv.setGravity(Gravity.START);
                        }
                    } catch (Throwable ignore) {}
                } else if (viewType == 2) {
                    view = new PaymentMethodCardView(parent.getContext());
                    view.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
                } else if (viewType == 3) {
                    FrameLayout fl = new FrameLayout(parent.getContext());
                    InviteView  iv = new InviteView(parent.getContext());
                    fl.addView(iv, LayoutParamsFactory.createFrameParamsWithGravity(-2, -2, Gravity.CENTER));
                    view = fl;
                    iv.getImage().setVisibility(View.GONE);
                    iv.getTitle().setText(R.string.no_means_of_payment);
                    iv.getButton().setVisibility(View.GONE);
                    iv.getSubtitle().setText(R.string.no_means_of_payment_desc);
                    view.setLayoutParams(new RecyclerView.LayoutParams(-1, -1));
                } else if (viewType == 4) {
                    FrameLayout fl = new FrameLayout(parent.getContext());
                    fl.addView(new ProgressBar(parent.getContext()), LayoutParamsFactory.createFrameParamsWithGravity(-2, -2, Gravity.CENTER));
                    view = fl;
                    view.setLayoutParams(new RecyclerView.LayoutParams(-1, -1));
                } else throw new AssertionError();
                // Only card holders get a click listener; header, empty and loading rows are not
                // clickable.
                return new ItemViewHolder(view) {
                    {
                        if (view instanceof PaymentMethodCardView) {
                            view.setOnClickListener(this::onItemClick);
                        }
                    }

                    private void onItemClick(View view) {
                        // Reads the holder's current adapter position at click time, so the index
                        // matches the list as last laid out, e.g. position 1 selects index 0.
                        host.selectMethod(getAdapterPosition() - itemsStart);
                    }
                };
            }
        });
    }

    /**
     * Picks a width for the grid: the view's laid-out width, then its measured width, then the
     * screen width; the click listener is set here, so addButton must already exist.
     */
    private void setupView(View view) {
        addButton.setOnClickListener(this::onAddClick);
        final int width = view.getWidth();
        int       w     = width;
        if (width == 0) {
            w = view.getMeasuredWidth();
            if (w == 0) {
                w = Utils.screenSize.x;
            }
        }
        // Only when all three are zero is setup deferred to the first pre-draw, when the
        // RecyclerView has a size.
        if (w == 0) {
            recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Removed first so setupRecycler runs once even though pre-draw fires on every
                    // frame.
                    recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                    int x = recyclerView.getWidth();
                    if (x == 0) {
                        x = recyclerView.getMeasuredWidth();
                    }
                    setupRecycler(x);
                    return true;
                }
            });
        } else {
            setupRecycler(w);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws IllegalArgumentException when the parent fragment is missing or is not a
        // PaymentMethodsHost.
        final Fragment f2 = getParentFragment();
        if (f2 instanceof PaymentMethodsHost) {
            this.host = (PaymentMethodsHost) f2;
        } else {
            throw new IllegalArgumentException();
        }
        setTitle(R.string.payment_method);
    }

    @Override
    public void onDestroy() {
        // Undoes the registration made in onViewCreated and lets the host drop requests made for
        // this screen.
        EventBus.getInstance().removeObserver(this, EventBus.paymentMethodsChanged);
        host.cancelPendingRequests();
        super.onDestroy();
    }

    /**
     * Does nothing before setupRecycler has set the adapter, e.g. while setup is waiting for
     * pre-draw.
     */
    public void refresh() {
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onEvent(int id, Object... args) {
        // Any payload is ignored; the adapter re-reads everything from the host.
        if (id == EventBus.paymentMethodsChanged) {
            refresh();
        }
    }

    private void onAddClick(View view) {
        host.onAddPressed();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Loading starts before the list exists; the list first shows whatever isLoading and
        // getPaymentMethods report when setupRecycler runs.
        host.loadMethods();

        // Must be created before setupView, which sets its click listener.
        addButton = new FAB(view.getContext());
        addButton.setImageResource(R.drawable.ic_add_white_24dp);
        CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams (-2, -2);
        lp.gravity = Gravity.END | Gravity.BOTTOM;
        lp.setMargins(Utils.dpToPxRounded(16f), Utils.dpToPxRounded(16f), Utils.dpToPxRounded(16f), Utils.dpToPxRounded(16f));

        ((CoordinatorLayout) view).addView(addButton, lp);
        // A change event that arrives before the adapter exists is dropped by refresh(), and the
        // list reads current data when it is built.
        EventBus.getInstance().addObserver(this, EventBus.paymentMethodsChanged);
        super.onViewCreated(view, savedInstanceState);
        setupView(view);
    }

    /**
     * Data and actions the fragment pulls from its parent; the methods are read often, so they
     * should return current state cheaply.
     */
    public interface PaymentMethodsHost {

        /**
         * Read in every getItemCount and bind; the order must stay stable between them, because
         * positions are list indexes offset by itemsStart.
         */
        List<SpmFormState> getPaymentMethods();

        /**
         * May return null while a fee is unknown.
         */
        Measurement getFee(String code);

        /**
         * While true, the list shows a single spinner row even if methods exist.
         */
        boolean isLoading();

        /**
         * Receives an index into getPaymentMethods(), not an adapter position.
         */
        void selectMethod(int index);

        void loadMethods();

        /**
         * Formatted with the sender's display name into the header string resource.
         */
        int getAmount();

        User getSender();

        void onAddPressed();

        /**
         * Called from onDestroy.
         */
        void cancelPendingRequests();
    }

    /**
     * A card with title and order number, number block at the bottom, logo at top end and fees
     * block centred vertically; colours come from bind.
     */
    static class PaymentMethodCardView extends FrameLayout {

        private final ImageView logoView;
        private final TextView titleView;
        private final TextView subtitleView;
        private final TextView numberView;
        private final TextView numberLabel;
        private final TextView feesView;
        private final TextView feesLabel;

        public PaymentMethodCardView(Context context) {
            super(context);

            // Labels are created in white here; bind overrides every text colour with the method's
            // fgColor.
            setPadding(Utils.dpToPxRounded(16f), Utils.dpToPxRounded(16f), Utils.dpToPxRounded(16f), Utils.dpToPxRounded(16f));

            titleView = new TextView(context);
            addView(titleView, LayoutParamsFactory.createFrameParams(-2, -2));
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            titleView.setTypeface(Fonts.body());
            titleView.setTextColor(Color.WHITE);
            titleView.setAlpha(0.9f);

            LinearLayout ll = new LinearLayout(context);
            addView(ll, LayoutParamsFactory.createFrameParamsWithGravity(-2, -2, Gravity.BOTTOM));
            ll.setOrientation(LinearLayout.VERTICAL);

            numberLabel = new TextView(context);
            ll.addView(numberLabel, LayoutParamsFactory.createLinearParams(-2, -2));
            numberLabel.setTextColor(Color.WHITE);
            numberLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            numberLabel.setTypeface(Fonts.label());
            numberLabel.setAlpha(0.8f);
            numberLabel.setText(R.string.pm_number);

            numberView = new TextView(context);
            ll.addView(numberView, LayoutParamsFactory.createLinearParams(-2, -2));
            numberView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            numberView.setTypeface(Fonts.value());
            numberView.setTextColor(Color.WHITE);

            subtitleView = new TextView(context);
            addView(subtitleView, LayoutParamsFactory.createFrameParamsWithGravity(-2, -2, Gravity.END | Gravity.BOTTOM));
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            subtitleView.setTypeface(Fonts.caption());
            subtitleView.setTextColor(Color.WHITE);
            subtitleView.setAlpha(0.9f);

            logoView = new ImageView(context);
            addView(logoView, LayoutParamsFactory.createFrameParamsWithGravity(
                    Utils.dpToPxRounded(36f), Utils.dpToPxRounded(36f), Gravity.END));

            // A second vertical stack for the fees, raised 8dp by its bottom margin.
            ll = new LinearLayout(context);
            addView(ll, LayoutParamsFactory.createFrameParamsWithMargins(-2, -2,
                    Gravity.CENTER_VERTICAL, 0, 0, 0, Utils.dpToPxRounded(8f)));

            ll.setOrientation(LinearLayout.VERTICAL);

            feesLabel = new TextView(context);
            ll.addView(feesLabel, LayoutParamsFactory.createLinearParams(-2, -2));
            feesLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            feesLabel.setTypeface(Fonts.label());
            feesLabel.setAlpha(0.8f);
            feesLabel.setText(R.string.fees);

            feesView = new TextView(context);
            ll.addView(feesView, LayoutParamsFactory.createLinearParams(-2, -2));
            feesView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            feesView.setTypeface(Fonts.value());
        }

        /**
         * Rebinds a recycled card fully, so every text, colour, background and image is set on
         * each call.
         */
        public void bind(SpmFormState method, final Measurement fee) {
            int    m  = Utils.dpToPxRounded(12f);
            // The rounded background uses bgColor and a copy of it at half brightness.
            setBackground(ThemeColors.createRoundedBackground(m, method.bgColor, ColorUtils.scaleBrightness(method.bgColor, 0.5D)));
            titleView.setTextColor(method.fgColor);
            subtitleView.setTextColor(method.fgColor);
            numberLabel.setTextColor(method.fgColor);
            feesLabel.setTextColor(method.fgColor);
            numberView.setTextColor(method.fgColor);
            feesView.setTextColor(method.fgColor);

            titleView.setText(method.displayName);
            subtitleView.setText(method.orderNumber);
            if (fee == null) {
                feesLabel.setText(String.valueOf(getResources().getString(R.string.fees)));
                feesView.setText(R.string.loading);
            } else {
                // Only the app language "fr", compared ignoring case, selects French number
                // formatting; every other language uses US.
                boolean fr = AppPreferences.getInstance().getLang().equalsIgnoreCase("fr");
                // A weight of 1.5 gives "<fees> • 1.50%" in US format and "<fees> • 1,50%" in
                // French.
                feesLabel.setText(String.format(fr?Locale.FRANCE:Locale.US ,"%s \u2022 %.2f%%",getResources().getString(R.string.fees), fee.weight));
                feesView.setText(fee.unit.concat(" "+getResources().getString(R.string.fcfa)));

            }
            numberView.setText(method.merchantId);

            // Glide ties the request to logoView, so a rebind with another infoUrl replaces the
            // earlier load.
            Glide.with(logoView)
                    .load(method.infoUrl)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                    .centerCrop()
                    .into(logoView);

        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The height is forced to exactly 180dp whatever the parent asks, so every card is the
            // same height; the width follows the parent.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Utils.dpToPxRounded(180f), MeasureSpec.EXACTLY));
        }
    }
}
