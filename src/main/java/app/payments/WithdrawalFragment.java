/*
 * Builds a withdrawal confirmation screen entirely in code: a scrolling list with a recipient
 * header and card, a divider, a transactions header and one detail card per transaction, above a
 * fixed 68dp bottom bar that holds either a start button or a spinner with status text. All data
 * and actions come from the parent fragment through WithdrawalHost. The host supplies the
 * transaction list and recipient once at setup, and per-row fee and status on every bind. It
 * drives the bar by calling updateButtonState, refreshAdapter and showResult, and receives
 * startWithdrawal on click and onScreenHidden when the view is torn down.
 */
package app.payments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.settings.AppPreferences;
import app.base.BaseFragment2;
import app.chat.message.User;
import app.contacts.Contact;
import app.rpc.Attachment;
import app.rpc.PriceValue;
import app.rpc.Section;
import app.session.ChatManager;
import app.ui.DividerView;
import app.util.AvatarUtils;
import app.util.ColorUtils;
import app.util.Fonts;
import app.util.LayoutParamsFactory;
import app.util.RelativeTimeUtils;
import app.util.ThemeColors;
import app.util.Utils;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.ItemViewHolder;
import com.cyvevo.ondjoss.components.RecyclerAdapters;
import com.cyvevo.ondjoss.widget.CircleImageView;
import com.cyvevo.ondjoss.widget.MessageBar;

import java.util.List;
import java.util.Locale;

/**
 * Screen listing the recipient and the withdrawals to make, with a bottom button that starts them.
 */
public class WithdrawalFragment extends BaseFragment2 {

    /**
     * Parent fragment cast in onCreate; every data read and user action in this class goes through
     * it.
     */
    private WithdrawalHost host;
    private RecyclerView recyclerView;
    private MaterialButton startButton;
    private ProgressBar progressBar;
    private TextView statusText;
    /**
     * Horizontal spinner-plus-text group that replaces the start button while processing;
     * statusText inside it is reused by showResult for the final outcome.
     */
    private LinearLayout progressContainer;

