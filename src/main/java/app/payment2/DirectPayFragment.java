/*
 * Shows the payment recipients that a parent fragment supplies through DirectPayHost. While the
 * host reports loading, the list shows a spinner. When the host has no items, it shows a notice
 * with no image or button. Otherwise it shows one row per Section. The adapter's getItemCount
 * rewrites the index fields on each call, and getItemViewType, onBindViewHolder and onItemClick
 * read them back, so all three depend on a count taken after the host's data last changed. A tap
 * on a recipient row is mapped back to a host list index and passed to selectItem.
 */
package app.payment2;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.ItemViewHolder;
import com.cyvevo.ondjoss.components.RecyclerAdapters;

import java.util.ArrayList;

import app.base.BaseListFragment;
import app.rpc.Section;
import app.widget.InviteView;

import app.util.Utils;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Fonts;

public class DirectPayFragment extends BaseListFragment {

    /**
     * Set in onCreate from the parent fragment and stays null before that, so the adapter must not
     * run before onCreate.
     */
    private DirectPayHost host;
    /**
     * Each of these four fields is -1 when its part of the list is absent; itemsEnd is exclusive,
     * so with three items and no loading, itemsStart is 0 and itemsEnd is 3.
     */
    private int progressIndex;
    private int emptyIndex;
    private int itemsStart;
    private int itemsEnd;

    /**
     * The 40dp icon sits at the top-left inside the 16dp padding, while the text column and
     * divider are indented 56dp so they start 16dp past the icon.
     */
    private static class PaymentItemView extends FrameLayout {

        private final TextView titleView;
        private final TextView subtitleView;
        private final ImageView iconView;
        private final View dividerView;

        public PaymentItemView(Context context) {
            super(context);
            setPadding(Utils.dpToPxRounded(16F), Utils.dpToPxRounded(16F), 0, 0);

            LinearLayout subContent = new LinearLayout(context);
            addView(subContent, LayoutParamsFactory.createFrameParamsWithMargins(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.NO_GRAVITY, Utils.dpToPxRounded(56F), 0, Utils.dpToPxRounded(16F), Utils.dpToPxRounded(16F)));
            subContent.setOrientation(LinearLayout.VERTICAL);

            titleView = new TextView(context);
            subContent.addView(titleView, LayoutParamsFactory.createLinearParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            titleView.setTypeface(Fonts.titleFont());
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18F);
            titleView.setTextColor(ThemeColors.colorOf(ThemeColors.titleText));

            subtitleView = new TextView(context);
            subContent.addView(subtitleView, LayoutParamsFactory.createLinearParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            subtitleView.setTypeface(Fonts.bodyFont());
            subtitleView.setTextColor(ThemeColors.colorOf(ThemeColors.subtitleText));
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F);

            iconView = new ImageView(context);
            addView(iconView, LayoutParamsFactory.createFrameParams(Utils.dpToPxRounded(40F), Utils.dpToPxRounded(40F)));

            dividerView = new View(context);
            addView(dividerView, LayoutParamsFactory.createFrameParamsWithMargins(
                    LayoutParams.MATCH_PARENT, 1,
                    Gravity.BOTTOM, Utils.dpToPxRounded(56F), Utils.dpToPxRounded(16F), 0, 0));
            dividerView.setBackgroundColor(ThemeColors.colorOf(ThemeColors.divider));
        }

        public void bind(Section section, boolean showDivider) {
            // INVISIBLE rather than GONE keeps the divider's space, so the last row lays out at
            // the same height as the others.
            dividerView.setVisibility(showDivider ? View.VISIBLE : View.INVISIBLE);
            // Both text lines are built from section.footer, while section.subtitle is used as the
            // image source for the icon.
            titleView.setText(getResources().getString(R.string.payment_to_prefix) + " " + section.footer);
            subtitleView.setText(getResources().getString(R.string.direct_pay_methods_items_subtitle, section.footer));
            // Glide loads into the same ImageView when a row is rebound, and the grey placeholder
            // shows until the new image arrives.
            Glide.with(iconView)
                    .load(section.subtitle)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                    .placeholder(ThemeColors.placeholderDrawable(Utils.dpToPxRounded(40F), 0xffefefef)).centerCrop().circleCrop().into(iconView);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fragment parentFragment = getParentFragment();
        // The host must be the parent fragment; an activity that implements DirectPayHost is not
        // accepted, and any other parent fails fast here.
        if (!(parentFragment instanceof DirectPayHost)) {
            throw new IllegalArgumentException();
        }
        this.host = (DirectPayHost) parentFragment;
        setTitle(R.string.send_money_directly);
    }

