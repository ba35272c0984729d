/*
 * Shows the host's payment methods as a tappable list. While the host is verifying it shows a
 * single centred progress row instead, and when no methods came back it shows a single empty-state
 * row. All data comes from the parent fragment, which must implement PaymentMethodListener, and
 * onCreate throws otherwise. The adapter's getItemCount recomputes the position fields from the
 * host on every call, and getItemViewType, onBindViewHolder and the click handler all read those
 * fields. A tap on a method row becomes an index into host.getMethods() for onMethodSelected, and
 * updateList rebinds the whole list after the host's data changes.
 */
package app.phoneauth;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestBuilder;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.ItemViewHolder;
import com.cyvevo.ondjoss.components.RecyclerAdapters;

import java.util.ArrayList;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import app.base.BaseListFragment;
import app.rpc.Section;
import app.util.Fonts;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;
import app.widget.InviteView;

/**
 * Lists the payment methods offered by the host. The host must be the fragment returned by getParentFragment().
 */
public class PaymentMethodListFragment extends BaseListFragment {
    /**
     * Each of the four position fields holds -1 when its row type is absent. getItemCount rewrites
     * all of them before choosing which rows exist.
     */
    private int emptyPosition;
    private int itemsEnd;
    private int itemsStart;
    private int loadingPosition;
    private PaymentMethodListener host;

    /**
     * One method row: a title and subtitle column offset 56dp from the left, a 40dp icon at the
     * top-left inside the padding, and a divider line under the text.
     */
    private static class PaymentMethodItemView extends FrameLayout {
        private final ImageView iconView;
        private final TextView subtitleView;
        private final TextView titleView;
        private final View dividerView;

        public PaymentMethodItemView(Context context) {
            super(context);
            setPadding(
                    Utils.dpToPxRounded(16.0f),
                    Utils.dpToPxRounded(16.0f),
                    0, 0);
            LinearLayout linearLayout = new LinearLayout(context);
            addView(linearLayout, LayoutParamsFactory.createFrameParamsWithMargins(
                    -1, -2,
                    0, Utils.dpToPxRounded(56.0f),
                    0, Utils.dpToPxRounded(16.0f),
                    Utils.dpToPxRounded(16.0f)));
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            titleView = new TextView(context);
            linearLayout.addView(titleView, LayoutParamsFactory.createLinearParams(
                    -1, -2));
            this.titleView.setTypeface(Fonts.titleTypeface());
            this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);
            this.titleView.setTextColor(ThemeColors.getColor(ThemeColors.TEXT_PRIMARY));
            subtitleView = new TextView(context);
            linearLayout.addView(subtitleView, LayoutParamsFactory.createLinearParams(
                    -1, -2));
            subtitleView.setTypeface(Fonts.regularTypeface());
            subtitleView.setTextColor(ThemeColors.getColor(ThemeColors.TEXT_SECONDARY));
            this.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
            iconView = new ImageView(context);
            addView(iconView, LayoutParamsFactory.createFrameParams(
                    Utils.dpToPxRounded(40.0f),
                    Utils.dpToPxRounded(40.0f)));
            dividerView = new View(context);
            addView(dividerView, LayoutParamsFactory.createFrameParamsWithMargins(
                    -1, 1,
                    80,
                    Utils.dpToPxRounded(56.0f), Utils.dpToPxRounded(16.0f),
                    0, 0));

            dividerView.setBackgroundColor(ThemeColors.getColor(ThemeColors.DIVIDER));
        }

