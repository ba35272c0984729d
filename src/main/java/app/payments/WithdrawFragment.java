/*
 * Lists withdrawal methods in the list view that BaseListFragment provides, with all data from a
 * parent fragment implementing WithdrawCallback. onCreate captures that callback, and
 * onViewCreated runs setupList, which attaches an anonymous adapter and a click listener. The
 * adapter rebuilds loadingPos, emptyPos, startPos and endPos on each getItemCount call, and
 * onItemClick reads startPos to turn a list position into an index into getMethods(). The parent
 * calls refresh after its data or loading state changes.
 */
package app.payments;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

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

import app.base.BaseListFragment;
import app.rpc.Section;
import app.util.Fonts;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;
import app.widget.InviteView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.bumptech.glide.Glide;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.ItemViewHolder;
import com.cyvevo.ondjoss.components.RecyclerAdapters;

import java.util.ArrayList;

/**
 * Lists withdrawal methods from the WithdrawCallback obtained through getParentFragment(). It shows a spinner
 * while loading and a notice when there are no methods.
 */
public class WithdrawFragment extends BaseListFragment {
    /**
     * pos in onMethodSelected is an index into getMethods(), not a list position.
     */
    public interface WithdrawCallback {
        ArrayList<Section> getMethods();
        boolean isLoading();
        void onMethodSelected(int pos);
    }

