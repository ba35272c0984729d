/*
 * Builds and runs a send-money screen as a child fragment: a fixed eight-row RecyclerView showing
 * the sender, the receiving account, an amount field, a reference field and a Continue button.
 * Most decisions go through the parent fragment, which must implement SendMoneyHost. onCreate
 * binds that host. onViewCreated asks it to load accounts and then builds the rows, pre-filling
 * them from the host's amount and reference. A text watcher enables Continue only for a non-zero
 * amount, and pressing it hands both fields to host.submit. The host can call back into
 * showAmountError, showAmountRangeError, refreshList and focusAmountIfReady.
 */
package app.payment;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.RecyclerAdapters;
import com.cyvevo.ondjoss.components.TextWatcherAdapter;
import com.cyvevo.ondjoss.widget.CircleImageView;
import com.cyvevo.ondjoss.widget.DualTextRow;
import com.cyvevo.ondjoss.widget.MessageBar;

import app.chat.message.User;

import java.util.Optional;

import app.base.BaseFragment3;

import app.util.AvatarUtils;
import app.util.DateFormatter;
import app.util.Fonts;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;
import app.ui.DividerView;

public class SendMoneyFragment extends BaseFragment3 {
    /**
     * Contract the parent fragment must meet. The fragment reads the sender, the account label,
     * the loading state, and the saved amount and reference from it, and reports submit, recipient
     * clicks and view teardown to it.
     */
    public interface SendMoneyHost {
        void submit(Editable amount, Editable reference);
        void ensureAccountsLoaded();
        void onSendMoneyViewDestroyed();
        void onRecipientClicked();
        User getSender ();
        String getReceivingAccountLabel();
        boolean isAccountsLoading();
        String getReference();
        int getAmount();
    }
    /**
     * Set once in onCreate from the parent fragment; every other method dereferences it without a
     * null check.
     */
    private SendMoneyHost host;
    /**
     * Both stay null until buildLayout creates the two rows. focusAmountIfReady checks amountInput
     * for that reason, but the error methods and onContinueClicked dereference them directly, so
     * call those only after the view is built.
     */
    private EditText amountInput, referenceInput;
    /**
     * Created in buildLayout and starts disabled; only the amount watcher and the pre-fill in
     * buildLayout change its enabled state.
     */
    private MaterialButton continueButton;
    @Override
    public void onCreate(@Nullable Bundle savedState) {
        super.onCreate(savedState);
        setHasOptionsMenu(true);
        Fragment p = getParentFragment();
        // The object from getParentFragment() must implement SendMoneyHost. Otherwise this throws and host stays
        // unset, and every later host call depends on it.
        if (!(p instanceof SendMoneyHost)) throw new AssertionError();
        host = (SendMoneyHost) p;
        setTitle(R.string.send_money);
    }
    @Override
    public void onDestroyView() {
        // The host is told the view is going away before the base class tears it down.
        host.onSendMoneyViewDestroyed();
        super.onDestroyView();
    }

    /**
     * Does nothing before buildLayout has run. After that it focuses the amount field while
     * accounts are loading or once a receiving account label exists; it skips only the case where
     * loading is done and there is no label.
     */
    public void focusAmountIfReady() {
        if (amountInput != null) {
            if (host.isAccountsLoading() || host.getReceivingAccountLabel() != null) {
                // Posting defers the focus to the field's message queue, so it runs after the
                // current pass instead of inside it.
                amountInput.post(this::focusAmountField);
            }
        }
    }

    private void focusAmountField() {
        attachEditText(amountInput);
    }

    private void onContinueClicked(View v) {
        // The host receives the EditTexts' own Editable buffers rather than String copies, so it
        // sees any later edits if it keeps them.
        host.submit(amountInput.getText(), referenceInput.getText());
    }

    /**
     * error is a string resource id; the message is shown on the amount field, which then takes
     * focus so the user lands on it.
     */
    public void showAmountError(int error) {
        amountInput.setError(getString(error));
        amountInput.requestFocus();
    }
    public void showAmountRangeError(int min, int max) {
        // min and max are formatted into the amount_min_max_err string, for example 100 and 50000
        // fill its two placeholders in that order.
        amountInput.setError(getString(R.string.amount_min_max_err, min, max));
        amountInput.requestFocus();
    }

