/*
 * Renders one payment as a bottom sheet list whose rows follow the presenter's state: one loading
 * row while the request runs, one error row when no transaction is held, or the detail rows
 * otherwise. The sheet builds its presenter in onCreate from the fragment arguments, builds the
 * RecyclerView and its inline adapter in onCreateView, and calls presenter.load in onViewCreated;
 * the presenter answers through refresh, close or openWithdrawal. getItemCount recomputes the
 * row-position fields that getItemViewType, onBindViewHolder, isEnabled and onRowClicked read. A
 * delayed task rebinds the countdown row while the sheet is resumed, and onPause cancels it.
 */
package paymentdetail;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.ItemViewHolder;
import com.cyvevo.ondjoss.components.ODRecyclerView;
import com.cyvevo.ondjoss.components.RecyclerAdapters;
import com.cyvevo.ondjoss.data.DataManager;
import com.cyvevo.ondjoss.widget.DualTextRow;

import app.base.BaseBottomSheet;
import app.base.Navigator;
import app.payments.TransferHostFragment;
import app.rpc.Transaction;
import app.session.ChatManager;
import app.util.Fonts;
import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.RelativeTimeUtils;
import app.util.ThemeColors;
import app.util.Utils;
import app.widget.InviteView;
import app.widget.LoadingView;
import futures.Optional2;
import sessionmanager.NetworkManager;

/** Bottom sheet showing the details of a single payment. */
public class PaymentDetailSheet extends BaseBottomSheet implements PaymentDetailView {
    /**
     * Used as the fragment tag when the sheet is shown through show.
     */
    private static final String TAG = PaymentDetailSheet.class.getName();

    /**
     * Created in onCreate and read by the adapter and click handling, so it must exist before
     * onCreateView runs.
     */
    private PaymentDetailPresenter presenter;
    /**
     * Kept so refresh can notify it; null until onCreateView has run, which refresh checks for.
     */
    private RecyclerAdapters.AdapterDelegate adapter;

    /**
     * Adapter positions of each row kind, or -1 when that row is absent in the current state;
     * rowCount is the total from the last getItemCount call.
     */
    private int loadingRow, errorRow, handleRow, statusRow, amountRow,
            fromRow, toRow, methodRow, sendDateRow, expiresRow, withdrawalDateRow, withdrawRow, rowCount;
    /** Pending rebind of the countdown row; at most one is scheduled at a time. */
    private Runnable refreshTask;

    /**
     * Tints the sheet with the dialog background color and styles the system bars only when the
     * light theme is off and a DialogInterface was passed, then expands the sheet; if the Material
     * sheet container is not found it returns without expanding.
     */
    private static void styleBottomSheet(Dialog dialog, DialogInterface di) {
        FrameLayout sheet = (FrameLayout) dialog.findViewById(R.id.design_bottom_sheet);
        if (sheet == null) {
            return;
        }
        if (!DataManager.getInstance().isLightThemeEnabled() && di != null) {
            int color = ThemeColors.getColor(ThemeColors.KEY_DIALOG_BACKGROUND);
            // SRC_IN keeps the background drawable's shape and alpha but replaces its colors with
            // the theme color.
            sheet.getBackground().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            // Window.setNavigationBarColor only exists from API 21, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && dialog.getWindow() != null) {
                dialog.getWindow().setNavigationBarColor(color);
                KeyboardUtils.applyNavigationBarStyle(dialog.getWindow());
                KeyboardUtils.applyStatusBarStyle(dialog.getWindow());
            }
        }
        // Opens fully expanded so the whole list shows without the user dragging the sheet up.
        BottomSheetBehavior.from(sheet).setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /** Builds a sheet for a specific payment tx. */
    public static PaymentDetailSheet newInstance(long paymentId) {
        // The key must match the one the presenter reads; a missing key makes getLong return 0 and
        // load then closes the sheet.
        Bundle args = new Bundle();
        args.putLong("payment_id", paymentId);

        PaymentDetailSheet sheet = new PaymentDetailSheet();
        sheet.setArguments(args);
        return sheet;
    }

    /** Shows the payment details sheet, unless no payment id is given. */
    public static void show(long paymentId, androidx.fragment.app.FragmentManager manager) {
        // 0 is also the presenter's "no id" value, for which load would dismiss the sheet right
        // away, so nothing is shown.
        if (paymentId == 0) {
            return;
        }
        newInstance(paymentId).show(manager, TAG);
    }

