/*
 * Feeds a RecyclerView with contact rows and tracks which contacts are selected. When
 * showTopOptions is set, the list can start with two option rows and a "Contacts" header. In that
 * case positions 0 and 1 are option rows (view type 1), position 2 is the header (type 3), and
 * contact i sits at position i + 3 (type 2); without it every position is a contact. Contact rows
 * are rebuilt from ContactListItem on each bind, greyed out when the host's ItemChecker excludes
 * the user, and checked from the shared selection set. Stable ids for contact rows come from user
 * ids.
 */
package userpicker;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.contacts.AppDataStore;
import app.contacts.Contact;
import app.serial2.ContactListItem;
import app.session.ChatManager;
import app.ui.MessageBubbleView;
import app.ui.SettingsRowView;
import app.util.Utils;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.RecyclerAdapters;
import com.cyvevo.ondjoss.widget.ElidedTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

class ContactAdapter extends RecyclerAdapters.AdapterDelegate {
  /**
   * Option rows are indexed by adapter position, so OPTION_ICONS and OPTION_LABELS must stay the
   * same length and in matching order; their length also sets how far contact positions are
   * shifted.
   */
  private static final int[] OPTION_ICONS = {
          R.drawable.outline_group_add_black_24,
          R.drawable.outline_record_voice_over_black_24,
  };
  private static final int[] OPTION_LABELS = {
          R.string.new_group,
          R.string.new_anonymous,
  };
  /**
   * Synchronized, insertion-ordered set; getSelectedItems hands out this same instance, so callers
   * see and change the live selection.
   */
  private final Set<Contact> selected;
  private final ItemChecker host;
  private final boolean showCallsOptions;
  private final boolean showTopOptions;
  private final boolean allowMultiple;
  /**
   * Null until setItems is called, and while null getItemCount reports zero rows even with top
   * options on.
   */
  private List<ContactListItem> items;
  /**
   * Handed to every contact row at bind time, so a new query shows only on rows bound after it is
   * set.
   */
  private String query;

  ContactAdapter(final boolean allowMultiple, final boolean showTopOptions,
                 final boolean showCallsOptions, final ItemChecker host) {
    super();
    selected = Collections.synchronizedSet(new LinkedHashSet<>());
    this.allowMultiple = allowMultiple;
    this.showTopOptions = showTopOptions;
    this.showCallsOptions = showCallsOptions;
    this.host = host;
    setHasStableIds(true);
  }

  @Override
  public boolean isEnabled(RecyclerView.ViewHolder holder) {
    // With top options on, position 2 is the header row and is never enabled; other rows follow
    // the view's own enabled flag, which bind clears for excluded contacts.
    return (!showTopOptions || holder.getAdapterPosition() != 2) && holder.itemView.isEnabled();
  }

  Set<Contact> getSelectedItems() {
    return selected;
  }

  void setItems(List<ContactListItem> items) {
    this.items = items;
    notifyDataSetChanged();
  }

  void setQuery(String query) {
    this.query = query;
  }

  /**
   * Returns true only when the contact was newly added; removing a contact that was already
   * selected returns false.
   */
  boolean toggleSelection(Contact contact, int index) {
    boolean changed = false;
    final int position = index;
    // With top options the offset is 1 + OPTION_ICONS.length = 3, turning an adapter position into
    // a contact index; e.g. position 5 becomes index 2.
    if (showTopOptions) {
      index -= 1;
      index -= OPTION_ICONS.length;
    }
    if (selected.contains(contact)) {
      selected.remove(contact);
    } else {
      changed = selected.add(contact);
    }
    // an index of -1 refreshes the whole list
    if (index == -1) {
      notifyDataSetChanged();
    } else {
      // The unshifted position is what gets notified, since that is where the row sits in the
      // adapter.
      notifyItemChanged(position);
    }
    return changed;
  }

  /**
   * Replaces the selection in the order of newSelection and rebinds every row so all check marks
   * update.
   */
  public void replaceSelection(ArrayList<Contact> newSelection) {
    selected.clear();
    selected.addAll(newSelection);
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    // Example: 10 items with top options gives 10 + 1 + 2 = 13 rows.
    int len = 0;
    if (items != null) {
      len += items.size();
      if (showTopOptions) {
        // top option rows plus the "Contacts" header
        len += 1;
        len += OPTION_ICONS.length;
      }
    }
    return len;
  }

