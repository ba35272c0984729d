/*
 * Shows the user's payment methods as cards in a RecyclerView. A PmListPresenter owns the list and
 * the per-entry busy states, and this fragment implements PmListView so the presenter can open
 * dialogs, start the add flow and refresh rows. On each count query the adapter reads the
 * presenter and picks one of three shapes: a single loading row, a single empty-state row, or one
 * AccountCard per entry. The positions it works out are stored in fields that getItemViewType,
 * onBindViewHolder and the item decoration read later. Card actions and the floating add button
 * call the presenter, and the add flow's result returns through onDataReceived.
 */
package app.payments2;

import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.DialogBuilder;
import com.cyvevo.ondjoss.components.ItemViewHolder;
import com.cyvevo.ondjoss.components.TextInputDialog;
import com.cyvevo.ondjoss.widget.CheckableItemView;
import com.cyvevo.ondjoss.widget.FAB;
import com.cyvevo.ondjoss.widget.IconListItemView;

import app.base.Navigator;
import app.base2.RecyclerHostFragment;
import app.phoneauth.PhoneAuthFragment;
import app.rpc.FileEntry;
import app.util.KeyboardUtils;
import app.util.Fonts;
import app.util.LayoutParamsFactory;
import app.util.RelativeTimeUtils;
import app.util.SystemServices;
import app.util.ThemeColors;
import app.util.ColorUtils;
import app.util.Utils;
import app.widget.InviteView;
import app.widget.LoadingView;

import java.util.ArrayList;
import java.util.function.Consumer;

public class PaymentMethodsFragment extends RecyclerHostFragment implements PmListView {

