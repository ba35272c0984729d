/*
 * Hosts a UserListFragment as a contact picker and returns the chosen user's id as a result. On
 * first launch the child is created with every flag off and added to the fragment container in
 * onViewCreated. On recreation it is recovered through the key written in onSaveInstanceState. A
 * search action in the options menu feeds query text to the child, whose listener callbacks come
 * back here. A selection closes the picker with a success result, while back first collapses an
 * open search and otherwise closes with a failed result.
 */
package userpicker;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SearchView;

import app.base.BackHandler;
import app.base.Navigator;
import app.contacts.Contact;
import app.base2.FragmentHostFragment;
import app.util.ColorUtils;
import app.util.Fonts;
import app.util.KeyboardUtils;
import app.util.ThemeColors;
import app.util.Utils;

import com.cyvevo.ondjoss.R;

public class UserPickerFragment extends FragmentHostFragment implements
        UserListFragment.UserPickerListener, BackHandler {
  private UserListFragment contactListFragment;

  @Override
  public void onCreate(final Bundle state) {
    super.onCreate(state);
    // getFragment here must use the same key that putFragment uses in onSaveInstanceState.
    contactListFragment = (state == null) ? UserListFragment.newInstance(false, false, false)
            : (UserListFragment) getChildFragmentManager().getFragment(state, UserListFragment.STATE_KEY);
    setHasOptionsMenu(true);
    setTitleRes2(R.string.add_members);
  }

  private SearchView createSearchView() {
    SearchView searchView = new SearchView(requireActivity());
    searchView.setSubmitButtonEnabled(false);
    // Reaches the SearchView's own text field by its appcompat id to restyle hint, font, padding
    // and colours.
    final EditText src = (EditText) searchView.findViewById(R.id.search_src_text);
    src.setHint(R.string.action_search);
    src.setTypeface(Fonts.getDefault());
    src.setPadding(0, 0, 0, 0);
    src.setTextColor(ThemeColors.getColor(ThemeColors.TEXT_COLOR));
    src.setHintTextColor(ColorUtils.getResolvedColor(R.color.grey_500));
    return searchView;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    MenuItem search = menu.add(R.string.action_search);
    search.setIcon(R.drawable.ic_search_black_24dp);
    final SearchView sv = createSearchView();
    LinearLayout.LayoutParams slp = (LinearLayout.LayoutParams) ((LinearLayout) sv
            .findViewById(R.id.search_edit_frame)).getLayoutParams();
    // Clears the margins around the edit frame and makes the search plate background transparent.
    slp.leftMargin = 0;
    slp.rightMargin = 0;
    View plateView = sv.findViewById(R.id.search_plate);
    plateView.setBackgroundColor(0);
    search.setActionView(sv);
    search.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    // Without a child fragment the search item is disabled; otherwise every text change goes to
    // the child's onQueryTextChange.
    if (contactListFragment == null) {
      search.setEnabled(false);
    } else {
      sv.setOnQueryTextListener(contactListFragment);
    }
    search.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
      private static void showKeyboard(SearchView v) {
        KeyboardUtils.showKeyboard(v);
      }

      @Override
      public boolean onMenuItemActionExpand(MenuItem item) {
        // The keyboard is requested through Utils.post rather than inside the expand callback
        // itself.
        Utils.post(() -> showKeyboard(sv));
        return true;
      }

      @Override
      public boolean onMenuItemActionCollapse(MenuItem item) {
        // Returning true lets the action view collapse.
        return true;
      }
    });
    Drawable searchIcon = search.getIcon();
    if (searchIcon != null) {
      // mutate gives this icon its own drawable state, so the tint does not reach other users of
      // the same drawable.
      searchIcon = searchIcon.mutate();
      searchIcon.setColorFilter(new PorterDuffColorFilter(
              ThemeColors.getColor(ThemeColors.ICON_COLOR), PorterDuff.Mode.SRC_IN));
    }
  }

  @Override
  public void onInfoClicked(Contact item, int position) {
    // The listener callbacks here all delegate to the static helpers in UserPickerListeners.
    UserPickerListeners.dispatchInfoClick(this, item, position);
  }

  @Override
  public void onHeaderClicked(int position) {
    UserPickerListeners.dispatchHeaderClick(this, position);
  }

  @Override
  public void onAvatarClicked(Contact item, int position) {
    UserPickerListeners.dispatchAvatarClick(this, item, position);
  }

  @Override
  public boolean isContactAlreadyAdded(int position) {
    // Decides which rows the child's adapter greys out as already added.
    return UserPickerListeners.dispatchIsAdded(this, position);
  }

  @Override
  public void onSelectionChanged(final Contact contact, final boolean selected) {
    // The selected flag is ignored: any report ends the picker with this contact's user id under
    // user_picker.extra_user_id.
    Intent i = new Intent();
    i.putExtra("user_picker.extra_user_id", contact.user.getId());
    dispatchResult(true, i.getExtras());
    Navigator.close(this);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Writes the child under STATE_KEY so onCreate can recover the same instance after recreation.
    getChildFragmentManager().putFragment(outState, UserListFragment.STATE_KEY, contactListFragment);
  }

  @Override
  public void onViewCreated(View v, Bundle state) {
    super.onViewCreated(v, state);
    // Adds the child only on first creation; after recreation the fragment manager already holds
    // it.
    if (state == null) {
      getChildFragmentManager().beginTransaction().add(R.id.fragment_container, contactListFragment).commit();
    }
    if (getArguments() != null) {
      // The optional EXTRA_TITLE argument replaces the add_members title set in onCreate.
      setTitle(getArguments().getString(Intent.EXTRA_TITLE));
    }
  }

  @Override
  public boolean onBackPressed() {
    // An open search is collapsed and back is consumed; otherwise the picker closes with a false
    // result and no data.
    if (getToolbar().hasExpandedActionView()) {
      getToolbar().collapseActionView();
      return true;
    }
    dispatchResult(false, null);
    Navigator.close(this);
    return true;
  }
}
