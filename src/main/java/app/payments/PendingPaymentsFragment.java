/*
 * Builds a screen that lists pending payments in a RecyclerView above a fixed bottom bar holding a
 * continue button, and reads all data from the parent fragment, which must implement
 * PendingPaymentsCallback. onCreate captures that callback, populateLayout creates the list and
 * the bottom bar, and onViewCreated then runs setupList, which attaches PaymentsAdapter and the
 * button listener to the views populateLayout assigned. The adapter recomputes its row positions
 * in every getItemCount call and reads the callback's list again on every bind, so the parent
 * calls refresh after it changes payments or selection. Row clicks, the button and the refresh
 * button are all forwarded back to the callback.
 */
package app.payments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseFragment2;
import app.chat.message.User;
import app.rpc.Attachment;
import app.session.ChatManager;
import app.settings.AppPreferences;
import app.ui.payments.StickyHeaderDecoration;
import app.util.AvatarUtils;
import app.util.Fonts;
import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.RelativeTimeUtils;
import app.util.ThemeColors;
import app.util.Utils;
import app.widget.InviteView;
import app.widget.LoadingView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.RecyclerAdapters;
import com.cyvevo.ondjoss.components.ViewCallback;
import com.cyvevo.ondjoss.widget.CircleImageView;
import com.cyvevo.ondjoss.widget.ElidedTextView;

import java.util.ArrayList;

/**
 * Screen for selecting pending payments. The payment list, the selection state and every action
 * come from the PendingPaymentsCallback obtained through getParentFragment().
 */
public class PendingPaymentsFragment extends BaseFragment2 {
    /**
     * Contract the parent fragment implements; positions given to onPaymentClick are adapter
     * positions, which equal indexes into getPayments() because payment rows start at position 0.
     */
    public interface PendingPaymentsCallback {
        ArrayList<Attachment> getPayments();

        boolean isLoaded();
        /**
         * Called with each payment's hash value while binding rows, so the parent keys its
         * selection by that value.
         */
        boolean isSelected(long id);

        void onPaymentClick(int position);
        void onContinue();
        void onRetry();
    }

    /**
     * Assigned in onCreate and read by the adapter through getCallback; it stays null until
     * onCreate has run.
     */
    private PendingPaymentsCallback callback;