    private PmListPresenter presenter;
    /**
     * Position of the loading row, or -1 when the presenter is not loading; getItemCount rewrites
     * it.
     */
    private int headerPosition;
    /**
     * First card position, inclusive; listEnd is exclusive. With three entries they are 0 and 3,
     * and both stay -1 when no cards are shown.
     */
    private int listStart;
    private int listEnd;
    /**
     * Position of the empty-state row, or -1 whenever at least one card or the loading row is
     * shown.
     */
    private int emptyPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes2(R.string.payment_methods);
        // The presenter is created here, before any view exists, so that the reload at the end of
        // onViewCreated finds it.
        presenter = new PmListPresenter(this);
        // Without this flag onCreateOptionsMenu is never called and the help icon does not appear.
        setHasOptionsMenu(true);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // mutate() gives this menu icon its own drawable state, so the tint does not spread to
        // other uses of the same resource.
        menu.add(R.string.help).setIcon(R.drawable.outline_help_outline_black_24).setOnMenuItemClickListener(this::showReceivingAccountHelp).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS).getIcon().mutate().setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.ICON_COLOR), PorterDuff.Mode.SRC_IN));

    }


    private boolean showReceivingAccountHelp(MenuItem menuItem) {
        // The positive button has a null listener, so it only closes the dialog; returning true
        // marks the menu click as handled.
        DialogBuilder.create(requireContext()).setTitle(R.string.receiving_account).setMessage(R.string.receiving_account_help_txt).setPositiveButton(R.string.understood, null).setCancelable(true).show();
        return true;
    }


    @Override
    public void showRenameDialog(FileEntry entry, Consumer<TextInputDialog> consumer) {
        TextInputDialog dialog = new TextInputDialog(requireActivity());
        dialog.setTitle(R.string.label);
        // The current label is prefilled and kept to one line, and select-all-on-focus makes the
        // first keystroke replace it.
        dialog.getInput().setText(entry.summary);
        dialog.getInput().setMaxLines(1);
        dialog.getInput().setSingleLine();
        dialog.getInput().setSelectAllOnFocus(true);
        dialog.getInput().requestFocus();
        dialog.getCancelButton().setOnClickListener(view -> dialog.dismiss());
        // Confirm does not dismiss the dialog itself; the consumer receives the dialog and decides
        // when to close it. Only cancel dismisses it here.
        dialog.getConfirmButton().setOnClickListener(view -> consumer.accept(dialog));
        dialog.show();
    }

    @Override
    public void openAddPaymentMethod() {
        // The result of the phone-auth screen comes back through onDataReceived with this request
        // code.
        Navigator.openForResult(requireContext(), PhoneAuthFragment.class, null, 31, this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            // With clipping turned off, children can draw past this view's bounds and padding.
            viewGroup.setClipChildren(false);
            viewGroup.setClipToPadding(false);
            viewGroup.setBackgroundColor(isFeatureEnabled() ? -1118482 : ThemeColors.BACKGROUND.getColor());
        }
        // The button goes into the inherited container, not into the list, so it stays fixed while
        // the cards scroll beneath it.
        FAB fab = new FAB(view.getContext());
        // Bottom-right, with 16dp margins from the right and bottom edges.
        container.addView(fab, LayoutParamsFactory.createFrameWithMargins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT, 0, 0, Utils.dpToPxRounded(16.0f), Utils.dpToPxRounded(16.0f)));
        fab.setImageResource(R.drawable.round_add_white_24);
        fab.setOnClickListener(this::onAddClick);
        super.onViewCreated(view, savedInstanceState);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // With no item animator, notifyItemChanged redraws a row in place instead of cross-fading
        // between old and new contents.
        recyclerView.setItemAnimator(null);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
                int bottom;
                // Only cards get offsets; the loading and empty rows fill the list with no
                // spacing.
                if (view instanceof AccountCard) {
                    int position = recyclerView.getChildAdapterPosition(view);
                    // Every card gets 6dp on all sides and 10dp more on the left and right, so
                    // 16dp horizontally. The card at listStart gets 10dp more on top.
                    // The card equal to listEnd - 1 gets 10dp more at the bottom, for 16dp on each
                    // outer edge. Every other card keeps the 6dp bottom through the early return.
                    int spacing = Utils.dpToPxRounded(6.0f);
                    rect.right = spacing;
                    rect.left = spacing;
                    rect.bottom = spacing;
                    rect.top = spacing;
                    rect.left = spacing + Utils.dpToPxRounded(10.0f);
                    rect.right += Utils.dpToPxRounded(10.0f);
                    // For three cards, position 0 gets 16dp on top and position 2 gets 16dp at the
                    // bottom. A single card meets both checks and gets 16dp on both.
                    if (position == listStart) {
                        rect.top += Utils.dpToPxRounded(10.0f);
                    }
                    if (position == listEnd - 1) {
                        bottom = rect.bottom + Utils.dpToPxRounded(10.0f);
                    } else {
                        return;
                    }
                    rect.bottom = bottom;
                }
            }
        });
        recyclerView.setAdapter(
                new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                    @Override
                    public int getItemCount() {
                        // Section positions are recomputed on every count query
                        headerPosition = -1;
                        listStart = -1;
                        listEnd = -1;
                        emptyPosition = -1;
                        int count;
                        // Loading takes priority over data: while it lasts, the list is just one
                        // loading row, even if entries are already known.
                        if (presenter.isLoading()) {
                            headerPosition = 0;
                            count = 1;
                        } else {
                            ArrayList<FileEntry> paymentMethods = presenter.getPaymentMethods();
                            if (paymentMethods.isEmpty()) {
                                emptyPosition = 0;
                                count = 1;
                            } else {
                                listStart = 0;
                                // listStart is 0, so four entries give listEnd 4 and a count of 4.
                                int size = listStart + paymentMethods.size();
                                listEnd = size;
                                count = size;
                            }
                        }
                        return count;
                    }

                    @Override
                    public int getItemViewType(int position) {
                        // Results depend on the fields set by the latest getItemCount. Unused
                        // sections hold -1, which no real position matches; with listStart and
                        // listEnd both -1 the range check is always false.
                        if (position == headerPosition) {
                            // Types 1, 2 and 3 must match the branches in onCreateViewHolder.
                            return 1;
                        }
                        if (position >= listStart && position < listEnd) {
                            return 2;
                        }
                        if (position == emptyPosition) {
                            return 3;
                        }
                        throw new IllegalStateException("Unknown viewType for position " + position);
                    }

                    @Override
                    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                        View itemView = holder.itemView;
                        // Only card rows need binding; the loading and empty rows are static once
                        // created.
                        if (itemView instanceof AccountCard) {
                            ((AccountCard) itemView).bind(presenter.getPaymentMethods().get(position - listStart), position);
                        }
                    }

                    @Override
                    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
                        if (viewType == 1) {
                            LoadingView loadingView = new LoadingView(viewGroup.getContext());
                            FrameLayout frameLayout = new FrameLayout(viewGroup.getContext());
                            // The loader is centred in a full-size frame, and the 24dp bottom
                            // margin shifts it slightly above true centre.
                            frameLayout.addView(loadingView, LayoutParamsFactory.createFrameWithMargins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER, 0, 0, 0, Utils.dpToPxRounded(24.0f)));
                            frameLayout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            return new ItemViewHolder(frameLayout);
                        } else if (viewType == 2) {
                            AccountCard accountCard = new AccountCard(viewGroup.getContext());
                            // Each card gets 12dp rounded corners, and its background colour
                            // resource is chosen from presenter.isDarkTheme().
                            accountCard.setRadius(Utils.dpToPxRounded(12.0f));
                            accountCard.setCardBackgroundColor(ColorUtils.getColor(presenter.isDarkTheme() ? R.color.cardview_light_background : R.color.cardview_dark_background));
                            accountCard.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            return new ItemViewHolder(accountCard);
                        } else if (viewType == 3) {
                            FrameLayout emptyFrame = new FrameLayout(viewGroup.getContext());
                            InviteView inviteView = new InviteView(viewGroup.getContext());
                            emptyFrame.addView(inviteView, LayoutParamsFactory.createFrameWithGravity(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                            // The invite view shows only its title and subtitle; the image and the
                            // button are hidden.
                            inviteView.getImage().setVisibility(View.GONE);
                            inviteView.getTitle().setText(R.string.no_means_of_payment);
                            inviteView.getButton().setVisibility(View.GONE);
                            inviteView.getSubtitle().setText(R.string.no_means_of_payment_desc);
                            emptyFrame.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            return new ItemViewHolder(emptyFrame);
                        } else {
                            throw new IllegalArgumentException("Unknown viewType " + viewType);
                        }
                    }
                });
        // The load starts only after the adapter is attached, so the presenter's later
        // notifyItemChanged calls have an adapter to refresh.
        presenter.reloadPaymentMethods();
    }


    private void onAddClick(View view) {
        presenter.onAddClicked();
    }

    @Override
    public void onDataReceived(int requestCode, boolean ok, Bundle data) {
        // The base class handles the result first; then the presenter gets the same code, success
        // flag and data, including the add-method result.
        super.onDataReceived(requestCode, ok, data);
        presenter.onActivityResult(requestCode, ok, data);
    }

    @Override
    public void confirmRemovePaymentMethod(FileEntry user, Runnable runnable) {
        // The dialog's title is the entry's author field. The runnable runs only through the
        // destructive button; cancel and back run nothing.
        DialogBuilder.create(requireContext()).setTitle(user.author).setMessage(R.string.payment_method_delete_alert).setDestructiveButton(R.string.remove_payment_method, (di, i) -> runAfterPaymentDelete(runnable, di, i)).setNegativeButton(R.string.cancel, null).setCancelable(true).show();
    }

    // app.payments2.PmListView
    @Override
    public void notifyItemChanged(int position) {
        // Posting defers the refresh to the view's message queue, so it never runs inside a layout
        // or scroll pass, where RecyclerView rejects change notifications. With no adapter
        // attached, the call does nothing.
        if (recyclerView.getAdapter() != null) {
            recyclerView.post(() -> {
                refreshAdapterItem(position);
            });
        }
    }

    private void refreshAdapterItem(int position) {
        // A negative position, such as -1, means refresh everything: getItemCount runs again and
        // every row is rebound, which is how a change between loading, empty and list is shown.
        if (position < 0) {
            recyclerView.getAdapter().notifyDataSetChanged();
        } else {
            recyclerView.getAdapter().notifyItemChanged(position);
        }
    }

    private static void runAfterPaymentDelete(Runnable runnable, DialogInterface dialogInterface, int i) {
        // The dialog and button index are ignored; only the presenter's runnable matters.
        runnable.run();
    }

    // app.payments2.PmListView
    @Override
    public void confirmRemoveReceivingAccount(FileEntry user, Runnable runnable) {
        // Same flow as confirmRemovePaymentMethod but with the receiving-account warning text. The runnable runs
        // only on confirm.
        DialogBuilder.create(requireContext()).setTitle(user.author).setMessage(R.string.receiving_account_delete_alert).setDestructiveButton(R.string.remove_payment_method, (di, i) -> runAfterAccountDelete(runnable, di, i)).setNegativeButton(R.string.cancel, null).setCancelable(true).show();
    }

    private static void runAfterAccountDelete(Runnable runnable, DialogInterface dialogInterface, int i) {
        runnable.run();
    }

    /**
     * One card per payment method. Its views are built once in the constructor, and bind sets
     * their text, state and listeners again each time the card is reused for another entry. It is
     * an inner class so it can reach the presenter and the fragment's strings and error display.
     */
    private class AccountCard extends CardView {

        private final ImageView avatarView;
        private final TextView subtitle;
        private final TextView title;
        private final CheckableItemView receivingSwitch;
        private final IconListItemView labelRow;
        private final IconListItemView accountRow;
        private final ImageButton moreButton;

        public AccountCard(Context context) {
            super(context);
            FrameLayout frameLayout = new FrameLayout(context);
            addView(frameLayout, LayoutParamsFactory.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            LinearLayout linearLayout = new LinearLayout(context);
            frameLayout.addView(linearLayout, LayoutParamsFactory.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            title = new TextView(context);
            // The 60dp left margin clears the avatar (12dp inset plus 36dp width leaves a 12dp
            // gap). The 64dp right margin clears the 48dp-wide overflow button.
            linearLayout.addView(title, LayoutParamsFactory.createLinearWithMargins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, Utils.dpToPxRounded(60.0f), Utils.dpToPxRounded(12.0f), Utils.dpToPxRounded(64.0f), 0));
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
            title.setTextColor(ThemeColors.getColor(ThemeColors.PRIMARY_TEXT));
            title.setTypeface(Fonts.getTitleTypeface());
            title.setMaxLines(1);
            title.setEllipsize(TextUtils.TruncateAt.END);
            subtitle = new TextView(context);
            linearLayout.addView(subtitle, LayoutParamsFactory.createLinearWithMargins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, Utils.dpToPxRounded(60.0f), 0, Utils.dpToPxRounded(64.0f), 0));
            subtitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.0f);
            subtitle.setTextColor(ThemeColors.getColor(ThemeColors.SECONDARY_TEXT));
            subtitle.setTypeface(Fonts.getBodyTypeface());
            moreButton = new ImageButton(context);
            // Top-right, giving a 48x56dp touch target.
            frameLayout.addView(moreButton, LayoutParamsFactory.createFrameWithGravity(Utils.dpToPxRounded(48.0f), Utils.dpToPxRounded(56.0f), Gravity.TOP | Gravity.RIGHT));
            moreButton.setImageResource(R.drawable.outline_more_vert_black_24);
            moreButton.setColorFilter(ThemeColors.getColor(ThemeColors.ICON_COLOR));
            moreButton.setBackground(KeyboardUtils.createButtonBackground(context));
            avatarView = new ImageView(context);
            // The avatar is added to the card after the content frame, so it draws above it.
            addView(avatarView, LayoutParamsFactory.createFrameWithMargins(Utils.dpToPxRounded(36.0f), Utils.dpToPxRounded(36.0f), Gravity.TOP | Gravity.LEFT, Utils.dpToPxRounded(12.0f), Utils.dpToPxRounded(12.0f), 0, 0));
            // A 12dp gap and a one-pixel line separate the title block from the detail rows below.
            addDivider(linearLayout, 0, Utils.dpToPxRounded(12.0f), 0, 0);
            labelRow = new IconListItemView(context, false);
            linearLayout.addView(labelRow, LayoutParamsFactory.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            accountRow = new IconListItemView(context, false);
            linearLayout.addView(accountRow, LayoutParamsFactory.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            receivingSwitch = new CheckableItemView(context);
            linearLayout.addView(receivingSwitch, LayoutParamsFactory.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        private void addDivider(LinearLayout linearLayout, int marginLeft, int marginTop, int marginRight, int marginBottom) {
            View view = new View(linearLayout.getContext());
            view.setBackgroundColor(ThemeColors.DIVIDER.getColor());
            // The line is full width and one pixel tall, with a weight of 0 and the caller's
            // margins.
            linearLayout.addView(view, LayoutParamsFactory.createLinearWithMargins(ViewGroup.LayoutParams.MATCH_PARENT, 1, 0, marginLeft, marginTop, marginRight, marginBottom));
        }


        private void onReceivingChanged(FileEntry entry, int position, CompoundButton compoundButton, boolean checked) {
            // The switch's new state, the entry and its bind-time position go to the presenter,
            // which owns the request and the busy state.
            presenter.setFlag(checked, entry, position);
        }


        private void copyPhoneNumber(FileEntry entry, DialogInterface dialogInterface, int i) {
            // The entry's author field, which the label row shows under the phone-number caption,
            // is copied as plain text. The toast then confirms the copy.
            SystemServices.getClipboardManager().setPrimaryClip(ClipData.newPlainText("phone_number", entry.author));
            Toast.makeText(getContext(), R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();

        }


        private void onLabelClick(FileEntry entry, View view) {
            // Busy states are keyed by the entry's pageCount. While a removal of this entry is
            // pending, the copy dialog is replaced by an error message.
            if (presenter.isRemoving(entry.pageCount)) {
                PaymentMethodsFragment.this.showErrorCode(R.string.deleting);
                return;
            }
            DialogBuilder.create(getContext()).setItems(new CharSequence[]{getResources().getString(R.string.copy_phone_number)}, (dialogInterface, i) -> copyPhoneNumber(entry, dialogInterface, i)).show();
        }


        private void onAccountRowClick(FileEntry entry, int position, View view) {
            // A second rename is refused while one for the same pageCount is still running.
            if (presenter.isRenaming(entry.pageCount)) {
                PaymentMethodsFragment.this.showErrorCode(R.string.please_wait);
            } else {
                presenter.showRenameDialog(entry, position);
            }
        }


        private boolean onEditMenuItem(FileEntry entry, int position, MenuItem item) {
            // Returning true consumes the menu click; the rename dialog itself comes from the
            // presenter through showRenameDialog.
            presenter.showRenameDialog(entry, position);
            return true;
        }


        private boolean onRemoveMenuItem(FileEntry entry, int position, MenuItem item) {
            // The presenter decides which confirmation to show, so removal runs only after the
            // user confirms.
            presenter.onRemoveRequested(entry, position);
            return true;
        }


        private void showOverflowMenu(FileEntry entry, int position, View view) {
            // Same guard as the label row: no menu while this entry is being deleted.
            if (presenter.isRemoving(entry.pageCount)) {
                PaymentMethodsFragment.this.showErrorCode(R.string.deleting);
                return;
            }
            PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
            popupMenu.getMenu().add(R.string.edit_label).setOnMenuItemClickListener((menuItem) -> {
                return onEditMenuItem(entry, position, menuItem);
            });
            popupMenu.getMenu().add(R.string.remove_payment_method).setOnMenuItemClickListener((menuItem) -> {
                return onRemoveMenuItem(entry, position, menuItem);
            });
            popupMenu.show();
        }

        /**
         * The position captured by the listeners is the adapter position at bind time. Every
         * listener is replaced on each bind, so a recycled card never acts on its previous entry.
         */
        public void bind(FileEntry entry, int position) {
            title.setText(entry.cover.name);
            // lastModified is in seconds. Multiplying by the long 1000L gives milliseconds in long
            // arithmetic, so large second counts cannot overflow an int.
            String addedText = PaymentMethodsFragment.this.getString(R.string.added) + " " + app.util.RelativeTimeUtils.formatDateWithTime(entry.lastModified * 1000L).toLowerCase();
            // While removal is pending, the subtitle shows the deleting text instead of the date
            // added.
            subtitle.setText(presenter.isRemoving(entry.pageCount) ? PaymentMethodsFragment.this.getString(R.string.deleting) : addedText);
            labelRow.bindWithoutIcon(entry.author, getResources().getString(R.string.phone_number), true);
            // Bit 0 of pageIndex selects a fixed label text. Otherwise the summary is used, or the
            // undefined text when it is blank. For example, pageIndex 3 has bit 0 set, so it gets
            // the fixed text, and bit 1 set, so the switch is on.
            accountRow.bindWithoutIcon((entry.pageIndex & 1) != 0 ? PaymentMethodsFragment.this.getString(R.string.ondjoss_number) : !Utils.isBlank(entry.summary) ? entry.summary : PaymentMethodsFragment.this.getString(R.string.undefined), PaymentMethodsFragment.this.getString(R.string.label), true);
            boolean isFlagging = presenter.isFlagging(entry.pageCount);
            // While a flag request for this entry is running, both on and off summaries read
            // loading, and the next line disables the switch.
            receivingSwitch.bind(PaymentMethodsFragment.this.getString(R.string.receiving_account), false, PaymentMethodsFragment.this.getString(isFlagging ? R.string.loading : R.string.receiving_account_summary_on), PaymentMethodsFragment.this.getString(isFlagging ? R.string.loading : R.string.receiving_account_summary_off));
            receivingSwitch.setEnabled(!isFlagging);
            // The listener is cleared before setChecked so that restoring the stored state does
            // not fire onReceivingChanged and send a setFlag the user never asked for.
            receivingSwitch.setOnCheckedChangeListener(null);
            receivingSwitch.setChecked((entry.pageIndex & 2) != 0);
            receivingSwitch.setOnCheckedChangeListener((compoundButton, checked) -> {
                onReceivingChanged(entry, position, compoundButton, checked);
            });
            // The avatar is loaded from the same cover name used as the title, cached on disk,
            // cropped to a circle and shown over a 36dp placeholder until it loads.
            com.bumptech.glide.Glide.with(avatarView).load(entry.cover.name).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).placeholder(ThemeColors.createPlaceholder(Utils.dpToPxRounded(36.0f), -1052689)).centerCrop().circleCrop().into(avatarView);
            labelRow.setOnClickListener(view -> {
                onLabelClick(entry, view);
            });
            // Rows with bit 0 set cannot be clicked or focused. For other rows, the next line also
            // drops the click listener while removal is pending.
            accountRow.setClickable((entry.pageIndex & 1) == 0);
            accountRow.setFocusable((entry.pageIndex & 1) == 0);
            accountRow.setOnClickListener((presenter.isRemoving(entry.pageCount) || (entry.pageIndex & 1) != 0) ? null : view -> {
                onAccountRowClick(entry, position, view);
            });

            // Entries with bit 0 set get no overflow button, so they cannot be renamed or removed
            // from the card.
            moreButton.setVisibility((entry.pageIndex & 1) != 0 ? GONE : VISIBLE);
            moreButton.setOnClickListener((entry.pageIndex & 1) != 0 ? null : v -> {
                showOverflowMenu(entry, position, v);
            });
        }
    }
}
