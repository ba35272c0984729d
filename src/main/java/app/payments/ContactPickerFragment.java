/*
 * Shows a grid list for picking a payment recipient: a row of contact cells, an invite row, an
 * optional self-contact row, and then phonebook contacts or a progress, empty or permission
 * placeholder. Every piece of data comes from the parent fragment through Callbacks, and clicks
 * and search text go back to it. getItemCount recomputes the section position fields on every
 * call, and the span lookup, item decoration, view types, binding and click routing all read those
 * fields. The grid is built only once a non-zero width is known, either at onViewCreated or at the
 * next pre-draw pass.
 */
package app.payments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.RecyclerAdapters;
import com.cyvevo.ondjoss.widget.IconListItemView;
import com.cyvevo.ondjoss.widget.MessageBar;

import java.util.List;

import app.base.BaseListFragment;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import app.contacts.Contact;
import app.ui.DividerView;
import app.ui.MessageBubbleView;
import app.util.AvatarUtils;
import app.util.ColorUtils;
import app.util.Fonts;
import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;
import app.widget.InviteView;

public class ContactPickerFragment extends BaseListFragment {
    /**
     * The parent fragment, which supplies all list data and receives every click. It is set in
     * onCreate and used by every later callback.
     */
    private Callbacks host;
    /**
     * Section positions below are rewritten by getItemCount. A section that is absent holds -1,
     * and each range pair is start inclusive and end exclusive.
     */
    private int invitePosition;
    private int addPosition;
    private int phoneEntryPosition;
    private int loadingPosition;
    private int phoneHeaderPosition;
    private int progressPosition;
    private int permissionPosition;
    private int emptyPosition;
    private int contactsStart;
    private int contactsEnd;
    private int recentHeaderPosition;
    private int contactsHeaderPosition;
    private int recentStart;
    private int recentEnd;
    private MenuItem searchMenuItem;
    private SearchView searchView;
    private EditText searchEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The search item is added in onCreateOptionsMenu, which runs only when options menus are
        // enabled.
        setHasOptionsMenu(true);
        Fragment parent = getParentFragment();
        // Hosting this fragment in a parent that does not implement Callbacks fails fast here,
        // rather than with a null host later in a callback.
        if (!(parent instanceof Callbacks)) {
            throw new AssertionError();
        }
        host = (Callbacks) parent;

        setTitle(R.string.beneficiary_recipient);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        searchMenuItem = menu.add(R.string.action_search);
        searchMenuItem.setIcon(R.drawable.ic_search_black_24dp);
        searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        SearchView searchView = createSearchView();
        LinearLayout searchEditFrame = (LinearLayout) searchView.findViewById(
                R.id.search_edit_frame);
        // Shifts the query field 10 units from the collapse icon and removes its right margin, so
        // the text fills the toolbar.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) searchEditFrame.getLayoutParams();
        params.leftMargin = Utils.dpToPxRounded(10);
        params.rightMargin = 0;

        // Clears the plate background so the toolbar colour shows through behind the query field.
        searchView.findViewById(R.id.search_plate).setBackgroundColor(Color.TRANSPARENT);