        public void bind(Section section, boolean showDivider) {
            // INVISIBLE rather than GONE keeps the divider's layout space on the last row as well.
            dividerView.setVisibility(showDivider ? View.VISIBLE : View.INVISIBLE);
            // section.footer serves as the method's name: it is the title and also fills the
            // placeholder in the subtitle string. section.subtitle is what Glide loads as the
            // icon, with Glide's automatic disk caching and a circular crop.
            titleView.setText(section.footer);
            subtitleView.setText(getResources().getString(R.string.add_payment_method_choose_subtitle, section.footer));
            ((RequestBuilder<?>) com.bumptech.glide.Glide.with(iconView).load(section.subtitle)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).centerCrop()
                    .circleCrop()).into(iconView);
        }
    }

    /**
     * Implemented by the parent fragment. getMethods must return the same list between a count and
     * a later bind or click, because adapter positions are indexes into it.
     */
    public interface PaymentMethodListener {
        ArrayList<Section> getMethods();

        boolean isVerifying();

        void onMethodSelected(int i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host is resolved here, before onViewCreated builds the adapter, so every adapter
        // callback can use host directly.
        Fragment previous = getParentFragment();
        if (!(previous instanceof PaymentMethodListener)) {
            throw new IllegalArgumentException();
        }
        host = (PaymentMethodListener) previous;
        setTitle(R.string.add_payment_method);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupList();
    }

    private void setupList() {
        androidx.recyclerview.widget.LinearLayoutManager linearLayoutManager = new androidx.recyclerview.widget.LinearLayoutManager(requireActivity());
        listView.setLayoutManager(linearLayoutManager);
        // With no item animator, notifyDataSetChanged swaps the loading row for the list without a
        // change animation.
        listView.setItemAnimator(null);
        listView.setInstantClick(true);
        // Clicks arrive with the adapter position, which onItemClick turns into a method index.
        listView.setOnItemClickListener((view, i) -> {
            onItemClick(view, i);
        });
        listView.setAdapter(new RecyclerAdapters.AdapterDelegate() {
            // Only method rows report enabled; the loading and empty rows do not.
            @Override
            public boolean isEnabled(RecyclerView.ViewHolder d0_22) {
                return d0_22.itemView instanceof PaymentMethodItemView;
            }

            @Override
            public int getItemViewType(int i) {
                // Type 1 is loading, 2 is a method and 3 is the empty row. Any position outside
                // the ones set by the last getItemCount cannot occur, so AssertionError marks a
                // mismatch between the count and the types.
                if (i == loadingPosition) {
                    return 1;
                }
                if (i >= itemsStart && i < itemsEnd) {
                    return 2;
                }
                if (i != emptyPosition) {
                    throw new AssertionError();
                }
                return 3;
            }

            @Override
            public int getItemCount() {
                // Resetting everything to -1 first keeps a stale position from matching. For
                // example, verifying gives 1 row with loadingPosition 0, and three methods give
                // itemsStart 0, itemsEnd 3 and positions 0 to 2 as type 2. An empty list gives 1
                // row with emptyPosition 0.
                loadingPosition = -1;
                emptyPosition = -1;
                itemsStart = -1;
                itemsEnd = -1;
                int i;
                if (host.isVerifying()) {
                    i = 1;
                    loadingPosition = 0;
                } else {
                    ArrayList<Section> methods = host.getMethods();
                    if (methods.isEmpty()) {
                        i = 1;
                        emptyPosition = 0;
                    } else {
                        itemsStart = 0;
                        i = 0 + methods.size();
                        itemsEnd = i;
                    }
                }
                return i;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                View view = holder.itemView;
                if (view instanceof PaymentMethodItemView) {
                    // Subtracting itemsStart turns the adapter position into a list index. The
                    // divider is hidden only on the last index, so with three methods index 2 has
                    // none.
                    int index = position - itemsStart;
                    ((PaymentMethodItemView) view).bind(host.getMethods().get(index), index != host.getMethods().size() - 1);
                }
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                // Loading row: a progress bar inside a row whose RecyclerView.LayoutParams are
                // MATCH_PARENT in both directions, so it fills the list.
                if (i == 1) {
                    FrameLayout frameLayout = new FrameLayout(viewGroup.getContext());
                    frameLayout.addView(new ProgressBar(viewGroup.getContext()), LayoutParamsFactory.createFrameParamsWithGravity(
                            -2,
                            -2,
                            17));
                    frameLayout.setLayoutParams(new RecyclerView.LayoutParams(-1, -1));
                    return new ItemViewHolder(frameLayout);
                } else if (i == 2) {
                    PaymentMethodItemView paymentMethodItemView = new PaymentMethodItemView(viewGroup.getContext());
                    return new RecyclerAdapters.SectionViewHolder(paymentMethodItemView);
                } else if (i != 3) {
                    throw new AssertionError();
                } else {
                    // Empty row: an InviteView with its image and button hidden, showing only the
                    // no-methods title and description. The row fills the width and wraps its
                    // height.
                    FrameLayout frameLayout2 = new FrameLayout(viewGroup.getContext());
                    frameLayout2.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
                    InviteView inviteView = new InviteView(frameLayout2.getContext());
                    frameLayout2.addView(inviteView, LayoutParamsFactory.createFrameParamsWithGravity(
                            -2,
                            -2,
                            17));
                    inviteView.getImage().setVisibility(View.GONE);
                    inviteView.getTitle().setText(R.string.no_means_of_payment);
                    inviteView.getSubtitle().setText(R.string.means_unavaible_in_country_desc);
                    inviteView.getButton().setVisibility(View.GONE);
                    return new ItemViewHolder(frameLayout2);
                }
            }
        });
    }

    private void onItemClick(View view, int i) {
        if (view instanceof PaymentMethodItemView) {
            // Uses the same subtraction as onBindViewHolder, so the host receives the index of the
            // section that was bound at that position.
            host.onMethodSelected(i - itemsStart);
        }
    }

    public void updateList() {
        RecyclerView recyclerView = listView;
        // Does nothing before the list and its adapter exist. A full data-set change is needed
        // because getItemCount may switch between the loading, empty and item layouts.
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            listView.getAdapter().notifyDataSetChanged();
        }
    }
}