    /**
     * Creates every view of the screen by hand; setupRecyclerView later wires the adapter and
     * click listener, so both recyclerView and startButton must already exist when onViewCreated
     * runs.
     */
    @Override
    protected void populateLayout(FrameLayout root, Bundle savedInstanceState, LayoutInflater inflater) {
        Context ctx = root.getContext();
        
        root.setClipToPadding(false);
        root.setClipChildren(false);

        // RecyclerView
        recyclerView = new RecyclerView(ctx);
        root.addView(recyclerView, LayoutParamsFactory.createFrameParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The 68dp bottom padding equals the bottom container's height, so the last transaction
        // card can scroll up clear of the button bar instead of ending underneath it.
        recyclerView.setPadding(0, 0, 0, Utils.dpToPxRounded(68)); // Space for bottom button

        // Bottom Button Container
        FrameLayout bottomContainer = new FrameLayout(ctx);
        // The container is pinned to the bottom of the root and overlays the list; with
        // clipChildren off on both it and the root, its divider can draw above its own top edge.
        root.addView(bottomContainer, LayoutParamsFactory.createFrameParamsWithGravity(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPxRounded(68), Gravity.BOTTOM));
        bottomContainer.setClipToPadding(false);
        bottomContainer.setClipChildren(false);

        // Reporting no overlapping rendering lets the 0.1 alpha below be applied directly rather
        // than through an offscreen layer.
        View divider = new View(ctx) {
            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }
        };
        // The -1dp top margin places the 1dp line just above the container's top edge, so it
        // separates the bar from the list without taking space inside the 68dp bar.
        FrameLayout.LayoutParams dividerParams = LayoutParamsFactory.createFrameParamsWithMargins(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPxRounded(1), 0, 0, -Utils.dpToPxRounded(1), 0, 0);
        bottomContainer.addView(divider, dividerParams);
        divider.setBackgroundColor(Color.BLACK);
        divider.setAlpha(0.1f);

        startButton = new MaterialButton(requireContext());
        FrameLayout.LayoutParams btnParams = LayoutParamsFactory.createFrameParamsWithMargins(
                ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPxRounded(60),
                Gravity.CENTER, Utils.dpToPxRounded(16), 0, Utils.dpToPxRounded(16), 0);
        bottomContainer.addView(startButton, btnParams);
        startButton.setMinHeight(Utils.dpToPxRounded(56));
        startButton.setTypeface(Fonts.button());
        startButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        startButton.setText(R.string.start_withdrawal);
        startButton.setCornerRadius(Utils.dpToPxRounded(12));
        startButton.setAllCaps(false);

        // Progress layout
        progressContainer = new LinearLayout(bottomContainer.getContext());
        // Centred in the same container as the button; only one of the two is visible at a time,
        // and updateButtonState picks which.
        FrameLayout.LayoutParams progLayoutParams = LayoutParamsFactory.createFrameParamsWithGravity(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        bottomContainer.addView(progressContainer, progLayoutParams);
        progressContainer.setOrientation(LinearLayout.HORIZONTAL);
        progressContainer.setGravity(Gravity.CENTER);
        // Hidden until the host reports processing.
        progressContainer.setVisibility(View.GONE);

        progressBar = new ProgressBar(progressContainer.getContext());
        LinearLayout.LayoutParams progressBarParams = LayoutParamsFactory.createLinearParamsFull(
                Utils.dpToPxRounded(24), Utils.dpToPxRounded(24), Gravity.CENTER, 0, 0, Utils.dpToPxRounded(8), 0);
        progressContainer.addView(progressBar, progressBarParams);

        statusText = new TextView(progressContainer.getContext());
        LinearLayout.LayoutParams statParams = LayoutParamsFactory.createLinearParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressContainer.addView(statusText, statParams);
        statusText.setTextColor(ThemeColors.getColor(ThemeColors.keySecondaryText));
        statusText.setTypeface(Fonts.value());
        statusText.setText(R.string.please_wait__);
    }

    /**
     * The fragment must be added as a child of a fragment that implements WithdrawalHost; any
     * other parent, including none, fails immediately with an AssertionError.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Fragment parent = getParentFragment();
        if (!(parent instanceof WithdrawalHost)) {
            throw new AssertionError();
        }
        this.host = (WithdrawalHost) parent;
        setTitle(R.string.verification);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupRecyclerView();
    }

    /**
     * Attaches the layout manager, the card spacing, the button listener and a hand-rolled adapter
     * whose row positions are derived from the host's transaction list.
     */
    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(null);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // Tapping only forwards to the host; the button's enabled and visible state is controlled
        // separately by updateButtonState.
        startButton.setOnClickListener(this::onStartClick);

        // Only transaction cards get spacing, 16dp on each side, 4dp above and 8dp below, so the
        // headers, recipient card and divider stay flush with the edges.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                if (view instanceof PaymentDetailsView) {
                    outRect.bottom = Utils.dpToPxRounded(8);
                    outRect.top = Utils.dpToPxRounded(4);
                    outRect.left = outRect.right = Utils.dpToPxRounded(16);
                }
            }
        });

        // The list is fetched once here; the adapter's count and binding read this reference, not
        // a fresh host call.
        List<Attachment> transactions = host.getTransactions();

        recyclerView.setAdapter(new RecyclerAdapters.AdapterDelegate() {
            // Row position fields are assigned only inside getItemCount, so getItemViewType and
            // onBindViewHolder depend on a count having been taken first.
            private int recipientHeaderPos;
            private int recipientCardPos;
            private int dividerPos;
            private int firstTransactionPos;
            private int transactionsHeaderPos;
            private int itemCount;

            @Override
            public boolean isEnabled(RecyclerView.ViewHolder holder) {
                return false;
            }

            @Override
            public int getItemCount() {
                // Four fixed rows, then one row per transaction
                int pos = 0;
                // Positions are assigned in display order. With 3 transactions: header 0,
                // recipient card 1, divider 2, transactions header 3, first transaction 4, and
                // itemCount 7, so transactions sit at positions 4 to 6.
                recipientHeaderPos = pos++;
                recipientCardPos = pos++;
                dividerPos = pos++;
                transactionsHeaderPos = pos++;
                firstTransactionPos = pos;
                itemCount = pos + transactions.size();
                return itemCount;
            }

            // Maps positions to four view types: 1 for both headers, 2 for the recipient card, 3
            // for transactions and 4 for the divider; any other position throws.
            @Override
            public int getItemViewType(int pos) {
                if (pos == recipientHeaderPos || pos == transactionsHeaderPos) {
                    return 1;
                }
                if (pos == recipientCardPos) {
                    return 2;
                }
                // With 3 transactions, position 5 passes this range check (4 ≤ 5 < 7) and becomes
                // type 3; position 7 fails it and, matching no other case, hits the
                // AssertionError.
                if (pos >= firstTransactionPos && pos < itemCount) {
                    return 3;
                }
                if (pos == dividerPos) {
                    return 4;
                }
                throw new AssertionError();
            }

            // Only headers and transaction cards are bound per position; the recipient card and
            // divider get their content when they are created.
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
                View v = holder.itemView;
                // Both headers are MessageBar rows, so the position decides the text: the
                // recipient header gets the recipient title and every other MessageBar gets the
                // transactions title.
                if (v instanceof MessageBar) {
                    ((MessageBar) v).setText(pos == recipientHeaderPos ?
                            R.string.beneficiary_recipient : R.string.transactions);
                } else if (v instanceof PaymentDetailsView) {
                    PaymentDetailsView detailsView = (PaymentDetailsView) v;
                    // Subtracting firstTransactionPos turns the adapter position into a list
                    // index, for example position 5 becomes transaction index 1.
                    Attachment att = transactions.get(pos - firstTransactionPos);
                    // The host's canWithdraw result is passed as the card's isLoading flag, so
                    // while it is true every card shows the fees loading text instead of fee
                    // figures.
                    detailsView.bind(
                            att,
                            host.canWithdraw(),
                            host.getFeeFor(att),
                            host.getStatusCode(att)
                    );
                }
            }

            // Creates a fresh view for each type; type 2 is also filled with host data here, so
            // later rebinds do not update the recipient card.
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View v;
                if (viewType == 1) {
                    v = new MessageBar(parent.getContext());
                } else if (viewType == 2) {
                    // Recipient card: a 40dp avatar 16dp from the start, then two single-line
                    // texts starting at 72dp (16 + 40 + 16), stacked by opposing margins.
                    Context context = parent.getContext();
                    FrameLayout itemLayout = new FrameLayout(context);
                    Contact ocContact = host.getUser();
                    Section recipient = host.getRecipient();
                    CircleImageView profileImage = new CircleImageView(context);
                    itemLayout.addView(profileImage, LayoutParamsFactory.createFrameParamsWithMargins(Utils.dpToPxRounded(40),
                            Utils.dpToPxRounded(40), Gravity.CENTER_VERTICAL, Utils.dpToPxRounded(16), 0, 0, 0));
                    profileImage.setBorderWidth(0);
                    
                    TextView displayNameText = new TextView(context);
                    // Both texts are vertically centred; the 10dp bottom margin here lifts the
                    // name line and the 10dp top margin on the next text lowers the message line,
                    // giving two rows without a vertical layout.
                    itemLayout.addView(displayNameText, LayoutParamsFactory.createFrameParamsWithMargins
                            (-2, -2, Gravity.START | Gravity.CENTER_VERTICAL, Utils.dpToPxRounded(72), 0, 0, Utils.dpToPxRounded(10)));
                    displayNameText.setTypeface(Fonts.title());
                    displayNameText.setTextColor(ThemeColors.getColor(ThemeColors.keyPrimaryText));
                    displayNameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                    displayNameText.setMaxLines(1);
                    displayNameText.setEllipsize(TextUtils.TruncateAt.END);
                    
                    TextView messageText = new TextView(context);
                    itemLayout.addView(messageText, LayoutParamsFactory.createFrameParamsWithMargins
                            (-2, -2, Gravity.START | Gravity.CENTER_VERTICAL, Utils.dpToPxRounded(72), Utils.dpToPxRounded(10), 0, 0));
                    messageText.setTypeface(Fonts.title());
                    messageText.setTextColor(ThemeColors.getColor(ThemeColors.keySecondaryText));
                    messageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    messageText.setMaxLines(1);
                    messageText.setEllipsize(TextUtils.TruncateAt.END);
                    
                    // The first phone number of the host's contact is the main line, so that
                    // contact must have at least one phone.
                    displayNameText.setText(ocContact.phones.get(0));
                    // A non-blank title is appended in parentheses, giving "<phone> (<title>)";
                    // otherwise only the phone is shown.
                    if (!Utils.isBlank(ocContact.buildTitle())) {
                        displayNameText.append(" (" + ocContact.buildTitle() + ")");
                    }
                    messageText.setText(recipient.footer);
                    
                    // The recipient's subtitle is loaded as the avatar image source,
                    // centre-cropped and circle-cropped, with all disk caching enabled.
                    Glide.with(profileImage).load(recipient.subtitle).diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().circleCrop().into(profileImage);
                    
                    // The card is 64dp tall, fills the width and keeps a 12dp right margin.
                    ViewGroup.MarginLayoutParams lp = new RecyclerView.LayoutParams(-1, Utils.dpToPxRounded(64));
                    lp.rightMargin = Utils.dpToPxRounded(12);
                    itemLayout.setLayoutParams(lp);
                    v = itemLayout;
                } else if (viewType == 3) {
                    // Full-width cards whose height follows their five fixed rows.
                    v = new PaymentDetailsView(parent.getContext());
                    v.setLayoutParams(new RecyclerView.LayoutParams
                            (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                } else if (viewType == 4) {
                    v = new DividerView(parent.getContext());
                } else {
                    throw new RuntimeException("Unknown viewType " + viewType);
                }
                return new ItemViewHolder(v);
            }
        });
    }

    private void onStartClick(View v) {
        host.startWithdrawal();
    }

    /**
     * Three states checked in priority order. While canWithdraw is true the button shows but is
     * disabled; otherwise, while processing, the button is removed and the spinner row shown;
     * otherwise the button shows and is enabled exactly when the host reports ready.
     */
    public void updateButtonState() {
        if (host.canWithdraw()) {
            this.startButton.setVisibility(View.VISIBLE);
            this.startButton.setEnabled(false);
            this.progressContainer.setVisibility(View.GONE);
        } else if (host.isProcessing()) {
            this.startButton.setVisibility(View.GONE);
            this.progressContainer.setVisibility(View.VISIBLE);
            this.startButton.setEnabled(false);
        } else {
            // Final state: button visible, its enabled flag following isReady, spinner hidden.
            this.startButton.setVisibility(View.VISIBLE);
            this.startButton.setEnabled(host.isReady());
            this.progressContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        // The host is told before the base class tears down the view.
        host.onScreenHidden();
        super.onDestroyView();
    }

    /**
     * Replaces the spinner with a final message inside progressContainer; the text is only visible
     * if that container is already shown, as after updateButtonState's processing branch.
     */
    public void showResult(int total, int success) {
        startButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        statusText.setTypeface(Fonts.value());
        
        // Zero successes is checked first, so total 0 with success 0 also reports failure in the
        // error colour.
        if (success == 0) {
            statusText.setText(R.string.no_successful_withdrawal);
            statusText.setTextColor(ThemeColors.errorColor);
        } else if (success == total) {
            statusText.setText(R.string.withdrawal_made_successfully);
            statusText.setTextColor(ThemeColors.successColor);
        } else {
            // Partial result, for example 2 of 5, is formatted with success then total; the text
            // colour is left as it was, the secondary text colour set in populateLayout.
            statusText.setText(getString(R.string._d_d_withdrawals_made, success, total));
        }
    }

    /**
     * Rebinds all rows; it does nothing if called before the list or its adapter exists, and it
     * does not rebuild the recipient card.
     */
    public void refreshAdapter() {
        if (this.recyclerView != null && this.recyclerView.getAdapter() != null) {
            this.recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * One transaction card: a bordered, rounded box with five 48dp rows (from, amount, fees, net,
     * status) separated by thin dividers; the rows are built once and only their texts, colours
     * and avatar change in bind.
     */
    private static class PaymentDetailsView extends LinearLayout {
        private final CircleImageView avatar;
        private final TextView nameText, dateText, amountText, feesText, netText, statusText, feesLabel;

        public PaymentDetailsView(Context context) {
            super(context);
            setOrientation(VERTICAL);
            setBackground(ThemeColors.createBorderDrawable(
                    Utils.dpToPxRounded(12),
                    ThemeColors.dividerPaint.getColor(),
                    Utils.dpToPxRounded(1)
            ));

            // Shared row height; it matches the 48dp minimum height of the label and value texts.
            int height = Utils.dpToPxRounded(48);

            // From section
            LinearLayout fromLayout = new LinearLayout(context);
            addView(fromLayout, LayoutParamsFactory.createLinearParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            fromLayout.setOrientation(LinearLayout.HORIZONTAL);

            TextView fromLabel = createLabelText(context);
            fromLayout.addView(fromLabel, LayoutParamsFactory.createLinearParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            fromLabel.setText(R.string.payment_detail_from);

            FrameLayout nameLayout = new FrameLayout(context);
            LinearLayout.LayoutParams nameLayoutParams = LayoutParamsFactory.createLinearParams(0, height);
            nameLayoutParams.weight = 1;
            fromLayout.addView(nameLayout, nameLayoutParams);

            avatar = new CircleImageView(context);
            // The 28dp avatar sits at the end of the name area with a 12dp end margin.
            nameLayout.addView(avatar, LayoutParamsFactory.createFrameParamsWithMargins(Utils.dpToPxRounded(28), Utils.dpToPxRounded(28),
                    Gravity.END | Gravity.CENTER_VERTICAL, 0, 0, Utils.dpToPxRounded(12), 0));

            nameText = new TextView(context);
            // Name and date are right-aligned and keep a 48dp end margin to clear the avatar (28 +
            // 12 leaves 8dp of gap); the 6dp bottom margin here and the 9dp top margin on the date
            // stack them as two lines.
            nameLayout.addView(nameText, LayoutParamsFactory.createFrameParamsWithMargins
                    (-1, -2, Gravity.START | Gravity.CENTER_VERTICAL, Utils.dpToPxRounded(16), 0, Utils.dpToPxRounded(48), Utils.dpToPxRounded(6)));
            nameText.setTextColor(ThemeColors.getColor(ThemeColors.keyPrimaryText));
            nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            nameText.setGravity(Gravity.END);
            nameText.setTypeface(Fonts.title());
            nameText.setMaxLines(1);
            nameText.setEllipsize(TextUtils.TruncateAt.END);
            nameText.setSingleLine();

            dateText = new TextView(context);
            nameLayout.addView(dateText, LayoutParamsFactory.createFrameParamsWithMargins
                    (-1, -2, Gravity.START | Gravity.CENTER_VERTICAL, 0, Utils.dpToPxRounded(9), Utils.dpToPxRounded(48), 0));
            dateText.setTextColor(ThemeColors.getColor(ThemeColors.keySecondaryText));
            dateText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            dateText.setGravity(Gravity.END);
            dateText.setTypeface(Fonts.label());
            dateText.setMaxLines(1);
            dateText.setEllipsize(TextUtils.TruncateAt.END);
            dateText.setSingleLine();

            // Divider
            addDivider(context);

            // Amount row
            LinearLayout amountLayout = new LinearLayout(context);
            addView(amountLayout, LayoutParamsFactory.createLinearParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            amountLayout.setOrientation(LinearLayout.HORIZONTAL);

            TextView amountLabel = createLabelText(context);
            amountLayout.addView(amountLabel, LayoutParamsFactory.createLinearParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            amountLabel.setText(R.string.amount);

            amountText = createValueText(context);
            LinearLayout.LayoutParams amountTextParams = LayoutParamsFactory.createLinearParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            amountTextParams.weight = 1;
            amountLayout.addView(amountText, amountTextParams);

            addDivider(context);

            // Fees row
            LinearLayout feesLayout = new LinearLayout(context);
            addView(feesLayout, LayoutParamsFactory.createLinearParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            feesLayout.setOrientation(LinearLayout.HORIZONTAL);

            feesLabel = createLabelText(context);
            feesLayout.addView(feesLabel, LayoutParamsFactory.createLinearParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            feesLabel.setText(R.string.fees);

            feesText = createValueText(context);
            // Fees are always shown in the error colour, whatever bind puts in them.
            feesText.setTextColor(ThemeColors.errorColor);
            LinearLayout.LayoutParams feesTextParams = LayoutParamsFactory.createLinearParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            feesTextParams.weight = 1;
            feesLayout.addView(feesText, feesTextParams);

            addDivider(context);

            // Net row
            LinearLayout netLayout = new LinearLayout(context);
            addView(netLayout, LayoutParamsFactory.createLinearParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            netLayout.setOrientation(LinearLayout.HORIZONTAL);

            TextView netLabel = createLabelText(context);
            netLayout.addView(netLabel, LayoutParamsFactory.createLinearParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            netLabel.setText(R.string.net_to_pay);

            netText = createValueText(context);
            // The net amount uses the highlight colour so it stands apart from the other values.
            netText.setTextColor(ThemeColors.getColor(ThemeColors.keyHighlightText));
            LinearLayout.LayoutParams netTextParams = LayoutParamsFactory.createLinearParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            netTextParams.weight = 1;
            netLayout.addView(netText, netTextParams);

            addDivider(context);

            // Status row
            LinearLayout statusLayout = new LinearLayout(context);
            addView(statusLayout, LayoutParamsFactory.createLinearParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            statusLayout.setOrientation(LinearLayout.HORIZONTAL);

            TextView statusLabel = createLabelText(context);
            statusLayout.addView(statusLabel, LayoutParamsFactory.createLinearParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            statusLabel.setText(R.string.status);

            statusText = createValueText(context);
            LinearLayout.LayoutParams statusTextParams = LayoutParamsFactory.createLinearParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            statusTextParams.weight = 1;
            statusLayout.addView(statusText, statusTextParams);
            // Default shown until bind sets the real status.
            statusText.setText(R.string.payment_status_pending);
        }

        private void addDivider(Context context) {
            View divider = new View(context);
            addView(divider, LayoutParamsFactory.createLinearParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            divider.setBackgroundColor(ThemeColors.dividerPaint.getColor());
        }

        /**
         * Value side of a row: right-aligned with 12dp end padding, so values line up against the
         * card border.
         */
        private TextView createValueText(Context context) {
            TextView tv = new TextView(context);
            tv.setPadding(0, 0, Utils.dpToPxRounded(12), 0);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            tv.setMinHeight(Utils.dpToPxRounded(48));
            tv.setTextColor(ThemeColors.getColor(ThemeColors.keyPrimaryText));
            tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
            tv.setTypeface(Fonts.value());
            return tv;
        }

        /**
         * Label side of a row: left-aligned with 12dp start padding, in the secondary text colour.
         */
        private TextView createLabelText(Context context) {
            TextView tv = new TextView(context);
            tv.setPadding(Utils.dpToPxRounded(12), 0, 0, 0);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            tv.setMinHeight(Utils.dpToPxRounded(48));
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setTextColor(ThemeColors.getColor(ThemeColors.keySecondaryText));
            tv.setTypeface(Fonts.label());
            return tv;
        }

        /**
         * Refills a recycled card, so every text that can vary is set or cleared on each call.
         */
        public void bind(Attachment attachment, boolean isLoading, PriceValue feeInfo, int statusCode) {
            // The user is looked up by the attachment's sizeLimit value, and a non-null User is
            // required for the next lines.
            User user = ChatManager.getInstance().getUser(attachment.sizeLimit);
            this.nameText.setText(user.getDisplayName());
            // The attachment's order field is treated as seconds and scaled to milliseconds; the
            // long literal keeps a value such as 2,000,000,000 × 1000 from overflowing int.
            this.dateText.setText(RelativeTimeUtils.formatDateWithTime(attachment.order * 1000L));
            
            // A generated 40dp initials bitmap shows at once; the real picture, if any, is
            // requested at the end of bind.
            Bitmap placeholder = AvatarUtils.createAvatarBitmap(user.getDisplayName(), user.color, Utils.dpToPxRounded(40));
            // Clearing first cancels any Glide request still pending for a previous binding of
            // this recycled view, so an old picture cannot land on the new row.
            Glide.with(this).clear(this.avatar);
            this.avatar.setImageBitmap(placeholder);
            String avaurl = user.getPictureUrl();
            
            // The attachment's level field is the amount shown, formatted and followed by " XAF".
            this.amountText.setText(Utils.formatNumber(attachment.level) + " XAF");

            // isLoading takes priority over feeInfo. A null feeInfo shows the load-failure text,
            // and in both of these branches netText stays empty.
            this.netText.setText(null);
            // Loading and failure keep the plain "fees" label; only the success branch adds the
            // rate.
            if (isLoading) {
                this.feesLabel.setText(R.string.fees);
                this.feesText.setText(R.string.loading);
            } else if (feeInfo != null) {
                // Choosing the French locale when the app language is "fr" makes the rate use a
                // decimal comma, for example 1.5 shows as "1,50%" instead of "1.50%"; "%%" prints
                // a literal percent sign.
                boolean isFrench = AppPreferences.getInstance().getLang().equalsIgnoreCase("fr");
                Locale locale = isFrench ? Locale.FRANCE : Locale.US;
                this.feesLabel.setText(String.format(locale, "%s • %.2f%%",
                        getResources().getString(R.string.fees), feeInfo.rate));
                this.feesText.setText(feeInfo.currency + " XAF");
                // The fee is feeInfo.currency parsed as an integer, so level 10000 with currency
                // "250" shows 9750; a value that fails to parse subtracts 0.
                this.netText.setText(Utils.formatNumber(attachment.level
                        - Utils.parseIntOrZero(feeInfo.currency)) + " XAF");
            } else {
                this.feesLabel.setText(R.string.fees);
                this.feesText.setText(R.string.failed_to_load);
            }

            int statusTextRes, statusColor;
            // Status codes 1, 2 and 3 map to processing, failed and success; every other value, 0
            // included, shows pending in the primary text colour.
            switch (statusCode) {
                case 1:
                    statusTextRes = R.string.processing;
                    statusColor = ColorUtils.getResolvedColor(R.color.purple_400);
                    break;
                case 2:
                    statusTextRes = R.string.payment_status_failed;
                    statusColor = ThemeColors.errorColor;
                    break;
                case 3:
                    statusTextRes = R.string.payment_status_success;
                    statusColor = ThemeColors.successColor;
                    break;
                default:
                    statusTextRes = R.string.payment_status_pending;
                    statusColor = ThemeColors.getColor(ThemeColors.keyPrimaryText);
                    break;
            }
            this.statusText.setText(statusTextRes);
            this.statusText.setTextColor(statusColor);

            // Without a picture URL the initials bitmap stays; otherwise it is used as Glide's
            // placeholder while the picture loads.
            if (avaurl != null) {
                Glide.with(this).load(avaurl).centerCrop()
                        .placeholder(this.avatar.getDrawable()).diskCacheStrategy(DiskCacheStrategy.ALL).into(this.avatar);
            }
        }
    }

    /**
     * Everything the fragment needs from its parent. getTransactions is read once at setup,
     * getFeeFor and getStatusCode on each card bind, getUser and getRecipient when the recipient
     * card is created, and canWithdraw, isProcessing and isReady when choosing the button state.
     */
    public interface WithdrawalHost {
        List<Attachment> getTransactions();
        PriceValue getFeeFor(Attachment attachment);
        boolean canWithdraw();
        boolean isProcessing();
        boolean isReady();
        int getStatusCode(Attachment attachment);
        Contact getUser();
        Section getRecipient();
        void startWithdrawal();
        void onScreenHidden();
    }
}