        searchMenuItem.setActionView(searchView);
        // COLLAPSE_ACTION_VIEW keeps the item as an icon until tapped, and the expand and collapse
        // listeners below then fire.
        searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Each keystroke goes straight to the host, which is expected to refilter the
                // lists it returns.
                host.setSearchQuery(query);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to SearchView's default handling; the query has
                // already reached the host while typing.
                return false;
            }
        });

        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Expansion is allowed only if the last getItemCount found contacts or cells to
                // show. Before getItemCount first runs both fields are 0, not -1, so expansion is
                // allowed then. Returning false keeps the item collapsed.
                boolean shouldExpand = (contactsStart != -1 || recentStart != -1);
                if (shouldExpand) {
                    // Posted so the keyboard is requested after the action view has expanded and
                    // can take focus.
                    Utils.post(() -> KeyboardUtils.showKeyboard(searchView));
                } else {
                    showToast("No data");
                }
                return shouldExpand;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // A null query tells the host to drop the filter when search closes.
                host.setSearchQuery(null);
                return true;
            }
        });

        if (searchMenuItem.getIcon() != null) {
            // mutate() gives this icon its own drawable state, so tinting it does not recolour
            // other users of the same resource.
            Drawable drawable = searchMenuItem.getIcon().mutate();
            drawable.setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.TOOLBAR_ICON), PorterDuff.Mode.SRC_IN));
        }
    }

    @Override
    public void onDestroyView() {
        // The host is told before super tears the view down, while the list still exists.
        host.onViewDestroyed();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The host is told before super and before the grid and adapter are set up in
        // layoutWhenMeasured.
        host.onViewReady();
        super.onViewCreated(view, savedInstanceState);
        layoutWhenMeasured(view);
    }

    private SearchView createSearchView() {
        // Stores the view in the field as well as returning it; onCreateOptionsMenu then works
        // with the same instance.
        searchView = new SearchView(requireContext());
        searchView.setSubmitButtonEnabled(false);
        // The id looks up the inner query field inside the SearchView, so hint, font and colours
        // can be styled directly.
        searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
        searchEditText.setHint(getString(R.string.direct_pay_contact_search_hint, host.getOwnerName()));
        searchEditText.setTypeface(Fonts.getDefault());
        searchEditText.setPadding(0, 0, 0, 0);
        searchEditText.setTextColor(ThemeColors.getColor(ThemeColors.TOOLBAR_TEXT));
        searchEditText.setHintTextColor(
                ColorUtils.getResolvedColor(R.color.grey_500));

        return searchView;
    }

    private void setupGrid(final int screenWidth) {
        final int cellPadding = Utils.dpToPxRounded(6);
        final int itemWidth = Utils.dpToPxRounded(56);
        // Columns are the usable width (width minus a 20-unit margin) divided by one cell (item
        // plus padding on both sides), with at least 1. Example: cellPadding 18, itemWidth 168 and
        // margin 60 give (1080 − 60) / (36 + 168) = 5 columns for a width of 1080.
        final int spanCount = Math.max((screenWidth - Utils.dpToPxRounded(20)) / (cellPadding * 2 + itemWidth), 1);

        GridLayoutManager manager = new GridLayoutManager(requireActivity(), spanCount);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Only contact-row cells take one column each; every other row fills the whole
                // width. With no row, both bounds are -1 and nothing matches.
                if (position >= recentStart && position < recentEnd) {
                    return 1;
                } else {
                    return spanCount;
                }
            }
        });

        // All list wiring happens here rather than in onViewCreated because spanCount needs the
        // measured width.
        listView.setLayoutManager(manager);
        // Animations are switched off, since getItemCount can shift every section position at once
        // when the host data changes.
        listView.setItemAnimator(null);
        listView.setInstantClick(true);
        listView.setOnItemClickListener((view, position) -> onItemClick(view, position));

        listView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Only contact-row cells get spacing; every other row keeps zero offsets.
                if (!(view instanceof ContactItemView)) {
                    return;
                }

                Object tag = view.getTag();
                // Prefers the position that bind stored as a tag, because getChildAdapterPosition
                // can return -1 for a view not yet laid out.
                int position = tag != null ? (Integer) tag : parent.getChildAdapterPosition(view);
                outRect.top = outRect.bottom = Utils.dpToPxRounded(8);
                outRect.left = outRect.right = cellPadding;
                // Without a known position, only the base padding applies.
                if (position == -1) {
                    return;
                }

                // The first and last cells of the row get an extra 10 units on the outer side,
                // which insets the row from the list edges.
                if (position == recentStart) {
                    outRect.left += Utils.dpToPx(10);
                }

                if (position == recentEnd - 1) {
                    outRect.right += Utils.dpToPx(10);
                }
            }
        });

        listView.setAdapter(new RecyclerAdapters.AdapterDelegate() {
            // Assigns an adapter position to every section; unused sections get -1.
            @Override
            public int getItemCount() {
                int currentPosition = 0;
                // The top row is sized from getFilteredContacts, while the lower list uses
                // getRecentContacts.
                if (host.getFilteredContacts().isEmpty()) {
                    recentHeaderPosition = -1;
                    recentStart = -1;
                    recentEnd = -1;
                } else {
                    recentHeaderPosition = currentPosition++;
                    recentStart = currentPosition;
                    // The row always reserves spanCount cells, however many filtered contacts
                    // exist. Extra cells are bound with null and hidden, so the row fills exactly
                    // one grid line.
                    currentPosition += spanCount;
                    recentEnd = currentPosition;
                }

                // The contacts header divider exists only when the top row does.
                contactsHeaderPosition = recentHeaderPosition != -1 ? currentPosition++ : -1;
                // The invite, loading and phone-header positions are always assigned, so they are
                // never -1.
                invitePosition = currentPosition++;
                // The phone-entry divider and the self-contact row appear only when the host
                // reports the permission.
                if (host.hasPermission()) {
                    phoneEntryPosition = currentPosition++;
                    addPosition = currentPosition++;
                } else {
                    phoneEntryPosition = -1;
                    addPosition = -1;
                }

                loadingPosition = currentPosition++;
                phoneHeaderPosition = currentPosition++;

                // These are reset on every call, so a placeholder or range from earlier data
                // cannot survive into the new layout.
                progressPosition = -1;
                permissionPosition = -1;
                emptyPosition = -1;
                contactsStart = -1;
                contactsEnd = -1;

                // Exactly one of progress, permission, empty or the contact range is filled.
                // Example: 5 columns, permission granted, 3 contacts, non-empty filter gives
                // header 0, row 1–5, contacts header 6, invite 7, phone entry 8, add 9, loading
                // 10, phone header 11, contacts 12–14 and a count of 15.
                if (host.isPhonebookEmpty()) {
                    progressPosition = currentPosition++;
                } else {
                    List<Contact> contacts = host.getRecentContacts();
                    // A null list is taken as missing contact access and shows the permission
                    // placeholder; an empty list shows the empty-phonebook placeholder.
                    if (contacts == null) {
                        permissionPosition = currentPosition++;
                    } else if (contacts.isEmpty()) {
                        emptyPosition = currentPosition++;
                    } else {
                        contactsStart = currentPosition;
                        currentPosition += contacts.size();
                        contactsEnd = currentPosition;
                    }
                }

                return currentPosition;
            }

            @Override
            public int getItemViewType(int position) {
                // Types are tested in a fixed order, and a position that matches no section
                // throws. This can happen if getItemCount has not run for the current data.
                if (position == recentHeaderPosition || position == phoneHeaderPosition) {
                    return 1;
                }

                if (position >= recentStart && position < recentEnd) {
                    return 2;
                }

                if (position == invitePosition) {
                    return 3;
                }

                // The self-contact row uses the same bubble view as phonebook contacts; binding
                // tells them apart by position.
                if ((position >= contactsStart && position < contactsEnd) ||
                        position == addPosition) {
                    return 4;
                }

                if (position == progressPosition) {
                    return 5;
                }

                if (position == emptyPosition) {
                    return 6;
                }

                if (position == permissionPosition) {
                    return 7;
                }

                // Type 8 is a plain divider, used by three otherwise empty positions.
                if (position == contactsHeaderPosition || position == loadingPosition ||
                        position == phoneEntryPosition) {
                    return 8;
                }

                throw new AssertionError("Unknown view type for position " + position);
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View itemView;
                switch (viewType) {
                    case 1:
                        itemView = new MessageBar(parent.getContext());
                        break;
                    case 2:
                        itemView = new ContactItemView(parent.getContext());
                        break;
                    case 3: {
                        // The invite row takes no clicks itself; a tap reaches onItemClick through
                        // the list's click listener, and isSelectable allows it by position.
                        IconListItemView invite = new IconListItemView(parent.getContext(), true);
                        itemView = invite;
                        itemView.setClickable(false);
                        itemView.setFocusable(false);
                        invite.setForeground(null);
                        invite.setTitleColor(ThemeColors.getColor(ThemeColors.ACCENT));
                        invite.setIconColor(ThemeColors.getColor(ThemeColors.ACCENT));
                        break;
                    }
                    case 4:
                        itemView = new MessageBubbleView(parent.getContext(), true);
                        break;
                    case 5:
                        FrameLayout progressAdapter = new FrameLayout(parent.getContext());
                        progressAdapter.addView(new ProgressBar(progressAdapter.getContext()),
                                LayoutParamsFactory.createFrameParamsWithMargins(Utils.dpToPxRounded(32),
                                        Utils.dpToPxRounded(32),
                                        Gravity.CENTER,
                                        0,
                                        Utils.dpToPxRounded(4),
                                        0,
                                        Utils.dpToPxRounded(4)));
                        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, so the
                        // placeholder spans the full row.
                        progressAdapter.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
                        itemView = progressAdapter;
                        break;
                    case 6: {
                        InviteView inviteView = new InviteView(parent.getContext());
                        inviteView.getTitle().setText(R.string.empty_phonebook);
                        inviteView.getSubtitle().setVisibility(View.GONE);
                        inviteView.getImage().setImageResource(R.drawable.outline_contacts_black_48);
                        inviteView.getImage().setColorFilter(ColorUtils.getResolvedColor(R.color.blue_grey_400), PorterDuff.Mode.SRC_IN);
                        inviteView.getButton().setVisibility(View.GONE);

                        FrameLayout inviteViewFrame = new FrameLayout(parent.getContext());
                        inviteViewFrame.addView(inviteView, LayoutParamsFactory.createFrameParamsWithMargins(-2,
                                -2,
                                Gravity.CENTER,
                                0,
                                0,
                                0,
                                Utils.dpToPxRounded(24)));
                        inviteViewFrame.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
                        itemView = inviteViewFrame;
                        break;
                    }
                    case 7: {
                        InviteView inviteView = new InviteView(parent.getContext());
                        inviteView.getTitle().setText(R.string.permission_required);
                        inviteView.getTitle().setTextColor(ColorUtils.getResolvedColor(R.color.deep_orange_400));
                        inviteView.getSubtitle().setText(R.string.permission_contact_sync_desc);
                        inviteView.getImage().setImageResource(R.drawable.ic_warning_deep_orange_400_48dp);
                        inviteView.getButton().setText(R.string.allow);
                        // The Allow button asks the host to request access. Once access is
                        // granted, the host's data gives a list and getItemCount drops this
                        // placeholder.
                        inviteView.getButton().setOnClickListener(v -> onAllowClicked(v));

                        FrameLayout inviteViewFrame = new FrameLayout(parent.getContext());
                        inviteViewFrame.addView(inviteView, LayoutParamsFactory.createFrameParamsWithMargins(-2,
                                -2,
                                Gravity.CENTER,
                                0,
                                0,
                                0,
                                Utils.dpToPxRounded(24)));
                        inviteViewFrame.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
                        itemView = inviteViewFrame;
                        break;
                    }
                    case 8:
                        itemView = new DividerView(parent.getContext());
                        break;
                    default:
                        throw new AssertionError("Unknown viewType " + viewType);
                }

                return new RecyclerAdapters.SectionViewHolder(itemView);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                View itemView = holder.itemView;
                if (itemView instanceof MessageBubbleView) {
                    // The self row binds getSelfContact; any other bubble indexes
                    // getRecentContacts by its offset from contactsStart.
                    Contact contact = position == addPosition ? host.getSelfContact() : host.getRecentContacts().get(position - contactsStart);
                    ((MessageBubbleView)itemView).setData(contact);
                } else if (itemView instanceof MessageBar) {
                    String text;
                    // Both header positions share the MessageBar type, so the text is chosen by
                    // position.
                    if (position == recentHeaderPosition) {
                        text = getString(R.string.recent_contacts_short);
                    } else {
                        text = getString(R.string.your_s_contacts, host.getOwnerName());
                    }

                    ((MessageBar) itemView).setText(text);
                } else if (itemView instanceof IconListItemView) {
                    ((IconListItemView) itemView).bindWithIcon(getString(R.string.enter_phone_number), null,
                            R.drawable.round_dialpad_black_24, false);
                } else if (itemView instanceof ContactItemView) {
                    ContactItemView itemView1 = (ContactItemView) itemView;

                    // The index is the offset into the top row. Cells past the end of the filtered
                    // list get null and are hidden as padding.
                    int localPosition = position - recentStart;
                    List<Contact> contacts = host.getFilteredContacts();
                    Contact contact = localPosition < contacts.size() ? contacts.get(localPosition) : null;
                    itemView1.bind(contact, position);
                }
            }

            @Override
            public boolean isSelectable(RecyclerView.ViewHolder holder) {
                View itemView = holder.itemView;
                // The invite row is checked by adapter position because its view is not clickable.
                // Hidden padding cells are disabled, so they are not selectable.
                return itemView instanceof MessageBubbleView ||
                        (itemView instanceof ContactItemView && itemView.isEnabled()) ||
                        holder.getAdapterPosition() == invitePosition;
            }


            private void onAllowClicked(View v) {
                host.onPermissionRequested();
            }
        });
    }

    /**
     * Indexes passed to the host are relative to their section, not adapter positions. Headers,
     * dividers and placeholders fall through and do nothing.
     */
    private void onItemClick(View view, int position) {
        if (position == invitePosition) {
            host.onInviteClicked();
        } else if (position >= recentStart && position < recentEnd) {
            host.onRecentClicked(position - recentStart);
        } else if (position >= contactsStart && position < contactsEnd) {
            host.onContactClicked(position - contactsStart);
        } else if (position == addPosition) {
            host.onAddClicked();
        }
    }

    private void layoutWhenMeasured(View view) {
        // Width falls back from laid-out width to measured width to the stored screen width. Only
        // when all three are 0 does setup wait for a pre-draw pass.
        int viewWidth = view.getWidth();
        if (viewWidth == 0) {
            viewWidth = view.getMeasuredWidth();
            if (viewWidth == 0) {
                viewWidth = Utils.screenSize.x;
            }
        }

        if (viewWidth == 0) {
            listView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Removed first, so the grid is built only once even though pre-draw fires on
                    // every frame.
                    listView.getViewTreeObserver().removeOnPreDrawListener(this);
                    int layoutWidth = listView.getWidth();
                    if (layoutWidth == 0) {
                        layoutWidth = listView.getMeasuredWidth();
                    }

                    setupGrid(layoutWidth);
                    // Returning true lets the current frame draw.
                    return true;
                }
            });
        } else {
            setupGrid(viewWidth);
        }
    }

    /**
     * One top-row cell: a 56-unit avatar above a single-line name that is cut off with an
     * ellipsis.
     */
    private static class ContactItemView extends FrameLayout {
        private final TextView name;
        private final ImageView avatar;

        public ContactItemView(Context context) {
            super(context);
            LinearLayout container = new LinearLayout(context);
            addView(container, LayoutParamsFactory.createFrameParams(-1, -2));
            container.setOrientation(LinearLayout.VERTICAL);
            container.setGravity(Gravity.CENTER_HORIZONTAL);

            avatar = new ImageView(context);
            container.addView(avatar, LayoutParamsFactory.createLinearParams(Utils.dpToPxRounded(56),
                    Utils.dpToPxRounded(56)));

            name = new TextView(context);
            container.addView(name, LayoutParamsFactory.createLinearParamsFull(-2, -2,
                    Gravity.CENTER_HORIZONTAL, 0, Utils.dpToPxRounded(4), 0, 0));
            name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            name.setTypeface(Fonts.getDefault());
            name.setTextColor(ThemeColors.getColor(ThemeColors.PRIMARY_TEXT));
            name.setSingleLine();
            name.setMaxLines(1);
            name.setEllipsize(TextUtils.TruncateAt.END);
        }

        void bind(Contact contact, int position) {
            // The tag lets the item decoration find this cell's position before layout assigns
            // one.
            setTag(position);
            // Cancels any image load still pending for a recycled cell, so an older contact's
            // avatar cannot arrive later and overwrite this one.
            Glide.with(this).clear(avatar);
            if (contact == null) {
                // INVISIBLE keeps the cell's space in the grid while hiding it, and disabling
                // makes isSelectable reject it.
                setVisibility(INVISIBLE);
                setEnabled(false);
            } else {
                setVisibility(View.VISIBLE);
                setEnabled(true);

                name.setText(contact.buildTitle());
                // A generated avatar is shown at once and is then used as the Glide placeholder
                // while the remote image loads.
                Bitmap bitmap = AvatarUtils.createAvatar(contact.buildTitle(), contact.getStatus(),
                        Utils.dpToPxRounded(56));
                avatar.setImageBitmap(bitmap);
                String avatarUrl = contact.getAvatarUrl();
                if (avatarUrl != null) {
                    Glide.with(this)
                            .load(avatarUrl)
                            .centerCrop()
                            .circleCrop()
                            .placeholder(avatar.getDrawable())
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into(avatar);
                }
            }
        }
    }

    /**
     * Implemented by the parent fragment. Methods supply list data, which is read again on every
     * count and bind, or receive user actions, with section-relative indexes.
     */
    public interface Callbacks {
        String getOwnerName();

        boolean isPhonebookEmpty();

        /**
         * Null means contacts cannot be read, and the permission placeholder is shown; empty means
         * the phonebook has no contacts.
         */
        List<Contact> getRecentContacts();

        List<Contact> getFilteredContacts();

        Contact getSelfContact();

        boolean hasPermission();

        void onInviteClicked();

        void onRecentClicked(int index);

        void onContactClicked(int position);

        void onAddClicked();

        void onPermissionRequested();

        void setSearchQuery(String query);

        void onViewReady();

        void onViewDestroyed();
    }
}