    public void refresh() {
        // notifyDataSetChanged makes RecyclerView call getItemCount again, which recomputes the
        // index fields; before the view exists this does nothing.
        if (listView != null && listView.getAdapter() != null) {
            listView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // listView is inherited and is only usable once the view exists, so the adapter is
        // attached here and not in onCreate.
        setupList();
    }

    private void setupList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireActivity());
        listView.setLayoutManager(layoutManager);
        // With no item animator, a full data change replaces rows directly instead of running
        // change animations on them.
        listView.setItemAnimator(null);
        listView.setInstantClick(true);
        listView.setOnItemClickListener((view, pos) -> onItemClick(view, pos));
        listView.setAdapter(new RecyclerAdapters.AdapterDelegate() {

            // Assigns row positions to the loading row, the empty row or the item range.
            @Override
            public int getItemCount() {
                // Resetting to -1 first stops ranges from an earlier state from matching positions
                // in the new layout.
                DirectPayFragment.this.progressIndex = -1;
                DirectPayFragment.this.emptyIndex = -1;
                DirectPayFragment.this.itemsStart = -1;
                DirectPayFragment.this.itemsEnd = -1;
                int count = 0;
                // Loading takes precedence, so the host's items are not read at all while accounts
                // are loading.
                if (host.isLoadingAccounts()) {
                    DirectPayFragment.this.progressIndex = count++;
                } else {
                    // The host must return a non-null list whenever it is not loading, since
                    // isEmpty is called on it directly.
                    ArrayList<Section> items = host.getItems();
                    if (items.isEmpty()) {
                        DirectPayFragment.this.emptyIndex = count++;
                    } else {
                        DirectPayFragment.this.itemsStart = count;
                        count += items.size();
                        DirectPayFragment.this.itemsEnd = count;
                    }
                }
                return count;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
                View view = holder.itemView;
                // The spinner and empty rows have nothing to bind, so only item rows continue past
                // this check.
                if (!(view instanceof PaymentItemView)) {
                    return;
                }
                PaymentItemView item = (PaymentItemView) view;
                int position = pos - itemsStart;
                // The divider is hidden only on the last item; with three items, pos 2 gives index
                // 2, which equals size - 1, so that row has no divider.
                item.bind(host.getItems().get(position), position != host.getItems().size() - 1);
            }

            @Override
            public int getItemViewType(int pos) {
                // The returned codes 1, 2 and 3 must match the branches in onCreateViewHolder.
                // When itemsStart and itemsEnd are both -1, the range test can never pass.
                if (pos == progressIndex) {
                    return 1;
                } else if (pos >= itemsStart && pos < itemsEnd) {
                    return 2;
                } else if (pos == emptyIndex) {
                    return 3;
                }
                // This is reached only if a position falls outside every range set by the last
                // getItemCount.
                throw new AssertionError();
            }

            @Override
            public boolean isEnabled(RecyclerView.ViewHolder viewHolder) {
                // Only recipient rows react to taps; the spinner and notice rows are disabled.
                return viewHolder.itemView instanceof PaymentItemView;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
                if (type == 1) {
                    FrameLayout fl = new FrameLayout(viewGroup.getContext());
                    ProgressBar pb = new ProgressBar(viewGroup.getContext());
                    fl.addView(pb, LayoutParamsFactory.createFrameParamsWithGravity(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                    // MATCH_PARENT height lets the single spinner row fill the list, which centres
                    // the ProgressBar.
                    fl.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    return new ItemViewHolder(fl);
                }

                if (type == 2) {
                    PaymentItemView card = new PaymentItemView(viewGroup.getContext());
                    return new RecyclerAdapters.SectionViewHolder(card);
                }

                if (type == 3) {
                    FrameLayout fl = new FrameLayout(viewGroup.getContext());
                    fl.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    InviteView inviteView = new InviteView(fl.getContext());
                    fl.addView(inviteView, LayoutParamsFactory.createFrameParamsWithGravity(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                    // The image and button are hidden, so the notice shows only its title and its
                    // explanatory subtitle.
                    inviteView.getImage().setVisibility(View.GONE);
                    inviteView.getTitle().setText(R.string.no_means_of_payment);
                    inviteView.getSubtitle().setText(R.string.means_unavaible_in_country_desc);
                    inviteView.getButton().setVisibility(View.GONE);
                    return new ItemViewHolder(fl);
                }
                throw new AssertionError();
            }

        });
    }

    private void onItemClick(View view, int position) {
        if (view instanceof PaymentItemView) {
            // Subtracting itemsStart turns the adapter position into a zero-based index into
            // host.getItems().
            host.selectItem(position - itemsStart);
        }
    }


    /**
     * Implemented by the parent fragment. getItems and isLoadingAccounts are queried again on each
     * count and bind, and selectItem receives an index into the list that getItems returned.
     */
    public interface DirectPayHost {

        ArrayList<Section> getItems();

        boolean isLoadingAccounts();

        void selectItem(int index);

    }
}
