/*
 * Shows the picker's contact list and links a ContactAdapter, a UserListPresenter and a parent
 * fragment acting as UserPickerListener. onCreate reads the flags from the arguments and builds
 * the presenter. onViewCreated asks the presenter to set up the list, which calls back into
 * setupRecyclerView to install the adapter and load the first contacts. It then subscribes to
 * CONTACTS_UPDATED until onDestroyView. Search text reaches the adapter and presenter through
 * onQueryTextChange, row taps are routed by dispatchTouch, and the selection is written to saved
 * state and put back into the adapter on restore.
 */
package userpicker;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseFragment;
import app.chat.message.User;
import app.contacts.Contact;
import app.serial2.ContactListItem;
import app.session.ChatManager;
import app.ui.MessageBubbleView;
import app.ui.SettingsRowView;
import app.util.Fonts;
import app.util.LayoutParamsFactory;
import app.util.Utils;

import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.components.ODRecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UserListFragment extends BaseFragment implements UserListView,
    EventBus.NotificationListener, SearchView.OnQueryTextListener {
  /**
   * Key under which a host stores and looks up this fragment in its saved state.
   */
  public static final String STATE_KEY = UserListFragment.class.getName();
  private ContactListLayout listView;
  private UserPickerListener listener;
  private UserListPresenter<UserListView> presenter;

  /**
   * The flags are stored as arguments, so they survive recreation; onCreate reads them back with
   * false as the default.
   */
  public static UserListFragment newInstance(boolean allowMultiple, boolean showTopOptions,
                                             boolean showCallsOptions) {
    Bundle b = new Bundle();
    b.putBoolean("user_picker.show_top_options", showTopOptions);
    b.putBoolean("user_picker.allow_multiple", allowMultiple);
    b.putBoolean("user_picker.show_calls_options", showCallsOptions);
    UserListFragment f = new UserListFragment();
    f.setArguments(b);
    return f;
  }

  /**
   * Serves as the adapter's ItemChecker and passes the value it receives straight to the
   * listener's isContactAlreadyAdded.
   */
  private boolean isAlreadyAdded(int position) {
    return listener.isContactAlreadyAdded(position);
  }

  /**
   * hx and hy are the touch point within the row. With calls options only hits on a row's buttons
   * are reported, the avatar test (true) checked before the info test (false), and a tap elsewhere
   * does nothing. Otherwise option rows report a header click and contact rows go to the presenter
   * as a contact click.
   */
  private void dispatchTouch(boolean showCallsOptions, View v, int position,
                             float hx, float hy) {
    if (showCallsOptions) {
      if (v instanceof MessageBubbleView) {
        MessageBubbleView mbv = (MessageBubbleView) v;
        if (mbv.hitTestButton(hx, hy, true)) {
          listener.onAvatarClicked(mbv.getData(), position);
        } else if (mbv.hitTestButton(hx, hy, false)) {
          listener.onInfoClicked(mbv.getData(), position);
        }
      }
    } else if (v instanceof SettingsRowView) {
      listener.onHeaderClicked(position);
    } else {
      if (v instanceof MessageBubbleView) {
        MessageBubbleView mbv = (MessageBubbleView) v;
        presenter.onContactClicked(mbv.getData(), position);
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle b = getArguments();
    boolean allowMultiple = b.getBoolean("user_picker.allow_multiple", false);
    boolean showTopOptions = b.getBoolean("user_picker.show_top_options", false);
    boolean showCallsOptions = b.getBoolean("user_picker.show_calls_options", false);
    presenter = new UserListPresenter<>(this, allowMultiple, showTopOptions, showCallsOptions);
    // listener stays null unless the parent fragment implements UserPickerListener.
    Fragment parent = getParentFragment();
    if (parent instanceof UserPickerListener) {
      listener = (UserPickerListener) parent;
    }
  }

  @Override
  public void setupRecyclerView(boolean allowMultiple, boolean showTopOptions,
                                boolean showCallsOptions) {
    LinearLayoutManager clm = new LinearLayoutManager(getContext());
    listView.getRecyclerView()
            .setLayoutManager(clm);
    // With no item animator, changes from notifyItemChanged and notifyDataSetChanged redraw
    // without animation.
    listView.getRecyclerView()
            .setItemAnimator(null);
    listView.getRecyclerView().setHasFixedSize(true);
    listView.getRecyclerView().setInstantClick(true);
    // The ItemChecker is this::isAlreadyAdded, so exclusion checks reach the parent listener.
    listView.getRecyclerView()
            .setAdapter(new ContactAdapter(allowMultiple, showTopOptions,
                    showCallsOptions, this::isAlreadyAdded));
    if (showCallsOptions) {
      listView.getRecyclerView().setDisableHighlightState(true);
    }

    // The lambda captures showCallsOptions from this call, so the tap routing is fixed when the
    // list is set up.
    listView.getRecyclerView()
            .setOnItemClickListener((v, position, hx, hy) ->
                    dispatchTouch(showCallsOptions, v, position, hx, hy));
    listView.getEmptyView().setTypeface(Fonts.getDefault());
    // Loading comes after the adapter is set, because showContacts returns early when no adapter
    // is installed.
    presenter.loadInitial();
  }

  @Override
  public boolean onQueryTextChange(String newText) {
    // Before the view exists the change is reported as unhandled.
    if (listView == null) return false;
    ContactAdapter ca = (ContactAdapter) listView.getRecyclerView()
            .getAdapter();
    if (ca != null) {
      // The query reaches the adapter before filtering, so the rows rebound by the resulting
      // showContacts carry the new query.
      ca.setQuery(newText);
    }
    presenter.filterContacts(newText);
    return true;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    listView = new ContactListLayout(requireContext());
    return listView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Pairs with addObserver in onViewCreated so presenter notifications stop once the view is
    // gone.
    EventBus.getInstance().removeObserver(this, EventBus.CONTACTS_UPDATED);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
  }

  @Override
  public boolean toggleSelection(Contact contact, int position) {
    ContactAdapter ca = (ContactAdapter) listView.getRecyclerView()
            .getAdapter();
    // Reports no change while no adapter is installed.
    if (ca == null) return false;
    return ca.toggleSelection(contact, position);
  }

  /**
   * Rebinds every row of whatever adapter is set, and does nothing before the view exists.
   */
  public void refresh5() {
    if (listView == null) return;
    RecyclerView.Adapter adapter = listView.getRecyclerView()
            .getAdapter();
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Each selected contact is written under keys built from its index, e.g. contact_0_user_id,
    // contact_0_fn, contact_0_ln, contact_0_key and contact_0_os for the first, with the total
    // under selection_count; the user_id key holds c.getMode().
    Set<Contact> selection = getSelectedContacts();
    // With nothing selected no keys are written, so a restore reads a count of 0 and stops.
    if (selection == null || selection.isEmpty()) {
      return;
    }
    outState.putInt("selection_count", selection.size());
    int i = 0;
    for (Contact c : selection) {
      String key = "contact_" + i + "_";
      outState.putInt(key + "user_id", c.getMode());
      outState.putString(key + "fn", c.firstName);
      outState.putString(key + "ln", c.lastName);
      outState.putString(key + "key", c.lookupKey);
      outState.putString(key + "os", c.nickname);
      ++i;
    }
  }

  @Override
  public void onEvent(int type, Object... args) {
    presenter.onNotification(type, args);
  }

  @Override
  public void showContacts(List<ContactListItem> contactListItems) {
    // Switches from the message view to the list before handing the items over.
    listView.getEmptyView().setVisibility(View.GONE);
    listView.getRecyclerView().setVisibility(View.VISIBLE);
    ContactAdapter ca = (ContactAdapter) listView.getRecyclerView()
            .getAdapter();
    if (ca == null) return;
    ca.setItems(contactListItems);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // List setup runs first, so the adapter is installed before any CONTACTS_UPDATED reload
    // reaches showContacts.
    presenter.setupList();
    EventBus.getInstance().addObserver(this, EventBus.CONTACTS_UPDATED);
  }

  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
    if (savedInstanceState == null) return;
    // Restores only into an installed adapter that has no selection yet, so an existing selection
    // is not overwritten.
    if (listView.getRecyclerView().getAdapter() == null) return;
    ContactAdapter ca = (ContactAdapter) listView.getRecyclerView().getAdapter();
    if (!ca.getSelectedItems().isEmpty()) return;
    ArrayList<Contact> selection = new ArrayList<>();
    int count = savedInstanceState.getInt("selection_count");
    if (count == 0) return;
    for (int i = 0; i < count; ++i) {
      String key = "contact_" + i + "_";
      int userId = savedInstanceState.getInt(key + "user_id");
      // Entries with a non-positive id or a user ChatManager no longer knows are dropped; e.g.
      // three saved entries with one unknown user restore two.
      if (userId > 0) {
        User user = ChatManager.getInstance().getUser(userId);
        if (user != null) {
          Contact c = new Contact();
          c.user = user;
          c.firstName = savedInstanceState.getString(key + "fn");
          c.lastName = savedInstanceState.getString(key + "ln");
          c.lookupKey = savedInstanceState.getString(key + "key");
          c.nickname = savedInstanceState.getString(key + "os");
          selection.add(c);
        }
      }
    }
    if (selection.isEmpty()) return;
    ca.replaceSelection(selection);
    // Only the first restored contact is reported to the listener, with selected set to true.
    final UserPickerListener l = listener;
    if (l != null) {
      l.onSelectionChanged(selection.get(0), true);
    }
  }

  @Override
  public void showError(int stringResId, String args) {
    if (listView == null) return;
    // Hides the list and shows the message; when args is non-null it is formatted into the string,
    // e.g. the no-result message with the search text.
    listView.getEmptyView().setVisibility(View.VISIBLE);
    listView.getRecyclerView().setVisibility(View.GONE);
    if (args != null) {
      listView.getEmptyView().setText(getString(stringResId, args));
    } else {
      listView.getEmptyView().setText(stringResId);
    }
  }

  @Override
  public void onSelectionChanged(final Contact contact, final boolean selected) {
    // Passes the presenter's selection reports straight to the parent listener.
    listener.onSelectionChanged(contact, selected);
  }

  @Override
  public boolean onQueryTextSubmit(String query) {
    // Returning false leaves submit to the SearchView's default handling; filtering already
    // happens on every text change.
    return false;
  }

  public void selectContact(Contact contact) {
    // Goes through onContactRemoved, which toggles with position -1, so a contact not yet selected
    // is added and a selected one is removed, and the listener hears the outcome.
    presenter.onContactRemoved(contact);
  }

  public Set<Contact> getSelectedContacts() {
    ContactAdapter ca = (ContactAdapter) listView.getRecyclerView()
            .getAdapter();
    // Gives a new empty set while no adapter is installed, otherwise the adapter's live selection
    // set.
    if (ca == null) return new HashSet<>();
    return ca.getSelectedItems();
  }

  /**
   * Implemented by the parent fragment; positions are adapter positions, while
   * isContactAlreadyAdded receives whatever value the adapter's ItemChecker passes.
   */
  public interface UserPickerListener {
    void onInfoClicked(Contact contact, int position);

    void onHeaderClicked(int position);

    void onAvatarClicked(Contact contact, int position);

    boolean isContactAlreadyAdded(int position);

    void onSelectionChanged(final Contact contact, final boolean selected);
  }

  /**
   * Stacks the RecyclerView and a message TextView inside one inner frame; showContacts and
   * showError switch visibility between the two.
   */
  private static class ContactListLayout extends FrameLayout {
    private final ODRecyclerView recyclerView;
    private final TextView emptyView;

    private ContactListLayout(Context context) {
      super(context);
      FrameLayout listParent = new FrameLayout(context) {
        @Override
        public boolean hasOverlappingRendering() {
          return false;
        }
      };
      addView(listParent, LayoutParamsFactory.createFrameParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT));

      recyclerView = new ODRecyclerView(context) {
        @Override
        public boolean hasOverlappingRendering() {
          return false;
        }
      };
      // The list fills the width but wraps its content in height.
      listParent.addView(recyclerView, LayoutParamsFactory.createFrameParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
      recyclerView.setVerticalScrollBarEnabled(true);
      recyclerView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

      emptyView = new TextView(context);
      // A 64 dp margin on the left, top and right keeps the message centred horizontally near the
      // top.
      int margin = Utils.dpToPxRounded(64.0F);
      emptyView.setGravity(Gravity.CENTER);
      listParent.addView(emptyView, LayoutParamsFactory.createFrameParamsWithMargins(
          ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT,
          Gravity.CENTER_HORIZONTAL | Gravity.TOP,
          margin, margin, margin, 0));
      emptyView.setTypeface(Fonts.getDefault());
    }

    private TextView getEmptyView() {
      return emptyView;
    }

    private ODRecyclerView getRecyclerView() {
      return recyclerView;
    }

    @Override
    public boolean hasOverlappingRendering() {
      return false;
    }
  }
}