    private WithdrawCallback callback;
    /**
     * Row positions shared by the adapter and onItemClick; -1 marks a row kind that is not shown.
     */
    private int loadingPos;
    private int emptyPos;
    private int startPos;
    private int endPos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fragment parent = getParentFragment();
        // Also thrown when there is no parent fragment, since null fails the instanceof test.
        if (!(parent instanceof WithdrawCallback))
            throw new IllegalArgumentException();
        callback = (WithdrawCallback) parent;
        setTitle(R.string.withdraw_to);
    }

    private void onItemClick(View v, int pos) {
        // Only method rows report; subtracting startPos turns the list position into a method
        // index, so with startPos 0 a tap on row 2 selects method 2.
        if (v instanceof WithdrawMethodView)
            callback.onMethodSelected(pos - startPos);
    }

    private void setupList() {
        LinearLayoutManager linearLayout = new LinearLayoutManager(requireActivity());
        listView.setLayoutManager(linearLayout);
        listView.setItemAnimator(null);
        listView.setInstantClick(true);
        listView.setOnItemClickListener((view, pos) -> onItemClick(view, pos));

        listView.setAdapter(new RecyclerAdapters.AdapterDelegate(){
            @Override
            public int getItemCount() {
                // Loading takes priority: while it lasts only the spinner row is shown, even if
                // methods already exist.
                emptyPos = loadingPos = startPos = endPos = -1;
                // Still loading pay methods
                if (callback.isLoading()) {
                    loadingPos = 0;
                    return 1;
                }
                ArrayList<Section> payMethods = callback.getMethods();

                if (payMethods.isEmpty()) {
                    emptyPos = 0;
                    return 1;
                }
                startPos = 0;

                // endPos is exclusive and equals the item count, so 4 methods give rows 0 to 3 and
                // a count of 4.
                return endPos = startPos + payMethods.size();
            }

            @Override
            public int getItemViewType(int position) {
                // Loading view
                if (position == loadingPos)
                    return 1;
                // Method payment view
                if (position >= startPos && position < endPos) {
                    // Only one of the three row kinds is set on each pass, so these tests never
                    // overlap.
                    return 2;
                }
                // Empty view
                if (position == emptyPos) return 3;
                throw new AssertionError();
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder0, int position) {
                View view = holder0.itemView;
                if (view instanceof WithdrawMethodView) {
                    WithdrawMethodView methodView = (WithdrawMethodView) view;
                    int pos = position - startPos;
                    // The last method hides its divider; with 3 methods, index 2 is last and its
                    // divider becomes INVISIBLE.
                    boolean bot = pos == callback.getMethods().size() - 1;
                    methodView.bind(callback.getMethods().get(pos), !bot);
                }
            }

            @Override
            public boolean isEnabled(RecyclerView.ViewHolder holder0) {
                // Spinner and empty rows ignore touches, so only method rows reach onItemClick.
                return holder0.itemView instanceof WithdrawMethodView;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Progress item view
                if (viewType == 1) {
                    FrameLayout layout = new FrameLayout(parent.getContext());
                    ProgressBar pb = new ProgressBar(parent.getContext());
                    layout.addView(pb, LayoutParamsFactory.createFrameParamsWithGravity(
                            -2, -2, Gravity.CENTER));
                    // The spinner's container fills the list so the spinner sits in its center.
                    layout.setLayoutParams(new RecyclerView.LayoutParams(
                            -1, -1));
                    return new ItemViewHolder(layout);
                } // Pay method item
                if (viewType == 2) {
                    WithdrawMethodView methodView = new WithdrawMethodView(parent.getContext());
                    return new RecyclerAdapters.SectionViewHolder(methodView);
                } // Empty state view
                else if (viewType == 3) {
                    FrameLayout container = new FrameLayout(parent.getContext());
                    // The empty state wraps its height, unlike the spinner row that fills the
                    // list.
                    container.setLayoutParams(new RecyclerView.LayoutParams(
                            -1, -2));
                    InviteView inviteView = new InviteView(container.getContext());
                    container.addView(inviteView,
                            LayoutParamsFactory.createFrameParamsWithGravity(
                                    -2, -2, Gravity.CENTER));
                    inviteView.getImage().setVisibility(View.GONE);
                    inviteView.getTitle().setText(R.string.no_means_of_payment);
                    inviteView.getSubtitle().setText(R.string.means_unavaible_in_country_desc);
                    inviteView.getButton().setVisibility(View.GONE);
                    return new ItemViewHolder(container);
                } else throw new AssertionError();
            }
        });
    }

    public void refresh() {
        if (listView != null && listView.getAdapter() != null)
            listView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupList();
    }

    private static class WithdrawMethodView extends FrameLayout {
        private final TextView titleText;
        private final TextView subtitleText;
        private final ImageView iconView;
        private final View divider;
        public WithdrawMethodView(Context context) {
            super(context);
            // The icon sits at this 16dp padding origin, and the 56dp start margins of the text
            // and divider place them right of the 40dp icon.
            setPadding(Utils.dpToPxRounded(16), Utils.dpToPxRounded(16), 0, 0);

            LinearLayout content = new LinearLayout(context);
            addView(content, LayoutParamsFactory.createFrameParamsWithMargins(

                    MATCH_PARENT, WRAP_CONTENT, Gravity.NO_GRAVITY, Utils.dpToPxRounded(56), 0,
                    Utils.dpToPxRounded(16), Utils.dpToPxRounded(16)));
            content.setOrientation(LinearLayout.VERTICAL);
            titleText = new TextView(context);
            content.addView(titleText, LayoutParamsFactory.createLinearParams(
                    MATCH_PARENT, WRAP_CONTENT));
            titleText.setTypeface(Fonts.getMediumFont());
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            titleText.setTextColor(ThemeColors.resolveColor(ThemeColors.TEXT_PRIMARY));

            subtitleText = new TextView(context);
            content.addView(subtitleText,
                    LayoutParamsFactory.createLinearParams(MATCH_PARENT, WRAP_CONTENT));
            subtitleText.setTypeface(Fonts.getRegularFont());
            subtitleText.setTextColor(ThemeColors.resolveColor(ThemeColors.TEXT_SECONDARY));
            subtitleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

            iconView = new ImageView(context);
            addView(iconView, LayoutParamsFactory.createFrameParams(
                    Utils.dpToPxRounded(40), Utils.dpToPxRounded(40)));

            divider = new View(context);
            addView(divider,
                    LayoutParamsFactory.createFrameParamsWithMargins(MATCH_PARENT, 1, Gravity.BOTTOM,
                            Utils.dpToPxRounded(56), Utils.dpToPxRounded(16), 0,
                            0));
            divider.setBackgroundColor(ThemeColors.resolveColor(ThemeColors.DIVIDER));
        }

        public void bind(Section section, boolean showDivider) {
            // INVISIBLE hides the line but keeps its space, so every row keeps the same height.
            divider.setVisibility(showDivider? View.VISIBLE: View.INVISIBLE);
            // The footer value serves as the title and is also formatted into the subtitle string,
            // while the subtitle field supplies the icon URL.
            titleText.setText(section.footer);
            subtitleText.setText(getResources().getString(R.string.withdrawal_pay_methods_items_subtitle,
                    section.footer));

            // circleCrop after centerCrop fills the 40dp square and then masks it to a circle.
            Glide.with(iconView)
                    // Load pay method item image.
                    .load(section.subtitle)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .centerCrop().circleCrop()
                    .into(iconView);
        }
    }
}
