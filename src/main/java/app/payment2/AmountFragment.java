/*
 * Shows the amount-and-reference step of a payment as a fixed seven-row list: a message bar naming
 * the beneficiary, a row with the source contact and avatar, a divider, a second message bar, an
 * amount row, a reference row and a continue button. All data comes from the parent fragment
 * through AmountCallbacks, which onCreate requires. onViewCreated builds every row in
 * setupContent. The two input rows and the button are built once and handed to the adapter as
 * ready views, so the fields the fragment keeps are the ones on screen. A watcher on the amount
 * field enables the button, and pressing the button passes both fields' text back to the parent.
 */
package app.payment2;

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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.RecyclerAdapters;
import com.cyvevo.ondjoss.components.TextWatcherAdapter;
import com.cyvevo.ondjoss.widget.CircleImageView;
import com.cyvevo.ondjoss.widget.MessageBar;

import app.base.BaseFragment3;
import app.contacts.Contact;
import app.rpc.Section;
import app.ui.DividerView;
import app.util.LayoutParamsFactory;
import app.util.Fonts;
import app.util.ThemeColors;
import app.util.Utils;

public class AmountFragment extends BaseFragment3 {

    /**
     * Contract the parent fragment must implement. getAmount and getReference supply earlier
     * values used to prefill the fields, and submitPayment receives the entered text.
     */
    public interface AmountCallbacks {
        Contact getSource();

        Section getBeneficiary();

        int getAmount();

        String getReference();

        void submitPayment(Editable amount,Editable reference);
    }

    /**
     * Set in setupContent from the first input row and null until onViewCreated has run. onResume
     * checks for that, and showAmountError needs it set.
     */
    private EditText amountField;
    private EditText referenceField;
    /**
     * The parent fragment, cast in onCreate. Every other method reads it without a null check.
     */
    private AmountCallbacks listener;
    /**
     * Created before the input rows because the amount watcher, added while those rows are built,
     * enables and disables it.
     */
    private MaterialButton continueButton;

    /**
     * Hands the fields' current Editable objects to the parent. No check is done here beyond the
     * button being enabled only for a nonzero amount.
     */
    private void onContinueClicked(View view){
        listener.submitPayment(amountField.getText(), referenceField.getText());
    }

    /**
     * Posted from onResume, so it runs on a later turn of the main thread rather than inside
     * onResume itself.
     */
    private void focusAmountField(){
        attachEditText(amountField);
    }

    private void setupContent(){
        // recyclerView is inherited from the base class. A linear manager with no item animator
        // keeps the seven rows in a plain vertical stack.
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        this.recyclerView.setItemAnimator(null);

        // Button row: full width and 64dp tall, with 16dp margins on top, left and right. The
        // button's own minimum height is 56dp.
        RecyclerView.LayoutParams buttonLayoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, Utils.dpToPxRounded(64f));
        buttonLayoutParams.topMargin = buttonLayoutParams.rightMargin = buttonLayoutParams.leftMargin = Utils.dpToPxRounded(16f);

        continueButton = new MaterialButton(requireContext());
        continueButton.setMinHeight(Utils.dpToPxRounded(56f));
        continueButton.setTypeface(Fonts.bold());
        continueButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        continueButton.setText(R.string._continue);
        continueButton.setCornerRadius(Utils.dpToPxRounded(12f));
        continueButton.setAllCaps(false);
        continueButton.setLayoutParams(buttonLayoutParams);
        continueButton.setOnClickListener(this::onContinueClicked);
        continueButton.setEnabled(false);