    @Override
    public void onCreate(Bundle arguments) {
        super.onCreate(arguments);
        // getArguments is passed rather than the saved-state bundle received here, because the
        // payment id lives in the fragment arguments.
        presenter = new PaymentDetailPresenter(this, getArguments());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Falls back to requireActivity() when getContext() returns null.
        Context context = (Context) Optional2.fromNullable(getContext()).or2(requireActivity());
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        ODRecyclerView list = new ODRecyclerView(context);
        // With no item animator the frequent countdown rebinds and full data-set changes show
        // without change animations.
        list.setItemAnimator(null);
        list.setLayoutManager(layoutManager);
        list.setAdapter(adapter = new RecyclerAdapters.AdapterDelegate() {
            @Override
            public int getItemCount() {
                // Resetting every position to -1 first keeps rows of an earlier state from
                // matching; -1 is never a valid adapter position.
                loadingRow = errorRow = handleRow = statusRow = amountRow = fromRow = toRow = methodRow = sendDateRow = expiresRow = withdrawalDateRow = withdrawRow = -1;
                int count = 0;
                // Positions are handed out in order. Example: while loading, count is 1 and
                // loadingRow is 0. A loaded transaction gets rows 0 to 6; a hidden one then adds
                // withdrawalDateRow 7 (count 8), while a non-hidden one may add expiresRow 7 and
                // withdrawRow 8 (count up to 9). Expires and withdrawal-date never coexist, since
                // one needs isHidden false and the other true.
                if (presenter.isRequestInFlight()) {
                    loadingRow = count++;
                } else {
                    Transaction tx = presenter.getTransaction();
                    if (tx == null) {
                        errorRow = count++;
                    } else {
                        handleRow = count++;
                        statusRow = count++;
                        amountRow = count++;
                        fromRow = count++;
                        toRow = count++;
                        methodRow = count++;
                        sendDateRow = count++;

                        // The expiry test compares sentDate + status with server time. Example:
                        // sentDate 1000, status 600, server time 1300 gives 300 > 0 and the row is
                        // shown; at server time 1600 the result is 0 and it is not.
                        if (tx.isMuted && !tx.isOnline && !tx.isVerified && !tx.isArchived && tx.isBot && !tx.isHidden && (tx.sentDate + tx.status - NetworkManager.getInstance().getServerTime()) > 0) {
                            expiresRow = count++;
                        }
                        if (tx.isHidden) {
                            withdrawalDateRow = count++;
                        }
                        if (!tx.isOutgoing && !tx.isArchived && tx.isBot && !tx.isHidden && !tx.isOnline) {
                            withdrawRow = count++;
                        }
                    }
                }
                rowCount = count;
                return count;
            }

            @Override
            public int getItemViewType(int pos) {
                // The six view types match the branches in onCreateViewHolder; all key/value rows
                // share type 5 so their DualTextRow holders can be reused for any of them.
                if (pos == loadingRow) {
                    return 1;
                } else if (pos == handleRow) {
                    return 2;
                } else if (pos == withdrawRow) {
                    return 3;
                } else if (pos == statusRow) {
                    return 4;
                } else if (pos == fromRow || pos == toRow || pos == amountRow || pos == methodRow || pos == sendDateRow || pos == expiresRow || pos == withdrawalDateRow) {
                    return 5;
                } else if (pos == errorRow) {
                    return 6;
                } else {
                    // Reached only for a position that matches none of the current row fields, for
                    // example one at or beyond rowCount.
                    throw new IllegalArgumentException();
                }
            }

            @Override
            public boolean isEnabled(RecyclerView.ViewHolder holder) {
                // Only the withdraw button row reports itself enabled; onRowClicked also acts on
                // that position alone.
                return holder.getAdapterPosition() == withdrawRow;
            }

            // Keeps at most one pending rebind; a call while one is pending does nothing. The task
            // clears the field before notifying, so the rebind it triggers can schedule the next
            // one, giving a loop of roughly 100 ms ticks while the countdown row keeps being
            // bound. expiresRow is read when the task runs, not when it is scheduled.
            private void scheduleRefresh() {
                if (refreshTask != null) {
                    return;
                }
                refreshTask = () -> {
                    refreshTask = null;
                    notifyItemChanged(expiresRow);
                };
                Utils.postWithDelay(refreshTask, 100);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
                // Only type 5 rows are DualTextRow; the loading, handle, withdraw and status rows
                // get all their content when created.
                if (holder.itemView instanceof DualTextRow) {
                    DualTextRow row = (DualTextRow) holder.itemView;

                    // Non-null here, because detail positions are only assigned in getItemCount
                    // when a transaction is held.
                    Transaction tx = presenter.getTransaction();
                    String key;
                    String value;
                    if (pos == fromRow) {
                        key = getString(R.string.payment_detail_from);
                        // Incoming payments show the chat user's display name as sender; outgoing
                        // ones show the "you" string.
                        value = !tx.isOutgoing ? ChatManager.getInstance().getUser(tx.chatId).getDisplayName() : getString(R.string.you);
                    } else if (pos == toRow) {
                        key = getString(R.string.payment_detail_to);
                        if (tx.isOutgoing) {
                            // For outgoing payments the recipient is tx.username when isVerified
                            // is true or isMuted is false, otherwise the chat user's display name.
                            value = tx.isVerified || !tx.isMuted ? tx.username : ChatManager.getInstance().getUser(tx.chatId).getDisplayName();
                        } else {
                            value = getString(R.string.you);
                        }
                    } else if (pos == amountRow) {
                        key = getString(R.string.amount);
                        value = Utils.formatNumber(tx.amount) + " XAF";
                    } else if (pos == methodRow) {
                        key = getString(R.string.payment_method);
                        value = tx.contact.name;
                    } else if (pos == sendDateRow) {
                        key = getString(R.string.send_date);
                        // The formatter takes milliseconds; the long literal makes the
                        // multiplication use long arithmetic.
                        value = RelativeTimeUtils.formatDateWithTime(tx.sentDate * 1000L);
                    } else if (pos == expiresRow) {
                        key = getString(R.string.expires_in);
                        // Once the deadline is reached the sheet is dismissed instead of showing
                        // zero; returning also skips scheduleRefresh, which ends the refresh loop.
                        if ((tx.sentDate + tx.status) <= NetworkManager.getInstance().getServerTime()) {
                            close();
                            return;
                        }
                        // formatElapsedTime takes seconds, so 125 remaining is shown as "02:05".
                        value = DateUtils.formatElapsedTime((tx.sentDate + tx.status) - NetworkManager.getInstance().getServerTime());
                        // Re-arms the delayed rebind so the countdown keeps ticking.
                        scheduleRefresh();
                    } else if (pos == withdrawalDateRow) {
                        // The label depends on isOnline, while the value is always settledDate.
                        key = getString(tx.isOnline ? R.string.receipt_date : R.string.withdrawal_date);
                        value = RelativeTimeUtils.formatDateWithTime(tx.settledDate * 1000L);
                    } else {
                        throw new IllegalArgumentException();
                    }
                    // The color is set on every bind because holders are reused between rows;
                    // without resetting it, the amount's color would carry over to other rows.
                    row.getValueView().setTextColor(pos == amountRow ? (tx.isOutgoing ? ThemeColors.COLOR_NEGATIVE : ThemeColors.COLOR_POSITIVE) : ThemeColors.getColor(ThemeColors.KEY_TEXT));

                    // The last argument is false only for the final row: with rowCount 8, the row
                    // at position 7 gets false.
                    row.bind(key, value, pos + 1 != rowCount);
                } else if (holder.getItemViewType() == 6) {
                    // The InviteView is child 0 because onCreateViewHolder wraps it in a
                    // FrameLayout; a 404 status code gets the not-found texts, any other code the
                    // generic load error.
                    InviteView view = (InviteView) ((ViewGroup) holder.itemView).getChildAt(0);
                    if (presenter.getStatusCode() == 404) {
                        view.getTitle().setText(R.string.tx_not_found);
                        view.getSubtitle().setText(R.string.tx_not_found_desc);
                    } else {
                        view.getTitle().setText(R.string.error_while_loading);
                        view.getSubtitle().setText(R.string.tx_not_load_err);
                    }
                }
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the loading view sits centered with
                // 32 dp above and below in a full-width row.
                if (type == 1) {
                    LoadingView view = new LoadingView(parent.getContext());
                    view.setText(getString(R.string.loading_transaction_details));

                    FrameLayout container = new FrameLayout(parent.getContext());
                    container.addView(view, LayoutParamsFactory.createFrameWithMargins(-2, -2, Gravity.CENTER, 0, Utils.dp(32), 0, Utils.dp(32)));
                    container.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
                    return new RecyclerAdapters.SectionViewHolder(container);
                } else if (type == 2) {
                    View handle = new View(parent.getContext());
                    // The mask keeps the RGB of the text color and ANDs its alpha with 0x30, so an
                    // opaque color (alpha 0xFF) becomes alpha 0x30, a faint handle.
                    handle.setBackground(ThemeColors.createRoundRect(Utils.dp(6), ThemeColors.getColor(ThemeColors.KEY_TEXT) & 0x30FFFFFF));

                    FrameLayout container = new FrameLayout(parent.getContext());
                    container.addView(handle, LayoutParamsFactory.createFrame(Utils.dp(36), Utils.dp(5), Gravity.CENTER));
                    // A 36 by 5 dp bar centered in a full-width row 17 dp tall.
                    container.setLayoutParams(new RecyclerView.LayoutParams(-1, Utils.dp(17)));
                    return new RecyclerAdapters.SectionViewHolder(container);
                } else if (type == 3) {
                    TextView view = new TextView(parent.getContext());
                    view.setText(R.string.make_a_withdrawal);
                    view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                    view.setGravity(Gravity.CENTER);
                    view.setAllCaps(true);
                    view.setTypeface(Fonts.getMedium());
                    view.setTextColor(ThemeColors.getColor(ThemeColors.KEY_ACCENT));
                    view.setBackground(ThemeColors.createStrokeRoundRect(Utils.dp(16), ThemeColors.getColor(ThemeColors.KEY_ACCENT), Utils.dp(2)));

                    FrameLayout container = new FrameLayout(parent.getContext());
                    container.addView(view, LayoutParamsFactory.createFrame(-1, Utils.dp(40), Gravity.CENTER));
                    ViewGroup.MarginLayoutParams params = new RecyclerView.LayoutParams(-1, Utils.dp(40));
                    // The 16 dp margins go on the container's RecyclerView.LayoutParams, so they
                    // space the button from the list edges.
                    params.bottomMargin = params.leftMargin = params.rightMargin = params.topMargin = Utils.dp(16);
                    container.setLayoutParams(params);
                    return new RecyclerAdapters.SectionViewHolder(container);
                } else if (type == 4) {
                    // The header's content is decided here from the transaction held at creation,
                    // since onBindViewHolder has no branch for this type.
                    Transaction tx = presenter.getTransaction();

                    LinearLayout container = new LinearLayout(parent.getContext());
                    container.setPadding(Utils.dp(16), Utils.dp(10), Utils.dp(16), 0);
                    container.setOrientation(LinearLayout.VERTICAL);

                    TextView title = new TextView(container.getContext());
                    container.addView(title, LayoutParamsFactory.createLinear(-2, -2, Gravity.CENTER_HORIZONTAL, 0, 0, 0, Utils.dp(12)));
                    title.setText(R.string.transaction_details);
                    title.setTextColor(ThemeColors.getColor(ThemeColors.KEY_TEXT_SECONDARY));
                    title.setAllCaps(true);
                    title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    title.setTypeface(Fonts.getBold());

                    int bgColor;
                    int res;
                    int status;
                    // Status is chosen in order: isBot gives success (refined below); otherwise
                    // hasPhoto gives failed, then isArchived gives cancelled, then isDeleted gives
                    // pending, else unknown. Example: isBot false, hasPhoto false, isArchived true
                    // gives the cancelled label with the reply icon.
                    if (tx.isBot) {
                        bgColor = ThemeColors.COLOR_POSITIVE;
                        res = R.drawable.ic_done_white_24dp;
                        status = R.string.payment_status_success;
                        if (tx.isOnline) {
                            if (tx.isDeleted) {
                                status = R.string.credit_in_progress;
                            }
                        } else {
                            // Uses the same remaining-time test as the expires row, so this
                            // pending label appears only while time remains.
                            if (tx.isMuted && !tx.isVerified && !tx.isHidden && (tx.sentDate + tx.status - NetworkManager.getInstance().getServerTime()) > 0) {
                                status = R.string.payment_status_pending_withdrawal;
                            }
                        }
                    } else {
                        if (tx.hasPhoto) {
                            bgColor = ThemeColors.ERROR_PAINT.getColor();
                            res = R.drawable.ic_close_white_24dp;
                            status = R.string.payment_status_failed;
                        } else {
                            if (tx.isArchived) {
                                bgColor = ThemeColors.getColor(ThemeColors.KEY_TEXT_SECONDARY);
                                res = R.drawable.ic_reply_black_24dp;
                                status = R.string.payment_status_cancelled;
                            } else {
                                if (tx.isDeleted) {
                                    bgColor = ThemeColors.getColor(ThemeColors.KEY_TEXT_SECONDARY);
                                    res = R.drawable.ic_access_time_grey_700_24dp;
                                    status = R.string.payment_status_pending;
                                } else {
                                    bgColor = ThemeColors.getColor(ThemeColors.KEY_TEXT_SECONDARY);
                                    res = R.drawable.outline_help_outline_black_24;
                                    status = R.string.payment_status_unknown;
                                }
                            }
                        }
                    }

                    ImageView icon = new ImageView(container.getContext());
                    container.addView(icon, LayoutParamsFactory.createLinear(Utils.dp(48), Utils.dp(48), Gravity.CENTER_HORIZONTAL, 0, 0, 0, Utils.dp(4)));
                    icon.setImageResource(res);
                    icon.setScaleType(ImageView.ScaleType.CENTER);
                    // The icon is tinted white on a circle of the status color, and the status
                    // text below reuses that color.
                    icon.setColorFilter(Color.WHITE);
                    icon.setBackground(ThemeColors.createCircle(Utils.dp(48), bgColor));

                    TextView statusView = new TextView(container.getContext());
                    container.addView(statusView, LayoutParamsFactory.createLinear(-2, -2, Gravity.CENTER_HORIZONTAL, 0, 0, 0, Utils.dp(4)));
                    statusView.setTypeface(Fonts.getMedium());
                    statusView.setTextColor(bgColor);
                    statusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                    statusView.setText(status);

                    container.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
                    return new ItemViewHolder(container);
                } else if (type == 5) {
                    // Built with the outer context captured in onCreateView rather than the
                    // parent's.
                    DualTextRow row = new DualTextRow(context);
                    row.setForeground(null);
                    row.setAlwaysOpaque(true);
                    return new ItemViewHolder(row);
                } else if (type == 6) {
                    InviteView view = new InviteView(parent.getContext());
                    view.getImage().setImageResource(R.drawable.baseline_block_black_48);
                    view.getButton().setVisibility(View.GONE);

                    // While the error row is touched it asks the RecyclerView and its ancestors
                    // not to intercept the gesture.
                    FrameLayout container = new FrameLayout(parent.getContext()) {
                        @Override
                        @SuppressLint("ClickableViewAccessibility")
                        public boolean onTouchEvent(MotionEvent event) {
                            parent.requestDisallowInterceptTouchEvent(true);
                            return super.onTouchEvent(event);
                        }
                    };
                    container.addView(view, LayoutParamsFactory.createFrameWithMargins(-2, -2, Gravity.CENTER, 0, Utils.dp(24), 0, Utils.dp(24)));
                    container.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
                    return new RecyclerAdapters.SectionViewHolder(container);
                } else {
                    throw new IllegalArgumentException();
                }
            }
        });
        // Clicks go to onRowClicked, which checks the position against the current withdrawRow.
        list.setOnItemClickListener((v, pos) -> onRowClicked(v, pos));
        return list;
    }

