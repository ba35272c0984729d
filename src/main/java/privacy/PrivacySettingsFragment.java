/*
 * Shows one privacy setting as a RecyclerView list: a title, a radio group for the main choice,
 * and optional "always allow" and "never allow" user lists, each with an add row, followed by a
 * description. PrivacyPresenter holds the state and calls back through the PrivacyView methods.
 * setListEnabled works out the position of every row and the row count, and the adapter maps
 * positions to row types and binds them from the presenter's id lists. Users are picked in
 * NewGroupFragment, whose result comes back through onDataReceived to the presenter. A Done menu
 * item appears only when the presenter enables it, and back presses go through the presenter's
 * exit confirmation.
 */
package privacy;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BackHandler;
import app.base.Navigator;
import app.base2.RecyclerHostFragment;
import app.chat.message.User;
import app.people.NewGroupFragment;
import app.session.ChatManager;
import app.ui.DividerView;
import app.ui.SectionHeaderView;
import app.util.Utils;
import app.util.AvatarUtils;
import app.util.Fonts;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.DialogBuilder;
import com.cyvevo.ondjoss.components.ItemViewHolder;
import com.cyvevo.ondjoss.widget.ElidedTextView;
import com.cyvevo.ondjoss.widget.MessageBar;

import java.util.ArrayList;