    private RecyclerView recyclerView;
    private MaterialButton continueButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Fragment parent = getParentFragment();
        // Also fails when there is no parent fragment at all, since getParentFragment() then
        // returns null and the instanceof test is false.
        if (! (parent instanceof PendingPaymentsCallback))
            throw new AssertionError();
        callback = (PendingPaymentsCallback) parent;
        setTitle(R.string.select_payments);
    }

    @Override
    protected void populateLayout(FrameLayout root, Bundle savedInstanceState, LayoutInflater inflater) {
        Context context = root.getContext();
        // Clipping is turned off here and on bottomView so the shadow line, placed 1dp above the
        // bottom bar by a negative top margin, is still drawn.
        root.setClipToPadding(false);
        root.setClipChildren(false);

        recyclerView = new RecyclerView(context);
        root.addView(recyclerView, LayoutParamsFactory.createFrameParams(-1, -1));
        // Reserves 68dp at the bottom, the same height as the bottom bar added next, so the last
        // rows can sit above the bar instead of under it.
        recyclerView.setPadding(0, 0, 0, Utils.dpToPxRounded(68));

        // Add bottom layout
        ViewGroup bottomView = new FrameLayout(context);
        root.addView(bottomView, LayoutParamsFactory.createFrameParamsWithGravity(-1, Utils.dpToPxRounded(68),
                Gravity.BOTTOM));
        bottomView.setClipToPadding(false);
        bottomView.setClipChildren(false);

        // Add shadow view on the top of bottom layout
        View shadowView = new View(context) {
            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }
        };
        bottomView.addView(shadowView, LayoutParamsFactory.createFrameParamsWithMargins(

                -1, Utils.dpToPxRounded(1), 0, 0,
                -Utils.dpToPxRounded(1), 0, 0));
        // Shown at 10% alpha, so the 1dp line reads as a faint shadow over the list.
        shadowView.setBackgroundColor(-0x1000000);
        shadowView.setAlpha(0.1f);

        // Add continue button to continue processing payments
        continueButton = new MaterialButton(requireContext());
        bottomView.addView(continueButton, LayoutParamsFactory.createFrameParamsWithMargins(

                -1, Utils.dpToPxRounded(60), Gravity.CENTER, Utils.dpToPxRounded(16),
                0, Utils.dpToPxRounded(16), 0));
        continueButton.setMinHeight(Utils.dpToPxRounded(56));
        continueButton.setTypeface(Fonts.getButtonFont());
        continueButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        continueButton.setText(R.string._continue);
        continueButton.setCornerRadius(Utils.dpToPxRounded(12));
        continueButton.setAllCaps(false);

        // Only the initial state; later changes come from the parent through setContinueEnabled.
        boolean isEmpty = callback.getPayments().isEmpty();
        continueButton.setEnabled(!isEmpty);
    }

    private void onContinueClick(View v) {
        callback.onContinue();
    }

    /**
     * Relies on continueButton from populateLayout, so calling it before the layout exists throws
     * NullPointerException.
     */
    public void setContinueEnabled(boolean checked) {
        continueButton.setEnabled(checked);
    }

    /**
     * Static accessor that the inner adapter and row classes use to reach the fragment's callback.
     */
    private static PendingPaymentsCallback getCallback(PendingPaymentsFragment fragment) {
        return fragment.callback;
    }

    /**
     * Adapter over the callback's payments that also feeds StickyHeaderDecoration through
     * isValidPosition, bindItemView and getViewType. It shows either a single status row at
     * position 0 or one row per payment at the same index, with view types 1 empty state, 5
     * spinner, 4 header text and 2 selectable payment.
     */
    private class PaymentsAdapter extends RecyclerAdapters.AdapterDelegate implements ViewCallback {
        /**
         * These positions are rebuilt on every getItemCount call, and -1 marks a section that is
         * absent from the current layout.
         */
        private int emptyPos;
        private int firstPaymentPos;
        private int endPaymentPos;

        private int retryPos;
        private int itemCount;

        @Override
        public int getItemCount() {
            // Reset payments positions
            firstPaymentPos = endPaymentPos = retryPos = emptyPos = -1;
            // No payments to list
            if (getCallback(PendingPaymentsFragment.this).getPayments().isEmpty()) {
                if (getCallback(PendingPaymentsFragment.this).isLoaded())
                    // Show loading item
                    retryPos = 0;
                else emptyPos = 0; // Show empty state with refresh button
                // Exactly one status row replaces the whole list while there are no payments.
                return itemCount = 1;
            }
            // Pending payments
            firstPaymentPos = 0; // Start position of group payments.
            // endPaymentPos is exclusive: with 3 payments, rows 0 to 2 are payments and
            // endPaymentPos is 3, which is also the count returned.
            endPaymentPos = firstPaymentPos + getCallback(PendingPaymentsFragment.this).getPayments().size();

            return itemCount = endPaymentPos;
        }

        @Override
        public int getItemViewType(int position) {
            // Tested before the payment range; when the list is empty both payment bounds are -1,
            // so the range test below cannot match.
            if (position == emptyPos) return 1;
            if (position == retryPos) return 5;

            // Pending payments items
            if (position >= firstPaymentPos && position < endPaymentPos) {
                Attachment payment = getCallback(PendingPaymentsFragment.this)
                        .getPayments().get(position);
                // A payment whose height field is 1 becomes a header row that shows its path text;
                // every other payment is a selectable row.
                if (payment.height == 1) return 4;
                return 2;
            }
            // Reached for any position outside all computed ranges, for example when getItemCount
            // has not run since the list changed.
            throw new AssertionError("Fail to find viewType for  position " + position);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder0, int position) {
            View view = holder0.itemView;
            // Payment rows bind through PaymentItemView and header rows through bindItemView,
            // which the sticky decoration also calls; status rows need no binding.
            if (view instanceof PaymentItemView) {
                Attachment payment = getCallback(PendingPaymentsFragment.this)
                        .getPayments().get(position);
                ((PaymentItemView) view).bind(payment);
            }
            else if (holder0.getItemViewType() == 4)
                bindItemView(holder0.itemView, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 2) {
                // The language is read once per created row, so a language change only reaches
                // rows built afterwards.
                PaymentItemView paymentView = new PaymentItemView(parent.getContext(),
                        AppPreferences.getInstance().getLang().equalsIgnoreCase("fr"));
                paymentView.setForeground(KeyboardUtils.getRipple(paymentView.getContext()));
                return new RecyclerAdapters.SectionViewHolder(paymentView) {
                    {
                        paymentView.setOnClickListener(v -> onItemClick(v));
                    }

                    private void onItemClick(View v) {
                        // getAdapterPosition reads the holder's current position at click time, so
                        // the reported index stays right after rows shift without a rebind.
                        getCallback(PendingPaymentsFragment.this).onPaymentClick(getAdapterPosition());
                    }
                };
            }
            if (viewType == 5) {
                LoadingView loadingView = new LoadingView(parent.getContext());
                FrameLayout layout2 = new FrameLayout(parent.getContext());
                // The 24dp bottom margin lifts the centered spinner slightly above the middle of a
                // row that fills the list.
                layout2.addView(loadingView, LayoutParamsFactory.createFrameParamsWithMargins(
                        -2, -2, Gravity.CENTER, 0, 0, 0,
                        Utils.dpToPxRounded(24)));
                layout2.setLayoutParams(new RecyclerView.LayoutParams(-1, -1));
                return new RecyclerAdapters.SectionViewHolder(layout2);
            }
            if (viewType == 4)
                return new RecyclerAdapters.SectionViewHolder(
                        new ElidedTextView(parent.getContext(), Utils.dpToPxRounded(16)));
            // Any other type, in practice 1, builds the empty state whose refresh button calls
            // onRetry.
            final PaymentsAdapter adapter = this;
            InviteView inviteView = new InviteView(parent.getContext());
            inviteView.getTitle().setText(R.string.pending_payment_empty_title);
            inviteView.getSubtitle().setText(R.string.pending_payments_empty_desc);
            inviteView.getImage().setImageResource(R.drawable.baseline_payments_black_48);
            inviteView.getButton().setText(R.string.refresh);
            inviteView.getButton().setOnClickListener(v -> adapter.onRetryClick(v));

            FrameLayout layout = new FrameLayout(parent.getContext());
            layout.addView(inviteView, LayoutParamsFactory.createFrameParamsWithMargins(
                    -2, -2, Gravity.CENTER, 0, 0, 0,
                    Utils.dpToPxRounded(24)));
            layout.setLayoutParams(new RecyclerView.LayoutParams(-1, -1));
            return new RecyclerAdapters.SectionViewHolder(layout);
        }

        private void onRetryClick(View v) {
            getCallback(PendingPaymentsFragment.this).onRetry();
        }

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            // Only payment rows respond to touches; header and status rows stay inert.
            return holder.getItemViewType() == 2;
        }

        @Override
        public boolean isValidPosition(int position) {
            // Tells the sticky decoration which rows are headers.
            return getItemViewType(position) == 4;
        }

        @Override
        public void bindItemView(View view, int position) {
            // The cast holds because the decoration only binds header rows, and those are created
            // as ElidedTextView.
            ElidedTextView textView = (ElidedTextView) view;
            Attachment payment = getCallback(PendingPaymentsFragment.this)
                    .getPayments().get(position);
            textView.setText(payment.path);
        }

        /**
         * Returns a position, not a view type: with headers at 0 and 4, a call with 6 checks 6, 5
         * and 4 and returns 4; it returns -1 when no header lies at or above the position.
         */
        @Override
        public int getViewType(int position) {
            // Walks back to the nearest header position
            do {
                if (isValidPosition(position)) return position;
            } while(--position >= 0);
            return -1;
        }

        /**
         * Fixed 64dp row with an avatar, name above amount, date and checkbox at the end, and a
         * 22dp badge overlapping the avatar's lower right corner.
         */
        class PaymentItemView extends FrameLayout {
            private final CircleImageView avatar;
            private final TextView nameText;
            private final TextView detailText;
            private final TextView dateText;

            private final CircleImageView badge;
            private final CheckBox selectedBox;

            /**
             * Passed to formatGroupedNumber so amounts use the grouping style chosen for French.
             */
            private final boolean useFrench;

            public PaymentItemView(Context context, boolean french) {
                super(context);
                avatar = new CircleImageView(context);
                addView(avatar, LayoutParamsFactory.createFrameParamsWithMargins(
                        Utils.dpToPxRounded(40), Utils.dpToPxRounded(40), Gravity.CENTER_VERTICAL, Utils.dpToPxRounded(16),
                        0, 0, 0));
                avatar.setBorderWidth(0);

                nameText = new TextView(context);
                // The 10dp bottom margin here and the 10dp top margin on detailText stack the two
                // lines around the row's vertical center.
                addView(nameText, LayoutParamsFactory.createFrameParamsWithMargins(
                        -2, -2, Gravity.START | Gravity.CENTER_VERTICAL, Utils.dpToPxRounded(72), 0, 0,
                        Utils.dpToPxRounded(10)));
                nameText.setTypeface(Fonts.getMediumFont());
                nameText.setTextColor(ThemeColors.resolveColor(ThemeColors.TEXT_PRIMARY));
                nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                nameText.setMaxLines(1);

                detailText = new TextView(context);
                addView(detailText, LayoutParamsFactory.createFrameParamsWithMargins(
                        -2, -2, Gravity.START | Gravity.CENTER_VERTICAL, Utils.dpToPxRounded(72), Utils.dpToPxRounded(10), 0,
                        0));
                detailText.setTypeface(Fonts.getMediumFont());
                detailText.setTextColor(ThemeColors.resolveColor(ThemeColors.TEXT_SECONDARY));
                detailText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                detailText.setMaxLines(1);

                dateText = new TextView(context);
                addView(dateText, LayoutParamsFactory.createFrameParamsWithMargins(
                        -2, -2, Gravity.END | Gravity.CENTER_VERTICAL, 0, 0, Utils.dpToPxRounded(16),
                        Utils.dpToPxRounded(12)));
                dateText.setTypeface(Fonts.getRegularFont());
                dateText.setTextColor(ThemeColors.resolveColor(ThemeColors.TEXT_TERTIARY));
                dateText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                dateText.setMaxLines(1);

                // Shows whether the payment is selected.
                selectedBox = new CheckBox(context);
                addView(selectedBox, LayoutParamsFactory.createFrameParamsWithMargins(
                        -2, -2, Gravity.END | Gravity.CENTER_VERTICAL, 0, Utils.dpToPxRounded(8), Utils.dpToPxRounded(10),
                        0));
                // The checkbox only mirrors isSelected; taps fall through to the row, whose
                // listener reports onPaymentClick.
                selectedBox.setClickable(false);
                selectedBox.setFocusable(false);

                badge = new CircleImageView(context);
                addView(badge, LayoutParamsFactory.createFrameParamsWithMargins(
                        Utils.dpToPxRounded(22), Utils.dpToPxRounded(22), Gravity.START,
                        Utils.dpToPxRounded(36), Utils.dpToPxRounded(32), 0,
                        0));
                badge.setBorderWidth(Utils.dpToPxRounded(1.5f));
                badge.setBorderColor(ThemeColors.resolveColor(ThemeColors.STROKE));

                useFrench = french;
            }

            /**
             * Shows a generated name avatar at once, then, when a picture URL exists, lets Glide
             * load it with that bitmap as placeholder. Clearing first cancels any earlier request
             * on this reused view, so a late result for the previous user cannot replace the new
             * avatar.
             */
            private void loadImage(User user) {
                Bitmap byName = AvatarUtils.createAvatarBitmap(user.getDisplayName(),
                        user.color, Utils.dpToPxRounded(40));
                Glide.with(this).clear(avatar);
                avatar.setImageBitmap(byName);

                String avatarUrl = user.getPictureUrl();
                if (avatarUrl != null)
                    Glide.with(this).load(avatarUrl)
                            .centerCrop()
                            .placeholder(avatar.getDrawable())
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(avatar);
            }

            public void bind(Attachment payment) {
                // Reads several Attachment fields: sizeLimit picks the user, level is the amount,
                // order the timestamp in seconds, hash the selection key and url the badge image.
                User user = ChatManager.getInstance().getUser(payment.sizeLimit);
                nameText.setText(user.getDisplayName());
                detailText.setText(String.format("%s XAF",
                        Utils.formatGroupedNumber(payment.level, useFrench)));
                // Multiplying by 1000L converts seconds to milliseconds in long arithmetic; an int
                // product would overflow for any value above about 2,147,483.
                dateText.setText(RelativeTimeUtils.timeFormat.format(payment.order * 1000L));

                loadImage(user);

                // Selection is read again on every bind, so refresh(pos) after a selection change
                // updates the checkbox of that row.
                selectedBox.setChecked(getCallback(PendingPaymentsFragment.this).isSelected(payment.hash));
                detailText.setTextColor(ThemeColors.COLOR_HIGHLIGHT);
                Glide.with(this)
                        .load(payment.url)
                        .centerCrop()
                        .placeholder(R.color.grey_300)
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(badge);
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int widthSize = MeasureSpec.getSize(widthMeasureSpec);
                // Height is fixed at 64dp whatever the parent asks, and it is set first because
                // hSpec below reads getMeasuredHeight.
                setMeasuredDimension(widthSize, Utils.dpToPxRounded(64));
                avatar.measure(
                        MeasureSpec.makeMeasureSpec(Utils.dpToPxRounded(40), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(Utils.dpToPxRounded(40), MeasureSpec.EXACTLY));
                badge.measure(
                        MeasureSpec.makeMeasureSpec(Utils.dpToPxRounded(22), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(Utils.dpToPxRounded(22), MeasureSpec.EXACTLY));
                int padding = widthSize - getPaddingLeft() - getPaddingRight();
                int usedWidth = Utils.dpToPxRounded(72 + 32); //avatar + padding
                int v = 0, wSpec = MeasureSpec.makeMeasureSpec(padding - usedWidth, MeasureSpec.AT_MOST),
                    hSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST);
                // The date and checkbox share the end column, so the wider of the two sets the
                // reserved width v.
                for (int i = 0; i < 2; i++) {
                    View child = i == 0? dateText: selectedBox;
                    child.measure(wSpec, hSpec);
                    if (v < child.getMeasuredWidth())
                        v = child.getMeasuredWidth();
                }

                int textWidth = padding - usedWidth - v;
                for (int i = 0; i < 2; i++) {
                    // The detail text leaves room for the badge
                    int badgeSpace = i == 1 ? Utils.dpToPxRounded(22) : 0;
                    View child = i == 0? nameText: detailText;
                    // EXACTLY gives both text lines a fixed width, so single-line text is cut at
                    // that width instead of running under the end column.
                    child.measure(MeasureSpec.makeMeasureSpec(textWidth - badgeSpace, MeasureSpec.EXACTLY), hSpec);
                }
            }
        }
    }

    /**
     * A position of 0 or more redraws one row; a negative value redraws all rows and makes the
     * adapter recompute its positions. Nothing happens before setupList has attached the adapter.
     */
    public void refresh(int pos) {
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            if (pos >= 0)
                recyclerView.getAdapter().notifyItemChanged(pos);
            else recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    private void setupList() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // With no item animator, change notifications redraw rows in place without a crossfade.
        recyclerView.setItemAnimator(null);

        LinearLayoutManager linearLayout = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayout);
        PaymentsAdapter adapter = new PaymentsAdapter();
        recyclerView.setAdapter(adapter);
        // The decoration gets the adapter so it can ask which rows are headers and bind the sticky
        // copy.
        recyclerView.addItemDecoration(new StickyHeaderDecoration(recyclerView, adapter));

        continueButton.setOnClickListener(v -> onContinueClick(v));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super so the views built in populateLayout are already assigned.
        setupList();
    }
}
