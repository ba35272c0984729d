/*
 * Shows a payment's progress as a vertical list: an info banner, a divider, a stepper of
 * initialization, account debit and finalization rows, and a closing banner with the outcome
 * message. The debit and finalization steps and the closing banner appear only when the provider's
 * state calls for them. All content comes from the parent fragment, which must implement
 * StatusProvider; onCreate binds it and onViewCreated attaches the adapter. The adapter's
 * getItemCount recomputes the row-position fields from the provider's current state, and
 * getItemViewType and onBindViewHolder then match positions against those fields. Calling refresh
 * after that state changes rebuilds the list.
 */
package app.payment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.ItemViewHolder;

import app.base.BaseFragment3;

import app.ui.DividerView;
import app.util.ColorUtils;
import app.util.Fonts;
import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;

public class TransactionStatusFragment extends BaseFragment3 {

    /**
     * Set once in onCreate from the parent fragment and queried on every item count, bind and row
     * creation.
     */
    private StatusProvider host;
    /**
     * Written only by getItemCount and read by the decoration, getItemViewType and
     * onBindViewHolder, so they reflect the provider state of the most recent count. The info,
     * divider and status rows always sit at 0, 1 and 2.
     */
    private int infoRowPos;
    private int helpRowPos;
    private int statusRowPos;
    private int debitRowPos;
    private int finalizeRowPos;
    private int closeRowPos;

    private void setUpRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // With no animator, rows redrawn through notifyDataSetChanged change in place instead of
        // fading.
        recyclerView.setItemAnimator(null);