public class PrivacySettingsFragment extends RecyclerHostFragment
        implements PrivacyView, BackHandler {

    /**
     * Row view types; getItemViewType also returns TYPE_CONTACT + 1, used for the closing
     * description row.
     */
    private static final int TYPE_TITLE = 1;
    private static final int TYPE_RADIO_SELECTION = 3;
    private static final int TYPE_EXCEPTIONS_TITLE = 2;
    private static final int TYPE_SECTION_TITLE = 4;
    private static final int TYPE_MESSAGE_BAR = 5;
    private static final int TYPE_CONTACT = 6;

    private PrivacyPresenter<PrivacyView> presenter;
    private PrivacyAdapter adapter;
    private MenuItem doneItem;
    /**
     * Each position field is -1 when its row is absent, so no adapter position matches it.
     */
    private int titleHeaderPos = -1;
    private int radioGroupPos = -1;
    private int exceptionsHeaderPos = -1;

    private int alwaysAllowHeaderPos = -1;
    private int alwaysAllowFirstPos = -1;
    private int alwaysAllowEndPos = -1;

    private int neverAllowHeaderPos = -1;
    private int neverAllowTitlePos = -1;
    private int neverAllowFirstPos = -1;
    private int neverAllowEndPos = -1;

    private int addContactPos = -1;
    /**
     * Total row count, rebuilt by setListEnabled and returned by getItemCount.
     */
    private int itemCounter = 0;

    @Override
    public boolean shouldShowBackButton() {
        return true;
    }

    @Override
    public void setDoneEnabled(boolean canApply) {
        // The item is null until the options menu is created, so calls made earlier change
        // nothing.
        if (doneItem != null) doneItem.setVisible(canApply);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to -1 when there are no arguments or no "type" byte.
        byte type = getArguments() != null ? (byte) getArguments().getByte("type", (byte)-1)
                : (byte) -1;
        presenter = new PrivacyPresenter<>(this, type);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // The item starts hidden and only becomes visible through setDoneEnabled(true).
        doneItem = menu.add(R.string.done)
                .setIcon(R.drawable.ic_done_white_24dp)
                .setOnMenuItemClickListener(item -> presenter.onDonePressed())
                .setVisible(false)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Mutating gives this item its own drawable, so the tint does not change other users of
        // the same icon resource.
        Drawable d = doneItem.getIcon().mutate();
        d.setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.actionBarIcon), PorterDuff.Mode.SRC_IN));
    }

    @Override
    public void showTitle(int resId) {
        toolbar2.setTitle(resId);
        setTitleRes2(resId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posting defers the full rebind until after the RecyclerView's pending layout work.
        recyclerView.post(() -> adapter.notifyDataSetChanged());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        container.setBackgroundColor(ThemeColors.background.getColor());
        recyclerView.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
        recyclerView.setBackgroundColor(ThemeColors.getColor(ThemeColors.listBackground));
        recyclerView.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(null);
        adapter = new PrivacyAdapter();
        recyclerView.setAdapter(adapter);
        // The adapter must exist before loading, because the presenter's callbacks notify it.
        presenter.loadSettings();
    }

    @Override
    public void onDataReceived(int requestCode, boolean success, Bundle data) {
        super.onDataReceived(requestCode, success, data);
        // Picked users arrive here with the request code given to showExceptionList, and the
        // presenter uses that code to tell which list they belong to.
        presenter.onContactsPicked(requestCode, success, data);
    }

    @Override
    public void close() {
        Navigator.finish(this);
    }

    @Override
    public void setListEnabled(boolean selectionChanged) {
        // The old row count is compared with the new one to choose a full or partial refresh at
        // the end.
        int prevItemCounter = itemCounter;
        itemCounter = 0;

        // Rows are numbered in display order. For example, with both lists shown, 2 allowed and 1
        // excluded user: title 0, radio 1, exceptions header 2, allow bar 3, allowed users 4-5,
        // allow add row 6, divider 7, exclude bar 8, excluded user 9, exclude add row 10,
        // description 11, count 12.
        titleHeaderPos = itemCounter++;
        radioGroupPos = itemCounter++;
        exceptionsHeaderPos = itemCounter++;

        if (presenter.canShowAllowList()) {
            alwaysAllowHeaderPos = itemCounter++;
            // The first position equals the end position when the list is empty, because no user
            // rows sit in between.
            alwaysAllowFirstPos = itemCounter;
            itemCounter += presenter.getAllowedIds().size();
            // The end row is the list's "add" row, placed after its users.
            alwaysAllowEndPos = itemCounter++;
        } else {
            alwaysAllowHeaderPos = -1;
            alwaysAllowFirstPos = -1;
            alwaysAllowEndPos = -1;
        }

        if (presenter.canShowExcludeList()) {
            // The divider row between the two lists exists only when the allow list is shown above
            // it.
            neverAllowHeaderPos = presenter.canShowAllowList() ? itemCounter++ : -1;
            neverAllowTitlePos = itemCounter++;
            neverAllowFirstPos = itemCounter;
            itemCounter += presenter.getExcludedIds().size();
            neverAllowEndPos = itemCounter++;
        } else {
            neverAllowHeaderPos = -1;
            neverAllowTitlePos = -1;
            neverAllowFirstPos = -1;
            neverAllowEndPos = -1;
        }

        addContactPos = itemCounter++;

        // The positions are still computed, so getItemCount is correct once the adapter is
        // attached.
        if (adapter == null) return;
        if (selectionChanged || prevItemCounter != itemCounter) {
            adapter.notifyDataSetChanged();
        } else {
            // Same row count and same choice: only rows from the exceptions header on are rebound,
            // leaving the title and radio group alone.
            adapter.notifyItemRangeChanged(exceptionsHeaderPos, itemCounter - exceptionsHeaderPos);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Inverts the presenter's answer from confirmExit().
        return !presenter.confirmExit();
    }

    @Override
    public void showExceptionList(int requestCode, int[] excludeArray, int titleRes) {
        Bundle args = new Bundle();
        args.putIntArray("to_exclude", excludeArray);
        args.putString(Intent.EXTRA_TITLE, getString(titleRes));
        // The result is delivered to this fragment's onDataReceived with the same requestCode.
        Navigator.openForResult(getActivity(), NewGroupFragment.class,
                args, requestCode, this);
    }

    @Override
    public void confirmDiscard(final Runnable action, final Runnable cancelAction) {
        DialogBuilder.create(getActivity())
                .setMessage(R.string.privacy_apply_alert)
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    cancelAction.run();
                })
                .setCancelable(true)
                .setPositiveButton(R.string.apply, (dialog, which) -> {
                    // The dialog is dismissed before the action runs.
                    dialog.dismiss();
                    action.run();
                })
                .show();
    }

    class PrivacyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private void onRadioChanged(RadioGroup group, int buttonId) {
            // The checked button's view id is one of the privacy_choice ids set in
            // onCreateViewHolder.
            presenter.onChoiceSelected(buttonId);
        }

        // Number of rows
        @Override
        public int getItemCount() {
            return itemCounter;
        }

        // Row type for a position
        @Override
        public int getItemViewType(int position) {
            // Checks run in order, and any position that matches none of them is a user row of
            // either list.
            if (position == titleHeaderPos || position == exceptionsHeaderPos) {
                return TYPE_TITLE;
            }
            // This is the divider row between the two lists, built as a DividerView.
            if (position == neverAllowHeaderPos) {
                return TYPE_EXCEPTIONS_TITLE;
            }
            if (position == radioGroupPos) {
                return TYPE_RADIO_SELECTION;
            }
            // The end rows are the "add contact" rows, built as TYPE_SECTION_TITLE.
            if (position == alwaysAllowEndPos
                    || position == neverAllowEndPos) {
                return TYPE_SECTION_TITLE;
            }
            // Message bars head each list: the allow bar at alwaysAllowHeaderPos and the exclude
            // bar at neverAllowTitlePos.
            if (position == alwaysAllowHeaderPos || position == neverAllowTitlePos) {
                return TYPE_MESSAGE_BAR;
            }
            if (position == addContactPos) return TYPE_CONTACT + 1;
            return TYPE_CONTACT;
        }

        // Binds a row
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder.getItemViewType() == TYPE_TITLE) {
                ((ElidedTextView) holder.itemView)
                        .setText(position == titleHeaderPos ? presenter.getTitleResId()
                                : R.string.exceptions);
            } else if (holder.getItemViewType() == TYPE_MESSAGE_BAR) {
                MessageBar bar = (MessageBar) holder.itemView;
                int textRes;
                String text;
                if (position == alwaysAllowHeaderPos) {
                    int count = presenter.getAllowedIds().size();
                    // An empty list shows the plain label, and a non-empty one shows a plural
                    // string with its count.
                    if (count == 0) {
                        textRes = R.string.always_allow;
                        bar.setText(textRes);
                        return;
                    }
                    text = getResources()
                            .getQuantityString(R.plurals.always_allow_d_users, count, count);
                } else {
                    int count = presenter.getExcludedIds().size();
                    if (count == 0) {
                        textRes = R.string.never_allow;
                        bar.setText(textRes);
                        return;
                    }
                    text = getResources()
                            .getQuantityString(R.plurals.never_allow_d_users, count, count);
                }
                bar.setText(text);
            } else if (holder.getItemViewType() == TYPE_SECTION_TITLE) {
                // A tag makes the row draw a separator line above itself; rows of empty lists get none
                Integer dividerTag = 1;
                // A list is empty exactly when its end row equals its first row, e.g. no allowed
                // users gives first 4 and end 4, so the tag is null.
                holder.itemView
                        .setTag(position == alwaysAllowEndPos
                                ? (position == alwaysAllowFirstPos ? null :
                                dividerTag)
                                : (position == neverAllowFirstPos ? null :
                                dividerTag));
            } else if (holder.getItemViewType() == TYPE_CONTACT + 1) {
                ((SectionHeaderView) holder.itemView).setText(presenter.getDescription());
            } else if (holder instanceof ContactViewHolder) {
                // Allowed rows always come before neverAllowFirstPos, so any user row at or past
                // it belongs to the excluded list.
                boolean isExcluded = neverAllowFirstPos != -1 && position >= neverAllowFirstPos;
                ArrayList<Integer> list = isExcluded ? presenter.getExcludedIds()
                        : presenter.getAllowedIds();
                // The list index is the position minus the list's first position, e.g. position 9
                // with neverAllowFirstPos 9 gives index 0.
                User person = ChatManager.getInstance()
                        .getUser(list.get(position - (isExcluded ? neverAllowFirstPos : alwaysAllowFirstPos)));
                ((ContactViewHolder) holder).bind(person);
            }
        }

        // Creates the view for a row type
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // TYPE_EXCEPTIONS_TITLE is the only type left in this check that is neither a title
            // nor a message bar, so it gets the DividerView.
            if (viewType == TYPE_TITLE || viewType == TYPE_EXCEPTIONS_TITLE || viewType == TYPE_MESSAGE_BAR) {
                return new ItemViewHolder(viewType == TYPE_TITLE
                        ? new ElidedTextView(parent.getContext(), Utils.dpToPxRounded(18))
                        : viewType == TYPE_MESSAGE_BAR
                        ? new MessageBar(parent.getContext())
                        : new DividerView(parent.getContext()));
            }
            if (viewType == TYPE_RADIO_SELECTION) {
                RadioGroup group = new RadioGroup(parent.getContext());
                group.setOrientation(RadioGroup.VERTICAL);
                // Choice 2 maps to "everybody", 3 to "my contacts" and any other value to
                // "nobody", for both the label and the view id.
                int[] selectionOrder = presenter.getSelectionOrder();
                for (int i = 0; i < selectionOrder.length; i++) {
                    RadioButton radioButton = new RadioButton(parent.getContext());
                    int choice = selectionOrder[i];
                    radioButton.setText("     " + getString(choice == 2 ? R.string.everybody
                            : (choice == 3
                            ? R.string.my_contacts : R.string.nobody)));
                    radioButton.setTypeface(Fonts.body());
                    radioButton.setId(choice == 2
                            ? R.id.privacy_choice_everybody
                            : (choice == 3 ?
                            R.id.privacy_choice_my_contacts : R.id.privacy_choice_nobody));
                    radioButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);
                    group.addView(radioButton, LayoutParamsFactory.createLinearParamsFull(-1, Utils.dpToPxRounded(56), 0,
                            Utils.dpToPxRounded(12), 0, 0, 0));
                    radioButton.setChecked(presenter.isChoice(choice));
                    radioButton.setTextColor(ThemeColors.getColor(ThemeColors.primaryText));
                    // Thin divider views go between buttons but not after the last one.
                    if (i != selectionOrder.length - 1) {
                        View divider = new View(parent.getContext());
                        divider.setBackgroundColor(ThemeColors.getColor(ThemeColors.divider));
                        group.addView(divider, LayoutParamsFactory.createLinearParams(-1, 1));
                    }
                }
                // The group's checked state comes only from isChoice at creation, because
                // onBindViewHolder does not touch this row.
                group.setOnCheckedChangeListener(this::onRadioChanged);
                group.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
                return new ItemViewHolder(group);
            }
            if (viewType == TYPE_SECTION_TITLE) {
                AppCompatTextView view = new AppCompatTextView(parent.getContext()) {
                    @Override
                    protected void onDraw(Canvas canvas) {
                        // The tag set in onBindViewHolder decides whether a 1 px line is drawn
                        // along the top edge.
                        if (getTag() != null) {
                            canvas.drawLine(0, 0, getWidth(), 1,
                                    ThemeColors.dividerPaint);
                        }
                        super.onDraw(canvas);
                    }
                };
                // Mutated so the accent tint stays local to this row's drawable.
                Drawable drawable = androidx.core.content.ContextCompat.getDrawable(getActivity(), R.drawable.outline_person_add_black_24)
                        .mutate();
                drawable.setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.accent), PorterDuff.Mode.SRC_IN));
                view.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                view.setCompoundDrawablePadding(Utils.dpToPxRounded(24));
                view.setText(R.string.add_contact);
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(-1, Utils.dpToPxRounded(48));
                params.leftMargin = Utils.dpToPxRounded(4);
                view.setLayoutParams(params);
                view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);
                view.setTypeface(Fonts.button());
                view.setTextColor(ThemeColors.getColor(ThemeColors.accent));
                view.setPadding(Utils.dpToPxRounded(16), 0, 0, 0);
                view.setIncludeFontPadding(false);
                view.setGravity(Gravity.CENTER_VERTICAL);
                view.setClickable(true);
                view.setBackground(Utils.getSelectableBackground(view.getContext()));
                return new RecyclerView.ViewHolder(view) {
                    {
                        view.setOnClickListener(view1 -> onAddClicked(view1));
                    }

                    private void onAddClicked(View view) {
                        // Passes true for the allow list's add row and false for the exclude
                        // list's add row.
                        presenter.openExceptionsEditor(getAdapterPosition() == alwaysAllowEndPos);
                    }
                };
            }
            // The closing row shows the presenter's description text.
            if (viewType == TYPE_CONTACT + 1) {
                return new ItemViewHolder(
                        new SectionHeaderView(parent.getContext()));
            }
            FrameLayout view = (FrameLayout) getLayoutInflater()
                    .inflate(R.layout.view_common_group_card_item, parent, false);
            return new ContactViewHolder(view);
        }

        class ContactViewHolder extends RecyclerView.ViewHolder {
            private final ImageView icon;
            private final TextView nameText;
            private final TextView infoText;

            ContactViewHolder(FrameLayout view) {
                super(view);
                View linearLayout = view.findViewById(R.id.linear_layout);
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) linearLayout.getLayoutParams();
                // Leaves room for the 56 dp close button added at the end of the row.
                layoutParams.rightMargin = Utils.dpToPxRounded(56);
                linearLayout.setLayoutParams(layoutParams);
                icon = view.findViewById(R.id.image_view);
                nameText = view.findViewById(R.id.first_tv);
                infoText = view.findViewById(R.id.second_tv);
                nameText.setTypeface(Fonts.title());
                nameText.setTextSize(16);
                infoText.setTypeface(Fonts.body());
                nameText.setTextColor(ThemeColors.getColor(ThemeColors.primaryText));
                infoText.setTextColor(ThemeColors.getColor(ThemeColors.secondaryText));
                view.setClickable(true);

                ImageButton closeBtn = new ImageButton(view.getContext());
                view.addView(closeBtn, LayoutParamsFactory.createFrameParamsWithGravity(Utils.dpToPxRounded(56), Utils.dpToPxRounded(56), Gravity.END | Gravity.CENTER_VERTICAL));
                closeBtn.setBackground(ThemeColors.createCircleSelector(Utils.dpToPxRounded(56), 0, ThemeColors.getColor(ThemeColors.accent)));
                closeBtn.setImageResource(R.drawable.ic_close_white_24dp);
                closeBtn.setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.primaryText), PorterDuff.Mode.SRC_IN));
                closeBtn.setOnClickListener(view1 -> onRemoveClicked(view1));
            }

            private void onRemoveClicked(View view) {
                // The same position-to-list mapping as in onBindViewHolder, so the removed index
                // matches the user shown in the row.
                boolean isExcluded =  neverAllowFirstPos != -1 && getAdapterPosition() >= neverAllowFirstPos;
                int pos = getAdapterPosition();
                presenter.removeException(isExcluded, pos - (isExcluded ? neverAllowFirstPos : alwaysAllowFirstPos));
            }

            void bind(User person) {
                nameText.setText(person.getPrefixedName());
                // Only contacts show their phone number; others show "---".
                infoText.setText(person.isContact() ? person.e164Phone : "---");
                Bitmap placeHolder = AvatarUtils
                        .createPlaceholder(person.getDisplayName(), person.color,
                        Utils.dpToPxRounded(40));
                // Clearing cancels any load still running for a recycled row before the
                // placeholder is set.
                com.bumptech.glide.Glide.with(PrivacySettingsFragment.this).clear(icon);
                icon.setImageBitmap(placeHolder);
                // With no picture URL the generated placeholder stays; otherwise it serves as both
                // the placeholder and the thumbnail while the image loads.
                if (!Utils.isBlank(person.getPictureUrl())) {
                    com.bumptech.glide.Glide
                            .with(PrivacySettingsFragment.this)
                            .load(person.getPictureUrl())
                            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                            .placeholder(icon.getDrawable())
                            .thumbnail(com.bumptech.glide.Glide.with(PrivacySettingsFragment.this)
                                    .load(placeHolder))
                            .circleCrop()
                            .into(icon);
                }
            }
        }
    }
}
