/*
 * Shows a picker of payment recipients inside a parent fragment that implements Host and supplies
 * all data and handles every selection. The list has a one-row strip of contact avatars, a
 * phone-number entry row, dividers and headers, then either a loading row, a permission prompt, an
 * empty-state row or the recent contacts. The adapter's getItemCount recomputes every section
 * position into fields that the view-type lookup, binding, span sizing, item offsets, click
 * routing and the search expand check all read afterwards. The grid is built only once the view
 * width is known, because that width sets how many avatar columns fit. While the thin top progress
 * bar is visible, the list ignores touches, and setLoading also disables search.
 */
package app.payment2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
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

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.RecyclerAdapters;
import com.cyvevo.ondjoss.widget.IconListItemView;
import com.cyvevo.ondjoss.widget.MessageBar;

import java.util.List;

import app.base.BaseFragment2;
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
import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * The position fields below hold -1 when their section is absent, and a start/end pair is a
 * half-open range.
 */
public class ContactPickerFragment extends BaseFragment2 {
  private RecyclerAdapters recyclerView;
  private EditText searchEditText;
  private Host host;
  ProgressBar progressBar;

  private int headerPosition;
  private int footerPosition;

  private int contactsStart, contactsEnd;
  private int phoneEntryPosition, footerEndPosition;
  private int progressPosition;
  private int emptyPosition;
  private int permissionPosition;
  private int recentStart, recentEnd;
  private int secondaryHeaderPosition;