        // Step rows get 12dp on each side, and only the status row, the first step, gets a 12dp
        // gap above it. The two banners set their own margins when they are created.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                if (view instanceof StepRowView) {
                    outRect.left = outRect.right = Utils.dpToPxRounded(12);
                    int pos = parent.getChildAdapterPosition(view);
                    if (pos == statusRowPos) {
                        outRect.top = Utils.dpToPxRounded(12);
                    }
                }
            }
        });

        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {

            @Override
            public int getItemCount() {

                // Recompute the row positions; -1 marks a row that is not shown
                debitRowPos = finalizeRowPos = closeRowPos = -1;

                infoRowPos = 0;
                helpRowPos = 1;
                statusRowPos = 2;
                int sc = host.getStatusCode();
                // Example: status code 0, debit phase OK and finalized gives six rows: 0 info, 1
                // divider, 2 status, 3 debit, 4 finalize, 5 close.
                int count = 3;
                // Only status code 0 leads on to the debit step. Any other code leaves the stepper
                // at the status row alone. Example: code 5, not finalized gives three rows.
                if (sc == 0) {
                    debitRowPos = count;
                    if (host.isDebitPhaseOk()) {
                        // At this point count is the debit row's position, so the finalize row
                        // goes right after it, and the two increments advance count past both
                        // rows.
                        finalizeRowPos = count + 1;
                        ++count;
                    }
                    ++count;
                }

                if (host.isFinalized()) {
                    // The closing banner is always last and depends only on finalization. Example:
                    // code 5, finalized gives rows 0 to 3 with the banner at 3.
                    closeRowPos = count++;
                }
                return count;
            }

            @Override
            public int getItemViewType(int position) {
                // A field set to -1 never equals a real position, so absent rows can't be matched.
                // A position past the computed count reaches the exception.
                if (position == infoRowPos) {
                    return 1;
                } else if (position == statusRowPos) {
                    return 2;
                } else if (position == debitRowPos || position == finalizeRowPos) {
                    return 3;
                } else if (position == closeRowPos) {
                    return 4;
                } else if (position == helpRowPos) {
                    return 5; // Divider
                } else {
                    throw new IllegalArgumentException("Unknown viewType for row at pos " + position);
                }
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                // The banners and the divider get their content when created, so only step rows
                // are filled in here.
                View view = holder.itemView;
                if (view instanceof StepRowView) {
                    StepRowView row = (StepRowView)view;
                    String title = null;
                    SpannableStringBuilder description = null;
                    boolean inProgress = false;
                    boolean completed = true;
                    boolean showDivider = true;
                    if (position == statusRowPos) {
                        title = getString(R.string.initializing);
                        // Example: code 0 gives no spinner and a debit row below, so the status
                        // row is completed with its connector. A negative code gives neither, so
                        // the row is shown as failed with no connector.
                        inProgress = host.getStatusCode() > 0;
                        showDivider = debitRowPos != -1;
                        completed = !inProgress && showDivider;
                    } else if (position == debitRowPos) {
                        title = getString(R.string.debit_from_your_account);
                        String phone = host.getPhoneNumber();
                        description = new SpannableStringBuilder(KeyboardUtils.highlight(getString(R.string.debit_from_your_account_guide, phone), 2));

                        // The guide text is searched for the phone number. If the number isn't
                        // found, the text stays plain with no link.
                        int phonePos = description.toString().indexOf(phone);
                        if (phonePos >= 0) {
                            description.setSpan(new RelativeSizeSpan(1.2f), phonePos, phonePos + phone.length(), 0);
                            description.setSpan(new ForegroundColorSpan(ThemeColors.resolveColor(ThemeColors.LINK)), phonePos, phonePos + phone.length(), 0);
                            // Tapping the number offers a dialer pre-filled with it. If no app can
                            // handle the intent, the exception is swallowed and the tap does
                            // nothing.
                            description.setSpan(new ClickableSpan() {
                                @Override
                                public void onClick(@NonNull View view) {
                                    Intent intent = new Intent(Intent.ACTION_DIAL, Utils.toTelUri(phone));
                                    try {
                                        startActivity(Intent.createChooser(intent, ""));
                                    } catch (ActivityNotFoundException ignored) {
                                    }
                                }
                            }, phonePos, phonePos + phone.length(), 0);
                        }
                        // This step is also marked completed once the debit phase is OK, at which
                        // point the spinner is no longer shown.
                        inProgress = !host.hasDebitPhase() && !host.isDebitPhaseOk();
                        showDivider = finalizeRowPos != -1;
                        // With hasDebitPhase true and isDebitPhaseOk false, the row is neither in
                        // progress nor completed, so bindState marks it failed.
                        completed = host.isDebitPhaseOk();
                    } else if (position == finalizeRowPos) {
                        title = getString(R.string.finalizing);
                        // The spinner runs until the provider reports finalization. After that,
                        // isSuccessful decides between the check icon and the failed label. Being
                        // the last step, it draws no connector.
                        inProgress = !host.isFinalized();
                        showDivider = false;
                        completed = host.isSuccessful();
                    } else {
                        // Only status, debit and finalize positions use the step view type, so
                        // other positions are not expected here.
                        throw new AssertionError("pos unknown stepper " + position);
                    }
                    StepRowView.bind(row, title, description, inProgress, completed, showDivider);
                }
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view;
                if (viewType == 2 || viewType == 3) {
                    view = new StepRowView(parent.getContext());
                } else if (viewType == 1 || viewType == 4) {
                    int color;
                    if (viewType == 1) {
                        color = ColorUtils.getResolvedColor(R.color.blue_500);
                    } else {
                        color = host.isSuccessful() ? ThemeColors.SUCCESS : -959379;
                    }

                    FrameLayout infoLayout = new FrameLayout(parent.getContext());
                    int bgColor = ColorUtils.withAlpha(color, 20);
                    infoLayout.setBackground(ThemeColors.roundedBackground(Utils.dpToPxRounded(12), bgColor));

                    TextView infoTv = new TextView(parent.getContext());
                    // The 40dp left margin clears the 24dp icon, which sits 8dp from the left edge
                    // (8 + 24 = 32), leaving an 8dp gap before the text.
                    infoLayout.addView(infoTv, LayoutParamsFactory.createFrameParamsWithMargins(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                            Gravity.CENTER_VERTICAL, Utils.dpToPxRounded(40),
                            Utils.dpToPxRounded(8), Utils.dpToPxRounded(8),
                            Utils.dpToPxRounded(8)));
                    infoTv.setTextColor(color);
                    if (viewType == 1) {
                        infoTv.setText(R.string.payment_ops_can_close_info);
                        infoTv.setTypeface(Fonts.regular());
                    } else {
                        infoTv.setText(host.getMessage());
                        infoTv.setTypeface(Fonts.medium());

                        // Inter-word justification exists only from API 26. The check plus the
                        // catch-all keeps older or failing devices on default alignment instead of
                        // crashing.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            try {
                                infoTv.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
                                infoTv.setGravity(Gravity.START);
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                    infoTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, viewType == 1 ? 12 : 14);

                    ImageView infoImage = new ImageView(parent.getContext());
                    infoLayout.addView(infoImage, LayoutParamsFactory.createFrameParamsWithMargins(
                            Utils.dpToPxRounded(24), Utils.dpToPxRounded(24),
                            Gravity.CENTER_VERTICAL, Utils.dpToPxRounded(8),
                            0, 0, 0));
                    infoImage.setImageResource(viewType == 1 ? R.drawable.ic_info_white_24dp :
                            (host.isSuccessful() ? R.drawable.ic_done_white_24dp : R.drawable.outline_help_outline_black_24));
                    infoImage.setColorFilter(color);

                    RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // The info banner has 12dp on every side. The outcome banner gets no top
                    // margin, and its left margin becomes 52dp, overriding the 12dp set just
                    // before. That is the step rows' 12dp decoration inset plus their 40dp text
                    // inset, so the banner lines up under the step text.
                    if (viewType == 1) {
                        layoutParams.topMargin = layoutParams.rightMargin = layoutParams.bottomMargin =
                                layoutParams.leftMargin = Utils.dpToPxRounded(12);
                    } else {
                        layoutParams.leftMargin = layoutParams.rightMargin = layoutParams.bottomMargin = Utils.dpToPxRounded(12);
                        layoutParams.leftMargin = Utils.dpToPxRounded(52);
                    }
                    infoLayout.setLayoutParams(layoutParams);
                    view = infoLayout;
                } else if (viewType == 5) {
                    view = new DividerView(parent.getContext());
                } else {
                    throw new IllegalArgumentException("Unknown viewType " + viewType);
                }
                return new ItemViewHolder(view);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This fragment must be added as a child of a fragment implementing StatusProvider; any
        // other parent makes creation throw.
        Fragment base = getParentFragment();
        if (base instanceof StatusProvider) {
            host = (StatusProvider)base;
        } else {
            throw new IllegalArgumentException();
        }
        setTitle(R.string.transaction_status);
    }

    public void refresh() {
        // Before onViewCreated attaches the adapter, this does nothing.
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Attaching the adapter here means host is already set by onCreate when getItemCount first
        // queries it.
        setUpRecyclerView();
    }

    /**
     * One stepper row: a 4dp vertical connector under the icon circle, a 24dp icon frame at the
     * top left, and a title with optional detail inset 40dp to its right.
     */
    private class StepRowView extends FrameLayout {

        private final ImageView icon;
        private final TextView titleText, detailText;
        private final FrameLayout iconFrame;
        private final View divider;
        private final ProgressBar progress;

        public StepRowView(@NonNull Context context) {
            super(context);

            divider = new View(context);
            // The connector starts 20dp down, below the icon circle, and runs the full row height
            // to reach the next step. It is shifted 10dp right so it falls under the circle.
            addView(divider, LayoutParamsFactory.createFrameParamsWithMargins(Utils.dpToPxRounded(4),
                    LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY, Utils.dpToPxRounded(10), Utils.dpToPxRounded(20), 0,0));
            divider.setBackgroundColor(isFeatureEnabled() ? 0xffeeeeee : ThemeColors.accent);

            iconFrame = new FrameLayout(context);
            addView(iconFrame, LayoutParamsFactory.createFrameParamsWithMargins(
                    Utils.dpToPxRounded(24), Utils.dpToPxRounded(24),
                    Gravity.NO_GRAVITY, 0, 0, 0, Utils.dpToPxRounded(24)));

            progress = new ProgressBar(context);
            iconFrame.addView(progress, LayoutParamsFactory.createFrameParamsWithGravity(Utils.dpToPxRounded(18),
                    Utils.dpToPxRounded(18), Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL));
            progress.setVisibility(View.GONE);

            icon = new ImageView(context);
            iconFrame.addView(icon, LayoutParamsFactory.createFrameParamsWithGravity(
                    Utils.dpToPxRounded(18), Utils.dpToPxRounded(18),
                    Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL));
            icon.setVisibility(View.GONE);

            LinearLayout layout = new LinearLayout(context);
            addView(layout, LayoutParamsFactory.createFrameParamsWithMargins(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                    Gravity.NO_GRAVITY, Utils.dpToPxRounded(40), 0, 0, Utils.dpToPxRounded(16)));
            layout.setOrientation(LinearLayout.VERTICAL);

            titleText = new TextView(context);
            layout.addView(titleText, LayoutParamsFactory.createLinearParamsFull(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0,
                    Utils.dpToPxRounded(1), 0, 0));
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            titleText.setTypeface(Fonts.bold());
            titleText.setTextColor(ThemeColors.resolveColor(ThemeColors.TITLE));

            detailText = new TextView(context);
            layout.addView(detailText, LayoutParamsFactory.createLinearParamsFull(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0,
                    Utils.dpToPxRounded(2), 0, 0));
            detailText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            detailText.setTypeface(Fonts.regular());
            detailText.setTextColor(ThemeColors.resolveColor(ThemeColors.DETAIL));
            detailText.setLineSpacing(Utils.dpToPxRounded(2), 1);
            // The movement method makes the ClickableSpan on the debit row's phone number respond
            // to taps.
            detailText.setMovementMethod(LinkMovementMethod.getInstance());
        }

        static void bind(StepRowView row, String title, CharSequence description, boolean inProgress, boolean completed, boolean isDivided) {
            row.bindState(title, description, inProgress, completed, isDivided);
        }

        private void bindState(String msg, CharSequence details, boolean inProgress, boolean completed, boolean isDivided) {
            titleText.setText(msg);
            // A step that is neither in progress nor completed is shown as failed: the failed
            // label is appended to the title, and it takes the failure colour and close icon
            // below.
            if (!completed && !inProgress) { // That means failed
                titleText.append(" [" + getResources().getString(R.string.failed) + "]");
            }
            detailText.setText(details);
            // Steps without a description collapse the detail line so the title sits alone.
            if (details == null) {
                detailText.setVisibility(GONE);
            } else {
                detailText.setVisibility(VISIBLE);
            }
            // In progress shows the spinner on a 24dp neutral circle. Otherwise a check or close
            // icon is shown on a 32dp circle tinted with the success or failure colour used for
            // the title.
            if (inProgress) {
                titleText.setTextColor(ThemeColors.resolveColor(ThemeColors.TITLE));
                progress.setVisibility(View.VISIBLE);
                icon.setVisibility(View.GONE);
                iconFrame.setBackground(ThemeColors.tintedCircle(Utils.dpToPxRounded(24),
                        isFeatureEnabled() ? 0xffeeeeee : ThemeColors.accent));
            } else {
                int color = completed ? ThemeColors.SUCCESS :
                        ThemeColors.FAILURE;
                titleText.setTextColor(color);
                progress.setVisibility(View.GONE);
                icon.setImageResource(completed ? R.drawable.ic_done_white_18dp : R.drawable.ic_close_white_18dp);
                icon.setVisibility(View.VISIBLE);
                iconFrame.setBackground(ThemeColors.tintedCircle(Utils.dpToPxRounded(32), color));
            }
            // INVISIBLE rather than GONE keeps the layout unchanged when the connector is hidden
            // on a last step.
            divider.setVisibility(isDivided ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * The state source read by the adapter. A status code of 0 leads on to the debit step, a
     * positive code shows the status row in progress, and any other code marks it failed.
     * getMessage fills the outcome banner, and getPhoneNumber appears as a dialable link in the
     * debit step.
     */
    public interface StatusProvider {

        String getMessage();

        boolean hasDebitPhase();

        boolean isDebitPhaseOk();

        int getStatusCode();

        boolean isSuccessful();

        String getPhoneNumber();

        boolean isFinalized();
    }
}