  @Override
  public long getItemId(int position) {
    int type = getItemViewType(position);
    // Non-contact rows get negative ids from their position, e.g. position 0 gives -1 and the
    // header at 2 gives -3.
    if (type != 2) {
      return -(position + 1);
    } else {
      int index = 0;
      if (showTopOptions) {
        index += 1;
        index += OPTION_ICONS.length;
      }
      // Contact rows use the user id, so a contact keeps the same id when filtering moves it to
      // another position.
      return items.get(position - index).userId;
    }
  }

  @Override
  public int getItemViewType(int position) {
    // With top options, positions 0 and 1 give 1, position 2 gives 3, and position 3 onward gives
    // 2.
    if (showTopOptions) {
      if (position < OPTION_ICONS.length) {
        return 1;
      } else if (position == OPTION_ICONS.length) {
        return 3;
      }
    }
    return 2;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
    if (type == 1) {
      return new RecyclerAdapters.SectionViewHolder(new SettingsRowView(parent.getContext()));
    } else if (type == 2) {
      return new ContactViewHolder(new MessageBubbleView(parent.getContext(), false, showCallsOptions, allowMultiple));
    } else {
      // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass for the header
      // row; its second argument is 18 dp converted to pixels.
      return new RecyclerView.ViewHolder(new ElidedTextView(parent.getContext(),
              Utils.dpToPxRounded(18.0F))) {
      };
    }
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    int viewType = getItemViewType(position);
    // Option rows use the position directly as array index, which holds because they are the first
    // rows.
    if (viewType == 1) {
      ((SettingsRowView) holder.itemView).bind(OPTION_ICONS[position],
              OPTION_LABELS[position], false);
    } else if (viewType == 2) {
      // Same offset as in getItemId, shifting the position back to an index into items.
      int index = 0;
      if (showTopOptions) {
        index += 1;
        index += OPTION_ICONS.length;
      }
      ((ContactViewHolder) holder).bind(items.get(position - index));
    } else {
      ElidedTextView tv = (ElidedTextView) holder.itemView;
      // The header row's text is set on every bind from the contacts string resource.
      tv.setText(tv.getResources().getString(R.string.contacts));
    }
  }

  @Override
  public void onViewRecycled(RecyclerView.ViewHolder holder) {
    // Only contact holders carry data; a restricted user is handed to AppDataStore.recycleUser
    // when its row is recycled.
    if (holder instanceof ContactViewHolder) {
      Contact contact = ((ContactViewHolder) holder).row.getData();
      if (contact != null && contact.user != null && contact.user.isRestricted()) {
        AppDataStore.getInstance().recycleUser(contact.user);
      }
    }
  }

  public interface ItemChecker {
    /**
     * Receives the contact's user id; a true result disables, dims and tints the row and labels it
     * as already added.
     */
    boolean isExcluded(int userId);
  }

  class ContactViewHolder extends RecyclerView.ViewHolder {
    /**
     * Lowercased once per holder and used as the nickname shown on excluded rows.
     */
    private final String alreadyAddedLabel;
    MessageBubbleView row;

    ContactViewHolder(View v) {
      super(v);
      alreadyAddedLabel = itemView.getResources().getString(R.string.already_added)
              .toLowerCase();
      row = (MessageBubbleView) v;
    }

    void bind(ContactListItem li) {
      // The row receives the current query before its data, so the new contact is drawn against
      // that query.
      row.setSearchQuery(query, false);
      Contact c = new Contact();
      // The user is looked up by id and its id is read right away for the exclusion check, so
      // every listed userId must resolve through ChatManager.
      c.user = ChatManager.getInstance().getUser(li.userId);
      c.firstName = li.firstName;
      c.lastName = li.lastName;
      c.lookupKey = li.lookupKey;
      // Every visual property is set in both branches because holders are reused; leaving one out
      // would carry a previous row's grey look onto an enabled row.
      if (ContactAdapter.this.host.isExcluded(c.user.id)) {
          row.setEnabled(false);
          row.setAlpha(0.8f);
          row.setBackgroundColor(0x40757575);
          c.nickname = alreadyAddedLabel;
      } else {
        row.setEnabled(true);
        row.setAlpha(1.0f);
        row.setBackground(null);
        c.nickname = null;
      }
      // When setData returns false, a layout pass is requested for the row.
      if (!row.setData(c)) {
        row.requestLayout();
      }
      // The check mark is read from the selection set using a newly built Contact, so it depends
      // on Contact's equals and hashCode matching the entries stored earlier.
      row.setChecked(selected.contains(c));
    }
  }
}