        // The two input rows: index 0 is the amount row and index 1 the reference row. They are
        // built here, not in onCreateViewHolder, so the adapter returns these same instances for
        // VT_ITEM and VT_ITEM2.
        final LinearLayout[] rv_items = new LinearLayout[2];
        for (int i = 0; i < rv_items.length; i++){
            final LinearLayout ll = new LinearLayout(requireActivity()) {
                @Override
                protected void onDraw(Canvas canvas) {
                    super.onDraw(canvas);
                    // Draws a one-pixel divider along the bottom edge. The row height adds 1px to
                    // 56dp to make room for it.
                    canvas.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, ThemeColors.dividerPaint);
                }
            };
            // Only the amount row draws. setWillNotDraw(true) on the reference row skips its
            // onDraw, so no divider is painted under the last input.
            ll.setWillNotDraw(i == 1);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            ll.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPxRounded(56f) + 1));

            final TextView textView = new TextView(requireActivity());
            ll.addView(textView, LayoutParamsFactory.createLinearLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY, Utils.dpToPxRounded(16f), 0, 0, 0));
            textView.setText(i == 0 ? R.string.amount_to_send : R.string.reference);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setTypeface(Fonts.regular());
            textView.setTextColor(ThemeColors.getColor(ThemeColors.textPrimary));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

            final EditText editText = new EditText(requireActivity());
            LinearLayout.LayoutParams editTextLayoutParams = LayoutParamsFactory.createLinearLayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            editTextLayoutParams.weight = 1;
            ll.addView(editText, editTextLayoutParams);
            // Amount row: numeric keyboard, bold 20dp text and hint 0. Reference row: plain text
            // keyboard, regular 16dp text and a hint from resources.
            editText.setHint(i == 0 ? "0" : getString(R.string.reference_hint));
            editText.setBackground(null);
            editText.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
            editText.setTextColor(ThemeColors.getColor(ThemeColors.textPrimary));
            editText.setHintTextColor(ThemeColors.getColor(ThemeColors.textSecondary));
            editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, i == 0 ? 20 : 16);
            editText.setTypeface(i==0?Fonts.bold():Fonts.regular());
            editText.setSingleLine();
            editText.setMaxLines(1);
            editText.setInputType(i == 0 ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);

            if(i == 0) {
                amountField = editText;
                // Attached once, right after the field is stored and before the prefill below, so
                // the prefill's setText also runs the watcher.
                addAmountWatcher();

                // Currency label placed after the amount field in the horizontal row.
                final TextView tv_fcfa = new TextView(requireActivity());
                ll.addView(tv_fcfa, LayoutParamsFactory.createLinearLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY, 0, 0, Utils.dpToPxRounded(16f), 0));
                tv_fcfa.setGravity(Gravity.CENTER_VERTICAL);
                tv_fcfa.setText(R.string.fcfa);
                tv_fcfa.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                tv_fcfa.setTypeface(Fonts.bold());
                tv_fcfa.setTextColor(ThemeColors.getColor(ThemeColors.textPrimary));
            }else{
                // A 16dp-wide spacer keeps the reference text off the row's end edge, as the
                // currency label does for the amount.
                ll.addView(new View(getContext()), LayoutParamsFactory.createLinearLayoutParams(Utils.dpToPxRounded(16f), ViewGroup.LayoutParams.MATCH_PARENT));
                referenceField = editText;
            }
            rv_items[i] = ll;
        }

        // Prefill happens only when the parent holds a positive amount. For example, returning to
        // this step with 5000 puts "5000" in the field with the cursor at its end, enables the
        // button and restores the reference. A zero amount leaves both fields empty and the button
        // disabled.
        if(listener.getAmount() > 0){
            amountField.setText(String.valueOf(listener.getAmount()));
            amountField.setSelection(amountField.getText().length());
            continueButton.setEnabled(true);
            referenceField.setText(listener.getReference());
        }

        this.recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {

            // View types equal their positions because getItemViewType returns the position. Each
            // constant therefore names a fixed row: 0 header, 1 beneficiary, 2 divider, 3 footer,
            // 4 amount, 5 reference, 6 button.
            static final int VT_HEADER = 0;
            static final int VT_BENEFICIARY = 1;
            static final int VT_DIVIDER = 2;
            static final int VT_FOOTER = 3;
            static final int VT_ITEM = 4;
            static final int VT_ITEM2 = 5;
            static final int VT_BUTTON = 6;

            @Override
            public int getItemCount() {
                return 7;
            }

            @Override
            public int getItemViewType(int position) {
                return position;
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                final View view = holder.itemView;
                // Both message bars share this bind. Position 0 shows the recipient label followed
                // by the beneficiary's footer text, and position 3 shows the amount-and-reference
                // title.
                if(view instanceof MessageBar){
                    ((MessageBar)view).setText(position == 0 ?
                            getString(R.string.beneficiary_recipient).concat(" ").concat(listener.getBeneficiary().footer) :
                            getString(R.string.amount_and_reference));
                }
            }

            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
                View view;
                switch (vt){
                    case VT_HEADER:
                    case VT_FOOTER:
                        view = new MessageBar(parent.getContext());
                        break;
                    case VT_BENEFICIARY:
                        final Context context = parent.getContext();
                        final FrameLayout container = new FrameLayout(context);
                        view = container;

                        // The beneficiary row is filled once here rather than in onBindViewHolder,
                        // so it reads the source contact and beneficiary only when the holder is
                        // created.
                        final Contact contact = listener.getSource();
                        final Section beneficiary = listener.getBeneficiary();
                        final CircleImageView avatarView = new CircleImageView(context);
                        container.addView(avatarView, LayoutParamsFactory.createFrameLayoutParams(Utils.dpToPxRounded(40f), Utils.dpToPxRounded(40f), Gravity.CENTER_VERTICAL, Utils.dpToPxRounded(16f), 0, 0, 0));
                        avatarView.setBorderWidth(0);

                        final TextView titleView = new TextView(context);
                        // Text starts at 72dp: the 16dp start margin, plus the 40dp avatar, plus a
                        // 16dp gap. Title and subtitle are both vertically centered and pushed
                        // apart by 10dp margins, so they sit above and below the middle.
                        container.addView(titleView, LayoutParamsFactory.createFrameLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL, Utils.dpToPxRounded(72f), 0, 0, Utils.dpToPxRounded(10f)));
                        titleView.setTypeface(Fonts.medium());
                        titleView.setTextColor(ThemeColors.getColor(ThemeColors.textPrimary));
                        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                        titleView.setMaxLines(1);
                        titleView.setEllipsize(TextUtils.TruncateAt.END);

                        final TextView subtitleView = new TextView(context);
                        container.addView(subtitleView, LayoutParamsFactory.createFrameLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL, Utils.dpToPxRounded(72f), Utils.dpToPxRounded(10f), 0, 0));
                        subtitleView.setTypeface(Fonts.medium());
                        subtitleView.setTextColor(ThemeColors.getColor(ThemeColors.textSecondary));
                        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                        subtitleView.setMaxLines(1);
                        subtitleView.setEllipsize(TextUtils.TruncateAt.END);

                        // Requires the source contact to have at least one phone, since get(0)
                        // throws on an empty list. The phone becomes the title and the contact's
                        // built title the subtitle.
                        titleView.setText(contact.phones.get(0));
                        subtitleView.setText(contact.buildTitle());
                        // The avatar image is loaded from the beneficiary's subtitle value, cached
                        // on disk and cropped to a circle.
                        com.bumptech.glide.Glide.with(avatarView)
                                .load(beneficiary.subtitle)
                                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                                .centerCrop()
                                .circleCrop()
                                .into(avatarView);

                        final RecyclerView.LayoutParams containerLayoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPxRounded(64f));
                        containerLayoutParams.rightMargin = Utils.dpToPxRounded(12f);
                        view.setLayoutParams(containerLayoutParams);
                        break;
                    case VT_ITEM:
                        view = rv_items[0];
                        break;
                    case VT_ITEM2:
                        view = rv_items[1];
                        break;
                    case VT_BUTTON:
                        view = continueButton;
                        break;
                    case VT_DIVIDER:
                        view = new DividerView(parent.getContext());
                        break;
                    default:
                        // Unreachable while getItemCount returns 7 and types equal positions.
                        throw new AssertionError();
                }
                return new RecyclerAdapters.SectionViewHolder(view);
            }
        });
    }

    private void addAmountWatcher(){
        amountField.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                // The button follows the parsed value. For example, "250" enables it, while any
                // text that parses to 0 disables it.
                final int amount = Utils.parseIntOrZero(amountField.getText() != null ? amountField.getText().toString() : "0");
                continueButton.setEnabled(amount != 0);
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // The parent fragment must implement AmountCallbacks. Any other parent, or none, fails
        // fast with AssertionError.
        final Fragment target = getParentFragment();
        if (target instanceof AmountCallbacks) {
            this.listener = (AmountCallbacks) target;
        } else {
            throw new AssertionError();
        }

        setTitle(R.string.amount_and_reference);
    }

    /**
     * Takes the allowed bounds, formats both into the error text on the amount field and moves
     * focus there. For example, showAmountError(100, 500000) puts both numbers in the message. The
     * view must already be created.
     */
    public void showAmountError(int min, int max){
        amountField.setError(getString(R.string.amount_min_max_err, min, max));
        amountField.requestFocus();
    }

    @Override
    public void onResume() {
        super.onResume();

        // amountField is null until setupContent has run.
        if(amountField != null)
            amountField.post(this::focusAmountField);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupContent();
    }
}