  private MenuItem searchMenuItem;
  private SearchView searchView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    Fragment parent = getParentFragment();
    // The fragment must be nested in a parent that implements Host. Any other parent fails here at
    // once, so no later call meets a null host.
    if (!(parent instanceof Host)) throw new AssertionError();
    this.host = (Host) parent;
    setTitle(R.string.send_money_to);
  }

  /**
   * Reads fields set in populateLayout and onCreateOptionsMenu. Call it only after both the view
   * and the options menu exist.
   */
  public void setLoading(boolean loading) {
    progressBar.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
    searchEditText.setEnabled(!loading);
    searchMenuItem.setEnabled(!loading);
    searchView.setEnabled(!loading);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    searchMenuItem = menu.add(R.string.action_search);
    searchMenuItem.setIcon(R.drawable.ic_search_black_24dp);
    searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    SearchView search = createSearchView();
    // The search_edit_frame and search_plate ids are looked up inside the appcompat SearchView
    // layout. This adds a 10dp left margin, drops the right margin and clears the plate's
    // underline background.
    LinearLayout head = (LinearLayout) search.findViewById(R.id.search_edit_frame);
    LinearLayout.LayoutParams headParams = (LinearLayout.LayoutParams) head.getLayoutParams();
    headParams.leftMargin = Utils.dpToPxRounded(10.0f);
    headParams.rightMargin = 0;

    search.findViewById(R.id.search_plate).setBackgroundColor(0);

    searchMenuItem.setActionView(search);
    // Adding COLLAPSE_ACTION_VIEW lets the item expand into the SearchView and collapse back to
    // the icon. The expand and collapse listeners below depend on this flag.
    searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_ALWAYS);
    search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextChange(String newText) {
        // Every keystroke goes straight to the host. The host is expected to filter its lists and
        // then call notifyDataChanged.
        host.onQueryChanged(newText);
        return true;
      }

      @Override
      public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView. Results already follow each
        // text change.
        return false;
      }
    });
    searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
      @Override
      public boolean onMenuItemActionExpand(MenuItem item) {
        // Uses the section positions from the latest getItemCount. If neither contacts nor recents
        // are present, expansion is refused by returning false, and a toast is shown.
        boolean hasData = recentStart != -1 || contactsStart != -1;
        if (hasData) {
          // Posted so the keyboard is hidden after the expansion has run.
          Utils.post(() -> hideKeyboard(search));
        } else {
          showToast("No data");
        }
        return hasData;
      }

      @Override
      public boolean onMenuItemActionCollapse(MenuItem item) {
        // A null query tells the host to drop its filter when search closes.
        host.onQueryChanged(null);
        return true;
      }

      private static void hideKeyboard(SearchView v) {
        KeyboardUtils.hideKeyboard(v);
      }
    });
    // mutate() keeps the tint on this menu icon, so other users of the same drawable are not
    // affected.
    if (searchMenuItem.getIcon() != null)
      searchMenuItem.getIcon().mutate().setColorFilter(new PorterDuffColorFilter(ThemeColors.resolveColor(ThemeColors.ICON_TINT), PorterDuff.Mode.SRC_IN));
  }

  private SearchView createSearchView() {
    searchView = new SearchView(requireContext());
    searchView.setSubmitButtonEnabled(false);
    searchEditText = searchView.findViewById(R.id.search_src_text);

    searchEditText.setHint(getString(R.string.direct_pay_contact_search_hint, host.getAccountName()));
    searchEditText.setTypeface(Fonts.getRegularTypeface());
    searchEditText.setPadding(0, 0, 0, 0);
    searchEditText.setTextColor(ThemeColors.resolveColor(ThemeColors.TEXT_PRIMARY));
    searchEditText.setHintTextColor(ColorUtils.getResolvedColor(R.color.grey_500));
    return searchView;
  }

  @Override
  protected void populateLayout(FrameLayout content, Bundle savedInstanceState, LayoutInflater inflater) {
    // Touches are dropped in all three entry points, so neither the list nor its children react
    // while loading.
    recyclerView = new RecyclerAdapters(content.getContext()) {
      // Ignore touches while the progress bar is shown
      @Override
      public boolean dispatchTouchEvent(MotionEvent ev) {
        if (progressBar.getVisibility() == View.VISIBLE) {
          return false;
        }
        return super.dispatchTouchEvent(ev);
      }

      @Override
      public boolean onInterceptTouchEvent(MotionEvent e) {
        if (progressBar.getVisibility() == View.VISIBLE) {
          return false;
        }
        return super.onInterceptTouchEvent(e);
      }

      @Override
      public boolean onTouchEvent(MotionEvent e) {
        if (progressBar.getVisibility() == View.VISIBLE) {
          return false;
        }
        return super.onTouchEvent(e);
      }

      // Reporting no overlapping rendering lets alpha changes draw without an extra offscreen
      // layer.
      @Override
      public boolean hasOverlappingRendering() {
        return false;
      }
    };
    content.addView(recyclerView, LayoutParamsFactory.createFrameParams(-1, -1));
    recyclerView.setVerticalScrollBarEnabled(true);
    recyclerView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The negative 7dp margin pulls the horizontal
    // bar up over the top edge of the content.
    content.addView(progressBar = new ProgressBar(content.getContext(), null, android.R.attr.progressBarStyleHorizontal),
        LayoutParamsFactory.createFrameParamsWithMargins(-1, -2, 0, 0, -Utils.dpToPxRounded(7.0f), 0, 0));
    progressBar.setIndeterminate(true);
    progressBar.setVisibility(View.INVISIBLE);
  }

  @Override
  public void onDestroyView() {
    // Host resources are released before the base class tears down the view.
    host.releaseResources();
    super.onDestroyView();
  }

  public void notifyDataChanged() {
    if (recyclerView != null && recyclerView.getAdapter() != null) {
      recyclerView.getAdapter().notifyDataSetChanged();
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // Data is prepared before the base setup and before the list is built, so the first
    // getItemCount sees the host's lists.
    host.prepareData();
    super.onViewCreated(view, savedInstanceState);
    setupWhenLaidOut(view);
  }

  /**
   * Right after onViewCreated the width is usually 0. The code falls back to the measured width
   * and then the screen width. It waits for the first pre-draw only if all three are 0.
   */
  private void setupWhenLaidOut(View view) {
    int width = view.getWidth();
    if (width == 0) {
      width = view.getMeasuredWidth();
      if (width == 0) {
        width = Utils.screenSize.x;
      }
    }
    if (width == 0) {
      recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
          // The listener removes itself so the list is built only once.
          recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
          int width = recyclerView.getWidth();
          if (width == 0) {
            width = recyclerView.getMeasuredWidth();
          }
          buildList(width);
          return true;
        }
      });
    } else {
      buildList(width);
    }
  }

  /**
   * One avatar cell in the contact strip: a 56dp icon above a title of at most two lines.
   */
  private static class ContactView extends FrameLayout {
    final private TextView title;
    final private ImageView icon;

    public ContactView(Context c) {
      super(c);
      LinearLayout layout = new LinearLayout(c);
      addView(layout, LayoutParamsFactory.createFrameParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      layout.setOrientation(LinearLayout.VERTICAL);
      layout.setGravity(Gravity.CENTER_HORIZONTAL);
      icon = new ImageView(c);
      layout.addView(icon, LayoutParamsFactory.createLinearParams(Utils.dpToPxRounded(56.0f), Utils.dpToPxRounded(56.0f)));
      title = new TextView(c);
      layout.addView(title, LayoutParamsFactory.createLinearParamsFull(-2, -2, Gravity.CENTER_HORIZONTAL, 0, Utils.dpToPxRounded(4.0f), 0, 0));
      title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.0f);
      title.setTypeface(Fonts.getRegularTypeface());
      title.setTextColor(ThemeColors.resolveColor(ThemeColors.TEXT_SECONDARY));
      title.setMaxLines(2);
      title.setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * The tag stores the adapter position so the item decoration can find the cell while its
     * adapter position is still unknown. A null contact fills a spare cell in the fixed-width row,
     * so that cell is hidden and disabled.
     */
    void bind(Contact contact, int tag) {
      setTag(tag);
      if (contact == null) {
        setVisibility(View.INVISIBLE);
        setEnabled(false);
        return;
      }
      setVisibility(View.VISIBLE);
      setEnabled(true);
      title.setText(contact.buildTitle());
      // A generated avatar built from the title and status is shown at once and then used as the
      // Glide placeholder.
      Bitmap bitmap = AvatarUtils.createAvatarBitmap(contact.buildTitle(), contact.getStatus(), Utils.dpToPxRounded(56.0f));
      // Clearing first stops a pending load for the contact this recycled view showed before from
      // replacing the new image.
      com.bumptech.glide.Glide.with(this).clear(icon);
      this.icon.setImageBitmap(bitmap);
      String avatarUrl = contact.getAvatarUrl();
      if (avatarUrl != null) {
        com.bumptech.glide.Glide.with(this).load(avatarUrl)
            .centerCrop()
            .circleCrop()
            .placeholder(icon.getDrawable())
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(icon);
      }
    }
  }

  private void buildList(int maxWidth) {
    final int iconPadding = Utils.dpToPxRounded(6.0f);
    final int itemWidth = Utils.dpToPxRounded(56.0f) + iconPadding * 2;
    // Each cell is 56dp plus 6dp padding on each side, which is 68dp, and 20dp is reserved for the
    // row's outer insets. At density 1 and a width of 360px, (360 - 20) / 68 gives 5 columns. The
    // result is never less than 1.
    final int maxColumns = Math.max((maxWidth - Utils.dpToPxRounded(20)) / itemWidth, 1);

    GridLayoutManager layoutManager = new GridLayoutManager(requireActivity(), maxColumns);
    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int position) {
        // Contact cells take one span each, and every other row spans the whole width.
        if (position >= contactsStart && position < contactsEnd) {
          return 1;
        }
        return maxColumns;
      }
    });
    recyclerView.setLayoutManager(layoutManager);
    // With no item animator, notifyDataSetChanged redraws without a change animation.
    recyclerView.setItemAnimator(null);
    recyclerView.setInstantClick(true);
    recyclerView.setOnItemClickListener((v, p) -> onItemClick(v, p));
    recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
      @Override
      public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (view instanceof ContactView) {
          int position;
          Object tag = view.getTag();
          // The bound tag is used first because getChildAdapterPosition can return -1 for a view
          // that is still being laid out.
          if (tag != null) {
            position = ((Integer) tag);
          } else {
            position = parent.getChildAdapterPosition(view);
          }
          outRect.top = outRect.bottom = Utils.dpToPxRounded(8.0f);
          outRect.left = outRect.right = iconPadding;
          if (position == -1) {
            return;
          }
          // The first and last cells get an extra 10dp on the outer side. Together these are the
          // 20dp reserved in the column count.
          if (position == contactsStart) {
            outRect.left += Utils.dpToPxRounded(10);
          }
          if (position == contactsEnd - 1) {
            outRect.right += Utils.dpToPxRounded(10);
          }
        }
      }
    });
    recyclerView.setAdapter(new RecyclerAdapters.AdapterDelegate() {

      @Override
      public int getItemViewType(int position) {
        // The header checks run first. When contacts are empty, headerPosition is -1 and
        // footerPosition is -1, so no real position matches either one.
        if (position == headerPosition || position == secondaryHeaderPosition) {
          return 1;
        } else if (position >= contactsStart && position < contactsEnd) {
          return 2;
        } else if (position == phoneEntryPosition) {
          return 3;
        } else if (position >= recentStart && position < recentEnd) {
          return 4;
        } else if (position == progressPosition) {
          return 5;
        } else if (position == emptyPosition) {
          return 6;
        } else if (position == permissionPosition) {
          return 7;
        } else if (position == footerPosition || position == footerEndPosition) {
          return 8;
        } else {
          // Any position outside the sections from the last getItemCount is treated as an error
          // and not given a default type.
          throw new AssertionError("Unknown view type for position " + position);
        }
      }

      @Override
      public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view;
        switch (viewType) {
          case 1:
            view = new MessageBar(parent.getContext());
            break;
          case 2:
            view = new ContactView(parent.getContext());
            break;
          case 3:
            // The phone-entry row is styled in the accent color. Its clicks come through the
            // list's item click listener, and isEnabled lets it through by position.
            IconListItemView iconListItemView = new IconListItemView(parent.getContext(), true);
            view = iconListItemView;
            view.setClickable(false);
            view.setFocusable(false);
            iconListItemView.setForeground(null);
            iconListItemView.setTitleColor(ThemeColors.resolveColor(ThemeColors.ACCENT));
            iconListItemView.setIconColor(ThemeColors.resolveColor(ThemeColors.ACCENT));
            break;
          case 4:
            view = new MessageBubbleView(parent.getContext(), true);
            break;
          case 5:
            FrameLayout frameLayout = new FrameLayout(parent.getContext());
            view = frameLayout;
            frameLayout.addView(new ProgressBar(view.getContext()), LayoutParamsFactory.createFrameParamsWithMargins(Utils.dpToPxRounded(32.0f), Utils.dpToPxRounded(32.0f),
                Gravity.CENTER, 0, Utils.dpToPxRounded(4.0f), 0, Utils.dpToPxRounded(4.0f)));
            // -1 and -2 give a full-width row that wraps its content, so the spinner stays
            // centered.
            view.setLayoutParams(new RecyclerView.LayoutParams(-1, -2)
            );
            break;
          case 6: {
            InviteView inviteView = new InviteView(parent.getContext());
            inviteView.getTitle().setText(R.string.empty_phonebook);
            inviteView.getSubtitle().setVisibility(View.GONE);
            inviteView.getImage().setImageResource(R.drawable.outline_contacts_black_48);
            inviteView.getImage().setColorFilter(ColorUtils.getResolvedColor(R.color.blue_grey_400), PorterDuff.Mode.SRC_IN);
            inviteView.getButton().setVisibility(View.GONE);
            FrameLayout progressContainer = new FrameLayout(parent.getContext());
            progressContainer.addView(inviteView, LayoutParamsFactory.createFrameParamsWithMargins(-2, -2, Gravity.CENTER,
                0, 0, 0, Utils.dpToPxRounded(24.0f)));
            progressContainer.setLayoutParams(new RecyclerView.LayoutParams(-1, -2)
            );
            view = progressContainer;
            break;
          }
          case 7: {
            InviteView inviteView = new InviteView(parent.getContext());
            inviteView.getTitle().setText(R.string.permission_required);
            inviteView.getTitle().setTextColor(ColorUtils.getResolvedColor(R.color.deep_orange_400));
            inviteView.getSubtitle().setText(R.string.permission_contact_sync_desc);
            inviteView.getImage().setImageResource(R.drawable.ic_warning_deep_orange_400_48dp);
            inviteView.getButton().setText(R.string.allow);
            // The Allow button asks the host to request the contacts permission. The host is
            // expected to refresh the list afterwards.
            inviteView.getButton().setOnClickListener(v -> onPermissionClicked(v));
            FrameLayout progressContainer = new FrameLayout(parent.getContext());
            progressContainer.addView(inviteView, LayoutParamsFactory.createFrameParamsWithMargins(-2, -2, Gravity.CENTER,
                0, 0, 0, Utils.dpToPxRounded(24.0f)));
            progressContainer.setLayoutParams(new RecyclerView.LayoutParams(-1, -2)
            );
            view = progressContainer;
            break;
          }
          case 8:
            view = new DividerView(parent.getContext());
            break;
          default:
            throw new AssertionError("Unknown viewType " + viewType);
        }
        return new RecyclerAdapters.SectionViewHolder(view);
      }

      @Override
      public boolean isEnabled(RecyclerView.ViewHolder holder) {
        View view = holder.itemView;
        // Only recent rows, visible contact cells and the phone-entry row accept clicks. Disabled
        // spare contact cells do not.
        return view instanceof MessageBubbleView || view instanceof ContactView && view.isEnabled() || holder.getAdapterPosition() == phoneEntryPosition;
      }

      private void onPermissionClicked(View view) {
        host.onPermissionRequested();
      }

      @Override
      public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        View view = holder.itemView;
        if (view instanceof MessageBubbleView) {
          ((MessageBubbleView) view).setData(host.getRecentContacts().get(position - recentStart));
        } else if (view instanceof MessageBar) {
          String title;
          // The top header gets the recent-contacts title, and the other header gets the
          // account-named title.
          if (position == headerPosition) {
            title = getString(R.string.recent_contacts_short);
          } else {
            title = getString(R.string.your_s_contacts, host.getAccountName());
          }
          ((MessageBar) view).setText(title);
        } else if (view instanceof IconListItemView) {
          ((IconListItemView) view).bindWithIcon(getString(R.string.enter_phone_number), null, R.drawable.round_dialpad_black_24, false);
        } else if (view instanceof ContactView) {
          int index = position - contactsStart;
          List<Contact> contacts = host.getContacts();
          // The strip has maxColumns cells whatever the list size, so indexes past the end bind
          // null and leave empty slots. Contacts beyond the first row are not shown.
          Contact contact = index < contacts.size() ? contacts.get(index) : null;
          ((ContactView) view).bind(contact, position);
        }
      }

      // Recomputes the position of every section and returns the total item count
      @Override
      public int getItemCount() {
        // Example with 5 columns: header 0, contacts 1 to 5, footer 6, phone entry 7, footer end
        // 8, second header 9. Extra rows start at 10. With no contacts, the phone entry drops to
        // 0.
        if (host.getContacts().isEmpty()) {
          headerPosition = -1;
          contactsStart = contactsEnd = -1;
        } else {
          headerPosition = 0;
          contactsStart = 1;
          contactsEnd = contactsStart + maxColumns;
        }
        footerPosition = headerPosition == -1 ? -1 : contactsEnd;
        phoneEntryPosition = footerPosition + 1;
        footerEndPosition = phoneEntryPosition + 1;
        secondaryHeaderPosition = footerEndPosition + 1;
        int numPositions = secondaryHeaderPosition + 1;

        // Only one of the loading, permission, empty and recent sections is used. The others are
        // reset to -1 so their range checks never match.
        progressPosition = permissionPosition = emptyPosition = recentStart = recentEnd = -1;
        if (host.isLoading()) {
          progressPosition = numPositions++;
        } else {
          List<Contact> recents = host.getRecentContacts();
          // A null recent list is taken to mean contacts access is missing, and that shows the
          // permission prompt. An empty list shows the empty-phonebook row instead.
          if (recents == null) {
            permissionPosition = numPositions++;
          } else if (recents.isEmpty()) {
            emptyPosition = numPositions++;
          } else {
            recentStart = numPositions;
            // With 3 recents starting at 10, recentStart is 10 and recentEnd is 13, and the total
            // count returned is 13.
            recentEnd = numPositions += recents.size();
          }
        }
        return numPositions;
      }
    });
  }

  /**
   * Positions are turned into indexes within their section before reaching the host. The
   * phone-entry row passes null, so the host has to ask for the number itself.
   */
  private void onItemClick(View view, int position) {
    if (position == phoneEntryPosition) {
      host.onPhoneNumberEntered(null);
    } else if (position >= contactsStart && position < contactsEnd) {
      int id = position - contactsStart;
      host.onContactSelected(id);
    } else if (position >= recentStart && position < recentEnd) {
      int id = position - recentStart;
      host.onRecentSelected(id);
    }
  }

  /**
   * Contract for the parent fragment. Both indexes passed back refer to the lists returned by
   * getContacts and getRecentContacts. getRecentContacts may return null to signal that permission
   * is needed.
   */
  public interface Host {
    List<Contact> getRecentContacts();

    void prepareData();

    void onQueryChanged(String newText);

    void releaseResources();

    List<Contact> getContacts();

    boolean isLoading();

    void onContactSelected(int id);

    void onRecentSelected(int id);

    void onPermissionRequested();

    void onPhoneNumberEntered(String phoneNumber);

    String getAccountName();
  }
}
