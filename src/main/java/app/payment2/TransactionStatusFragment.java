/*
 * Shows the progress of a payment as a RecyclerView list: an info banner, a divider, an
 * initialization step and, depending on state, debit and finalizing steps plus a colored result
 * box. All state comes from the parent fragment through PaymentStatusSource. onCreate stores that
 * source, and onViewCreated then builds the adapter that reads it. getItemCount recomputes each
 * row position from the source on every call, and getItemViewType and onBindViewHolder map
 * positions back to rows through those fields. refresh() lets the parent request a full rebind
 * after its state changes.
 */
package app.payment2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseFragment3;
import app.ui.DividerView;
import app.util.ColorUtils;
import app.util.Fonts;
import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.ItemViewHolder;

public class TransactionStatusFragment extends BaseFragment3 {

    /**
     * Supplies every step state. It is set in onCreate and read by the adapter on each count,
     * create and bind.
     */
    private PaymentStatusSource statusSource;
    /**
     * Row positions are rewritten by getItemCount. An optional row that is not shown holds -1,
     * which matches no adapter position.
     */
    private int headerPos, debitPos, finalPos, initPos, extraPos, actionPos;

    private void setupRecycler() {

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // With no item animator, notifyDataSetChanged from refresh updates rows without change
        // animations.
        recyclerView.setItemAnimator(null);

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Only step rows get the 12dp side inset here. Other rows get no offset from this
                // decoration.
                if (view instanceof StatusRowView) {
                    outRect.left = outRect.right = Utils.dpToPxRounded(12);
                    // The initialization row, the first of the steps, also gets a 12dp gap above
                    // it.
                    if (parent.getChildAdapterPosition(view) == initPos) {
                        outRect.top = Utils.dpToPxRounded(12);
                    }
                }
            }
        });

        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view;

                // View types are 1 info header, 2 initialization step, 3 debit or finalizing step,
                // 4 result box and 5 divider, matching getItemViewType below.
                switch (viewType) {
                    case 2:
                    case 3:
                        view = new StatusRowView(parent.getContext());
                        break;
                    case 1:
                    case 4:

                        // Color, text and icon for the header and result box are chosen once, here
                        // at creation, so the result box reflects isComplete at that moment rather
                        // than at bind time. The result color is the success color when complete,
                        // else the fixed ARGB literal. The background is that color passed through
                        // ColorUtils.withAlpha with 20.
                        int tc = (viewType == HEADER_VIEW) ? ColorUtils.fromResource(R.color.blue_500) :
                                statusSource.isComplete() ? ThemeColors.COLOR_SUCCESS : 0xFFF15C6D;
                        int bc = ColorUtils.withAlpha(tc, 20);

                        var fl2 = new FrameLayout(parent.getContext());
                        fl2.setBackground(ThemeColors.roundRect(Utils.dpToPxRounded(12), bc));

                        var text = new TextView(parent.getContext());
                        // The 40dp left margin leaves room for the 24dp icon placed 8dp from the
                        // left edge below (8 + 24 = 32, leaving an 8dp gap).
                        fl2.addView(text, LayoutParamsFactory.frameWithMargins(
                                -1, -2, Gravity.CENTER_VERTICAL,
                                Utils.dpToPxRounded(40), Utils.dpToPxRounded(8), Utils.dpToPxRounded(8), Utils.dpToPxRounded(8)));
                        text.setTextColor(tc);

                        if (viewType == HEADER_VIEW) {
                            text.setText(R.string.payment_ops_can_close_info);
                            text.setTypeface(Fonts.body());
                        } else {
                            text.setText(statusSource.getInfoText());
                            text.setTypeface(Fonts.emphasis());
                            // Justification exists only from API 26 (O). Any error while setting
                            // it is swallowed, so the text keeps its default layout.
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    text.setJustificationMode(1); // LineBreaker.JUSTIFICATION_MODE_INTER_WORD
                                    text.setGravity(Gravity.START);
                                }
                            } catch (Throwable ignored) {
                            }
                        }
                        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, viewType == HEADER_VIEW ? 12 : 14);

                        var image = new ImageView(parent.getContext());
                        fl2.addView(image, LayoutParamsFactory.frameWithMargins(
                                Utils.dpToPxRounded(24), Utils.dpToPxRounded(24), Gravity.CENTER_VERTICAL,
                                Utils.dpToPxRounded(8), 0, 0, 0));
                        image.setImageResource(viewType == HEADER_VIEW ? R.drawable.ic_info_white_24dp :
                                statusSource.isComplete() ? R.drawable.ic_done_white_24dp : R.drawable.outline_help_outline_black_24);
                        image.setColorFilter(tc);

                        var lp = new RecyclerView.LayoutParams(-1, -2);
                        // The result box is indented 52dp so it lines up with the step text: a
                        // step row sits 12dp in from the decoration, and its text column starts
                        // 40dp further in.
                        if (viewType == HEADER_VIEW) {
                            lp.topMargin = lp.bottomMargin = lp.rightMargin = lp.leftMargin = Utils.dpToPxRounded(12);
                        } else {
                            lp.bottomMargin = lp.rightMargin = Utils.dpToPxRounded(12);
                            lp.leftMargin = Utils.dpToPxRounded(52);
                        }
                        fl2.setLayoutParams(lp);

                        view = fl2;
                        break;
                    case 5:
                        view = new DividerView(parent.getContext());
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown viewType " + viewType);
                }
                return new ItemViewHolder(view);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
				// Only step rows carry bound data. Header, divider and result box content is fixed
				// when those views are created.
				if (holder.itemView instanceof StatusRowView vl) {
				    String title;
				    CharSequence detail=null;
				    boolean success, inProgress, showDivider=false;

				    // The debit row exists only when getStepCount() is 0, so there are just two
				    // outcomes. With steps pending, the row shows a spinner, no divider and no
				    // failure label. With no steps, it shows a success tick and a divider down to
				    // the debit row. This row never shows as failed.
				    if (position == initPos) {
				        title = getString(R.string.initializing);
				        inProgress = statusSource.getStepCount() > 0;
				        showDivider = debitPos != -1;
				        success = !inProgress && showDivider;
				    } else if (position == debitPos) {
				        title = getString(R.string.debit_from_your_account);

				        var accountNumber = statusSource.getAccountNumber();
				        var txt = getString(R.string.debit_from_your_account_guide, accountNumber);
				        var spannable = KeyboardUtils.toSpannable(txt, 2);

				        // Styling and the dial link apply only when the account number is found
				        // after the first character. At index 0, or when it is not found (-1), the
				        // guide text stays plain.
				        int start = spannable.toString().indexOf(accountNumber);
				        if (start > 0) {
				            spannable.setSpan(new RelativeSizeSpan(1.2f), start, start + accountNumber.length(), 0);
				            spannable.setSpan(new ForegroundColorSpan(ThemeColors.get(ThemeColors.KEY_LINK)), start, start + accountNumber.length(), 0);

				            spannable.setSpan(new ClickableSpan() {
				                @Override
				                public void onClick(View widget) {
				                    // Tapping the number opens a chooser for dialing it. An
				                    // ActivityNotFoundException is ignored, so the tap then does
				                    // nothing.
				                    var intent = new Intent(Intent.ACTION_DIAL,
				                        Utils.phoneUri(accountNumber));
				                    try {
				                        Intent chooser = Intent.createChooser(intent, "");
				                        startActivity(chooser);
				                    } catch (android.content.ActivityNotFoundException ignored) {
				                    }
				                }
				            }, start, start + accountNumber.length(), 0);
				        }

				        detail = spannable;

				        // Success here means an extra step follows, so once isDone() is true
				        // without an extra step the row shows the failed label. The divider
				        // appears only when the finalizing row exists below it.
				        inProgress = !statusSource.isDone();
				        showDivider = finalPos != -1;
				        success = statusSource.hasExtraStep();
				    } else if (position == finalPos) {
				        // This is the last step, so showDivider stays false. The row shows as
				        // failed when isFinalized() is true but isComplete() is false.
				        title = getString(R.string.finalizing);
				        inProgress = !statusSource.isFinalized();
				        success = statusSource.isComplete();
				    } else {
				        // Any other position bound to a step row view is treated as a broken
				        // layout.
				        throw new AssertionError("pos unknown stepper "+ position);
				    }

				    StatusRowView.bind(vl, title, detail, inProgress, success, showDivider);
				}
            }

            @Override
            public int getItemCount() {
                // optional rows keep position -1 while they are not shown
                debitPos = finalPos = extraPos = -1;
                // The header, divider and initialization rows are always present, at positions 0,
                // 1 and 2.
                headerPos = 0;
                actionPos = 1;
                initPos = 2;

                // Example: getStepCount() 0, hasExtraStep() true and isFinalized() true give debit
                // 3, final 4, extra 5 and a count of 6. getStepCount() 2 with isFinalized() true
                // gives extra 3 and a count of 4.
                int count = 3;
                if (statusSource.getStepCount() == 0) {
                    debitPos = count++;
                    if (statusSource.hasExtraStep()) {
                        finalPos = count++;
                    }
                }
                if (statusSource.isFinalized()) {
                    extraPos = count++;
                }

                return count;
            }

            @Override
            public int getItemViewType(int position) {
                // Positions are compared with the fields set in getItemCount. An unset optional
                // row is -1, so it never matches.
                if (position == headerPos) {
                    return HEADER_VIEW;
                } else if (position == initPos) {
                    return 2;
                } else if (position == debitPos || position == finalPos) {
                    return 3;
                } else if (position == extraPos) {
                    return 4;
                } else if (position == actionPos) {
                    return 5;
                } else {
                    throw new IllegalArgumentException("Unknown viewType for row at pos " + position);
                }
            }

            private static final int HEADER_VIEW = 1;
        });
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // The object from getParentFragment() must implement PaymentStatusSource, or creation fails with
        // IllegalArgumentException. The adapter needs statusSource before setupRecycler runs.
        var fra = getParentFragment();
        if (!(fra instanceof PaymentStatusSource)) {
            throw new IllegalArgumentException();
        }
        statusSource = (PaymentStatusSource) fra;
        setTitle(R.string.transaction_status);
    }

    /**
     * Recounts and rebinds every row. It does nothing while the RecyclerView or its adapter is not
     * set yet.
     */
    public void refresh() {
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle b) {
        super.onViewCreated(view, b);
        // setupRecycler reads statusSource, which onCreate has already set.
        setupRecycler();
    }

    /**
     * getStepCount() of 0 enables the debit row, hasExtraStep() adds the finalizing row and
     * isFinalized() adds the result box. The other methods supply the step states, the result text
     * and the number shown in the debit guide.
     */
    public interface PaymentStatusSource {

        int getStepCount();

        boolean isFinalized();

        boolean isDone();

        boolean isComplete();

        boolean hasExtraStep();

        String getInfoText();

        String getAccountNumber();
    }

	/**
	 * One step of a vertical stepper: a round status icon on the left, a 4dp line below it leading
	 * to the next step, and a title with optional detail in a column 40dp in.
	 */
	private class StatusRowView extends FrameLayout {

        private final android.widget.FrameLayout iconContainer;
        private final ProgressBar progressBar;
        private final ImageView statusIcon;
        private final TextView titleView;
        private final TextView detailView;
        private final View divider;

        public StatusRowView(Context context) {
            super(context);
            divider = new View(context);
            // The line sits 10dp from the left, under the center of the 24dp icon (10 + 4/2 = 12),
            // and starts 20dp down so it runs from the icon to the bottom of the row.
            addView(divider, LayoutParamsFactory.frameWithMargins(Utils.dpToPxRounded(4),
                    -1, Gravity.NO_GRAVITY, Utils.dpToPxRounded(10), Utils.dpToPxRounded(20), 0, 0));
            divider.setBackgroundColor(isFeatureEnabled() ? 0xffeeeeee : ThemeColors.DIVIDER.getColor());

            iconContainer = new android.widget.FrameLayout(context);
            // The 24dp bottom margin on the 24dp icon keeps the row at least 48dp tall even when
            // the text is short.
            addView(iconContainer, LayoutParamsFactory.frameWithMargins(
                    Utils.dpToPxRounded(24), Utils.dpToPxRounded(24), Gravity.NO_GRAVITY,
                    0, 0, 0, Utils.dpToPxRounded(24)));

            progressBar = new ProgressBar(context);
            iconContainer.addView(progressBar, LayoutParamsFactory.frame(
                    Utils.dpToPxRounded(18), Utils.dpToPxRounded(18), Gravity.CENTER));
            progressBar.setVisibility(View.GONE);

            statusIcon = new ImageView(context);
            iconContainer.addView(statusIcon, LayoutParamsFactory.frame(
                    Utils.dpToPxRounded(18), Utils.dpToPxRounded(18), Gravity.CENTER));
            statusIcon.setVisibility(View.GONE);

            var linearLayout = new android.widget.LinearLayout(context);
            addView(linearLayout, LayoutParamsFactory.frameWithMargins(
                    -1, -2, Gravity.NO_GRAVITY,
                    Utils.dpToPxRounded(40), 0, 0, Utils.dpToPxRounded(16)));
            linearLayout.setOrientation(android.widget.LinearLayout.VERTICAL);

            titleView = new TextView(context);
            linearLayout.addView(titleView, LayoutParamsFactory.linearWithMargins(
                    -1, -2, Gravity.NO_GRAVITY,
                    0, Utils.dpToPxRounded(1), 0, 0));
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            titleView.setTypeface(Fonts.heading());
            titleView.setTextColor(ThemeColors.get(ThemeColors.KEY_TITLE));

            detailView = new TextView(context);
            linearLayout.addView(detailView, LayoutParamsFactory.linearWithMargins(
                    -1, -2, Gravity.NO_GRAVITY,
                    0, Utils.dpToPxRounded(2), 0, 0));
            detailView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            detailView.setTypeface(Fonts.body());
            detailView.setTextColor(ThemeColors.get(ThemeColors.KEY_SUBTITLE));
            detailView.setLineSpacing(Utils.dpToPxRounded(2), 1.0f);
            // LinkMovementMethod lets the ClickableSpan on the debit row's account number receive
            // taps.
            detailView.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
        }

        static void bind(StatusRowView view, String title,
            CharSequence detail, boolean inProgress, boolean success, boolean showDivider) {
            view.applyState(title, detail, inProgress, success, showDivider);
        }

        private void applyState(String title, CharSequence detail, boolean inProgress, boolean success, boolean showDivider) {
            titleView.setText(title);

            // A step that is neither successful nor still running has failed, so its title gets a
            // bracketed failed suffix from resources.
            if (!success && !inProgress) {
                titleView.append(" [" + getResources().getString(R.string.failed) + "]");
            }

            detailView.setText(detail);
            if (detail == null) {
                detailView.setVisibility(View.GONE);
            } else {
                detailView.setVisibility(View.VISIBLE);
            }

            // Finished steps show a tick or a cross on a success or failure circle, and running
            // steps show the spinner on a neutral circle. Both branches set every visibility, so a
            // recycled row carries nothing over.
            if (!inProgress) {
                progressBar.setVisibility(View.GONE);
                statusIcon.setImageResource(success ? R.drawable.ic_done_white_18dp : R.drawable.ic_close_white_18dp);
                statusIcon.setVisibility(View.VISIBLE);
                iconContainer.setBackground(ThemeColors.circle(Utils.dpToPxRounded(32), success ? ThemeColors.COLOR_SUCCESS : ThemeColors.COLOR_FAILURE));
            } else {
                int c = isFeatureEnabled() ? 0xffeeeeee : ThemeColors.DIVIDER.getColor();

                progressBar.setVisibility(View.VISIBLE);
                statusIcon.setVisibility(View.GONE);
                iconContainer.setBackground(ThemeColors.circle(Utils.dpToPxRounded(24), c));
            }

            // A step with no following step hides its line.
            divider.setVisibility(showDivider ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