    /**
     * Rebinds all eight positions. Only the two section headers and the receiving-account row
     * change on bind, so this is how a new loading state or account label reaches the screen. It
     * is a no-op before the list or its adapter exists.
     */
    public void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() != null)
                recyclerView.getAdapter().notifyDataSetChanged();
        }
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedState) {
        // host.ensureAccountsLoaded() runs before buildLayout, which reads host.getAmount() and
        // host.getReference().
        host.ensureAccountsLoaded();
        super.onViewCreated(view,savedState);
        buildLayout();
    }
    private void addAmountWatcher() {
        amountInput.addTextChangedListener (new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                // A null text counts as "0". Continue is enabled only when Utils.parseIntOrZero
                // gives a non-zero value, so typing 500 enables it and a value that parses to 0
                // disables it again.
                String sv = amountInput.getText() == null ? "0" : amountInput.getText().toString();
                int amount = Utils.parseIntOrZero(sv);
                continueButton.setEnabled(amount != 0);
            }
        });
    }

    /**
     * Every view that is not recycled (the two input rows and the button) is built once here and
     * later handed to the adapter as fixed item views. The pre-fill runs after the amount watcher
     * is attached.
     */
    private void buildLayout() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // With no item animator, refreshList's full rebind updates rows in place without change
        // animations.
        recyclerView.setItemAnimator(null);

        RecyclerView.LayoutParams bParams;
        // The button is 64dp tall with 16dp left, right and top margins, and its minimum height is
        // 56dp.
        bParams = new RecyclerView.LayoutParams(MATCH_PARENT, Utils.dpToPxRounded(64));
        bParams.leftMargin = bParams.rightMargin = bParams.topMargin = Utils.dpToPxRounded(16);
        MaterialButton mb = continueButton = new MaterialButton(requireContext());
        mb.setMinHeight(Utils.dpToPxRounded(56));
        mb.setTypeface(Fonts.emphasis());
        mb.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        mb.setText(R.string._continue);
        mb.setCornerRadius(Utils.dpToPxRounded(12));
        mb.setAllCaps (false);
        mb.setLayoutParams(bParams);
        mb.setOnClickListener(this::onContinueClicked);
        // Starts disabled because an empty amount is not sendable; the watcher or the pre-fill
        // enables it.
        mb.setEnabled(false);

        // rows[0] is the amount row and rows[1] the reference row. The adapter returns them as the
        // item views for view types 5 and 6.
        LinearLayout[] rows = new LinearLayout[2];

        for (int i = 0; i < 2; i++){
            final boolean amount = i == 0;
            final int color = ThemeColors.primaryText;
            final int bc = ThemeColors.secondaryText;
            float textSize;
            // Draws a line along the bottom pixel row (y = height - 1) after the normal drawing.
            // This is why the row height below is 56dp plus one pixel.
            LinearLayout rowLayout = new LinearLayout(requireActivity()) {
                @Override
                protected void onDraw(Canvas canvas) {
                    super.onDraw(canvas);
                    canvas.drawLine(0f, getHeight() - 1, getWidth(), getHeight() - 1, ThemeColors.dividerPaint);
                }
            };
            // only the amount row draws its bottom divider
            rowLayout.setWillNotDraw(!amount);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setLayoutParams(new RecyclerView.LayoutParams(MATCH_PARENT, Utils.dpToPxRounded(56) + 1));
            TextView tv =new TextView(requireActivity());
            LinearLayout.LayoutParams txtParams = LayoutParamsFactory.createLinearParamsFull(WRAP_CONTENT, MATCH_PARENT, 0, Utils.dpToPxRounded(16), 0, 0, 0);
            rowLayout.addView(tv, txtParams);
            tv.setText(amount ? R.string.amount_to_send : R.string.reference);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setTypeface(Fonts.regular());
            tv.setTextColor(ThemeColors.getColor(color));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize = 16);
            EditText ed = new EditText(requireActivity());
            LinearLayout.LayoutParams eParams = LayoutParamsFactory.createLinearParams(0, MATCH_PARENT);
            // Zero width with weight 1 makes the edit field take all the width left between the
            // label and the trailing view.
            eParams.weight = 1;
            rowLayout.addView(ed, eParams);
            ed.setHint(amount ? "0" : getString (R.string.reference_hint));
            ed.setBackground(null);
            ed.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            ed.setTextColor(ThemeColors.getColor(color));
            ed.setHintTextColor(ThemeColors.getColor(bc));
            // The amount text is 20dp and emphasised; the reference text is 16dp and regular.
            textSize = amount ? 20 : 16;
            ed.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            ed.setTypeface(amount ? Fonts.emphasis() : Fonts.regular());
            ed.setSingleLine();
            ed.setMaxLines(1);
            // The amount field accepts digits only and its keyboard action moves to the next
            // field; the reference field takes free text and its action finishes input.
            ed.setInputType(amount ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
            ed.setImeOptions(amount ? EditorInfo.IME_ACTION_NEXT: EditorInfo.IME_ACTION_DONE);
            // The amount row keeps its field, attaches the watcher and adds a trailing currency
            // label. The watcher needs continueButton, which already exists at this point.
            if (amount) {
                amountInput = ed;
                addAmountWatcher();
                tv = new TextView(requireActivity());
                txtParams = LayoutParamsFactory.createLinearParamsFull(WRAP_CONTENT, MATCH_PARENT,
                        0, 0, 0, Utils.dpToPxRounded(16), 0);
                rowLayout.addView(tv, txtParams);
                tv.setGravity(Gravity.CENTER_VERTICAL);
                tv.setText(R.string.fcfa);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                tv.setTypeface(Fonts.emphasis());
                tv.setTextColor(ThemeColors.getColor(color));
            }  else {
                // The reference row has no suffix, so a 16dp spacer keeps its text off the end
                // edge.
                View spaceTxt = new View(getContext());
                spaceTxt.setLayoutParams (LayoutParamsFactory.createLinearParams(Utils.dpToPxRounded(16), MATCH_PARENT));
                rowLayout.addView(spaceTxt);
                referenceInput = ed;
            }
            rows[i] = rowLayout;
        }

        // Pre-fills only when the host holds a positive amount, and the reference is restored only
        // in that case. For amount 2500 the field shows "2500", the caret sits after position 4,
        // and Continue is enabled.
        if (host.getAmount() > 0) {
            amountInput.setText(String.valueOf(host.getAmount()));
            amountInput.setSelection(amountInput.getText().length());
            continueButton.setEnabled(true);
            referenceInput.setText(host.getReference());
        }
        // The list has eight fixed positions. 0 is a header bar, 1 the sender card, 2 the
        // receiving-account row, 3 a divider, 4 a second header bar, 5 the amount row, 6 the
        // reference row and 7 the Continue button.
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public int getItemCount() {
                return 8;
            }

            @Override
            public int getItemViewType(int sectionIndex) {
                // The position doubles as the view type, so each position gets its own view type
                // and RecyclerView never reuses one position's view for another.
                return sectionIndex;
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder vh, int sectionIndex) {
                View view = vh.itemView;

                // Only the header bars (positions 0 and 4) and the account row (position 2) are
                // bound. All other rows get their content when they are created. Position 0 gets
                // the recipient heading and any other header gets the amount-and-reference
                // heading.
                if (view instanceof MessageBar)
                    ((MessageBar)view).setText(sectionIndex == 0 ? R.string.beneficiary_recipient : R.string.amount_and_reference);
                else if (view instanceof DualTextRow) {
                    DualTextRow row = (DualTextRow)view;
                    // Shows the loading text while accounts are loading, otherwise the host's
                    // account label, falling back to the none text when that label is null.
                    row.bind(getString(R.string.receiving_account), host.isAccountsLoading() ? getString(R.string.loading) : Optional.ofNullable(host.getReceivingAccountLabel()).orElse(getString(R.string.none)), false);
                    // Tapping the account row only notifies the host; the host decides what
                    // happens.
                    row.setOnClickListener(view1 -> host.onRecipientClicked());
                }
            }

            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View v1;
                switch (viewType) {
                    case 0:
                    case 4:
                        v1 = new MessageBar(parent.getContext());
                        break;
                    case 2: v1 = new DualTextRow(parent.getContext()); break;
                    // rows[0], rows[1] and continueButton are single instances returned as item
                    // views. This works because each of view types 5, 6 and 7 occurs at exactly
                    // one position.
                    case 5: v1 = rows[0]; break;
                    case 6: v1 = rows[1]; break;
                    case 1: {
                        Context ctx = parent.getContext();
                        // Sender card: a 64dp frame with a 40dp avatar and the name and date text
                        // offset 72dp from the start. Its overridden draw adds a bottom divider
                        // line, and drawing is switched on so that the line is rendered.
                        FrameLayout senderLayout = new FrameLayout(ctx) {
                            @Override
                            public void draw(Canvas canvas) {
                                super.draw(canvas);
                                canvas.drawLine(0f, getHeight() - 1, getWidth(), getHeight() - 1, ThemeColors.dividerPaint);
                            }
                        };
                        senderLayout.setWillNotDraw(false);
                        // The sender is read once when the holder is created, not on each bind, so
                        // refreshList does not update this card.
                        User user = host.getSender();
                        CircleImageView circleImageView = new CircleImageView(ctx);
                        FrameLayout.LayoutParams fParams = LayoutParamsFactory.createFrameParamsWithMargins(Utils.dpToPxRounded(40), Utils.dpToPxRounded(40),
                                android.view.Gravity.CENTER_VERTICAL,
                                Utils.dpToPxRounded(16), 0, 0, 0);
                        senderLayout.addView(circleImageView, fParams);
                        circleImageView.setBorderWidth(0);
                        TextView nameText = new TextView (ctx);
                        fParams = LayoutParamsFactory.createFrameParamsWithMargins(WRAP_CONTENT, WRAP_CONTENT,
                                android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL, Utils.dpToPxRounded(72), 0, Utils.dpToPxRounded(12), Utils.dpToPxRounded(10));
                        senderLayout.addView(nameText, fParams);
                        nameText.setTypeface(Fonts.title());
                        nameText.setTextColor(ThemeColors.getColor(ThemeColors.primaryText));
                        nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                        nameText.setMaxLines(1);
                        nameText.setEllipsize(TextUtils.TruncateAt.END);
                        TextView dateText = new TextView (ctx);
                        fParams = LayoutParamsFactory.createFrameParamsWithMargins(WRAP_CONTENT, WRAP_CONTENT,
                                android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL, Utils.dpToPxRounded(72), Utils.dpToPxRounded(10),Utils.dpToPxRounded(12), 0);
                        senderLayout.addView(dateText, fParams);
                        dateText.setTypeface(Fonts.regular());
                        dateText.setTextColor(ThemeColors.getColor(ThemeColors.secondaryText));
                        dateText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                        dateText.setMaxLines(1);
                        dateText.setEllipsize(TextUtils.TruncateAt.END);
                        nameText.setText(user.getDisplayName());
                        dateText.setText(DateFormatter.getInstance().format(user));
                        // A generated avatar built from the display name and user colour is shown
                        // first. When a picture URL is present, Glide replaces it with the
                        // circle-cropped image, caching both source and result on disk.
                        circleImageView.setImageBitmap(AvatarUtils.createAvatar(user.getDisplayName(), user.color, Utils.dpToPxRounded(40)));
                        if (!Utils.isBlank(user.getPictureUrl())) {
                            Glide.with(circleImageView).load(user.getPictureUrl())
                                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                                    .centerCrop().circleCrop()
                                    .into(circleImageView);
                        }
                        senderLayout.setLayoutParams(new RecyclerView.LayoutParams(MATCH_PARENT,
                                Utils.dpToPxRounded(64)));
                        v1 = senderLayout;
                    }
                    break;
                    case 3: v1 = new DividerView(parent.getContext()); break;
                    case 7: v1 = continueButton; break;

                    // View types outside 0 to 7 cannot come from the adapter above, because the
                    // type equals the position and the count is 8.
                    default: throw new AssertionError();
                }
                return new RecyclerAdapters.SectionViewHolder(v1);
            }
        });
    }
}