    @Override
    public void onPause() {
        // Cancelling on pause stops countdown rebinds while the sheet is not in front; the refresh
        // in onResume rebinds the row, which schedules the next tick again.
        if (refreshTask != null) {
            Utils.cancelPosted(refreshTask);
            refreshTask = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputes the rows against the current server time, which also restarts the countdown.
        refresh();
    }

    /** Reloads the adapter row counts and contents after presenter state changes. */
    @Override
    public void refresh() {
        // Guarded because the adapter only exists after onCreateView.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /** Styles the bottom sheet once available and loads the payment. */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Dialog dialog = getDialog();
        // Styling waits for the show callback so the dialog window and sheet container exist when
        // it runs.
        dialog.setOnShowListener((di) -> styleBottomSheet(dialog, di));

        // Loading starts after the view is built, so the presenter's refresh or close calls find
        // the adapter and the dialog in place.
        presenter.load();
    }

    /** Starts a withdrawal when the withdraw button row is tapped. */
    private void onRowClicked(View v, int pos) {
        // Compared with the withdrawRow from the last getItemCount, so other rows do nothing.
        if (pos == withdrawRow) {
            presenter.withdraw();
        }
    }

    /** Closes the bottom sheet. */
    @Override
    public void close() {
        dismiss();
    }

    /** Opens the withdrawal screen for this payment and closes the sheet. */
    @Override
    public void openWithdrawal(long paymentId) {
        Bundle args = new Bundle();
        args.putLong("payment_id", paymentId);
        // Passes the id under the same "payment_id" key, then dismisses the sheet so it does not
        // stay open over the withdrawal screen.
        Navigator.open(requireActivity(), new TransferHostFragment(), args);
        dismiss();
    }
}
